/*
 * Plugin entry point that wires the voice features together and holds the state they share.
 * onEnable fixes an order: config and room identity, settings, translations, the group, player,
 * policy and effect managers, commands and listeners, the optional direct voice server,
 * PlaceholderAPI, Bedrock and audio node parts, the Simple Voice Chat bridge, and last an
 * asynchronous RoomStartup for the room. The public setting fields are the live settings that
 * menus read and change, written back by saveSettings. Per-player configs and megaphones are keyed
 * by normalized player name in concurrent collections.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import com.nortenor.vcmc.svc.SvcVoiceInterop;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * VCMC: links players to the VCMC voice app through the relay.
 */
public class VCMCPlugin extends JavaPlugin {

    /**
     * Live settings, filled by loadSettings and written by saveSettings; the menus read them by
     * position in JavaMenu.SETTINGS, so a new menu setting needs a field here, entries in both
     * methods, and matching places in SETTINGS, settingValues and applySettings.
     */
    public boolean settingShowIcons;
    public boolean settingShowTabIcons;
    public boolean settingShowTitles;
    public boolean settingNametagMicOnlyWhileSpeaking;
    public boolean settingStarterBooks;
    public boolean settingGroups;
    public boolean settingHearSpectators;
    public boolean settingSpatialAudio;
    public boolean settingForceGlobalAudioSettings;
    /**
     * Kept within 1 to 256 on load, the same bounds as the menu's number range.
     */
    public double settingGlobalAudioRadius;
    public double settingGlobalSpatialIntensity;
    public boolean settingGlobalMonoAudio;
    public int settingMaxGroupsPerPlayer;
    public boolean settingEnvironmentalSfx;
    public boolean settingEnvironmentWater;
    public boolean settingEnvironmentLava;
    public boolean settingEnvironmentDimensions;
    public boolean settingEnvironmentCaves;
    /**
     * Server ticks between coordinate runs, 4 to 40, used as both delay and period of the
     * CoordTask timer; at 20 ticks a second that is 0.2 to 2 seconds.
     */
    public int settingCoordInterval;
    /**
     * These five are outside the menus' SETTINGS list; only config.yml sets them here.
     */
    public boolean settingSpeechToText;
    public String settingSpeechToTextMode;
    public boolean settingAllowRecording;
    public boolean settingAllowDirectoryHandoff;
    public String settingMegaphoneMode;

    CoordinatorClient coordinatorClient;
    /** Set while the relay cannot be reached, so a failing sync is logged once and the recovery once. */
    final AtomicBoolean relayDown = new AtomicBoolean();

    private GroupManager groupManager;
    private PlayerManager playerManager;
    private VoicePolicyManager voicePolicyManager;
    private SfxManager sfxManager;
    private JavaMenu javaMenu;
    private DirectVoiceServer directVoiceServer;
    private NativeUiBridge nativeUiBridge;
    /**
     * Starts as NONE, so callers can use it without a null check when Simple Voice Chat is absent.
     */
    private VoiceInterop voiceInterop = VoiceInterop.NONE;
    /**
     * Null when the audio node config is invalid.
     */
    private AudioNodeConfig audioNode;
    private CoordTask coordTask;
    private String roomId;
    private String roomToken;
    /**
     * Verification codes wait here until drainVerifications hands them out in arrival order.
     */
    private final ConcurrentLinkedQueue<Verification> verifications = new ConcurrentLinkedQueue<>();
    /**
     * Keyed through PlayerManager.normalizeName, which every accessor below applies first.
     */
    private final Map<String, JsonObject> playerConfigs = new ConcurrentHashMap<>();
    private final Set<String> megaphones = ConcurrentHashMap.newKeySet();

    static final class Verification {
        final String name;
        final String code;

