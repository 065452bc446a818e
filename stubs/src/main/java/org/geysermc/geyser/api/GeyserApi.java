// Stand-in for the Geyser API and its Cumulus forms (not served by any registry we reach; Geyser is a whole proxy): only the members VCMC calls.
package org.geysermc.geyser.api;

import java.util.UUID;

import org.geysermc.api.Geyser;
import org.geysermc.api.GeyserApiBase;
import org.geysermc.geyser.api.connection.GeyserConnection;

public interface GeyserApi extends GeyserApiBase {
    GeyserConnection connectionByUuid(UUID uuid);

    static GeyserApi api() {
        return Geyser.api(GeyserApi.class);
    }
}
