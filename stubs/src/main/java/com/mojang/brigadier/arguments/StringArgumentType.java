// Stand-in for Brigadier (not served by any registry we reach): the types and members BedrockCommands uses.
package com.mojang.brigadier.arguments;

public class StringArgumentType implements ArgumentType<String> {
    public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(StringType.QUOTABLE_PHRASE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public StringType getType() {
        return type;
    }

    /** Quotes the text (escaping quotes and backslashes) unless it is one unquoted word. */
    public static String escapeIfRequired(String input) {
        if (input.matches("[0-9A-Za-z_\\-.+]+")) return input;
        return "\"" + input.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
