// Stand-in for the Minecraft server's Bukkit API: only what this plug-in calls.
package org.bukkit.command;

import java.io.PrintStream;

/** A sender whose messages are printed as "[name] message". */
public class CommandSender {

    private final String name;
    private final PrintStream out;

    public CommandSender(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }
}
