package dev.renvario.mod.client.icon;

import dev.renvario.mod.icon.IconDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side store of the current {@link IconDef} snapshot, partitioned by
 * dimension for fast lookup.
 *
 * <p>Replaced wholesale by {@link #replaceAll(List)}. The lists handed out by
 * {@link #forDimension(ResourceLocation)} and {@link #all()} are unmodifiable.
 *
 * <p>Storage is a single AtomicReference to an {@link Index} so a replace is
 * observed atomically by readers — no partial replace, no locking.
 */
@OnlyIn(Dist.CLIENT)
public final class IconRegistry {

    private IconRegistry() {}

    /** Internal immutable snapshot. */
    private record Index(List<IconDef> all, Map<ResourceLocation, List<IconDef>> byDim) {}

    private static final Index EMPTY = new Index(Collections.emptyList(), Collections.emptyMap());
    private static final AtomicReference<Index> CURRENT = new AtomicReference<>(EMPTY);

    /**
     * Replace the registry contents atomically. Defensively copies the input
     * list (callers can mutate theirs freely after this returns).
     */
    public static void replaceAll(List<IconDef> icons) {
        // Null and empty both map to the shared EMPTY snapshot.
        if (icons == null || icons.isEmpty()) {
            CURRENT.set(EMPTY);
            return;
        }
        Map<ResourceLocation, List<IconDef>> by = new HashMap<>();
        for (IconDef d : icons) {
            // Skip icons whose dimension id we couldn't parse.
            ResourceLocation dim;
            try {
                // An icon whose dimension cannot be parsed is left out of byDim but stays in
                // all().
                dim = new ResourceLocation(d.dimension());
            } catch (Throwable t) {
                continue;
            }
            by.computeIfAbsent(dim, k -> new ArrayList<>()).add(d);
        }
        // Freeze inner lists.
        for (Map.Entry<ResourceLocation, List<IconDef>> e : by.entrySet()) {
            // HashMap allows setValue during entry iteration; only adding or removing keys would
            // break the loop.
            e.setValue(Collections.unmodifiableList(e.getValue()));
        }
        // The snapshot is published only once it is fully built, so readers see either the old
        // index or the new one, never a mix.
        CURRENT.set(new Index(
                Collections.unmodifiableList(new ArrayList<>(icons)),
                Collections.unmodifiableMap(by)));
    }

    /** Drop all registered icons (e.g. on disconnect). */
    public static void clear() {
        CURRENT.set(EMPTY);
    }

    /** @return flat unmodifiable view of every icon across all dimensions. */
    public static List<IconDef> all() {
        return CURRENT.get().all();
    }

    /** @return unmodifiable list of icons whose dimension matches {@code dim}. */
    public static List<IconDef> forDimension(ResourceLocation dim) {
        // A null dimension yields an empty list instead of a failed lookup.
        if (dim == null) return Collections.emptyList();
        List<IconDef> list = CURRENT.get().byDim().get(dim);
        return list == null ? Collections.emptyList() : list;
    }
}
