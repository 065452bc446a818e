/*
 * Checks voice groups through commands: creating with a password, joining by quoted name, #id or
 * bare id, listing, leaving, invitations, deletion rights and persistence across a restart. It
 * also covers admin-managed groups that lock their members, and the groups: false switch. Each
 * player's group id is mirrored in the vcmc_group scoreboard objective, where 0 means no group.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class GroupsTest {
    /**
     * Reads the player's group id from the vcmc_group objective.
     */
    private static int score(Host host, String name) {
        return host.server.getMainScoreboard().getObjective("vcmc_group").getScore(name).getScore();
    }

    @Test
    void playersCreateJoinListLeaveAndDeleteGroupsThatOutliveARestart() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            StandInPlayer alex = host.join("Alex");
            StandInPlayer bob = host.join("Bob");
            // Quotes keep the space in the name; the last argument is the password.
            host.command(steve, "groups create \"Den Room\" secret");
            assertEquals("Group Den Room created as #1.", Host.last(steve));
            assertEquals(1, score(host, "Steve"));

            host.command(alex, "groups join \"Den Room\" wrong");
            assertEquals("Wrong password.", Host.last(alex));
            host.command(alex, "groups join #1 secret");
            assertEquals("You joined group Den Room (#1).", Host.last(alex));
            assertEquals(1, score(host, "Alex"));
            host.command(alex, "groups list");
            assertEquals("#1 Den Room [password] (2 in it)", Host.last(alex));
            host.command(alex, "groups leave");
            assertEquals("You left your group.", Host.last(alex));
            assertEquals(0, score(host, "Alex"));
            // Alex rejoins by bare id without the password, but Al_ex is still asked for it and
            // refused.
            host.command(alex, "groups join 1");
            assertEquals("You joined group Den Room (#1).", Host.last(alex));
            StandInPlayer lookalike = host.join("Al_ex");
            host.command(lookalike, "groups join 1");
            assertEquals("Wrong password.", Host.last(lookalike));
            // Steve's invite lets Bob join without the password.
            assertEquals("invited", host.plugin.getGroupManager().invite("Steve", "Bob", "Bob"));
            host.command(bob, "groups join 1");
            assertEquals("You joined group Den Room (#1).", Host.last(bob));

            // Alex is a member, not the owner, so deletion is refused.
            host.command(alex, "groups delete 1");
            assertEquals("Only the group's owner or an admin can delete it.", Host.last(alex));
            // The group and its password survive the restart; nextSync waits until the restarted
            // plugin has synced.
            host.restart();
            host.nextSync();
            assertEquals("secret", host.plugin.getGroupManager().getGroup(1).password);
            // Without an id, Steve's own group is deleted, and its members' scores drop to 0.
            host.command(steve, "groups delete");
            assertEquals("Group Den Room (#1) deleted.", Host.last(steve));
            assertEquals(0, score(host, "Bob"));
            host.command(steve, "groups list");
            assertEquals("There are no groups yet.", Host.last(steve));
            // groups.yml is saved with version 2.
            assertTrue(Files.readString(host.folder.resolve("plugins/VCMC/groups.yml")).contains("version: 2"));
        }
    }

    @Test
    void aPlayerInAnAdminManagedGroupIsLockedAndDisabledGroupsAreRefused() throws Exception {
        try (Host host = new Host().start()) {
            StandInPlayer steve = host.join("Steve");
            host.plugin.getGroupManager().createAdminGroup("Admin", 7);
            host.nextSync();
            Objective groups = host.server.getMainScoreboard().getObjective("vcmc_group");
            // Writing 7 into the scoreboard puts Steve in the admin group once a sync runs.
            groups.getScore("Steve").setScore(7);
            host.nextSync();
            host.command(steve, "groups leave");
            assertEquals("Your group is managed by an admin; you cannot change it.", Host.last(steve));
            host.command(steve, "groups create Mine");
            assertEquals("Your group is managed by an admin; you cannot change it.", Host.last(steve));
            // Setting the score back to 0 is undone: after the sync, the plugin has written 7
            // back.
            groups.getScore("Steve").setScore(0);
            host.nextSync();
            assertEquals(7, groups.getScore("Steve").getScore());
        }
        // With groups off, every group command is answered with the disabled message.
        try (Host host = new Host("groups: false").start()) {
            StandInPlayer steve = host.join("Steve");
            host.command(steve, "groups list");
            assertEquals("Voice groups are disabled on this server.", Host.last(steve));
        }
    }
}
