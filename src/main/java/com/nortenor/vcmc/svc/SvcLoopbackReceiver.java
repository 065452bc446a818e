/*
 * Keeps one loopback UDP session open to the voice-chat server for each requested player who is
 * not a native client, so that the plugin receives the sound packets the server would send that
 * player. `reconcile` is called with the wanted player set: it opens sessions, removes unwanted,
 * failed or native ones, and repeats backend cleanup for a few seconds afterwards. A daemon worker
 * thread owns the selector. It runs queued actions, reads datagrams, drives each session's control
 * handshake and passes sound from validated sessions to the listener. The `sessions` map, volatile
 * flags and `closed` are shared between those two paths, and static helpers frame and unframe the
 * UDP envelopes.
 */
package com.nortenor.vcmc.svc;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Owns a selector, a worker thread and one datagram channel per session until `close` releases
 * them.
 */
public final class SvcLoopbackReceiver implements AutoCloseable {
    /**
     * Upper bound on a UDP payload; the receive buffer and envelope checks are sized from it.
     */
    static final int MAX_DATAGRAM = 65507;

    /**
     * Largest allowed capacity as well as the default one, so the constructor rejects any value
     * above 256.
     */
    static final int DEFAULT_CAPACITY = 256;

    /**
     * Sessions that are not validated within ten seconds of creation are failed by the worker.
     */
    static final long HANDSHAKE_TIMEOUT_MS  = 10_000L;

    /**
     * A failed or unopenable player is not retried for thirty seconds.
     */
    static final long RETRY_DELAY_MS = 30_000L;

    /**
     * Everything protocol-specific goes through this seam; the receiver itself only tracks
     * sessions, sockets and timing.
     */
    interface Backend {

        boolean isNative(UUID playerId) throws Exception;

        InetSocketAddress endpoint() throws Exception;

        Object createSecret(UUID playerId) throws Exception;

        boolean ownsConnection(UUID playerId, SocketAddress localAddress)
                throws Exception;

        void cleanup(UUID playerId, SocketAddress localAddress,
                     Object secret, boolean preserveInstalled) throws Exception;

        byte[] control(Object secret, UUID sender, int type) throws Exception;

        Decoded decode(Object secret, byte[] datagram) throws Exception;

        /**
         * Validated sessions that receive nothing for longer than this are failed by the worker.
         */
        default long idleTimeoutMillis() {
            return 30_000L;
        }
    }

    /**
     * Records a removed session so that `reconcile` repeats its backend cleanup until `until`
     * passes, three seconds after removal.
     */
    private static final class Cleanup {
        final Session session;
        final boolean nativeTakeover;
        final long until = System.currentTimeMillis() + 3_000L;

        Cleanup(Session session, boolean nativeTakeover) {
            this.session = session;
            this.nativeTakeover = nativeTakeover;
        }
    }

    private final Backend backend;
    private final BiConsumer<UUID, SoundPacket> listener;
    private final Logger logger;
    private final int capacity;
    private final Selector selector;
    private final Thread worker;
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, Long> retryAfter = new ConcurrentHashMap<>();
    private final Map<UUID, Cleanup> pendingCleanup = new ConcurrentHashMap<>();
    /**
     * Bounded at 1,024 entries; `execute` reports false instead of blocking when it is full.
     */
    private final ArrayBlockingQueue<Runnable> actions = new ArrayBlockingQueue<>(1_024);
    /**
     * Written by `close` and read from both the caller's thread and the worker.
     */
    private volatile boolean closed;
    /**
     * Set once the worker loop has died; from then on `reconcile` tears down every session and
     * opens no new ones.
     */
    private volatile boolean workerFailed;
    private boolean capacityWarning;
    private boolean failureWarning;

    /**
     * Returns null instead of throwing when the runtime cannot be built, including on
     * `LinkageError`, so callers must treat null as "receiver off".
     */
    public static SvcLoopbackReceiver create(Plugin plugin, VoicechatServerApi api,
                                             BiConsumer<UUID, SoundPacket> listener) {
        try {
            SvcLoopbackRuntime runtime = SvcLoopbackRuntime.create(plugin, api);
            SvcLoopbackReceiver receiver = new SvcLoopbackReceiver(
                    runtime, listener, plugin.getLogger(), DEFAULT_CAPACITY);
            plugin.getLogger().info("[VCMC/SVC] Final audio receiver enabled for "
                    + runtime.getVersion() + ".");
            return receiver;
        } catch (Exception | LinkageError e) {
            plugin.getLogger().warning("[VCMC/SVC] Final audio receiver unavailable ("
                    + e.getClass().getSimpleName()
                    + "). SVC-to-app audio will remain disabled for safety.");
            return null;
        }
    }

