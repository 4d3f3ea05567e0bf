package me.zalvivo.capesmod.sync;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import me.zalvivo.capesmod.ClientBrand;
import me.zalvivo.capesmod.cape.CapeRenderTypes;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.ChristmasHat;
import me.zalvivo.capesmod.cosmetic.HeadWearLayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class FlairRenderer {
    private FlairRenderer() {}

    private static final int BADGE = 9;

    private static RenderType renderType(Identifier texture) {
        return CapeRenderTypes.cutout(texture);
    }
    /**
     * A badge is as tall as a text line (9 units); LINE adds a 1-unit gap, so one row is 10 units.
     */
    private static final int LINE = BADGE + 1;

    private static final float TITLE_SCALE = 0.62F;

    /**
     * This is one name-tag row in blocks: 10.35 text units × 0.025 = 0.25875. It matches the y
     * step in submitOwnName.
     */
    private static final float SCORE_LIFT = 0.258_75F;

    /**
     * The flair drawn with this frame's render state, or {@link Flair#NONE} when the state has no
     * name tag or the tag no longer shows the flair's name.
     */
    private static Flair flairOf(EntityRenderState state) {
        // The attachment is required as well as the tag, because submit and submitOwnName
        // translate to it.
        if (!(state instanceof FlairHolder holder) || state.nameTag == null || state.nameTagAttachment == null) return Flair.NONE;
        Flair flair = holder.capesmod$flair();
        if (flair.empty()) return Flair.NONE;
        // Only while the name tag still shows the flair's name: a renamed tag must not carry the
        // badge next to somebody else's text.
        String name = holder.capesmod$flairName();
        if (name.isEmpty() || !state.nameTag.getString().contains(name)) return Flair.NONE;
        return flair;
    }
    /** Player (lower-cased name) → what their name tag showed when last drawn. */
    private static final Map<String, String> lastSeen = new java.util.concurrent.ConcurrentHashMap<>();

    /** Remember what this player's nametag told us. Skipped when we have no name — an empty key lets
     * a nameless entity overwrite a real player's reading. */
    public static void note(net.minecraft.client.renderer.entity.state.EntityRenderState state,
                            String name, Flair flair) {
        if (name == null || name.isEmpty()) return;
        String verdict;
        if (state.nameTag == null || state.nameTagAttachment == null) verdict = "hidden";
        else if (flair.empty()) verdict = "none";
        else if (!state.nameTag.getString().contains(name)) verdict = "renamed:" + state.nameTag.getString();
        else verdict = "shown";
        // Keys are lower-cased with Locale.ROOT so lookups ignore case. lastSeen and lastSpot must
        // keep the same rule.
        lastSeen.put(name.toLowerCase(java.util.Locale.ROOT), verdict);
    }

    /** What we last saw this player's nametag do — or null if we have not seen them yet. */
    @org.jetbrains.annotations.Nullable
    public static String lastSeen(String name) {
        return lastSeen.get(name.toLowerCase(java.util.Locale.ROOT));
    }
    /** Title glyph scale: full size when lifted, smaller otherwise. */
    private static float titleScale(me.zalvivo.capesmod.sync.Flair.TitleSpot spot) { return spot == Flair.TitleSpot.LIFTED ? 1.0F : TITLE_SCALE; }
    /**
     * The title sits one row (LINE) from the name after its own scale. ABOVE gives -10 / 0.62 ≈
     * -16.1 scaled units, which is -10 drawn units. Any other spot lands 10 units below.
     */
    private static float titleY(me.zalvivo.capesmod.sync.Flair.TitleSpot spot) {
        return spot == Flair.TitleSpot.ABOVE ? -LINE / titleScale(spot) : LINE / titleScale(spot);
    }

    /** Where each player's title was last placed (lower-cased player name → spot). */
    private static final Map<String, Flair.TitleSpot> lastSpot = new java.util.concurrent.ConcurrentHashMap<>();

    /** The spot this player's title was last placed at, or null if no title has been drawn this session. */
    @org.jetbrains.annotations.Nullable
    public static Flair.TitleSpot lastSpot(String name) {
        return lastSpot.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * This is recorded on every submit, including TitleSpot.NONE, so lastSpot reports the spot
     * even when no title was drawn.
     */
    private static void placed(EntityRenderState state, Flair.TitleSpot spot) {
        lastSpot.put(((FlairHolder) state).capesmod$flairName().toLowerCase(Locale.ROOT), spot);
    }

    /** Shifts the pose up so the name tag clears a lifted title, a halo, ears or a hat; undone by
     * {@link #endLift}. */
    public static void beginLift(EntityRenderState state, PoseStack pose) {
        boolean titleLifted = flairOf(state).hasTitle() && ((FlairHolder) state).capesmod$flairSpot() == Flair.TitleSpot.LIFTED;
        boolean halo = ((FlairHolder) state).capesmod$halo() >= 0;
        // Head wear sits at the name tag, so the tag rises by the tallest of them.
        HeadWearLayer.Ears earsKind = HeadWearLayer.Ears.of(((FlairHolder) state).capesmod$ears());
        // Only the tallest piece of head wear counts, never the sum. A halo (0.12) with no ears
        // and no hat lifts by 0.12.
        float headWear = Math.max(halo ? 0.12F : 0.0F, earsKind == null ? 0.0F : earsKind.tagLift);
        if (((FlairHolder) state).capesmod$hat()) headWear = Math.max(headWear, ChristmasHat.tagLift());
        // The value is kept so endLift can undo exactly this amount. A lifted title with a halo
        // gives 0.275 + 0.12 = 0.395. Each beginLift must be followed by endLift before the next
        // beginLift, or the earlier value is lost.
        lifted = (titleLifted ? 0.275F : 0.0F) + headWear;
        if (lifted != 0.0F) pose.translate(0.0F, lifted, 0.0F);
    }
    private static float lifted;

    public static void endLift(PoseStack pose) {
        // This resets to zero so a second endLift does not move the pose again.
        if (lifted != 0.0F) { pose.translate(0.0F, -lifted, 0.0F); lifted = 0.0F; }
    }

    /** {@link #beginLift}, for a text display: only a lifted flair title raises it. */
    public static void beginTextLift(net.minecraft.client.renderer.entity.state.TextDisplayEntityRenderState state, PoseStack pose, float partialTick) {
        if (!textFlairOf(state, partialTick).hasTitle()) return;
        if (((FlairHolder) state).capesmod$flairSpot() != Flair.TitleSpot.LIFTED) return;
        // This is not stored in lifted, so endLift does not undo it. The caller's pose push/pop
        // has to.
        pose.translate(0.0F, 0.275F, 0.0F);
    }

    /** The flair on this text display's rendered text, or {@link Flair#NONE}. The text display
     * counterpart of {@link #flairOf}. */
    private static Flair textFlairOf(net.minecraft.client.renderer.entity.state.TextDisplayEntityRenderState state, float partialTick) {
        if (!(state instanceof FlairHolder holder) || state.textRenderState == null || state.cachedInfo == null) return Flair.NONE;
        Flair flair = holder.capesmod$flair();
        // An empty name would match every text (String.contains("") is true) and leak the flair onto
        // all of them.
        String name = holder.capesmod$flairName();
        if (flair.empty() || name.isEmpty() || !state.textRenderState.text().getString().contains(name)) return Flair.NONE;
        // Nearly transparent text drops its flair.
        if ((state.textRenderState.textOpacity().get(partialTick) & 0xFF) < 26) return Flair.NONE;
        return flair;
    }

    /** How far the badge moves right to make room for a client-brand logo; none on our own name. */
    private static float logoShift(EntityRenderState state) {
        if (ownDrawn(state)) return 0.0F;
        String name = ((FlairHolder) state).capesmod$flairName();
        Minecraft mc = Minecraft.getInstance();
        boolean local = mc.getUser() != null && name.equalsIgnoreCase(mc.getUser().getName());
        // Our own name uses the local brand. Other players use the client CapeSyncHttp reports for
        // that name.
        return ClientBrand.nameShift(local ? ClientBrand.LOCAL : CapeSyncHttp.clientOf(name));
    }

    /** Whether this is our own, non-sneaking name tag, which we draw ourselves. */
    public static boolean ownDrawn(EntityRenderState state) {
        // A sneaking (discrete) tag is left to the game's own drawing.
        if (state.nameTag == null || state.isDiscrete) return false;
        String name = ((FlairHolder) state).capesmod$flairName();
        Minecraft mc = Minecraft.getInstance();
        return name != null && !name.isEmpty() && mc.getUser() != null
                && name.equalsIgnoreCase(mc.getUser().getName());
    }

    /** The background behind our own name: the configured opacity (percent) over a fixed grey, or
     * none at zero. */
    public static int listGrey() {
        int alpha = Math.round(CapesConfig.getOwnNameBackground() * 255 / 100.0F);
        // The configured percent becomes an alpha. For example, 50 gives round(127.5) = 128, so
        // the result is 0x80393939. A value of 0 returns 0, meaning no background.
        return alpha <= 0 ? 0 : alpha << 24 | 0x393939;
    }

    /** The name tag with our tab list suffix appended, unless it already ends with it. */
    public static Component ownName(EntityRenderState state) {
        Component nametag = state.nameTag;
        Component tabLabel = tabSuffix();
        String tab = tabLabel == null ? "" : tabLabel.getString().trim();
        // This avoids appending the suffix a second time when the tag already ends with it.
        if (tabLabel != null && nametag.getString().endsWith(tab)) return nametag;
        return tabLabel == null ? nametag : nametag.copy().append(tabLabel);
    }

    /**
     * The part of our own tab list name after the user name, styled as the tab list has it, or null
     * when there is no tab name or nothing follows the user name.
     */
    @org.jetbrains.annotations.Nullable
    private static Component tabSuffix() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.getConnection() == null || mc.getUser() == null) return null;
        var entry = mc.getConnection().getPlayerInfo(mc.player.getUUID());
        Component display = entry == null ? null : entry.getTabListDisplayName();
        if (display == null) return null;
        String full = display.getString();
        String name = mc.getUser().getName();
        // The match ignores case and takes the first occurrence of the user name in the tab name.
        int at = full.toLowerCase(java.util.Locale.ROOT).indexOf(name.toLowerCase(java.util.Locale.ROOT));
        int end = at < 0 ? -1 : at + name.length();
        // If the name is missing, or only whitespace follows it, there is no suffix.
        if (end < 0 || full.substring(end).isBlank()) return null;
        // Keep only the text after the name, each piece with its own style.
        net.minecraft.network.chat.MutableComponent suffix = Component.empty();
        // This is a one-element array so the lambda can count characters across the styled pieces.
        // For example, with "[VIP] " and "Steve ✦" and the name "Steve", end is 11. The second
        // piece keeps 11 - 6 = 5 characters and appends " ✦".
        int[] consumed = {0};
        display.visit((style, text) -> {
            int keep = Math.max(0, end - consumed[0]);
            if (keep < text.length()) {
                suffix.append(Component.literal(text.substring(keep)).setStyle(style));
            }
            consumed[0] += text.length();
            // Returning empty keeps the visit going over every piece.
            return Optional.empty();
        }, Style.EMPTY);
        return suffix;
    }

    /** The width of the name actually drawn. */
    private static int nameWidth(Font font, EntityRenderState state) {
        if (ownDrawn(state)) return font.width(ownName(state));
        return font.width(state.nameTag);
    }

    /** Whether our own name is drawn with a shadow (config). */
    private static boolean shadowed() { return CapesConfig.isOwnNameShadow(); }

    /** The name's vertical offset; a name tag reading "deadmau5" is raised by 10. */
    private static int nameOffset(EntityRenderState state) {
        // This matches the offset the game gives that name tag, so the badge stays level with the
        // text.
        return state.nameTag.getString().equals("deadmau5") ? -10 : 0;
    }

    /** The badge quad, grown by {@link Flair#badgeScale} and kept centred on the line. */
    private static void badgeQuad(PoseStack.Pose pose, VertexConsumer buffer, Flair flair, float nameX, float nameY, int light) {
        // The quad grows around the line's centre. At scale 1.5 the size is 13.5 and it moves up
        // (13.5 - 9) / 2 = 2.25.
        float size = BADGE * Flair.badgeScale(flair.badge());
        quad(pose, buffer, nameX, nameY - (size - BADGE) / 2.0F, size, light);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, int light) {
        quad(pose, buffer, x, y, BADGE, light);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float size, int light) {
        float right = x + size;
        float bottom = y + size;
        vertex(pose, buffer, x, y, 0, 0, light);
        vertex(pose, buffer, x, bottom, 0, 1, light);
        vertex(pose, buffer, right, bottom, 1, 1, light);
        vertex(pose, buffer, right, y, 1, 0, light);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float u, float v, int light) {
        buffer.addVertex(pose, x, y, 0).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 1, 0);
    }

    /**
     * Draws our own name tag (with the tab suffix) in the list colour, and an optional prefix line
     * above it.
     */
    public static void submitOwnName(EntityRenderState state, net.minecraft.network.chat.Component prefix,
                                     PoseStack pose, SubmitNodeCollector nodes, net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        Font font = net.minecraft.client.Minecraft.getInstance().font;
        Vec3 attach = state.nameTagAttachment;
        pose.pushPose();
        // The tag goes half a block above the attachment and faces the camera. The -0.025 scale
        // makes one text unit 0.025 block with y growing downward.
        pose.translate(attach.x, attach.y + 0.5D, attach.z);
        pose.rotate(camera.orientation);
        pose.scale(0.025F, -0.025F, 0.025F);
        float y = nameOffset(state);
        // The prefix gets its own line; the name moves up above it.
        if (prefix != null) {
            nodes.submitText(pose, -font.width(prefix) / 2.0F, 0.0F, prefix.getVisualOrderText(),
                    shadowed(), Font.DisplayMode.NORMAL, state.lightCoords, 0xFFFFFFFF, listGrey(), 0);
            // This is one row (10.35 units), the same spacing SCORE_LIFT uses in blocks.
            y -= 10.349999F;
        }
        net.minecraft.network.chat.Component name = ownName(state);
        nodes.submitText(pose, -font.width(name) / 2.0F, y, name.getVisualOrderText(),
                shadowed(), Font.DisplayMode.NORMAL, state.lightCoords, 0xFFFFFFFF, listGrey(), 0);
        pose.popPose();
    }

    /**
     * Submit the flair: a title at its spot, and/or a badge right of the name.
     */
    public static void submit(EntityRenderState state, boolean labelled, PoseStack pose,
                              SubmitNodeCollector nodes, net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        Flair flair = flairOf(state);
        if (flair.empty()) return;
        Vec3 attach = state.nameTagAttachment;
        Font font = net.minecraft.client.Minecraft.getInstance().font;
        Flair.TitleSpot spot = ((FlairHolder) state).capesmod$flairSpot();
        placed(state, spot);
        if (flair.hasTitle() && spot != Flair.TitleSpot.NONE) {
            Component title = flair.titleComponent();
            pose.pushPose();
            pose.translate(attach.x, attach.y + 0.5D, attach.z);
            pose.rotate(camera.orientation);
            pose.scale(0.025F, -0.025F, 0.025F);
            pose.scale(titleScale(spot), titleScale(spot), 1.0F);
            nodes.submitText(pose, -font.width(title) / 2.0F, titleY(spot), title.getVisualOrderText(),
                true, Font.DisplayMode.NORMAL, state.lightCoords, 0xFFFFFFFF, ownDrawn(state) ? listGrey() : 0x000000, 0);
            pose.popPose();
        }
        if (flair.hasBadge()) {
            // The badge starts 2 units right of the name's right edge, plus any logo shift. For
            // example, a 40-wide name puts it at x = 22.
            float nameX = nameWidth(font, state) / 2.0F + 2.0F + logoShift(state);
            float nameY = nameOffset(state);
            int light = state.lightCoords;
            pose.pushPose();
            // Raised clear of a score line drawn under the name.
            if (labelled) pose.translate(0.0F, SCORE_LIFT, 0.0F);
            pose.translate(attach.x, attach.y + 0.5D, attach.z);
            pose.rotate(camera.orientation);
            pose.scale(0.025F, -0.025F, 0.025F);
            if (flair.hasBadge()) nodes.submitCustomGeometry(pose, renderType(flair.badgeTexture()), (p, v) -> badgeQuad(p, v, flair, nameX, nameY, light));
            pose.popPose();
        }
    }

    /**
     * The flair on a text display's text — {@link #submit} for text displays: the title above or
     * below the text block, the badge right of its last line.
     */
    public static void submitOnText(net.minecraft.client.renderer.entity.state.TextDisplayEntityRenderState state,
                                    PoseStack poseStack, SubmitNodeCollector nodes, int light, float partialTick) {
        Flair flair = textFlairOf(state, partialTick);
        if (flair.empty()) return;
        Font font = net.minecraft.client.Minecraft.getInstance().font;
        // Each row is the font height plus a 1-unit gap. The block height drops the trailing gap:
        // 3 lines of 9 give 3 × 10 - 1 = 29.
        int lineHeight = font.lineHeight + 1;
        int width = state.cachedInfo.width();
        int height = state.cachedInfo.lines().size() * lineHeight - 1;
        Flair.TitleSpot spot = ((FlairHolder) state).capesmod$flairSpot();
        placed(state, spot);
        if (flair.hasTitle() && spot != Flair.TitleSpot.NONE) {
            Component title = flair.titleComponent();
            poseStack.pushPose();
            // An ABOVE title ends 2 units over the block: -2 - 9 × 0.62 = -7.58. Other spots start
            // 2 units under the last line.
            float titleY = spot == Flair.TitleSpot.ABOVE
                    ? -2 - font.lineHeight * TITLE_SCALE
                    : height + 2;
            poseStack.translate(width / 2.0F, titleY, 0.0F);
            poseStack.scale(titleScale(spot), titleScale(spot), 1.0F);
            nodes.submitText(poseStack, -font.width(title) / 2.0F, 0, title.getVisualOrderText(), true,
                    Font.DisplayMode.NORMAL, light, 0xFFFFFFFF, 0, 0);
            poseStack.popPose();
        }
        if (flair.hasBadge()) {
            float nameX = width + 2.0F;
            // This is the top of the last line, so the badge sits beside it.
            float nameY = (state.cachedInfo.lines().size() - 1) * lineHeight;
            if (flair.hasBadge()) nodes.submitCustomGeometry(poseStack, renderType(flair.badgeTexture()), (p, v) -> badgeQuad(p, v, flair, nameX, nameY, light));
        }
    }

}
