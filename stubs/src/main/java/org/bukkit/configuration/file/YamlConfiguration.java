// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object root = yaml().load(contents);
        // A top-level value that is not a map leaves the configuration empty here, where Bukkit
        // throws InvalidConfigurationException.
        if (root instanceof Map<?, ?> values) map.putAll(MemorySection.fromMap(values).toMapShallow());
    }

    public void load(Reader reader) {
        map.clear();
        Object root = yaml().load(reader);
        if (root instanceof Map<?, ?> values) map.putAll(MemorySection.fromMap(values).toMapShallow());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.load(reader);
        return config;
    }
}
