// Stand-in for the Simple Voice Chat API (not served by any registry we reach): only the members VCMC calls.
package de.maxhenkel.voicechat.api.events;

public interface PlayerStateChangedEvent extends ServerEvent {
}
