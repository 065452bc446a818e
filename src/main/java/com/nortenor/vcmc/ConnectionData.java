package com.nortenor.vcmc;

public class ConnectionData {

    public enum ConnectionState { PENDING, CONNECTED }

    public volatile ConnectionState state      = ConnectionState.PENDING;
    public boolean hasSentHandshakeV3 = false;
    public int attempts = 0;
    public int errors   = 0;
    public long lastAttemptTime = 0;
    public boolean closed = false;
    public final long createdAt = System.currentTimeMillis();
    public long lastActivityTime = 0;

    public volatile boolean ready            = false;
    public int minX = Integer.MIN_VALUE, minY = Integer.MIN_VALUE, minZ = Integer.MIN_VALUE;
    public int selectedSlot   = -1;
    public String sessionName = "";
    public float progress     = Float.NaN;
    public boolean pendingRefresh = false;
    public boolean forcedMute     = false;
    public boolean selfMuted      = false;
    public int pingCount      = 0;
    public boolean udpPunched   = false;
    public int retryCount     = 0;
    public volatile boolean running = false;
    public boolean verified   = false;
    public int lastErrorCode  = 0;
    public boolean muted      = false;
    public int version        = 0;
}
