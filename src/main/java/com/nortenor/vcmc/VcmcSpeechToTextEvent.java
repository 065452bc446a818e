/*
 * Bukkit event carrying a speech-to-text transcript for a player, with its message id and
 * language. Listeners can rewrite the text through setText or cancel the event. A single static
 * HandlerList backs both getHandlers and getHandlerList, the pair Bukkit requires for custom
 * events.
 */
package com.nortenor.vcmc;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VcmcSpeechToTextEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final String messageId;
    private final Player player;
    private final String language;
    /**
     * Mutable so listeners can rewrite the transcript before it is used.
     */
    private String text;
    private boolean cancelled;

    public VcmcSpeechToTextEvent(String messageId, Player player, String text, String language) {
        this.messageId = messageId;
        this.player = player;
        this.text = text;
        this.language = language;
    }

    public String getMessageId() {
        return messageId;
    }

    public Player getPlayer() {
        return player;
    }

    public String getText() {
        return text;
    }

    /**
     * Only setText maps null to ""; the constructor stores its text argument as given.
     */
    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit finds this static method by reflection when listeners register, so it must keep this
     * exact name and signature.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
