/*
 * Turns a picture file into a cape texture with CapeGenerator, previews it on the local player
 * model and saves it as the active custom cape. A file chosen through FilePicker or dropped onto
 * the screen is read and inspected by takeFile off the render thread. The results are posted back
 * with Minecraft.execute, which also clears any earlier result. generate copies the current bytes,
 * file name and settings and runs the generator on a daemon thread; its progress, result or error
 * are posted back the same way. The cycle buttons and text boxes each replace the immutable
 * settings value. updateButtons allows Generate only once a file is loaded and Save only once a
 * result exists, and neither while busy.
 */
package me.zalvivo.capesmod.gui.classic;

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
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.EntityPreviewUtil;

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
 * Turns a picture into a cape. Drop one in, look at the 3D preview and save it: the cape lands in
 * the custom-cape pool and is selected.
 */
public class CapeGeneratorScreen extends Screen {

    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;
    private static final int TEXT_GREEN = 0xFF7FDD7F;
    private static final int TEXT_RED = 0xFFDD7F7F;

    private static final int MARGIN = 20;
    private static final int COL_W = 230;
    private static final int ROW_H = 20;
    private static final int GAP = 4;

    /**
     * The values the scale button steps through, wrapping from 128 back to 0; the label shows 0 as
     * automatic.
     */
    private static final int[] SCALES = {0, 1, 2, 4, 8, 16, 32, 64, 128};

    private final Screen parent;

    /**
     * Starts at scale 8, which the label shows as 8x (512x256).
     */
    private CapeGenerator.Settings settings = CapeGenerator.Settings.DEFAULT.withScale(8);
    /** The picture's bytes, as picked or dropped. */
    private byte[] file;
    private String fileName = "";
    /**
     * Filled from CapeGenerator.inspect and used only for the source line above the preview.
     */
    private int fileFrames;
    private boolean fileIsCape;

    /**
     * The last generated cape, or null before generation, after a new file is taken, or when the
     * file changed while generating; Save needs it.
     */
    private CapeGenerator.Result result;
    private Identifier previewTexture;

    private boolean busy;
    private String status = "";
    private String statusExtra = "";
    private boolean statusIsGood;

