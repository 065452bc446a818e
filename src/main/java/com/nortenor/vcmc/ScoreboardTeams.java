package com.nortenor.vcmc;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Scoreboard-Teams für das Präfix eines Spielers auf allen übergebenen Boards.
 * Steht der Eintrag in einem Team eines anderen Plugins, bleibt das Board unberührt.
 */
final class ScoreboardTeams {

    /**
     * Entfernt den Eintrag aus beiden Teams [common, speaking] auf jedem Board.
     */
    static void removeFromTeams(Iterable<Scoreboard> boards,
                                String entry, String common, String speaking) {
        for (Scoreboard board : boards) {
            removeEntryFromTeams(board, entry, common, speaking, "");
        }
    }

    /**
     * Hängt den Eintrag auf jedem Board an teamName mit dem Präfix — oder
     * trägt ihn bei prefix == "" nur aus beiden eigenen Teams aus. Boards, auf
     * denen der Eintrag in einem fremden Team steht, werden übersprungen.
     */
    static void assignTeam(Iterable<Scoreboard> boards,
                           String entry, String teamName, String otherTeamName, String prefix) {
        for (Scoreboard board : boards) {
            Team current = board.getEntryTeam(entry);
            if (current != null && !isOwnTeam(current, teamName, otherTeamName)) {
                // Team eines anderen Plugins: nicht anfassen.
                continue;
            }
            // With a prefix the target team is kept, so only the other own team loses the entry.
            // With an empty prefix both own teams are cleared and nothing is added afterwards.
            removeEntryFromTeams(board, entry, teamName, otherTeamName,
                    prefix.isEmpty() ? "" : teamName);
            if (prefix.isEmpty()) continue;
            Team target = board.getTeam(teamName);
            if (target == null) target = board.registerNewTeam(teamName);
            target.addEntry(entry);
            // The prefix is written every time, including when the entry was already in the team.
            target.setPrefix(prefix);
        }
    }

    /**
     * Whether any board lacks the desired team state. The scan exits as soon as
     * one board needs correction.
     */
    static boolean needsTeamUpdate(Iterable<Scoreboard> boards,
                                   String entry, String teamName, String otherTeamName, String prefix) {
        for (Scoreboard board : boards) {
            Team current = board.getEntryTeam(entry);
            if (prefix.isEmpty()) {
                // Leeres Präfix: der Eintrag darf in keinem der eigenen Teams stehen.
                if (current != null && isOwnTeam(current, teamName, otherTeamName)) return true;
                continue;
            }
            // An entry held by another plugin's team counts as settled here, because assignTeam
            // skips that board anyway. Reporting it would ask for an update every time.
            if (current != null && !isOwnTeam(current, teamName, otherTeamName)) continue;
            // This is true when the entry sits in the other own team or carries a different
            // prefix.
            if (current == null
                    || !current.getName().equals(teamName)
                    || !current.hasEntry(entry)
                    || !prefix.equals(current.getPrefix())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOwnTeam(Team team, String common, String speaking) {
        return team.getName().equals(common) || team.getName().equals(speaking);
    }

    private static void removeEntryFromTeams(Scoreboard board, String entry,
                                             String common, String speaking, String keepTeamName) {
        for (String teamName : new String[]{common, speaking}) {
            Team team = board.getTeam(teamName);
            if (team == null || team.getName().equals(keepTeamName) || !team.hasEntry(entry)) {
                continue;
            }
            team.removeEntry(entry);
            if (team.getEntries().isEmpty()) {
                team.unregister();
            }
        }
    }
}
