// Stand-in for the Simple Voice Chat API (not served by any registry we reach): only the members VCMC calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatSocket;

public interface VoicechatServerStartingEvent extends ServerEvent {
    void setSocketImplementation(VoicechatSocket socket);

    /** The custom socket, or null for voice chat's default one. */
    VoicechatSocket getSocketImplementation();
}
