// Stand-in for the server that hosts a plug-in, not the real thing. It loads one plug-in jar by its
// plugin.yml, enables it, reads typed lines (join, quit, commands as a player or the console),
// hands registered commands to the plug-in and prints what the plug-in sends; it answers nothing
// for the plug-in.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    public final JavaPlugin plugin;
    private final PrintStream out;
    /** The commands section of plugin.yml: each command's name and its description and usage. */
    private final Map<String, Map<String, Object>> commands;
    /** Online players by their name in lower case. */
    private final Map<String, Player> online = new HashMap<>();
    private final CommandSender console;

    /** Loads the plug-in from its jar (or classes folder), registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public StandInServer(File pluginJar, PrintStream out) throws Exception {
        this.out = out;
        console = message -> out.println("[console] " + message);
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> registered = (Map<String, Map<String, Object>>) description.get("commands");
        commands = registered == null ? Map.of() : registered;
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        Logger log = plugin.getLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println(record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        plugin.onEnable();
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs one typed line; a line that fails prints why, and the server goes on. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return;
        }
        try {
            if (words[0].equals("join")) {
                Location location = new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                online.put(words[1].toLowerCase(Locale.ROOT), new OnlinePlayer(words[1], location, Arrays.asList(words).subList(5, words.length)));
            } else if (words[0].equals("quit")) {
                online.remove(words[1].toLowerCase(Locale.ROOT));
            } else if (words.length > 1 && words[1].startsWith("/")) {
                CommandSender sender = words[0].equals("console") ? console : getPlayerExact(words[0]);
                if (sender == null) {
                    out.println(words[0] + " is not online.");
                } else {
                    dispatch(sender, words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
                }
            } else {
                out.println("Unknown line: " + line);
            }
        } catch (RuntimeException e) {
            out.println("Error on \"" + line + "\": " + e);
        }
    }

    /** Hands a registered command to the plug-in and shows its usage when onCommand returns false. */
    private void dispatch(CommandSender sender, String label, String[] args) {
        for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
            if (command.getKey().equalsIgnoreCase(label)) {
                Object usage = command.getValue() == null ? null : command.getValue().get("usage");
                if (!plugin.onCommand(sender, new Command(command.getKey()), label, args) && usage != null) {
                    for (String usageLine : usage.toString().split("\n")) {
                        sender.sendMessage(usageLine);
                    }
                }
                return;
            }
        }
        sender.sendMessage("Unknown command.");
    }

    public void stop() {
        plugin.onDisable();
    }

    private class OnlinePlayer implements Player {
        private final String name;
        private Location location;
        private final List<String> permissions;

        OnlinePlayer(String name, Location location, List<String> permissions) {
            this.name = name;
            this.location = location;
            this.permissions = permissions;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public boolean teleport(Location to) {
            location = to;
            out.println(name + " teleported to " + to);
            return true;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }
    }

    /** java -jar stubs/target/stubs-1.0.jar PLUGIN_JAR, then type lines; the end of input stops it. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar stubs/target/stubs-1.0.jar PLUGIN_JAR");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.handle(line);
        }
        server.stop();
    }
}
