/*
 * Reaches into the running voicechat plugin by reflection so that a local receiver can hold voice
 * sessions for players whose connection reports no installed mod. The create factory checks that
 * the plugin is enabled and that its version matches the supported pattern. The constructor then
 * resolves every class, member and internal map it needs and checks the packet registry ids,
 * failing with IllegalStateException on any mismatch. At run time the receiver gets a session
 * secret from createSecret, builds control packets with control and decodes server datagrams with
 * decode, which also echoes pings. decodeOutgoing maps a datagram's socket address to a player,
 * decrypts it and keeps only sound packets, and encodeOutgoing writes a sound packet back under
 * the same secret.
 */
package com.nortenor.vcmc.svc;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Holds reflective handles that stay valid only for the server object captured at construction;
 * isNative, endpoint and createSecret call requireCurrentServer before using them.
 */
final class SvcLoopbackRuntime implements SvcLoopbackReceiver.Backend {
    /**
     * Package prefix used for every Class.forName lookup, always resolved through the voicechat
     * plugin's own class loader.
     */
    private static final String ROOT = "de.maxhenkel.voicechat.";
    private final Plugin owner;
    private final VoicechatServerApi api;
    private final String version;
    private final long idleTimeoutMillis;
    private final Object voiceEvents;
    private final Object server;
    private final Field currentVoiceEvents;
    private final Method getServer;
    private final Method isClosed;
    private final Method getPort;
    private final Method generateNewSecret;
    private final Method getConnectionAddress;
    private final Method initializePlayer;
    private final Object pluginManager;
    private final Method playerDisconnected;
    /**
     * connections is the map returned by the server's getConnections, while uncheckedConnections
     * and secrets are the values of the server's own fields, so changes to them act on the running
     * server.
     */
    private final Map<UUID, Object> connections;
    private final Map<UUID, Object> uncheckedConnections;
    private final Map<UUID, Object> secrets;
    private final Method decrypt;
    private final Constructor<?> messageConstructor;
    private final Method writeMessage;
    private final Class<?> soundWrapperClass;
    private final Method unwrapSound;
    private final Constructor<?> authenticateConstructor;
    private final Constructor<?> checkConstructor;
    private final Constructor<?> keepAliveConstructor;
    private final Constructor<?> bufferConstructor;
    private final Method bufferWrite;
    private final Method bufferReadByte;
    private final Method bufferRelease;
    private final Map<Integer, Constructor<?>> packetConstructors = new HashMap<>();
    private final Map<Integer, Method> packetReaders = new HashMap<>();
    private final Map<Integer, Constructor<?>> wrappers = new HashMap<>();
    /**
     * Cache from a connection's socket address to its player id; it is filled lazily by
     * decodeOutgoing and pruned by refreshConnections, so it may briefly hold stale entries.
     */
    private final Map<SocketAddress, UUID> recipients = new ConcurrentHashMap<>();

    /**
     * Rejects a missing or disabled voicechat plugin before any reflection runs, so a failure here
     * never leaves a half-built runtime.
     */
    static SvcLoopbackRuntime create(Plugin owner, VoicechatServerApi api) throws Exception {
        Plugin voicechat = owner.getServer().getPluginManager().getPlugin("voicechat");
        if (voicechat == null || !voicechat.isEnabled())
            throw new IllegalStateException("SVC unavailable");
        String version = voicechat.getDescription().getVersion();
        // Accepts "2.6.<digits>" with an optional "-" or "+" suffix, for example "2.6.3" or
        // "2.6.3+build". "2.7.0" or "2.6" throws.
        if (!version.matches("2\\.6\\.\\d+(?:[-+].*)?"))
            throw new IllegalStateException("Unsupported SVC version");
        return new SvcLoopbackRuntime(owner, api, version, voicechat.getClass().getClassLoader());
    }

