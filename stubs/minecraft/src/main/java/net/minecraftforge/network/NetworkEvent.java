// Stand-in for Forge's NetworkEvent.Context: who sent a packet, and the receiving side's thread.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final Executor mainThread;
        private final BooleanSupplier onMainThread;

        public Context(ServerPlayer sender, Executor mainThread, BooleanSupplier onMainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
            this.onMainThread = onMainThread;
        }

        /** The sending player on the server; null on the client. */
        public ServerPlayer getSender() { return sender; }

        /** Runs the work on the receiving side's main thread (at once when already on it). */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            if (onMainThread.getAsBoolean()) {
                work.run();
                return CompletableFuture.completedFuture(null);
            }
            return CompletableFuture.runAsync(work, mainThread);
        }

        /**
         * Does nothing in this stub; Forge stores the flag on the context.
         */
        public void setPacketHandled(boolean handled) {}
    }
}
