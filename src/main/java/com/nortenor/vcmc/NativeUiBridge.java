package com.nortenor.vcmc;

import org.bukkit.entity.Player;

/**
 * Menus drawn by the app for players with a direct voice session. Declared with the members the plugin
 * calls; nothing creates one until direct voice is built.
 */
public abstract class NativeUiBridge {
    public abstract void openAdminMenu(Player player);

    public abstract void openPlayerMenu(Player player);

    public abstract void openGroupsMenu(Player player);
}
