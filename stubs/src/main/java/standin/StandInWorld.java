// Stand-in for a Paper server's world: a name, a dimension and the items dropped in it.
package standin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public final class StandInWorld implements World {
    private final String name;
    private final Environment environment;
    private final NamespacedKey key;
    public final List<Item> droppedItems = new CopyOnWriteArrayList<>();

    public StandInWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        // The key follows the environment only and ignores the name, whereas in Paper, worlds
        // beyond the default ones get distinct keys.
        this.key = new NamespacedKey("minecraft", environment == Environment.NETHER ? "the_nether"
                : environment == Environment.THE_END ? "the_end" : "overworld");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack stack) {
        UUID id = UUID.randomUUID();
        Item item = new Item() {
            private final PersistentDataContainer data = new StandInData();

            public ItemStack getItemStack() {
                return stack;
            }

            public UUID getUniqueId() {
                return id;
            }

            // Gives the exact location passed in, whereas Paper adds a random offset when it drops
            // an item naturally.
            public Location getLocation() {
                return location;
            }

            public World getWorld() {
                return StandInWorld.this;
            }

            public void sendMessage(String message) {
            }

            public String getName() {
                return stack.getType().name();
            }

            public boolean isOp() {
                return false;
            }

            public boolean hasPermission(String permission) {
                return false;
            }

            public PersistentDataContainer getPersistentDataContainer() {
                return data;
            }
        };
        droppedItems.add(item);
        System.out.println("[" + name + "] dropped " + stack.getType() + " at " + (int) location.getX() + " " + (int) location.getY() + " " + (int) location.getZ());
        return item;
    }
}
