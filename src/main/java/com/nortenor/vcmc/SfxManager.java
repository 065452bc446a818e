/*
 * Holds each player's chosen voice effect and the custom effect catalog, both read from sfx.yml by
 * load. Custom effects get ids in file order and are kept both as a name-to-id map and as the JSON
 * array sent to the relay. snapshot copies both under the same lock load uses, so a sync never
 * sees half a reload. load bumps the revision and marks the catalog dirty; the sync side reads
 * isCatalogDirty and calls markCatalogSynced afterwards.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player voice effects: the built-in ones (ids 1..4) and a custom catalog (ids 5..16) from sfx.yml.
 * The catalog goes to the relay whenever it is dirty; a sync that carried it clears the flag.
 */
public final class SfxManager {
    static final String NORMAL = "normal";
    private static final List<String> BUILT_IN = Arrays.asList(NORMAL, "cave", "water", "echo", "radio");
    static final int FIRST_CUSTOM_ID = 5;
    static final int LAST_CUSTOM_ID = 16;

    private final VCMCPlugin plugin;
    private final File file;
    /**
     * Keyed by normalized name; only players with an effect other than normal have an entry.
     */
    private final Map<String, String> playerEffects = new ConcurrentHashMap<>();
    private Map<String, Integer> customIds = new LinkedHashMap<>();
    private JsonArray effects = new JsonArray();
    private long revision;
    /**
     * Volatile because it is read and cleared without the object's lock.
     */
    private volatile boolean catalogDirty;

    public SfxManager(VCMCPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "sfx.yml");
    }

    /** Reads the custom catalog (custom-effects: name: definition) and the players' effects. */
    public synchronized void load() {
        customIds = new LinkedHashMap<>();
        effects = new JsonArray();
        playerEffects.clear();
        YamlConfiguration config = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        ConfigurationSection custom = config.getConfigurationSection("custom-effects");
        int id = FIRST_CUSTOM_ID;
        if (custom != null) {
            for (String name : custom.getKeys(false)) {
                String key = name.toLowerCase(Locale.ROOT);
                // Names are lowercased first, so Echo and echo clash; skipped names use no id, and
                // at most twelve custom effects, ids 5 to 16, are kept.
                if (id > LAST_CUSTOM_ID || BUILT_IN.contains(key) || customIds.containsKey(key)) continue;
                JsonObject effect = new JsonObject();
                effect.addProperty("id", id);
                effect.addProperty("name", key);
                effect.addProperty("definition", custom.getString(name, ""));
                effects.add(effect);
                customIds.put(key, id++);
            }
        }
        ConfigurationSection players = config.getConfigurationSection("players");
        if (players != null) {
            for (String name : players.getKeys(false)) {
                String effect = players.getString(name, NORMAL).toLowerCase(Locale.ROOT);
                // Normal is not stored, since getPlayerSfx already answers normal for players
                // without an entry.
                if (!NORMAL.equals(effect)) playerEffects.put(PlayerManager.normalizeName(name), effect);
            }
        }
        // One past the stored revision, e.g. 7 in the file gives 8, and a missing value gives 1.
        revision = config.getLong("revision", 0L) + 1;
        catalogDirty = true;
    }

    public synchronized SfxCatalog.SfxSnapshot snapshot() {
        return new SfxCatalog.SfxSnapshot(new LinkedHashMap<>(customIds), effects.deepCopy());
    }

    public String getPlayerSfx(String key) {
        return playerEffects.getOrDefault(PlayerManager.normalizeName(key), NORMAL);
    }

    /** 1..4 for the built-in effects, 0 for normal and anything else. */
    public int getBuiltInSfxId(String name) {
        // indexOf gives -1 for unknown names, lifted to 0; e.g. echo gives 3.
        return Math.max(0, BUILT_IN.indexOf(name == null ? NORMAL : name.toLowerCase(Locale.ROOT)));
    }

    public synchronized List<String> getEffectNames() {
        // Built-ins first, then custom names in id order.
        List<String> names = new ArrayList<>(BUILT_IN);
        names.addAll(customIds.keySet());
        return names;
    }

    public synchronized long getRevision() {
        return revision;
    }

    public boolean isCatalogDirty() {
        return catalogDirty;
    }

    /** The relay took the catalog. */
    void markCatalogSynced() {
        catalogDirty = false;
    }

    /** Every player back to the normal effect, saved. */
    public void stopAll() {
        // With nothing to clear, the file is not written.
        if (playerEffects.isEmpty()) return;
        playerEffects.clear();
        // The file is reloaded so only the players section is dropped and the rest of sfx.yml
        // survives the save.
        YamlConfiguration config = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        config.set("players", null);
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("[VCMC] Could not save sfx.yml: " + e.getMessage());
        }
    }
}
