/*
 * Keeps the last textures property seen on each player's profile, with its value and signature, in
 * a UUID-keyed map that is mirrored to native-skins.yml in the plugin data folder. register() has
 * to run first: it loads the file, subscribes to join and quit events and captures everyone
 * already online. Each capture replaces the player's map entry and rewrites the whole file only
 * when the entry changed. applyCachedSkin copies a cached texture into a JSON object under
 * skinTextures and, when there is one, skinSignature.
 */
package com.nortenor.vcmc;

import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class NativeSkinCache implements Listener {
    private final VCMCPlugin plugin;
    private final File cacheFile;
    /**
     * Entries are only added or replaced and never removed, so players who have left keep their
     * last texture here.
     */
    private final Map<UUID, SkinEntry> entries = new HashMap<>();

    NativeSkinCache(VCMCPlugin plugin) {
        this.plugin = plugin;
        this.cacheFile = new File(plugin.getDataFolder(), "native-skins.yml");
    }

    void register() {
        // Loading comes before any capture, so live profile data overwrites what was on disk and
        // not the other way round.
        load();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Players already online when this runs get no join event, so they are captured directly.
        for (Player player : plugin.getServer().getOnlinePlayers()) captureSkin(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Capture again after 1, 20 and 60 ticks.
        scheduleCapture(event.getPlayer(), 1L);
        scheduleCapture(event.getPlayer(), 20L);
        scheduleCapture(event.getPlayer(), 60L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // A final capture on quit records the texture the player had at the end of the session.
        captureSkin(event.getPlayer());
    }

    /**
     * Nothing is written when there is no entry or its value is empty; a texture without a
     * signature produces skinTextures alone.
     */
    void applyCachedSkin(JsonObject out, UUID uuid) {
        SkinEntry skin = entries.get(uuid);
        if (skin == null || skin.textureValue.isEmpty()) return;
        out.addProperty("skinTextures", skin.textureValue);
        if (!skin.textureSignature.isEmpty()) out.addProperty("skinSignature", skin.textureSignature);
    }

    void save() {
        // The file is rebuilt from the map each time, so entries skipped during load, such as
        // those with a bad UUID or an empty texture, disappear on the next save.
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<UUID, SkinEntry> entry : entries.entrySet()) {
            // Each entry lives under a path such as skins.<uuid>.name.
            String path = "skins." + entry.getKey();
            SkinEntry skin = entry.getValue();
            config.set(path + ".name", skin.name);
            config.set(path + ".texture-value", skin.textureValue);
            // Omit the signature key when there is none.
            if (!skin.textureSignature.isEmpty()) config.set(path + ".texture-signature", skin.textureSignature);
        }
        try {
            config.save(cacheFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("[VCMC] Could not save native skin cache: " + ex.getMessage());
        }
    }

    private void scheduleCapture(final Player player, long delay) {
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                // The task holds the Player object, so if the player left before the delay ran
                // out, the capture is skipped.
                if (player.isOnline()) captureSkin(player);
            }
        }, delay);
    }

    private void captureSkin(Player player) {
        // Only the first textures property with a non-empty value is used; the method returns once
        // it has been handled.
        for (ProfileProperty property : player.getPlayerProfile().getProperties()) {
            if (!"textures".equals(property.getName()) || property.getValue() == null || property.getValue().isEmpty()) continue;
            SkinEntry skin = new SkinEntry(player.getName(), property.getValue(), property.getSignature() == null ? "" : property.getSignature());
            // put returns the previous entry or null, and equals rejects null, so a first capture
            // always saves while an unchanged texture avoids a rewrite.
            if (!skin.equals(entries.put(player.getUniqueId(), skin))) save();
            return;
        }
    }

    private void load() {
        // A missing file simply leaves the cache empty.
        if (!cacheFile.isFile()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(cacheFile);
        ConfigurationSection skins = config.getConfigurationSection("skins");
        if (skins == null) return;
        for (String key : skins.getKeys(false)) {
            try {
                // Keys that are not valid UUIDs throw IllegalArgumentException and are skipped
                // silently.
                UUID uuid = UUID.fromString(key);
                String path = "skins." + key;
                // Entries without a usable texture value are dropped, and a missing name falls
                // back to the UUID key.
                String textureValue = config.getString(path + ".texture-value", "");
                if (textureValue.isEmpty()) continue;
                entries.put(uuid, new SkinEntry(config.getString(path + ".name", key), textureValue, config.getString(path + ".texture-signature", "")));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    private static final class SkinEntry {
        final String name;
        final String textureValue;
        final String textureSignature;

        SkinEntry(String name, String textureValue, String textureSignature) {
            // Nulls are turned into empty strings so that equals, hashCode and the isEmpty checks
            // never meet null.
            this.name = name == null ? "" : name;
            this.textureValue = textureValue == null ? "" : textureValue;
            this.textureSignature = textureSignature == null ? "" : textureSignature;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof SkinEntry)) return false;
            SkinEntry other = (SkinEntry) object;
            return name.equals(other.name) && textureValue.equals(other.textureValue) && textureSignature.equals(other.textureSignature);
        }

        @Override
        public int hashCode() { return 31 * (31 * name.hashCode() + textureValue.hashCode()) + textureSignature.hashCode(); }
    }
}
