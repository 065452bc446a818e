// Stand-in for Brigadier (not served by any registry we reach): the types and members BedrockCommands uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, SuggestionProvider<S> customSuggestions) {
        super(command);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    @Override
    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    /**
     * This is null when no provider was set; the stub has no method that falls back to the
     * argument type's suggestions, as Brigadier's listSuggestions does.
     */
    public SuggestionProvider<S> getCustomSuggestions() {
        return customSuggestions;
    }
}
