// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World extends Keyed {
    String getName();

    Environment getEnvironment();

    Item dropItemNaturally(Location location, ItemStack item);

    /**
     * Bukkit also has CUSTOM; this stub does not.
     */
    enum Environment { NORMAL, NETHER, THE_END }
}
