/*
 * Builds chest-inventory menus for Java players and handles their clicks. Each menu carries a Menu
 * holder, which lets onClick recognise its own inventories, cancel every click in them and tell
 * the admin menu from the player menu. The admin menu puts setting i in slot i, so a click's raw
 * slot is the setting index. After a change it writes all settings through applySettings and
 * reopens to show the new values. SETTINGS, range, settingValues and applySettings share one index
 * order that the Geyser and app menus also rely on.
 */
package com.nortenor.vcmc;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The plugin's own chest menus: the admin settings (a click toggles or steps one, through
 * VoiceMenus.applySettings) and the player's voice menu. Clicks in them never move items.
 */
public final class JavaMenu implements Listener {
    /** The admin settings in VoiceMenus.applySettings' order, by their config.yml names. */
    static final String[] SETTINGS = {"show-icons", "nametag-mic-only-while-speaking", "show-tab-icons", "show-titles",
            "starter-books", "groups", "hear-spectators", "spatial-audio", "force-global-audio-settings",
            "global-audio-radius", "global-spatial-intensity", "global-mono-audio", "max-groups-per-player",
            "environmental-sfx", "environment-water", "environment-lava", "environment-dimensions", "environment-caves",
            "coord-interval"};
    /**
     * Button slots of the player menu; onClick dispatches on the same constants, so moving a
     * button means changing only these.
     */
    private static final int SELF_MUTE_SLOT = 4;
    private static final int GROUPS_SLOT = 8;

    private final VCMCPlugin plugin;

    /**
     * Holder that marks an inventory as one of the plugin's menus; inventory is set right after
     * creation so getInventory returns the menu's own chest.
     */
    private static final class Menu implements InventoryHolder {
        final boolean admin;
        Inventory inventory;

