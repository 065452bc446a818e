// Stand-in for Brigadier (not served by any registry we reach): the types and members BedrockCommands uses.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
