/*
 * Keeps named outfits in a list that is loaded lazily from a JSON file in the config folder. all()
 * reads the file on its first call and then keeps returning the same list. saveCurrent and remove
 * change that list and then rewrite the whole file through save. wear applies the cape mode first,
 * then each cosmetic only if it is still owned, and ends with a sync announce. If reading fails, a
 * warning is logged and the list starts empty, so the next save writes only what is in memory.
 */
package me.zalvivo.capesmod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.cosmetic.HaloLayer;
import me.zalvivo.capesmod.cosmetic.HeadWearLayer;
import me.zalvivo.capesmod.cosmetic.Purchases;
import me.zalvivo.capesmod.cosmetic.WingsLayer;
import me.zalvivo.capesmod.pet.Pets;
import me.zalvivo.capesmod.sync.CapeSyncClient;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Saved outfits: cape, halo, ears, bandana, wings and pet, remembered for one click. Stored in {@code outfits.json}.
 */
public final class Outfits {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("capesmod").resolve("outfits.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static List<Outfit> outfits;

    private Outfits() {
    }

    public static final class Outfit {
        public String name = "";
        /** The cape mode name. */
        public String mode = "AUTO";
        /** The chosen custom cape, if the mode is CUSTOM. */
        public String customId = "";
        /** The vanilla cape preset, if the mode is VANILLA_PRESET. */
        public String presetId = "";
        /**
         * -1 means nothing is chosen for that slot; wear also falls back to -1 for any index that
         * is no longer owned.
         */
        public int halo = -1;
        public int ears = -1;
        public int bandana = -1;
        public int wings = -1;
        public int pet = -1;
    }

    /**
     * Returns the live cached list, so any change made through it stays unsaved until save runs.
     */
    public static List<Outfit> all() {
        if (outfits == null) {
            outfits = new ArrayList<>();
            try {
                if (Files.exists(FILE)) {
                    List<Outfit> loaded = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8),
                            new TypeToken<List<Outfit>>() {
                            }.getType());
                    // Gson returns null for an empty file, so an empty file counts as no outfits.
                    if (loaded != null) {
                        outfits.addAll(loaded);
                    }
                }
            } catch (IOException | RuntimeException e) {
                CapesLog.warn("Outfits could not be read: {}", e.toString());
            }
        }
        return outfits;
    }

    private static void save() {
        try {
            // Creates the capesmod folder, which is missing on the first save.
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(all()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CapesLog.warn("Outfits could not be saved: {}", e.toString());
        }
    }

    /** Saves the cosmetics being worn right now as an outfit of the given name, replacing any with the same name. */
    public static void saveCurrent(String name) {
        Outfit outfit = new Outfit();
        outfit.name = name;
        outfit.mode = CapesConfig.getMode().name();
        // Null ids are stored as empty strings, which wear treats as no id.
        outfit.customId = CapesConfig.getActiveCustomCapeId() == null ? "" : CapesConfig.getActiveCustomCapeId();
        outfit.presetId = CapesConfig.getVanillaPresetId() == null ? "" : CapesConfig.getVanillaPresetId();
        outfit.halo = HaloLayer.Halo.chosen();
        outfit.ears = HeadWearLayer.Wear.ears();
        outfit.bandana = HeadWearLayer.Wear.bandana();
        outfit.wings = WingsLayer.Wear.chosen();
        outfit.pet = Pets.chosen();
        // Names match case-insensitively, so saving "Party" drops an earlier "party", and the new
        // outfit goes to the end.
        all().removeIf(other -> other.name.equalsIgnoreCase(name));
        all().add(outfit);
        save();
    }

    public static void remove(Outfit outfit) {
        // Outfit does not override equals, so only the same instance taken from all() is removed.
        all().remove(outfit);
        save();
    }

    /** Wears a saved outfit: applies its items when owned, then announces the change. */
    public static void wear(Outfit outfit) {
        try {
            // valueOf throws on an unknown name. The ids are stored before setMode, and an empty
            // id keeps the current one.
            CapesConfig.CapeMode mode = CapesConfig.CapeMode.valueOf(outfit.mode);
            if (mode == CapesConfig.CapeMode.CUSTOM && !outfit.customId.isEmpty()) {
                CapesConfig.setActiveCustomCapeId(outfit.customId);
            }
            if (mode == CapesConfig.CapeMode.VANILLA_PRESET && !outfit.presetId.isEmpty()) {
                CapesConfig.setVanillaPresetId(outfit.presetId);
            }
            CapesConfig.setMode(mode);
        } catch (IllegalArgumentException ignored) {
            // Unknown mode name: the cape mode stays as it is.
        }
        HaloLayer.Halo.choose(owned(Purchases::haloId, outfit.halo));
        HeadWearLayer.Wear.chooseEars(owned(Purchases::earsId, outfit.ears));
        HeadWearLayer.Wear.chooseBandana(owned(Purchases::bandanaId, outfit.bandana));
        WingsLayer.Wear.choose(owned(Purchases::wingsId, outfit.wings));
        // A pet is checked through its Kind's id rather than through owned(); a negative or
        // unknown index becomes -1.
        Pets.Kind pet = outfit.pet < 0 ? null : Pets.Kind.of(outfit.pet);
        Pets.choose(pet != null && Purchases.owns(pet.id()) ? outfit.pet : -1);
        CapeSyncClient.announce();
    }

    /** The index when still owned, -1 otherwise. */
    private static int owned(IntFunction<String> idOf, int index) {
        // For example, a saved halo 2 that is no longer bought gives -1; a saved -1 stays -1
        // without asking Purchases.
        return index >= 0 && Purchases.owns(idOf.apply(index)) ? index : -1;
    }
}
