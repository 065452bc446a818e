// Stand-in for the Geyser API and its Cumulus forms (not served by any registry we reach; Geyser is a whole proxy): only the members VCMC calls.
package org.geysermc.api;

import java.util.UUID;

public interface GeyserApiBase {
    boolean isBedrockPlayer(UUID uuid);
}
