/*
 * Drives the mod's host from a terminal against one world folder. Options on the command line
 * configure a Host, the server starts, the named player and any extra players join, and each line
 * of standard input then becomes one Host call. Border and packet tracing are set on the Host
 * before the server starts, and the host is closed only when standard input ends.
 */
package dev.renvario.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.host.Host;

/**
 * Starts the mod in the host part on a world folder and reads lines from standard input:
 * "/..." the player's command, "console /..." a console command, "NAME /..." another player's
 * command, "map X Z SCALE MOUSEX MOUSEY" opens Xaero's world map, "join", "quit [NAME]" and
 * "sleep SECONDS".
 *
 * Arguments: WORLD_FOLDER [--game DIR] [--name NAME] [--dim ID] [--perm N] [--players A,B]
 * [--border SHAPE:CENTERX:CENTERZ:SIZE] [--trace true]
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws Exception {
        // The game prints its log beside the chat, so both go to standard output.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");
        if (args.length < 1) {
            System.err.println("usage: Example WORLD_FOLDER [--game DIR] [--name NAME] [--dim ID] [--perm N]"
                    + " [--players A,B] [--border SHAPE:CENTERX:CENTERZ:SIZE] [--trace true]");
            System.exit(2);
        }
        Path world = Path.of(args[0]);
        Path game = Path.of("run");
        String name = "Dev";
        String dim = "minecraft:overworld";
        int perm = 0;
        List<String> others = new ArrayList<>();
        String border = null;
        boolean trace = false;
        // Options are read as name/value pairs, so a last option with no value is skipped
        // silently: for "world --name", i = 1 and 1 + 1 < 2 fails, and the name stays "Dev". A
        // repeated option overwrites the earlier value, except --players, which adds to the list.
        for (int i = 1; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--game" -> game = Path.of(args[i + 1]);
                case "--name" -> name = args[i + 1];
                case "--dim" -> dim = args[i + 1];
                case "--perm" -> perm = Integer.parseInt(args[i + 1]);
                case "--players" -> others.addAll(List.of(args[i + 1].split(",")));
                case "--border" -> border = args[i + 1];
                case "--trace" -> trace = Boolean.parseBoolean(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }

        Host host = new Host(game, world, System.out::println);
        host.tracePackets = trace;
        if (border != null) {
            // A value such as "circle:0:0:40" gives shape "CIRCLE", center (0, 0) and size 40.
            // Fewer than four parts, or a part that is not a number, throws here, before the
            // server starts.
            String[] b = border.split(":");
            host.setBorder(dim, b[0].toUpperCase(), Double.parseDouble(b[1]), Double.parseDouble(b[2]), Double.parseDouble(b[3]));
        }
        host.startServer();
        host.join(name, dim, perm, true);
        for (String other : others) host.join(other, dim, 0, false);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so an input script can carry
            // comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+");
            try {
                // The branches are tried in order, so console, join, quit and sleep are read as
                // keywords before any player name. A "map" line counts only with exactly five
                // numbers; "map 1 2" falls through and is reported as unknown.
                if (line.startsWith("/")) {
                    host.command(name, line);
                } else if (w[0].equals("console")) {
                    host.console(line.substring("console".length()).trim());
                } else if (w[0].equals("map") && w.length == 6) {
                    host.openMap(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                            Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                } else if (w[0].equals("join")) {
                    // Rejoins the main player with the starting dimension and permission, and only
                    // if they are not already present.
                    if (host.player(name) == null) host.join(name, dim, perm, true);
                } else if (w[0].equals("quit")) {
                    // With no name given, quit disconnects the main player. A name with no
                    // matching player is ignored.
                    String who = w.length > 1 ? w[1] : name;
                    if (host.player(who) != null) host.disconnect(host.player(who), "quit");
                } else if (w[0].equals("sleep") && w.length == 2) {
                    // Seconds may be fractional: "sleep 0.5" pauses for 500 ms.
                    Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                } else if (w.length > 1 && w[1].startsWith("/")) {
                    // "Other /tp 0 64 0" runs "/tp 0 64 0" as the player Other.
                    host.command(w[0], line.substring(w[0].length()).trim());
                } else {
                    System.out.println("[host] unknown line: " + line);
                }
            } catch (Exception e) {
                System.out.println("[host] " + line + " failed: " + e);
            }
        }
        host.close();
        // Ends the process even if non-daemon threads are still running.
        System.exit(0);
    }
}
