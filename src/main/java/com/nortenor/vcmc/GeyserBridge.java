/*
 * Serves Bedrock players through the Geyser API: it tells whether a player is on Bedrock, reads
 * the client language, and sends Cumulus forms that mirror the chest menus. Each form's answer
 * handler moves to the main server thread and checks access again where the action needs it. It
 * then acts through the same command executors or VoiceMenus helpers the Java menus use, so rules
 * and messages stay shared. The send paths report false when the player has no Geyser connection
 * or the form is refused.
 */
package com.nortenor.vcmc;

import java.util.List;

import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;

/**
 * Bedrock players through Geyser: detection, language, and Bedrock forms for the admin, player and
 * groups menus. Only reached when VCMCPlugin.isGeyserAvailable(), so the plugin runs without Geyser.
 */
final class GeyserBridge {
    private GeyserBridge() {
    }

    static boolean isBedrock(Player player) {
        return GeyserApi.api().isBedrockPlayer(player.getUniqueId());
    }

    static String languageCode(Player player) {
        // Null when Geyser holds no connection for the player's UUID.
        GeyserConnection connection = GeyserApi.api().connectionByUuid(player.getUniqueId());
        return connection == null ? null : connection.languageCode();
    }

    private static boolean send(Player player, Form form) {
        GeyserConnection connection = GeyserApi.api().connectionByUuid(player.getUniqueId());
        // False when the player has no Geyser connection, and also when sendForm itself reports
        // failure.
        return connection != null && connection.sendForm(form);
    }

    /** Form answers come from Geyser's network threads: handle them on the main thread. */
    private static void onMain(VCMCPlugin plugin, Runnable action) {
        plugin.getServer().getScheduler().runTask(plugin, action);
    }

    static boolean openAdmin(VCMCPlugin plugin, Player player) {
        // Each setting adds exactly one component, in SETTINGS order, so component i in the answer
        // is setting i.
        double[] values = JavaMenu.settingValues(plugin);
        CustomForm.Builder form = CustomForm.builder().title(Translations.translateForPlayer(player, "menu_admin_title"));
        for (int i = 0; i < JavaMenu.SETTINGS.length; i++) {
            double[] range = JavaMenu.range(i);
            // Toggles start from the current value; number settings become sliders with
            // JavaMenu.range's minimum, maximum and step, e.g. global-audio-radius as 1 to 256 in
            // steps of 8.
            if (range == null) form.toggle(JavaMenu.SETTINGS[i], values[i] != 0);
            else form.slider(JavaMenu.SETTINGS[i], (float) range[0], (float) range[1], (float) range[2], (float) values[i]);
        }
        form.validResultHandler(response -> onMain(plugin, () -> {
            // The answer arrives some time after the form opened, so admin access is checked again
            // before anything changes.
            if (!VoiceMenus.checkAdminAccess(player)) return;
            double[] answered = new double[JavaMenu.SETTINGS.length];
            for (int i = 0; i < answered.length; i++) {
                // Slider answers are floats, and rounding to two decimals drops the float noise,
                // e.g. a 0.3 slider reads back as about 0.30000001 and is stored as 0.3.
                answered[i] = JavaMenu.range(i) == null ? (response.asToggle(i) ? 1 : 0) : Math.round(response.asSlider(i) * 100) / 100.0;
            }
            // Every setting is written, including untouched ones, which keep the values the form
            // showed when it opened.
            JavaMenu.applySettings(plugin, answered);
        }));
        return send(player, form.build());
    }

    static boolean openPlayerMenu(VCMCPlugin plugin, Player player) {
        ConnectionData data = plugin.getPlayerManager().getConnectionData(PlayerManager.normalizeName(player.getName()));
        // A player without connection data is shown as not self-muted.
        boolean selfMuted = data != null && data.selfMuted;
        SimpleForm form = SimpleForm.builder()
                .title(Translations.translateForPlayer(player, "menu_player_title"))
                .content(Translations.translateWithArg(player, "menu_status", "state", plugin.getPlayerManager().getMicState(player)))
                .button(Translations.translateForPlayer(player, selfMuted ? "menu_self_unmute" : "menu_self_mute"))
                .button(Translations.translateForPlayer(player, "menu_groups"))
                .validResultHandler(response -> onMain(plugin, () -> {
                    // Button 0 toggles self-mute through the m command; the only other button, 1,
                    // opens the groups menu.
                    if (response.clickedButtonId() == 0) JavaMenu.runCommand(plugin, player, "m");
                    else VoiceMenus.openGroupsMenu(plugin, player);
                }))
                .build();
        return send(player, form);
    }

