/*
 * Builds and draws the classic mod settings screen as tabbed pages of vanilla buttons, sliders and
 * text boxes, where each control writes its change straight into CapesConfig. init() picks the
 * current tab, lays out that tab's rows from the top down and records where the name and donor
 * previews should go. extractRenderState() then draws those previews under the title from the
 * recorded positions. Leaving the screen persists the config and, if the pet gap moved since the
 * screen was built, announces the change through CapeSyncClient. The chosen tab lives in a static
 * field, so it carries over between openings.
 */
package me.zalvivo.capesmod.gui.classic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import me.zalvivo.capesmod.CapesModClient;
import me.zalvivo.capesmod.Lang;
import me.zalvivo.capesmod.config.CapesConfig;
import me.zalvivo.capesmod.cosmetic.ChristmasHat;
import me.zalvivo.capesmod.cosmetic.Purchases;
import me.zalvivo.capesmod.gui.ChristmasGui;
import me.zalvivo.capesmod.gui.Icons;
import me.zalvivo.capesmod.sync.CapeSyncClient;
import me.zalvivo.capesmod.sync.Flair;
import me.zalvivo.capesmod.sync.FlairRenderer;
import me.zalvivo.capesmod.update.Updater;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The classic settings GUI, built on plain vanilla buttons and sliders and split into tabbed sections.
 */
public class CapesSettingsScreen extends Screen
{
    /**
     * Every full row is ROW_W wide and ROW_H tall, and init advances by 24 per row, which is ROW_H
     * plus ROW_GAP.
     */
    private static final int ROW_W = 280;
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 4;
    private static final int TEXT_WHITE = 0xFFFFFFFF;
    private static final int TEXT_GRAY = 0xFFAAAAAA;

    private static final int TITLE_Y = 12;
    private static final int TABS_Y = 40;

    private static final int ROWS_Y = 70;

    /**
     * Each tab carries the language key for its button label.
     */
    private enum Section
    {
        CAPES("capesmod.settings.section.capes"),
        NAME("capesmod.settings.section.name"),
        OTHER("capesmod.settings.section.other"),
        DONOR("capesmod.settings.section.donor");

        final String key;

        Section(String key) { this.key = key; }
    }

    /**
     * Static, so the selected tab survives closing and reopening the screen; init falls back to
     * CAPES when the tab is no longer offered.
     */
    private static Section section = Section.CAPES;

    /**
     * The screen that onClose returns to.
     */
    private final Screen parent;
    private Button badgeButton;
    private EditBox titleBox;
    private EditBox colorBox;
    private Button colorButton;
    private Button boldButton;
    private Button italicButton;

    /**
     * Set by init for the active tab and read on every frame by the renderer, so the preview sits
     * under the last row that init placed.
     */
    private int previewY;
    private int namePreviewY;

    public CapesSettingsScreen(Screen parent)
    {
        super(Lang.text("capesmod.settings.title"));
        this.parent = parent;
    }

    /**
     * CAPES, NAME and OTHER are always offered in that order, and DONOR is appended only while
     * CapesConfig reports donor status.
     */
    private static List<Section> sections()
    {
        List<Section> sections = new ArrayList<>(List.of(Section.CAPES, Section.NAME));
        sections.add(Section.OTHER);
        if(CapesConfig.isDonor()) sections.add(Section.DONOR);
        return sections;
    }

