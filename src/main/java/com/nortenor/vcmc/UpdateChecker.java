/*
 * Polls the Modrinth version API on an async repeating timer for the newest listed version of the
 * configured project, and tells the console and vcmc.admin players when it beats the installed
 * version. The constructor reads every setting once. start registers the join listener and
 * schedules checkForUpdates, which calls fetchLatestRelease, compares versions and publishes the
 * result through volatile fields that main-thread tasks read. notifiedVersion limits each new
 * version to one broadcast, and errorLogged limits failure warnings to one until a fetch succeeds.
 * compareVersions ranks numeric parts first, then pre-release qualifiers.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class UpdateChecker implements Listener {
    private final VCMCPlugin plugin;
    private final String projectId;
    private final String apiUrl;
    private final boolean includePrereleases;
    private final boolean notifyConsole;
    private final boolean notifyAdmins;
    private final long intervalTicks;

    /**
     * Written by the async check and read by main-thread tasks, hence volatile.
     */
    private volatile boolean updateAvailable;
    private volatile String latestVersion = "";
    private volatile String downloadUrl = "";
    /**
     * Last version broadcast, so later checks that find the same release do not announce it again.
     */
    private volatile String notifiedVersion = "";
    /**
     * Set on the first failure so repeated failures log once; cleared whenever a fetch completes
     * without throwing.
     */
    private volatile boolean errorLogged;

    public UpdateChecker(VCMCPlugin plugin) {
        this.plugin = plugin;
        this.projectId = plugin.getConfig().getString("update-checker.modrinth-project", "vcmc-voice-chat").trim();
        // Trailing slashes are stripped so appending "/v2/..." never produces a double slash.
        this.apiUrl = plugin.getConfig().getString("update-checker.api-url", "https://api.modrinth.com").trim().replaceAll("/+$", "");
        this.includePrereleases = plugin.getConfig().getBoolean("update-checker.include-prereleases", false);
        this.notifyConsole = plugin.getConfig().getBoolean("update-checker.notify-console", true);
        this.notifyAdmins = plugin.getConfig().getBoolean("update-checker.notify-admins", true);

        // The interval is floored at 15 minutes and converted at 20 ticks per second: 60 minutes
        // gives 60*60*20 = 72000 ticks.
        long minutes = Math.max(15L, plugin.getConfig().getLong("update-checker.interval-minutes", 60L));
        this.intervalTicks = minutes * 60L * 20L;
    }

    public void start() {
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            return;
        }
        if (projectId.isEmpty()) {
            plugin.getLogger().warning("[VCMC] Update checker enabled without a Modrinth project ID.");
            return;
        }

        // The join listener is registered only when checks will actually run, so a disabled
        // checker never notifies on join.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The first check runs after 100 ticks, then every intervalTicks, off the main thread
        // because the HTTP call blocks.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                checkForUpdates();
            }
        }, 100L, intervalTicks);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!notifyAdmins) return;

        final Player player = event.getPlayer();
        // Delayed 40 ticks on the main thread; the task checks isOnline again because the player
        // may already have left.
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (player.isOnline() && player.hasPermission("vcmc.admin") && updateAvailable) {
                    notifyPlayer(player);
                }
            }
        }, 40L);
    }

    private void checkForUpdates() {
        try {
            ReleaseInfo latest = fetchLatestRelease();
            // Cleared even when the fetch found no matching version and returns null.
            errorLogged = false;
            if (latest == null) return;

            String currentVersion = plugin.getDescription().getVersion();
            // Only a strictly newer version counts, so an equal or older latest release sets
            // updateAvailable to false.
            boolean available = compareVersions(latest.version, currentVersion) > 0;
            latestVersion = latest.version;
            downloadUrl = "https://modrinth.com/plugin/" + projectId + "/versions";
            updateAvailable = available;

            if (available && !latest.version.equals(notifiedVersion)) {
                notifiedVersion = latest.version;
                // Logging and messaging happen in a main-thread task because notifyUpdate walks
                // the online player list.
                plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        notifyUpdate(currentVersion);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure, including network, HTTP status or JSON errors, lands here and is logged
            // once.
            if (!errorLogged) {
                errorLogged = true;
                plugin.getLogger().warning("[VCMC] Could not check Modrinth updates: " + e.getMessage());
            }
        }
    }

    /**
     * Sends a GET to /v2/project/<id>/version with 8-second connect and read timeouts and expects
     * a JSON array. A non-200 status becomes an IOException, and 404 gets its own message. The
     * method returns the highest eligible version, or null if none qualifies.
     */
    private ReleaseInfo fetchLatestRelease() throws IOException {
        String encodedProject = URLEncoder.encode(projectId, StandardCharsets.UTF_8.name());
        URL url = new URL(apiUrl + "/v2/project/" + encodedProject + "/version?include_changelog=false");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ExampleAuthor/VCMC/" + plugin.getDescription().getVersion() + " (https://vcmc.example)");

        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new IOException("Modrinth project '" + projectId + "' is not public yet (HTTP 404)");
                }
                throw new IOException("Modrinth returned HTTP " + status);
            }

            JsonElement root;
            try (InputStream input = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                root = JsonParser.parseReader(reader);
            }

            if (!root.isJsonArray()) {
                throw new IOException("Modrinth returned an invalid response");
            }

            ReleaseInfo newest = null;
            JsonArray versions = root.getAsJsonArray();
            for (JsonElement element : versions) {
                if (!element.isJsonObject()) continue;
                JsonObject version = element.getAsJsonObject();
                String listingStatus = readStringField(version, "status");
                // A missing status reads as "" and counts as listed; any other status skips the
                // entry.
                if (!listingStatus.isEmpty() && !"listed".equals(listingStatus)) continue;
                // Without prereleases only version_type "release" is kept, so beta and alpha
                // entries are skipped.
                if (!includePrereleases && !"release".equals(readStringField(version, "version_type"))) continue;

                String number = readStringField(version, "version_number");
                if (number.isEmpty()) continue;
                // The maximum is chosen with compareVersions instead of relying on array order; on
                // a tie the earlier entry stays.
                if (newest == null || compareVersions(number, newest.version) > 0) {
                    newest = new ReleaseInfo(number);
                }
            }
            return newest;
        } finally {
            // Runs on both success and exception paths so the connection is released either way.
            connection.disconnect();
        }
    }

    private void notifyUpdate(String currentVersion) {
        // Checked again because a later check may have cleared updateAvailable before this task
        // ran.
        if (!updateAvailable) return;
        if (notifyConsole) {
            plugin.getLogger().warning("[VCMC] New plugin version available: " + latestVersion
                    + " (installed: " + currentVersion + ")");
            plugin.getLogger().warning("[VCMC] Download: " + downloadUrl);
        }
        if (notifyAdmins) {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (player.hasPermission("vcmc.admin")) {
                    notifyPlayer(player);
                }
            }
        }
    }

    private void notifyPlayer(Player player) {
        String currentVersion = plugin.getDescription().getVersion();
        player.sendMessage(Translations.translateWithTwoArgs(
                player, "plugin_update_available", "version", latestVersion, "current", currentVersion));
        player.sendMessage(Translations.translateWithArg(player, "plugin_update_download", "url", downloadUrl));
    }

    /**
     * Returns the value trimmed and lowercased, or "" when the key is missing, JSON null, or not
     * readable as a string (arrays and objects throw and are caught).
     */
    private static String readStringField(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()) return "";
        try {
            return object.get(key).getAsString().trim().toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns negative, zero or positive like a comparator. Missing numeric parts count as 0, so
     * "1.2" equals "1.2.0", and numbers compare numerically, so "1.10" is above "1.9".
     */
    static int compareVersions(String a, String b) {
        VersionNumber left = VersionNumber.parse(a);
        VersionNumber right = VersionNumber.parse(b);
        int size = Math.max(left.numbers.size(), right.numbers.size());
        for (int i = 0; i < size; i++) {
            long lv = i < left.numbers.size() ? left.numbers.get(i) : 0L;
            long rv = i < right.numbers.size() ? right.numbers.get(i) : 0L;
            if (lv != rv) {
                return lv < rv ? -1 : 1;
            }
        }

        // A version without pre-release qualifiers ranks above one with them
        if (left.qualifiers.isEmpty() && right.qualifiers.isEmpty()) return 0;
        // For example, "1.0" against "1.0-beta" returns 1.
        if (left.qualifiers.isEmpty()) return 1;
        if (right.qualifiers.isEmpty()) return -1;

        // Qualifiers compare piece by piece. "beta.2" is below "beta.10" because 2 < 10. A shorter
        // list with an equal prefix ranks lower, so "rc" < "rc.1". A numeric piece ranks below a
        // textual one. Text compares case-insensitively, so "alpha" < "beta".
        int qualifierCount = Math.max(left.qualifiers.size(), right.qualifiers.size());
        for (int i = 0; i < qualifierCount; i++) {
            if (i >= left.qualifiers.size()) return -1;
            if (i >= right.qualifiers.size()) return 1;

            String lq = left.qualifiers.get(i);
            String rq = right.qualifiers.get(i);
            boolean lnum = isNumeric(lq);
            boolean rnum = isNumeric(rq);
            int compare;
            if (lnum && rnum) {
                // Digit runs too long for a long parse as Long.MAX_VALUE, so they still rank above
                // any smaller number.
                compare = Long.compare(parseLongOrMax(lq), parseLongOrMax(rq));
            } else if (lnum != rnum) {
                compare = lnum ? -1 : 1;
            } else {
                compare = lq.compareToIgnoreCase(rq);
            }
            if (compare != 0) return compare;
        }
        return 0;
    }

    private static boolean isNumeric(String value) {
        if (value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }

    private static long parseLongOrMax(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return Long.MAX_VALUE;
        }
    }

    private static final class VersionNumber {
        final List<Long> numbers;
        final List<String> qualifiers;

        VersionNumber(List<Long> numbers, List<String> qualifiers) {
            this.numbers = numbers;
            this.qualifiers = qualifiers;
        }

        /**
         * Example: "v1.2.3-beta.1+build5" is lowercased and cut to its first digit, "+build5" is
         * dropped, and the rest splits at the first '-' into core "1.2.3" and qualifier "beta.1".
         * That gives numbers [1,2,3] and qualifiers [beta, 1]. Null or digit-free input gives
         * numbers [0].
         */
        static VersionNumber parse(String version) {
            String value = version == null ? "" : version.trim().toLowerCase(Locale.ROOT);
            int firstDigit = -1;
            for (int i = 0; i < value.length(); i++) {
                if (Character.isDigit(value.charAt(i))) {
                    firstDigit = i;
                    break;
                }
            }
            value = firstDigit < 0 ? "" : value.substring(firstDigit);

            // Drop build metadata after '+'
            int metadataIndex = value.indexOf('+');
            if (metadataIndex >= 0) {
                value = value.substring(0, metadataIndex);
            }

            String core = value;
            String qualifier = "";
            int qualifierIndex = value.indexOf('-');
            if (qualifierIndex >= 0) {
                core = value.substring(0, qualifierIndex);
                qualifier = value.substring(qualifierIndex + 1);
            }

            List<Long> numbers = new ArrayList<>();
            for (String part : core.split("\\.")) {
                // Non-digits inside a dotted part are discarded, so "2rc" counts as 2, and a part
                // with no digits counts as 0.
                String digits = part.replaceAll("[^0-9]", "");
                numbers.add(digits.isEmpty() ? 0L : parseLongOrMax(digits));
            }
            if (numbers.isEmpty()) numbers.add(0L);

            List<String> qualifiers = new ArrayList<>();
            if (!qualifier.isEmpty()) {
                // The qualifier splits on dots and hyphens and empty pieces are dropped, so
                // "rc--1" gives [rc, 1].
                for (String part : qualifier.split("[\\.-]")) {
                    if (!part.isEmpty()) qualifiers.add(part);
                }
            }
            return new VersionNumber(numbers, qualifiers);
        }
    }

    private static final class ReleaseInfo {
        final String version;

        ReleaseInfo(String version) {
            this.version = version;
        }
    }
}
