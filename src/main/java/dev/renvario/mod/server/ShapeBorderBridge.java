package dev.renvario.mod.server;

import dev.renvario.mod.RenvaRio;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;

/**
 * Optional reflection seam into the ShapeBorders mod
 * (package {@code com.shapeborders.border}).
 *
 * <p>The mod is not a compile-time dependency, so we resolve its
 * {@link Class}es on first use, run the lookups behind try/catch, and
 * cache the {@link Method} handles. If any of them fails we remember that the
 * attempt was made and every public method short-circuits to "no border".</p>
 *
 * <p><b>What we use from the mod's public surface</b></p>
 *
 * <ul>
 *   <li>{@code ShapeBorderSavedData.get(ServerLevel)} → per-dimension state container.</li>
 *   <li>{@code ShapeBorderSavedData.getShape()} → {@code BorderShape} enum (can be {@code SQUARE}).</li>
 *   <li>{@code BorderShape.strategy} → {@code ShapeStrategy} instance (public field).</li>
 *   <li>{@code ShapeBorderSavedData.getCenterX()/getCenterZ()} → world-space centre.</li>
 *   <li>{@code ShapeBorderSavedData.getParams()} → shape-specific params double[].</li>
 *   <li>{@code ShapeStrategy.contains(x, z, cx, cz, params, simTime)} → {@code boolean}.</li>
 *   <li>{@code ShapeStrategy.inscribingHalfExtent(params)} → world-space half-extent.</li>
 * </ul>
 *
 * <p>If the mod's classes aren't on the classpath, {@link #get(ServerLevel)}
 * returns {@code null}.</p>
 */
public final class ShapeBorderBridge {

    /** Container for resolved reflection handles. */
    private static final class Refs {
        private static volatile Refs INSTANCE;
        private static volatile boolean tried;

        // ShapeBorderSavedData class members.
        final Method savedDataGet;
        final Method getShape;
        final Method getCenterX;
        final Method getCenterZ;
        final Method getParams;

        // BorderShape class members.
        final Field shapeStrategyField;  // public ShapeStrategy strategy

        // ShapeStrategy interface members.
        final Method strategyContains;
        final Method strategyHalfExtent;

        // BorderShape enum constant compare.
        final Method shapeName;  // BorderShape.name() — lightweight, no enum reflection.

        private Refs() throws Exception {
            Class<?> savedData = Class.forName("com.shapeborders.border.ShapeBorderSavedData");
            Class<?> shape     = Class.forName("com.shapeborders.border.BorderShape");
            Class<?> strategy  = Class.forName("com.shapeborders.border.shape.ShapeStrategy");
            this.savedDataGet    = savedData.getMethod("get", ServerLevel.class);
            this.getShape        = savedData.getMethod("getShape");
            this.getCenterX      = savedData.getMethod("getCenterX");
            this.getCenterZ      = savedData.getMethod("getCenterZ");
            this.getParams       = savedData.getMethod("getParams");
            this.shapeStrategyField = shape.getField("strategy");
            this.strategyContains     = strategy.getMethod("contains", double.class, double.class, double.class, double.class, double[].class, double.class);
            this.strategyHalfExtent   = strategy.getMethod("inscribingHalfExtent", double[].class);
            this.shapeName            = shape.getMethod("name");
        }

        static Refs get() {
            Refs cur = INSTANCE;
            if (cur != null) return cur;
            // Once set, tried makes every later call return null without retrying. A failed lookup
            // is never attempted again for the life of the class.
            if (tried) return null;
            synchronized (Refs.class) {
                // This is a second check under the lock, so only one thread builds the Refs and
                // concurrent callers see the same result.
                if (INSTANCE != null) return INSTANCE;
                if (tried) return null;
                tried = true;
                try {
                    INSTANCE = new Refs();
                    RenvaRio.LOG.info("[renvario] ShapeBorderBridge reflection initialised");
                    return INSTANCE;
                } catch (ClassNotFoundException e) {
                    RenvaRio.LOG.info("[renvario] ShapeBorderBridge: shapeborders not on classpath");
                    return null;
                } catch (Throwable t) {
                    RenvaRio.LOG.warn("[renvario] ShapeBorderBridge reflection setup failed", t);
                    return null;
                }
            }
        }
    }

    /** Resolved border + the contains-predicate ready to invoke per chunk. */
    public record BorderInfo(
            String shapeName,
            double centerX, double centerZ,
            double[] params,
            double halfExtent,
            Object strategy,
            Method containsMethod) {

        /**
         * Test whether world-coord block position {@code (x, z)} sits inside
         * the border's interior (or on its boundary). Returns {@code true}
         * even if reflection failed — the safe fallback is "treat everything
         * as inside" so we never lose chunks the user expects to see.
         */
        public boolean contains(double x, double z) {
            try {
                // The final argument is passed as a simulation time of 0.0. A null result from the
                // strategy would fail the unboxing cast and fall into the catch, which returns
                // true.
                return (Boolean) containsMethod.invoke(strategy, x, z, centerX, centerZ, params, 0d);
            } catch (Throwable t) {
                // Don't crash the fill because one probe failed.
                return true;
            }
        }

        /**
         * Conservative chunk-membership test: a chunk is inside if ANY of its
         * corner-block centers is inside, OR its center block is inside. This
         * is looser than "all 4 corners", so boundary chunks are kept.
         */
        public boolean containsChunk(int cx, int cz) {
            int x0 = cx << 4;
            int z0 = cz << 4;
            // Probes are block centres at the four corners plus the middle, so a shape that only
            // clips an edge between probes can still exclude that chunk. This runs up to five
            // reflective calls per chunk, short-circuiting on the first hit.
            return contains(x0 + 0.5,  z0 + 0.5)
                    || contains(x0 + 15.5, z0 + 0.5)
                    || contains(x0 + 0.5,  z0 + 15.5)
                    || contains(x0 + 15.5, z0 + 15.5)
                    || contains(x0 + 8.0,  z0 + 8.0);
        }
    }

    private ShapeBorderBridge() {}

    /**
     * Look up the active border for the given server level. Returns {@code null}
     * when the mod isn't installed, has no border, uses the square shape, or
     * reflection failed.
     */
    public static BorderInfo get(ServerLevel level) {
        Refs r = Refs.get();
        if (r == null) return null;
        try {
            Object data = r.savedDataGet.invoke(null, level);
            if (data == null) return null;
            Object shape = r.getShape.invoke(data);
            if (shape == null) return null;
            String name = (String) r.shapeName.invoke(shape);
            // A SQUARE shape yields null, so callers fall back to the unfiltered window.
            if ("SQUARE".equals(name)) return null;  // default = square border, no bounded fill.
            Object strategy = r.shapeStrategyField.get(shape);
            if (strategy == null) return null;
            // The cast assumes the getters return boxed doubles. Any mismatch is caught below and
            // reported as no border.
            double cx = (Double) r.getCenterX.invoke(data);
            double cz = (Double) r.getCenterZ.invoke(data);
            double[] params = (double[]) r.getParams.invoke(data);
            if (params == null) return null;
            // The cast to Object passes params as the single argument instead of spreading it as
            // varargs.
            double half = (Double) r.strategyHalfExtent.invoke(strategy, (Object) params);
            return new BorderInfo(name, cx, cz, params, half, strategy, r.strategyContains);
        } catch (Throwable t) {
            RenvaRio.LOG.warn("[renvario] ShapeBorderBridge.get failed for {}: {}",
                    level.m_46472_().m_135782_(), t.toString());
            return null;
        }
    }
}
