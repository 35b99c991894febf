// Stand-in for Forge's NetworkRegistry: builds a SimpleChannel. Versions are not compared here: a
// client without the mod is one whose connection lacks the channel.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    /**
     * A missing channel shows up as null here; Forge passes its own ABSENT marker string instead.
     */
    public static Predicate<String> acceptMissingOr(Predicate<String> versionCheck) {
        return v -> v == null || versionCheck.test(v);
    }

    public static final class ChannelBuilder {
        private final ResourceLocation name;

        private ChannelBuilder(ResourceLocation name) { this.name = name; }

        public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(name); }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> p) { return this; }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> p) { return this; }

        public ChannelBuilder networkProtocolVersion(Supplier<String> v) { return this; }

        public SimpleChannel simpleChannel() {
            return SimpleChannel.create(name);
        }
    }
}