        Verification(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    @Override
    public void onEnable() {
        // Writes the default config.yml if none exists, before anything reads the config.
        saveDefaultConfig();
        // Room identity comes first because the RoomStartup scheduled at the end is given roomId.
        loadRoomIdentity();
        // Settings load before any manager or command is built, so all of them see the configured
        // values.
        loadSettings();
        Translations.loadAllLanguages(this);

        groupManager = new GroupManager(this);
        groupManager.load();
        playerManager = new PlayerManager(this);
        voicePolicyManager = new VoicePolicyManager(this);
        voicePolicyManager.load();
        sfxManager = new SfxManager(this);
        sfxManager.load();

        BookCommand bookCommand = new BookCommand(this);
        MenuCommands menuCommands = new MenuCommands(this);
        VoicePolicyCommands policyCommands = new VoicePolicyCommands(this, voicePolicyManager);
        // Each command must exist in plugin.yml; a missing one is logged and skipped, not fatal.
        registerCommand("verify", new VerifyCommand(this));
        registerCommand("menu", menuCommands);
        registerCommand("admin", menuCommands);
        registerCommand("book", bookCommand);
        registerCommand("groups", new GroupsCommand(this));
        registerCommand("mute", new MuteCommand(this, playerManager));
        // The menus toggle self-mute by running this m command.
        registerCommand("m", new SelfMuteCommand(playerManager));
        registerCommand("force-volume", policyCommands);
        registerCommand("force-distance", policyCommands);

        // BookCommand is also an event listener.
        getServer().getPluginManager().registerEvents(bookCommand, this);
        javaMenu = new JavaMenu(this);
        getServer().getPluginManager().registerEvents(javaMenu, this);
        playerManager.register();
        new UpdateChecker(this).start();
        NativeSkinCache skinCache = new NativeSkinCache(this);
        skinCache.register();
        // Direct voice is off by default; when its UDP port cannot be opened, both it and the app
        // menu bridge stay null and the rest of the plugin keeps running.
        if (getConfig().getBoolean("direct-voice.enabled", false)) {
            try {
                directVoiceServer = new DirectVoiceServer(this, skinCache, getConfig().getInt("direct-voice.port", 24464));
                nativeUiBridge = new NativeUiBridge(this, directVoiceServer);
            } catch (IOException e) {
                getLogger().severe("[VCMC] Direct voice disabled, cannot open its UDP port: " + e.getMessage());
            }
        }
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new VcmcPlaceholderExpansion(this, playerManager).register();
        }
        BedrockResourcePack.installBedrockResourcePack(this);
        BedrockCommands.register(this);
        try {
            // A config error disables only the audio node and is logged.
            audioNode = AudioNodeConfig.load(this);
        } catch (IllegalArgumentException e) {
            audioNode = null;
            getLogger().severe("[VCMC] Audio node disabled, config error: " + e.getMessage());
        }

        // Without the voicechat plugin the bridge stays NONE.
        if (getServer().getPluginManager().isPluginEnabled("voicechat")) voiceInterop = SvcVoiceInterop.register(this);

        // Room startup runs off the main thread, after every manager, command and listener is in
        // place.
        getServer().getScheduler().runTaskAsynchronously(this, new RoomStartup(this, roomId));
    }

    @Override
    public void onDisable() {
        // Each part is null-checked or reset so disabling also works after a partial enable;
        // groups and voice policies are saved last.
        if (coordTask != null) {
            coordTask.cancel();
            coordTask = null;
        }
        if (directVoiceServer != null) {
            directVoiceServer.close();
            directVoiceServer = null;
            nativeUiBridge = null;
        }
        voiceInterop.close();
        voiceInterop = VoiceInterop.NONE;
        if (groupManager != null) groupManager.save();
        if (voicePolicyManager != null) voicePolicyManager.save();
    }

    /**
     * The executor must also complete tabs, so one object serves both roles.
     */
    private <T extends CommandExecutor & TabCompleter> void registerCommand(String name, T executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("[VCMC] Command /" + name + " is missing from plugin.yml");
            return;
        }
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    // ==================== Room and relay ====================

    private void loadRoomIdentity() {
        // Missing values are generated and saved while configured ones are kept, so the identity
        // stays the same across restarts.
        roomId = getConfig().getString("room-id", "").trim();
        roomToken = getConfig().getString("room-token", "").trim();
        // When both are present nothing is generated and the config is not rewritten.
        if (!roomId.isEmpty() && !roomToken.isEmpty()) return;
        SecureRandom random = new SecureRandom();
        // Twelve hex characters from a random UUID with its dashes removed.
        if (roomId.isEmpty()) roomId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        if (roomToken.isEmpty()) {
            StringBuilder token = new StringBuilder();
            // 32 hex digits, each from a SecureRandom draw in 0..15, 128 bits in all.
            for (int i = 0; i < 32; i++) token.append(Integer.toHexString(random.nextInt(16)));
            roomToken = token.toString();
        }
        getConfig().set("room-id", roomId);
        getConfig().set("room-token", roomToken);
        saveConfig();
    }

