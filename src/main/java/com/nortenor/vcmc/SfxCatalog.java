package com.nortenor.vcmc;

import com.google.gson.JsonArray;

import java.util.Map;

/**
 * The custom sound effects the relay knows, as handed to one sync.
 */
final class SfxCatalog {
    private SfxCatalog() {
    }

    static final class SfxSnapshot {
        /** Custom effect name to its id (5..16). */
        final Map<String, Integer> customIds;
        /** The effects as sent in sfxCatalog.effects: {id, name, definition}. */
        final JsonArray effects;

        SfxSnapshot(Map<String, Integer> customIds, JsonArray effects) {
            this.customIds = customIds;
            this.effects = effects;
        }
    }
}