    /**
     * Preview rotation, changed by dragging to the right of the controls column.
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
        addRenderableWidget(Button.builder(Component.literal("<"), b -> onClose())
                .bounds(MARGIN, 8, 20, 20).build());

        int leftX = MARGIN;
        int y = 36;

        addRenderableWidget(Button.builder(Lang.text("capesmod.generate.choose"),
                        b -> chooseFile())
                .bounds(leftX, y, COL_W, ROW_H).build());
        y += ROW_H + 16;

        scaleButton = cycle(leftX, y, this::scaleLabel,
                () -> {
                    // Finds the current scale's index. A scale not in SCALES leaves the index at
                    // 0, so the next press picks 1. From 8, at index 4, the next press picks 16.
                    int index = 0;
                    for (int i = 0; i < SCALES.length; i++) if (SCALES[i] == settings.scale()) index = i;
                    settings = settings.withScale(SCALES[(index + 1) % SCALES.length]);
                },
                "capesmod.generate.scale.tooltip");
        y += ROW_H + GAP;

        formatButton = cycle(leftX, y, this::formatLabel,
                () -> settings = settings.withTemplate(!settings.template()),
                "capesmod.generate.format.tooltip");
        y += ROW_H + GAP;

        fitButton = cycle(leftX, y, this::fitLabel,
                () -> settings = settings.withFit(settings.fit() == CapeGenerator.Fit.COVER
                        ? CapeGenerator.Fit.CONTAIN : CapeGenerator.Fit.COVER),
                "capesmod.generate.fit.tooltip");
        y += ROW_H + GAP;

        backButton = cycle(leftX, y, this::backLabel,
                () -> {
                    CapeGenerator.Back[] values = CapeGenerator.Back.values();
                    // Steps to the next constant by ordinal, wrapping to the first. The colour
                    // boxes then show or hide for the new choice.
                    settings = settings.withBack(values[(settings.back().ordinal() + 1) % values.length]);
                    updateColorBoxes();
                },
                "capesmod.generate.back.tooltip");
        // The colour box fills the right 60 px of the row; 166 for the button, a 4 px gap and 60
        // make up COL_W of 230.
        backColorBox = colorBox(leftX + COL_W - 60, y, settings.backColor(),
                v -> settings = settings.withBackColor(v));
        y += ROW_H + GAP;

        sidesButton = cycle(leftX, y, this::sidesLabel,
                () -> {
                    CapeGenerator.Sides[] values = CapeGenerator.Sides.values();
                    settings = settings.withSides(values[(settings.sides().ordinal() + 1) % values.length]);
                    updateColorBoxes();
                },
                "capesmod.generate.sides.tooltip");
        sideColorBox = colorBox(leftX + COL_W - 60, y, settings.sideColor(),
                v -> settings = settings.withSideColor(v));
        y += ROW_H + GAP;

        smoothButton = cycle(leftX, y, this::smoothLabel,
                () -> settings = settings.withSmooth(!settings.smooth()),
                "capesmod.generate.smooth.tooltip");
        y += ROW_H + GAP;

        // The frame limit box takes at most three characters and clamps to 1 to 500, so "0" gives
        // 1 and "999" gives 500. Non-numeric text leaves the previous limit in place.
        framesBox = new EditBox(font, leftX + COL_W - 60, y, 60, ROW_H, Component.literal("100"));
        framesBox.setMaxLength(3);
        framesBox.setValue(String.valueOf(settings.maxFrames()));
        framesBox.setResponder(v -> {
            try {
                settings = settings.withMaxFrames(Math.max(1, Math.min(500, Integer.parseInt(v.trim()))));
            } catch (NumberFormatException ignored) {
            }
        });
        addRenderableWidget(framesBox);
        y += ROW_H + 12;

        generateButton = addRenderableWidget(Button.builder(Lang.text("capesmod.generate.run"), b -> generate())
                .bounds(leftX, y, (COL_W - GAP) / 2, ROW_H).build());
        saveButton = addRenderableWidget(Button.builder(Lang.text("capesmod.generate.save"), b -> save())
                .bounds(leftX + (COL_W - GAP) / 2 + GAP, y, (COL_W - GAP) / 2, ROW_H)
                .tooltip(Tooltip.create(Lang.text("capesmod.generate.save.tooltip")))
                .build());

        // Brings colour box visibility and button states in line with the starting settings.
        updateColorBoxes();
        updateButtons();
    }

    private Button cycle(int x, int y, Supplier<Component> label,
                         Runnable action, String tooltip) {
        // The action changes settings first; the label is then read again so the button text
        // follows the new value.
        return addRenderableWidget(Button.builder(label.get(), b -> {
                    action.run();
                    b.setMessage(label.get());
                })
                .bounds(x, y, 166, ROW_H)
                .tooltip(Tooltip.create(Lang.text(tooltip)))
                .build());
    }

    /** A hex colour box; only a full #rrggbb value is taken. */
    private EditBox colorBox(int x, int y, int color, IntConsumer set) {
        EditBox box = new EditBox(font, x, y, 60, ROW_H, Component.literal("#"));
        box.setMaxLength(7);
        // Masks the colour to 24 bits and writes six lowercase hex digits, so 0xFF8000 shows as
        // #ff8000.
        box.setValue(String.format(Locale.ROOT, "#%06x", color & 0xFFFFFF));
        box.setResponder(v -> {
            String text = v.trim().toLowerCase(Locale.ROOT);
            // Partial or badly formed text is ignored, so typing does not reset the colour.
            // "#FF8000" is lowercased and stored as 0xff8000, that is 16744448.
            if (text.matches("#[0-9a-f]{6}")) set.accept(Integer.parseInt(text.substring(1), 16));
        });
        return addRenderableWidget(box);
    }

    private void updateColorBoxes() {
        backColorBox.visible = settings.back() == CapeGenerator.Back.CUSTOM;
        sideColorBox.visible = settings.sides() == CapeGenerator.Sides.CUSTOM;
    }

    private void updateButtons() {
        generateButton.active = file != null && !busy;
        saveButton.active = result != null && !busy;
    }

    // Labels.

    private Component scaleLabel() {
        int scale = settings.scale();
        // Scale 8 gives "8x (512x256)", since the base cape is 64 by 32.
        String value = scale == 0 ? Lang.raw("capesmod.generate.scale.auto")
                : scale + "x (" + (64 * scale) + "x" + (32 * scale) + ")";
        return Lang.text("capesmod.generate.scale", value);
    }

    private Component formatLabel() {
        return Lang.text("capesmod.generate.format",
                Lang.raw(settings.template() ? "capesmod.generate.format.template"
                        : "capesmod.generate.format.standard"));
    }

    private Component fitLabel() {
        return Lang.text("capesmod.generate.fit",
                Lang.raw(settings.fit() == CapeGenerator.Fit.COVER ? "capesmod.generate.fit.cover"
                        : "capesmod.generate.fit.contain"));
    }

