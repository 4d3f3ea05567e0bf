package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Stand-in for the game's PlayerTeam: a scoreboard team with a prefix and a name-tag rule. */
public class PlayerTeam extends Team {
    private final String name;
    private Component prefix = Component.empty();
    private Visibility nameTagVisibility = Visibility.ALWAYS;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Visibility getNameTagVisibility() {
        return nameTagVisibility;
    }

    public void setNameTagVisibility(Visibility visibility) {
        this.nameTagVisibility = visibility;
    }

    public void setPlayerPrefix(Component prefix) {
        this.prefix = prefix;
    }

    public boolean isAlliedTo(PlayerTeam other) {
        return other == this;
    }

    /**
     * Only the prefix is added here, while the game also adds the team's suffix and colour.
     */
    public MutableComponent getFormattedName(Component name) {
        return Component.empty().append(prefix).append(name);
    }
}