    /**
     * Opens the selector before starting the worker, because `run` uses it right away. Capacity
     * must be in 1..256.
     */
    SvcLoopbackReceiver(Backend backend, BiConsumer<UUID, SoundPacket> listener,
                        Logger logger, int capacity) throws IOException {
        if (capacity < 1 || capacity > DEFAULT_CAPACITY) {
            throw new IllegalArgumentException("Invalid receiver capacity");
        }
        this.backend = backend;
        this.listener = listener;
        this.logger = logger;
        this.capacity = capacity;
        selector = Selector.open();
        worker = new Thread(this::run, "VCMC-SVC-local-receiver");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Called repeatedly with the full set of wanted players. Pending cleanups go first, then
     * removals, then new sessions, so a player being cleaned up is not reopened in the same pass.
     */
    public void reconcile(Set<UUID> requested) {
        if (closed) return;
        if (backend instanceof SvcLoopbackRuntime) {
            ((SvcLoopbackRuntime) backend).refreshConnections();
        }
        Set<UUID> desired = new HashSet<>(requested);
        long now = System.currentTimeMillis();

        // Cleanup is repeated on every call inside the three-second window, and is dropped only
        // after the window expires. `remove(key, value)` keeps a newer Cleanup for the same
        // player.
        for (Cleanup cleanup : pendingCleanup.values()) {
            try {
                backend.cleanup(cleanup.session.playerId,
                        cleanup.session.localAddress, cleanup.session.secret,
                        cleanup.nativeTakeover);
            } catch (Exception e) {
                warnFailure();
            }
            if (now >= cleanup.until) {
                pendingCleanup.remove(cleanup.session.playerId, cleanup);
            }
        }

        for (Session session : sessions.values()) {
            boolean nativeTakeover;
            try {
                nativeTakeover = backend.isNative(session.playerId);
            } catch (Exception e) {
                // An error while asking whether the player is native counts as a native takeover,
                // which removes the session.
                nativeTakeover = true;
            }
            if (!desired.contains(session.playerId) || nativeTakeover
                    || session.failed || workerFailed) {
                // Only failed sessions get a retry delay; sessions that are merely no longer
                // wanted can be reopened on the next call.
                if (session.failed) {
                    retryAfter.put(session.playerId, now + RETRY_DELAY_MS);
                }
                removeSession(session, nativeTakeover);
            }
        }

        // Drops retry delays for players no longer requested, so a later request starts without
        // waiting.
        retryAfter.keySet().retainAll(desired);
        for (UUID requestedPlayer : desired) {
            if (workerFailed) break;
            if (closed || sessions.containsKey(requestedPlayer)
                    || pendingCleanup.containsKey(requestedPlayer)) {
                continue;
            }
            Long retryTime = retryAfter.get(requestedPlayer);
            if (retryTime != null && retryTime > now) {
                continue;
            }
            // Stops at capacity rather than skipping players. The warning is logged once and
            // re-armed only when the session count falls below capacity at the end of a pass.
            if (sessions.size() >= capacity) {
                if (!capacityWarning) {
                    logger.warning("[VCMC/SVC] Local receiver capacity reached; additional app receivers are paused.");
                    capacityWarning = true;
                }
                break;
            }
            try {
                // Natives and a null secret are skipped silently, with no retry delay.
                if (backend.isNative(requestedPlayer)) continue;
                InetSocketAddress endpoint = backend.endpoint();
                Object secret = backend.createSecret(requestedPlayer);
                if (secret == null) continue;
                Session candidate = null;
                try {
                    candidate = new Session(requestedPlayer, secret, endpoint);
                    // The session goes into the map before `register`, so that the failure path's
                    // `removeSession` finds it and closes its channel.
                    sessions.put(requestedPlayer, candidate);
                    // Wakes a blocked `select` so that `register` does not have to wait for it to
                    // return.
                    selector.wakeup();
                    candidate.channel.register(selector, SelectionKey.OP_READ, candidate);
                } catch (Exception e) {
                    if (candidate != null) {
                        removeSession(candidate, false);
                    } else {
                        // The Session constructor failed, so there is no channel or local address;
                        // only the secret is cleaned up.
                        backend.cleanup(requestedPlayer, null, secret, false);
                    }
                    throw e;
                }
            } catch (Exception e) {
                // Any failure to open puts the player on the thirty-second retry delay.
                retryAfter.put(requestedPlayer, now + RETRY_DELAY_MS);
                warnFailure();
            }
        }
        if (sessions.size() < capacity) capacityWarning = false;
    }

    /**
     * True only for a session that has completed validation, while the worker is still alive.
     */
    public boolean isReceiving(UUID playerId) {
        Session session = sessions.get(playerId);
        return !closed && !workerFailed && session != null
                && session.validated && !session.failed;
    }

    /**
     * Queues work to run on the worker thread. Returns false if the receiver is closed, the worker
     * has died, or the queue is full.
     */
    public boolean execute(Runnable action) {
        if (action == null || closed || workerFailed
                || !actions.offer(action)) return false;
        // Checked again after `offer`, because `close` or a worker failure may have cleared the
        // queue in between; the action is pulled back so it is not reported as accepted.
        if (closed || workerFailed) {
            actions.remove(action);
            return false;
        }
        selector.wakeup();
        return true;
    }

    /**
     * Carries one decoded server-to-client packet. `appReceiver` says whether its destination is
     * one of this receiver's own loopback sockets.
     */
    public static final class OutgoingAudio {
        public final UUID receiverId;
        public final SoundPacket packet;
        public boolean appReceiver;
        final Object key;

        OutgoingAudio(UUID receiverId, SoundPacket packet, Object key) {
            this.receiverId = receiverId;
            this.packet = packet;
            this.key = key;
        }
    }

    /**
     * Returns null when closed or when the backend is not the real runtime. `appReceiver` is true
     * only if the remote address equals the current session's bound local address for that
     * receiver.
     */
    public OutgoingAudio decodeOutgoing(SocketAddress remote, byte[] datagram)
            throws Exception {
        if (closed || !(backend instanceof SvcLoopbackRuntime)) return null;
        OutgoingAudio audio = ((SvcLoopbackRuntime) backend).decodeOutgoing(remote, datagram);
        if (audio != null) {
            Session session = sessions.get(audio.receiverId);
            audio.appReceiver = session != null && remote.equals(session.localAddress);
        }
        return audio;
    }

    /**
     * Throws instead of returning null, so callers cannot send unencoded audio.
     */
    public byte[] encodeOutgoing(OutgoingAudio audio, SoundPacket packet) throws Exception {
        if (closed || !(backend instanceof SvcLoopbackRuntime)) {
            throw new IllegalStateException("SVC codec unavailable");
        }
        return ((SvcLoopbackRuntime) backend).encodeOutgoing(audio, packet);
    }

    /**
     * An error while asking whether the player is native is treated as not native here, unlike in
     * `reconcile`. The retry delay is cleared in either case.
     */
    public void remove(UUID playerId) {
        Session session = sessions.get(playerId);
        if (session != null) {
            boolean nativeTakeover = false;
            try {
                nativeTakeover = backend.isNative(playerId);
            } catch (Exception ignored) {
            }
            removeSession(session, nativeTakeover);
        }
        retryAfter.remove(playerId);
    }

    /**
     * `remove(key, value)` makes this act once per session instance, so repeated or racing calls
     * return early. Marking the session failed first stops the worker from delivering more sound
     * from it.
     */
    private void removeSession(Session session, boolean nativeTakeover) {
        if (!sessions.remove(session.playerId, session)) return;
        session.failed = true;
        session.validated = false;
        try {
            session.channel.close();
        } catch (IOException ignored) {
        }
        selector.wakeup();
        try {
            backend.cleanup(session.playerId, session.localAddress,
                    session.secret, nativeTakeover);
        } catch (Exception e) {
            warnFailure();
        }
        // Once closed, `close` runs the final cleanup itself, so no repeat is queued.
        if (!closed) {
            pendingCleanup.put(session.playerId, new Cleanup(session, nativeTakeover));
        }
    }

    /**
     * Worker loop. Each round waits on the selector, runs at most 64 queued actions, then reads
     * each ready session, then applies timeouts and control resends.
     */
    private void run() {
        ByteBuffer buffer = ByteBuffer.allocate(MAX_DATAGRAM);
        try {
            while (!closed) {
                // A short bounded timeout keeps queued actions and session timeouts
                // serviced without spinning.
                selector.select(100L);
                // Limited to 64 actions per round so a flood of actions cannot hold off socket
                // reads.
                for (int i = 0; i < 64 && !closed; i++) {
                    Runnable action = actions.poll();
                    if (action == null) break;
                    try {
                        action.run();
                    } catch (RuntimeException | LinkageError ignored) {
                        warnFailure();
                    }
                }
                // Keys must be removed from the selected set by hand, or they would stay selected
                // on the next round.
                Iterator<SelectionKey> ready = selector.selectedKeys().iterator();
                while (ready.hasNext()) {
                    SelectionKey key = ready.next();
                    ready.remove();
                    if (!key.isValid()) continue;
                    Session session = (Session) key.attachment();
                    // At most 64 datagrams per session per round, so one busy session cannot
                    // starve the others.
                    for (int packets = 0; packets < 64 && !session.failed; packets++) {
                        buffer.clear();
                        try {
                            // On a non-blocking channel, null means no datagram is waiting.
                            if (session.channel.receive(buffer) == null) break;
                            buffer.flip();
                            byte[] datagram = new byte[buffer.remaining()];
                            buffer.get(datagram);
                            Decoded decoded = backend.decode(session.secret, datagram);
                            // Undecodable datagrams are ignored and do not refresh
                            // `lastReceivedAt`; they still count toward the limit of 64.
                            if (decoded == null) continue;
                            session.lastReceivedAt = System.currentTimeMillis();
                            // A type 6 marks the session authenticated and is answered at once
                            // with control type 9. Type 10 sets validated only if the backend
                            // confirms this local address owns the player's connection.
                            if (decoded.type == 6) {
                                session.authenticated = true;
                                send(session, 9);
                            } else if (decoded.type == 10) {
                                session.validated = backend.ownsConnection(
                                        session.playerId, session.localAddress);
                            } else if (decoded.type == 8) {
                                send(session, 8);
                            } else if (decoded.reply != null) {
                                session.channel.write(ByteBuffer.wrap(decoded.reply));
                            } else if (decoded.sound != null && session.validated
                                    && !session.failed
                                    && sessions.get(session.playerId) == session) {
                                listener.accept(session.playerId, decoded.sound);
                            }
                        } catch (Exception | LinkageError e) {
                            // A failing datagram only fails its own session.
                            session.failed = true;
                            session.validated = false;
                            warnFailure();
                        }
                    }
                }
                // Failed sessions stay in the map here; only `reconcile` or `remove` takes them
                // out and schedules a retry.
                long now = System.currentTimeMillis();
                for (Session session : sessions.values()) {
                    if (session.failed) continue;
                    if (session.validated && now - session.lastReceivedAt
                            > backend.idleTimeoutMillis()) {
                        session.failed = true;
                        session.validated = false;
                        warnFailure();
                        continue;
                    }
                    if (!session.validated && now - session.createdAt > HANDSHAKE_TIMEOUT_MS) {
                        session.failed = true;
                        warnFailure();
                        continue;
                    }
                    // Resends at most once a second. `lastControlAt` starts at zero, so a new
                    // session sends its first control packet on the first round. For example, an
                    // unauthenticated session sends type 5, one that is authenticated but not
                    // validated sends type 9, and a validated one sends type 8.
                    if (now - session.lastControlAt >= 1_000L) {
                        try {
                            // Control type follows the handshake progress.
                            int type = session.validated
                                    ? 8
                                    : session.authenticated
                                    ? 9
                                    : 5;
                            send(session, type);
                        } catch (Exception e) {
                            session.failed = true;
                            session.validated = false;
                            warnFailure();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any error from the selector ends the worker for good, including the exception caused
            // by `close` shutting the selector, which is why it only warns when not closed.
            if (!closed) warnFailure();
            workerFailed = true;
            actions.clear();
            for (Session session : sessions.values()) session.failed = true;
        }
    }

    /**
     * `lastControlAt` is updated only after a successful write, so a failed send is retried on the
     * next round unless the session has been failed.
     */
    private void send(Session session, int type) throws Exception {
        if (closed
            || session.failed) return;
        byte[] control = backend.control(session.secret, session.playerId, type);
        session.channel.write(ByteBuffer.wrap(control));
        session.lastControlAt = System.currentTimeMillis();
    }

    /**
     * Synchronized because both threads call it. `failureWarning` is never reset, so this logs at
     * most once per receiver.
     */
    private synchronized void warnFailure() {
        if (!closed && !failureWarning) {
            failureWarning = true;
            logger.warning("[VCMC/SVC] A local audio receiver failed; affected SVC audio is paused until it reconnects.");
        }
    }

    /**
     * After `closed` is set, `removeSession` queues no more cleanups. Each pending cleanup is then
     * run once more, and closing the selector makes the worker's loop exit.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        actions.clear();
        for (Session session : sessions.values()) removeSession(session, false);
        for (Cleanup cleanup : pendingCleanup.values()) {
            try {
                backend.cleanup(cleanup.session.playerId,
                        cleanup.session.localAddress, cleanup.session.secret,
                        cleanup.nativeTakeover);
            } catch (Exception ignored) {
            }
        }
        pendingCleanup.clear();
        retryAfter.clear();
        selector.wakeup();
        try {
            selector.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Per-player socket state. `failed`, `authenticated` and `validated` are volatile because the
     * caller's thread and the worker both read and write them.
     */
    private static final class Session {
        final UUID playerId;
        final Object secret;
        final DatagramChannel channel;
        final SocketAddress localAddress;
        final long createdAt = System.currentTimeMillis();
        long lastReceivedAt = createdAt;
        volatile boolean failed;
        volatile boolean authenticated;
        volatile boolean validated;
        long lastControlAt;

        Session(UUID playerId, Object secret, InetSocketAddress endpoint)
                throws IOException {
            this.playerId = playerId;
            this.secret = secret;
            DatagramChannel opened = DatagramChannel.open();
            try {
                opened.configureBlocking(false);
                // Binds to an ephemeral port on the endpoint's address and connects, so the
                // channel only receives from the endpoint and can use `write`. The bound local
                // address is what the backend uses to recognise this connection.
                opened.bind(new InetSocketAddress(endpoint.getAddress(), 0));
                opened.connect(endpoint);
                localAddress = opened.getLocalAddress();
                channel = opened;
            } catch (IOException | RuntimeException e) {
                // Closes the channel on failure so that a half-built session does not leak a
                // socket.
                opened.close();
                throw e;
            }
        }
    }

    /**
     * One decoded datagram: its type, plus an optional sound packet and optional raw reply bytes
     * to write back.
     */
    static final class Decoded {
        final int type;
        final SoundPacket sound;
        final byte[] reply;
        Decoded(int type, SoundPacket sound, byte[] reply) {
            this.type = type;
            this.sound = sound;
            this.reply = reply;
        }
    }

    /**
     * Layout is 0xFF, the 16 bytes of the UUID, the payload length as a 7-bit little-endian
     * varint, then the payload. The limit of MAX_DATAGRAM - 22 allows for 1 + 16 + a 5-byte
     * varint. For example, length 300 encodes as 0xAC 0x02.
     */
    static byte[] clientEnvelope(UUID secretId, byte[] packetPayload) throws IOException {
        if (packetPayload.length < 1 || packetPayload.length > MAX_DATAGRAM - 22) {
            throw new IOException("Invalid UDP payload length");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(packetPayload.length + 22);
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(0xFF);
        data.writeLong(secretId.getMostSignificantBits());
        data.writeLong(secretId.getLeastSignificantBits());
        int length = packetPayload.length;
        while ((length & ~0x7F) != 0) {
            data.writeByte((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        data.writeByte(length);
        data.write(packetPayload);
        return out.toByteArray();
    }

    /**
     * Reverses the server framing, which is 0xFF, a varint length, then the payload. The declared
     * length must exactly match the bytes that remain. For example, 0xFF 0xAC 0x02 followed by 300
     * bytes gives length 300, index 3, total 303.
     */
    static byte[] serverPayload(byte[] datagram) throws IOException {
        // Three bytes is the minimum: the marker, one length byte and one payload byte.
        if (datagram.length < 3 || datagram.length > MAX_DATAGRAM || datagram[0] != (byte) 0xFF) {
            throw new IOException("Invalid UDP envelope");
        }
        int length = 0;
        int shift = 0;
        int index = 1;
        boolean complete = false;
        while (shift < 35 && index < datagram.length) {
            int b = datagram[index++] & 0xFF;
            // The fifth varint byte may carry only its low three bits, so the length stays within
            // 31 bits and cannot turn negative; a continuation bit there is rejected too.
            if (shift == 28 && (b & 0xF8) != 0) {
                throw new IOException("Invalid UDP length");
            }
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                complete = true;
                break;
            }
            shift += 7;
        }
        if (!complete || length < 1 || length != datagram.length - index) {
            throw new IOException("Invalid UDP length");
        }
        byte[] payload = new byte[length];
        System.arraycopy(datagram, index, payload, 0, length);
        return payload;
    }

    /**
     * Reuses the client framing and cuts out the 16 UUID bytes after the marker, leaving the
     * marker, varint and payload.
     */
    static byte[] serverEnvelope(byte[] packetPayload) throws IOException {
        byte[] client = clientEnvelope(new UUID(0L, 0L), packetPayload);
        byte[] serverEnvelope = new byte[client.length - 16];
        serverEnvelope[0] = client[0];
        System.arraycopy(client, 17, serverEnvelope, 1, client.length - 17);
        return serverEnvelope;
    }
}
