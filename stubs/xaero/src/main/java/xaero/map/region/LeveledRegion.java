// Stand-in for Xaero's World Map's LeveledRegion: a region's caching flags.
package xaero.map.region;

public abstract class LeveledRegion<T> {
    private volatile boolean shouldCache = true;
    private volatile boolean recacheRequested;

    public void setShouldCache(boolean shouldCache, String by) { this.shouldCache = shouldCache; }

    public void setRecacheHasBeenRequested(boolean requested, String by) { this.recacheRequested = requested; }

    public boolean shouldCache() { return shouldCache; }
}
