// Stand-in for a Paper server's chest inventory and its view: slots, a holder and a title.
package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandInInventory implements Inventory, InventoryView {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        if (size <= 0 || size % 9 != 0 || size > 54) throw new IllegalArgumentException("Chest inventories must have a size that is a multiple of 9, between 9 and 54");
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        // The given stack itself is stored, so later changes to it show in the slot, whereas Paper
        // keeps a copy.
        slots[index] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Inventory getTopInventory() {
        return this;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** The title and every filled slot, as the host prints an opened menu. */
    @Override
    public synchronized String toString() {
        StringBuilder text = new StringBuilder(title).append(':');
        for (int i = 0; i < slots.length; i++) if (slots[i] != null) text.append("\n  ").append(i).append(' ').append(slots[i]);
        return text.toString();
    }
}