    @Override
    protected void init()
    {
        // Left edge that centres the 280 px rows; every row and the tab strip start here.
        int left = (this.width - ROW_W) / 2;

        List<Section> sections = sections();
        // A remembered tab can vanish between openings, for example when donor status is lost.
        if(!sections.contains(section)) section = Section.CAPES;
        // The tabs share the row width evenly. With 4 tabs it is (280 - 12) / 4 = 67 px each, and
        // with 3 tabs it is (280 - 8) / 3 = 90. Integer division can leave a few pixels unused on
        // the right.
        int tabW = (ROW_W - ROW_GAP * (sections.size() - 1)) / sections.size();
        for(int i = 0; i < sections.size(); i++)
        {
            Section target = sections.get(i);
            // Clicking a tab stores it in the static field and rebuilds the widgets, which runs
            // init again with the new section.
            Button tab = addRenderableWidget(Button.builder(Lang.text(target.key), b -> {
                section = target;
                rebuildWidgets();
            }).bounds(left + i * (tabW + ROW_GAP), TABS_Y, tabW, ROW_H).build());
            // The button for the open tab is disabled, which marks it as selected and makes
            // clicking it again do nothing.
            tab.active = target != section;
        }

        // Rows start below the tab strip, and y keeps the bottom of the laid-out content so the
        // back button can be placed after it.
        int y = ROWS_Y;
        switch(section)
        {
            case CAPES:
                addRenderableWidget(toggle(left, y, CapesSettingsScreen::optifinePriorityLabel,
                    () -> CapesConfig.setOptifinePriority(!CapesConfig.isOptifinePriority()),
                    "capesmod.settings.optifine_priority.tooltip"));
                y += 24;
                addRenderableWidget(Button.builder(privacyLabel(), b ->
                    this.minecraft.setScreenAndShow(new PrivacyScreen(this)))
                    .bounds(left, y, ROW_W, ROW_H)
                    .tooltip(Tooltip.create(Lang.text("capesmod.settings.privacy.tooltip")))
                    .build());
                y += 24;
                break;
            case NAME:
            {
                // The click cycles through the empty tag (none) followed by the owned tags. With
                // owned ["a", "b"] and "b" worn, the index is 2 and (2 + 1) % 3 wraps to the empty
                // tag. An unknown worn tag gives index -1, so the next pick is also the empty tag.
                Button tag = addRenderableWidget(toggle(left, y, CapesSettingsScreen::tagLabel, () -> {
                    List<String> tags = new ArrayList<>(List.of(""));
                    tags.addAll(Flair.ownTags());
                    String worn = Flair.wornTag();
                    Flair.wearTag(tags.get((tags.indexOf(worn) + 1) % tags.size()));
                }, "capesmod.settings.tag_icon.tooltip"));
                // With no owned tags the cycle could only land on the empty tag, so the button is
                // disabled.
                tag.active = !Flair.ownTags().isEmpty();
                y += 24;

                addRenderableWidget(toggle(left, y, CapesSettingsScreen::ownNameTagLabel,
                    () -> CapesConfig.setShowOwnNameTag(!CapesConfig.isShowOwnNameTag()),
                    "capesmod.settings.own_nametag.tooltip"));
                y += 24;
                addRenderableWidget(toggle(left, y, CapesSettingsScreen::ownNameShadowLabel,
                    () -> CapesConfig.setOwnNameShadow(!CapesConfig.isOwnNameShadow()),
                    "capesmod.settings.own_name_shadow.tooltip"));
                y += 24;
                BackgroundSlider background = addRenderableWidget(new BackgroundSlider(left, y, ROW_W, ROW_H));
                background.setTooltip(Tooltip.create(Lang.text("capesmod.settings.own_name_background.tooltip")));
                y += 24;

                // The name preview draws 18 px under the slider, and the extra 40 px in y reserve
                // room for its caption and bands before the back button.
                namePreviewY = y + 18;
                y += 40;
                break;
            }
            case OTHER:
                // The pet rows appear only when the "kitten" pack is visible in Purchases; without
                // them the other rows of this tab move up.
                if(petsRow())
                {
                    addRenderableWidget(toggle(left, y, CapesSettingsScreen::othersPetsLabel,
                        () -> CapesConfig.setShowOthersPets(!CapesConfig.isShowOthersPets()),
                        "capesmod.settings.others_pets.tooltip"));
                    y += 24;
                    PetGapSlider gap = addRenderableWidget(new PetGapSlider(left, y, ROW_W, ROW_H));
                    gap.setTooltip(Tooltip.create(Lang.text("capesmod.settings.pet_gap.tooltip")));
                    y += 24;

                    PetClimbSlider climb = addRenderableWidget(new PetClimbSlider(left, y, ROW_W, ROW_H));
                    climb.setTooltip(Tooltip.create(Lang.text("capesmod.settings.pet_climb.tooltip")));
                    y += 24;

                    // Unlike the pet gap, which is announced once on leaving, this change is
                    // announced to CapeSyncClient right away on each click.
                    addRenderableWidget(toggle(left, y, CapesSettingsScreen::petOnHeadLabel, () -> {
                        CapesConfig.setPetOnHead(!CapesConfig.isPetOnHead());
                        CapeSyncClient.announce();
                    }, "capesmod.settings.pet_on_head.tooltip"));
                    y += 24;

                    // Steps to the next AllayCall constant in declaration order and wraps from the
                    // last back to the first.
                    addRenderableWidget(toggle(left, y, CapesSettingsScreen::allayCallLabel, () -> {
                        CapesConfig.AllayCall[] modes = CapesConfig.AllayCall.values();
                        CapesConfig.setAllayCall(modes[(CapesConfig.getAllayCall().ordinal() + 1) % modes.length]);
                    }, "capesmod.settings.allay_call.tooltip"));
                    y += 24;
                }

                addRenderableWidget(toggle(left, y, CapesSettingsScreen::christmasHatLabel,
                    () -> CapesConfig.setChristmasHat(!CapesConfig.isChristmasHat()),
                    "capesmod.settings.christmas_hat.tooltip"));
                y += 24;
                addRenderableWidget(toggle(left, y, CapesSettingsScreen::themeLabel,
                    CapesConfig::nextGuiTheme, "capesmod.settings.theme.tooltip"));
                y += 24;
                addRenderableWidget(toggle(left, y, CapesSettingsScreen::witchHatLabel,
                    () -> CapesConfig.setWitchHat(!CapesConfig.isWitchHat()), "capesmod.settings.witch_hat.tooltip"));
                y += 24;
                // Turns the classic GUI off and replaces this screen with the other settings
                // screen, which is given no parent.
                addRenderableWidget(toggle(left, y, CapesSettingsScreen::guiLabel, () -> {
                    CapesConfig.setClassicGui(false);
                    this.minecraft.setScreenAndShow(new me.zalvivo.capesmod.gui.CapesSettingsScreen(null));
                }, "capesmod.settings.gui.tooltip"));
                y += 24;
                // The Christmas GUI toggle is added only while ChristmasHat.season() is true.
                if(ChristmasHat.season())
                {
                    addRenderableWidget(toggle(left, y, CapesSettingsScreen::christmasGuiLabel,
                        () -> CapesConfig.setChristmasGui(!CapesConfig.isChristmasGui()),
                        "capesmod.settings.christmas_gui.tooltip"));
                    y += 24;
                }
                break;
            case DONOR:
                y = donorRows(left, y);
                break;
        }

        // The 100 px back button is centred on the rows and placed 6 px under the content, but
        // never higher than 28 px above the bottom edge. With a height of 240 and the CAPES tab, y
        // ends at 118, so max(124, 212) puts it at 212.
        addRenderableWidget(Button.builder(Lang.text("capesmod.button.back"), b -> this.onClose())
            .bounds(left + ROW_W / 2 - 50, Math.max(y + 6, this.height - 28), 100, ROW_H)
            .build());
    }

