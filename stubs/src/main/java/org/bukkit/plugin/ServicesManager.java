// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> T load(Class<T> service);
}
