// Stand-in for Mixin's CallbackInfo: handed to each injected handler.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    /**
     * Both arguments are ignored here, unlike Mixin, which keeps the name and cancellable flag.
     */
    public CallbackInfo(String name, boolean cancellable) {}
}