    private Component backLabel() {
        return Lang.text("capesmod.generate.back",
                Lang.raw("capesmod.generate.back." + settings.back().name().toLowerCase(Locale.ROOT)));
    }

    private Component sidesLabel() {
        return Lang.text("capesmod.generate.sides",
                Lang.raw("capesmod.generate.sides." + settings.sides().name().toLowerCase(Locale.ROOT)));
    }

    private Component smoothLabel() {
        return Lang.text("capesmod.generate.smooth",
                Lang.raw(settings.smooth() ? "capesmod.generate.smooth.on" : "capesmod.generate.smooth.off"));
    }

    // File.

    private static final String[] PICTURES = {"png", "jpg", "jpeg", "gif", "bmp"};

    private void chooseFile() {
        FilePicker.open(Lang.raw("capesmod.generate.choose"), PICTURES,
                Lang.raw("capesmod.generate.dialog_filter"), this::takeFile);
    }

    @Override
    public void onFilesDrop(List<Path> paths) {
        for (Path path : paths) {
            // Only the first dropped path with a picture extension is taken; the rest are ignored,
            // and a drop with no pictures does nothing.
            if (FilePicker.endsIn(path.toString(), PICTURES)) {
                String picked = path.toString();
                // The path is copied into a local variable before the background task captures it.
                FilePicker.offThread(() -> takeFile(picked));
                return;
            }
        }
    }

