// Stand-in for ShapeBorders' ShapeStrategy: whether a point is inside a border shape, and the
// half size of the square around it.
package com.shapeborders.border.shape;

public interface ShapeStrategy {
    boolean contains(double x, double z, double centerX, double centerZ, double[] params, double simTime);

    double inscribingHalfExtent(double[] params);
}