    private SvcLoopbackRuntime(Plugin owner, VoicechatServerApi api,
                               String version, ClassLoader loader) throws Exception {
        this.owner = owner;
        this.api = api;
        this.version = version;
        // Twelve keep-alive intervals, floored at 10 seconds. keep_alive 1000 gives 12000 ms.
        // keep_alive 500 gives 6000, raised to 10000. keep_alive 0 is clamped to 1, giving 12,
        // then raised to 10000.
        this.idleTimeoutMillis = Math.max(10000L,
                Math.max(1, api.getServerConfig().getInt("keep_alive", 1000)) * 12L);
        // The static SERVER field and the object read from it are both kept, so that
        // requireCurrentServer and cleanup can later check by identity that the voice server was
        // not replaced.
        currentVoiceEvents = Class.forName(ROOT + "Voicechat", false, loader).getField("SERVER");
        voiceEvents = currentVoiceEvents.get(null);
        getServer = voiceEvents.getClass().getMethod("getServer");
        server = getServer.invoke(voiceEvents);
        if (server == null) throw new IllegalStateException("SVC not started");
        Class<?> serverClass = Class.forName(ROOT + "voice.server.Server", false, loader);
        // Every later server method is looked up on serverClass, so a server object of any other
        // type would make those invocations fail.
        if (!serverClass.isInstance(server)) throw new IllegalStateException("Unsupported SVC server");
        isClosed = serverClass.getMethod("isClosed");
        getPort = serverClass.getMethod("getPort");
        generateNewSecret = serverClass.getMethod("generateNewSecret", UUID.class);
        connections = (Map<UUID, Object>) serverClass.getMethod("getConnections").invoke(server);
        // mapField insists on a ConcurrentMap because the two-argument remove calls in cleanup
        // rely on atomic compare-and-remove.
        uncheckedConnections = mapField(serverClass, server, "unCheckedConnections");
        secrets = mapField(serverClass, server, "secrets");
        getConnectionAddress = Class.forName(ROOT + "voice.server.ClientConnection", false, loader)
                .getMethod("getAddress");
        initializePlayer = voiceEvents.getClass()
                .getMethod("initializePlayerConnection", Player.class);
        Class<?> manager = Class.forName(ROOT + "plugins.PluginManager", false, loader);
        pluginManager = manager.getMethod("instance").invoke(null);
        playerDisconnected = manager.getMethod("onPlayerDisconnected", UUID.class);
        Class<?> secret = Class.forName(ROOT + "voice.common.Secret", false, loader);
        decrypt = secret.getMethod("decrypt", byte[].class);
        Class<?> base = Class.forName(ROOT + "voice.common.Packet", false, loader);
        Class<?> message = Class.forName(ROOT + "voice.common.NetworkMessage", false, loader);
        messageConstructor = message.getConstructor(base);
        writeMessage = message.getMethod("write", secret);
        soundWrapperClass = Class.forName(
                ROOT + "plugins.impl.packets.SoundPacketImpl", false, loader);
        unwrapSound = soundWrapperClass.getMethod("getPacket");
        authenticateConstructor = Class.forName(ROOT + "voice.common.AuthenticatePacket", false, loader)
                .getConstructor(UUID.class, secret);
        checkConstructor = Class.forName(ROOT + "voice.common.ConnectionCheckPacket", false, loader)
                .getConstructor();
        keepAliveConstructor = Class.forName(ROOT + "voice.common.KeepAlivePacket", false, loader)
                .getConstructor();
        Class<?> buffer = Class.forName(ROOT + "util.FriendlyByteBuf", false, loader);
        bufferConstructor = buffer.getConstructor();
        bufferWrite = buffer.getMethod("writeBytes", byte[].class);
        bufferReadByte = buffer.getMethod("readUnsignedByte");
        bufferRelease = buffer.getMethod("release");
        // Packet ids start at 2 and follow this order in the SVC registry.
        String[] names = {
                "PlayerSoundPacket", "GroupSoundPacket", "LocationSoundPacket",
                "AuthenticatePacket", "AuthenticateAckPacket", "PingPacket",
                "KeepAlivePacket", "ConnectionCheckPacket", "ConnectionCheckAckPacket"};
        // The private static registry maps byte ids to packet classes, so its field is made
        // accessible and read with a null target.
        Field registryField = message.getDeclaredField("packetRegistry");
        registryField.setAccessible(true);
        Map<Byte, Class<?>> registry = (Map<Byte, Class<?>>) registryField.get(null);
        // Index i maps to id i + 2. PlayerSoundPacket is id 2, PingPacket is id 7, KeepAlivePacket
        // is id 8 and ConnectionCheckAckPacket is id 10. Any class that is not identical to the
        // registry entry aborts construction.
        for (int i = 0; i < names.length; i++) {
            int id = i + 2;
            Class<?> type = Class.forName(ROOT + "voice.common." + names[i], false, loader);
            if (registry.get((byte) id) != type)
                throw new IllegalStateException("Unsupported SVC packet registry");
            packetConstructors.put(id, type.getConstructor());
            packetReaders.put(id, type.getMethod("fromBytes", buffer));
        }
        // Only ids 2, 3 and 4 get API wrappers, and decode relies on this to return a SoundPacket
        // only for sound packets.
        wrappers.put(2, Class.forName(
                ROOT + "plugins.impl.packets.EntitySoundPacketImpl", false, loader)
                .getConstructor(packetConstructors.get(2).getDeclaringClass()));
        wrappers.put(3, Class.forName(
                ROOT + "plugins.impl.packets.StaticSoundPacketImpl", false, loader)
                .getConstructor(packetConstructors.get(3).getDeclaringClass()));
        wrappers.put(4, Class.forName(
                ROOT + "plugins.impl.packets.LocationalSoundPacketImpl", false, loader)
                .getConstructor(packetConstructors.get(4).getDeclaringClass()));
        // The wrapper classes must implement the SoundPacket type seen by this class; otherwise
        // the cast in decode would fail at run time.
        for (Constructor<?> constructor : wrappers.values()) {
            if (!SoundPacket.class.isAssignableFrom(constructor.getDeclaringClass()))
                throw new IllegalStateException("SVC API classloader mismatch");
        }
        refreshConnections();
    }

