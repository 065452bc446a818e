// Stand-in for a Paper server's scoreboard: objectives with scores per entry, teams with a prefix.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class StandInScoreboard implements Scoreboard {
    private final Map<String, ObjectiveImpl> objectives = new LinkedHashMap<>();
    private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    @Override
    public synchronized Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public synchronized Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        ObjectiveImpl objective = new ObjectiveImpl(name);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public synchronized Set<String> getEntries() {
        Set<String> entries = new LinkedHashSet<>();
        for (ObjectiveImpl objective : objectives.values()) entries.addAll(objective.scores.keySet());
        return entries;
    }

    @Override
    public synchronized Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public synchronized Team getEntryTeam(String entry) {
        for (TeamImpl team : teams.values()) if (team.entries.contains(entry)) return team;
        return null;
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        TeamImpl team = new TeamImpl(name);
        teams.put(name, team);
        return team;
    }

    private final class ObjectiveImpl implements Objective {
        final String name;
        final Map<String, Integer> scores = new HashMap<>();

        ObjectiveImpl(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Scoreboard getScoreboard() {
            return StandInScoreboard.this;
        }

        @Override
        public Score getScore(String entry) {
            return new Score() {
                @Override
                public int getScore() {
                    synchronized (StandInScoreboard.this) {
                        return scores.getOrDefault(entry, 0);
                    }
                }

                @Override
                public void setScore(int score) {
                    synchronized (StandInScoreboard.this) {
                        scores.put(entry, score);
                    }
                }

                @Override
                public boolean isScoreSet() {
                    synchronized (StandInScoreboard.this) {
                        return scores.containsKey(entry);
                    }
                }
            };
        }
    }

    private final class TeamImpl implements Team {
        final String name;
        final Set<String> entries = new LinkedHashSet<>();
        String prefix = "";

        TeamImpl(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public void setPrefix(String prefix) {
            this.prefix = prefix == null ? "" : prefix;
        }

        @Override
        public void addEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                for (TeamImpl other : teams.values()) other.entries.remove(entry);
                entries.add(entry);
            }
        }

        @Override
        public boolean removeEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                return entries.remove(entry);
            }
        }

        @Override
        public boolean hasEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                return entries.contains(entry);
            }
        }

        @Override
        public Set<String> getEntries() {
            synchronized (StandInScoreboard.this) {
                return new LinkedHashSet<>(entries);
            }
        }

        @Override
        public void unregister() {
            // After this the team still works in this stub and keeps its entries, while Bukkit
            // throws IllegalStateException on further use of an unregistered team.
            synchronized (StandInScoreboard.this) {
                teams.remove(name);
            }
        }
    }
}
