// Stand-in for Xaero's World Map's MapRunner: runs map tasks in order on the map's own thread.
package xaero.map;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import xaero.map.task.MapRunnerTask;

public class MapRunner {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "World Map Runner");
        t.setDaemon(true);
        return t;
    });

    public void addTask(MapRunnerTask task) {
        thread.execute(() -> {
            WorldMapSession s = WorldMapSession.getCurrentSession();
            task.run(s == null ? null : s.getMapProcessor());
        });
    }

    /** Waits for the tasks queued so far to run. */
    public void finish() throws Exception {
        thread.submit(() -> {}).get(30, TimeUnit.SECONDS);
    }
}
