package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the game's AvatarRenderState: a player's skin, cape and model parts for one frame. */
public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin;
    public boolean showCape;
    public boolean showHat;
    public boolean showJacket;
    public boolean showLeftSleeve;
    public boolean showRightSleeve;
    public boolean showLeftPants;
    public boolean showRightPants;
    public int arrowCount;
    public int stingerCount;
    public final List<Object> heldOnHead = new ArrayList<>();
    @Nullable public Object parrotOnLeftShoulder;
    @Nullable public Object parrotOnRightShoulder;
    @Nullable public Component scoreText;
    public int id;
}
