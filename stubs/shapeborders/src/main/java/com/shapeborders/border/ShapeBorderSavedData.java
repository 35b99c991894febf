// Stand-in for ShapeBorders' per-level border data: shape, centre and parameters.
package com.shapeborders.border;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class ShapeBorderSavedData {
    private static final Map<ResourceLocation, ShapeBorderSavedData> BY_LEVEL = new ConcurrentHashMap<>();

    private volatile BorderShape shape = BorderShape.SQUARE;
    private volatile double centerX;
    private volatile double centerZ;
    private volatile double[] params = {29_999_984};

    public static ShapeBorderSavedData get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level.m_46472_().m_135782_(), k -> new ShapeBorderSavedData());
    }

    /** Sets the level's border, as the mod's own command would; used by the host. */
    public void set(BorderShape shape, double centerX, double centerZ, double... params) {
        this.shape = shape;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.params = params;
    }

    public BorderShape getShape() { return shape; }

    public double getCenterX() { return centerX; }

    public double getCenterZ() { return centerZ; }

    public double[] getParams() { return params; }
}
