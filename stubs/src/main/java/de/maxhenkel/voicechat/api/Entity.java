// Stand-in for the Simple Voice Chat API (not served by any registry we reach): only the members VCMC calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Entity {
    UUID getUuid();

    Object getEntity();
}
