// Stand-in for Minecraft's EntityArgument: a player selector (a name or @a).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** A parsed selector word. */
    public record Selector(String text) {}

    private EntityArgument() {}

    public static EntityArgument m_91470_() { return new EntityArgument(); }

    @Override
    public Selector parse(String word) throws CommandSyntaxException {
        // Accepts only @a or a plain name, while the game also takes @p, @r, @s, @e, selector
        // filters and UUIDs.
        if (!word.matches("@a|[A-Za-z0-9_]{1,16}")) throw new CommandSyntaxException("Invalid name or UUID");
        return new Selector(word);
    }

    /** The online players the selector names; none is an error, as in the game. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        String text = ctx.getArgument(name, Selector.class).text();
        CommandSourceStack src = ctx.getSource();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : src.m_81377_().m_6846_().m_11314_()) {
            if (text.equals("@a") || p.m_36316_().getName().equals(text)) out.add(p);
        }
        if (out.isEmpty()) throw new CommandSyntaxException("No player was found");
        return out;
    }
}
