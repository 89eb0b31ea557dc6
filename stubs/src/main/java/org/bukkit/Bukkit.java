// Stand-in for the Minecraft server's Bukkit API: only what this plug-in calls.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Bukkit {

    /** The worlds the stand-in server has loaded, by name. */
    static final Map<String, World> worlds = new LinkedHashMap<>();

    private Bukkit() {
    }

    public static World getWorld(String name) {
        return worlds.get(name);
    }
}