    /**
     * Adds the donor rows (badge, title, colour, bold and italic), keeps the widgets that later
     * callbacks relabel in fields, and returns the y where the back button should go after the
     * preview space.
     */
    private int donorRows(int left, int y)
    {
        badgeButton = addRenderableWidget(Button.builder(badgeLabel(), b ->
            this.minecraft.setScreenAndShow(new BadgeScreen(this)))
            .bounds(left, y, ROW_W, ROW_H)
            .tooltip(Tooltip.create(Lang.text("capesmod.settings.badge.tooltip")))
            .build());
        y += 24;

        // The title box holds at most 20 characters, and every edit is passed through Flair.clean
        // before it is stored in CapesConfig.
        titleBox = new EditBox(this.font, left, y, ROW_W, ROW_H, Lang.text("capesmod.settings.title_hint"));
        titleBox.setMaxLength(20);
        titleBox.setHint(Lang.text("capesmod.settings.title_hint"));
        titleBox.setValue(CapesConfig.getTitle());
        titleBox.setResponder(text -> CapesConfig.setTitle(Flair.clean(text)));
        addRenderableWidget(titleBox);
        y += 24;

        // Seventy pixels wide and capped at 7 characters, which is enough for "#" plus six hex
        // digits.
        colorBox = new EditBox(this.font, left, y, 70, ROW_H, Component.literal("#ffffff"));
        colorBox.setMaxLength(7);
        // The value is set before the responder is attached, so filling in the stored colour does
        // not call the responder while colorButton is still unassigned.
        colorBox.setValue(CapesConfig.getTitleColor());
        colorBox.setResponder(text -> {
            String value = text.trim().toLowerCase();
            // Only a complete lowercase "#rrggbb" after trimming is saved. Partial or invalid
            // input leaves the stored colour and the button label unchanged.
            if(value.matches("#[0-9a-f]{6}"))
            {
                CapesConfig.setTitleColor(value);
                colorButton.setMessage(colorLabel());
            }
        });
        addRenderableWidget(colorBox);

        colorButton = addRenderableWidget(Button.builder(colorLabel(), b -> cycleColor())
            .bounds(left + 70 + ROW_GAP, y, ROW_W - 70 - ROW_GAP, ROW_H)
            .tooltip(Tooltip.create(Lang.text("capesmod.settings.color.tooltip")))
            .build());
        y += 24;

        // Bold and italic split one row: (280 - 4) / 2 = 138 px each, with the gap between them.
        int styleW = (ROW_W - ROW_GAP) / 2;
        boldButton = addRenderableWidget(Button.builder(boldLabel(), b -> {
            CapesConfig.setTitleBold(!CapesConfig.isTitleBold());
            boldButton.setMessage(boldLabel());
        }).bounds(left, y, styleW, ROW_H).build());
        italicButton = addRenderableWidget(Button.builder(italicLabel(), b -> {
            CapesConfig.setTitleItalic(!CapesConfig.isTitleItalic());
            italicButton.setMessage(italicLabel());
        }).bounds(left + styleW + ROW_GAP, y, styleW, ROW_H).build());
        y += 24;

        // The name line of the preview goes 20 px under the style row, and the returned y leaves
        // 46 px for the caption, the name line and the title line.
        previewY = y + 20;
        return y + 46;
    }

