// Stand-in for a player on a Paper server: what it receives is printed as "[Name] ..." and kept for tests.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.scoreboard.Scoreboard;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

public final class StandInPlayer implements Player, PlayerInventory, PlayerProfile {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final PersistentDataContainer data = new StandInData();
    /**
     * Only the 36 storage slots exist here, while Paper's player inventory also holds the armour
     * and off-hand slots.
     */
    public static final int INVENTORY_SLOTS = 36;
    private final ItemStack[] slots = new ItemStack[INVENTORY_SLOTS];
    private final Set<ProfileProperty> properties = new CopyOnWriteArraySet<>();
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final List<String> titles = new CopyOnWriteArrayList<>();
    private volatile Location location;
    private volatile boolean online;
    private volatile boolean op;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Locale locale = Locale.US;
    private volatile String playerListName;
    private volatile StandInInventory openInventory;

    StandInPlayer(StandInServer server, String name, Location spawn) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = spawn;
        // A skin of its own, as a Mojang session would hand it over.
        String textures = "{\"profileName\":\"" + name + "\",\"textures\":{\"SKIN\":{\"url\":\"skin:" + uuid + "\"}}}";
        properties.add(new ProfileProperty("textures", Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)), null));
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The player moves at once with no PlayerTeleportEvent, unlike Paper, where a listener can
     * cancel the teleport.
     */
    public void teleport(Location target) {
        this.location = target;
    }

    /** The messages received so far, joined, for a quick look in tests. */
    public String allMessages() {
        return String.join("\n", messages);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        titles.add(title + " | " + subtitle);
        System.out.println("[" + name + "] (title) " + title + " | " + subtitle);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getMainScoreboard();
    }

    @Override
    public String getPlayerListName() {
        return playerListName == null ? name : playerListName;
    }

    @Override
    public void setPlayerListName(String listName) {
        playerListName = listName;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is called here, while on Paper a cancelled open returns null.
        openInventory = (StandInInventory) inventory;
        System.out.println("[" + name + "] (menu) " + inventory);
        return openInventory;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is called here, unlike Paper.
        openInventory = null;
    }

    public StandInInventory getOpenInventory() {
        return openInventory;
    }

    /** Clicks a slot of the open menu; unless a listener cancels the click, the item is taken out. */
    public void click(int slot, boolean rightClick) {
        StandInInventory view = openInventory;
        if (view == null) {
            System.out.println("[" + name + "] has no menu open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, this, slot, rightClick);
        server.callEvent(event);
        if (!event.isCancelled() && slot < view.getSize() && view.getItem(slot) != null) {
            System.out.println("[" + name + "] took " + view.getItem(slot));
            view.setItem(slot, null);
        }
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public PlayerInventory getInventory() {
        return this;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // Each item takes the first empty slot whole here, and a null item is put in as null,
            // whereas Bukkit first tops up partial stacks of the same item and rejects null.
            int free = 0;
            while (free < slots.length && slots[free] != null) free++;
            if (free < slots.length) slots[free] = items[i];
            else leftover.put(i, items[i]);
        }
        return leftover;
    }

    @Override
    public synchronized ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return this;
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        return properties;
    }

    @Override
    public void setProperty(ProfileProperty property) {
        properties.removeIf(existing -> existing.getName().equals(property.getName()));
        properties.add(property);
    }
}
