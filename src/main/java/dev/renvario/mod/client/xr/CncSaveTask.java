/*
 * Wraps a Runnable as a Xaero map runner task, so the body runs when the map processor executes
 * it; the processor argument is ignored.
 */
package dev.renvario.mod.client.xr;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import xaero.map.MapProcessor;
import xaero.map.task.MapRunnerTask;

@OnlyIn(Dist.CLIENT)
public final class CncSaveTask extends MapRunnerTask {
    private final Runnable body;

    public CncSaveTask(Runnable body) { this.body = body; }

    @Override
    public void run(MapProcessor processor) {
        body.run();
    }
}
