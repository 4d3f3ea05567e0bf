/*
 * Turns a picture file into a cape image and saves it into the cape library. A path comes from the
 * file dialog or a drag-and-drop; takeFile reads and inspects it off the render thread, and
 * generate() runs CapeGenerator on a daemon worker thread. Both hand their results back through
 * Minecraft.execute, so the fields for the file, result, preview, busy flag and status change on
 * the client thread. The cycle buttons and edit boxes each replace the settings field with a
 * with... copy, and the worker works from the value it captured at start. Save is only enabled
 * after a generation whose source is still the loaded file, and Generate only once a file is
 * loaded.
 */
package me.zalvivo.capesmod.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.cape.CapeAnimator;
import me.zalvivo.capesmod.cape.CapeGenerator;
import me.zalvivo.capesmod.cape.CapeManager;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.gui.ui.Frame;
import me.zalvivo.capesmod.gui.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The cape generator: "turn this picture into a cape". Choose an image,
 * choose scale / layout / background, see a preview, save the result into
 * the cape library.
 *
 * <p>Generation runs on a background thread; the screen only updates its
 * state and the preview texture once the result is back.
 */
public class CapeGeneratorScreen extends Screen {

    /**
     * ARGB text colours, all fully opaque; the status lines pick green or red from statusIsGood,
     * and the detail line uses gray when the status is good.
     */
    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;

    /**
     * Pixel layout of the left control column: it starts MARGIN in from the left edge, is COL_W
     * wide and has rows ROW_H high separated by GAP.
     */
    private static final int MARGIN = 20;
    private static final int COL_W = 230;
    private static final int ROW_H = 20;
    private static final int GAP = 4;

    /**
     * Scale steps the scale button cycles through in this order, wrapping from 128 back to 0;
     * scaleLabel shows 0 as the localized "auto" text instead of a size.
     */
    private static final int[] SCALES = {0, 1, 2, 4, 8, 16, 32, 64, 128};

    private final Screen parent;

    /**
     * Current generator options. Every control reassigns this field with the value a with...
     * method returns, so a worker's captured snapshot keeps the options it started with.
     */
    private CapeGenerator.Settings settings = CapeGenerator.Settings.DEFAULT.withScale(8);

    /**
     * Raw bytes of the loaded image; null until a file has been read, and Generate stays disabled
     * while it is null.
     */
    private byte[] file;
    private String fileName = "";
    private int fileFrames;
    /**
     * Frame count and cape flag come from CapeGenerator.inspect and are only used to decorate the
     * file label.
     */
    private boolean fileIsCape;

    /**
     * Last generation kept for the loaded file; null after a new file is taken, and Save stays
     * disabled while it is null.
     */
    private CapeGenerator.Result result;
    private Identifier previewTexture;
    /**
     * True from the Generate click until the worker reports back; while set, both Generate and
     * Save are disabled.
     */
    private boolean busy;

    private String status = "";
    /** Second line right above {@link #status}: a detail of the result (a fully
     *  transparent image, or an image that already was a cape). */
    private String statusExtra = "";
    private boolean statusIsGood;
    /**
     * Rotation of the player preview, changed by dragging in the right half of the screen.
     */
    private float yaw;

    private Button scaleButton;
    private Button formatButton;
    private Button fitButton;
    private Button backButton;
    private Button sidesButton;
    private Button smoothButton;
    private Button generateButton;
    private Button saveButton;
    private EditBox backColorBox;
    private EditBox sideColorBox;
    private EditBox framesBox;