    /**
     * Reads a non-public field directly, so the returned map is the live object held by target.
     */
    private static Map<UUID, Object> mapField(Class<?> type, Object target,
                                              String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(target);
        if (!(value instanceof ConcurrentMap<?, ?>))
            throw new IllegalStateException("Unsupported SVC connection storage");
        return (Map<UUID, Object>) value;
    }

    String getVersion() {
        return version;
    }

    @Override
    public long idleTimeoutMillis() {
        return idleTimeoutMillis;
    }

    /**
     * Builds a fresh address-to-player snapshot. Entries whose address lookup throws are skipped
     * instead of aborting the whole refresh.
     */
    void refreshConnections() {
        Map<SocketAddress, UUID> current = new HashMap<>();
        for (Map.Entry<UUID, Object> entry : connections.entrySet()) {
            try {
                current.put((SocketAddress) getConnectionAddress.invoke(entry.getValue()), entry.getKey());
            } catch (Exception ignored) {
            }
        }
        // Drops cached addresses that no connection uses any more, then adds or overwrites the
        // current pairs. A player who changed address loses the old key and gains the new one.
        recipients.keySet().retainAll(current.keySet());
        recipients.putAll(current);
    }

    /**
     * Returns null when the sender matches no connection, the player has no secret, or the packet
     * is not a sound packet. Decryption or parse errors are thrown to the caller.
     */
    SvcLoopbackReceiver.OutgoingAudio decodeOutgoing(SocketAddress sender,
                                                    byte[] packet) throws Exception {
        UUID cached = recipients.get(sender);
        // A cached id is trusted only if that player's current connection still has this exact
        // address.
        UUID playerId = cached != null && ownsConnection(cached, sender) ? cached : null;
        if (playerId == null) {
            // Two-argument remove clears the stale entry only if no other thread has remapped the
            // address meanwhile.
            if (cached != null) recipients.remove(sender, cached);
            // Fallback linear scan over live connections. The first connection whose address
            // equals the sender wins and is cached.
            for (Map.Entry<UUID, Object> entry : connections.entrySet()) {
                Object address = getConnectionAddress.invoke(entry.getValue());
                if (sender.equals(address)) {
                    playerId = entry.getKey();
                    recipients.put(sender, playerId);
                    break;
                }
            }
        }
        // Ownership is checked again because the connection may have changed between the scan and
        // this point.
        if (playerId == null || !ownsConnection(playerId, sender)) return null;
        Object secret = secrets.get(playerId);
        if (secret == null) return null;
        SessionSecret key = new SessionSecret(playerId, secret);
        SvcLoopbackReceiver.Decoded decoded = decode(key, packet);
        // A fresh SessionSecret wraps the secret object current at decode time, and that key is
        // what encodeOutgoing later uses.
        return decoded == null || decoded.sound == null ? null
                : new SvcLoopbackReceiver.OutgoingAudio(playerId, decoded.sound, key);
    }

