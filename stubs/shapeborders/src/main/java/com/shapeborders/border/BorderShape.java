// Stand-in for ShapeBorders' BorderShape: the square border (the default) and a round one.
// params[0] is the square's half size or the circle's radius.
package com.shapeborders.border;

import com.shapeborders.border.shape.ShapeStrategy;

public enum BorderShape {
    SQUARE(new ShapeStrategy() {
        @Override
        public boolean contains(double x, double z, double cx, double cz, double[] params, double simTime) {
            return Math.abs(x - cx) <= params[0] && Math.abs(z - cz) <= params[0];
        }

        @Override
        public double inscribingHalfExtent(double[] params) { return params[0]; }
    }),
    CIRCLE(new ShapeStrategy() {
        @Override
        public boolean contains(double x, double z, double cx, double cz, double[] params, double simTime) {
            double dx = x - cx;
            double dz = z - cz;
            return dx * dx + dz * dz <= params[0] * params[0];
        }

        @Override
        public double inscribingHalfExtent(double[] params) { return params[0]; }
    });

    public final ShapeStrategy strategy;

    BorderShape(ShapeStrategy strategy) { this.strategy = strategy; }
}
