// Stand-in for the Minecraft server's Bukkit API: only what this plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to a YAML file. */
public class FileConfiguration extends ConfigurationSection {

    private boolean copyDefaults;

    private FileConfiguration(Map<String, Object> values) {
        super(values, new LinkedHashMap<>(), "");
    }

    /** Reads the file, or starts empty when there is none. */
    public static FileConfiguration load(File file) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                Map<String, Object> loaded = new Yaml().load(reader);
                if (loaded != null) {
                    values.putAll(loaded);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new FileConfiguration(values);
    }

    /** Stands for the options object: its one setting lives on the configuration itself. */
    public FileConfiguration options() {
        return this;
    }

    public FileConfiguration copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    /** Writes the values as block-style YAML, first copying in the defaults they lack while copyDefaults is on. */
    public void save(File file) {
        if (copyDefaults) {
            copy(defaults, values);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            new Yaml(options).dump(values, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void copy(Map<String, Object> from, Map<String, Object> to) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            if (entry.getValue() instanceof Map) {
                Object target = to.computeIfAbsent(entry.getKey(), key -> new LinkedHashMap<String, Object>());
                if (target instanceof Map) {
                    copy((Map<String, Object>) entry.getValue(), (Map<String, Object>) target);
                }
            } else {
                to.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }
}
