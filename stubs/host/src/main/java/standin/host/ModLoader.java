// Host part: loads mods as Forge does (mods.toml, @Mod class, @Mod.EventBusSubscriber classes,
// common setup) and reads their Mixin configs.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModLoader {
    /**
     * Reads each modId with a line-anchored regex, unlike Forge's TOML parser, so a modId in
     * single quotes or in an inline table is not found.
     */
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** Client mixin class names, from every loaded mod's Mixin config. */
    static final List<String> CLIENT_MIXINS = new ArrayList<>();
    private static boolean loaded;

    private ModLoader() {}

    /** What the scan found on one class. */
    private static final class Scanned {
        String className;
        String modValue;
        boolean subscriber;
        String subscriberModId = "";
        List<String> dists = new ArrayList<>();
        String bus = "FORGE";
    }

    /** Loads every mod on the class path once per game process, as the game does at start. */
    static synchronized void loadAll(Consumer<String> out) throws Exception {
        if (loaded) return;
        loaded = true;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> tomls = cl.getResources("META-INF/mods.toml");
        List<IEventBus> modBuses = new ArrayList<>();
        while (tomls.hasMoreElements()) {
            URL toml = tomls.nextElement();
            String text;
            try (InputStream in = toml.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, byte[]> files = rootFiles(toml);
            List<Scanned> scanned = new ArrayList<>();
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                if (f.getKey().endsWith(".class")) scanned.add(scan(f.getValue()));
            }
            Matcher m = MOD_ID.matcher(text);
            while (m.find()) {
                String modId = m.group(1);
                IEventBus modBus = new EventBus();
                for (Scanned s : scanned) {
                    if (!modId.equals(s.modValue)) continue;
                    FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
                    Class.forName(s.className, true, cl).getConstructor().newInstance();
                    out.accept("[host] mod " + modId + " (from META-INF/mods.toml): constructed " + s.className);
                }
                for (Scanned s : scanned) {
                    if (!s.subscriber || !modId.equals(s.subscriberModId)) continue;
                    // Loads as a client: a subscriber that lists dists but not CLIENT is skipped,
                    // and one that lists none is kept, as Forge does on a client.
                    if (!s.dists.isEmpty() && !s.dists.contains("CLIENT")) continue;
                    Class<?> c = Class.forName(s.className, true, cl);
                    ("MOD".equals(s.bus) ? modBus : MinecraftForge.EVENT_BUS).register(c);
                    out.accept("[host] mod " + modId + ": registered " + s.className + " on the " + s.bus + " bus (client)");
                }
                modBuses.add(modBus);
            }
            readMixins(files, cl);
        }
        for (IEventBus bus : modBuses) bus.post(new FMLCommonSetupEvent());
        for (SimpleChannel ch : SimpleChannel.channels()) {
            out.accept("[host] common setup done: channel " + ch.name() + " has " + ch.registeredCount() + " packets");
        }
    }

    /** Every file beside the mods.toml: the mod's jar or class folder. */
    private static Map<String, byte[]> rootFiles(URL toml) throws Exception {
        Map<String, byte[]> out = new HashMap<>();
        if ("jar".equals(toml.getProtocol())) {
            JarURLConnection conn = (JarURLConnection) toml.openConnection();
            conn.setUseCaches(false);
            try (JarFile jar = conn.getJarFile()) {
                for (var e : Collections.list(jar.entries())) {
                    if (e.isDirectory()) continue;
                    try (InputStream in = jar.getInputStream(e)) {
                        out.put(e.getName(), in.readAllBytes());
                    }
                }
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                    out.put(root.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
                }
            }
        }
        return out;
    }

    /** Reads the annotations Forge looks for, without loading the class. */
    private static Scanned scan(byte[] bytes) {
        Scanned s = new Scanned();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String sig, String superName, String[] ifaces) {
                s.className = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (MOD_DESC.equals(desc)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) s.modValue = (String) value;
                        }
                    };
                }
                if (SUBSCRIBER_DESC.equals(desc)) {
                    s.subscriber = true;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("modid".equals(name)) s.subscriberModId = (String) value;
                        }

                        @Override
                        public void visitEnum(String name, String d, String value) {
                            if ("bus".equals(name)) s.bus = value;
                            if ("value".equals(name)) s.dists.add(value);
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String n, String d, String value) {
                                    if ("value".equals(name)) s.dists.add(value);
                                }
                            };
                        }
                    };
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return s;
    }

    /** The jar manifest's MixinConfigs (or, in a class folder, the *.mixins.json there). */
    private static void readMixins(Map<String, byte[]> files, ClassLoader cl) throws IOException {
        List<String> configs = new ArrayList<>();
        byte[] mf = files.get("META-INF/MANIFEST.MF");
        String named = mf == null ? null
                : new Manifest(new java.io.ByteArrayInputStream(mf)).getMainAttributes().getValue("MixinConfigs");
        if (named != null) {
            for (String c : named.split(",")) configs.add(c.trim());
        } else {
            for (String f : files.keySet()) if (f.endsWith(".mixins.json") && !f.contains("/")) configs.add(f);
        }
        for (String c : configs) {
            byte[] json = files.get(c);
            if (json == null) continue;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(new java.io.ByteArrayInputStream(json), StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = o.get("package").getAsString();
            // Only the "client" array is gathered; Mixin also applies the common "mixins" array of
            // a config.
            if (o.has("client")) {
                for (JsonElement e : o.getAsJsonArray("client")) CLIENT_MIXINS.add(pkg + "." + e.getAsString());
            }
        }
    }
}