    /**
     * The strength of the background behind the player's own name, from off to 100%.
     */
    private static final class BackgroundSlider extends AbstractSliderButton
    {
        /**
         * The stored percentage 0 to 100 becomes the slider position 0.0 to 1.0; for example 35
         * starts at 0.35.
         */
        BackgroundSlider(int x, int y, int width, int height)
        {
            super(x, y, width, height, Component.empty(), CapesConfig.getOwnNameBackground() / 100.0);
            updateMessage();
        }

        @Override
        protected void updateMessage()
        {
            // A position of 0.35 rounds to 35 and shows "35%", and a position that rounds to 0
            // shows the off label instead of "0%".
            int value = (int) Math.round(this.value * 100);
            setMessage(Lang.text("capesmod.settings.own_name_background",
                value == 0 ? Lang.raw("capesmod.settings.own_name_background.off") : value + "%"));
        }

        @Override
        protected void applyValue()
        {
            CapesConfig.setOwnNameBackground((int) Math.round(this.value * 100));
        }
    }

    /**
     * The pet's gap, from 1 to 5 blocks.
     */
    private static final class PetGapSlider extends AbstractSliderButton
    {
        PetGapSlider(int x, int y, int width, int height)
        {
            // Maps the stored gap 1 to 5 onto 0.0 to 1.0; a gap of 3 starts at (3 - 1) / 4 = 0.5.
            super(x, y, width, height, Component.empty(), (CapesConfig.getPetGap() - 1) / 4.0);
            updateMessage();
        }

        /**
         * The slider moves freely, but the result snaps to five whole steps: a position of 0.6
         * gives round(2.4) = 2, which makes 3 blocks.
         */
        private int blocks()
        {
            return 1 + (int) Math.round(this.value * 4);
        }

        @Override
        protected void updateMessage()
        {
            setMessage(Lang.text("capesmod.settings.pet_gap", blocks()));
        }

        @Override
        protected void applyValue()
        {
            CapesConfig.setPetGap(blocks());
        }
    }

