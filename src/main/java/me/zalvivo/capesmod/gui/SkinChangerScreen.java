/*
 * Runs the skin changer screen, which has a three-column layout: a rotatable player preview, a
 * column of skin controls, and a paged grid of cape tiles. Skin bytes arrive from a file picker, a
 * dropped file, a link or the recent row. Each source goes through take, which validates the
 * bytes, decodes them with prepared and registers a preview texture. apply, reset, equip and site
 * requests run through asynchronous callbacks that update the message and call refresh, which
 * recomputes which buttons are enabled. Layout changes to the cape grid are deferred through
 * tilesWanted until the next render, and textures registered here are released in removed.
 */
package me.zalvivo.capesmod.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.cape.CapeManager;
import me.zalvivo.capesmod.cape.CustomCapeTexture;
import me.zalvivo.capesmod.cape.VanillaCapes;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Pager;
import me.zalvivo.capesmod.gui.ui.Ui;
import me.zalvivo.capesmod.sync.GalleryClient;
import me.zalvivo.capesmod.sync.MojangSession;
import me.zalvivo.capesmod.sync.SkinChanger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Previews and uploads a skin, resets it, and lets the player pick a cape
 * for the preview or equip one of the account's own capes.
 */
public class SkinChangerScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_DIM = 0xFF777777;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;
    private static final int TEXT_GOLD = 0xFFFFAA00;
    private static final int PANEL = 0x66000000;

    private static final int MARGIN = 20;
    private static final int GAP = 12;
    private static final int FACE = 18;
    private static final int TILE_W = 24;
    private static final int TILE_H = 36;
    private static final int TILE_GAP = 4;
    // Largest skin file that is read.
    private static final long FILE_MAX = 1L << 20;

    private final Screen parent;

    private final List<CapeChoice> capes = new ArrayList<>();
    /**
     * Starts at 1, the worn-cape entry that gatherCapes always adds second, so the preview first
     * shows what the player wears.
     */
    private int capeIndex = 1;
    private int capePage;
    /**
     * Set by clicks, scrolling and callbacks; extractRenderState rebuilds the tiles at the start
     * of the next frame instead of inside those handlers.
     */
    private boolean tilesWanted;

    // Whether the panel shows the account's own capes instead of all capes.
    private boolean mine;
    /**
     * Parallel to owned: index i in both refers to the same cape, which chosenOwned and the
     * active-cape marker rely on.
     */
    private final List<SkinChanger.OwnedCape> ownedCapes = new ArrayList<>();
    private final List<CapeChoice> owned = new ArrayList<>();
    private boolean ownedLoaded;
    private boolean ownedLoading;
    // Selected tile on the account's page.
    private int mineIndex = -1;
    // Whether a request to the gallery site is in progress.
    private boolean siteBusy;

    private boolean elytra;
    private float yaw = 200.0f;

    /**
     * The accepted png bytes; they outlive init, so the preview texture can be rebuilt from them
     * after the screen is left and shown again.
     */
    @Nullable private byte[] chosen;
    private boolean slim;
    @Nullable private Identifier chosenTexture;
    private Component chosenName = Component.empty();
    /**
     * Only ever incremented, so every registered preview id is new.
     */
    private int uploads;

    private final List<SkinChanger.Recent> recent = new ArrayList<>();
    private final List<Identifier> recentTextures = new ArrayList<>();
    private final List<Button> recentButtons = new ArrayList<>();

    private final List<Button> capeButtons = new ArrayList<>();
    /**
     * Parallel to capeButtons: the list index shown by each tile button.
     */
    private final List<Integer> capeOnButton = new ArrayList<>();

    private Component message = Component.empty();
    private int messageColor = TEXT_GRAY;

    private boolean choosingFile;
    private boolean downloading;

    private EditBox linkBox;
    private Button fileButton;
    private Button linkButton;
    private Button classicButton;
    private Button slimButton;
    private Button applyButton;
    private Button resetButton;
    private Button elytraButton;
    private Button pageBack;
    private Button pageNext;
    private Button allButton;
    private Button mineButton;
    private Button equipButton;
    private Button removeButton;
    private Button siteButton;

    private int previewX0;
    private int previewY0;
    private int previewX1;
    private int previewY1;
    private int columnX;
    private int columnW;
    private int armsY;
    private int recentY;
    private int messageY;
    private int gridX0;
    private int gridY0;
    private int gridX1;
    private int gridY1;
    private int gridColumns;

    public SkinChangerScreen(Screen parent) {
        super(Lang.text("capesmod.skin.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
            .bounds(MARGIN, 8, 20, 20).build());

        // Screens 300 pixels high or more keep 34 pixels at the bottom for the note drawn at
        // height - 26; shorter ones keep 12 and draw no note.
        int bottom = height - (height >= 300 ? 34 : 12);

        previewX0 = 0;
        previewY0 = Ui.HERO_TOP;
        previewX1 = Ui.heroWidth(width, height);
        previewY1 = height - 10;

        columnX = previewX1 + GAP;
        // About 30% of the width, clamped to 140..210; a 600-wide window gives 180.
        columnW = Math.max(140, Math.min(210, (int) (width * 0.30f)));
        gridX0 = columnX + columnW + GAP;
        gridX1 = width - MARGIN;
        gridY0 = 64;
        gridY1 = bottom;

        // Elytra toggle in the bottom right corner of the preview.
        elytraButton = addRenderableWidget(Button.builder(Component.empty(),
                b -> elytra = !elytra)
            .bounds(previewX1 - 26, previewY1 - 26, 20, 20)
            .tooltip(Tooltip.create(Lang.text("capesmod.tooltip.elytra"))).build());

        // The column is laid out top down: file at 40, link at 64, arms label at 94, model buttons
        // at 107, apply at 137, reset at 161, then the recent row or the message.
        int y = 40;
        fileButton = addRenderableWidget(Button.builder(
                Lang.text("capesmod.skin.file"), b -> chooseFile())
            .bounds(columnX, y, columnW, 20)
            .tooltip(Tooltip.create(Lang.text("capesmod.skin.file.tooltip"))).build());

        y += 24;
        linkBox = new EditBox(font, columnX, y + 1, columnW - 60, 18,
            Lang.text("capesmod.skin.link"));
        linkBox.setMaxLength(512);
        linkBox.setHint(Lang.text("capesmod.skin.link.hint"));
        addRenderableWidget(linkBox);
        linkButton = addRenderableWidget(Button.builder(
                Lang.text("capesmod.skin.link.load"), b -> loadLink())
            .bounds(columnX + columnW - 56, y, 56, 20)
            .tooltip(Tooltip.create(Lang.text("capesmod.skin.link.tooltip"))).build());

        y += 30;
        armsY = y;
        y += 13;
        // For columnW 180, classic gets 88 pixels and slim gets 180 - 88 - 4 = 88; the second
        // button takes the remainder, so odd widths still fill the column.
        int half = (columnW - 4) / 2;
        classicButton = addRenderableWidget(Button.builder(
                Lang.text("capesmod.skin.classic"), b -> setSlim(false))
            .bounds(columnX, y, half, 20).build());
        slimButton = addRenderableWidget(Button.builder(
                Lang.text("capesmod.skin.slim"), b -> setSlim(true))
            .bounds(columnX + half + 4, y, columnW - half - 4, 20).build());

        y += 30;
        applyButton = addRenderableWidget(Button.builder(
                Lang.text("capesmod.skin.apply"), b -> apply())
            .bounds(columnX, y, columnW, 20)
            .tooltip(Tooltip.create(Lang.text("capesmod.skin.apply.tooltip"))).build());

        y += 24;
        resetButton = addRenderableWidget(Button.builder(
                Lang.text("capesmod.skin.reset"), b -> askToReset())
            .bounds(columnX, y, columnW, 20)
            .tooltip(Tooltip.create(Lang.text("capesmod.skin.reset.tooltip"))).build());

        y += 30;
        // init runs again on every resize and rebuild, so the recent textures are reloaded each
        // time; loadRecent releases the previous ones first.
        loadRecent();
        recentButtons.clear();
        if (recent.isEmpty()) {
            messageY = y;
        } else {
            recentY = y + 13;
            // Counts how many tiles fit at TILE_W spacing; for columnW 210 that is (210 + 4) / 24
            // = 8. Recent entries beyond that are not shown.
            int perRow = Math.max(1, (columnW + TILE_GAP) / (TILE_W));
            for (int i = 0; i < recent.size() && i < perRow; i++) {
                SkinChanger.Recent one = recent.get(i);
                recentButtons.add(addRenderableWidget(Button.builder(Component.empty(), b -> pickRecent(one))
                    .bounds(columnX + i * TILE_W, recentY, FACE + 4, FACE + 4)
                    .tooltip(Tooltip.create(Lang.text("capesmod.skin.recent.tooltip",
                        one.slim()
                            ? Lang.raw("capesmod.skin.slim")
                            : Lang.raw("capesmod.skin.classic"))))
                    .build()));
            }
            // With recents, the message starts below the face row: for y = 191, recentY is 204 and
            // messageY is 204 + 18 + 12 = 234.
            messageY = recentY + FACE + GAP;
        }

        gatherCapes();
        // Each column takes TILE_W + TILE_GAP; adding one gap lets the last column go without a
        // trailing gap. A 200-pixel grid gives (200 + 4) / 28 = 7 columns.
        gridColumns = Math.max(1, (gridX1 - gridX0 + TILE_GAP) / (TILE_W + TILE_GAP));
        pageBack = addRenderableWidget(Button.builder(
                Component.literal("<"), b -> turnPage(-1))
            .bounds(gridX1 - 42, 34, 20, 14).build());
        pageNext = addRenderableWidget(Button.builder(
                Component.literal(">"), b -> turnPage(1))
            .bounds(gridX1 - 20, 34, 20, 14).build());
        int gridW = gridX1 - gridX0;
        // Two tabs and a 2-pixel gap must leave room for the two 20-pixel page arrows at gridX1 -
        // 42; each tab is clamped to 24..52 pixels.
        int tabW = Math.max(24, Math.min(52, (gridW - 46 - 2) / 2));
        allButton = addRenderableWidget(Button.builder(
                Lang.text("capesmod.skin.capes.all"), b -> showMine(false))
            .bounds(gridX0, 34, tabW, 14)
            .tooltip(Tooltip.create(Lang.text("capesmod.skin.capes.all.tooltip"))).build());
        mineButton = addRenderableWidget(Button.builder(
                Lang.text("capesmod.skin.capes.mine"), b -> showMine(true))
            .bounds(gridX0 + tabW + 2, 34, tabW, 14)
            .tooltip(Tooltip.create(Lang.text("capesmod.skin.capes.mine.tooltip"))).build());
        int halfW = (gridW - 4) / 2;
        // Equip sits 44 pixels above the grid bottom, and remove and site sit 20 above it; rows()
        // keeps 50 pixels free for them on the account's page.
        equipButton = addRenderableWidget(Button.builder(
                Lang.text("capesmod.skin.capes.equip"), b -> equipChosen())
            .bounds(gridX0, gridY1 - 44, gridW, 20)
            .tooltip(Tooltip.create(Lang.text("capesmod.skin.capes.equip.tooltip"))).build());
        // Remove and site buttons share one row.
        removeButton = addRenderableWidget(Button.builder(
                Lang.text("capesmod.skin.capes.remove"), b -> takeCapeOff())
            .bounds(gridX0, gridY1 - 20, halfW, 20)
            .tooltip(Tooltip.create(Lang.text("capesmod.skin.capes.remove.tooltip"))).build());
        siteButton = addRenderableWidget(Button.builder(siteLabel(), b -> toggleSite())
            .bounds(gridX0 + halfW + 4, gridY1 - 20, gridW - halfW - 4, 20)
            .tooltip(Tooltip.create(Lang.text("capesmod.skin.site.tooltip"))).build());
        // Must follow the creation of pageBack and pageNext, which layCapeTiles writes to.
        layCapeTiles();

        // A chosen skin without a preview texture gets one registered again.
        if (chosen != null && chosenTexture == null) {
            try {
                chosenTexture = CapeManager.registerTexture(
                    "skinchanger/try" + ++uploads, prepared(chosen));
            } catch (IOException | RuntimeException caught) {
                // If the bytes can no longer be decoded, the choice is dropped, so apply stays
                // disabled instead of uploading an unpreviewable skin.
                chosen = null;
            }
        }

        // Last in init, because refresh reads every button created above.
        refresh();
    }

    // File

    private void chooseFile() {
        // Disables the skin controls while the dialog is open; takeFile clears the flag.
        choosingFile = true;
        refresh();
        FilePicker.open(Lang.raw("capesmod.skin.file"), new String[]{"png"},
            Lang.raw("capesmod.dialog.skin"), this::takeFile);
    }

    /**
     * Takes the first png dropped onto the window.
     *
     * @param paths the dropped files
     */
    public void onFilesDrop(List<Path> paths) {
        // Only the first path ending in png is taken; if none match, the drop is ignored without a
        // message.
        for (Path path : paths) {
            if (FilePicker.endsIn(path.toString(), "png")) {
                String chosen = path.toString();
                choosingFile = true;
                refresh();
                // Reading the file goes through FilePicker.offThread; takeFile hands the result
                // back to the client thread itself.
                FilePicker.offThread(() -> takeFile(chosen));
                return;
            }
        }
    }

    /**
     * A null file means nothing was picked: the busy flag is cleared and no message is shown. Read
     * failures and oversized files both reach take as null data.
     */
    private void takeFile(@Nullable String file) {
        byte[] data = null;
        String chosenName = "";
        if (file != null) {
            try {
                Path path = Path.of(file);
                chosenName = path.getFileName().toString();
                if (Files.size(path) <= FILE_MAX) {
                    data = Files.readAllBytes(path);
                }
            } catch (IOException | RuntimeException caught) {
                data = null;
            }
        }
        // Effectively final copies for the lambda, which applies the result on the client thread
        // through Minecraft.execute.
        byte[] result = data;
        String name = chosenName;
        boolean picked = file != null;
        Minecraft.getInstance().execute(() -> {
            choosingFile = false;
            if (picked) {
                take(result, Component.literal(name));
            }
            refresh();
        });
    }

    private void loadLink() {
        String text = linkBox.getValue().trim();
        // The link is checked before any request, so a malformed link costs no download and fails
        // at once with a message.
        if (SkinChanger.linkOf(text) == null) {
            say(Lang.text("capesmod.skin.link.bad"), TEXT_RED);
            return;
        }
        downloading = true;
        say(Lang.text("capesmod.skin.link.loading"), TEXT_GRAY);
        refresh();
        // A null result covers every download failure; the busy flag is cleared in both branches.
        SkinChanger.download(text, data -> {
            downloading = false;
            if (data == null) {
                say(Lang.text("capesmod.skin.link.failed"), TEXT_RED);
            } else {
                take(data, Lang.text("capesmod.skin.from_link"));
            }
            refresh();
        });
    }

    private void pickRecent(SkinChanger.Recent one) {
        try {
            byte[] data = Files.readAllBytes(one.file());
            take(data, Lang.text("capesmod.skin.recent.one"));
            // take keeps the array only when it accepts the skin.
            if (chosen == data) {
                // The model flag remembered with the recent entry overrides the guess that take
                // made from the pixels.
                setSlim(one.slim());
            }
        } catch (IOException caught) {
            say(Lang.text("capesmod.skin.unreadable"), TEXT_RED);
        }
    }

    /**
     * Accepts skin bytes for the preview, or says why it will not.
     *
     * @param data the png bytes
     * @param name what the preview calls the choice
     */
    private void take(@Nullable byte[] data, Component name) {
        if (data == null) {
            say(Lang.text("capesmod.skin.unreadable"), TEXT_RED);
            return;
        }
        // The shape check comes first; pngSize then tells apart a file that is not a png (null)
        // and one with wrong dimensions, for example "64x48".
        if (!SkinChanger.skinShaped(data)) {
            int[] size = SkinChanger.pngSize(data);
            say(size == null
                    ? Lang.text("capesmod.skin.not_png")
                    : Lang.text("capesmod.skin.bad_size", size[0] + "x" + size[1]),
                TEXT_RED);
            return;
        }
        NativeImage sheet;
        boolean wide;
        try {
            // Both decodes happen before releaseChosen, so a broken file leaves the previous
            // choice and its texture untouched.
            wide = looksSlim(data);
            sheet = prepared(data);
        } catch (IOException | RuntimeException broken) {
            say(Lang.text("capesmod.skin.unreadable"), TEXT_RED);
            return;
        }
        // The new texture is registered only after the old one is released, so at most one preview
        // texture is held.
        releaseChosen();
        // The counter makes every registered id new: the first is "skinchanger/try1", then "try2",
        // and so on. A fresh preview never reuses the id of one just released.
        // A screen not shown keeps only the bytes; init registers the texture when it returns.
        if (minecraft.gui.screen() == this) {
            chosenTexture = CapeManager.registerTexture("skinchanger/try" + ++uploads, sheet);
        } else {
            sheet.close();
        }
        // Stored only on success; pickRecent compares this reference with its own array to learn
        // whether the skin was accepted.
        chosen = data;
        slim = wide;
        chosenName = name;
        say(Lang.text("capesmod.skin.ready"), TEXT_GRAY);
        refresh();
    }

    private void setSlim(boolean want) {
        slim = want;
        refresh();
    }

    /**
     * Decodes a skin for the preview.
     *
     * A legacy 64x32 skin is expanded to 64x64 with mirrored copies of the
     * right arm and leg in the left limb slots, and the base layer is made
     * opaque.
     *
     * @param data the png as chosen
     * @return a new image
     */
    private static NativeImage prepared(byte[] data) throws IOException {
        NativeImage source = NativeImage.read(data);
        NativeImage sheet = source;
        // Only height 32 triggers the expansion; a 64x64 skin is used as decoded, and only its
        // base regions are made opaque.
        if (source.getHeight() == 32) {
            sheet = new NativeImage(64, 64, true);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 64; x++) {
                    // The top half is copied pixel for pixel; the new bottom half starts cleared,
                    // since the image was created with true.
                    sheet.setPixel(x, y, source.getPixel(x, y));
                }
            }
            // The source is closed only in this branch; otherwise it is the returned sheet.
            source.close();
            // Mirror the right leg and arm faces into the left limb slots.
            copy(sheet, 4, 16, 16, 32, 4, 4);
            copy(sheet, 8, 16, 16, 32, 4, 4);
            copy(sheet, 0, 20, 24, 32, 4, 12);
            copy(sheet, 4, 20, 16, 32, 4, 12);
            copy(sheet, 8, 20, 8, 32, 4, 12);
            copy(sheet, 12, 20, 16, 32, 4, 12);
            copy(sheet, 44, 16, -8, 32, 4, 4);
            copy(sheet, 48, 16, -8, 32, 4, 4);
            copy(sheet, 40, 20, 0, 32, 4, 12);
            copy(sheet, 44, 20, -8, 32, 4, 12);
            copy(sheet, 48, 20, -16, 32, 4, 12);
            copy(sheet, 52, 20, -8, 32, 4, 12);
        }
        // Three base-layer regions: (0,0)-(32,16), (0,16)-(64,32) and (16,48)-(48,64); pixels
        // outside them keep their alpha.
        solid(sheet, 0, 0, 32, 16);
        solid(sheet, 0, 16, 64, 32);
        solid(sheet, 16, 48, 48, 64);
        return sheet;
    }

    /**
     * Copies one face, mirrored horizontally, to an offset on the same sheet.
     *
     * @param sheet the sheet
     * @param sx    the source left
     * @param sy    the source top
     * @param dx    the horizontal offset of the destination
     * @param dy    the vertical offset of the destination
     * @param w     the face width
     * @param h     the face height
     */
    private static void copy(NativeImage sheet, int sx, int sy, int dx, int dy, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // x runs left to right in the source but lands at w - 1 - x, so for w = 4 source
                // column 0 goes to destination column 3.
                sheet.setPixel(sx + dx + (w - 1 - x), sy + dy + y, sheet.getPixel(sx + x, sy + y));
            }
        }
    }

    /**
     * Makes a region fully opaque.
     *
     * @param sheet  the sheet
     * @param x0     the left
     * @param y0     the top
     * @param x1     the right (exclusive)
     * @param y1     the bottom (exclusive)
     */
    private static void solid(NativeImage sheet, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Setting the top byte to 0xFF keeps the colour bits and forces full alpha.
                sheet.setPixel(x, y, sheet.getPixel(x, y) | 0xFF000000);
            }
        }
    }

    private static boolean looksSlim(byte[] data) throws IOException {
        // A slim skin leaves these columns of the right arm transparent in the picture as given,
        // before prepared() makes them opaque.
        try (NativeImage sheet = NativeImage.read(data)) {
            for (int y = 20; y < 32; y++) {
                for (int x = 54; x < 56; x++) {
                    // A pixel counts as present if any alpha bit is set; one such pixel in columns
                    // 54..55, rows 20..31 is enough to call the skin classic.
                    if ((sheet.getPixel(x, y) >>> 24) != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Putting it on

    private void apply() {
        // Applying needs accepted bytes; the button is disabled otherwise, so this only guards a
        // stray call.
        if (chosen == null) {
            return;
        }
        say(Lang.text("capesmod.skin.applying"), TEXT_GRAY);
        SkinChanger.apply(chosen, slim, result -> {
            if (result == SkinChanger.Result.DONE) {
                say(Lang.text("capesmod.skin.done"), TEXT_GREEN);
                // Drop the cached head so the new skin is fetched.
                forgetOwnSkin();
                // A screen not shown reloads them in init when it returns.
                if (minecraft.gui.screen() == this) {
                    // rebuildWidgets runs init again, which reloads the recent row and refreshes
                    // every button.
                    rebuildWidgets();
                } else {
                    refresh();
                }
            } else {
                say(Lang.text(problemKey(result)), TEXT_RED);
                refresh();
            }
        });
        // Runs right after the request starts, so SkinChanger.busy() can disable the buttons
        // before the callback comes back.
        refresh();
    }

    // Resetting

    private void askToReset() {
        minecraft.setScreenAndShow(new ConfirmScreen(yes -> {
            // Back on this screen whatever the answer.
            minecraft.setScreenAndShow(this);
            if (yes) {
                say(Lang.text("capesmod.skin.applying"), TEXT_GRAY);
                SkinChanger.reset(result -> {
                    // Success shows the reset message in green; any other result maps through
                    // problemKey in red.
                    say(result == SkinChanger.Result.DONE
                            ? Lang.text("capesmod.skin.reset.done")
                            : Lang.text(problemKey(result)),
                        result == SkinChanger.Result.DONE ? TEXT_GREEN : TEXT_RED);
                    if (result == SkinChanger.Result.DONE) {
                        forgetOwnSkin();
                    }
                    refresh();
                });
                refresh();
            }
        }, Lang.text("capesmod.skin.reset.title"), Lang.text("capesmod.skin.reset.body")));
    }

    /** Drops the cached head of the signed-in player. */
    private void forgetOwnSkin() {
        Heads.forget(MojangSession.profileId(), minecraft.getUser().getName());
    }

    /**
     * What to tell the player when a change did not happen.
     *
     * @param result the outcome
     * @return its translation key
     */
    private static String problemKey(SkinChanger.Result result) {
        // Results not listed, other than DONE, fall back to the generic failure key.
        return switch (result) {
            case SIGNED_OUT -> "capesmod.skin.signed_out";
            case REFUSED -> "capesmod.skin.refused";
            case TOO_MANY -> "capesmod.skin.too_many";
            case OFFLINE -> "capesmod.skin.offline";
            case BUSY -> "capesmod.skin.busy";
            default -> "capesmod.skin.failed";
        };
    }

    // Capes

    /** The account's current skin for the preview. */
    private EntityPreviewUtil.SkinOverride accountSkin() {
        PlayerSkin own = Heads.skin(MojangSession.profileId(),
            minecraft.getUser().getName());
        // Converts the cached profile skin into the preview override, with the slim flag taken
        // from its model type.
        return new EntityPreviewUtil.SkinOverride(own.body().texturePath(),
            own.model() == PlayerModelType.SLIM);
    }

    /** The cape the local player is wearing, or null. */
    @Nullable
    private static Identifier wornCape() {
        LocalPlayer me = Minecraft.getInstance().player;
        // Outside a world there is no local player, so the worn-cape entry has no texture and
        // shows "-".
        if (me == null) {
            return null;
        }
        ClientAsset.Texture worn = me.getSkin().cape();
        return worn == null ? null : worn.texturePath();
    }

    private void gatherCapes() {
        capes.clear();
        // The first three entries report settled as always true, so a null texture shows "-"
        // instead of the loading "...".
        capes.add(new CapeChoice(Lang.text("capesmod.skin.cape.none"),
            () -> null, () -> true));
        capes.add(new CapeChoice(Lang.text("capesmod.skin.cape.worn"),
            SkinChangerScreen::wornCape, () -> true));
        capes.add(new CapeChoice(Lang.text("capesmod.skin.cape.mojang"),
            () -> CapeManager.ownMojangCapeTexture(true), () -> true));
        String self = minecraft.getUser().getName();
        // Looked up by the player's name; the tile shows "..." until CapeManager reports the
        // lookup resolved, then "-" if no texture came back.
        capes.add(new CapeChoice(Lang.text("capesmod.skin.cape.optifine"),
            () -> CapeManager.cachedOptifineCape(self, true),
            () -> CapeManager.isOptifineResolved(self)));
        List<String> ids = CapesConfig.listCustomCapeIds();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            CapesConfig.CustomCapeInfo info = CapesConfig.readCustomCapeInfo(id);
            // Custom capes without readable info are numbered from 1, in list order.
            Component name = info == null
                ? Lang.text("capesmod.card.custom", i + 1)
                : Component.literal(info.title());
            // Custom and preset entries use the two-argument constructor, so their settled flag is
            // always false, and a missing texture keeps showing "...".
            capes.add(new CapeChoice(name, () -> CustomCapeTexture.getOrRegister(id)));
        }
        for (VanillaCapes.Entry entry : VanillaCapes.ALL) {
            capes.add(new CapeChoice(Component.literal(entry.displayName()),
                () -> CapeManager.cachedVanillaPreset(entry.id(), true)));
        }
        // Keep the selection inside the list.
        capeIndex = Math.max(0, Math.min(capeIndex, capes.size() - 1));
    }

    /** The list the panel currently shows. */
    private List<CapeChoice> shown() {
        return mine ? owned : capes;
    }

    private int selected() {
        return mine ? mineIndex : capeIndex;
    }

    /**
     * @param index what was clicked
     */
    private void select(int index) {
        if (mine) {
            mineIndex = index;
        } else {
            capeIndex = index;
        }
        refresh();
    }

    /** How many rows of tiles fit on a page. */
    private int rows() {
        // The account's page leaves room for its buttons, and room is kept
        // for the pager when the list is longer than one row.
        int bottom = mine ? gridY1 - 50 : gridY1;
        // Rows shrink only when the list has more than one row's worth of tiles. With gridY0 64,
        // gridY1 400, 30 capes and 7 columns: (400 - 24 - 64 + 4) / 40 = 7 rows.
        int pagerRoom = shown().size() > gridColumns ? 24 : 0;
        return Math.max(1, (bottom - pagerRoom - gridY0 + TILE_GAP) / (TILE_H + TILE_GAP));
    }

    private int perPage() {
        return gridColumns * rows();
    }

    private int pages() {
        // Ceiling division with at least one page: 30 capes at 35 per page gives 1 page, and 36
        // give 2.
        return Math.max(1, (shown().size() + perPage() - 1) / perPage());
    }

    /** Rebuilds the tile buttons and the pager for the current page. */
    private void layCapeTiles() {
        for (Button old : capeButtons) {
            removeWidget(old);
        }
        capeButtons.clear();
        capeOnButton.clear();
        // The page is clamped because the list or the page size can change between layouts, for
        // example after switching tabs.
        capePage = Math.max(0, Math.min(capePage, pages() - 1));
        List<CapeChoice> show = shown();
        int first = capePage * perPage();
        // The tile for slot 7 with 5 columns lands in column 2, row 1: gridX0 + 56, gridY0 + 40.
        for (int slot = 0; slot < perPage() && first + slot < show.size(); slot++) {
            int index = first + slot;
            int tx = gridX0 + (slot % gridColumns) * (TILE_W + TILE_GAP);
            int ty = gridY0 + (slot / gridColumns) * (TILE_H + TILE_GAP);
            capeButtons.add(addRenderableWidget(Button.builder(Component.empty(),
                    b -> select(index))
                .bounds(tx, ty, TILE_W, TILE_H)
                .tooltip(Tooltip.create(show.get(index).label())).build()));
            capeOnButton.add(index);
        }
        pageBack.active = capePage > 0;
        pageNext.active = capePage + 1 < pages();
        // The fixed arrow buttons are kept only for their active state; paging is drawn by pager,
        // whose buttons are rebuilt below.
        pageBack.visible = false;
        pageNext.visible = false;
        // The old pager buttons are removed before new ones are built, so repeated layouts do not
        // stack widgets.
        for (Button old : pager.buttons()) {
            removeWidget(old);
        }
        // The pager sits 4 pixels below the last row: with 7 rows and gridY0 64, y is 64 + 280 - 4
        // + 4 = 344.
        int y = gridY0 + rows() * (TILE_H + TILE_GAP) - TILE_GAP + 4;
        for (Button made : pager.build(capePage, pages(), (gridX0 + gridX1) / 2, y,
                page -> { capePage = page; tilesWanted = true; })) {
            addRenderableWidget(made);
        }
    }

    private final Pager pager = new Pager();

    private void turnPage(int by) {
        // No clamping here; layCapeTiles clamps the page when it rebuilds.
        capePage += by;
        tilesWanted = true;
    }

    // Your capes

    /**
     * Swaps the panel between all capes and the account's capes, loading the
     * account's the first time they are shown.
     *
     * @param toMine whether the account's page is wanted
     */
    private void showMine(boolean toMine) {
        // Clicking the open tab does nothing, so its page and selection are kept.
        if (mine == toMine) {
            return;
        }
        mine = toMine;
        capePage = 0;
        tilesWanted = true;
        // The account's capes are fetched only once, and never while a fetch is already running.
        if (toMine && !ownedLoaded && !ownedLoading) {
            loadOwned();
        }
        refresh();
    }

    private void loadOwned() {
        ownedLoading = true;
        refresh();
        SkinChanger.ownedCapes((result, capes) -> {
            ownedLoading = false;
            // On failure ownedLoaded stays false, so switching tabs away and back tries again.
            if (result != SkinChanger.Result.DONE) {
                say(Lang.text(problemKey(result)), TEXT_RED);
                refresh();
                return;
            }
            ownedLoaded = true;
            ownedCapes.clear();
            ownedCapes.addAll(capes);
            owned.clear();
            mineIndex = -1;
            for (int i = 0; i < capes.size(); i++) {
                SkinChanger.OwnedCape card = capes.get(i);
                owned.add(new CapeChoice(ownedName(card),
                    () -> CapeManager.cachedMojangTexture(card.texture(), true)));
                // If several cards report active, the last one becomes the selection.
                if (card.active()) {
                    mineIndex = i;
                }
            }
            // With no cape worn, the first one is selected.
            if (mineIndex < 0 && !owned.isEmpty()) {
                mineIndex = 0;
            }
            tilesWanted = true;
            // When sharing is turned on, every successful reload sends the new list to the site.
            if (CapesConfig.isOwnedCapesOnSite()) {
                sendToSite(true);
            }
            refresh();
        });
    }

    /**
     * What an owned cape is called: the known name for its texture, else its
     * alias, else the generic Mojang cape label.
     *
     * @param card the cape
     * @return the display name
     */
    private static Component ownedName(SkinChanger.OwnedCape card) {
        for (VanillaCapes.Entry entry : VanillaCapes.ALL) {
            // A texture that matches a known preset takes that preset's name over any alias.
            if (entry.textureHash().equals(card.texture())) {
                return Component.literal(entry.displayName());
            }
        }
        return card.alias().isEmpty()
            ? Lang.text("capesmod.skin.cape.mojang")
            : Component.literal(card.alias());
    }

    @Nullable
    private SkinChanger.OwnedCape chosenOwned() {
        // Returns null for the -1 selection and for an index left over from a list that has since
        // shrunk.
        return mineIndex >= 0 && mineIndex < ownedCapes.size() ? ownedCapes.get(mineIndex) : null;
    }

    private boolean anyCapeOn() {
        for (SkinChanger.OwnedCape card : ownedCapes) {
            if (card.active()) {
                return true;
            }
        }
        return false;
    }

    private void equipChosen() {
        SkinChanger.OwnedCape card = chosenOwned();
        if (card == null) {
            return;
        }
        say(Lang.text("capesmod.skin.applying"), TEXT_GRAY);
        SkinChanger.equipCape(card.id(),
            result -> capeChanged(result, "capesmod.skin.capes.equipped"));
        refresh();
    }

    private void takeCapeOff() {
        say(Lang.text("capesmod.skin.applying"), TEXT_GRAY);
        // A null id asks for no cape to be worn.
        SkinChanger.equipCape(null,
            result -> capeChanged(result, "capesmod.skin.capes.removed"));
        refresh();
    }

    /**
     * Reports the result of equipping or removing a cape.
     *
     * @param result the outcome
     * @param done   the key shown on success
     */
    private void capeChanged(SkinChanger.Result result, String done) {
        if (result == SkinChanger.Result.DONE) {
            say(Lang.text(done), TEXT_GREEN);
            // Reload so the worn state is current.
            loadOwned();
        } else {
            say(Lang.text(problemKey(result)), TEXT_RED);
        }
        refresh();
    }

    // The site

    private Component siteLabel() {
        return Lang.text(CapesConfig.isOwnedCapesOnSite()
            ? "capesmod.skin.site.on" : "capesmod.skin.site.off");
    }

    private void toggleSite() {
        boolean want = !CapesConfig.isOwnedCapesOnSite();
        CapesConfig.setOwnedCapesOnSite(want);
        siteButton.setMessage(siteLabel());
        // Turning sharing off removes the list from the site at once. Turning it on sends the list
        // if it is loaded, or starts a load that sends the list when it finishes.
        if (!want) {
            sendToSite(false);
        } else if (ownedLoaded) {
            sendToSite(true);
        } else if (!ownedLoading) {
            loadOwned();
        }
        refresh();
    }

    /**
     * Sends the account's capes to the gallery site, or asks it to remove them.
     *
     * @param enable whether the capes are shown on the site
     */
    private void sendToSite(boolean enable) {
        JsonArray cards = new JsonArray();
        for (SkinChanger.OwnedCape card : ownedCapes) {
            JsonObject item = new JsonObject();
            item.addProperty("tex", card.texture());
            item.addProperty("alias", card.alias());
            cards.add(item);
        }
        siteBusy = true;
        refresh();
        GalleryClient.ownedCapes(cards, enable, response -> {
            siteBusy = false;
            // Success is only a response with an "ok" key; otherwise the reason is its "error"
            // string, or "offline" when no response came.
            if (response == null || !response.has("ok")) {
                String reason = response != null && response.has("error")
                    ? response.get("error").getAsString() : "offline";
                say(Lang.text("capesmod.skin.site.failed", reason), TEXT_RED);
            } else {
                say(Lang.text(enable
                    ? "capesmod.skin.site.sent" : "capesmod.skin.site.removed"), TEXT_GREEN);
            }
            refresh();
        });
    }

    // The recent row

    private void loadRecent() {
        releaseRecent();
        recent.clear();
        recent.addAll(SkinChanger.recent());
        for (int i = 0; i < recent.size(); i++) {
            Identifier face;
            try {
                // Ids are numbered by position, recent0 and up, and released in releaseRecent
                // before the next load reuses them.
                face = CapeManager.registerTexture("skinchanger/recent" + i,
                    prepared(Files.readAllBytes(recent.get(i).file())));
            } catch (IOException | RuntimeException broken) {
                // An unreadable skin gets no texture.
                face = null;
            }
            // A null is still added, so recentTextures keeps the same indexes as recent.
            recentTextures.add(face);
        }
    }

    private void releaseChosen() {
        if (chosenTexture != null) {
            Minecraft.getInstance().getTextureManager().release(chosenTexture);
            chosenTexture = null;
        }
    }

    private void releaseRecent() {
        for (Identifier texture : recentTextures) {
            if (texture != null) {
                Minecraft.getInstance().getTextureManager().release(texture);
            }
        }
        recentTextures.clear();
    }

    private void say(Component text, int color) {
        message = text;
        messageColor = color;
    }

    private void refresh() {
        // Every skin control is blocked while an account change, a file choice or a download is
        // running.
        boolean busy = SkinChanger.busy() || choosingFile || downloading;
        fileButton.active = !busy;
        linkButton.active = !busy;
        // The model buttons act as a switch: only the model not currently chosen can be clicked,
        // and neither can be clicked before a skin is chosen.
        classicButton.active = !busy && chosen != null && slim;
        slimButton.active = !busy && chosen != null && !slim;
        applyButton.active = !busy && chosen != null;
        resetButton.active = !busy;
        // The cape panel part is skipped while allButton has not been assigned.
        if (allButton != null) {
            allButton.active = mine;
            mineButton.active = !mine;
            SkinChanger.OwnedCape picked = chosenOwned();
            equipButton.visible = mine;
            removeButton.visible = mine;
            siteButton.visible = mine;
            // Equip needs a loaded list and a selected cape that is not already worn.
            equipButton.active = !busy && ownedLoaded && picked != null
                    && !picked.active();
            removeButton.active = !busy && ownedLoaded && anyCapeOn();
            siteButton.active = !siteBusy;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Called every tick so that changes to SkinChanger.busy(), which no callback here reports,
        // still update the buttons.
        refresh();
    }

    // Rendering

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        ChristmasGui.backdrop(graphics, width, height);
        // Pending grid layouts are applied here, before the widgets are drawn, so the frame shows
        // the current page.
        if (tilesWanted) {
            tilesWanted = false;
            layCapeTiles();
        }

        Frame.base(this, () -> super.extractRenderState(graphics, mouseX, mouseY, partialTick));
        pager.drawArrows(graphics);

        Ui.header(graphics, "shirt", Lang.text("capesmod.ui.skin"),
            Lang.text("capesmod.ui.skin.text"));

        Ui.panel(graphics, previewX0, previewY0,
            previewX1 - previewX0, previewY1 - previewY0, 8, 0xFF16171D, 0x14FFFFFF);

        LocalPlayer player = minecraft.player;

        // The cape selected in the panel is drawn on the figure.
        List<CapeChoice> show = shown();
        // The selection is bounds-checked against the open tab, so -1 or an index from a shrunk
        // list draws no cape.
        CapeChoice pick = selected() >= 0 && selected() < show.size() ? show.get(selected()) : null;

        if (player != null) {
            int scale = Ui.heroScale(previewX1 - previewX0, previewY1 - previewY0);
            EntityPreviewUtil.render(graphics, player, previewX0, previewY0 + 14,
                previewX1, previewY1 - 12, yaw, 0, scale,
                pick == null ? null : pick.texture().get(), null, elytra, true,
                false, 0, chosenTexture == null
                    ? accountSkin()
                    : new EntityPreviewUtil.SkinOverride(chosenTexture, slim), 12);
        } else {
            drawWrapped(graphics, Lang.text("capesmod.skin.no_world"),
                previewX0 + 8, previewY0 + 30,
                previewX1 - previewX0 - 16, TEXT_GRAY, 5);
        }

        // The title tracks the preview texture, not the bytes, so it reads as the player's own
        // skin while no preview is registered.
        Component name = chosenTexture == null ? Lang.text("capesmod.skin.yours") : chosenName;
        Ui.heroTitle(graphics, previewX0, previewY0, previewX1 - previewX0,
            name, Lang.text("capesmod.ui.home.drag"));

        Icons.item(graphics, Items.ELYTRA, "elytra", elytraButton.getX() + 2, elytraButton.getY() + 2);
        if (elytra) {
            outline(graphics, elytraButton.getX(), elytraButton.getY(),
                elytraButton.getWidth(), elytraButton.getHeight());
        }

        graphics.text(font, Lang.text("capesmod.skin.arms"),
            columnX, armsY, TEXT_GRAY, false);
        if (!recent.isEmpty()) {
            graphics.text(font, Lang.text("capesmod.skin.recent"),
                columnX, recentY - 12, TEXT_GRAY, false);
            for (int i = 0; i < recentButtons.size() && i < recentTextures.size(); i++) {
                Identifier texture = recentTextures.get(i);
                Button button = recentButtons.get(i);
                if (texture != null) {
                    // The skin's face, then its hat layer.
                    graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
                        button.getX() + 2, button.getY() + 2, 8, 8, FACE, FACE, 8, 8, 64, 64);
                    graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
                        button.getX() + 2, button.getY() + 2, 40, 8, FACE, FACE, 8, 8, 64, 64);
                    Ui.clipCorners(graphics, button.getX() + 2, button.getY() + 2,
                        FACE, FACE, 3, Ui.buttonFill(button.active, button.isHoveredOrFocused()));
                }
            }
        }

        drawWrapped(graphics, message, columnX, messageY, columnW, messageColor,
            Math.max(1, (previewY1 - messageY) / 10));
        renderCapeGrid(graphics, pick);

        if (height >= 300) {
            drawWrapped(graphics, Lang.text("capesmod.skin.note"),
                columnX, height - 26, width - columnX - 10, TEXT_DIM, 2);
        }
    }

    /**
     * Draws the cape tiles, the selection outline and the label above the grid.
     *
     * @param graphics the graphics to draw with
     * @param pick     the selected cape
     */
    private void renderCapeGrid(GuiGraphicsExtractor graphics, @Nullable CapeChoice pick) {
        Component hint = null;
        List<CapeChoice> show = shown();
        for (int i = 0; i < capeButtons.size() && i < capeOnButton.size(); i++) {
            Button button = capeButtons.get(i);
            int cape = capeOnButton.get(i);
            // The list can shrink (after a reload) before the tiles are rebuilt, so stale indexes
            // are skipped.
            if (cape >= show.size()) {
                continue;
            }
            CapeChoice tile = show.get(cape);
            int x = button.getX() + 2;
            int y = button.getY() + 2;
            Identifier shown = tile.texture().get();
            if (shown != null) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, shown,
                    x, y, 1, 1, 20, 32, 10, 16, 64, 32);
                Ui.clipCorners(graphics, x, y, 20, 32,
                    4, Ui.buttonFill(button.active, button.isHoveredOrFocused()));
            } else {
                graphics.centeredText(font,
                    Component.literal(tile.settled().getAsBoolean() ? "-" : "..."),
                    button.getX() + TILE_W / 2, button.getY() + TILE_H / 2 - 4, TEXT_DIM);
            }
            if (cape == selected()) {
                outline(graphics, button.getX(), button.getY(), TILE_W, TILE_H);
            }
            // Mark the cape the account wears.
            if (mine && cape < ownedCapes.size() && ownedCapes.get(cape).active()) {
                graphics.fill(button.getX() + TILE_W - 7, button.getY() + 2,
                    button.getX() + TILE_W - 2, button.getY() + 7, TEXT_GREEN);
            }
            if (button.isHovered()) {
                hint = tile.label();
            }
        }
        // A hovered tile's label takes priority over the selected cape's label; on the account's
        // tab, a loading or empty state replaces both.
        Component name = hint != null ? hint : pick != null ? pick.label() : Component.empty();
        String alias = "";
        if (mine && !ownedLoaded) {
            name = Lang.text(ownedLoading
                ? "capesmod.skin.capes.loading" : "capesmod.skin.capes.unknown");
        } else if (mine && owned.isEmpty()) {
            name = Lang.text("capesmod.skin.capes.none_owned");
        }
        int room = Math.max(10, gridX1 - gridX0
            - (alias.isEmpty() ? 0 : font.width(alias) + 6));
        List<FormattedText> fitted = font.splitIgnoringLanguage(name, room);
        if (!fitted.isEmpty()) {
            // Only the first line is drawn.
            graphics.text(font,
                Component.literal(fitted.get(0).getString()),
                gridX0, 52, hint != null ? TEXT_WHITE : mine && !ownedLoaded ? TEXT_GRAY : TEXT_GOLD, false);
        }
        if (!alias.isEmpty()) {
            graphics.text(font, Component.literal(alias), gridX1 - font.width(alias), 52,
                TEXT_DIM, false);
        }
    }

    private static void outline(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        Ui.ring(graphics, x - 1, y - 1, w + 2, h + 2, 5, TEXT_GOLD);
    }

    private void drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y,
                             int width, int color, int lines) {
        List<FormattedText> parts = font.splitIgnoringLanguage(text, width);
        // Lines beyond the limit are dropped without an ellipsis.
        for (int i = 0; i < parts.size() && i < lines; i++) {
            graphics.text(font, Component.literal(parts.get(i).getString()), x, y + i * 10, color, false);
        }
    }

    private boolean overFigure(double mouseX, double mouseY) {
        // Bounds are inclusive on both ends, matching overGrid.
        return mouseX >= previewX0 && mouseX <= previewX1
                && mouseY >= previewY0 && mouseY <= previewY1;
    }

    private boolean overGrid(double mouseX, double mouseY) {
        return mouseX >= gridX0 && mouseX <= gridX1
                && mouseY >= gridY0 && mouseY <= gridY1;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (overGrid(mouseX, mouseY) && scrollY != 0 && pages() > 1) {
            int before = capePage;
            // Scrolling down (negative scrollY) goes to the next page. The page is clamped, and
            // the event is consumed even at the first or last page.
            capePage = Math.max(0, Math.min(pages() - 1, capePage + (scrollY < 0 ? 1 : -1)));
            if (capePage != before) {
                tilesWanted = true;
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        // Only right-button drags over the preview turn the figure; other drags go to the widgets.
        if (click.button() == 1 && overFigure(click.x(), click.y())) {
            // 0.8 degrees per pixel: a 50-pixel drag turns the figure by 40 degrees.
            yaw += (float) deltaX * 0.8f;
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public void removed() {
        // Runs whenever another screen replaces this one, including the reset confirmation; chosen
        // keeps the bytes, so init can register the preview again.
        releaseChosen();
        releaseRecent();
        super.removed();
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    /**
     * label names the choice, texture is queried on each frame and may return null, and settled
     * tells the grid whether a null texture is final.
     */
    private record CapeChoice(Component label, Supplier<Identifier> texture,
                              BooleanSupplier settled) {
        CapeChoice(Component label, Supplier<Identifier> texture) {
            // Without a settled check, a null texture is always shown as still loading.
            this(label, texture, () -> false);
        }
    }
}
