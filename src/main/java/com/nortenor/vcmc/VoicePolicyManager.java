/*
 * Keeps three kinds of per-player policy in sorted maps keyed by PlayerManager.normalizeName: a
 * listener's volume, a listener's volume for one source, and a listener's maximum hearing
 * distance. load replaces the maps with the YAML file's content, and save rewrites the whole file
 * from the maps. Setters change only memory, so the file changes only when save is called.
 * canAddPolicies counts entries across all three maps against MAX_POLICIES, and toJson gives the
 * same maps as nested JSON. Every public method is synchronized on the instance, so loads, saves,
 * reads and writes never interleave.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Volume and distance policies that admins force on listeners, kept in voice-policies.yml.
 * Volumes are factors (1.0 = 100 %), distances in blocks; a null value clears the policy.
 */
public final class VoicePolicyManager {
    /**
     * Cap on the total number of entries, with each listener-source pair counted on its own; only
     * canAddPolicies checks it, not the setters.
     */
    static final int MAX_POLICIES = 500;

    private final VCMCPlugin plugin;
    private final File file;
    private final Map<String, Double> listenerVolumes = new TreeMap<>();
    /**
     * Listener key to (source key to volume); setPairVolume and load never leave an empty inner
     * map here.
     */
    private final Map<String, Map<String, Double>> pairVolumes = new TreeMap<>();
    private final Map<String, Double> listenerDistances = new TreeMap<>();

    public VoicePolicyManager(VCMCPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "voice-policies.yml");
    }

    public synchronized void load() {
        // The maps are cleared first, so a missing file yields no policies rather than keeping the
        // previous ones.
        listenerVolumes.clear();
        pairVolumes.clear();
        listenerDistances.clear();
        if (!file.isFile()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        readSection(config.getConfigurationSection("volume"), listenerVolumes);
        readSection(config.getConfigurationSection("max-distance"), listenerDistances);
        ConfigurationSection pairs = config.getConfigurationSection("pair-volume");
        if (pairs == null) return;
        for (String listener : pairs.getKeys(false)) {
            Map<String, Double> sources = new TreeMap<>();
            readSection(pairs.getConfigurationSection(listener), sources);
            // A listener whose section is empty or is not a section is skipped.
            if (!sources.isEmpty()) pairVolumes.put(listener, sources);
        }
    }

    private static void readSection(ConfigurationSection section, Map<String, Double> target) {
        if (section == null) return;
        // Keys are taken as written in the file, not passed through normalizeName; a value that is
        // not a number reads as 0 through getDouble.
        for (String key : section.getKeys(false)) target.put(key, section.getDouble(key));
    }

    public synchronized void save() {
        // A fresh configuration is built each time, so removed policies disappear from the file.
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, Double> entry : listenerVolumes.entrySet()) config.set("volume." + entry.getKey(), entry.getValue());
        for (Map.Entry<String, Map<String, Double>> listener : pairVolumes.entrySet()) {
            for (Map.Entry<String, Double> source : listener.getValue().entrySet()) {
                // Written as pair-volume.<listener>.<source>, the nesting that load reads back.
                config.set("pair-volume." + listener.getKey() + "." + source.getKey(), source.getValue());
            }
        }
        for (Map.Entry<String, Double> entry : listenerDistances.entrySet()) config.set("max-distance." + entry.getKey(), entry.getValue());
        try {
            config.save(file);
        } catch (IOException e) {
            // On failure the in-memory policies stay as they are, and only a log line reports it.
            plugin.getLogger().severe("[VCMC] Could not save voice-policies.yml: " + e.getMessage());
        }
    }

    public synchronized boolean hasListenerVolume(String listener) {
        return listenerVolumes.containsKey(PlayerManager.normalizeName(listener));
    }

    public synchronized boolean hasPairVolume(String listener, String source) {
        Map<String, Double> sources = pairVolumes.get(PlayerManager.normalizeName(listener));
        return sources != null && sources.containsKey(PlayerManager.normalizeName(source));
    }

    public synchronized boolean hasListenerDistance(String listener) {
        return listenerDistances.containsKey(PlayerManager.normalizeName(listener));
    }

    public synchronized void setListenerVolume(String listener, Double volume) {
        put(listenerVolumes, PlayerManager.normalizeName(listener), volume);
    }

    public synchronized void setPairVolume(String listener, String source, Double volume) {
        String listenerKey = PlayerManager.normalizeName(listener);
        Map<String, Double> sources = pairVolumes.computeIfAbsent(listenerKey, key -> new TreeMap<>());
        put(sources, PlayerManager.normalizeName(source), volume);
        if (sources.isEmpty()) pairVolumes.remove(listenerKey);
    }

    public synchronized void setListenerDistance(String listener, Double distance) {
        put(listenerDistances, PlayerManager.normalizeName(listener), distance);
    }

    /** The listener's forced hearing distance, or null. */
    public synchronized Double getListenerDistance(String listener) {
        return listenerDistances.get(PlayerManager.normalizeName(listener));
    }

    /** Whether that many new policies still fit under the total limit. */
    public synchronized boolean canAddPolicies(int added) {
        // Example: 3 listener volumes, 2 distances and pair maps of sizes 4 and 1 give 10, so
        // canAddPolicies(490) is true and canAddPolicies(491) is false.
        int total = listenerVolumes.size() + listenerDistances.size();
        for (Map<String, Double> sources : pairVolumes.values()) total += sources.size();
        return total + added <= MAX_POLICIES;
    }

    /** The policies as roomSettings.playerVoicePolicies. */
    public synchronized JsonObject toJson() {
        JsonObject json = new JsonObject();
        JsonObject volumes = new JsonObject();
        // Keys come out in the TreeMap's sorted order under their normalized names.
        listenerVolumes.forEach(volumes::addProperty);
        JsonObject pairs = new JsonObject();
        for (Map.Entry<String, Map<String, Double>> listener : pairVolumes.entrySet()) {
            JsonObject sources = new JsonObject();
            listener.getValue().forEach(sources::addProperty);
            pairs.add(listener.getKey(), sources);
        }
        JsonObject distances = new JsonObject();
        listenerDistances.forEach(distances::addProperty);
        json.add("volume", volumes);
        json.add("pairVolume", pairs);
        json.add("maxDistance", distances);
        return json;
    }

    private static void put(Map<String, Double> map, String key, Double value) {
        // A null value removes the key, which is how every setter clears a policy.
        if (value == null) map.remove(key);
        else map.put(key, value);
    }
}
