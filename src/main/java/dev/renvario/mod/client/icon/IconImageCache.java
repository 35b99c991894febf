package dev.renvario.mod.client.icon;

import dev.renvario.mod.RenvaRio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client-side persistent cache of icon image bytes, keyed by image hash.
 *
 * <p>A flat directory of {@code <hash>.png} files inside
 * {@code <gameDir>/renvario/cache/}, with a single-threaded background
 * write executor so cache writes stay off the calling thread.
 *
 * <h2>Design rules</h2>
 *
 * <ul>
 *   <li>Cache entries are never deleted implicitly.
 *   <li>Writes are atomic-rename: payload goes to {@code <hash>.png.tmp}, then
 *       gets renamed. A half-written file is never visible under the
 *       canonical name.
 *   <li>Reads return {@code null} on any I/O error so the caller can fall back
 *       without crashing the client.
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class IconImageCache {

    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        // Daemon so pending cache writes never block client exit; an unfinished write leaves at
        // most a .tmp file behind.
        Thread t = new Thread(r, "renvario-image-cache");
        t.setDaemon(true);
        return t;
    });

    private IconImageCache() {}

    /** Directory the cache lives in. */
    public static Path cacheDir() {
        // Not normalized here; resolveInside normalizes before it checks containment.
        return FMLPaths.GAMEDIR.get().resolve("renvario").resolve("cache");
    }

    private static Path fileFor(String hash) {
        // Null when the hash would resolve outside the cache directory.
        return resolveInside(cacheDir(), hash + ".png");
    }

    /** @return {@code name} resolved under {@code dir}, or {@code null} if it would land outside it. */
    private static Path resolveInside(Path dir, String name) {
        Path base = dir.toAbsolutePath().normalize();
        Path p = base.resolve(name).normalize();
        // For example, hash "../x" gives "cache/../x.png", which normalizes to "renvario/x.png"
        // and is refused. A name that resolves to the directory itself is refused too.
        return (p.startsWith(base) && !p.equals(base)) ? p : null;
    }

    /** @return cached PNG bytes for {@code hash}, or {@code null} if absent / unreadable. */
    public static byte[] read(String hash) {
        // A null or empty hash never reaches the filesystem.
        if (hash == null || hash.isEmpty()) return null;
        Path p = fileFor(hash);
        if (p == null || !Files.isRegularFile(p)) return null;
        try {
            return Files.readAllBytes(p);
        } catch (IOException e) {
            RenvaRio.LOG.warn("[renvario/icons] failed to read cache {}: {}", p, e.toString());
            return null;
        }
    }

    /**
     * Best-effort write of cached bytes, off-thread. Atomic-rename so a failed
     * write leaves no half-file under the canonical name. On failure the write
     * is logged and dropped, and the temp file is removed if possible.
     */
    public static void writeAsync(String hash, byte[] data) {
        // The array is not copied before the task runs, so callers must not modify it after this
        // call.
        if (hash == null || hash.isEmpty() || data == null) return;
        EXEC.submit(() -> {
            Path dir = cacheDir();
            Path out = resolveInside(dir, hash + ".png");
            Path tmp = resolveInside(dir, hash + ".png.tmp");
            if (out == null || tmp == null) {
                RenvaRio.LOG.warn("[renvario/icons] refusing cache write for unexpected hash {}", hash);
                return;
            }
            try {
                // Does nothing if the directory already exists. It is repeated on every write so
                // that a deleted cache folder comes back.
                Files.createDirectories(dir);
                Files.write(tmp, data);
                // On a file system without atomic moves this throws, and the catch below removes
                // the temp file, so no partial file ever appears under the .png name.
                Files.move(tmp, out,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                RenvaRio.LOG.warn("[renvario/icons] failed to write cache {}: {}", out, e.toString());
                // A .tmp file left here is harmless, because read() only ever opens the .png name.
                try { Files.deleteIfExists(tmp); } catch (IOException ignore) { /* give up */ }
            }
        });
    }
}
