package dev.renvario.mod;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.host.Host;

/** A game for one test: a game folder and a world folder in a temporary folder, server started. */
public final class TestGame {
    public static final long WAIT_MS = 20_000;

    private TestGame() {}

    /**
     * Each test gets its own game and world folders under tmp; the world starts with an empty
     * region folder.
     */
    public static Host start(Path tmp) throws Exception {
        Path world = tmp.resolve("world");
        Files.createDirectories(world.resolve("region"));
        Host host = new Host(tmp.resolve("game"), world, System.out::println);
        host.startServer();
        return host;
    }
}