    /**
     * Accepts only packets from the plugin's own sound wrapper class, since only those can be
     * unwrapped to the internal packet that NetworkMessage writes.
     */
    byte[] encodeOutgoing(SvcLoopbackReceiver.OutgoingAudio outgoing,
                          SoundPacket packet) throws Exception {
        if (!soundWrapperClass.isInstance(packet))
            throw new IllegalArgumentException("Unsupported SVC sound packet");
        SessionSecret key = (SessionSecret) outgoing.key;
        Object inner = unwrapSound.invoke(packet);
        Object wrapper = messageConstructor.newInstance(inner);
        return SvcLoopbackReceiver.serverEnvelope(
                (byte[]) writeMessage.invoke(wrapper, key.secret));
    }

    /**
     * Fails if the static SERVER value, its server or the server's closed flag shows the captured
     * objects are no longer the live voice server, for example after a restart.
     */
    private void requireCurrentServer() throws Exception {
        if (currentVoiceEvents.get(null) != voiceEvents
                || getServer.invoke(voiceEvents) != server
                || Boolean.TRUE.equals(isClosed.invoke(server)))
            throw new IllegalStateException("SVC server changed");
    }

    /**
     * Reports true (no loopback needed) for unknown or offline players, for players with no API
     * connection, and for players whose mod is installed. Only an online player with an
     * uninstalled connection yields false.
     */
    @Override
    public boolean isNative(UUID playerId) throws Exception {
        requireCurrentServer();
        Player player = owner.getServer().getPlayer(playerId);
        VoicechatConnection connection = api.getConnectionOf(playerId);
        return player == null || !player.isOnline() || connection == null
                || connection.isInstalled();
    }

    @Override
    public InetSocketAddress endpoint() throws Exception {
        requireCurrentServer();
        // The bind address comes from the voice config, then from the game server's IP; blank or
        // wildcard values fall back to 127.0.0.1.
        String bind = api.getServerConfig().getString("bind_address", "").trim();
        if (bind.isEmpty()) bind = owner.getServer().getIp().trim();
        if (bind.isEmpty() || "*".equals(bind)
                || "0.0.0.0".equals(bind) || "::".equals(bind)) bind = "127.0.0.1";
        InetAddress address = InetAddress.getByName(bind);
        // A non-loopback address is allowed only if it belongs to one of this machine's network
        // interfaces.
        if (!address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null)
            throw new IllegalStateException("SVC endpoint is not local");
        int port = ((Number) getPort.invoke(server)).intValue();
        // Values outside 1 to 65535, including 0 for an unbound port, are rejected.
        if (port <= 0 || port > 65535) throw new IllegalStateException("Invalid SVC port");
        return new InetSocketAddress(address, port);
    }

    /**
     * Returns null instead of touching a player who is native or who already has a connection, an
     * unchecked connection or a secret, so an existing session is never replaced.
     */
    @Override
    public Object createSecret(UUID playerId) throws Exception {
        requireCurrentServer();
        if (isNative(playerId) || connections.containsKey(playerId)
                || uncheckedConnections.containsKey(playerId) || secrets.containsKey(playerId))
            return null;
        Object secret = generateNewSecret.invoke(server, playerId);
        return secret == null ? null : new SessionSecret(playerId, secret);
    }

    /**
     * Needs an exact address match against the player's checked connection; unchecked connections
     * never count.
     */
    @Override
    public boolean ownsConnection(UUID playerId, SocketAddress address) throws Exception {
        Object connection = connections.get(playerId);
        return connection != null && address.equals(getConnectionAddress.invoke(connection));
    }

    /**
     * Does nothing unless every stored entry for the player still belongs to this address and key.
     * A later session from another address or with a new secret is left alone.
     */
    @Override
    public void cleanup(UUID playerId, SocketAddress address, Object key,
                        boolean preserveInstalled) throws Exception {
        SessionSecret secret = (SessionSecret) key;
        Object currentConnection = connections.get(playerId);
        Object currentUnchecked = uncheckedConnections.get(playerId);
        // With a null address, any existing connection or unchecked connection stops the cleanup.
        if (currentConnection != null && (address == null
                || !address.equals(getConnectionAddress.invoke(currentConnection)))) return;
        if (currentUnchecked != null && (address == null
                || !address.equals(getConnectionAddress.invoke(currentUnchecked)))) return;
        // Secrets are compared by identity with the object inside the SessionSecret, not by
        // equals.
        if (secrets.get(playerId) != secret.secret) return;
        // Conditional removes make a concurrent replacement abort the rest of the cleanup rather
        // than delete the newer entry.
        if (currentConnection != null && !connections.remove(playerId, currentConnection)) return;
        if (currentUnchecked != null
                && !uncheckedConnections.remove(playerId, currentUnchecked)) return;
        // Identity is checked again before remove because remove(key, value) compares with equals
        // and could match another equal secret.
        if (secrets.get(playerId) != secret.secret || !secrets.remove(playerId, secret.secret))
            return;
        // The player is not notified if the voice server changed while the maps were being edited.
        if (currentVoiceEvents.get(null) != voiceEvents
                || getServer.invoke(voiceEvents) != server) return;
        VoicechatConnection connection = api.getConnectionOf(playerId);
        if (connection == null) return;
        // Installed players asked to be preserved are reinitialized if still online. Uninstalled
        // players are marked disconnected. Installed players not preserved get only the disconnect
        // notice.
        playerDisconnected.invoke(pluginManager, playerId);
        if (preserveInstalled && connection.isInstalled()) {
            Player player = owner.getServer().getPlayer(playerId);
            if (player != null && player.isOnline())
                initializePlayer.invoke(voiceEvents, player);
        } else if (!connection.isInstalled()) {
            connection.setConnected(false);
        }
    }

