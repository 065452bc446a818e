/*
 * Runs the network half of one relay sync off the main thread. run posts the prepared body with
 * the room token and tracks reachability in the shared relayDown flag. On success it schedules
 * apply on the main thread, so plugin state only changes there. On failure it hands the carried
 * verifications back to the plugin. apply removes acknowledged speech tokens, marks the sfx
 * catalog synced if it was sent, and feeds connected names, player data, configs and speech events
 * back in. task.pending is cleared after every outcome.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * The asynchronous half of one relay sync: POSTs CoordTask's body and applies the answer on the main thread.
 */
final class RelaySyncRequest implements Runnable {
    private final CoordTask task;
    private final String uri;
    private final String roomToken;
    private final String body;
    /**
     * Speech tokens this body acknowledged; they leave task.speechAcks only in apply, so a failed
     * post leaves them in place.
     */
    private final List<String> acknowledged;
    /**
     * True when the body carried the sfx catalog; only then does a successful answer mark it
     * synced.
     */
    private final boolean sendCatalog;
    private final List<VCMCPlugin.Verification> verifications;

    RelaySyncRequest(CoordTask task, String uri, String roomToken, String body, List<String> acknowledged,
                     boolean sendCatalog, List<VCMCPlugin.Verification> verifications) {
        this.task = task;
        this.uri = uri;
        this.roomToken = roomToken;
        this.body = body;
        this.acknowledged = acknowledged;
        this.sendCatalog = sendCatalog;
        this.verifications = verifications;
    }

    @Override
    public void run() {
        VCMCPlugin plugin = task.plugin;
        try {
            JsonElement answer = RelayHttp.post(uri, roomToken, body);
            // compareAndSet logs the recovery once, on the true-to-false change, not on every
            // successful sync.
            if (plugin.relayDown.compareAndSet(true, false)) plugin.getLogger().info("[VCMC] Relay reachable again.");
            // If the plugin was disabled while the post was in flight, the answer is dropped and
            // nothing is scheduled.
            if (!plugin.isEnabled()) return;
            // A non-object answer becomes an empty object, so apply then only clears acks and
            // marks the catalog.
            plugin.getServer().getScheduler().runTask(plugin, () -> apply(answer.isJsonObject() ? answer.getAsJsonObject() : new JsonObject()));
        } catch (Exception e) {
            // Only the first failure in a run of failures is logged.
            if (plugin.relayDown.compareAndSet(false, true)) plugin.getLogger().warning("[VCMC] Relay sync failed: " + e.getMessage());
            for (VCMCPlugin.Verification verification : verifications) plugin.addVerification(verification.name, verification.code);
        } finally {
            // In finally, so pending is cleared after success, failure and early return alike,
            // even while apply is still queued.
            task.pending.set(false);
        }
    }

    private void apply(JsonObject answer) {
        VCMCPlugin plugin = task.plugin;
        task.speechAcks.removeAll(acknowledged);
        if (sendCatalog) plugin.getSfxManager().markCatalogSynced();

        // Names are normalized to match player keys; a missing or non-array field still passes an
        // empty set to applyRelayState.
        Set<String> connected = new HashSet<>();
        if (answer.has("connected") && answer.get("connected").isJsonArray()) {
            for (JsonElement name : answer.getAsJsonArray("connected")) connected.add(PlayerManager.normalizeName(name.getAsString()));
        }
        // Keys are normalized too; if two keys normalize alike, JsonObject.add keeps the later
        // value.
        JsonObject players = new JsonObject();
        if (answer.has("players") && answer.get("players").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : answer.getAsJsonObject("players").entrySet()) {
                players.add(PlayerManager.normalizeName(entry.getKey()), entry.getValue());
            }
        }
        // Config keys are passed raw, unlike the two fields above, and non-object values are
        // skipped.
        if (answer.has("configs") && answer.get("configs").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : answer.getAsJsonObject("configs").entrySet()) {
                if (entry.getValue().isJsonObject()) plugin.setPlayerConfig(entry.getKey(), entry.getValue().getAsJsonObject());
            }
        }
        task.playerManager.applyRelayState(connected, players);

        if (answer.has("speechToText") && answer.get("speechToText").isJsonArray()) {
            List<CoordTask.SpeechEvent> events = new ArrayList<>();
            for (JsonElement element : answer.getAsJsonArray("speechToText")) {
                if (!element.isJsonObject()) continue;
                JsonObject event = element.getAsJsonObject();
                // Events that are not objects or lack token, speaker or text are skipped, so the
                // rest of the answer still applies.
                if (!event.has("token") || !event.has("speaker") || !event.has("text")) continue;
                events.add(new CoordTask.SpeechEvent(event.get("token").getAsString(), event.get("speaker").getAsString(), event.get("text").getAsString()));
            }
            if (!events.isEmpty()) task.handleSpeechAcks(events);
        }
    }
}
