// Stand-in for the Minecraft server's Bukkit API: only what this plug-in calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A view of the nested maps of a configuration below a dotted path ("" for the root). */
public class ConfigurationSection {

    protected final Map<String, Object> values;
    protected final Map<String, Object> defaults;
    private final String path;

    protected ConfigurationSection(Map<String, Object> values, Map<String, Object> defaults, String path) {
        this.values = values;
        this.defaults = defaults;
        this.path = path;
    }

    public void addDefault(String path, Object value) {
        put(defaults, full(path), value);
    }

    /** The value set at the path, else its default. */
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return find(values, full(path)) instanceof Map ? new ConfigurationSection(values, defaults, full(path)) : null;
    }

    public ConfigurationSection createSection(String path) {
        put(values, full(path), new LinkedHashMap<String, Object>());
        return new ConfigurationSection(values, defaults, full(path));
    }

    /** The section's own keys; saving with copyDefaults on has copied its defaults' keys in. */
    @SuppressWarnings("unchecked")
    public Set<String> getKeys(boolean deep) {
        return ((Map<String, Object>) find(values, path)).keySet();
    }

    private Object get(String path) {
        Object value = find(values, full(path));
        return value != null ? value : find(defaults, full(path));
    }

    private String full(String path) {
        return this.path.isEmpty() ? path : this.path + "." + path;
    }

    private static Object find(Map<String, Object> map, String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> map, String path, Object value) {
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            map = (Map<String, Object>) map.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
        }
        map.put(keys[keys.length - 1], value);
    }
}
