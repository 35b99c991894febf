// Stand-in for Forge's SimpleChannel: messages registered by discriminator, encoded to bytes on
// the sending side and decoded on the other, in their registered direction only.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** Carries encoded packets between the sides; supplied by the host. */
    public interface Transport {
        void toClient(SimpleChannel channel, ServerPlayer player, byte[] packet);

        void toServer(SimpleChannel channel, byte[] packet);
    }

    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    private static volatile Transport transport;

    private record Message<M>(Class<M> type, int id, NetworkDirection direction,
                              BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();

    private SimpleChannel(ResourceLocation name) { this.name = name; }

    /**
     * Unlike Forge, which refuses a second channel with the same name, this silently replaces the
     * earlier channel in the registry.
     */
    public static SimpleChannel create(ResourceLocation name) {
        SimpleChannel ch = new SimpleChannel(name);
        CHANNELS.put(name, ch);
        return ch;
    }

    public static void setTransport(Transport t) { transport = t; }

    public static java.util.Collection<SimpleChannel> channels() { return CHANNELS.values(); }

    public ResourceLocation name() { return name; }

    public int registeredCount() { return byId.size(); }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> e) { encoder = e; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> d) { decoder = d; return this; }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> c) { consumer = c; return this; }

        public void add() {
            if (byId.containsKey(id)) throw new IllegalStateException("discriminator " + id + " registered twice on " + name);
            Message<M> m = new Message<>(type, id, direction, encoder, decoder, consumer);
            byType.put(type, m);
            byId.put(id, m);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M msg, NetworkDirection direction) {
        Message<M> m = (Message<M>) byType.get(msg.getClass());
        if (m == null) throw new IllegalArgumentException("unregistered message " + msg.getClass().getName());
        if (m.direction != direction) {
            throw new IllegalStateException(msg.getClass().getSimpleName() + " is registered for " + m.direction + ", not " + direction);
        }
        ByteBuf buf = Unpooled.buffer();
        FriendlyByteBuf fb = new FriendlyByteBuf(buf);
        fb.m_130130_(m.id);
        m.encoder.accept(msg, fb);
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    public void send(PacketDistributor.PacketTarget target, Object msg) {
        byte[] bytes = encode(msg, NetworkDirection.PLAY_TO_CLIENT);
        // With no transport set, the encoded packet is simply dropped; Forge sends it over the
        // player's connection.
        if (transport != null) transport.toClient(this, target.player(), bytes);
    }

    public void sendToServer(Object msg) {
        byte[] bytes = encode(msg, NetworkDirection.PLAY_TO_SERVER);
        if (transport != null) transport.toServer(this, bytes);
    }

    /** Decodes a packet by its discriminator and hands it to its handler; run on the receiving side. */
    @SuppressWarnings("unchecked")
    public Object receive(byte[] bytes, NetworkDirection direction, NetworkEvent.Context ctx) {
        FriendlyByteBuf fb = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        int id = fb.m_130242_();
        Message<Object> m = (Message<Object>) byId.get(id);
        if (m == null) throw new IllegalStateException("unknown discriminator " + id + " on " + name);
        if (m.direction != direction) {
            throw new IllegalStateException("discriminator " + id + " arrived going " + direction + ", registered " + m.direction);
        }
        Object msg = m.decoder.apply(fb);
        // Forge's consumerMainThread hands the handler to enqueueWork and marks the packet
        // handled; this calls it at once, on whichever thread called receive.
        m.consumer.accept(msg, () -> ctx);
        return msg;
    }
}