    /**
     * The pet's climb, from 2 to 5 blocks.
     */
    private static final class PetClimbSlider extends AbstractSliderButton
    {
        PetClimbSlider(int x, int y, int width, int height)
        {
            // Maps the stored climb 2 to 5 onto 0.0 to 1.0; a climb of 5 starts at 1.0.
            super(x, y, width, height, Component.empty(), (CapesConfig.getPetClimb() - 2) / 3.0);
            updateMessage();
        }

        /**
         * Snaps to four whole steps: a position of 0.5 gives round(1.5) = 2, which makes 4 blocks.
         */
        private int blocks()
        {
            return 2 + (int) Math.round(this.value * 3);
        }

        @Override
        protected void updateMessage()
        {
            setMessage(Lang.text("capesmod.settings.pet_climb", blocks()));
        }

        @Override
        protected void applyValue()
        {
            CapesConfig.setPetClimb(blocks());
        }
    }

    /**
     * The KEY mode shows the name of the key currently bound to CapesModClient.allayCallKey, so
     * the label follows any rebinding.
     */
    private static Component allayCallLabel()
    {
        MutableComponent mode = switch(CapesConfig.getAllayCall())
        {
            case CROUCH -> Lang.text("capesmod.settings.allay_call.crouch");
            case KEY -> Lang.text("capesmod.settings.allay_call.key", CapesModClient.allayCallKey.getTranslatedKeyMessage());
            case NEVER -> Lang.text("capesmod.settings.allay_call.never");
        };
        return Lang.text("capesmod.settings.allay_call", mode);
    }

    private static Component christmasGuiLabel()
    {
        return Lang.text("capesmod.settings.christmas_gui", yesNo(CapesConfig.isChristmasGui()));
    }

    /**
     * Shows yes for any theme other than "none", because the button cycles themes through
     * CapesConfig.nextGuiTheme.
     */
    private static Component themeLabel()
    {
        return Lang.text("capesmod.settings.theme", yesNo(!"none".equals(CapesConfig.getGuiTheme())));
    }

    private static Component witchHatLabel()
    {
        return Lang.text("capesmod.settings.witch_hat", yesNo(CapesConfig.isWitchHat()));
    }

    /**
     * Always names the classic GUI, since that is the one currently showing; clicking the button
     * switches away from it.
     */
    private static Component guiLabel()
    {
        return Lang.text("capesmod.settings.gui", Lang.text("capesmod.welcome.classic_short"));
    }

    private static Component christmasHatLabel()
    {
        return Lang.text("capesmod.settings.christmas_hat", yesNo(CapesConfig.isChristmasHat()));
    }

    private static Component petOnHeadLabel()
    {
        return Lang.text("capesmod.settings.pet_on_head", yesNo(CapesConfig.isPetOnHead()));
    }

    /**
     * Looks for the stored colour among the named colours and steps to the next one, wrapping at
     * the end. The loop keeps the last match. A custom hex value that matches none leaves index at
     * -1, so the first named colour is chosen. The new hex is written to the config, the text box
     * and the button label.
     */
    private void cycleColor()
    {
        int current = Flair.parseColor(CapesConfig.getTitleColor());
        ChatFormatting[] colors = colors();
        int index = -1;
        for(int i = 0; i < colors.length; i++)
        {
            Integer rgb = Flair.colorOf(colors[i]);
            if(rgb != null && rgb == current) index = i;
        }
        ChatFormatting next = colors[(index + 1) % colors.length];
        String hex = Flair.hex(Flair.colorOf(next));
        CapesConfig.setTitleColor(hex);
        colorBox.setValue(hex);
        colorButton.setMessage(colorLabel());
    }

    /**
     * Keeps, in enum order, only the ChatFormatting entries for which Flair.colorOf returns a
     * colour, so the cycle skips any entry without one.
     */
    private static ChatFormatting[] colors()
    {
        return Arrays.stream(ChatFormatting.values())
            .filter(c -> Flair.colorOf(c) != null)
            .toArray(ChatFormatting[]::new);
    }

