/*
 * Connects VCMC to an optional external voice system, keyed by player UUID. It reports whether the
 * system is available, each player's client, UI and deafen state and voice level. It can connect a
 * VCMC player, accept their Opus or PCM audio and end their speech. NONE reports unavailable,
 * returns false or 0 from every query and ignores every command, so callers can hold it instead of
 * null.
 */
package com.nortenor.vcmc;

import java.util.UUID;

public interface VoiceInterop {
    VoiceInterop NONE = new VoiceInterop() {
        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public boolean isExternalClient(UUID uuid) {
            return false;
        }

        @Override
        public boolean usesExternalUi(UUID uuid) {
            return false;
        }

        @Override
        public boolean isExternalDeafened(UUID uuid) {
            return false;
        }

        @Override
        public int getVoiceLevel(UUID uuid) {
            return 0;
        }

        @Override
        public boolean connectVcmc(UUID uuid) {
            return false;
        }

        @Override
        public boolean acceptVcmcOpus(UUID uuid, byte[] frame) {
            return false;
        }

        @Override
        public void finishVcmcSpeech(UUID uuid) {
        }

        @Override
        public boolean acceptVcmcPcm(UUID uuid, short[] pcm, int channels, int sequence) {
            return false;
        }

        @Override
        public void disconnectVcmc(UUID uuid) {
        }

        @Override
        public void close() {
        }
    };

    boolean isAvailable();

    /**
     * Off by default; an implementation returns true to take over routing.
     */
    default boolean handlesRouting() {
        return false;
    }

    /**
     * By default, server audio is used for exactly the players that are external clients.
     */
    default boolean usesServerAudio(UUID uuid) {
        return isExternalClient(uuid);
    }

    boolean isExternalClient(UUID uuid);

    boolean usesExternalUi(UUID uuid);

    boolean isExternalDeafened(UUID uuid);

    int getVoiceLevel(UUID uuid);

    boolean connectVcmc(UUID uuid);

    boolean acceptVcmcOpus(UUID uuid, byte[] frame);

    void finishVcmcSpeech(UUID uuid);

    boolean acceptVcmcPcm(UUID uuid, short[] pcm, int channels, int sequence);

    void disconnectVcmc(UUID uuid);

    void close();
}