    public String getRelayUrl() {
        // Trims and drops all trailing slashes, e.g. a value ending in // loses both, so callers
        // can append /rooms/... without a double slash.
        return getConfig().getString("relay-url", "").trim().replaceAll("/+$", "");
    }

    public String getCurrentRoomId() {
        return roomId;
    }

    public String getCurrentRoomToken() {
        return roomToken;
    }

    /** The address the server is reached at, from server.properties' server-ip; null when it is not set. */
    public String resolveServerIp() {
        String ip = getServer().getIp();
        // A blank or missing server-ip gives null rather than an empty string.
        return ip == null || ip.isBlank() ? null : ip.trim();
    }

    public void startCoordTask(String room) {
        // A running task is cancelled first, so at most one coordinate task runs.
        if (coordTask != null) coordTask.cancel();
        coordTask = new CoordTask(this, playerManager, room);
        // First run after one interval, then once every interval, both in ticks.
        coordTask.runTaskTimer(this, settingCoordInterval, settingCoordInterval);
    }

    public void addVerification(String name, String code) {
        verifications.add(new Verification(name, code));
    }

    /**
     * Takes everything queued at that moment; a code added during the drain lands in this batch or
     * the next.
     */
    public List<Verification> drainVerifications() {
        List<Verification> drained = new ArrayList<>();
        Verification next;
        while ((next = verifications.poll()) != null) drained.add(next);
        return drained;
    }

    public boolean hasPlayerConfig(String name) {
        return playerConfigs.containsKey(PlayerManager.normalizeName(name));
    }

    public JsonObject getPlayerConfig(String name) {
        return playerConfigs.get(PlayerManager.normalizeName(name));
    }

    void setPlayerConfig(String name, JsonObject config) {
        playerConfigs.put(PlayerManager.normalizeName(name), config);
    }

    public AudioNodeConfig getAudioNodeAdvertisement() {
        return audioNode;
    }

    /** Fires VcmcSpeechToTextEvent; unless a listener cancels it, the transcript goes to chat when speech to text is on. */
    public void publishSpeechToText(Player player, String text, String token) {
        VcmcSpeechToTextEvent event = new VcmcSpeechToTextEvent(token, player, text, Translations.getPlayerLanguage(player));
        getServer().getPluginManager().callEvent(event);
        // Listeners run even when speech to text is off, and the text is read back from the event
        // after they ran; a cancelled event, the setting being off or an empty text sends nothing.
        if (event.isCancelled() || !settingSpeechToText || event.getText().isEmpty()) return;
        for (Player online : getServer().getOnlinePlayers()) {
            // Each online player gets the line in their own language.
            online.sendMessage(Translations.translateWithTwoArgs(online, "stt_chat_format", "name", player.getName(), "text", event.getText()));
        }
        // The console line fills the name and text placeholders itself from the console's
        // translation.
        getServer().getConsoleSender().sendMessage(Translations.translateForSender(getServer().getConsoleSender(), "stt_chat_format")
                .replace("{name}", player.getName()).replace("{text}", event.getText()));
    }

    // ==================== Settings ====================