    /** Reads and inspects a picture off the render thread, then hands the outcome back to it. */
    private void takeFile(@Nullable String picked) {
        // With no path, nothing changes.
        if (picked == null) return;
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Path.of(picked));
        } catch (IOException exception) {
            // A read failure only sets the status; the previously loaded file stays.
            Minecraft.getInstance().execute(() -> say(Lang.raw("capesmod.generate.cannot_read"), false));
            return;
        }

        CapeGenerator.Info info;
        try {
            // Any checked or runtime error from inspection is logged with the file name only and
            // reported as unreadable.
            info = CapeGenerator.inspect(bytes);
        } catch (IOException | RuntimeException exception) {
            CapesLog.warn("Cannot read '{}' for the generator: {}",
                    Path.of(picked).getFileName(), exception.toString());
            Minecraft.getInstance().execute(() -> say(Lang.raw("capesmod.generate.cannot_read"), false));
            return;
        }

        // All file fields change together on the client thread. The old result and preview are
        // dropped so Save cannot store a cape made from the previous picture.
        Minecraft.getInstance().execute(() -> {
            file = bytes;
            fileName = Path.of(picked).getFileName().toString();
            fileFrames = info.frames();
            fileIsCape = info.cape();
            result = null;
            previewTexture = null;
            say("", true);
            updateButtons();
        });
    }

    // The work.

    private void generate() {
        if (file == null || busy) return;
        busy = true;
        updateButtons();
        say(Lang.raw("capesmod.generate.working"), true);

        // Snapshots the inputs so the worker uses one consistent file and settings even if the
        // user edits settings or loads another file meanwhile.
        byte[] source = file;
        String sourceName = fileName;
        CapeGenerator.Settings chosen = settings;
        Thread thread = new Thread(() -> {
            try {
                // The progress callback posts a status update to the client thread for each frame
                // reported.
                CapeGenerator.Result generated = CapeGenerator.generate(source, chosen,
                        frame -> Minecraft.getInstance().execute(() ->
                                say(Lang.raw("capesmod.generate.working_frames", frame), true)));

                CapesLog.info("Generated a cape from '{}' ({} frame(s){}): {}x{} x{} at {}x,"
                                + " {} visible pixels on the front{}",
                        sourceName, generated.frames(), generated.fromCape() ? ", already a cape" : "",
                        generated.width(), generated.height(), generated.frames(), generated.scale(),
                        generated.opaque(), generated.note().isEmpty() ? "" : ", " + generated.note());

                Minecraft.getInstance().execute(() -> {
                    // Compares by identity: if another file was taken during generation, the
                    // result is thrown away and no preview is registered.
                    result = file == source ? generated : null;
                    previewTexture = result == null ? null
                            : CapeManager.registerNormalizedTexture("generator_preview", generated.png());
                    busy = false;
                    String size = generated.width() + "x" + generated.height()
                            + (generated.frames() > 1 ? " x" + generated.frames() : "");
                    say(Lang.raw(generated.note().isEmpty() ? "capesmod.generate.done"
                            : "capesmod.generate.done_scaled", size, generated.scale()), true);
                    // This must come after say, because say clears statusExtra. With no visible
                    // pixels, the whole status turns red; an input that was already a cape adds a
                    // gray note.
                    if (generated.opaque() == 0) {
                        statusExtra = Lang.raw("capesmod.generate.transparent");
                        statusIsGood = false;
                    } else if (generated.fromCape()) {
                        statusExtra = Lang.raw("capesmod.generate.from_cape");
                    }
                    updateButtons();
                });
            } catch (Exception exception) {
                CapesLog.warn("Cape generation failed: {}", exception.toString());
                Minecraft.getInstance().execute(() -> {
                    busy = false;
                    // Falls back to the exception's toString when it has no message.
                    say(Lang.raw("capesmod.generate.failed", exception.getMessage() == null
                            ? exception.toString() : exception.getMessage()), false);
                    updateButtons();
                });
            }
        }, "capesmod-generator");
        // Made a daemon so an unfinished generation does not keep the game process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void save() {
        if (result == null || busy) return;
        try {
            // The cape is imported, selected and then put into custom mode, in that order; an
            // IOException stops the sequence and is shown as a failure.
            String id = CapesConfig.importCustomCape(result.png());
            CapesConfig.setActiveCustomCapeId(id);
            CapesConfig.setMode(CapesConfig.CapeMode.CUSTOM);
            say(Lang.raw("capesmod.generate.saved"), true);
            // Disabled after saving so the same result is not imported twice; the next generation
            // turns it on again through updateButtons.
            saveButton.active = false;
        } catch (IOException exception) {
            say(Lang.raw("capesmod.generate.failed", exception.getMessage()), false);
        }
    }

    private void say(String message, boolean good) {
        status = message;
        // Every new status clears the second line, so callers set statusExtra after calling say.
        statusExtra = "";
        statusIsGood = good;
    }

    // Rendering.

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        ChristmasGui.backdrop(graphics, width, height);
        ChristmasGui.title(graphics, font, title, width / 2, 13, TEXT_WHITE);

        // Shows the file name with a frame count when there are several frames and a note when the
        // picture is already a cape, cut to the column width.
        String source = file == null ? Lang.raw("capesmod.generate.no_file")
                : fileName + (fileFrames > 1
                ? "  (" + Lang.raw("capesmod.generate.frames", fileFrames) + ")" : "")
                + (fileIsCape ? "  (" + Lang.raw("capesmod.generate.is_cape") + ")" : "");
        graphics.text(font, Component.literal(font.plainSubstrByWidth(source, COL_W)),
                MARGIN, 60, TEXT_GRAY, false);

        graphics.text(font, Lang.text("capesmod.generate.max_frames"), MARGIN, framesBox.getY() + 6,
                TEXT_GRAY, false);

        int previewLeft = MARGIN + COL_W + 16;
        int previewRight = width - MARGIN;
        int previewTop = 36;
        int previewBottom = height - 30;
        // The preview panel is drawn only when more than 60 px of width is left beside the
        // controls.
        if (previewRight - previewLeft > 60) {
            graphics.fill(previewLeft, previewTop, previewRight, previewBottom, 0x66000000);
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null && previewTexture != null) {
                // Player scale is a third of the panel's smaller side, but never below 30.
                int scale = Math.max(30, Math.min((previewBottom - previewTop) / 3,
                        (previewRight - previewLeft) / 3));
                // The preview wears the running animation of the generated cape.
                EntityPreviewUtil.render(graphics, player, previewLeft, previewTop, previewRight, previewBottom,
                        yaw, 0f, scale, CapeAnimator.current(previewTexture), null,
                        false, true, false, 0f);
            } else {
                graphics.centeredText(font, Lang.text("capesmod.generate.preview_hint"),
                        (previewLeft + previewRight) / 2, (previewTop + previewBottom) / 2, TEXT_GRAY);
            }
        }

        if (!status.isEmpty()) {
            graphics.centeredText(font, Component.literal(status), width / 2, height - 16,
                    statusIsGood ? TEXT_GREEN : TEXT_RED);
        }
        if (!statusExtra.isEmpty()) {
            // The extra line sits just above the status: gray when the status is good, red
            // otherwise.
            graphics.centeredText(font, Component.literal(statusExtra), width / 2, height - 27,
                    statusIsGood ? TEXT_GRAY : TEXT_RED);
        }

        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // 266 is MARGIN + COL_W + 16, the preview's left edge. Horizontal drags there turn the
        // model by 0.6 yaw per pixel, and other drags go to the widgets.
        if (event.x() > 266) {
            yaw += (float) dragX * 0.6f;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public void onClose() {
        // A CapesScreen parent is replaced by a new CapesScreen; any other parent is shown again
        // as it was.
        minecraft.setScreenAndShow(parent instanceof CapesScreen ? new CapesScreen() : parent);
    }
}
