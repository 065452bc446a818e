// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of a configuration: keys in insertion order, dotted paths into nested sections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                for (String key : child.getKeys(true)) keys.add(entry.getKey() + "." + key);
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = get(path, null);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value instanceof Map<?, ?> values ? fromMap(values) : value);
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof MemorySection)) {
            if (value == null) return;
            child = new MemorySection();
            map.put(head, child);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = valueOr(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = valueOr(path, def);
        return value instanceof Boolean bool ? bool : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = valueOr(path, def);
        return value instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        Object value = valueOr(path, def);
        return value instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0d);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = valueOr(path, def);
        return value instanceof Number number ? number.doubleValue() : def;
    }

    /**
     * Every non-null item becomes its string here, while Bukkit keeps only strings and primitive
     * wrappers and drops other items.
     */
    @Override
    public List<String> getStringList(String path) {
        Object value = get(path);
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> items) {
            for (Object item : items) if (item != null) list.add(item.toString());
        }
        return list;
    }

    /**
     * The typed getters read through here and so never see the section passed to setDefaults,
     * unlike Bukkit, whose getters without an explicit default fall back to the defaults.
     */
    private Object valueOr(String path, Object def) {
        Object value = get(path, null);
        return value != null ? value : def;
    }

    /** Nested maps become sections; keys become strings. */
    public static MemorySection fromMap(Map<?, ?> values) {
        MemorySection section = new MemorySection();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            section.map.put(String.valueOf(entry.getKey()), value instanceof Map<?, ?> nested ? fromMap(nested) : value);
        }
        return section;
    }

    /** This section's own entries, nested sections kept as sections. */
    public Map<String, Object> toMapShallow() {
        return new LinkedHashMap<>(map);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            values.put(entry.getKey(), value instanceof MemorySection section ? section.toMap() : value);
        }
        return values;
    }
}
