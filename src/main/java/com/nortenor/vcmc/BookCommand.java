/*
 * Gives players a written help book, either automatically once after they join or on demand
 * through a command, and offers tab completion for that command. On join, a delayed task looks the
 * player up again by UUID and decides whether a starter book is due. Whether it was handled is
 * recorded as a flag in the player's persistent data, so it is checked only once per player. Both
 * paths build the book in giveBook from translated page keys. Only the command path is
 * rate-limited, through an in-memory per-UUID timestamp map.
 */
package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataType;

public final class BookCommand implements CommandExecutor, TabCompleter, Listener {
    private final VCMCPlugin plugin;
    private final NamespacedKey starterBookKey;
    /**
     * Maps each player's UUID to the time in milliseconds of their last successful command give.
     * Books given on join are not recorded here.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    private static final long COOLDOWN_MS = 30_000L;
    // Delay before the second starter-book check for non-admin players.
    private static final long FORM_DELAY_TICKS = 140L;

    /**
     * Translation keys for the pages. The array order is the page order in the book.
     */
    private static final String[] USER_PAGES = {
        "book_intro", "book_user_main", "book_user_audio", "book_user_groups", "book_footer"
    };
    private static final String[] ADMIN_PAGES = {
        "book_intro", "book_admin_main", "book_admin_user", "book_admin_moderation",
        "book_admin_voice", "book_admin_effects", "book_admin_policy", "book_footer"
    };

    public BookCommand(VCMCPlugin plugin) {
        this.plugin = plugin;
        // Only the presence of this key matters to the join check. The stored byte value is never
        // read back.
        this.starterBookKey = new NamespacedKey(plugin, "starter_book_v2");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Only the UUID is captured, and the player is resolved again when the task runs. A player
        // who has left by then is not found, and the task does nothing.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> grantStarterBook(uuid, false), 60L);
    }

    private void grantStarterBook(UUID uuid, boolean isRetry) {
        Player player = plugin.getServer().getPlayer(uuid);
        // The setting is read when the task runs, not at join time.
        if (player == null || !player.isOnline() || !plugin.settingStarterBooks) return;
        if (player.getPersistentDataContainer().has(starterBookKey, PersistentDataType.BYTE)) return;

        boolean isAdmin = player.isOp() || player.hasPermission("vcmc.admin");
        if (!isAdmin && plugin.getVoiceInterop().isAvailable()) {
            // Players on an external voice client get no book; only mark the starter book as handled.
            if (plugin.getVoiceInterop().isExternalClient(uuid)) {
                markStarterBookGiven(player);
                return;
            }
            // Check once more later, in case the client has not registered yet.
            if (!isRetry) {
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> grantStarterBook(uuid, true), FORM_DELAY_TICKS);
                return;
            }
            // Second pass without an external client: fall through and give the book.
        }
        // The flag is set only when giveBook succeeds. If it fails because there is no item meta,
        // the player stays unmarked and is checked again on their next join.
        if (giveBook(player, isAdmin ? "admin" : "user")) markStarterBookGiven(player);
    }

    private void markStarterBookGiven(Player player) {
        player.getPersistentDataContainer().set(starterBookKey, PersistentDataType.BYTE, (byte) 1);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) { sender.sendMessage("VCMC: this command can only be used by a player."); return true; }
        Player player = (Player) sender;
        String arg = args.length == 0 ? "" : args[0].toLowerCase();
        if (!arg.isEmpty() && !"admin".equals(arg) && !"user".equals(arg)) {
            player.sendMessage(Translations.translateForPlayer(player, "book_usage"));
            return true;
        }
        long now = System.currentTimeMillis();
        long last = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // A player with no entry uses 0, so remainingMs is negative and they are not blocked.
        // Example: with 12,300 ms left, (12300 + 999) / 1000 gives 13 seconds, rounding up so the
        // message never says 0.
        long remainingMs = COOLDOWN_MS - (now - last);
        if (remainingMs > 0) {
            long wholeSeconds = (remainingMs + 999) / 1000;
            player.sendMessage(Translations.translateWithArg(player, "book_cooldown", "seconds", String.valueOf(wholeSeconds)));
            return true;
        }
        // With no argument, the book type follows the sender's op status or permission. An
        // explicit argument is used as given.
        String type = arg.isEmpty() ? ((player.isOp() || player.hasPermission("vcmc.admin")) ? "admin" : "user") : arg;
        if (giveBook(player, type)) {
            // Entries whose 30 s window has passed are pruned on each successful give, before the
            // current time is stored.
            cooldowns.values().removeIf(time -> now - time >= COOLDOWN_MS);
            cooldowns.put(player.getUniqueId(), now);
            player.sendMessage(Translations.translateWithArg(player, "book_received", "type", type));
        }
        return true;
    }

    private boolean giveBook(Player player, String type) {
        boolean isAdmin = "admin".equals(type);
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta == null) return false;
        meta.setTitle(isAdmin ? "VCMC Admin Commands" : "VCMC User Commands");
        meta.setAuthor("VCMC");
        List<String> pages = new ArrayList<>();
        String[] keys = isAdmin ? ADMIN_PAGES : USER_PAGES;
        for (String key : keys) {
            String page = Translations.translateForPlayer(player, key);
            // '&' colour codes in the translated text become section-sign formatting codes.
            pages.add(ChatColor.translateAlternateColorCodes('&', page));
        }
        meta.setPages(pages);
        book.setItemMeta(meta);
        // addItem returns the stacks that did not fit. These are dropped at the player's location,
        // so the book still reaches them when the inventory is full.
        for (ItemStack leftover : player.getInventory().addItem(book).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed. It is matched case-insensitively by prefix, so an
        // empty prefix offers both options.
        if (args.length != 1) return Collections.emptyList();
        String prefix = args[0].toLowerCase();
        List<String> results = new ArrayList<>();
        for (String option : Arrays.asList("user", "admin")) {
            if (option.startsWith(prefix)) results.add(option);
        }
        return results;
    }
}
