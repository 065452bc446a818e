/*
 * Looks up the server address, opening a new coordinator connection only when one is found, then
 * hands off to the server scheduler to start the room's coordinator task and log a ready banner.
 */
package com.nortenor.vcmc;

class RoomStartup implements Runnable {
    final String roomId;
    final VCMCPlugin plugin;

    RoomStartup(VCMCPlugin plugin, String roomId) {
        this.plugin = plugin;
        this.roomId = roomId;
    }

    @Override
    public void run() {
        String ip = plugin.resolveServerIp();
        // Falls back to the configured value; the empty default leaves the client unconnected.
        if (ip == null) ip = plugin.getConfig().getString("server-ip", "");
        if (ip != null && !ip.isEmpty()) {
            plugin.coordinatorClient = new CoordinatorClient(plugin);
            plugin.coordinatorClient.connect(ip);
        }
        // Runs even when no connection was made.
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                plugin.startCoordTask(roomId);
                plugin.getLogger().info("======================================");
                plugin.getLogger().info(" VCMC Voice Chat Ready");
                plugin.getLogger().info(" Room ID: " + roomId);
                plugin.getLogger().info("======================================");
            }
        });
    }
}
