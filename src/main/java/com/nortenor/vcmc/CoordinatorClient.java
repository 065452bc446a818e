/*
 * Registers this server's address with the relay: connect builds a JSON body of the given ip and
 * the server port, then posts it under the room's path on the relay URL.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonObject;

/**
 * Announces this room and the server's address to the relay.
 */
public final class CoordinatorClient {
    private final VCMCPlugin plugin;

    public CoordinatorClient(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean connect(String ip) {
        JsonObject body = new JsonObject();
        body.addProperty("ip", ip);
        body.addProperty("port", plugin.getServer().getPort());
        try {
            // Sent without a room token; any failure, including a non-2xx answer, is logged and
            // returned as false.
            RelayHttp.post(plugin.getRelayUrl() + "/rooms/" + plugin.getCurrentRoomId(), null, body.toString());
            plugin.getLogger().info("[VCMC] Room announced to the relay as " + ip + ":" + plugin.getServer().getPort());
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[VCMC] Could not announce the room to the relay: " + e.getMessage());
            return false;
        }
    }
}
