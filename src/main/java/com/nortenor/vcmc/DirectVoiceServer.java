/*
 * Runs a UDP voice endpoint for app clients next to the Bukkit server. A task on every tick copies
 * positions, forced mutes and room settings into volatile fields, so the receiver daemon thread
 * reads them without calling Bukkit; the same task drops the sessions of players who left.
 * getOffers hands out a fresh secret per player through a DeliveryTracker, and handle tries a
 * packet first with the sender's session keys and then with the pending offer's keys. A 4-byte
 * plaintext is state bits for the mic icons; anything else is an Opus frame, re-encrypted for each
 * listener in range under that listener's keys and a server counter. A client that reports a stale
 * settings version gets the settings again as a control packet.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Direct UDP voice for app clients. Each sync hands the relay an offer per player (port, server id,
 * secret); the client's first packet that decrypts with the offer's keys opens its session. Its state
 * bits go to the mic icons, its Opus frames to every other session in range, encrypted with the
 * listener's keys; control packets (sender nil) carry the room settings and the native menus.
 */
public final class DirectVoiceServer {
    /** A session not heard from for this long is gone. */
    private static final long SESSION_TIMEOUT_MS = 15_000L;
    /** The server's own counters start here, so they never meet the client's under the same keys. */
    private static final long SERVER_COUNTER_BASE = 1L << 62;
    /**
     * The nil UUID in the header's sender field marks a packet as control JSON rather than audio
     * from a player.
     */
    private static final UUID CONTROL_SENDER = new UUID(0L, 0L);
    /**
     * Bit mask of the deafened flag in the client's state bits.
     */
    private static final int DEAFENED = 2;

    private final VCMCPlugin plugin;
    private final NativeSkinCache skins;
    private final LongSupplier clock;
    private final String serverId;
    private final DatagramSocket socket;
    private final BukkitTask snapshotTask;
    private final SecureRandom random = new SecureRandom();
    private final DeliveryTracker offers;
    /**
     * Used only under its own lock in nextSequence.
     */
    private final RateLimiter sequences = new RateLimiter();
    /**
     * A plain HashMap: snapshot, getOffers, takeOffer and handle all touch it only while holding
     * this object's lock.
     */
    private final Map<UUID, Offer> pending = new HashMap<>();
    /**
     * Concurrent because the main thread removes entries in snapshot while the receiver thread
     * adds and iterates them.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /** As of the last tick, for the receiver thread: positions, force-muted players, the room settings. */
    private volatile Map<UUID, Location> positions = Map.of();
    private volatile Set<UUID> forceMuted = Set.of();
    /**
     * The constructor sets this through its first snapshot, before the receiver thread starts, so
     * forward and sendSettings can read it at once.
     */
    private volatile JsonObject settings;
    /**
     * Cycles through 1..255 in broadcastSettings and travels in every packet header; a client
     * header with another value triggers a resend of the settings.
     */
    private volatile int settingsVersion = 1;

    /**
     * The token stays null until getOffers issues the offer, and takeOffer refuses an offer
     * without one.
     */
    private static final class Offer {
        final String secret;
        final VoiceFrameCodec.CipherKeys keys;
        DeliveryTracker.Token token;

        Offer(String secret, VoiceFrameCodec.CipherKeys keys) {
            this.secret = secret;
            this.keys = keys;
        }
    }

    /**
     * lastCounter and serverCounter change only under the session's own lock. The client's
     * counters must strictly grow: with lastCounter at 10, a packet with 10 is dropped and one
     * with 11 is accepted. Since lastCounter starts at 0, the first accepted counter is at least
     * 1.
     */
    private static final class Session {
        final UUID playerId;
        final VoiceFrameCodec.CipherKeys keys;
        volatile SocketAddress address;
        volatile long lastHeard;
        /**
         * -1 means no state packet yet: applyState treats it as having no previous state, and
         * forward does not treat it as deafened.
         */
        volatile int stateBits = -1;
        long lastCounter;
        /**
         * Incremented before each send, so the first packet the server sends carries 2^62 + 1.
         */
        long serverCounter = SERVER_COUNTER_BASE;

        Session(UUID playerId, VoiceFrameCodec.CipherKeys keys) {
            this.playerId = playerId;
            this.keys = keys;
        }
    }

