// Stand-in for Brigadier (not served by any registry we reach): the types and members BedrockCommands uses.
package com.mojang.brigadier;

import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }
}
