/*
 * Builds a JSON snapshot of online players on each scheduler tick and sends it off the main thread
 * to the relay's coords endpoint for the current room. run walks the online players once. It sorts
 * them into connected and pending lists and gathers per-player metadata, changed positions and
 * queued mute/deafen signals. It then wraps these with room settings, speech acknowledgements, the
 * effects catalog, drained verifications and config requests. run sets the pending flag just
 * before handing the body to RelaySyncRequest, and returns early while it is set. handleSpeechAcks
 * queues speech tokens for acknowledgement in later payloads and publishes each new transcript
 * once.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Sincroniza el estado de jugadores con el relay remoto.
 */
public class CoordTask extends BukkitRunnable {
	final VCMCPlugin plugin;
	final PlayerManager playerManager;
	private String roomId;
	/**
	 * Set just before a request is scheduled. While it is true, run builds nothing, so the next
	 * payload waits until something clears the flag again.
	 */
	final AtomicBoolean pending = new AtomicBoolean(false);
	/**
	 * Time of the last periodic broadcast, compared against a 5000 ms interval in run.
	 */
	private volatile long lastBroadcastMillis = 0L;
	final AtomicInteger revisionCounter = new AtomicInteger(0);
	/**
	 * Speech tokens to report in speechToTextAcks. It is a concurrent set, so adding and copying
	 * need no outside lock.
	 */
	final Set<String> speechAcks = ConcurrentHashMap.newKeySet();
	/**
	 * Maps each token to the time it was first seen in milliseconds. handleSpeechAcks uses it to
	 * publish a transcript only once within 60 seconds, and keeps at most 512 entries.
	 */
	private final Map<String, Long> recentAcks = new ConcurrentHashMap<>();

	public CoordTask(VCMCPlugin plugin, PlayerManager playerManager, String roomId) {
		this.plugin = plugin;
		this.playerManager = playerManager;
		this.roomId = roomId;
	}

