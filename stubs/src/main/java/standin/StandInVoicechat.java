// Stand-in for Simple Voice Chat (a whole mod, not rebuilt): the "voicechat" plugin, its service for
// registering plugins, events, connections (with or without the mod installed), entity audio channels
// that record and print what they are sent, a PCM "encoder" (16-bit big-endian), and a UDP socket it opens on start.
package standin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VoicechatSocket;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.config.ConfigAccessor;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartingEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;

public final class StandInVoicechat implements BukkitVoicechatService, VoicechatServerApi, EventRegistration {
    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    /** What entity audio channels were sent: "<entity uuid> <bytes>" and "<entity uuid> flush". */
    public final List<String> channelAudio = new CopyOnWriteArrayList<>();
    private volatile VoicechatSocket socket;

    private record Handler(Class<?> type, Consumer<Object> consumer, int priority) {
    }

    private StandInVoicechat(StandInServer server) {
        this.server = server;
    }

    /** Puts the voicechat plugin (2.6.0) and its service on the server. */
    public static StandInVoicechat install(StandInServer server) {
        StandInVoicechat voicechat = new StandInVoicechat(server);
        StandInPlugin plugin = new StandInPlugin(server, "voicechat", "2.6.0");
        server.addPlugin(plugin);
        server.register(BukkitVoicechatService.class, voicechat, plugin, ServicePriority.Normal);
        return voicechat;
    }

    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(this);
        System.out.println("[voicechat] Registered plugin " + plugin.getPluginId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority) {
        handlers.add(new Handler(eventClass, event -> onEvent.accept((T) event), priority));
    }

