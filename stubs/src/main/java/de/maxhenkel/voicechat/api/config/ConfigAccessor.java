// Stand-in for the Simple Voice Chat API (not served by any registry we reach): only the members VCMC calls.
package de.maxhenkel.voicechat.api.config;

public interface ConfigAccessor {
    String getString(String key, String def);

    int getInt(String key, int def);
}
