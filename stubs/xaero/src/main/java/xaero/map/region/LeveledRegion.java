// Stand-in for Xaero's World Map's LeveledRegion: a region's caching flags.
package xaero.map.region;

public abstract class LeveledRegion<T> {
    // The stand-in keeps no region cache, so its caching flags change nothing.
    public void setShouldCache(boolean shouldCache, String by) {}

    public void setRecacheHasBeenRequested(boolean requested, String by) {}
}