    private void loadSettings() {
        settingShowIcons = getConfig().getBoolean("show-icons", true);
        settingShowTabIcons = getConfig().getBoolean("show-tab-icons", true);
        settingShowTitles = getConfig().getBoolean("show-titles", true);
        settingNametagMicOnlyWhileSpeaking = getConfig().getBoolean("nametag-mic-only-while-speaking", false);
        settingStarterBooks = getConfig().getBoolean("starter-books", true);
        settingGroups = getConfig().getBoolean("groups", true);
        settingHearSpectators = getConfig().getBoolean("hear-spectators", false);
        settingSpatialAudio = getConfig().getBoolean("spatial-audio", true);
        settingForceGlobalAudioSettings = getConfig().getBoolean("force-global-audio-settings", false);
        // Out-of-range values are clamped, e.g. a radius of 500 loads as 256 and coord-interval
        // 100 as 40.
        settingGlobalAudioRadius = Math.max(1.0, Math.min(256.0, getConfig().getDouble("global-audio-radius", 48.0)));
        settingGlobalSpatialIntensity = Math.max(0.0, Math.min(1.0, getConfig().getDouble("global-spatial-intensity", 1.0)));
        settingGlobalMonoAudio = getConfig().getBoolean("global-mono-audio", false);
        settingMaxGroupsPerPlayer = Math.max(1, Math.min(20, getConfig().getInt("max-groups-per-player", 3)));
        settingEnvironmentalSfx = getConfig().getBoolean("environmental-sfx", true);
        settingEnvironmentWater = getConfig().getBoolean("environment-water", true);
        settingEnvironmentLava = getConfig().getBoolean("environment-lava", true);
        settingEnvironmentDimensions = getConfig().getBoolean("environment-dimensions", true);
        settingEnvironmentCaves = getConfig().getBoolean("environment-caves", true);
        settingCoordInterval = Math.max(4, Math.min(40, getConfig().getInt("coord-interval", 4)));
        settingSpeechToText = getConfig().getBoolean("speech-to-text", false);
        settingSpeechToTextMode = getConfig().getString("speech-to-text-mode", "chat");
        settingAllowRecording = getConfig().getBoolean("allow-recording", false);
        settingAllowDirectoryHandoff = getConfig().getBoolean("allow-directory-handoff", false);
        settingMegaphoneMode = getConfig().getString("megaphone-mode", "global");
    }

    /**
     * Writes every setting field, including those outside the menus, then saves config.yml once.
     */
    public void saveSettings() {
        getConfig().set("show-icons", settingShowIcons);
        getConfig().set("show-tab-icons", settingShowTabIcons);
        getConfig().set("show-titles", settingShowTitles);
        getConfig().set("nametag-mic-only-while-speaking", settingNametagMicOnlyWhileSpeaking);
        getConfig().set("starter-books", settingStarterBooks);
        getConfig().set("groups", settingGroups);
        getConfig().set("hear-spectators", settingHearSpectators);
        getConfig().set("spatial-audio", settingSpatialAudio);
        getConfig().set("force-global-audio-settings", settingForceGlobalAudioSettings);
        getConfig().set("global-audio-radius", settingGlobalAudioRadius);
        getConfig().set("global-spatial-intensity", settingGlobalSpatialIntensity);
        getConfig().set("global-mono-audio", settingGlobalMonoAudio);
        getConfig().set("max-groups-per-player", settingMaxGroupsPerPlayer);
        getConfig().set("environmental-sfx", settingEnvironmentalSfx);
        getConfig().set("environment-water", settingEnvironmentWater);
        getConfig().set("environment-lava", settingEnvironmentLava);
        getConfig().set("environment-dimensions", settingEnvironmentDimensions);
        getConfig().set("environment-caves", settingEnvironmentCaves);
        getConfig().set("coord-interval", settingCoordInterval);
        getConfig().set("speech-to-text", settingSpeechToText);
        getConfig().set("speech-to-text-mode", settingSpeechToTextMode);
        getConfig().set("allow-recording", settingAllowRecording);
        getConfig().set("allow-directory-handoff", settingAllowDirectoryHandoff);
        getConfig().set("megaphone-mode", settingMegaphoneMode);
        saveConfig();
    }

    // ==================== Parts ====================

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public VoicePolicyManager getVoicePolicyManager() {
        return voicePolicyManager;
    }

    public SfxManager getSfxManager() {
        return sfxManager;
    }

    /** The Simple Voice Chat bridge, or VoiceInterop.NONE without Simple Voice Chat. */
    public VoiceInterop getVoiceInterop() {
        return voiceInterop;
    }

    /** Direct UDP voice; null unless direct-voice.enabled. */
    public DirectVoiceServer getDirectVoiceServer() {
        return directVoiceServer;
    }

    public NativeUiBridge getNativeUiBridge() {
        return nativeUiBridge;
    }

    public JavaMenu getJavaMenu() {
        return javaMenu;
    }

    /**
     * True only while a plugin named Geyser-Spigot is enabled.
     */
    public boolean isGeyserAvailable() {
        return getServer().getPluginManager().isPluginEnabled("Geyser-Spigot");
    }

    public boolean isVoiceConnected(Player player) {
        return playerManager.isVoiceConnected(player);
    }

    /** Whether the player holds the megaphone (no command hands it out in this build). */
    public boolean isMegaphone(String name) {
        return megaphones.contains(PlayerManager.normalizeName(name));
    }
}
