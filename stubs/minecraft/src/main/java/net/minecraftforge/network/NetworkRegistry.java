// Stand-in for Forge's NetworkRegistry: builds a SimpleChannel and its version predicates.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    /** What a peer without the channel reports as its version. */
    public static final String ABSENT = "ABSENT \uD83E\uDD14";

    public static Predicate<String> acceptMissingOr(Predicate<String> versionCheck) {
        return v -> ABSENT.equals(v) || versionCheck.test(v);
    }

    public static final class ChannelBuilder {
        private final ResourceLocation name;
        private Predicate<String> clientAccepted = v -> true;
        private Predicate<String> serverAccepted = v -> true;
        private Supplier<String> version = () -> "1";

        private ChannelBuilder(ResourceLocation name) { this.name = name; }

        public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(name); }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> p) { clientAccepted = p; return this; }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> p) { serverAccepted = p; return this; }

        public ChannelBuilder networkProtocolVersion(Supplier<String> v) { version = v; return this; }

        public SimpleChannel simpleChannel() {
            return SimpleChannel.create(name, version.get(), clientAccepted, serverAccepted);
        }
    }
}