    /**
     * An empty worn tag shows the "none" label; any other tag is looked up under the
     * "capesmod.badge." key prefix.
     */
    private static Component tagLabel()
    {
        String tag = Flair.wornTag();
        return Lang.text("capesmod.settings.tag_icon", tag.isEmpty()
            ? Lang.raw("capesmod.settings.badge.none") : Lang.raw("capesmod.badge." + tag));
    }

    /**
     * Only "crown" has a translated name here. Any other badge id is shown as is, with underscores
     * turned into spaces.
     */
    private Component badgeLabel()
    {
        String badge = CapesConfig.getBadge();
        String name = badge.isEmpty() ? Lang.raw("capesmod.settings.badge.none")
            : "crown".equals(badge) ? Lang.raw("capesmod.badge.crown") : badge.replace('_', ' ');
        return Lang.text("capesmod.settings.badge", name);
    }

    /**
     * When the stored colour exactly matches the nearest named colour, that name is shown with
     * spaces instead of underscores; otherwise the hex value is shown.
     */
    private Component colorLabel()
    {
        int rgb = Flair.parseColor(CapesConfig.getTitleColor());
        ChatFormatting name = Flair.nearestFormatting(rgb);
        Integer exact = Flair.colorOf(name);
        String label = exact != null && exact == rgb
            ? Flair.nameOf(name).replace('_', ' ') : Flair.hex(rgb);
        return Lang.text("capesmod.settings.color", label);
    }

    private Component boldLabel()
    {
        return Lang.text("capesmod.settings.bold", yesNo(CapesConfig.isTitleBold()));
    }

    private Component italicLabel()
    {
        return Lang.text("capesmod.settings.italic", yesNo(CapesConfig.isTitleItalic()));
    }

    /**
     * Builds a full-width button whose label supplier is read once when it is built and again
     * after each click, so the text always matches the state the action just changed.
     */
    private Button toggle(int x, int y, Supplier<Component> label, Runnable action,
                          String tooltip)
    {
        return Button.builder(label.get(), b -> {
            action.run();
            b.setMessage(label.get());
        }).bounds(x, y, ROW_W, ROW_H).tooltip(Tooltip.create(Lang.text(tooltip))).build();
    }

    /**
     * While Updater.waiting() names a pending update, the label shows it instead of the yes/no
     * setting.
     */
    private static Component autoUpdateLabel()
    {
        String pending = Updater.waiting();
        if(!pending.isEmpty()) return Lang.text("capesmod.settings.auto_update.waiting", pending);
        return Lang.text("capesmod.settings.auto_update", yesNo(CapesConfig.isAutoUpdate()));
    }

    private static Component optifinePriorityLabel()
    {
        return Lang.text("capesmod.settings.optifine_priority", yesNo(CapesConfig.isOptifinePriority()));
    }

    private static Component privacyLabel()
    {
        return Lang.text("capesmod.settings.privacy", PrivacyScreen.privacyName());
    }

    /**
     * The pet rows depend only on whether the "kitten" pack is visible in Purchases.
     */
    private static boolean petsRow()
    {
        return Purchases.packVisible("kitten");
    }

    private static Component othersPetsLabel()
    {
        return Lang.text("capesmod.settings.others_pets", yesNo(CapesConfig.isShowOthersPets()));
    }

    private static Component ownNameTagLabel()
    {
        return Lang.text("capesmod.settings.own_nametag", yesNo(CapesConfig.isShowOwnNameTag()));
    }

    private static Component ownNameShadowLabel()
    {
        return Lang.text("capesmod.settings.own_name_shadow", yesNo(CapesConfig.isOwnNameShadow()));
    }

