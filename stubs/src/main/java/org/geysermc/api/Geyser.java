// Stand-in for the Geyser API and its Cumulus forms (not served by any registry we reach; Geyser is a whole proxy): only the members VCMC calls.
package org.geysermc.api;

public final class Geyser {
    private static GeyserApiBase api;

    private Geyser() {
    }

    public static GeyserApiBase api() {
        if (api == null) throw new IllegalStateException("Geyser is not loaded");
        return api;
    }

    public static <T extends GeyserApiBase> T api(Class<T> type) {
        return type.cast(api());
    }

    public static void set(GeyserApiBase instance) {
        api = instance;
    }
}