    DirectVoiceServer(VCMCPlugin plugin, NativeSkinCache skins, int port) throws IOException {
        // A monotonic millisecond clock, so session timeouts do not jump when the wall clock is
        // changed.
        this(plugin, skins, port, () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
    }

    /**
     * The clock drives both the session timeout and the offer tracker.
     */
    DirectVoiceServer(VCMCPlugin plugin, NativeSkinCache skins, int port, LongSupplier clock) throws IOException {
        this.plugin = plugin;
        this.skins = skins;
        this.clock = clock;
        this.offers = new DeliveryTracker(clock);
        // 32 hex characters, fed into every key derivation, so a secret's keys are tied to this
        // server instance.
        this.serverId = UUID.randomUUID().toString().replace("-", "");
        // Port 0 binds an ephemeral port, which getPort and the offers then report.
        this.socket = new DatagramSocket(new InetSocketAddress(port));
        snapshot();
        // The first snapshot ran above, so the timer starts one tick later and repeats every tick.
        this.snapshotTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::snapshot, 1L, 1L);
        // A daemon thread; its loop ends once close() closes the socket.
        Thread receiver = new Thread(this::receive, "VCMC-direct-voice");
        receiver.setDaemon(true);
        receiver.start();
        plugin.getLogger().info("[VCMC] Direct voice listening on UDP port " + socket.getLocalPort());
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void close() {
        snapshotTask.cancel();
        // Closing the socket makes the blocked receive throw, and the loop ends without a warning
        // because the socket is closed.
        socket.close();
    }

    /** Main thread, every tick. Sessions and offers of players who left go. */
    private void snapshot() {
        // Fresh collections each tick, swapped in whole, so the receiver thread never sees a map
        // halfway through filling.
        Map<UUID, Location> current = new HashMap<>();
        Set<UUID> muted = new HashSet<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            current.put(player.getUniqueId(), player.getLocation());
            ConnectionData data = plugin.getPlayerManager().getConnectionData(PlayerManager.normalizeName(player.getName()));
            if (data != null && data.forcedMute) muted.add(player.getUniqueId());
        }
        positions = current;
        forceMuted = muted;
        settings = CoordTask.roomSettings(plugin);
        // Iterates a copy of the keys, and tells the other voice system of each session whose
        // player is no longer online.
        for (UUID gone : new HashSet<>(sessions.keySet())) {
            if (current.containsKey(gone)) continue;
            sessions.remove(gone);
            plugin.getVoiceInterop().disconnectVcmc(gone);
        }
        synchronized (this) {
            // Offers of players who left are dropped as well, under the lock that guards pending.
            pending.keySet().retainAll(current.keySet());
        }
    }

    // ==================== Offers ====================

