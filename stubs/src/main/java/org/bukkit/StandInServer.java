// Stand-in for the Minecraft server that loads this plug-in: it does the server's part for it and no more.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    public final JavaPlugin plugin;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console;
    private final PrintStream out;

    /** Loads the worlds ("world" when none are named), then the plug-in of plugin.yml, and enables it. */
    @SuppressWarnings("unchecked")
    public StandInServer(File folder, PrintStream out, String... worldNames) throws Exception {
        this.out = out;
        console = new CommandSender("console", out);
        Bukkit.worlds.clear();
        for (String worldName : worldNames.length == 0 ? new String[] {"world"} : worldNames) {
            Bukkit.worlds.put(worldName, new World(worldName));
        }
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name));
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.onEnable();
    }

    /** Hands each line to the plug-in until "stop" or the end of input, then disables it. */
    public void run(Reader input) throws IOException {
        BufferedReader in = new BufferedReader(input);
        String line;
        while ((line = in.readLine()) != null && !line.equals("stop")) {
            String[] words = line.split(" ", -1);
            if (words.length > 1) {
                handle(words);
            }
        }
        plugin.onDisable();
    }

    /** One line: "<sender> /<command> [args...]", "<player> tab /<command> [args...]" or "<player> tp <world> x y z yaw pitch". */
    private void handle(String[] words) {
        CommandSender sender = words[0].equals("console") ? console : players.computeIfAbsent(words[0],
                name -> new Player(name, out, new Location(Bukkit.worlds.values().iterator().next(), 0, 64, 0, 0, 0)));
        if (words[1].equals("tp")) {
            World world = Bukkit.getWorld(words[2]);
            if (world == null) {
                sender.sendMessage("Unknown world");
            } else {
                ((Player) sender).teleport(new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        Double.parseDouble(words[5]), Float.parseFloat(words[6]), Float.parseFloat(words[7])));
            }
            return;
        }
        boolean tab = words[1].equals("tab");
        String label = words[tab ? 2 : 1].substring(1);
        String[] args = Arrays.copyOfRange(words, tab ? 3 : 2, words.length);
        Command command = new Command(label);
        if (!commands.containsKey(label)) {
            sender.sendMessage("Unknown command");
        } else if (tab) {
            sender.sendMessage(String.valueOf(plugin.onTabComplete(sender, command, label, args)));
        } else if (!plugin.onCommand(sender, command, label, args)) {
            // Prints the usage text unchanged, unlike Bukkit, which replaces "<command>" with the
            // label and sends each line separately.
            sender.sendMessage(String.valueOf(commands.get(label).get("usage")));
        }
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(new File("."), System.out, args).run(new InputStreamReader(System.in));
    }
}
