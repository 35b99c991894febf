package dev.renvario.mod.client;

import dev.renvario.mod.RenvaRio;
import dev.renvario.mod.net.packet.ClearMapPacket;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client-side teardown of the local WorldMap data folder when the server
 * orders us to clear it.
 *
 * <p>This clearer:
 *
 * <ol>
 *   <li>resolves the current WorldMap save folder (via {@link
 *       XaeroBridge#getSaveFolder()}), falling back to the conventional
 *       location inside the game directory;
 *   <li>walks that folder off the render thread to delete either everything
 *       inside it or only the most-recently-touched world subfolder,
 *       depending on {@link ClearMapPacket#scope()}.
 * </ol>
 *
 * <p>If anything here throws, the failure is reported through the result
 * instead of propagating.
 */
@OnlyIn(Dist.CLIENT)
public final class MapClearer {

    /**
     * Folder names we accept as a Xaero world-map data folder. We refuse to
     * delete anything whose folder name is not in this list.
     */
    private static final Set<String> ACCEPTED_LEAVES = Set.of("world-map", "XaeroWorldMap");

    /** Outcome of a clear job. */
    public record Result(boolean success, String message) {}

    /** Single background thread dedicated to file-deletion work. */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "renvario-clear");
        // Daemon so a queued or running deletion never keeps the client process alive at exit; a
        // job still running at shutdown may stop partway.
        t.setDaemon(true);
        return t;
    });

    private MapClearer() {}

    /**
     * Submit a clear-map job. The completion handler is <em>always</em> invoked
     * — on {@link #EXEC}, never on the calling thread — so callers are
     * responsible for any marshalling back to the render thread.
     *
     * @param pkt the originating server packet (used for {@link ClearMapPacket#scope()})
     * @param done invoked once on the worker thread with the outcome
     */
    public static void submit(ClearMapPacket pkt, Consumer<Result> done) {
        // One worker thread means clear jobs run one at a time in submission order, so two jobs
        // never walk the same folder at once.
        EXEC.submit(() -> {
            Result r;
            try {
                r = run(pkt);
            } catch (Throwable t) {
                RenvaRio.LOG.error("[renvario] clearmap worker failed", t);
                r = new Result(false, "worker error: " + t.getClass().getSimpleName());
            }
            // An exception thrown by done ends up in the Future returned by submit, which nothing
            // reads, so it is not logged.
            done.accept(r);
        });
    }

    private static Result run(ClearMapPacket pkt) throws IOException {
        Path xaeroRoot = XaeroBridge.getSaveFolder();
        // Normalized so the containment check below compares plain name elements with no "." or
        // ".." left in them.
        Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();

        if (xaeroRoot == null) {
            // Save folder unknown. Fall back to the conventional WorldMap
            // location inside the game directory.
            xaeroRoot = gameDir.resolve("xaero").resolve("world-map")
                    .toAbsolutePath()
                    .normalize();
        }

        // Sanity-check the resolved folder. If anything looks off, bail.
        Path leaf = xaeroRoot.getFileName();
        // getFileName is null for a filesystem root such as "/", which is refused along with any
        // other leaf name.
        if (leaf == null || !ACCEPTED_LEAVES.contains(leaf.toString())) {
            return new Result(
                    false,
                    "Xaero data folder name is unexpected: " + xaeroRoot);
        }
        // Path.startsWith matches whole name elements, so "/games2/xaero" does not count as inside
        // "/games".
        if (!xaeroRoot.startsWith(gameDir)) {
            return new Result(
                    false, "refusing to delete outside game directory: " + xaeroRoot);
        }

        // A missing folder counts as success, because there is nothing to clear.
        if (!Files.isDirectory(xaeroRoot)) {
            return new Result(true, "no Xaero world-map folder present (nothing to do)");
        }

        // SCOPE_ALL: wipe every world, keeping the root folder itself.
        if (pkt.scope() == ClearMapPacket.SCOPE_ALL) {
            // keepRoot true removes every child but leaves the data folder itself, so the map can
            // write into it again without recreating it.
            long n = deleteTree(xaeroRoot, xaeroRoot, /*keepRoot*/ true);
            return new Result(true, "wiped all worlds (" + n + " files/dirs removed)");
        }

        // Otherwise: pick the most-recently-modified direct child and delete
        // only that.
        Path worldDir = pickMostRecentSubdir(xaeroRoot);
        // Null when the root has no subdirectories or when no subdirectory's mtime could be read.
        if (worldDir == null) {
            return new Result(true, "no world subfolder found (nothing to do)");
        }
        // xaeroRoot is the safety ancestor, so deleteTree refuses any worldDir that normalizes to
        // somewhere outside it.
        long n = deleteTree(worldDir, xaeroRoot, /*keepRoot*/ false);
        return new Result(true,
                "cleared world '" + xaeroRoot.relativize(worldDir) + "' (" + n + " files/dirs removed)");
    }

    /** Find the most-recently-modified existing sub-directory under {@code parent}. */
    private static Path pickMostRecentSubdir(Path parent) throws IOException {
        Path best = null;
        long bestMtime = Long.MIN_VALUE;
        // Only directory entries are considered; loose files in the root are never candidates.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(parent, Files::isDirectory)) {
            for (Path p : ds) {
                long m = newestMtimeRecursive(p);
                // Strict ">" keeps the first of equal times, and the stream order is not defined.
                // A subfolder whose time stays Long.MIN_VALUE can never be picked.
                if (m > bestMtime) {
                    bestMtime = m;
                    best = p;
                }
            }
        }
        return best;
    }

    /** Recursively find the newest file mtime under {@code dir}, else {@code dir}'s own mtime. */
    private static long newestMtimeRecursive(Path dir) {
        // One-element array because the anonymous visitor can only capture effectively final
        // locals.
        final long[] best = new long[] {Long.MIN_VALUE};
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                    // Only files count. A tree that has files but no recent changes in them loses
                    // to a sibling with a newer file, even if the tree's own directories changed
                    // more recently.
                    long m = a.lastModifiedTime().toMillis();
                    if (m > best[0]) best[0] = m;
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path f, IOException e) {
                    // Unreadable entries are skipped so one bad file does not hide the times of
                    // the others.
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignore) {
            // Keep whatever was found so far.
        }
        // No file was seen, for example in an empty directory, so fall back to the directory's own
        // time.
        if (best[0] == Long.MIN_VALUE) {
            try {
                best[0] = Files.getLastModifiedTime(dir).toMillis();
            } catch (IOException ignore) {
                // dir doesn't exist or isn't readable; mtime stays at MIN_VALUE
            }
        }
        return best[0];
    }

    /**
     * Recursively delete {@code root} depth-first, removing {@code root} itself
     * last unless {@code keepRoot} is set. Returns count of files+directories
     * removed.
     *
     * <p>{@code root} must lie inside {@code safetyAncestor}; otherwise nothing
     * is deleted and an {@link IOException} is thrown.
     */
    private static long deleteTree(Path root, Path safetyAncestor, boolean keepRoot)
            throws IOException {
        // Checked again here on normalized forms so that every caller gets the containment rule,
        // not just run().
        Path normRoot = root.toAbsolutePath().normalize();
        Path normAncestor = safetyAncestor.toAbsolutePath().normalize();
        if (!normRoot.startsWith(normAncestor)) {
            throw new IOException("refused to delete path outside of " + normAncestor);
        }

        final long[] count = new long[] {0};
        // walkFileTree is called without FOLLOW_LINKS, so a symlink is deleted as a link and the
        // target it points to is left alone.
        Files.walkFileTree(normRoot, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                // A failing delete throws, which ends the walk and reaches submit's catch; the
                // count gathered so far is lost.
                Files.deleteIfExists(file);
                // Counted even when the file had already vanished and deleteIfExists removed
                // nothing.
                count[0]++;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // Entries that could not be visited are only logged. The directory that holds them
                // then cannot be emptied, so its delete in postVisitDirectory throws.
                RenvaRio.LOG.warn(
                        "[renvario] could not delete " + file + ": " + exc);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                    throws IOException {
                // With keepRoot, only normRoot itself is spared; each directory is deleted after
                // all its children have been visited.
                if (!keepRoot || !dir.equals(normRoot)) {
                    Files.deleteIfExists(dir);
                    count[0]++;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return count[0];
    }
}