        Menu(boolean admin) {
            this.admin = admin;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public JavaMenu(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    /** Minimum, maximum and step of a number setting; null for a toggle. */
    static double[] range(int setting) {
        // Indices are SETTINGS positions: 9 global-audio-radius, 10 global-spatial-intensity, 12
        // max-groups-per-player, 18 coord-interval; the bounds match the clamps in
        // VCMCPlugin.loadSettings.
        switch (setting) {
            case 9: return new double[]{1, 256, 8};
            case 10: return new double[]{0, 1, 0.1};
            case 12: return new double[]{1, 20, 1};
            case 18: return new double[]{4, 40, 2};
            default: return null;
        }
    }

    /** The current admin settings, in SETTINGS' order; toggles as 1 or 0. */
    static double[] settingValues(VCMCPlugin p) {
        // Order must match SETTINGS; a shifted entry would show and save one setting's value under
        // another's name.
        return new double[]{bit(p.settingShowIcons), bit(p.settingNametagMicOnlyWhileSpeaking), bit(p.settingShowTabIcons),
                bit(p.settingShowTitles), bit(p.settingStarterBooks), bit(p.settingGroups), bit(p.settingHearSpectators),
                bit(p.settingSpatialAudio), bit(p.settingForceGlobalAudioSettings), p.settingGlobalAudioRadius,
                p.settingGlobalSpatialIntensity, bit(p.settingGlobalMonoAudio), p.settingMaxGroupsPerPlayer,
                bit(p.settingEnvironmentalSfx), bit(p.settingEnvironmentWater), bit(p.settingEnvironmentLava),
                bit(p.settingEnvironmentDimensions), bit(p.settingEnvironmentCaves), p.settingCoordInterval};
    }

    static void applySettings(VCMCPlugin plugin, double[] v) {
        // Any nonzero value means on for a toggle; counts are rounded to int, so 3.0 becomes 3.
        VoiceMenus.applySettings(plugin, v[0] != 0, v[1] != 0, v[2] != 0, v[3] != 0, v[4] != 0, v[5] != 0, v[6] != 0,
                v[7] != 0, v[8] != 0, v[9], v[10], v[11] != 0, (int) Math.round(v[12]), v[13] != 0, v[14] != 0,
                v[15] != 0, v[16] != 0, v[17] != 0, (int) Math.round(v[18]));
    }

    private static double bit(boolean value) {
        return value ? 1 : 0;
    }

    /** Runs one of the plugin's commands for the player, with its own rules and messages. */
    static void runCommand(VCMCPlugin plugin, Player player, String name, String... args) {
        PluginCommand command = plugin.getCommand(name);
        // The executor is called directly, not through the server's command dispatcher.
        command.getExecutor().onCommand(player, command, name, args);
    }

    private static ItemStack item(Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (lore != null) meta.setLore(List.of(lore));
        item.setItemMeta(meta);
        return item;
    }

    private Inventory create(Menu menu, int size, Player player, String titleKey) {
        // The Menu holder passed here is what onClick checks to recognise the inventory as the
        // plugin's.
        menu.inventory = plugin.getServer().createInventory(menu, size, Translations.translateForPlayer(player, titleKey));
        return menu.inventory;
    }

    public void openAdminMenu(Player player) {
        // 27 slots hold the 19 settings in the first slots of the chest.
        Inventory inventory = create(new Menu(true), 27, player, "menu_admin_title");
        double[] values = settingValues(plugin);
        for (int i = 0; i < SETTINGS.length; i++) {
            if (range(i) != null) {
                // Only global-spatial-intensity shows decimals; other numbers print rounded, e.g.
                // a radius of 48.0 as 48.
                String value = i == 10 ? String.valueOf(values[i]) : String.valueOf(Math.round(values[i]));
                inventory.setItem(i, item(Material.CLOCK, SETTINGS[i] + ": " + value, Translations.translateForPlayer(player, "menu_number_hint")));
            } else {
                String state = Translations.translateForPlayer(player, values[i] != 0 ? "groups_settings_on" : "groups_settings_off");
                // Toggles show as lime dye when on and gray dye when off.
                inventory.setItem(i, item(values[i] != 0 ? Material.LIME_DYE : Material.GRAY_DYE, SETTINGS[i] + ": " + state, null));
            }
        }
        player.openInventory(inventory);
    }

    public void openPlayerMenu(Player player) {
        Inventory inventory = create(new Menu(false), 9, player, "menu_player_title");
        PlayerManager players = plugin.getPlayerManager();
        ConnectionData data = players.getConnectionData(PlayerManager.normalizeName(player.getName()));
        // No connection data counts as not self-muted, as in the Bedrock and app menus.
        boolean selfMuted = data != null && data.selfMuted;
        inventory.setItem(0, item(Material.PAPER, Translations.translateWithArg(player, "menu_status", "state", players.getMicState(player)), null));
        inventory.setItem(SELF_MUTE_SLOT, item(selfMuted ? Material.GRAY_DYE : Material.LIME_DYE,
                Translations.translateForPlayer(player, selfMuted ? "menu_self_unmute" : "menu_self_mute"), null));
        inventory.setItem(GROUPS_SLOT, item(Material.BOOK, Translations.translateForPlayer(player, "menu_groups"), null));
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        // Cancelled before any other check, so no click in a plugin menu moves an item, whoever
        // clicks.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots number the chest first, so 0 to 26 are the menu and the player's own inventory
        // comes after; a click outside the window gives a negative slot.
        int slot = event.getRawSlot();
        if (menu.admin) {
            // Only slots that hold a setting react, and admin access is checked on every click.
            if (slot < 0 || slot >= SETTINGS.length || !VoiceMenus.checkAdminAccess(player)) return;
            // Values are read from the plugin, not from the shown items, so the change starts from
            // the current state.
            double[] values = settingValues(plugin);
            double[] range = range(slot);
            if (range == null) {
                // Toggles flip between 1 and 0.
                values[slot] = 1 - values[slot];
            } else {
                // Left click steps up, right click down; e.g. a radius of 48 becomes 56 or 40.
                double stepped = values[slot] + (event.isRightClick() ? -range[2] : range[2]);
                // The result is clamped to the range and rounded to two decimals, so intensity 0.7
                // + 0.1 gives 0.8 rather than 0.7999..., and 0 minus 0.1 stays 0.
                values[slot] = Math.round(Math.max(range[0], Math.min(range[1], stepped)) * 100) / 100.0;
            }
            applySettings(plugin, values);
            // Reopened to redraw every item from the saved values.
            openAdminMenu(player);
        } else if (slot == SELF_MUTE_SLOT) {
            runCommand(plugin, player, "m");
            // Reopened so the button shows the new self-mute state.
            openPlayerMenu(player);
        } else if (slot == GROUPS_SLOT) {
            // The chest is closed before the groups menu opens in its place.
            player.closeInventory();
            VoiceMenus.openGroupsMenu(plugin, player);
        }
    }
}
