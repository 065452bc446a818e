/*
 * Checks that players on a Bedrock connection get their player, groups and admin menus as forms
 * instead of chest inventories. Answers typed into those forms drive muting, joining and creating
 * groups, and saving admin settings to config.yml and the next sync. It also checks that an Arabic
 * locale receives reshaped messages and forms, and it tests ArabicShaper.reshape directly.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.StandInGeyser;
import standin.StandInPlayer;

class BedrockTest {
    /**
     * Answers the player's open form, then ticks twice so the reply's effect is processed before
     * the caller asserts.
     */
    private static void answer(Host host, StandInGeyser geyser, StandInPlayer player, String answer) throws InterruptedException {
        geyser.connectionByUuid(player.getUniqueId()).answer(answer);
        host.ticks(2);
    }

    @Test
    void bedrockPlayersGetFormsForThePlayerAdminAndGroupsMenus() throws Exception {
        try (Host host = new Host()) {
            StandInGeyser geyser = StandInGeyser.install(host.server);
            host.start();
            StandInPlayer steve = host.join("Steve");
            // Steve creates a password group first, so the groups form has a third button, 2, for
            // it.
            host.command(steve, "groups create Den pw");
            StandInPlayer bedrock = geyser.joinBedrock(host.server, "Bedrock", "en_US");
            host.link(bedrock);

            host.command(bedrock, "menu");
            // The form lists numbered buttons; answering 0 picks Mute myself.
            assertEquals("VCMC Voice: Mic: idle\n  0) Mute myself\n  1) Voice groups", geyser.connectionByUuid(bedrock.getUniqueId()).form().toString());
            answer(host, geyser, bedrock, "0");
            assertEquals("You muted yourself.", Host.last(bedrock));

            host.command(bedrock, "groups");
            assertTrue(geyser.connectionByUuid(bedrock.getUniqueId()).form().toString().endsWith("2) #1 Den [password]"));
            // Picking the Den button opens a password form, answered with pw.
            answer(host, geyser, bedrock, "2");
            answer(host, geyser, bedrock, "pw");
            assertEquals("You joined group Den (#1).", Host.last(bedrock));
            host.command(bedrock, "groups");
            answer(host, geyser, bedrock, "0");
            // The creation form answer holds semicolon-separated fields: the name Cave and an
            // empty second field.
            answer(host, geyser, bedrock, "Cave;");
            assertEquals("Group Cave created as #2.", Host.last(bedrock));

            // A non-op is refused; after setOp the same command opens the admin form.
            host.command(bedrock, "admin");
            assertEquals("Only admins can open this menu.", Host.last(bedrock));
            bedrock.setOp(true);
            host.command(bedrock, "admin");
            // Slider 9 of the admin form is global-audio-radius, ranging from 1.0 to 256.0 and
            // currently 48.0.
            assertTrue(geyser.connectionByUuid(bedrock.getUniqueId()).form().toString().contains("9) slider global-audio-radius [1.0..256.0] = 48.0"));
            // One value per form field, in order, separated by semicolons. The tenth value, 64,
            // goes to slider 9, and the saved file must show show-icons false and coord-interval
            // 8.
            answer(host, geyser, bedrock, "false;false;true;true;true;true;true;true;false;64;0.5;false;3;true;true;true;true;true;8");
            String config = Files.readString(host.folder.resolve("plugins/VCMC/config.yml"));
            assertTrue(config.contains("show-icons: false") && config.contains("global-audio-radius: 64.0") && config.contains("coord-interval: 8"), config);
            // nextSync waits for a sync built after the answer, so its roomSettings already hold
            // the saved values.
            assertTrue(host.nextSync().getAsJsonObject("roomSettings").get("hearSpectators").getAsBoolean());
        }
    }

    @Test
    void bedrockArabicPlayersGetShapedMessagesAndForms() throws Exception {
        try (Host host = new Host()) {
            StandInGeyser geyser = StandInGeyser.install(host.server);
            host.start();
            StandInPlayer ali = geyser.joinBedrock(host.server, "Ali", "ar_SA");
            host.link(ali);
            // With locale ar_SA, chat messages and form text pass through the shaper; the expected
            // strings are its output.
            host.command(ali, "m");
            assertEquals(".\uFEDA\uFE97\uFEEE\uFEBB \uFE96\uFEE4\uFE98\uFEDB", Host.last(ali));
            host.command(ali, "menu");
            assertEquals("VCMC \uFE95\uFEEE\uFEBB: muted :\uFEE5\uFEEE\uFED3\uFEED\uFEAE\uFEDC\uFEF4\uFEE4\uFEDF\uFE8D\n"
                    + "  0) \uFEF2\uFE97\uFEEE\uFEBB \uFEE2\uFE98\uFEDB \uFE80\uFE8E\uFED0\uFEDF\uFE87\n"
                    + "  1) \uFE94\uFEF4\uFE97\uFEEE\uFEBC\uFEDF\uFE8D \uFE95\uFE8E\uFECB\uFEEE\uFEE4\uFEA0\uFEE4\uFEDF\uFE8D",
                    geyser.connectionByUuid(ali.getUniqueId()).form().toString());
        }
    }

    @Test
    void theShaperJoinsLettersSkipsHarakatAndMirrorsBrackets() {
        // Parentheses are swapped so they still enclose the reshaped text.
        assertEquals("(\uFE96\uFEF4\u064E\uFE91)", ArabicShaper.reshape("(\u0628\u064E\u064A\u062A)"));
        // Three letters come out as two glyphs; each line is reversed on its own, and the digits
        // 12 keep their order.
        assertEquals("\uFEFB\uFE8D\n\uFE80 12", ArabicShaper.reshape("\u0627\u0644\u0627\n12 \u0621"));
        // The &l and &r colour codes stay at the ends untouched, and only the text between them is
        // reshaped.
        assertEquals("&l\uFE94\uFEF3\uFE8D\uFEAA\uFE92\uFEDF\uFE8D&r", ArabicShaper.reshape("&l\u0627\u0644\u0628\u062F\u0627\u064A\u0629&r"));
        // Text without Arabic letters comes back unchanged.
        assertEquals("plain text", ArabicShaper.reshape("plain text"));
    }
}