    /**
     * Turns a flag into the translated yes or no word for use inside a label.
     */
    private static String yesNo(boolean on)
    {
        return Lang.raw(on ? "capesmod.yes" : "capesmod.no");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        // The backdrop is drawn first so the widgets and the text after it cover it.
        ChristmasGui.backdrop(graphics, this.width, this.height);
        // The buttons draw first so the preview lands over them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // The title and the grey subtitle are drawn after the widgets, centred at the top.
        ChristmasGui.title(graphics, this.font, this.title, this.width / 2, TITLE_Y, TEXT_WHITE);
        graphics.centeredText(this.font, Lang.text("capesmod.settings.subtitle"),
            this.width / 2, TITLE_Y + 14, TEXT_GRAY);

        int centerX = this.width / 2;
        // Both previews use the logged-in user's name, centred on the screen by its measured pixel
        // width.
        String name = this.minecraft.getUser().getName();
        int nameWidth = this.font.width(name);

        if(section == Section.NAME)
        {
            // Coloured bands behind the name preview so the background strength is visible.
            graphics.centeredText(this.font, Lang.text("capesmod.settings.own_name_background.preview"),
                centerX, namePreviewY - 14, TEXT_GRAY);
            // Three 40 px bands span 60 px on each side of the centre, so the name sits across the
            // middle band and overlaps both outer ones.
            graphics.fill(centerX - 60, namePreviewY - 3, centerX - 20, namePreviewY + 12, 0xFF5B8C3A);
            graphics.fill(centerX - 20, namePreviewY - 3, centerX + 20, namePreviewY + 12, 0xFF87A9D8);
            graphics.fill(centerX + 20, namePreviewY - 3, centerX + 60, namePreviewY + 12, 0xFF8B6A45);

            // A FlairRenderer.listGrey() result of 0 means no background box is drawn behind the
            // name.
            int fill = FlairRenderer.listGrey();
            if(fill != 0) graphics.fill(centerX - nameWidth / 2 - 1, namePreviewY - 1,
                centerX + nameWidth / 2 + 1, namePreviewY + 9, fill);
            // The shadow follows the own-name-shadow setting, so the toggle shows up in the
            // preview straight away.
            graphics.text(this.font, Component.literal(name), centerX - nameWidth / 2, namePreviewY,
                TEXT_WHITE, CapesConfig.isOwnNameShadow());
            return;
        }

        // Only the NAME and DONOR tabs have previews; the other tabs draw nothing more.
        if(section != Section.DONOR) return;

        // badgeButton is assigned only after the donor rows have been built once, so the null
        // check covers a DONOR frame before that. The icon is drawn inset on the button's left
        // edge.
        if(badgeButton != null && !CapesConfig.getBadge().isEmpty())
            Icons.badge(graphics, CapesConfig.getBadge(), badgeButton.getX() + 6, badgeButton.getY() + 5);

        // The preview draws from Flair.local() rather than from the widgets, so it shows what the
        // stored config produces.
        Flair flair = Flair.local();
        graphics.centeredText(this.font, Lang.text("capesmod.settings.preview"), centerX, previewY - 12, TEXT_GRAY);

        int y = previewY;
        graphics.fill(centerX - nameWidth / 2 - 3, y - 1, centerX + nameWidth / 2 + 3, y + 10, 0x40000000);
        graphics.text(this.font, Component.literal(name), centerX - nameWidth / 2, y, TEXT_WHITE, false);
        // The badge icon goes 2 px right of the name's right edge.
        if(flair.hasBadge()) Icons.badge(graphics, flair.badge(), centerX + nameWidth / 2 + 2, y);
        // The title gets its own box, sized to its own width, on the line under the name.
        if(flair.hasTitle())
        {
            Component title = flair.titleComponent();
            int w = this.font.width(title);
            graphics.fill(centerX - w / 2 - 3, y + 10, centerX + w / 2 + 3, y + 21, 0x40000000);
            graphics.text(this.font, title, centerX - w / 2, y + 11, TEXT_WHITE, false);
        }
    }

    /**
     * Captured when the screen object is built rather than in init, so switching tabs or
     * rebuilding widgets does not reset the comparison.
     */
    private final int petGapAtOpen = CapesConfig.getPetGap();

    @Override
    public void removed()
    {
        // Config changes are made in memory as each control is used and are written out only here.
        CapesConfig.persist();
        // A changed pet gap is announced once, on leaving the screen.
        if(CapesConfig.getPetGap() != petGapAtOpen) CapeSyncClient.announce();
        super.removed();
    }

    @Override
    public void onClose()
    {
        // Returns to the screen that opened this one, instead of closing to the game.
        this.minecraft.setScreenAndShow(this.parent);
    }
}
