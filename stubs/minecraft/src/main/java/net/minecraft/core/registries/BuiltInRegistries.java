// Stand-in for Minecraft's BuiltInRegistries: a block registry that knows every minecraft: id.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceLocation, Block> BLOCKS = new ConcurrentHashMap<>();

    /**
     * Blocks. The stand-in has no block list, so it holds every id of the minecraft namespace and
     * none of any other; an id it does not hold gives air, as the game's defaulted registry does.
     */
    public static final Registry<Block> f_256975_ = id -> {
        if (id == null || !"minecraft".equals(id.getNamespace())) return Blocks.f_50016_;
        if (id.equals(Blocks.f_50016_.id())) return Blocks.f_50016_;
        return BLOCKS.computeIfAbsent(id, Block::new);
    };
}
