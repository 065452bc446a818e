/*
 * Checks UpdateChecker.compareVersions: numbers compare numerically, a leading v and build
 * metadata are ignored, and a missing part counts as 0. A release ranks above its prereleases, and
 * prereleases compare part by part the way semantic versioning orders them.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionOrderTest {
    @Test
    void releasesRankByNumbersThenAboveTheirPrereleases() {
        assertEquals(1, UpdateChecker.compareVersions("1.10.0", "1.9.9"));
        assertEquals(0, UpdateChecker.compareVersions("v1.2", "1.2.0+build.7"));
        assertEquals(1, UpdateChecker.compareVersions("1.2.0", "1.2.0-rc.1"));
        assertEquals(1, UpdateChecker.compareVersions("1.2.0-rc.2", "1.2.0-rc.1"));
        // A numeric prerelease part ranks below a textual one, and a shorter prerelease below a
        // longer one with the same start.
        assertEquals(-1, UpdateChecker.compareVersions("1.2.0-1", "1.2.0-alpha"));
        assertEquals(-1, UpdateChecker.compareVersions("1.2.0-beta", "1.2.0-beta.1"));
    }
}
