/*
 * Sends menu contents to a player's app over the direct voice server's control channel and leaves
 * the drawing to the app. Each open method starts from the shared type and menu header, adds that
 * menu's data as JSON and hands it to DirectVoiceServer.sendControl.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.bukkit.entity.Player;

/**
 * Menus drawn by the app for players with a direct voice session: a control packet
 * {"type": "menu", "menu": "admin"|"player"|"groups", ...} with the data the menu shows.
 */
public final class NativeUiBridge {
    private final VCMCPlugin plugin;
    private final DirectVoiceServer server;

    NativeUiBridge(VCMCPlugin plugin, DirectVoiceServer server) {
        this.plugin = plugin;
        this.server = server;
    }

    private static JsonObject menu(String name) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "menu");
        message.addProperty("menu", name);
        return message;
    }

    public void openAdminMenu(Player player) {
        JsonObject message = menu("admin");
        JsonObject values = new JsonObject();
        double[] settings = JavaMenu.settingValues(plugin);
        for (int i = 0; i < settings.length; i++) {
            // Toggles go out as JSON booleans and number settings as numbers, keyed by their
            // config names.
            if (JavaMenu.range(i) == null) values.addProperty(JavaMenu.SETTINGS[i], settings[i] != 0);
            else values.addProperty(JavaMenu.SETTINGS[i], settings[i]);
        }
        message.add("settings", values);
        server.sendControl(player, message);
    }

    public void openPlayerMenu(Player player) {
        JsonObject message = menu("player");
        ConnectionData data = plugin.getPlayerManager().getConnectionData(PlayerManager.normalizeName(player.getName()));
        message.addProperty("state", plugin.getPlayerManager().getMicState(player));
        // Without connection data both mute flags are false.
        message.addProperty("selfMuted", data != null && data.selfMuted);
        message.addProperty("forcedMute", data != null && data.forcedMute);
        message.addProperty("group", plugin.getGroupManager().getPlayerGroup(player.getName()));
        server.sendControl(player, message);
    }

    public void openGroupsMenu(Player player) {
        JsonObject message = menu("groups");
        JsonArray groups = new JsonArray();
        for (GroupManager.Group group : plugin.getGroupManager().getUserGroups()) {
            JsonObject item = new JsonObject();
            item.addProperty("number", group.number);
            item.addProperty("name", group.name);
            // Only whether a password exists is sent, not the password itself.
            item.addProperty("locked", !group.password.isEmpty());
            item.addProperty("members", group.members.size());
            groups.add(item);
        }
        message.add("groups", groups);
        // The player's own group is sent alongside the list.
        message.addProperty("current", plugin.getGroupManager().getPlayerGroup(player.getName()));
        server.sendControl(player, message);
    }
}
