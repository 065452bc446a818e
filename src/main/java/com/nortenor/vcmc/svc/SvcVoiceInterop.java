/*
 * Joins SVC as a VoicechatPlugin and serves VCMC as its VoiceInterop. When SVC is starting, its
 * socket (or a new SvcUdpSocket) is wrapped in SvcOutputSocket, whose transform hook decodes each
 * outgoing packet through the loopback receiver, lets SvcProximityRanges shorten it by the
 * distance onSound remembered for that listener, and re-encodes it. onStarted creates the loopback
 * receiver, which passes SVC audio to toApp and on to DirectVoiceServer. App voice arrives as Opus
 * or PCM and is played through a per-player entity audio channel. api and receiver are volatile
 * and are null before SVC starts; connect requests made earlier are kept and applied in onStarted.
 */
package com.nortenor.vcmc.svc;

import com.nortenor.vcmc.DirectVoiceServer;
import com.nortenor.vcmc.VCMCPlugin;
import com.nortenor.vcmc.VoiceInterop;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VoicechatSocket;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.events.SoundPacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartingEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Joins VCMC to Simple Voice Chat: an SVC plugin that tells which players have the SVC mod, shapes SVC's
 * outgoing audio by the listeners' force-distance policies, hands SVC audio to app players' direct
 * sessions (through SvcLoopbackReceiver) and speaks app players' voice into SVC through entity channels.
 */
public final class SvcVoiceInterop implements VoiceInterop, VoicechatPlugin {
    private final VCMCPlugin plugin;
    private final SvcProximityRanges ranges = new SvcProximityRanges();
    /**
     * Players who asked for VCMC; kept while receiver is null so that onStarted can reconcile with
     * them.
     */
    private final Set<UUID> requested = ConcurrentHashMap.newKeySet();
    private final Map<UUID, EntityAudioChannel> channels = new ConcurrentHashMap<>();
    /**
     * Last accepted PCM sequence per player, used to drop repeated or older frames.
     */
    private final Map<UUID, Integer> pcmSequences = new ConcurrentHashMap<>();
    private volatile VoicechatServerApi api;
    private volatile SvcLoopbackReceiver receiver;
    /**
     * Time of the last ranges.expire call; starts at 0, so the first sound event expires at once.
     */
    private volatile long lastExpiry;
    /**
     * A plain HashMap, touched only inside synchronized(this) blocks.
     */
    private final Map<UUID, OpusEncoder> encoders = new HashMap<>();

