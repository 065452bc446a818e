/*
 * Reads the audio-node settings from the plugin configuration, validates and normalizes them, and
 * holds the result as an immutable value. `load` is the only way to build one; it returns null
 * when the feature is disabled and throws IllegalArgumentException when the id or gateways are
 * unusable. `toJson` then serializes the node id, display name and ordered gateway list for
 * publishing.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class AudioNodeConfig {
    private final String id;
    private final String name;
    /**
     * Ordered, duplicate-free gateway base URLs, 1 to 4 of them. Index 0 is the primary gateway
     * returned by `getGateway` and by the "gateway" JSON field.
     */
    private final List<String> gateways;

    private AudioNodeConfig(String id, String name, List<String> gateways) {
        this.id = id;
        this.name = name;
        this.gateways = List.copyOf(gateways);
    }

    /**
     * Returns null, rather than throwing, when "audio-node.enabled" is false or absent, so callers
     * must null-check. When enabled, a bad id or no usable gateway throws.
     */
    public static AudioNodeConfig load(VCMCPlugin plugin) {
        if (!plugin.getConfig().getBoolean("audio-node.enabled", false)) return null;
        String id = cleanUrl(plugin.getConfig().getString("audio-node.id", "")).toLowerCase();
        String name = cleanUrl(plugin.getConfig().getString("audio-node.name", "VCMC Audio Node"));
        List<String> configuredGateways = plugin.getConfig().getStringList("audio-node.gateway-urls");
        // Falls back to the single-value "gateway-url" key only when the list key is missing or
        // empty. If neither key is set, the list holds one empty string, which the loop skips, so
        // the empty-set check below throws.
        if (configuredGateways.isEmpty()) {
            configuredGateways = List.of(plugin.getConfig().getString("audio-node.gateway-url", ""));
        }
        // The id is 3 to 64 characters, lowercase letters, digits, '.', '_' or '-', and must start
        // with a letter or digit. Because it was lowercased first, "My-Node" is accepted as
        // "my-node".
        if (!id.matches("[a-z0-9][a-z0-9._-]{2,63}")) {
            throw new IllegalArgumentException("audio-node.id is invalid");
        }
        if (name.isEmpty()) name = "VCMC Audio Node";
        // Long names are cut rather than rejected, keeping the first 80 characters.
        if (name.length() > 80) name = name.substring(0, 80);
        // LinkedHashSet drops duplicates while keeping the configured order, so the first valid
        // entry stays primary.
        LinkedHashSet<String> gateways = new LinkedHashSet<>();
        for (String configuredGateway : configuredGateways) {
            String gateway = cleanUrl(configuredGateway);
            while (gateway.endsWith("/")) gateway = gateway.substring(0, gateway.length() - 1);
            if (gateway.isEmpty() || gateways.contains(gateway)) continue;
            validateGatewayUrl(gateway);
            gateways.add(gateway);
            // Entries beyond the fourth distinct valid gateway are ignored and never validated.
            if (gateways.size() == 4) break;
        }
        if (gateways.isEmpty()) {
            throw new IllegalArgumentException("audio-node.gateway-url is invalid");
        }
        return new AudioNodeConfig(id, name, new ArrayList<>(gateways));
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("version", 1);
        json.addProperty("id", id);
        json.addProperty("name", name);
        // "gateway" duplicates the first element of "gateways", so readers of either field see the
        // same primary.
        json.addProperty("gateway", gateways.get(0));
        JsonArray gatewayArray = new JsonArray();
        gateways.forEach(gatewayArray::add);
        json.add("gateways", gatewayArray);
        return json;
    }

    public String getId() { return id; }
    public String getGateway() { return gateways.get(0); }

    /**
     * Accepts https to any host, or plain http only when `isLocalAddress` approves the host. A URL
     * with no host or with user info is rejected.
     */
    private static void validateGatewayUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // Plain HTTP is only accepted for local addresses
            if (host == null || uri.getUserInfo() != null ||
                    (!"https".equalsIgnoreCase(scheme)
                            && (!"http".equalsIgnoreCase(scheme) || !isLocalAddress(host)))) {
                throw new IllegalArgumentException("audio-node.gateway-url must use HTTPS");
            }
        } catch (IllegalArgumentException e) {
            // Rethrown as-is so the specific HTTPS message is not replaced by the generic one
            // below. Parse failures such as URISyntaxException fall through to the generic
            // message.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("audio-node.gateway-url is invalid");
        }
    }

    private static boolean isLocalAddress(String host) {
        // Strips the brackets of an IPv6 literal, so "[::1]" becomes "::1".
        String normalized = host.toLowerCase().replaceAll("^\\[(.*)]$", "$1");
        if ("localhost".equals(normalized) || "127.0.0.1".equals(normalized) ||
                "::1".equals(normalized)) {
            return true;
        }
        String[] octets = normalized.split("\\.");
        // A host without four dot-separated parts counts as local only if it looks like IPv6 and
        // starts with "fc" or "fd".
        if (octets.length != 4) return normalized.contains(":") && (normalized.startsWith("fc") || normalized.startsWith("fd"));
        try {
            int first = Integer.parseInt(octets[0]);
            int second = Integer.parseInt(octets[1]);
            return first == 10 ||
                    first == 127 ||
                    first == 169 && second == 254 ||
                    first == 172 && second >= 16 && second <= 31 ||
                    first == 192 && second == 168;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String cleanUrl(String value) {
        return value == null ? "" : value.trim();
    }
}
