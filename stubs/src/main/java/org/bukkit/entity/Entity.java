// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();
}