    private SvcVoiceInterop(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers with SVC's BukkitVoicechatService; VoiceInterop.NONE when the service is not there. */
    public static VoiceInterop register(VCMCPlugin plugin) {
        BukkitVoicechatService service = plugin.getServer().getServicesManager().load(BukkitVoicechatService.class);
        if (service == null) return VoiceInterop.NONE;
        SvcVoiceInterop interop = new SvcVoiceInterop(plugin);
        service.registerPlugin(interop);
        return interop;
    }

    @Override
    public String getPluginId() {
        return "vcmc";
    }

    @Override
    public void initialize(VoicechatApi voicechat) {
        // Set only for the server-side API; onStarted overwrites it with the event's instance.
        if (voicechat instanceof VoicechatServerApi server) api = server;
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartingEvent.class, this::onStarting);
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onStarted);
        registration.registerEvent(EntitySoundPacketEvent.class, this::onSound);
        registration.registerEvent(LocationalSoundPacketEvent.class, this::onSound);
        // refreshAll runs on the server's main thread through the scheduler, not on the thread
        // that fires SVC's event.
        registration.registerEvent(PlayerStateChangedEvent.class, event -> plugin.getServer().getScheduler().runTask(plugin,
                () -> plugin.getPlayerManager().refreshAll()));
    }

    private void onStarting(VoicechatServerStartingEvent event) {
        VoicechatSocket socket = event.getSocketImplementation();
        event.setSocketImplementation(new SvcOutputSocket(socket == null ? new SvcUdpSocket() : socket, this::transform));
    }

    /** SVC audio on its way out: re-encoded with a shorter distance when the listener's policy asks for it. */
    private byte[] transform(byte[] packet, SocketAddress recipient) throws Exception {
        // receiver is read once, so close nulling it mid-call cannot split the decode and encode
        // between instances.
        SvcLoopbackReceiver current = receiver;
        SvcLoopbackReceiver.OutgoingAudio audio = current == null ? null : current.decodeOutgoing(recipient, packet);
        if (audio == null) return packet;
        SoundPacket adjusted = ranges.apply(audio.receiverId, audio.packet);
        // ranges.apply returns the same instance when nothing changes; the identity check then
        // sends the original bytes without re-encoding.
        return adjusted == audio.packet ? packet : current.encodeOutgoing(audio, adjusted);
    }

    private void onStarted(VoicechatServerStartedEvent event) {
        api = event.getVoicechat();
        receiver = SvcLoopbackReceiver.create(plugin, api, this::toApp);
        // A copy of requested is passed, so later connects and disconnects do not change the set
        // during reconcile.
        if (receiver != null) receiver.reconcile(new HashSet<>(requested));
    }

    /** SVC audio for an app player: into the player's direct session. */
    private void toApp(UUID listener, SoundPacket sound) {
        DirectVoiceServer direct = plugin.getDirectVoiceServer();
        // With no direct voice server the frame is dropped.
        if (direct != null) direct.sendExternalFrame(listener, sound.getSender(), sound.getOpusEncodedData());
    }

    /** Remembers, per listener, the force-distance policy the packet's range must keep to; drops stale ones once a second. */
    private void onSound(SoundPacketEvent<?> event) {
        long now = System.currentTimeMillis();
        // Example: with lastExpiry at 10000, an event at 10500 skips expiry and one at 11000 runs
        // it.
        if (now - lastExpiry >= 1000L) {
            lastExpiry = now;
            ranges.expire();
        }
        VoicechatConnection to = event.getReceiverConnection();
        if (to == null || to.getPlayer() == null) return;
        UUID listener = to.getPlayer().getUuid();
        Player player = plugin.getServer().getPlayer(listener);
        // An offline player or one without a policy gives null, which is remembered as no limit
        // with a distance of 0f.
        Double distance = player == null ? null : plugin.getVoicePolicyManager().getListenerDistance(player.getName());
        ranges.remember(listener, event.getPacket(), distance != null, distance == null ? 0f : distance.floatValue());
    }

    SvcProximityRanges ranges() {
        return ranges;
    }

    private VoicechatConnection connection(UUID uuid) {
        VoicechatServerApi current = api;
        return current == null ? null : current.getConnectionOf(uuid);
    }

    @Override
    public boolean isAvailable() {
        return api != null;
    }

    @Override
    public boolean isExternalClient(UUID uuid) {
        VoicechatConnection connection = connection(uuid);
        return connection != null && connection.isInstalled();
    }

    @Override
    public boolean usesExternalUi(UUID uuid) {
        return isExternalClient(uuid);
    }

    @Override
    public boolean isExternalDeafened(UUID uuid) {
        VoicechatConnection connection = connection(uuid);
        return connection != null && connection.isDisabled();
    }

    /** SVC does not report a voice level. */
    @Override
    public int getVoiceLevel(UUID uuid) {
        return 0;
    }

    @Override
    public boolean connectVcmc(UUID uuid) {
        requested.add(uuid);
        SvcLoopbackReceiver current = receiver;
        // Before SVC has started this returns false, but the player stays in requested and is
        // reconciled in onStarted.
        if (current == null) return false;
        current.reconcile(new HashSet<>(requested));
        return true;
    }

    @Override
    public void disconnectVcmc(UUID uuid) {
        requested.remove(uuid);
        // Dropping the sequence means a later connect accepts any starting sequence.
        channels.remove(uuid);
        pcmSequences.remove(uuid);
        synchronized (this) {
            OpusEncoder encoder = encoders.remove(uuid);
            if (encoder != null) encoder.close();
        }
        SvcLoopbackReceiver current = receiver;
        if (current != null) current.remove(uuid);
    }

    private EntityAudioChannel channel(UUID uuid) {
        VoicechatServerApi current = api;
        Player player = plugin.getServer().getPlayer(uuid);
        if (current == null || player == null) return null;
        // One channel per player, made from the player's entity on first use and removed only by
        // disconnectVcmc.
        return channels.computeIfAbsent(uuid, id -> current.createEntityAudioChannel(id, current.fromEntity(player)));
    }

    /** An app player's Opus frame, spoken by the player's entity in SVC. */
    @Override
    public boolean acceptVcmcOpus(UUID uuid, byte[] frame) {
        EntityAudioChannel channel = channel(uuid);
        // channel is null when SVC has not started or the player is offline.
        if (channel == null || frame == null || frame.length == 0) return false;
        channel.send(frame);
        return true;
    }

    @Override
    public void finishVcmcSpeech(UUID uuid) {
        EntityAudioChannel channel = channels.get(uuid);
        // Only flushes an existing channel; it never creates one.
        if (channel != null) channel.flush();
    }

    /** 20 ms of PCM at any supported rate, mono or stereo: to 48 kHz mono, encoded by SVC with the speaker's own encoder, spoken; older sequences dropped. */
    @Override
    public boolean acceptVcmcPcm(UUID uuid, short[] pcm, int channelCount, int sequence) {
        if (pcm == null || channelCount < 1 || api == null) return false;
        Integer last = pcmSequences.get(uuid);
        // Example: after sequence 7, frames 7 and 5 are rejected and 8 is accepted.
        if (last != null && sequence <= last) return false;
        // The second argument is the sample rate from 20 ms frames: 1920 stereo samples give 1920
        // / 2 * 50 = 48000 Hz, and 320 mono give 16000 Hz.
        short[] normalized = SvcPcmNormalizer.normalize(pcm, pcm.length / channelCount * 50, channelCount);
        if (normalized == null) return false;
        // Recorded only after normalization succeeds, so a rejected frame does not advance the
        // sequence.
        pcmSequences.put(uuid, sequence);
        byte[] opus;
        synchronized (this) {
            // The encoder is created lazily per player and reused, under the same lock that
            // disconnectVcmc and close use.
            opus = encoders.computeIfAbsent(uuid, id -> api.createEncoder()).encode(normalized);
        }
        return acceptVcmcOpus(uuid, opus);
    }

    @Override
    public void close() {
        SvcLoopbackReceiver current = receiver;
        // receiver is nulled before closing, so transform and connectVcmc no longer reach it.
        receiver = null;
        if (current != null) current.close();
        ranges.clear();
        synchronized (this) {
            encoders.values().forEach(OpusEncoder::close);
            encoders.clear();
        }
    }
}
