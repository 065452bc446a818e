/*
 * Hooks into Geyser and Netty entirely through reflection, so the plugin needs neither library at
 * compile time and only logs a warning when they are absent. install subscribes to session logins
 * and also walks the sessions already online, and for each one installPacketRepair adds a single
 * named outbound handler to the session's Netty pipeline. That handler intercepts writes, and
 * repairPacket picks out available-commands packets. It hands each one to trimCommandTrees, which
 * swaps every listed root for a copy with no overloads, and then to logOverloads, which records
 * what is left. The static installed flag and the name set are the only shared state.
 */
package com.nortenor.vcmc;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Installs an outbound Netty handler on every Geyser session that rewrites the
 * AvailableCommandsPacket, publishing VCMC's command roots without their
 * parameter trees, and logs the overloads that remain.
 */
final class BedrockCommandRepair {
    /**
     * Set by the first install call that wins compareAndSet, so repeated or concurrent calls
     * return at once. It is cleared again if that setup throws, which lets a later call retry.
     */
    private static final AtomicBoolean installed = new AtomicBoolean();
    /**
     * Roots to trim and log. Names are matched exactly and case-sensitively, after isAllowedRoot
     * strips one leading vcmc: namespace.
     */
    private static final Set<String> commandNames = new HashSet<String>(Arrays.asList(
            "verify", "menu", "groups", "admin", "mute", "m", "deafen", "d",
            "room", "reconnect", "join", "groups-settings", "groups-admin",
            "megaphone", "sfx", "sfx-player"));