    /**
     * The key must belong to playerId, so one session's secret can never sign packets for another
     * player.
     */
    @Override
    public byte[] control(Object key, UUID playerId, int type) throws Exception {
        SessionSecret secret = (SessionSecret) key;
        if (!secret.playerId.equals(playerId))
            throw new IllegalStateException("Receiver identity mismatch");
        Object packet;
        // 5 = authenticate, 9 = connection check, 8 = keep-alive
        if (type == 5)
            packet = authenticateConstructor.newInstance(playerId, secret.secret);
        else if (type == 9)
            packet = checkConstructor.newInstance();
        else if (type == 8)
            packet = keepAliveConstructor.newInstance();
        else throw new IllegalArgumentException("Invalid local control packet");
        // All three control packets are encrypted with the session secret and wrapped in a client
        // envelope carrying the player id.
        return encode(secret, packet);
    }

    /**
     * Shared by control and by the ping echo in decode.
     */
    private byte[] encode(SessionSecret secret, Object packet) throws Exception {
        Object message = messageConstructor.newInstance(packet);
        byte[] encoded = (byte[]) writeMessage.invoke(message, secret.secret);
        return SvcLoopbackReceiver.clientEnvelope(secret.playerId, encoded);
    }

    /**
     * Returns null for packet ids with no known constructor. Decryption failures and out-of-range
     * lengths are thrown.
     */
    @Override
    public SvcLoopbackReceiver.Decoded decode(Object key, byte[] packet) throws Exception {
        SessionSecret secret = (SessionSecret) key;
        byte[] payload = SvcLoopbackReceiver.serverPayload(packet);
        byte[] decrypted = (byte[]) decrypt.invoke(secret.secret, payload);
        // A decrypted payload must hold at least the type byte and may be no larger than
        // MAX_DATAGRAM.
        if (decrypted.length < 1 || decrypted.length > SvcLoopbackReceiver.MAX_DATAGRAM)
            throw new IOException("Invalid SVC packet");
        Object output = bufferConstructor.newInstance();
        try {
            bufferWrite.invoke(output, decrypted);
            // The first unsigned byte is the registry id checked in the constructor, for example 7
            // for a ping.
            int type = ((Number) bufferReadByte.invoke(output)).intValue();
            Constructor<?> packetConstructor = packetConstructors.get(type);
            if (packetConstructor == null) return null;
            Object base = packetConstructor.newInstance();
            Object innerPacket = packetReaders.get(type).invoke(base, output);
            // sound stays null for control packets such as keep-alive (id 8), so callers see only
            // the type and any echo.
            Constructor<?> wrapper = wrappers.get(type);
            SoundPacket sound = wrapper == null ? null
                    : (SoundPacket) wrapper.newInstance(innerPacket);
            // Ping packets (id 7) are echoed back to the server.
            byte[] echo = type == 7
                    ? encode(secret, innerPacket) : null;
            return new SvcLoopbackReceiver.Decoded(type, sound, echo);
        } finally {
            // Runs on every path, including the early null return and exceptions, so each buffer
            // created here is released exactly once.
            bufferRelease.invoke(output);
        }
    }

    /**
     * Pairs a secret with the player it was issued for. cleanup compares the secret object by
     * identity, so the same instance must be passed back.
     */
    private static final class SessionSecret {
        final UUID playerId;
        final Object secret;

        SessionSecret(UUID playerId, Object secret) {
            this.playerId = playerId;
            this.secret = secret;
        }
    }
}
