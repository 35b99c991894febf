/*
 * Runs two fills over the same stored chunks, first inside a round border of size 40 centered on
 * the origin and then inside a square one of the same size. Each run checks the estimated chunk
 * count in the queued message and the number of chunks actually filled.
 */
package dev.renvario.mod;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Job 6: a round ShapeBorders border bounds the fill; a square one does not. */
class BorderFillTest {
    private static final long W = TestGame.WAIT_MS;

    @Test
    void roundBorderBoundsTheFill(@TempDir Path tmp) throws Exception {
        TestWorlds.writeSample(tmp.resolve("world/region"), 7);
        Host host = TestGame.start(tmp);
        try {
            host.setBorder("minecraft:overworld", "CIRCLE", 0, 0, 40);
            host.join("Round", "minecraft:overworld", 0, true);
            host.command("Round", "/map fill confirm");
            // Window from the circle's box: chunks -3..2; of the stored ones, all but (2,2) touch it.
            host.await("[to Round] [renvario] fill queued", W);
            host.lines().stream().filter(l -> l.startsWith("[to Round] [renvario] fill queued")).findFirst()
                    .filter(l -> l.endsWith("(~36 chunks)")).orElseThrow();
            host.await("[to Round] [renvario] fill Round: OK 9 chunks", W);

            host.setBorder("minecraft:overworld", "SQUARE", 0, 0, 40);
            host.join("Square", "minecraft:overworld", 0, true);
            host.command("Square", "/map fill confirm");
            host.await("[to Square] [renvario] fill queued", W);
            host.lines().stream().filter(l -> l.startsWith("[to Square] [renvario] fill queued")).findFirst()
                    .filter(l -> l.endsWith("(~4096 chunks)")).orElseThrow();
            host.await("[to Square] [renvario] fill Square: OK 65 chunks", W);
        } finally {
            // Restores a square border of size 29,999,984 before the host closes, even when an
            // assertion fails.
            host.setBorder("minecraft:overworld", "SQUARE", 0, 0, 29_999_984);
            host.close();
        }
    }
}
