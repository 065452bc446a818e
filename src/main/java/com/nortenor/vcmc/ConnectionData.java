/*
 * Holds the mutable per-connection state for one voice client: handshake and retry counters,
 * timestamps, the last position, world and facing seen, and mute and deafen flags with emit
 * counters. Only `state`, `ready` and `running` are volatile, so only those three carry
 * cross-thread visibility guarantees.
 */
package com.nortenor.vcmc;

public class ConnectionData {

    public enum ConnectionState { PENDING, CONNECTED }

    public volatile ConnectionState state      = ConnectionState.PENDING;
    public boolean hasSentHandshakeV3 = false;
    public int attempts = 0;
    public int errors   = 0;
    public long lastAttemptTime = 0;
    public boolean closed = false;
    /**
     * Set once when the object is built, in epoch milliseconds. Unlike `lastActivityTime`, it
     * never changes.
     */
    public final long createdAt = System.currentTimeMillis();
    public long lastActivityTime = 0;

    public volatile boolean ready            = false;
    /**
     * Position, slot and yaw start at Integer.MIN_VALUE, -1 and NaN rather than zero. NaN compares
     * unequal even to itself.
     */
    public int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
    public int lastWorldSlot  = -1;
    public String lastDimensionId = "";
    public float lastYaw      = Float.NaN;
    public boolean pendingRefresh = false;
    public boolean forcedMute     = false;
    public boolean selfMuted      = false;
    public int forcedMuteEmits = 0;
    public boolean udpPunched   = false;
    public int selfMuteEmits  = 0;
    public volatile boolean running = false;
    public boolean selfDeafened = false;
    public int selfDeafenEmits = 0;
    public boolean forcedDeafen = false;
    public int forcedDeafenEmits = 0;
}