    /**
     * Failures are contained at two levels. A failure of the whole setup is logged and resets the
     * flag. A failure for one session is logged and skipped, so the other sessions still get the
     * handler.
     */
    static void install(final VCMCPlugin plugin) {
        if (!installed.compareAndSet(false, true)) return;
        try {
            Class<?> apiClass = Class.forName("org.geysermc.geyser.api.GeyserApi");
            Object api = apiClass.getMethod("api").invoke(null);
            Object eventBus = apiClass.getMethod("eventBus").invoke(api);
            Class<?> registrarClass = Class.forName("org.geysermc.geyser.api.event.EventRegistrar");
            Object registrar = registrarClass.getMethod("of", Object.class).invoke(null, plugin);
            Class<?> loginClass = Class.forName("org.geysermc.geyser.api.event.bedrock.SessionLoginEvent");
            Method subscribe = null;
            // Picks the first public subscribe overload with three parameters whose last one
            // accepts a Consumer, matching subscribe(registrar, eventClass, listener). If none
            // exists, the NoSuchMethodException below aborts setup through the outer catch.
            for (Method method : eventBus.getClass().getMethods()) {
                if ("subscribe".equals(method.getName()) && method.getParameterTypes().length == 3
                        && Consumer.class.isAssignableFrom(method.getParameterTypes()[2])) {
                    subscribe = method;
                    break;
                }
            }
            if (subscribe == null) throw new NoSuchMethodException("Geyser event subscribe");
            // The listener runs on each later session login and reaches the pipeline through the
            // event's connection accessor.
            subscribe.invoke(eventBus, registrar, loginClass, new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    try {
                        Object connection = event.getClass().getMethod("connection").invoke(event);
                        installPacketRepair(plugin, connection);
                    } catch (Throwable throwable) {
                        plugin.getLogger().warning("[VCMC][commands] Could not install Bedrock command packet repair: "
                                + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                    }
                }
            });
            // Sessions that logged in before the subscription never fire the event, so they are
            // handled here. The name check in installPacketRepair keeps a session reached by both
            // paths from getting two handlers.
            Object connections = apiClass.getMethod("onlineConnections").invoke(api);
            if (connections instanceof Collection) {
                for (Object connection : (Collection<?>) connections) {
                    try {
                        installPacketRepair(plugin, connection);
                    } catch (Throwable throwable) {
                        plugin.getLogger().warning("[VCMC][commands] Could not install Bedrock command packet repair: "
                                + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                    }
                }
            }
        } catch (Throwable throwable) {
            installed.set(false);
            plugin.getLogger().warning("[VCMC][commands] Geyser overload audit unavailable: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    private static void installPacketRepair(final VCMCPlugin plugin, Object connection) throws Exception {
        // Walks connection, upstream, session, peer, channel and pipeline in turn. Any missing
        // accessor throws NoSuchMethodException to the caller, which logs it.
        Object session = connection.getClass().getMethod("getUpstream").invoke(connection);
        session = session.getClass().getMethod("getSession").invoke(session);
        Object peer = session.getClass().getMethod("getPeer").invoke(session);
        Object channel = peer.getClass().getMethod("getChannel").invoke(peer);
        Object pipeline = channel.getClass().getMethod("pipeline").invoke(channel);
        final String name = "vcmc-command-packet-repair";
        // A handler already present under this name means the session is done, so returning keeps
        // repeated calls idempotent; Netty's addLast would reject a duplicate name anyway.
        if (pipeline.getClass().getMethod("get", String.class).invoke(pipeline, name) != null) return;
        final Class<?> outboundClass = Class.forName("io.netty.channel.ChannelOutboundHandler");
        final Class<?> handlerClass = Class.forName("io.netty.channel.ChannelHandler");
        // A dynamic proxy implements ChannelOutboundHandler, so no Netty type is needed at compile
        // time. Every interface method arrives in invoke with the channel context as args[0].
        Object handler = Proxy.newProxyInstance(outboundClass.getClassLoader(), new Class<?>[]{outboundClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();
                        // Object methods are answered locally: the handler prints as its pipeline
                        // name and uses identity for equality and hashing.
                        if (method.getDeclaringClass() == Object.class) {
                            if ("toString".equals(methodName)) return name;
                            if ("hashCode".equals(methodName)) return System.identityHashCode(proxy);
                            if ("equals".equals(methodName)) return proxy == args[0];
                        }
                        // Lifecycle callbacks need no work and are not forwarded.
                        if ("handlerAdded".equals(methodName) || "handlerRemoved".equals(methodName)) return null;
                        // Forwarded by hand because the context's counterpart is named
                        // fireExceptionCaught, so the same-name delegation below would find no
                        // matching method.
                        if ("exceptionCaught".equals(methodName)) {
                            Object context = args[0];
                            method.getParameterTypes()[0].getMethod("fireExceptionCaught", Throwable.class)
                                    .invoke(context, args[1]);
                            return null;
                        }
                        // Only write carries a packet, and it is repaired in place before being
                        // passed on. repairPacket catches its own errors, so the write always
                        // continues.
                        if ("write".equals(methodName) && args != null && args.length >= 2) {
                            repairPacket(plugin, args[1]);
                        }
                        // pass the call on through the context method of the same name
                        Object context = args[0];
                        Class<?> contextType = method.getParameterTypes()[0];
                        Class<?>[] parameterTypes = method.getParameterTypes();
                        // For example, write(ctx, msg, promise) becomes ctx.write(msg, promise)
                        // and flush(ctx) becomes ctx.flush(). The first parameter type and first
                        // argument are dropped to form the lookup signature and the call.
                        Class<?>[] delegatedTypes = new Class<?>[parameterTypes.length - 1];
                        System.arraycopy(parameterTypes, 1, delegatedTypes, 0, delegatedTypes.length);
                        Object[] delegatedArgs = new Object[args.length - 1];
                        System.arraycopy(args, 1, delegatedArgs, 0, delegatedArgs.length);
                        contextType.getMethod(methodName, delegatedTypes).invoke(context, delegatedArgs);
                        return null;
                    }
                });
        pipeline.getClass().getMethod("addLast", String.class, handlerClass).invoke(pipeline, name, handler);
        plugin.getLogger().info("[VCMC][commands] Installed final Bedrock command packet repair.");
    }

    private static void repairPacket(VCMCPlugin plugin, Object packetWrapper) {
        try {
            // Classes are compared by name because the protocol library is not linked at compile
            // time. Any other message, or a wrapper around another packet type, passes through
            // unchanged.
            if (!"org.cloudburstmc.protocol.bedrock.netty.BedrockPacketWrapper".equals(
                    packetWrapper.getClass().getName())) return;
            Object packet = packetWrapper.getClass().getMethod("getPacket").invoke(packetWrapper);
            if (packet == null || !"org.cloudburstmc.protocol.bedrock.packet.AvailableCommandsPacket".equals(
                    packet.getClass().getName())) return;
            // Trimming runs first, so the log shows the packet as it will actually be sent.
            trimCommandTrees(plugin, packet);
            logOverloads(plugin, packet);
        } catch (Throwable throwable) {
            plugin.getLogger().warning("[VCMC][commands] Could not repair final Bedrock command packet: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    private static void trimCommandTrees(VCMCPlugin plugin, Object packet) {
        int repaired = 0;
        try {
            Object commands = packet.getClass().getMethod("getCommands").invoke(packet);
            // A packet whose commands are not a List is left alone, with no log line.
            if (!(commands instanceof List<?>)) return;
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) commands;
            // ListIterator.set replaces each matching entry in place, keeping the other commands
            // and the list order. If the list rejects set, the exception is logged below, and
            // entries already replaced stay replaced.
            for (ListIterator<Object> iterator = list.listIterator(); iterator.hasNext(); ) {
                Object command = iterator.next();
                if (!isAllowedRoot(getCommandName(command))) continue;
                Class<?> commandClass = command.getClass();
                Method getAliases = commandClass.getMethod("getAliases");
                Method getPermission = commandClass.getMethod("getPermission");
                Class<?> overloadsType = commandClass.getMethod("getOverloads").getReturnType();
                // An empty array of the same element type that getOverloads returns, so it matches
                // the constructor's last parameter type exactly.
                Object emptyOverloads = Array.newInstance(overloadsType.getComponentType(), 0);
                // The copy comes from the seven-argument constructor, resolved from the getters'
                // return types. It carries over name, description, flags, permission, aliases and
                // subcommands unchanged; only the overloads differ.
                Object replacement = commandClass
                        .getConstructor(String.class, String.class, Set.class,
                                getPermission.getReturnType(), getAliases.getReturnType(),
                                List.class, overloadsType)
                        .newInstance(commandClass.getMethod("getName").invoke(command),
                                commandClass.getMethod("getDescription").invoke(command),
                                commandClass.getMethod("getFlags").invoke(command),
                                getPermission.invoke(command), getAliases.invoke(command),
                                commandClass.getMethod("getSubcommands").invoke(command), emptyOverloads);
                iterator.set(replacement);
                repaired++;
            }
            // Logged for every such packet, with a count of 0 when no listed root is present.
            plugin.getLogger().info("[VCMC][commands] Published " + repaired
                    + " Bedrock command root(s) without parameter trees.");
        } catch (Throwable throwable) {
            plugin.getLogger().warning("[VCMC][commands] Could not remove Bedrock parameter trees: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    private static void logOverloads(VCMCPlugin plugin, Object packet) {
        try {
            // Runs after trimming, so listed roots normally log as name=0[], e.g. verify=0[];
            // mute=0[].
            Iterable<?> commands = getCommandIterable(packet);
            StringBuilder summary = new StringBuilder();
            for (Object command : commands) {
                String name = getCommandName(command);
                if (!isAllowedRoot(name)) continue;
                Object data = getOverloadData(command);
                if (summary.length() > 0) summary.append("; ");
                // Each entry is name=overloadCount followed by the bracketed detail from
                // describeOverloads.
                summary.append(name).append('=').append(Array.getLength(data));
                summary.append(describeOverloads(data));
            }
            plugin.getLogger().info("[VCMC][commands] Bedrock overloads: " + summary);
        } catch (Throwable throwable) {
            plugin.getLogger().warning("[VCMC][commands] Could not inspect Bedrock overloads: "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    private static Iterable<?> getCommandIterable(Object packet) throws Exception {
        Object commands = null;
        try {
            // Tries the bean-style getter first, then a record-style accessor. A packet with
            // neither throws NoSuchMethodException up to logOverloads, which logs a warning.
            commands = packet.getClass().getMethod("getCommands").invoke(packet);
        } catch (NoSuchMethodException ignored) {
            Method method = packet.getClass().getMethod("commands");
            method.setAccessible(true);
            commands = method.invoke(packet);
        }
        if (!(commands instanceof Iterable<?>)) throw new IllegalStateException("Bedrock command collection is not iterable");
        return (Iterable<?>) commands;
    }

    private static String getCommandName(Object command) throws Exception {
        try {
            // String.valueOf turns a null name into the text null, which isAllowedRoot then
            // rejects instead of throwing.
            return String.valueOf(command.getClass().getMethod("getName").invoke(command));
        } catch (NoSuchMethodException ignored) {
            Method method = command.getClass().getMethod("name");
            method.setAccessible(true);
            return String.valueOf(method.invoke(command));
        }
    }

    private static Object getOverloadData(Object command) throws Exception {
        try {
            // Same getter-then-accessor fallback, returning the raw array that Array.getLength and
            // describeOverloads read.
            return command.getClass().getMethod("getOverloads").invoke(command);
        } catch (NoSuchMethodException ignored) {
            Method method = command.getClass().getMethod("paramData");
            method.setAccessible(true);
            return method.invoke(command);
        }
    }

    private static String describeOverloads(Object overloads) throws Exception {
        // Builds strings like [a:T,b:E{on/off}?|] for two overloads. In that example the first
        // overload has parameter a of type T and optional enum parameter b of type E with values
        // on and off, and the second has no parameters. Overloads are split by |, parameters by
        // commas and enum keys by slashes.
        StringBuilder sb = new StringBuilder("[");
        for (int overload = 0; overload < Array.getLength(overloads); overload++) {
            if (overload > 0) sb.append('|');
            Object info = Array.get(overloads, overload);
            // Each overload entry exposes its own parameter array, also through a method named
            // getOverloads.
            Object parameters = info.getClass().getMethod("getOverloads").invoke(info);
            for (int parameter = 0; parameter < Array.getLength(parameters); parameter++) {
                if (parameter > 0) sb.append(',');
                Object parameterData = Array.get(parameters, parameter);
                sb.append(parameterData.getClass().getMethod("getName").invoke(parameterData));
                Object type = parameterData.getClass().getMethod("getType").invoke(parameterData);
                if (type != null) sb.append(':').append(type);
                Object enumData = parameterData.getClass().getMethod("getEnumData").invoke(parameterData);
                if (enumData != null) {
                    Object values = enumData.getClass().getMethod("getValues").invoke(enumData);
                    // Only map-shaped enum values are listed, by key in the map's iteration order;
                    // other shapes print no braces at all.
                    if (values instanceof Map<?, ?>) {
                        sb.append('{');
                        int count = 0;
                        for (Object key : ((Map<?, ?>) values).keySet()) {
                            if (count++ > 0) sb.append('/');
                            sb.append(key);
                        }
                        sb.append('}');
                    }
                }
                if ((Boolean) parameterData.getClass().getMethod("isOptional").invoke(parameterData)) sb.append('?');
            }
        }
        return sb.append(']').toString();
    }

    private static boolean isAllowedRoot(String name) {
        // Strips one vcmc: prefix, so vcmc:mute and mute both match, while vcmc:vcmc:m becomes
        // vcmc:m and does not.
        if (name.startsWith("vcmc:")) name = name.substring("vcmc:".length());
        return commandNames.contains(name);
    }
}
