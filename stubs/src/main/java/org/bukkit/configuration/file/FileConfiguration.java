// Stand-in for Paper's API, written for this project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file's values, with the jar's file as the defaults that copyDefaults adds on save. */
public class FileConfiguration {
    private final Map<String, Object> values;
    private final Map<String, Object> defaults;
    private final Options options = new Options();
    private boolean copyDefaults;

    private FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    public static FileConfiguration load(File file, URL defaults) throws IOException {
        Map<String, Object> values = file.exists() ? read(Files.readString(file.toPath())) : new LinkedHashMap<>();
        try (InputStream in = defaults.openStream()) {
            return new FileConfiguration(values, read(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    private static Map<String, Object> read(String yaml) {
        Map<String, Object> map = new Yaml().load(yaml);
        return map == null ? new LinkedHashMap<>() : map;
    }

    public Options options() {
        return options;
    }

    public double getDouble(String path, double defaultValue) {
        return get(path) instanceof Number number ? number.doubleValue() : defaultValue;
    }

    public int getInt(String path, int defaultValue) {
        return get(path) instanceof Number number ? number.intValue() : defaultValue;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    /** Writes the values in block style; with copyDefaults, missing keys are added first. */
    public void save(File file) throws IOException {
        if (copyDefaults) {
            addMissing(values, defaults);
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Bukkit's save creates missing parent folders first, while this write fails with an
        // IOException when the folder is absent.
        Files.writeString(file.toPath(), new Yaml(dumper).dump(values));
    }

    @SuppressWarnings("unchecked")
    private static void addMissing(Map<String, Object> target, Map<String, Object> source) {
        source.forEach((key, value) -> {
            Object present = target.putIfAbsent(key, value);
            if (present instanceof Map<?, ?> presentMap && value instanceof Map<?, ?> valueMap) {
                addMissing((Map<String, Object>) presentMap, (Map<String, Object>) valueMap);
            }
        });
    }

    /**
     * This holds only copyDefaults, of the many settings that Bukkit's configuration options
     * offer.
     */
    public final class Options {
        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }
}