    public CapeGeneratorScreen(Screen parent) {
        super(Lang.text("capesmod.generate.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int x = MARGIN;
        int y = 36;
        // Back arrow.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
            .bounds(MARGIN, 8, 20, 20).build());
        addRenderableWidget(Button.builder(Lang.text("capesmod.generate.choose"), b -> chooseFile()).bounds(x, y, COL_W, ROW_H).build());

        // The extra 16 px leave room for the file label drawn at y = 60, between the choose button
        // (36 to 56) and the first settings row at 72.
        y += ROW_H + 16;
        // Scale
        scaleButton = cycle(x, y, this::scaleLabel, () -> {
            int idx = 0;
            // Finds the index of the current scale. A value not in SCALES leaves idx at 0, so the
            // next click selects 1.
            for (int i = 0; i < SCALES.length; i++) if (SCALES[i] == settings.scale()) idx = i;
            // For example, 8 sits at index 4 and steps to 16, while 128 at index 8 wraps to index
            // 0, which is auto.
            settings = settings.withScale(SCALES[(idx + 1) % SCALES.length]);
        }, "capesmod.generate.scale.tooltip");
        y += ROW_H + GAP;

        formatButton = cycle(x, y, this::formatLabel,
            () -> settings = settings.withTemplate(!settings.template()), "capesmod.generate.format.tooltip");
        y += ROW_H + GAP;

        fitButton = cycle(x, y, this::fitLabel,
            () -> settings = settings.withFit(settings.fit() == CapeGenerator.Fit.COVER
                ? CapeGenerator.Fit.CONTAIN : CapeGenerator.Fit.COVER), "capesmod.generate.fit.tooltip");
        y += ROW_H + GAP;

        backButton = cycle(x, y, this::backLabel, () -> {
            CapeGenerator.Back[] all = CapeGenerator.Back.values();
            // Steps to the next constant in declaration order and wraps from the last back to the
            // first.
            settings = settings.withBack(all[(settings.back().ordinal() + 1) % all.length]);
            // The custom colour box is shown only while CUSTOM is selected, so visibility is
            // refreshed after each change.
            updateColorBoxes();
        }, "capesmod.generate.back.tooltip");
        // Colour boxes take the last 60 px of the column. Cycle buttons are COL_W - 60 - GAP = 166
        // px wide, which leaves a 4 px gap before a box.
        int rightColorX = x + COL_W - 60;

        backColorBox = colorBox(rightColorX, y, settings.backColor(), color -> settings = settings.withBackColor(color));
        y += ROW_H + GAP;

        sidesButton = cycle(x, y, this::sidesLabel, () -> {
            CapeGenerator.Sides[] all = CapeGenerator.Sides.values();
            settings = settings.withSides(all[(settings.sides().ordinal() + 1) % all.length]);
            updateColorBoxes();
        }, "capesmod.generate.sides.tooltip");
        sideColorBox = colorBox(rightColorX, y, settings.sideColor(), color -> settings = settings.withSideColor(color));
        y += ROW_H + GAP;

        smoothButton = cycle(x, y, this::smoothLabel,
            () -> settings = settings.withSmooth(!settings.smooth()), "capesmod.generate.smooth.tooltip");
        y += ROW_H + GAP;

        // Max-frames limit for animated images, clamped to 1..500.
        framesBox = new EditBox(font, x + COL_W - 60, y, 60, ROW_H, Component.literal("100"));
        // At most three digits can be typed, so no input can exceed 999 before the clamp below.
        framesBox.setMaxLength(3);
        framesBox.setValue(String.valueOf(settings.maxFrames()));
        framesBox.setResponder(value -> {
            try {
                // Clamps the parsed value, so "0" becomes 1 and "750" becomes 500; an empty or
                // non-numeric value throws and is ignored.
                int parsed = Math.max(1, Math.min(500, Integer.parseInt(value.trim())));
                settings = settings.withMaxFrames(parsed);
            } catch (NumberFormatException ignored) {
                // Keep the last good value while the user is mid-typing.
            }
        });
        addRenderableWidget(framesBox);
        // Triple gap sets the Generate and Save row apart from the settings.
        y += ROW_H + GAP * 3;

        // Generate and Save share one row.
        int half = (COL_W - GAP) / 2;
        generateButton = addRenderableWidget(Button.builder(Lang.text("capesmod.generate.run"), b -> generate())
            .bounds(x, y, half, ROW_H).build());
        saveButton = addRenderableWidget(Button.builder(Lang.text("capesmod.generate.save"), b -> save())
            .bounds(x + half + GAP, y, half, ROW_H)
            .tooltip(Tooltip.create(Lang.text("capesmod.generate.save.tooltip"))).build());

        // Applies the initial visibility and enablement; with no file and no result yet, both
        // Generate and Save start disabled.
        updateColorBoxes();
        updateButtons();
    }

    /**
     * Builds a settings button whose text is recomputed from the label supplier after each click,
     * so it shows the value the click just selected.
     */
    private Button cycle(int x, int y, Supplier<Component> label, Runnable onClick, String tooltipKey) {
        return addRenderableWidget(Button.builder(label.get(), b -> {
            onClick.run();
            b.setMessage(label.get());
        }).bounds(x, y, COL_W - 60 - GAP, ROW_H).tooltip(Tooltip.create(Lang.text(tooltipKey))).build());
    }

    private EditBox colorBox(int x, int y, int initial, IntConsumer onChange) {
        // The hint text is "#"; the box holds a colour written as # plus six hex digits.
        EditBox box = new EditBox(font, x, y, 60, ROW_H, Component.literal("#"));
        box.setMaxLength(7);
        // Masks off the alpha byte and prints six lowercase hex digits, so 0xFF336699 shows as
        // "#336699".
        box.setValue(String.format(Locale.ROOT, "#%06x", initial & 0xFFFFFF));
        box.setResponder(value -> {
            String v = value.trim().toLowerCase(Locale.ROOT);
            // Only a complete #rrggbb updates the setting; partial input while typing leaves the
            // last colour in place. Input is lowercased first, so "#FF8000" is accepted and passes
            // 0xff8000.
            if (v.matches("#[0-9a-f]{6}")) {
                onChange.accept(Integer.parseInt(v.substring(1), 16));
            }
        });
        return addRenderableWidget(box);
    }

    private void updateColorBoxes() {
        // A hidden box keeps its last colour in settings; it just cannot be edited until CUSTOM is
        // chosen again.
        backColorBox.visible = settings.back() == CapeGenerator.Back.CUSTOM;
        sideColorBox.visible = settings.sides() == CapeGenerator.Sides.CUSTOM;
    }

    private void updateButtons() {
        // Called after every change to file, result or busy.
        generateButton.active = file != null && !busy;
        saveButton.active = result != null && !busy;
    }

    private Component scaleLabel() {
        int scale = settings.scale();
        String value = scale == 0
            ? Lang.raw("capesmod.generate.scale.auto")
            : scale + "x (" + 64 * scale + "x" + 32 * scale + ")";
        return Lang.text("capesmod.generate.scale", value);
    }

    private Component formatLabel() {
        return Lang.text("capesmod.generate.format", Lang.raw(settings.template()
            ? "capesmod.generate.format.template" : "capesmod.generate.format.standard"));
    }

    private Component fitLabel() {
        return Lang.text("capesmod.generate.fit", Lang.raw(settings.fit() == CapeGenerator.Fit.COVER
            ? "capesmod.generate.fit.cover" : "capesmod.generate.fit.contain"));
    }

    private Component backLabel() {
        // The translation key is built from the lowercased enum name, so each Back constant needs
        // a matching key; sidesLabel uses the same pattern for Sides.
        return Lang.text("capesmod.generate.back",
            Lang.raw("capesmod.generate.back." + settings.back().name().toLowerCase(Locale.ROOT)));
    }

    private Component sidesLabel() {
        return Lang.text("capesmod.generate.sides",
            Lang.raw("capesmod.generate.sides." + settings.sides().name().toLowerCase(Locale.ROOT)));
    }

    private Component smoothLabel() {
        return Lang.text("capesmod.generate.smooth", Lang.raw(settings.smooth()
            ? "capesmod.generate.smooth.on" : "capesmod.generate.smooth.off"));
    }

    // -- File loading -------------------------------------------------------

    private static final String[] PICTURES = {"png", "jpg", "jpeg", "gif", "bmp"};

    private void chooseFile() {
        // The picker filters to the PICTURES extensions and hands the chosen path to takeFile,
        // which ignores a null path.
        FilePicker.open(Lang.raw("capesmod.generate.choose"), PICTURES,
            Lang.raw("capesmod.generate.dialog_filter"), this::takeFile);
    }

    // -- Drag & drop --------------------------------------------------------

    @Override
    public void onFilesDrop(List<Path> paths) {
        // Only the first dropped path with a picture extension is taken; the rest of the drop is
        // ignored, and a drop with no picture does nothing.
        for (Path path : paths) {
            if (FilePicker.endsIn(path.toString(), PICTURES)) {
                String chosen = path.toString();
                // Reading + measuring a possibly big GIF must not stall the
                // render thread just because the user dropped rather than
                // picked it.
                FilePicker.offThread(() -> takeFile(chosen));
                return;
            }
        }
    }

    /**
     * Takes a concrete file (from either the dialog or a drop): reads and
     * measures it on the calling thread and marshals only the actual state
     * change back via {@link Minecraft#execute}.
     */
    private void takeFile(@Nullable String chosen) {
        if (chosen == null) return;
        byte[] bytes;
        try {
            // Any read failure is reported on the client thread and leaves the currently loaded
            // file untouched.
            bytes = Files.readAllBytes(Path.of(chosen));
        } catch (IOException e) {
            Minecraft.getInstance().execute(() -> say(Lang.raw("capesmod.generate.cannot_read"), false));
            return;
        }
        CapeGenerator.Info info;
        try {
            // Inspection reports the frame count and whether the image already is a cape. Any
            // failure, including a runtime exception from decoding, is logged with only the file
            // name and shown as unreadable.
            info = CapeGenerator.inspect(bytes);
        } catch (IOException | RuntimeException e) {
            CapesLog.warn("Cannot read '{}' for the generator: {}",
                Path.of(chosen).getFileName(), e.toString());
            Minecraft.getInstance().execute(() -> say(Lang.raw("capesmod.generate.cannot_read"), false));
            return;
        }
        // The new file replaces the old one on the client thread. Clearing result and
        // previewTexture disables Save and removes the old preview, and clearing the status drops
        // any earlier message.
        Minecraft.getInstance().execute(() -> {
            file = bytes;
            fileName = Path.of(chosen).getFileName().toString();
            fileFrames = info.frames();
            fileIsCape = info.cape();
            result = null;
            previewTexture = null;
            say("", true);
            updateButtons();
        });
    }

    // -- Generation ---------------------------------------------------------

    private void generate() {
        if (file == null || busy) return;
        // Busy is set before the worker starts, so a second click, or a direct call, returns at
        // the guard instead of starting another run.
        busy = true;
        updateButtons();
        say(Lang.raw("capesmod.generate.working"), true);
        // These are copied into locals so that picking a new file or changing a setting while the
        // worker runs (both reassign these fields) cannot reach this run.
        byte[] source = file;
        String sourceName = fileName;
        CapeGenerator.Settings snapshot = settings;
        Thread worker = new Thread(() -> {
            try {
                // The progress callback runs on the worker for each frame and posts a status
                // update to the client thread.
                CapeGenerator.Result generated = CapeGenerator.generate(source, snapshot, frame ->
                    Minecraft.getInstance().execute(() ->
                        say(Lang.raw("capesmod.generate.working_frames", frame), true)));
                CapesLog.info("Generated a cape from '{}' ({} frame(s){}): {}x{} x{} at {}x, {} visible pixels on the front{}",
                    sourceName, generated.frames(), generated.fromCape() ? ", already a cape" : "",
                    generated.width(), generated.height(), generated.frames(), generated.scale(),
                    generated.opaque(), generated.note().isEmpty() ? "" : ", " + generated.note());
                Minecraft.getInstance().execute(() -> {
                    // Reference check: if another file was taken meanwhile, even the same path
                    // read again into a new array, this result is not kept, and result stays null
                    // from takeFile.
                    if (file == source) result = generated;
                    // The same texture name is registered on every run, and a texture is
                    // registered only while a result is kept.
                    previewTexture = result == null ? null
                        : CapeManager.registerNormalizedTexture("generator_preview", generated.png());
                    busy = false;
                    // For example, a 512x256 result with 3 frames reads "512x256 x3"; a single
                    // frame shows just "512x256".
                    String dimensions = generated.width() + "x" + generated.height()
                        + (generated.frames() > 1 ? " x" + generated.frames() : "");
                    say(Lang.raw(generated.note().isEmpty() ? "capesmod.generate.done" : "capesmod.generate.done_scaled",
                        dimensions, generated.scale()), true);
                    // The detail line is set after say(), because say() clears statusExtra.
                    if (generated.opaque() == 0) {
                        // Not a failure, just very easy to not notice until the
                        // saved cape shows up blank in-game.
                        statusExtra = Lang.raw("capesmod.generate.transparent");
                        // Marking the status not good turns both lines red.
                        statusIsGood = false;
                    } else if (generated.fromCape()) {
                        statusExtra = Lang.raw("capesmod.generate.from_cape");
                    }
                    updateButtons();
                });
            } catch (Exception e) {
                CapesLog.warn("Cape generation failed: {}", e.toString());
                Minecraft.getInstance().execute(() -> {
                    busy = false;
                    // Falls back to the exception's toString when it has no message.
                    say(Lang.raw("capesmod.generate.failed", e.getMessage() == null ? e.toString() : e.getMessage()), false);
                    updateButtons();
                });
            }
        }, "capesmod-generator");
        // Daemon, so a running generation does not keep the JVM alive when the game exits.
        worker.setDaemon(true);
        worker.start();
    }

    // -- Save ---------------------------------------------------------------

    private void save() {
        if (result == null || busy) return;
        try {
            // Imports the PNG into the custom cape library, makes it the active custom cape and
            // switches the cape mode to CUSTOM.
            CapesConfig.setActiveCustomCapeId(CapesConfig.importCustomCape(result.png()));
            CapesConfig.setMode(CapesConfig.CapeMode.CUSTOM);
            say(Lang.raw("capesmod.generate.saved"), true);
            // Disabling Save stops the same result from being imported twice; the next generation
            // re-enables it through updateButtons.
            saveButton.active = false;
        } catch (IOException e) {
            say(Lang.raw("capesmod.generate.failed", e.getMessage()), false);
        }
    }

    /**
     * Replaces the status line and always clears the detail line, so callers must set statusExtra
     * afterwards.
     */
    private void say(String message, boolean good) {
        status = message;
        statusExtra = "";
        statusIsGood = good;
    }

    // -- Rendering ----------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ChristmasGui.backdrop(graphics, width, height);
        Ui.header(graphics, "wand", title, Lang.text("capesmod.ui.home.generate.text"));

        // Left column: the controls.
        String fileLabel = file == null ? Lang.raw("capesmod.generate.no_file")
            : fileName + (fileFrames > 1 ? "  (" + Lang.raw("capesmod.generate.frames", fileFrames) + ")" : "")
            + (fileIsCape ? "  (" + Lang.raw("capesmod.generate.is_cape") + ")" : "");
        // The file label is cut to the column width so long names do not run into the preview.
        graphics.text(font, Component.literal(font.plainSubstrByWidth(fileLabel, COL_W)),
            MARGIN, 60, TEXT_GRAY, false);
        // The +6 roughly centres the text vertically in the 20 px row of the frames box.
        graphics.text(font, Lang.text("capesmod.generate.max_frames"),
            MARGIN, framesBox.getY() + 6, TEXT_GRAY, false);

        // Right half: the preview on a dark ground.
        int previewLeft = 266;
        // The preview starts at x = 266, 16 px right of the control column's edge (20 + 230 =
        // 250), and ends MARGIN before the right edge of the screen.
        int previewRight = width - MARGIN;
        int top = 36;
        int bottom = height - 30;
        // The preview area is drawn only when it is wider than 60 px.
        if (previewRight - previewLeft > 60) {
            graphics.fill(previewLeft, top, previewRight, bottom, 0x66000000);
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null && previewTexture != null) {
                // Model scale is a third of the smaller side of the area, but at least 30. For
                // example, a 500x300 screen gives 234 / 3 = 78 and 214 / 3 = 71, so 71.
                int scale = Math.max(30, Math.min((bottom - top) / 3, (previewRight - previewLeft) / 3));
                EntityPreviewUtil.render(graphics, player, previewLeft, top, previewRight, bottom,
                    yaw, 0.0F, scale, CapeAnimator.current(previewTexture), null, false, true, false, 0.0F);
            } else {
                graphics.centeredText(font, Lang.text("capesmod.generate.preview_hint"),
                    (previewLeft + previewRight) / 2, (top + bottom) / 2, TEXT_GRAY);
            }
        }

        if (!status.isEmpty()) {
            graphics.centeredText(font, Component.literal(status), width / 2, height - 16,
                statusIsGood ? TEXT_GREEN : TEXT_RED);
        }
        if (!statusExtra.isEmpty()) {
            // Right above the main line, dimmer unless it's a warning.
            graphics.centeredText(font, Component.literal(statusExtra), width / 2, height - 27,
                statusIsGood ? TEXT_GRAY : TEXT_RED);
        }
        // The widgets are rendered through Frame.base after the custom content, so they draw on
        // top of it.
        Frame.base(this, () -> super.extractRenderState(graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags that start right of the control column (x > 266) turn the preview by 0.6 per pixel
        // of horizontal movement; vertical movement is ignored, and other drags go to the widgets.
        if (event.x() > 266.0) {
            yaw += (float) dragX * 0.6F;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public void onClose() {
        // Reopens a fresh gallery if the generator was opened from one;
        // otherwise returns to the parent screen.
        minecraft.setScreenAndShow(parent instanceof CapesScreen
            ? new CapesScreen() : parent);
    }
}
