/*
 * Once the Geyser-Spigot plugin is loaded, replaces the generic "args" node under each VCMC
 * command root in the server's native Brigadier dispatcher with typed argument trees, so clients
 * see hints and live suggestions. register schedules publishSyntax, which finds the command
 * manager and dispatcher by reflection, rewrites each root, installs BedrockCommandRepair and then
 * resends the command tree to online players. Every node built with withCommandArgument or
 * withCommandLiteral runs the one shared command, which sends the raw input line back through
 * Bukkit, so the VCMC executors still do the real parsing. Suggestion providers read the group and
 * SFX managers each time a client asks. Failures are logged, not thrown.
 */
package com.nortenor.vcmc;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Publishes typed Brigadier syntax for VCMC commands so Geyser/Bedrock
 * clients get argument hints. Group and SFX suggestions are resolved
 * while the user is typing.
 */
final class BedrockCommands {
    private final VCMCPlugin plugin;
    /**
     * The single executor shared by every executable node. Brigadier only uses it to learn that a
     * path may end there and to route the call into dispatchTypedCommand.
     */
    private final Command<Object> command = new Command<Object>() {
        public int run(CommandContext<Object> context) {
            return dispatchTypedCommand(context);
        }
    };

    private BedrockCommands(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns without scheduling anything when no plugin named "Geyser-Spigot" is loaded.
     * Otherwise the work runs later on the server scheduler, 5 ticks after this call, not during
     * registration.
     */
    static void register(VCMCPlugin plugin) {
        if (plugin.getServer().getPluginManager()
                .getPlugin("Geyser-Spigot") == null) {
            return;
        }
        plugin.getServer().getScheduler().runTaskLater(plugin,
                new Runnable() {
                    public void run() {
                        new BedrockCommands(plugin).publishSyntax();
                    }
                }, 5L);
    }

    private void publishSyntax() {
        try {
            Object server = plugin.getServer();
            // syncCommands is not part of the Bukkit Server interface, so it is looked up and
            // invoked by reflection. It runs before the roots are looked up so the native
            // dispatcher holds the Bukkit commands; a root absent from it is simply skipped by
            // attachRootSyntax.
            server.getClass().getMethod("syncCommands").invoke(server);

            // Locate the server's command manager and its Brigadier
            // dispatcher by return type.
            Object console = server.getClass().getMethod("getServer")
                    .invoke(server);
            // Scans the console server's public methods for the first no-argument method whose
            // return type is named net.minecraft.commands.CommandDispatcher. The type is compared
            // by name because that class is not on this plugin's compile path.
            Object manager = null;
            for (Method method : console.getClass().getMethods())
                if (method.getParameterTypes().length == 0
                        && "net.minecraft.commands.CommandDispatcher"
                                .equals(method.getReturnType().getName())) {
                    manager = method.invoke(console);
                    break;
                }
            if (manager == null)
                throw new IllegalStateException(
                        "Paper command manager not found");

            // The manager's Brigadier dispatcher is found the same way, by the first no-argument
            // method whose return type is assignable to Brigadier's CommandDispatcher.
            CommandDispatcher<Object> dispatcher = null;
            for (Method method : manager.getClass().getMethods())
                if (method.getParameterTypes().length == 0
                        && CommandDispatcher.class.isAssignableFrom(
                                method.getReturnType())) {
                    dispatcher = cast(method.invoke(manager));
                    break;
                }
            if (dispatcher == null)
                throw new IllegalStateException(
                        "Brigadier dispatcher not found");

            // Counts the roots actually rewritten. Each name is tried bare and with the "vcmc:"
            // namespace, so at most 28 can attach; if only "sfx" and "vcmc:sfx" exist the count is
            // 2.
            int attached = 0;
            for (String root : Arrays.asList("verify", "menu", "book",
                    "groups", "admin", "mute", "m", "deafen", "d",
                    "groups-settings", "groups-admin", "megaphone",
                    "sfx", "sfx-player")) {
                attached += attachRootSyntax(dispatcher, root);
                attached += attachRootSyntax(dispatcher, "vcmc:" + root);
            }

            // Apply the command repair, then resend the patched tree.
            BedrockCommandRepair.install(plugin);
            resendToPlayers(manager);

            plugin.getLogger().info(
                    "[VCMC] Published typed command syntax for Geyser/Bedrock ("
                            + attached + " roots).");
        } catch (Throwable t) {
            // Failures here are logged and do not stop the plugin.
            plugin.getLogger().warning(
                    "[VCMC] Could not publish typed Bedrock command syntax: "
                            + t.getClass().getSimpleName() + ": "
                            + t.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private int attachRootSyntax(CommandDispatcher<Object> dispatcher,
                                 String fullRoot) throws Exception {
        // Returns 0 when the root is absent. "menu" and "admin" match none of the branches below,
        // so they only lose their "args" node yet still count as 1.
        CommandNode<?> raw = dispatcher.getRoot().getChild(fullRoot);
        if (raw == null)
            return 0;
        CommandNode<Object> root = (CommandNode<Object>) raw;

        // Drop the generic "args" node before attaching typed syntax.
        removeChild(root, "args");

        // Strips the five-character "vcmc:" prefix so that, for example, "vcmc:sfx" and "sfx" get
        // identical trees.
        String name = fullRoot.startsWith("vcmc:")
                ? fullRoot.substring(5) : fullRoot;
        if ("verify".equals(name))
            addVerifySyntax(root);
        else if ("book".equals(name))
            addBookSyntax(root);
        else if ("groups".equals(name))
            addGroupsSyntax(root);
        else if ("mute".equals(name))
            addPlayersSyntax(root, false);
        else if ("deafen".equals(name))
            addPlayersSyntax(root, false);
        else if ("megaphone".equals(name))
            addPlayersSyntax(root, false);
        else if ("m".equals(name))
            root.addChild(withCommandArgument(boolArgument("enabled"))
                    .build());
        else if ("d".equals(name))
            root.addChild(withCommandArgument(boolArgument("enabled"))
                    .build());
        else if ("groups-settings".equals(name))
            addGroupsSettingsSyntax(root);
        else if ("groups-admin".equals(name))
            addGroupsAdminSyntax(root);
        else if ("sfx".equals(name))
            addSfxSyntax(root);
        else if ("sfx-player".equals(name))
            addSfxPlayerSyntax(root);

        return 1;
    }

    private void addVerifySyntax(CommandNode<Object> root) {
        // string() accepts either one bare word or a quoted value that contains spaces.
        root.addChild(withCommandArgument(stringArgument("code")).build());
    }

    private void addBookSyntax(CommandNode<Object> root) {
        // The fixed suggestions only offer "user" and "admin"; because the type is word(), the
        // client still accepts any other single token.
        root.addChild(withCommandArgument(wordArgument("type")
                .suggests(fixedSuggestions("user", "admin")))
                .build());
    }

    /**
     * Builds "create <name> [password]", "join <group_or_name> [password]", "leave", "list" and
     * "delete <group_or_name>". The create and join literals do not execute on their own, so each
     * needs at least its first argument, and only delete's suggestions can include admin-managed
     * groups.
     */
    private void addGroupsSyntax(CommandNode<Object> root) {
        LiteralArgumentBuilder<Object> create = literal("create");
        RequiredArgumentBuilder<Object, String> createName =
                withCommandArgument(stringArgument("name"));
        createName.then(withCommandArgument(stringArgument("password")));
        create.then(createName);
        root.addChild(create.build());

        LiteralArgumentBuilder<Object> join = literal("join");
        RequiredArgumentBuilder<Object, String> joinGroup =
                withCommandArgument(suggestingArgument("group_or_name",
                        false));
        joinGroup.then(withCommandArgument(stringArgument("password")));
        join.then(joinGroup);
        root.addChild(join.build());

        root.addChild(withCommandLiteral(literal("leave")).build());
        root.addChild(withCommandLiteral(literal("list")).build());
        LiteralArgumentBuilder<Object> delete =
                withCommandLiteral(literal("delete"));
        delete.then(withCommandArgument(suggestingArgument("group_or_name",
                true)));
        root.addChild(delete.build());
    }

    private void addPlayersSyntax(CommandNode<Object> root,
                                  boolean adminWithoutPlayers) {
        // The players node only executes on its own when requested.
        RequiredArgumentBuilder<Object, Object> players =
                playersArgument("players");
        // Without the flag, a player selector on its own is not a complete command; the "enabled"
        // boolean must follow it.
        if (adminWithoutPlayers)
            players.executes(command);
        players.then(withCommandArgument(boolArgument("enabled")));
        root.addChild(players.build());
    }

    /**
     * Forms "<group 1-255> <global|external|environmental> <true|false>", where only the final
     * boolean executes, so a line that stops early is incomplete in the client tree.
     */
    private void addGroupsSettingsSyntax(CommandNode<Object> root) {
        RequiredArgumentBuilder<Object, Integer> group =
                groupNumberArgument("group");
        RequiredArgumentBuilder<Object, String> setting =
                wordArgument("groups_setting").suggests(fixedSuggestions(
                        "global", "external", "environmental"));
        setting.then(withCommandArgument(boolArgument("enabled")));
        group.then(setting);
        root.addChild(group.build());
    }

    /**
     * Builds "create <free number>", "move <0-255> <players>", "leave <players>", "list" and
     * "delete <1-255>". Only move accepts 0, through groupNumberOrZeroArgument.
     */
    private void addGroupsAdminSyntax(CommandNode<Object> root) {
        LiteralArgumentBuilder<Object> create = literal("create");
        create.then(withCommandArgument(freeGroupNumberArgument(
                "group")));
        root.addChild(create.build());

        LiteralArgumentBuilder<Object> move = literal("move");
        RequiredArgumentBuilder<Object, Integer> target =
                groupNumberOrZeroArgument("group");
        target.then(withCommandArgument(playersArgument("players")));
        move.then(target);
        root.addChild(move.build());

        LiteralArgumentBuilder<Object> leave = literal("leave");
        leave.then(withCommandArgument(playersArgument("players")));
        root.addChild(leave.build());
        root.addChild(withCommandLiteral(literal("list")).build());
        LiteralArgumentBuilder<Object> delete = literal("delete");
        delete.then(withCommandArgument(groupNumberArgument("group")));
        root.addChild(delete.build());
    }

    private void addSfxSyntax(CommandNode<Object> root) {
        LiteralArgumentBuilder<Object> add = literal("add");
        RequiredArgumentBuilder<Object, String> name =
                wordArgument("name");
        // greedyString consumes the rest of the line, so "definition" must stay the last argument
        // on this path.
        name.then(withCommandArgument(greedyArgument("definition")));
        add.then(name);
        root.addChild(add.build());

        LiteralArgumentBuilder<Object> delete = literal("delete");
        delete.then(withCommandArgument(wordArgument(
                "name").suggests(sfxSuggestions())));
        root.addChild(delete.build());
        root.addChild(withCommandLiteral(literal("list")).build());
    }

    /**
     * Forms "set <players> <effect>" with six literal effects plus "custom <name>", and "clear
     * <players>". The selector node has no executor, so an effect is required after it.
     */
    private void addSfxPlayerSyntax(CommandNode<Object> root) {
        LiteralArgumentBuilder<Object> set = literal("set");
        RequiredArgumentBuilder<Object, Object> players =
                playersArgument("players");
        for (String effect : Arrays.asList("normal", "cave", "water",
                "echo", "radio", "nether"))
            players.then(withCommandLiteral(literal(effect)));
        LiteralArgumentBuilder<Object> custom = literal("custom");
        custom.then(withCommandArgument(wordArgument("custom_effect")
                .suggests(sfxSuggestions())));
        players.then(custom);
        set.then(players);
        root.addChild(set.build());

        LiteralArgumentBuilder<Object> clear = literal("clear");
        clear.then(withCommandArgument(playersArgument("players")));
        root.addChild(clear.build());
    }

    /**
     * Turns the native command source into a Bukkit sender by calling its getBukkitSender method
     * reflectively. It then re-dispatches the whole typed line, including any "vcmc:" prefix, with
     * one leading slash removed; "/sfx delete rain" becomes "sfx delete rain".
     */
    private int dispatchTypedCommand(CommandContext<Object> context) {
        try {
            Object nativeSender = context.getSource();
            CommandSender sender = (CommandSender)
                    nativeSender.getClass()
                            .getMethod("getBukkitSender")
                            .invoke(nativeSender);
            String input = context.getInput();
            if (input.startsWith("/"))
                input = input.substring(1);
            Bukkit.dispatchCommand(sender, input);
            // Reports SINGLE_SUCCESS (1) whatever Bukkit.dispatchCommand returns. Only an
            // exception gives 0, after a warning is logged.
            return Command.SINGLE_SUCCESS;
        } catch (Throwable t) {
            plugin.getLogger().warning(
                    "[VCMC] Typed command dispatch failed: "
                            + t.getMessage());
            return 0;
        }
    }

    /**
     * Sends the current command tree again to every online player,
     * using the manager's single-player send method if one is found.
     */
    private void resendToPlayers(Object manager) throws Exception {
        // The send method is recognised by shape alone: the first public method that takes one
        // EntityPlayer and returns void. When none matches, players are not resent anything and no
        // error is raised.
        Method sender = null;
        for (Method method : manager.getClass().getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length == 1
                    && "net.minecraft.server.level.EntityPlayer"
                            .equals(parameters[0].getName())
                    && method.getReturnType() == void.class) {
                sender = method;
                break;
            }
        }
        if (sender == null)
            return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            // getHandle, reached by reflection, yields the native player object that the send
            // method expects.
            Object handle = player.getClass()
                    .getMethod("getHandle").invoke(player);
            sender.invoke(manager, handle);
        }
    }

    /**
     * Removing a name that is not present has no effect on either path.
     */
    @SuppressWarnings("unchecked")
    private static void removeChild(CommandNode<?> parent, String name)
            throws Exception {
        try {
            // The removeCommand method is used first when the node class exposes it.
            parent.getClass().getMethod("removeCommand", String.class)
                    .invoke(parent, name);
            return;
        } catch (NoSuchMethodException expected) {
            // Fall back to clearing the child maps directly.
        }
        // The fallback walks up from the node's own class through its superclasses, removing the
        // name from every map field called children, literals or arguments. A class that lacks
        // such a field is skipped.
        Class<?> cls = parent.getClass();
        while (cls != null) {
            for (String fieldName : Arrays.asList("children",
                    "literals", "arguments")) {
                try {
                    Field field = cls.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object value = field.get(parent);
                    if (value instanceof Map)
                        ((Map<Object, ?>) value).remove(name);
                } catch (NoSuchFieldException ignored) {
                }
            }
            cls = cls.getSuperclass();
        }
    }

    private RequiredArgumentBuilder<Object, String> wordArgument(
            String name) {
        // word() reads a single unquoted token and stops at the first space.
        return RequiredArgumentBuilder.argument(
                name, StringArgumentType.word());
    }

    private RequiredArgumentBuilder<Object, String> stringArgument(
            String name) {
        return RequiredArgumentBuilder.argument(
                name, StringArgumentType.string());
    }

    private RequiredArgumentBuilder<Object, String> greedyArgument(
            String name) {
        // greedyString() takes everything left on the line.
        return RequiredArgumentBuilder.argument(
                name, StringArgumentType.greedyString());
    }

    private RequiredArgumentBuilder<Object, Boolean> boolArgument(
            String name) {
        return RequiredArgumentBuilder.argument(
                name, BoolArgumentType.bool());
    }

    /**
     * string() is used so a quoted group name with spaces can be typed, matching the quoted forms
     * that the suggestions produce.
     */
    private RequiredArgumentBuilder<Object, String>
            suggestingArgument(String name, boolean adminAware) {
        return stringArgument(name).suggests(
                adminAwareGroupSuggestions(adminAware));
    }

    private RequiredArgumentBuilder<Object, Integer>
            groupNumberArgument(String name) {
        // The 1 to 255 range is enforced by the client parser, so 0 or 256 are rejected before any
        // dispatch happens.
        return RequiredArgumentBuilder.argument(
                name, IntegerArgumentType.integer(1, 255))
                .suggests(groupSuggestions(false));
    }

    private RequiredArgumentBuilder<Object, Integer>
            groupNumberOrZeroArgument(String name) {
        // The same range but starting at 0, and "0" is offered first among the suggestions.
        return RequiredArgumentBuilder.argument(
                name, IntegerArgumentType.integer(0, 255))
                .suggests(groupSuggestions(true));
    }

    private RequiredArgumentBuilder<Object, Integer>
            freeGroupNumberArgument(String name) {
        return RequiredArgumentBuilder.argument(
                name, IntegerArgumentType.integer(1, 255))
                .suggests(freeGroupNumberSuggestions());
    }

    /**
     * The class and factory pairs are tried in order and the first one that loads and returns a
     * parser wins. If every attempt fails, the last error is chained as the cause, and
     * publishSyntax catches the exception.
     */
    @SuppressWarnings("unchecked")
    private RequiredArgumentBuilder<Object, Object>
            playersArgument(String name) {
        // Minecraft's player-selector parser, tried under both known
        // class and factory names.
        String[][] factories = new String[][] {
                {"net.minecraft.commands.arguments.ArgumentEntity", "d"},
                {"net.minecraft.commands.arguments.EntityArgument",
                        "players"}
        };
        Throwable last = null;
        for (String[] factory : factories) {
            try {
                Class<?> parserFactory = Class.forName(factory[0]);
                Method method =
                        parserFactory.getMethod(factory[1]);
                ArgumentType<?> selector =
                        (ArgumentType<?>) method.invoke(null);
                return (RequiredArgumentBuilder<Object, Object>)
                        RequiredArgumentBuilder.argument(
                                name, selector);
            } catch (Throwable t) {
                last = t;
            }
        }
        throw new IllegalStateException(
                "Minecraft player-selector parser unavailable",
                last);
    }

    private LiteralArgumentBuilder<Object> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /**
     * executes() changes and returns the same builder, so children added later with then() are
     * kept.
     */
    private <T> RequiredArgumentBuilder<Object, T>
            withCommandArgument(RequiredArgumentBuilder<Object, T>
                                        argument) {
        return argument.executes(command);
    }

    private LiteralArgumentBuilder<Object>
            withCommandLiteral(LiteralArgumentBuilder<Object> builder) {
        return builder.executes(command);
    }

    private SuggestionProvider<Object> adminAwareGroupSuggestions(
            final boolean allowAdminNames) {
        return new SuggestionProvider<Object>() {
            public CompletableFuture<Suggestions> getSuggestions(
                    CommandContext<Object> context,
                    SuggestionsBuilder builder) {
                List<String> values = new ArrayList<String>();
                // When allowAdminNames is false, admin-managed groups are hidden even from
                // operators. When it is true they appear only if the source resolves to a sender
                // that is op or has vcmc.admin; if resolving the sender throws, they are hidden.
                boolean includeAdmin = allowAdminNames;
                if (includeAdmin) {
                    try {
                        Object source = context.getSource();
                        CommandSender sender =
                                (CommandSender) source.getClass()
                                        .getMethod("getBukkitSender")
                                        .invoke(source);
                        includeAdmin = sender.isOp()
                                || sender.hasPermission("vcmc.admin");
                    } catch (Throwable t) {
                        includeAdmin = false;
                    }
                }
                for (GroupManager.Group group
                        : plugin.getGroupManager().getSortedGroups()) {
                    if (group.adminManaged && !includeAdmin)
                        continue;
                    // Each group offers its number and, when the name is not blank, its name
                    // escaped for string(). Group 3 named "Red Team" gives "3" and the name
                    // wrapped in double quotes, because of the space.
                    values.add(String.valueOf(group.number));
                    if (group.name != null
                            && !group.name.trim().isEmpty())
                        values.add(StringArgumentType
                                .escapeIfRequired(group.name));
                }
                return filterSuggestions(builder, values);
            }
        };
    }

    /**
     * Lists every group's number, admin-managed ones included, and puts "0" first when includeZero
     * is set.
     */
    private SuggestionProvider<Object> groupSuggestions(
            final boolean includeZero) {
        return new SuggestionProvider<Object>() {
            public CompletableFuture<Suggestions> getSuggestions(
                    CommandContext<Object> context,
                    SuggestionsBuilder builder) {
                List<String> values = new ArrayList<String>();
                if (includeZero)
                    values.add("0");
                for (GroupManager.Group group
                        : plugin.getGroupManager().getSortedGroups())
                    values.add(String.valueOf(group.number));
                return filterSuggestions(builder, values);
            }
        };
    }

    private SuggestionProvider<Object> freeGroupNumberSuggestions() {
        return new SuggestionProvider<Object>() {
            public CompletableFuture<Suggestions> getSuggestions(
                    CommandContext<Object> context,
                    SuggestionsBuilder builder) {
                List<String> values = new ArrayList<String>();
                // Asks getGroup for each number from 1 to 255 on every request and offers those
                // with no group; if groups 1 and 2 exist, it offers 3 through 255.
                for (int number = 1; number <= 255; number++)
                    if (plugin.getGroupManager().getGroup(number) == null)
                        values.add(String.valueOf(number));
                return filterSuggestions(builder, values);
            }
        };
    }

    private SuggestionProvider<Object> sfxSuggestions() {
        return new SuggestionProvider<Object>() {
            public CompletableFuture<Suggestions> getSuggestions(
                    CommandContext<Object> context,
                    SuggestionsBuilder builder) {
                // The effect names are fetched from the SFX manager each time, so newly added
                // effects appear at once.
                return filterSuggestions(builder,
                        plugin.getSfxManager().getEffectNames());
            }
        };
    }

    private SuggestionProvider<Object>
            fixedSuggestions(final String... values) {
        return new SuggestionProvider<Object>() {
            public CompletableFuture<Suggestions> getSuggestions(
                    CommandContext<Object> context,
                    SuggestionsBuilder builder) {
                return filterSuggestions(builder, Arrays.asList(values));
            }
        };
    }

    private static CompletableFuture<Suggestions> filterSuggestions(
            SuggestionsBuilder builder, Collection<String> values) {
        // Prefix match that ignores case, against the text typed so far for this argument. Typing
        // "re" suggests "Red" but not a quoted "Red Team", whose text starts with a quote mark;
        // typing a quote first does match it.
        String remaining = builder.getRemainingLowerCase();
        for (String value : values)
            if (value.toLowerCase(Locale.ROOT).startsWith(remaining))
                builder.suggest(value);
        // Completes at once, since every value is gathered on the calling thread.
        return builder.buildFuture();
    }

    /**
     * Keeps the unchecked cast of the reflectively obtained dispatcher in one place.
     */
    @SuppressWarnings("unchecked")
    private static CommandDispatcher<Object> cast(Object value) {
        return (CommandDispatcher<Object>) value;
    }
}
