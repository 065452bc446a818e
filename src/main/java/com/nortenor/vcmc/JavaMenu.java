package com.nortenor.vcmc;

import org.bukkit.entity.Player;

/**
 * The plugin's own chest menus. Declared with the members the plugin calls; nothing creates one yet,
 * so the menus fall back to chat.
 */
public abstract class JavaMenu {
    public abstract void openAdminMenu(Player player);

    public abstract void openPlayerMenu(Player player);
}
