/*
 * Loads bundled JSON language files into one shared map of message keys per language, and resolves
 * messages for players and other command senders. loadAllLanguages must run first: it stores the
 * plugin and fills langData. Until then, player lookups answer English and return raw keys. Each
 * translate method resolves the player's language and looks up the key, falling back to English
 * and then to the key itself. It then substitutes {name} placeholders and, for Arabic on Bedrock
 * clients through Geyser, reshapes the text.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Translations {
    /**
     * Maps each language code to an object of key to message text; null until the first language
     * file is read.
     */
    private static JsonObject langData;
    /**
     * Set by loadAllLanguages; getPlayerLanguage returns "en" while it is null.
     */
    private static VCMCPlugin plugin;

    // Load every bundled language file in order. Later files extend and override keys of earlier ones.
    public static void loadAllLanguages(VCMCPlugin p) {
        plugin = p;
        loadLanguageFile(p, "lang.json");
        loadLanguageFile(p, "java_ui_lang.json");
        loadLanguageFile(p, "stt_lang.json");
        loadLanguageFile(p, "update_lang.json");
        loadLanguageFile(p, "voice_policy_lang.json");
        loadLanguageFile(p, "book_lang.json");
        loadLanguageFile(p, "verify_lang.json");
        // Guarantees a non-null map even when none of the files is bundled.
        if (langData == null) langData = new JsonObject();
    }

    private static void loadLanguageFile(VCMCPlugin p, String fileName) {
        try (InputStream in = p.getResource(fileName)) {
            // A missing resource is skipped silently; only read or parse failures reach the
            // warning below.
            if (in == null) return;
            JsonObject extension = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The first file found becomes the base map as is, including any non-object entries it
            // holds.
            if (langData == null) {
                langData = extension;
                return;
            }
            for (Map.Entry<String, JsonElement> languageEntry : extension.entrySet()) {
                if (!languageEntry.getValue().isJsonObject()) continue;
                // Merges per language: keys from this file replace same-named keys, and other
                // existing keys stay. For example, if lang.json has en.a and en.b and a later file
                // has en.b, en keeps a and takes the new b.
                JsonObject target = langData.has(languageEntry.getKey()) && langData.get(languageEntry.getKey()).isJsonObject()
                        ? langData.getAsJsonObject(languageEntry.getKey())
                        : new JsonObject();
                for (Map.Entry<String, JsonElement> key : languageEntry.getValue().getAsJsonObject().entrySet()) {
                    target.add(key.getKey(), key.getValue());
                }
                langData.add(languageEntry.getKey(), target);
            }
        } catch (Exception e) {
            // A failure is logged and loading moves on to the next file, keeping whatever was
            // merged before it.
            p.getLogger().warning("[VCMC] No se pudo cargar " + fileName + ": " + e);
        }
    }

    /**
     * Tries, in order, the language saved in the player's config, the Bedrock client language via
     * Geyser, then the Java client locale. Each candidate counts only if langData has that code;
     * otherwise the result is "en".
     */
    public static String getPlayerLanguage(Player player) {
        if (plugin == null) return "en";
        JsonObject cfg = plugin.getPlayerConfig(PlayerManager.normalizeName(player.getName()));
        if (cfg != null && cfg.has("language")) {
            String lang = normalizeLanguageCode(cfg.get("language").getAsString());
            if (langData != null && langData.has(lang)) return lang;
        }
        if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player)) {
            String bedrockLang = GeyserBridge.languageCode(player);
            if (bedrockLang != null && !bedrockLang.isBlank()) {
                String normalized = normalizeLanguageCode(bedrockLang);
                if (langData != null && langData.has(normalized)) return normalized;
            }
        }
        Locale locale = player.locale();
        String lang = normalizeLanguageCode(locale == null ? null : locale.toLanguageTag());
        if (langData != null && langData.has(lang)) return lang;
        return "en";
    }

    private static String normalizeLanguageCode(String code) {
        if (code == null || code.isBlank()) return "en";
        // Keeps only the primary subtag: "pt-BR" becomes "pt_br" and then "pt". A separator at
        // index 0 is left in place, and "fil" is mapped to "tl".
        String normalized = code.toLowerCase(Locale.ROOT).replace('-', '_');
        int separator = normalized.indexOf('_');
        if (separator > 0) normalized = normalized.substring(0, separator);
        if ("fil".equals(normalized)) normalized = "tl";
        return normalized;
    }

    public static String translateForPlayer(Player player, String key) {
        String lang = getPlayerLanguage(player);
        return shapeForBedrock(player, lang, lookupWithFallback(lang, key));
    }

    /**
     * Resolves a message for any command sender. Players receive their own language;
     * other senders receive English.
     */
    public static String translateForSender(CommandSender sender, String key) {
        if (sender instanceof Player player) return translateForPlayer(player, key);
        return lookupWithFallback("en", key);
    }

    public static String translateForSenderWithArg(CommandSender sender, String key,
            String placeholder, String value) {
        // Substitution runs after lookup, so it also applies when the raw key comes back.
        return translateForSender(sender, key).replace("{" + placeholder + "}", value);
    }

    /**
     * Resolves the player's language once and substitutes every placeholder in the map.
     */
    public static String translateWithArgs(Player player, String key, Map<String, String> args) {
        String lang = getPlayerLanguage(player);
        return shapeForBedrock(player, lang, lookupWithArgs(lang, key, args));
    }

    public static String translateWithArg(Player player, String key, String placeholder, String value) {
        String lang = getPlayerLanguage(player);
        // The value is substituted before shaping, so inserted text is reshaped too for Arabic
        // Bedrock players.
        return shapeForBedrock(player, lang, lookupWithFallback(lang, key)
                .replace("{" + placeholder + "}", value));
    }

    public static String translateWithTwoArgs(Player player, String key,
            String p1, String v1, String p2, String v2) {
        String lang = getPlayerLanguage(player);
        // Replacements run one after another; if v1 itself contains the second placeholder token,
        // that text is replaced by v2 as well.
        return shapeForBedrock(player, lang, lookupWithFallback(lang, key)
                .replace("{" + p1 + "}", v1).replace("{" + p2 + "}", v2));
    }

    public static String translateDecorated(Player player, String key) {
        return decorateForLocale(player, translateForPlayer(player, key));
    }

    public static String translateDecoratedWithArg(Player player, String key, String placeholder, String value) {
        return decorateForLocale(player, translateWithArg(player, key, placeholder, value));
    }

    private static String decorateForLocale(Player player, String message) {
        // Resolves the language again and appends the fixed suffix only for "ar"; other messages
        // pass through unchanged.
        return "ar".equals(getPlayerLanguage(player)) ? message + "\u00a72" : message;
    }

    private static String shapeForBedrock(Player player, String language, String message) {
        // Reshaping applies only when all of these hold: language "ar", plugin set, Geyser
        // available and the player on Bedrock.
        return "ar".equals(language) && plugin != null && plugin.isGeyserAvailable()
                && GeyserBridge.isBedrock(player) ? ArabicShaper.reshape(message) : message;
    }

    public static String lookupWithFallback(String lang, String key) {
        String result = findTranslation(lang, key);
        // A key missing in both the requested language and English comes back as the key text
        // itself, so callers never get null.
        return result != null ? result : key;
    }

    public static String lookupWithArgs(String lang, String key, Map<String, String> args) {
        String result = lookupWithFallback(lang, key);
        // Null args leave the message as looked up; placeholders absent from args stay in the
        // text.
        if (args != null) {
            for (Map.Entry<String, String> arg : args.entrySet()) {
                result = result.replace("{" + arg.getKey() + "}", arg.getValue());
            }
        }
        return result;
    }

    private static String findTranslation(String lang, String key) {
        if (langData == null) return null;
        // Falls back to English per key, so a partly translated language still shows English for
        // its missing keys.
        if (lang != null && langData.has(lang)) {
            JsonObject langObj = langData.getAsJsonObject(lang);
            if (langObj.has(key)) return langObj.get(key).getAsString();
        }
        if (langData.has("en")) {
            JsonObject enObj = langData.getAsJsonObject("en");
            if (enObj.has(key)) return enObj.get(key).getAsString();
        }
        return null;
    }
}