    /** The offers due in this sync, for online players without a session; an expired one is issued anew. */
    public synchronized JsonArray getOffers() {
        // An expired token takes its offer out of pending, so computeIfAbsent below creates a new
        // secret for that player.
        for (DeliveryTracker.Token expired : offers.removeExpired()) pending.remove(UUID.fromString(expired.owner));
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (hasSession(player)) continue;
            // When key derivation fails, newOffer returns null and computeIfAbsent records
            // nothing, so the next sync tries again.
            Offer offer = pending.computeIfAbsent(player.getUniqueId(), id -> newOffer());
            if (offer != null) offer.token = offers.issue(player.getUniqueId().toString(), offer.secret);
        }
        JsonArray due = new JsonArray();
        // Only the tokens the tracker reports as due go out; a player who went offline in the
        // meantime is skipped.
        for (DeliveryTracker.Token token : offers.pollDue()) {
            Player player = plugin.getServer().getPlayer(UUID.fromString(token.owner));
            if (player == null) continue;
            JsonObject offer = new JsonObject();
            offer.addProperty("name", PlayerManager.normalizeName(player.getName()));
            offer.addProperty("uuid", token.owner);
            offer.addProperty("port", socket.getLocalPort());
            offer.addProperty("serverId", serverId);
            offer.addProperty("secret", token.target);
            skins.applyCachedSkin(offer, player.getUniqueId());
            due.add(offer);
        }
        return due;
    }

    private Offer newOffer() {
        // 32 random bytes, sent as 44 Base64 characters; the keys come from the raw bytes together
        // with serverId.
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        try {
            return new Offer(Base64.getEncoder().encodeToString(secret), VoiceFrameCodec.deriveKeys(secret, serverId));
        } catch (GeneralSecurityException e) {
            plugin.getLogger().warning("[VCMC] Direct voice keys unavailable: " + e.getMessage());
            return null;
        }
    }

    /** The first packet that decrypts with an offer's keys takes the offer: a session. */
    private synchronized Session takeOffer(UUID playerId, Offer offer) {
        // The identity check refuses an offer that was replaced after the caller read it, for
        // example one that expired and was reissued between decrypting and taking it.
        if (pending.get(playerId) != offer || offer.token == null) return null;
        // The offer leaves pending before consume is checked, so a failed consume also discards
        // it.
        pending.remove(playerId);
        if (offers.consume(offer.token) != DeliveryTracker.ConsumeResult.ACKNOWLEDGED) return null;
        Session session = new Session(playerId, offer.keys);
        sessions.put(playerId, session);
        plugin.getLogger().info("[VCMC] Direct voice session opened for " + playerId);
        // connectVcmc runs on the main thread, as it is scheduled from the receiver thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getVoiceInterop().connectVcmc(playerId));
        return session;
    }

    // ==================== Sessions ====================

    private Session liveSession(UUID playerId) {
        // A session counts as live only if heard within 15 s: heard at 1000 and asked at 16001,
        // 15001 > 15000 gives null. A stale session stays in the map until its player leaves, and
        // handle still accepts packets under its keys.
        Session session = sessions.get(playerId);
        return session != null && clock.getAsLong() - session.lastHeard <= SESSION_TIMEOUT_MS ? session : null;
    }

    public boolean hasSession(Player player) {
        return player != null && liveSession(player.getUniqueId()) != null;
    }

    public boolean hasDirectClient(Player player) {
        return hasSession(player);
    }

    private void receive() {
        // One buffer is reused for every datagram; the copy trimmed to the packet's length gives
        // handle its own array.
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
                handle(Arrays.copyOf(datagram.getData(), datagram.getLength()), datagram.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) plugin.getLogger().warning("[VCMC] Direct voice receive failed: " + e.getMessage());
            } catch (RuntimeException e) {
                plugin.getLogger().warning("[VCMC] Direct voice packet dropped: " + e);
            }
        }
    }

    /** One client packet. One that does not decrypt with the sender's keys, or whose counter does not grow, is dropped. */
    void handle(byte[] packet, SocketAddress from) {
        VoiceFrameCodec.VoiceHeader header = VoiceFrameCodec.parseHeader(packet);
        if (header == null) return;
        // A session found here may be stale; its keys are still tried first.
        Session session = sessions.get(header.senderId);
        byte[] plaintext = decrypt(packet, header, session == null ? null : session.keys);
        if (plaintext == null) {
            Offer offer;
            // Only the read is locked; takeOffer checks again under the lock that the offer is
            // still the pending one.
            synchronized (this) {
                offer = pending.get(header.senderId);
            }
            plaintext = offer == null ? null : decrypt(packet, header, offer.keys);
            session = plaintext == null ? null : takeOffer(header.senderId, offer);
            if (session == null) return;
        }
        // The counter check comes after decryption, so a packet that fails to decrypt cannot
        // advance lastCounter.
        synchronized (session) {
            if (header.counter <= session.lastCounter) return;
            session.lastCounter = header.counter;
        }
        // Every accepted packet updates the reply address, so a client whose address changes keeps
        // receiving.
        session.address = from;
        session.lastHeard = clock.getAsLong();
        if (header.version != settingsVersion) sendSettings(session);
        // A 4-byte plaintext is the state packet; every other length is parsed as an Opus frame.
        if (plaintext.length == 4) {
            applyState(session, VoiceFrameCodec.readTrailingBits(plaintext));
            return;
        }
        VoiceFrameCodec.OpusPacket frame = VoiceFrameCodec.parseFrame(plaintext);
        if (frame != null) forward(session, frame);
    }

    private static byte[] decrypt(byte[] packet, VoiceFrameCodec.VoiceHeader header, VoiceFrameCodec.CipherKeys keys) {
        if (keys == null) return null;
        try {
            return VoiceFrameCodec.decryptPacket(packet, header, keys);
        } catch (GeneralSecurityException wrongKeys) {
            return null;
        }
    }

    /** Client state bits: 1 muted, 2 deafened, 4 speaking; the mic icons follow on the main thread. Speech that ends is finished in SVC. */
    private void applyState(Session session, int bits) {
        int previous = session.stateBits;
        // Repeats of the same bits do nothing. With bits 5 (muted and speaking) followed by 1, the
        // speaking bit clears and SVC is told the speech ended; this does not happen when the
        // previous value is -1.
        if (previous == bits) return;
        session.stateBits = bits;
        if (previous >= 0 && (previous & 4) != 0 && (bits & 4) == 0) plugin.getVoiceInterop().finishVcmcSpeech(session.playerId);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(session.playerId);
            if (player != null) plugin.getPlayerManager().applyDirectState(player, (bits & 1) != 0, (bits & DEAFENED) != 0, (bits & 4) != 0);
        });
    }

    /** An Opus frame to every other live session in the same world within the voice distance. */
    private void forward(Session sender, VoiceFrameCodec.OpusPacket frame) {
        // Positions are read once, so every listener is measured against the same snapshot.
        Map<UUID, Location> where = positions;
        Location from = where.get(sender.playerId);
        if (from == null || forceMuted.contains(sender.playerId)) return;
        Integer sequence = nextSequence(sender.playerId);
        if (sequence == null) return;
        // body is allocated once and refilled for each listener, since send encrypts into a new
        // packet.
        double maxDistance = settings.get("maxVoiceDistance").getAsDouble();
        byte[] body = new byte[VoiceFrameCodec.DIRECT_SINGLE_HEADER_BYTES + 2 + frame.payload.length];
        for (Session listener : sessions.values()) {
            Location to = where.get(listener.playerId);
            // The world check comes before distance, since Bukkit's Location.distance throws for
            // locations in different worlds. Stale listener sessions and deafened listeners are
            // skipped.
            if (listener == sender || to == null || liveSession(listener.playerId) != listener
                    || listener.stateBits >= 0 && (listener.stateBits & DEAFENED) != 0
                    || !to.getWorld().equals(from.getWorld()) || to.distance(from) > maxDistance) continue;
            // The offset is sender minus listener: a sender at x 10 and a listener at x 4 give 6.
            int length = VoiceFrameCodec.writeDirectOpusFrame(sender.playerId, sequence, (float) (from.getX() - to.getX()),
                    (float) (from.getZ() - to.getZ()), settingsVersion, 0, frame.payload, body);
            send(listener, sender.playerId, body, length);
        }
        // The frame goes to the other voice system even when no direct listener is in range.
        plugin.getVoiceInterop().acceptVcmcOpus(sender.playerId, frame.payload);
    }

    /** The sender's next frame sequence number; null while too many senders are counted. */
    private Integer nextSequence(UUID senderId) {
        // Serialised because sendExternalFrame also asks for sequence numbers.
        synchronized (sequences) {
            return sequences.acquire(senderId);
        }
    }

    /** Audio from another voice system (SVC) for a listener's session, from the sender's direction. */
    public void sendExternalFrame(UUID listenerId, UUID senderId, byte[] opus) {
        Session listener = liveSession(listenerId);
        Map<UUID, Location> where = positions;
        Location to = where.get(listenerId);
        // A sender without a known position defaults to the listener's, which makes the offset 0,
        // 0.
        Location from = where.getOrDefault(senderId, to);
        if (listener == null || to == null || opus == null || opus.length == 0
                || opus.length > VoiceFrameCodec.DIRECT_OPUS_MAX_PAYLOAD_BYTES) return;
        Integer sequence = nextSequence(senderId);
        if (sequence == null) return;
        // The payload size was bounded above, which keeps this buffer within the frame size the
        // codec allows.
        byte[] body = new byte[VoiceFrameCodec.DIRECT_SINGLE_HEADER_BYTES + 2 + opus.length];
        int length = VoiceFrameCodec.writeDirectOpusFrame(senderId, sequence, (float) (from.getX() - to.getX()),
                (float) (from.getZ() - to.getZ()), settingsVersion, 0, opus, body);
        send(listener, senderId, body, length);
    }

    private void send(Session target, UUID headerSender, byte[] plaintext, int length) {
        SocketAddress address = target.address;
        // A session is in the map before handle sets its address, so during that moment it has
        // none and nothing is sent.
        if (address == null) return;
        try {
            long counter;
            synchronized (target) {
                // Every packet to a listener gets its own counter, even when several threads send
                // to it at once.
                counter = ++target.serverCounter;
            }
            byte[] packet = new byte[30 + length + 16];
            int size = VoiceFrameCodec.encryptPacket(headerSender, settingsVersion, counter, plaintext, 0, length, target.keys, packet);
            socket.send(new DatagramPacket(packet, size, address));
        } catch (IOException | GeneralSecurityException e) {
            // Send failures are logged only at fine level; audio is not resent.
            plugin.getLogger().fine("[VCMC] Direct voice send failed: " + e.getMessage());
        }
    }

    // ==================== Control packets ====================

    /** A control packet (sender nil, UTF-8 JSON) to the player's session; false without one. */
    boolean sendControl(Player player, JsonObject message) {
        Session session = player == null ? null : liveSession(player.getUniqueId());
        if (session == null) return false;
        sendControl(session, message);
        return true;
    }

    private void sendControl(Session session, JsonObject message) {
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        send(session, CONTROL_SENDER, bytes, bytes.length);
    }

    private void sendSettings(Session session) {
        // A deep copy, so the type and version fields never enter the shared settings object.
        JsonObject message = settings.deepCopy();
        message.addProperty("type", "settings");
        message.addProperty("version", settingsVersion);
        sendControl(session, message);
    }

    /** New settings: a new version, sent to every session. */
    public void broadcastSettings() {
        settings = CoordTask.roomSettings(plugin);
        // The version cycles 1, 2, ..., 255, then back to 1 (255 % 255 + 1) and never reaches 0. A
        // session missed here still gets the new settings as soon as its next packet shows the old
        // version.
        settingsVersion = settingsVersion % 255 + 1;
        for (Session session : sessions.values()) if (liveSession(session.playerId) == session) sendSettings(session);
    }

    public void sendSettings(Player player) {
        Session session = player == null ? null : liveSession(player.getUniqueId());
        if (session != null) sendSettings(session);
    }
}