    private void fire(Event event) {
        List<Handler> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparingInt(Handler::priority).reversed());
        for (Handler handler : ordered) if (handler.type().isInstance(event)) handler.consumer().accept(event);
    }

    /** The voice server starts, as when the Minecraft server has started: a socket is chosen and opened. */
    public void start() throws Exception {
        VoicechatSocket[] chosen = {null};
        fire(new VoicechatServerStartingEvent() {
            public void setSocketImplementation(VoicechatSocket implementation) {
                chosen[0] = implementation;
            }

            public VoicechatSocket getSocketImplementation() {
                return chosen[0];
            }

            public VoicechatServerApi getVoicechat() {
                return StandInVoicechat.this;
            }
        });
        socket = chosen[0];
        // When no plugin sets a socket, nothing is opened in this stub, while the mod opens its
        // own UDP socket; a chosen socket is opened on port 0, so the system picks a free port
        // instead of a configured one.
        if (socket != null) {
            socket.open(0, "127.0.0.1");
            System.out.println("[voicechat] Voice server on UDP port " + socket.getLocalPort());
        }
        fire((VoicechatServerStartedEvent) () -> StandInVoicechat.this);
    }

    /** The socket in use after start, or null when voice chat's default one would be. */
    public VoicechatSocket socket() {
        return socket;
    }

    private final class Connection implements VoicechatConnection, ServerPlayer {
        final UUID uuid;
        final boolean installed;
        volatile boolean disabled;
        volatile boolean connected;

        Connection(UUID uuid, boolean installed) {
            this.uuid = uuid;
            this.installed = installed;
        }

        public ServerPlayer getPlayer() {
            return this;
        }

        public boolean isInstalled() {
            return installed;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        public UUID getUuid() {
            return uuid;
        }

        public Object getEntity() {
            return server.getPlayer(uuid);
        }
    }

    /** A player joining with the voice chat mod installed. */
    public StandInPlayer joinWithMod(String name) {
        StandInPlayer player = server.prepare(name);
        connections.put(player.getUniqueId(), new Connection(player.getUniqueId(), true));
        return server.join(name);
    }

    /** The player turns voice chat off (or on) in the mod: the player's state changes. */
    public void setDisabled(Player player, boolean disabled) {
        ((Connection) getConnectionOf(player.getUniqueId())).disabled = disabled;
        fire((PlayerStateChangedEvent) () -> this);
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        if (server.getPlayer(playerUuid) == null) return null;
        return connections.computeIfAbsent(playerUuid, uuid -> new Connection(uuid, false));
    }

    @Override
    public ConfigAccessor getServerConfig() {
        return new ConfigAccessor() {
            public String getString(String key, String def) {
                // Only bind_address and keep_alive give values in this stub; any other key returns
                // the caller's default, where the mod reads its server config.
                return "bind_address".equals(key) ? "127.0.0.1" : def;
            }

            public int getInt(String key, int def) {
                return "keep_alive".equals(key) ? 1000 : def;
            }
        };
    }

    @Override
    public Entity fromEntity(Object entity) {
        Player player = (Player) entity;
        return (ServerPlayer) getConnectionOf(player.getUniqueId());
    }

    @Override
    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        return new EntityAudioChannel() {
            public void send(byte[] opusData) {
                // Nothing reaches any player: sends and flushes are only recorded in channelAudio
                // and printed, and the channel id is ignored.
                record(entity.getUuid() + " " + opusData.length);
            }

            public void flush() {
                record(entity.getUuid() + " flush");
            }
        };
    }

    private void record(String audio) {
        channelAudio.add(audio);
        System.out.println("[voicechat] entity channel " + audio);
    }

    @Override
    public OpusEncoder createEncoder() {
        return new OpusEncoder() {
            public byte[] encode(short[] rawAudio) {
                // No Opus compression happens: each sample becomes two big-endian bytes, so a
                // 960-sample frame gives 1920 bytes instead of a small Opus packet.
                ByteBuffer bytes = ByteBuffer.allocate(rawAudio.length * 2);
                for (short sample : rawAudio) bytes.putShort(sample);
                return bytes.array();
            }

            public void close() {
            }
        };
    }

    /** Voice chat is about to send the sender's voice to the receiver; returns the event's packet. */
    public EntitySoundPacket sendEntitySound(UUID sender, UUID receiver, long sequence, float distance) {
        // The payload is always the same three bytes in this stub, not the sender's encoded voice.
        EntitySoundPacket packet = new Sound.Entity(sender, sequence, new byte[]{1, 2, 3}, distance);
        VoicechatConnection to = getConnectionOf(receiver);
        VoicechatConnection from = getConnectionOf(sender);
        fire(new EntitySoundPacketEvent() {
            public EntitySoundPacket getPacket() {
                return packet;
            }

            public VoicechatConnection getReceiverConnection() {
                return to;
            }

            public VoicechatConnection getSenderConnection() {
                return from;
            }

            public VoicechatServerApi getVoicechat() {
                return StandInVoicechat.this;
            }
        });
        return packet;
    }

    /** Sound packets: entity and locational, each convertible into the other with a new distance. */
    abstract static class Sound {
        final UUID sender;
        final long sequence;
        final byte[] data;
        final float distance;

        Sound(UUID sender, long sequence, byte[] data, float distance) {
            this.sender = sender;
            this.sequence = sequence;
            this.data = data;
            this.distance = distance;
        }

        public UUID getChannelId() {
            return sender;
        }

        public UUID getSender() {
            return sender;
        }

        public byte[] getOpusEncodedData() {
            return data;
        }

        public long getSequenceNumber() {
            return sequence;
        }

        public float getDistance() {
            return distance;
        }

        public EntitySoundPacket.Builder<?> entitySoundPacketBuilder() {
            return new EntityBuilder(this);
        }

        public LocationalSoundPacket.Builder<?> locationalSoundPacketBuilder() {
            return new LocationalBuilder(this);
        }

        static final class Entity extends Sound implements EntitySoundPacket {
            Entity(UUID sender, long sequence, byte[] data, float distance) {
                super(sender, sequence, data, distance);
            }
        }

        static final class Locational extends Sound implements LocationalSoundPacket {
            Locational(UUID sender, long sequence, byte[] data, float distance) {
                super(sender, sequence, data, distance);
            }
        }
    }

    static final class EntityBuilder implements EntitySoundPacket.Builder<EntityBuilder> {
        private final Sound from;
        private float distance;

        EntityBuilder(Sound from) {
            this.from = from;
            this.distance = from.distance;
        }

        public EntityBuilder distance(float distance) {
            this.distance = distance;
            return this;
        }

        public EntitySoundPacket build() {
            return new Sound.Entity(from.sender, from.sequence, from.data, distance);
        }
    }

    static final class LocationalBuilder implements LocationalSoundPacket.Builder<LocationalBuilder> {
        private final Sound from;
        private float distance;

        LocationalBuilder(Sound from) {
            this.from = from;
            this.distance = from.distance;
        }

        public LocationalBuilder distance(float distance) {
            this.distance = distance;
            return this;
        }

        public LocationalSoundPacket build() {
            return new Sound.Locational(from.sender, from.sequence, from.data, distance);
        }
    }
}
