// Stand-in for Blaze3D's RenderSystem: there is no GPU here, so blending calls do nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    /**
     * Makes no render-thread check, which the game's calls make.
     */
    public static void enableBlend() {}

    public static void defaultBlendFunc() {}

    public static void disableBlend() {}
}
