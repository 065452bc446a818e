/*
 * Checks the written command books and the chest-inventory menus of Java players. The first host
 * turns starter books off to test /book: which book each player gets, the page count, the
 * cooldown, the usage message, and the drop on the ground when the inventory is full. The second
 * host checks that a joining player gets one delayed starter book and no second one after
 * rejoining. The menu test links a player and clicks chest slots. It then checks that the menus
 * redraw and that admin changes reach config.yml, the next sync and the placeholders.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class BookAndMenusTest {
    @Test
    void booksLandInTheInventoryOrOnTheGroundWithACooldownAndOneStarterBook() throws Exception {
        // Starter books are off, so the only book in Steve's inventory comes from /book.
        try (Host host = new Host("starter-books: false").start()) {
            StandInPlayer steve = host.join("Steve");
            host.command(steve, "book");
            assertEquals("You received the VCMC user book.", Host.last(steve));
            BookMeta book = (BookMeta) steve.getItem(0).getItemMeta();
            assertEquals("VCMC User Commands", book.getTitle());
            assertEquals(5, book.getPages().size());
            assertTrue(book.getPages().get(0).startsWith("\u00a7lVCMC Voice Chat\u00a7r"));
            // A second book within the cooldown is refused whichever book is asked for.
            host.command(steve, "book admin");
            assertEquals("Wait 30s before taking another book.", Host.last(steve));
            host.command(steve, "book novel");
            assertEquals("Usage: /book [user|admin]", Host.last(steve));

            StandInPlayer alex = host.join("Alex");
            alex.setOp(true);
            // Alex is op, so plain /book gives the admin book; with 36 slots filled, it lands in
            // the world as a dropped item.
            for (int i = 0; i < 36; i++) alex.addItem(new ItemStack(Material.AIR));
            host.command(alex, "book");
            ItemStack dropped = host.server.getWorld("world").droppedItems.get(0).getItemStack();
            assertEquals("VCMC Admin Commands", ((BookMeta) dropped.getItemMeta()).getTitle());
        }
        try (Host host = new Host().start()) {
            StandInPlayer carl = host.join("Carl");
            // 61 ticks are enough for the delayed starter book to appear in slot 0.
            host.ticks(61);
            assertEquals("VCMC User Commands", ((BookMeta) carl.getItem(0).getItemMeta()).getTitle());
            host.server.quit("Carl");
            host.join("Carl");
            host.ticks(61);
            // After a quit and rejoin, no second starter book appears in slot 1.
            assertNull(carl.getItem(1));
        }
    }

    @Test
    void chestMenusShowTheStateAndChangeItThroughTheSettings() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            host.command(steve, "menu");
            // An unlinked player gets no menu, only the hint to use /verify.
            assertEquals("You are not connected with the VCMC app. Link it with /verify <code>.", Host.last(steve));
            host.link(steve);
            host.command(steve, "menu");
            // Slots 0, 4 and 8 hold the mic state, the mute toggle and the groups button.
            assertEquals("VCMC Voice:\n  0 PAPER \"Mic: idle\"\n  4 LIME_DYE \"Mute myself\"\n  8 BOOK \"Voice groups\"", steve.getOpenInventory().toString());
            // Clicking the toggle mutes Steve and redraws slot 4 in place as Unmute myself.
            steve.click(4, false);
            assertEquals("You muted yourself.", Host.last(steve));
            assertEquals("GRAY_DYE \"Unmute myself\"", steve.getOpenInventory().getItem(4).toString());
            steve.click(8, false);
            // The groups button prints the groups help, whose last line is the list command.
            assertEquals("/groups list - list the groups", Host.last(steve));

            host.command(steve, "admin");
            assertEquals("Only admins can open this menu.", Host.last(steve));
            steve.setOp(true);
            host.command(steve, "admin");
            assertEquals("LIME_DYE \"show-icons: on\"", steve.getOpenInventory().getItem(0).toString());
            // Together these four clicks must turn show-icons off, raise global-audio-radius from
            // its 48 to 56, set global-spatial-intensity to 0.9 and turn groups off in
            // roomSettings, as the asserts below check.
            steve.click(0, false);
            steve.click(5, false);
            steve.click(9, false);
            steve.click(10, true);
            assertEquals("GRAY_DYE \"show-icons: off\"", steve.getOpenInventory().getItem(0).toString());
            assertEquals("CLOCK \"global-audio-radius: 56\"", steve.getOpenInventory().getItem(9).toString());
            String config = Files.readString(host.folder.resolve("plugins/VCMC/config.yml"));
            assertTrue(config.contains("show-icons: false") && config.contains("global-spatial-intensity: 0.9"), config);
            assertFalse(host.nextSync().getAsJsonObject("roomSettings").get("groups").getAsBoolean());
            // With show-icons off, the mic icon placeholder resolves to an empty string.
            assertEquals("", me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(steve, "%vcmc_mic_icon%"));
        }
    }
}
