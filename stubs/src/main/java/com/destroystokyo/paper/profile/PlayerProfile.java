// Stand-in for the Paper API (not served by any registry we reach): only the members VCMC calls.
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile {
    Set<ProfileProperty> getProperties();

    void setProperty(ProfileProperty property);
}
