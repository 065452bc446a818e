// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final int rawSlot;
    private final boolean rightClick;
    private boolean cancelled;

    /**
     * Unlike Bukkit, where the clicker comes from the view's player, this stub takes the clicker
     * as a separate argument, so the two need not match.
     */
    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int rawSlot, boolean rightClick) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
    }

    /** The top inventory of the view. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public boolean isRightClick() {
        return rightClick;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
