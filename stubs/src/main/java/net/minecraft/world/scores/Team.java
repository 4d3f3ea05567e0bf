package net.minecraft.world.scores;

/** Stand-in for the game's Team: its name-tag visibility rule. */
public abstract class Team {
    public enum Visibility {
        ALWAYS("always"), NEVER("never"), HIDE_FOR_OTHER_TEAMS("hideForOtherTeams"), HIDE_FOR_OWN_TEAM("hideForOwnTeam");

        public final String name;

        Visibility(String name) {
            this.name = name;
        }
    }
}