    static void openGroups(VCMCPlugin plugin, Player player) {
        // The handler reuses this captured list, so a button index still maps to the group that
        // was shown even if groups change before the answer.
        List<GroupManager.Group> groups = plugin.getGroupManager().getUserGroups();
        SimpleForm.Builder form = SimpleForm.builder()
                .title(Translations.translateForPlayer(player, "menu_groups"))
                .content(Translations.translateForPlayer(player, groups.isEmpty() ? "groups_empty_command" : "menu_groups_content"))
                .button(Translations.translateForPlayer(player, "menu_create_group"))
                .button(Translations.translateForPlayer(player, "menu_leave_group"));
        for (GroupManager.Group group : groups) {
            // Group buttons follow the two fixed ones; a non-empty password appends the lock
            // marker.
            form.button("#" + group.number + " " + group.name + (group.password.isEmpty() ? "" : Translations.translateForPlayer(player, "group_lock_short")));
        }
        form.validResultHandler(response -> onMain(plugin, () -> {
            int button = response.clickedButtonId();
            if (button == 0) openCreateGroup(plugin, player);
            else if (button == 1) JavaMenu.runCommand(plugin, player, "groups", "leave");
            else openJoinGroup(plugin, player, groups.get(button - 2));
        }));
        send(player, form.build());
    }

    private static void openJoinGroup(VCMCPlugin plugin, Player player, GroupManager.Group group) {
        String key = PlayerManager.normalizeName(player.getName());
        // No password, an invite or trust lets the player join at once without a prompt.
        if (group.password.isEmpty() || group.invites.contains(key) || plugin.getGroupManager().isTrusted(key, group)) {
            JavaMenu.runCommand(plugin, player, "groups", "join", String.valueOf(group.number));
            return;
        }
        send(player, CustomForm.builder()
                .title("#" + group.number + " " + group.name)
                .input(Translations.translateForPlayer(player, "menu_group_password"), "", "")
                .validResultHandler(response -> onMain(plugin, () -> JavaMenu.runCommand(plugin, player, "groups", "join",
                        String.valueOf(group.number), "\"" + response.asInput(0).replace("\"", "") + "\"")))
                .build());
    }

    private static void openCreateGroup(VCMCPlugin plugin, Player player) {
        // Checked before the form is shown and again when it is answered.
        if (!VoiceMenus.checkManagedGroup(plugin, player)) return;
        send(player, CustomForm.builder()
                .title(Translations.translateForPlayer(player, "menu_create_group"))
                .input(Translations.translateForPlayer(player, "menu_group_name"), "", "")
                .input(Translations.translateForPlayer(player, "menu_group_password"), "", "")
                .validResultHandler(response -> onMain(plugin, () -> {
                    String name = response.asInput(0).trim();
                    // An empty name ends the form without a message.
                    if (name.isEmpty() || !VoiceMenus.checkManagedGroup(plugin, player)) return;
                    int number = VoiceMenus.createGroup(plugin, player, name, response.asInput(1).trim(), true, false);
                    // createGroup's -2 gives the per-player limit message with the configured
                    // maximum, -1 gives group_limit_reached, a positive number is the new group;
                    // any other value sends nothing.
                    if (number == -2) player.sendMessage(Translations.translateWithArg(player, "group_own_limit_reached", "max", String.valueOf(plugin.settingMaxGroupsPerPlayer)));
                    else if (number == -1) player.sendMessage(Translations.translateForPlayer(player, "group_limit_reached"));
                    else if (number > 0) player.sendMessage(Translations.translateWithTwoArgs(player, "group_created", "name", plugin.getGroupManager().getGroup(number).name, "num", String.valueOf(number)));
                }))
                .build());
    }
}