	/**
	 * Ejecuta un ciclo de construcción del payload y envío asíncrono.
	 */
	@Override
	public void run() {
		// Si hay petición en curso, no lanzar otra.
		if(pending.get() || roomId==null || roomId.isEmpty()) return;
			long now = System.currentTimeMillis();
			// Example: a last broadcast at 10000 and now at 14999 gives 4999, so no broadcast. At
			// 15000 it fires and the timestamp moves forward, so unchanged positions are resent.
			boolean broadcast = (now - lastBroadcastMillis) >= 5000;
			if(broadcast) lastBroadcastMillis = now;

			List<String> alive = new ArrayList<>();
		List<String> pendingPlayers = new ArrayList<>();
		List<JsonObject> moved = new ArrayList<>();
		List<JsonObject> forceMutes = new ArrayList<>();
		List<JsonObject> selfMutes = new ArrayList<>();
		List<JsonObject> forceDeafens = new ArrayList<>();
		List<JsonObject> selfDeafens = new ArrayList<>();
		List<String> voiceInteropPlayers = new ArrayList<>();
		List<String> directExternalVoicePlayers = new ArrayList<>();

		// meta sólo incluye entradas “no default”.
		JsonObject meta = new JsonObject();
		SfxCatalog.SfxSnapshot catalog = plugin.getSfxManager().snapshot();
			VoiceInterop voiceInterop = plugin.getVoiceInterop();

			for(Player p:plugin.getServer().getOnlinePlayers()){
				String key = PlayerManager.normalizeName(p.getName());
				ConnectionData d = playerManager.getConnectionData(key);
				// A player on an external voice client counts as connected even when its
				// ConnectionData state is not CONNECTED.
				boolean svcUnified = voiceInterop != null && voiceInterop.isExternalClient(p.getUniqueId());
				// Players whose audio goes through the server are listed in externalVoicePlayers.
				// Only those also on an external client go into svcClientPlayers.
				if(voiceInterop != null && voiceInterop.usesServerAudio(p.getUniqueId())) {
					directExternalVoicePlayers.add(key);
					if(svcUnified) voiceInteropPlayers.add(key);
				}
				// Group sync runs before the connection check, so pending players are synced too.
				if(plugin.settingGroups) plugin.getGroupManager().syncPlayer(p);
				// Pending players get no metadata, position or mute/deafen entries, and their emit
				// counters stay untouched until they count as connected.
				if(d.state!=ConnectionData.ConnectionState.CONNECTED && !svcUnified) {
					pendingPlayers.add(key);
					continue;
				}
				alive.add(key);
				JsonObject playerMeta = new JsonObject();
				boolean hasMeta = false;
				if(plugin.settingGroups) {
					Integer group = plugin.getGroupManager().getPlayerGroup(key);
					if(group != null) {
						playerMeta.addProperty("group", group);
						hasMeta = true;
					}
				}
				if(!plugin.settingHearSpectators && p.getGameMode() == GameMode.SPECTATOR) {
					playerMeta.addProperty("spectator", true);
					hasMeta = true;
				}
				if(plugin.isMegaphone(key)) {
					playerMeta.addProperty("megaphone", true);
					hasMeta = true;
				}
				String sfxName = plugin.getSfxManager().getPlayerSfx(key);
				int builtInSfx = plugin.getSfxManager().getBuiltInSfxId(sfxName);
				Integer customSfx = catalog.customIds.get(sfxName);
				// Only built-in ids 1 to 4 are sent. A name can give both a built-in and a custom
				// id, and then both properties are added.
				if(builtInSfx >= 1 && builtInSfx <= 4) {
					playerMeta.addProperty("sfx", builtInSfx);
					hasMeta = true;
				}
				if(customSfx != null && customSfx >= SfxManager.FIRST_CUSTOM_ID && customSfx <= SfxManager.LAST_CUSTOM_ID) {
					playerMeta.addProperty("customSfx", customSfx);
					hasMeta = true;
				}
				// Players with only default settings are left out of meta entirely.
				if(hasMeta) meta.add(key, playerMeta);

				World world = p.getWorld();

				// Codificación compacta de la dimensión.
				int worldSlot = 0;
				switch(world.getEnvironment()) {
					case THE_END: worldSlot = 1; break;
					case NETHER: worldSlot = 2; break;
					default: break;
				}

				// Floors: coordenadas de bloque.
				String dimensionId = dimensionKey(world);
				// Math.floor gives the block coordinate for negative values too. For example, -0.5
				// becomes -1, while a plain int cast would give 0.
				int x = (int)Math.floor(p.getLocation().getX());
				int y = (int)Math.floor(p.getLocation().getY());
				int z = (int)Math.floor(p.getLocation().getZ());
				float yaw = p.getLocation().getYaw();
				// IEEEremainder wraps the difference into -180..180. So a yaw of 359.5 against a
				// last value of 0.2 gives -0.7, which is below 1 degree and does not count as
				// rotated.
				boolean rotated = plugin.settingSpatialAudio
					&& (Float.isNaN(d.lastYaw) || Math.abs(Math.IEEEremainder(yaw - d.lastYaw, 360d)) >= 1f);

				// Sólo enviar update cuando cambió posición/mundo/orientación o cada broadcast periódico.
				if(broadcast || rotated || x!=d.lastX || y!=d.lastY || z!=d.lastZ || worldSlot!=d.lastWorldSlot || !dimensionId.equals(d.lastDimensionId)) {
					JsonObject pos = new JsonObject();
					pos.addProperty("name", key);
					pos.addProperty("x", x);
					pos.addProperty("y", y);
					pos.addProperty("z", z);
					pos.addProperty("dim", worldSlot);
					pos.addProperty("dimensionId", dimensionId);
					if(plugin.settingSpatialAudio) pos.addProperty("yaw", yaw);
					moved.add(pos);
					d.lastX=x;
					d.lastY=y;
					d.lastZ=z;
					d.lastWorldSlot=worldSlot;
					d.lastDimensionId=dimensionId;
					d.lastYaw=plugin.settingSpatialAudio ? yaw : Float.NaN;
				}

				// Campos de control se “consumen” al emitirse.
				if(d.forcedMuteEmits>0) {
					JsonObject item = new JsonObject();
					item.addProperty("name", key);
					item.addProperty("muted", d.forcedMute);
					forceMutes.add(item);
					d.forcedMuteEmits--;
				}
				if(d.selfMuteEmits>0) {
					JsonObject item = new JsonObject();
					item.addProperty("name", key);
					item.addProperty("muted", d.selfMuted);
					selfMutes.add(item);
					d.selfMuteEmits--;
				}
				// An active forced deafen is resent on every tick. The counter only adds ticks,
				// which is how a false value still gets emitted.
				if(d.forcedDeafen || d.forcedDeafenEmits>0) {
					JsonObject item = new JsonObject();
					item.addProperty("name", key);
					item.addProperty("deafened", d.forcedDeafen);
					forceDeafens.add(item);
					if(d.forcedDeafenEmits>0) d.forcedDeafenEmits--;
				}
				if(d.selfDeafenEmits>0) {
					JsonObject item = new JsonObject();
					item.addProperty("name", key);
					item.addProperty("deafened", d.selfDeafened);
					selfDeafens.add(item);
					d.selfDeafenEmits--;
				}
			}

		JsonObject root = new JsonObject();
		JsonArray alivePlayers = new JsonArray();
		for(String n:alive) alivePlayers.add(n);
		root.add("alive", alivePlayers);
		JsonArray pendingArray = new JsonArray();
		for(String n:pendingPlayers) pendingArray.add(n);
		root.add("pendingPlayers", pendingArray);
		JsonArray externalVoicePlayers = new JsonArray();
		for(String n:directExternalVoicePlayers) externalVoicePlayers.add(n);
		root.add("externalVoicePlayers", externalVoicePlayers);
		JsonArray svcClientPlayers = new JsonArray();
		for(String n:voiceInteropPlayers) svcClientPlayers.add(n);
		root.add("svcClientPlayers", svcClientPlayers);
		AudioNodeConfig directNode = plugin.getAudioNodeAdvertisement();
		if(directNode != null) root.add("audioNode", directNode.toJson());
		DirectVoiceServer directVoiceServer = plugin.getDirectVoiceServer();
		if(directVoiceServer != null) {
			JsonArray directVoiceOffers = directVoiceServer.getOffers();
			// Offers are attached only when the server has at least one.
			if(directVoiceOffers.size() > 0) root.add("directVoiceOffers", directVoiceOffers);
		}
		JsonArray movedPlayers = new JsonArray();
		for(JsonObject item:moved) movedPlayers.add(item);
		root.add("moved", movedPlayers);
		// alive, pendingPlayers and moved are always present even when empty, but these four
		// control arrays are omitted when empty.
		if(!forceMutes.isEmpty()) {
			JsonArray array = new JsonArray();
			for(JsonObject item:forceMutes) array.add(item);
			root.add("forceMutes", array);
		}
		if(!selfMutes.isEmpty()) {
			JsonArray array = new JsonArray();
			for(JsonObject item:selfMutes) array.add(item);
			root.add("selfMutes", array);
		}
		if(!forceDeafens.isEmpty()) {
			JsonArray array = new JsonArray();
			for(JsonObject item:forceDeafens) array.add(item);
			root.add("forceDeafens", array);
		}
		if(!selfDeafens.isEmpty()) {
			JsonArray array = new JsonArray();
			for(JsonObject item:selfDeafens) array.add(item);
			root.add("selfDeafens", array);
		}

			// Ajustes globales de la sala.
			root.add("roomSettings", roomSettings(plugin));
			// Copies the set so the tokens in the body match the list later given to the request.
			// At most 100 are taken, in the set's iteration order.
			List<String> acknowledged = new ArrayList<>(speechAcks);
			if(acknowledged.size() > 100) acknowledged = new ArrayList<>(acknowledged.subList(0, 100));
			if(!acknowledged.isEmpty()) {
				JsonArray ackArray = new JsonArray();
				for(String token : acknowledged) ackArray.add(token);
				root.add("speechToTextAcks", ackArray);
			}
			boolean sendCatalog = plugin.getSfxManager().isCatalogDirty();
			// The revision is sent on every tick. The full catalog is sent only when it is marked
			// dirty, as a deep copy so the payload does not share the snapshot's array.
			root.addProperty("sfxCatalogRevision", String.valueOf(plugin.getSfxManager().getRevision()));
			if(sendCatalog) {
				JsonObject catalogJson = new JsonObject();
				catalogJson.addProperty("revision", String.valueOf(plugin.getSfxManager().getRevision()));
				catalogJson.add("effects", catalog.effects.deepCopy());
				root.add("sfxCatalog", catalogJson);
			}
			root.add("meta", meta);

		// The drained list goes both into the body and to RelaySyncRequest.
		List<VCMCPlugin.Verification> verifications = plugin.drainVerifications();
			if(!verifications.isEmpty()) {
				JsonArray verificationArray = new JsonArray();
				for(VCMCPlugin.Verification verification : verifications) {
					JsonObject item = new JsonObject();
					item.addProperty("name", verification.name);
					item.addProperty("code", verification.code);
					verificationArray.add(item);
				}
				root.add("verifications", verificationArray);
			}

			// Jugadores con UI externa (voz directa o interop) no necesitan config de la app.
			Set<String> uiPlayers = new HashSet<>();
			DirectVoiceServer directForConfig = plugin.getDirectVoiceServer();
			if(directForConfig != null) {
				for(Player p:plugin.getServer().getOnlinePlayers()){
					if(directForConfig.hasDirectClient(p)) uiPlayers.add(PlayerManager.normalizeName(p.getName()));
				}
			}
			if(voiceInterop != null && voiceInterop.isAvailable()) {
				for(Player p:plugin.getServer().getOnlinePlayers()){
					if(voiceInterop.usesExternalUi(p.getUniqueId())) uiPlayers.add(PlayerManager.normalizeName(p.getName()));
				}
			}
			List<String> needConfig = new ArrayList<>();
			// Only connected players are checked, so pending players are never asked for config.
			for(String name:alive) {
				if(uiPlayers.contains(name)) continue;
				if(!plugin.hasPlayerConfig(name)) needConfig.add(name);
			}
			if(!needConfig.isEmpty()) {
				JsonArray need = new JsonArray();
				for(String name:needConfig) need.add(name);
				root.add("needConfig", need);
				// Names are logged only for 10 players or fewer; larger batches log just the
				// count.
				plugin.getLogger().info("[VCMC][cfg] pidiendo config de la app para "+needConfig.size()+" jugador(es)" + (needConfig.size()<=10?": "+needConfig:""));
			}

			final String body = root.toString();
				final String uri = plugin.getRelayUrl() + "/coords/" + roomId;
				final String roomToken = plugin.getCurrentRoomToken();
				// The flag is set before scheduling, so the next tick returns early even if the
				// async task has not started yet.
				pending.set(true);
				// El envío siempre ocurre async.
				plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new RelaySyncRequest(this, uri, roomToken, body, acknowledged, sendCatalog, verifications));
						return;
	}

	/**
	 * Ajustes globales de la sala (roomSettings), también para los clientes de voz directa.
	 */
	static JsonObject roomSettings(VCMCPlugin plugin) {
		// Also used outside run, so it reads only plugin settings and holds no task state.
		JsonObject settings = new JsonObject();
		settings.addProperty("groups", plugin.settingGroups);
		settings.addProperty("hearSpectators", plugin.settingHearSpectators);
		settings.addProperty("requireAuth", true);
		settings.addProperty("spatialAudio", plugin.settingSpatialAudio);
		settings.addProperty("forceGlobalAudioSettings", plugin.settingForceGlobalAudioSettings);
		settings.addProperty("globalAudioRadius", plugin.settingGlobalAudioRadius);
		settings.addProperty("globalSpatialIntensity", plugin.settingGlobalSpatialIntensity);
		settings.addProperty("globalMonoAudio", plugin.settingGlobalMonoAudio);
		settings.addProperty("speechToText", plugin.settingSpeechToText);
		settings.addProperty("speechToTextMode", plugin.settingSpeechToTextMode);
		settings.addProperty("speechToTextDirectChat", false);
		settings.addProperty("allowRecording", plugin.settingAllowRecording);
		settings.addProperty("allowDirectoryHandoff", plugin.settingAllowDirectoryHandoff);
		// The distance is clamped to 4..256. It is the global radius when global audio is forced,
		// otherwise the config value (48 when the key is absent). For example, 300 becomes 256 and
		// 2 becomes 4.
		settings.addProperty("maxVoiceDistance", Math.max(4d, Math.min(256d, plugin.settingForceGlobalAudioSettings ? plugin.settingGlobalAudioRadius : plugin.getConfig().getDouble("direct-voice.max-distance", 48d))));
		JsonArray globalGroups = new JsonArray();
		JsonArray outsideProximityGroups = new JsonArray();
		// Both group arrays stay empty when groups are disabled.
		if(plugin.settingGroups) {
			for(Integer group : plugin.getGroupManager().getGlobalVoiceGroups()) globalGroups.add(group);
			for(Integer group : plugin.getGroupManager().getProximityGroups()) outsideProximityGroups.add(group);
		}
		settings.add("globalVoiceGroups", globalGroups);
		settings.add("outsideProximityGroups", outsideProximityGroups);
		settings.add("forceSfuGroups", new JsonArray());
		settings.addProperty("megaphoneMode", plugin.settingMegaphoneMode);
		settings.add("playerVoicePolicies", plugin.getVoicePolicyManager() == null ? new JsonObject() : plugin.getVoicePolicyManager().toJson());
		return settings;
	}

	private static String dimensionKey(World world) {
		// Lowercases the namespaced world key and maps minecraft:the_nether to minecraft:nether;
		// other keys pass through unchanged.
		String key = world.getKey().toString().toLowerCase(Locale.ROOT);
		return "minecraft:the_nether".equals(key) ? "minecraft:nether" : key;
	}

	void handleSpeechAcks(List<SpeechEvent> syncEvents) {
		long nowMillis = System.currentTimeMillis();
		// Entries older than 60 seconds are dropped first, so a token seen again after that window
		// is published again.
		recentAcks.entrySet().removeIf(entry -> nowMillis - entry.getValue() > 60_000L);
		for(SpeechEvent event : syncEvents) {
			// The token is queued for acknowledgement before the duplicate check, so a repeated
			// event is still acknowledged even though its transcript is skipped.
			speechAcks.add(event.token);
			if(recentAcks.putIfAbsent(event.token, nowMillis) != null) continue;
			String speaker = PlayerManager.normalizeName(event.speaker);
			Player player = null;
			// Buscar el jugador en línea por nombre normalizado.
			for(Player online : plugin.getServer().getOnlinePlayers()) {
				if(PlayerManager.normalizeName(online.getName()).equals(speaker)) {
					player = online;
					break;
				}
			}
			if(player != null && player.isOnline()) {
				// Control characters and the section sign become spaces, then runs of whitespace
				// collapse and the ends are trimmed. For example, "hi§c<tab>there" becomes "hi c
				// there". A transcript that is all whitespace ends up empty and is not published.
				String normalized = event.transcript.replaceAll("[\\p{Cc}\u00a7]", " ").replaceAll("\\s+", " ").trim();
				if(!normalized.isEmpty()) plugin.publishSpeechToText(player, normalized, event.token);
			}
		}
		// Above 512 entries, the oldest by timestamp are removed. For example, 520 entries loses
		// the 8 oldest.
		if(recentAcks.size() <= 512) return;
		List<Map.Entry<String,Long>> entries = new ArrayList<>(recentAcks.entrySet());
		entries.sort(Comparator.comparingLong(Map.Entry::getValue));
		for(int i=0; i<entries.size()-512; i++) recentAcks.remove(entries.get(i).getKey());
	}

	/**
	 * One speech result: the token is used for acknowledgement and de-duplication, and the speaker
	 * name is normalized before the player lookup.
	 */
	static final class SpeechEvent {
		final String token;
		final String speaker;
		final String transcript;

		SpeechEvent(String token, String speaker, String transcript) {
			this.token = token;
			this.speaker = speaker;
			this.transcript = transcript;
		}
	}
}
