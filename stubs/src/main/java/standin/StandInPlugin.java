// Stand-in for another plugin on the server (PlaceholderAPI here): present and enabled, nothing more.
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class StandInPlugin implements Plugin {
    private final StandInServer server;
    private final PluginDescriptionFile description;

    public StandInPlugin(StandInServer server, String name, String version) {
        this.server = server;
        this.description = new PluginDescriptionFile(name, version, StandInPlugin.class.getName());
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    @Override
    public File getDataFolder() {
        return new File(server.getPluginsFolder(), getName());
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public boolean isEnabled() {
        // Always true in this stub, so the plugin counts as enabled before any enable and after a
        // server shutdown, unlike a Bukkit plugin, whose isEnabled follows its enable and disable.
        return true;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
