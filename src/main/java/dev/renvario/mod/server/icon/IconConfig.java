package dev.renvario.mod.server.icon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import dev.renvario.mod.RenvaRio;
import dev.renvario.mod.icon.IconDef;
import dev.renvario.mod.net.Network;
import dev.renvario.mod.net.packet.IconManifestPacket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Loads and validates the icons.json file from
 *   &lt;gameDir&gt;/config/renvario/icons.json
 *
 * Images are read from
 *   &lt;gameDir&gt;/config/renvario/images/&lt;texture&gt;
 * where &lt;texture&gt; is the filename relative to images/. The file is read
 * server-side, SHA-256'd, and stored in {@link ImageStore} keyed by that hash.
 * The resulting IconDef carries texture = "renvario:dynamic/&lt;hash&gt;"
 * plus imageHash = the hex digest.
 *
 * If icons.json is missing on first load, a default file is written so admins
 * can see the format. The bundled {@code test.png} is also extracted next to
 * it (if no file of that name is already there).
 *
 * Missing or oversized images are skipped with a warning so one bad overlay
 * doesn't blow up the whole list.
 */
public final class IconConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static final String FILE_NAME  = "icons.json";
    public static final String SUBDIR     = "renvario";
    public static final String IMAGES_SUBDIR = "images";

    /** Hard cap on the size of a single icon image file. */
    public static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;

    private static final AtomicReference<List<IconDef>> CURRENT =
            new AtomicReference<>(Collections.emptyList());

    private IconConfig() {
    }

    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get().resolve(SUBDIR);
    }

    public static Path configFile() {
        return configDir().resolve(FILE_NAME);
    }

    public static Path imagesDir() {
        return configDir().resolve(IMAGES_SUBDIR);
    }

    public static List<IconDef> current() {
        return CURRENT.get();
    }

    /**
     * Reads (or creates) icons.json, loads all referenced images into
     * {@link ImageStore}, and returns the list of resolved icons. Missing or
     * oversized image files are skipped; JSON syntax errors, invalid entries
     * and textures escaping images/ throw.
     */
    public static List<IconDef> reload() throws IOException {
        // Paths are re-resolved from the Forge config directory on every call, so nothing is
        // cached between reloads.
        Path file = configFile();
        Files.createDirectories(imagesDir());

        // Default writing happens only when icons.json is absent; an existing file, even an empty
        // one, is never overwritten.
        if (!Files.exists(file)) {
            extractBundledTestImage();
            writeDefault(file);
            RenvaRio.LOG.info("[renvario/icons] wrote default config to {}", file);
        }

        String text = Files.readString(file, StandardCharsets.UTF_8);
        Root root;
        try {
            root = GSON.fromJson(text, Root.class);
        } catch (JsonSyntaxException e) {
            throw new IOException("invalid JSON in " + file + ": " + e.getMessage(), e);
        }

        // An empty file or one without "overlays" clears both the icon list and the image store
        // rather than keeping the previous state.
        if (root == null || root.overlays == null) {
            CURRENT.set(Collections.emptyList());
            ImageStore.replaceAll(Collections.emptyMap());
            return Collections.emptyList();
        }

        // Keyed by content hash, so two entries pointing at identical bytes share one stored
        // image.
        Map<String, byte[]> images = new HashMap<>();
        List<IconDef> out = new ArrayList<>(root.overlays.size());

        for (int i = 0; i < root.overlays.size(); i++) {
            Entry e = root.overlays.get(i);
            // Validation runs before the enabled check, so a malformed disabled entry still fails
            // the whole reload.
            String err = validate(e, i);
            // Any invalid entry aborts the reload before CURRENT or ImageStore change, leaving the
            // previous icons live.
            if (err != null) throw new IOException(err);
            if (e.enabled != null && !e.enabled) continue;

            String texFinal;
            String hashFinal;
            // Namespaced textures pass through untouched and never enter the
            // dynamic image pipeline.
            if (e.texture.indexOf(':') >= 0) {
                texFinal  = e.texture;
                hashFinal = "";
            } else {
                // Normalizing first collapses "..", so "../x.png" resolves outside images/ and is
                // caught by the prefix check below.
                Path img = imagesDir().resolve(e.texture).normalize();
                // Never let a texture entry escape images/.
                if (!img.startsWith(imagesDir())) {
                    throw new IOException("overlay[" + e.id + "] image escapes images/: " + e.texture);
                }
                if (!Files.isRegularFile(img)) {
                    RenvaRio.LOG.warn("[renvario/icons] overlay[{}] image not found, skipping: {}",
                            e.id, img);
                    continue;
                }
                // Size is checked before reading, so a 5 MB file is skipped without loading it;
                // the 4 MB cap is 4194304 bytes.
                long size = Files.size(img);
                if (size > MAX_IMAGE_BYTES) {
                    RenvaRio.LOG.warn("[renvario/icons] overlay[{}] image too large ({}B > {}B), skipping",
                            e.id, size, MAX_IMAGE_BYTES);
                    continue;
                }

                byte[] data = Files.readAllBytes(img);
                String hash = ImageStore.sha256Hex(data);
                images.put(hash, data);
                texFinal  = "renvario:dynamic/" + hash;
                hashFinal = hash;
            }

            out.add(new IconDef(
                    e.id,
                    e.dimension,
                    texFinal,
                    hashFinal,
                    e.centerX,
                    e.centerZ,
                    e.widthBlocks,
                    e.heightBlocks,
                    e.label == null ? "" : e.label
            ));
        }

        // The store is replaced before the list is published, so a hash in the new list always has
        // bytes behind it.
        ImageStore.replaceAll(images);
        // Published as an unmodifiable list; readers of current() share it without copying.
        CURRENT.set(Collections.unmodifiableList(out));
        return CURRENT.get();
    }

    /**
     * Reloads and broadcasts the new manifest to every connected player.
     * Returns the number of loaded icons.
     */
    public static int reloadAndBroadcast(MinecraftServer server) throws IOException {
        List<IconDef> list = reload();
        // Every connected player gets the same list instance; reload errors propagate before any
        // packet is sent.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Network.sendToClient(p, new IconManifestPacket(list));
        }
        return list.size();
    }

    private static String validate(Entry e, int idx) {
        // Entries are named by index until an id is known, by id afterwards.
        if (e == null) return "overlay[" + idx + "] is null";
        if (e.id == null || e.id.isBlank())             return "overlay[" + idx + "].id missing";
        if (e.dimension == null || e.dimension.isBlank()) return "overlay[" + e.id + "].dimension missing";
        if (e.texture == null || e.texture.isBlank())   return "overlay[" + e.id + "].texture missing";
        // A missing width or height in JSON stays 0.0 and is rejected here.
        if (e.widthBlocks <= 0 || e.heightBlocks <= 0)  return "overlay[" + e.id + "].widthBlocks/heightBlocks must be > 0";
        return null;
    }

    private static void writeDefault(Path file) throws IOException {
        Files.createDirectories(file.getParent());

        Root root = new Root();

        root.overlays = new ArrayList<>();

        Entry sample = new Entry();
        // The sample ships disabled, so the default config produces no icons until an admin
        // enables it.
        sample.enabled      = false;
        sample.id           = "test";
        sample.dimension    = "minecraft:overworld";
        sample.texture      = "test.png";
        sample.centerX      = 0;
        sample.centerZ      = 0;
        sample.widthBlocks  = 32;
        sample.heightBlocks = 32;
        sample.label        = "TEST\nMulti-line tooltip example";
        root.overlays.add(sample);

        Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
    }

    private static void extractBundledTestImage() {
        Path dest = imagesDir().resolve("test.png");
        // An existing test.png is left alone even when the config itself is being recreated.
        if (Files.exists(dest)) return;
        try (InputStream in = IconConfig.class.getResourceAsStream(
                "/assets/renvario/textures/overlay/test.png")) {
            if (in == null) {
                RenvaRio.LOG.warn("[renvario/icons] bundled test.png not found in jar; skipping extraction");
                return;
            }
            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            RenvaRio.LOG.info("[renvario/icons] extracted bundled test.png to {}", dest);
        } catch (IOException ex) {
            RenvaRio.LOG.warn("[renvario/icons] failed to extract bundled test.png: {}", ex.getMessage());
        }
    }

    private static final class Root {
        List<Entry> overlays;
    }

    private static final class Entry {
        Boolean enabled;
        String  id;
        String  dimension;
        String  texture;
        double  centerX;
        double  centerZ;
        double  widthBlocks;
        double  heightBlocks;
        String  label;
    }

    // Id-keyed view of the current icons, in manifest order.
    static Map<String, IconDef> snapshotById() {
        // A later entry with a duplicate id replaces the earlier value while keeping the first
        // entry's position.
        Map<String, IconDef> m = new LinkedHashMap<>();
        for (IconDef d : current()) m.put(d.id(), d);
        return m;
    }
}
