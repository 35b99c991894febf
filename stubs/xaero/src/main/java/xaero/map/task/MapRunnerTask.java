// Stand-in for Xaero's World Map's MapRunnerTask: a unit of work for the map's thread.
package xaero.map.task;

import xaero.map.MapProcessor;

public abstract class MapRunnerTask {
    public abstract void run(MapProcessor processor);
}
