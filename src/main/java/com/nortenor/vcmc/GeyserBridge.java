package com.nortenor.vcmc;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Bedrock players through Geyser: detection and language through the Geyser API (looked up by reflection,
 * as BedrockCommandRepair does, so the plugin runs without Geyser). Bedrock forms are not built yet.
 */
final class GeyserBridge {
    private GeyserBridge() {
    }

    private static Object connection(Player player) {
        try {
            Class<?> apiClass = Class.forName("org.geysermc.geyser.api.GeyserApi");
            Object api = apiClass.getMethod("api").invoke(null);
            return apiClass.getMethod("connectionByUuid", UUID.class).invoke(api, player.getUniqueId());
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    static boolean isBedrock(Player player) {
        return connection(player) != null;
    }

    static String languageCode(Player player) {
        Object connection = connection(player);
        if (connection == null) return null;
        try {
            Method languageCode = connection.getClass().getMethod("languageCode");
            return String.valueOf(languageCode.invoke(connection));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static boolean openAdmin(VCMCPlugin plugin, Player player) {
        throw new UnsupportedOperationException("Bedrock admin form is not built yet");
    }

    static boolean openPlayerMenu(VCMCPlugin plugin, Player player) {
        throw new UnsupportedOperationException("Bedrock player form is not built yet");
    }

    static void openGroups(VCMCPlugin plugin, Player player) {
        throw new UnsupportedOperationException("Bedrock groups form is not built yet");
    }
}
