/*
 * Adds per-frame cosmetic data to every entity render state through the FlairHolder interface:
 * halo, ears, bandana, wings and pet variants, a hat flag, halo lift and clock values, and a flair
 * with its name and title position. The extractRenderState hook in PlayerRendererMixin writes
 * these fields, and code holding the state reads them back through the same interface. Each value
 * is a plain getter and setter pair with no range checks.
 */
package me.zalvivo.capesmod.mixin;

import me.zalvivo.capesmod.sync.Flair;
import me.zalvivo.capesmod.sync.FlairHolder;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
public abstract class EntityRenderStateMixin implements FlairHolder {
    @Unique private float capesmod$haloClock;
    @Unique private float capesmod$haloLift;
    /**
     * Integer variants start at -1, which PlayerRendererMixin also writes to switch a cosmetic
     * off. Values from zero up count as a chosen variant.
     */
    @Unique private int capesmod$halo = -1;
    @Override public float capesmod$haloLift() { return capesmod$haloLift; }
    @Override public void capesmod$setHaloLift(float v) { capesmod$haloLift = v; }

    @Unique private int capesmod$ears = -1;
    @Override public int capesmod$halo() { return capesmod$halo; }
    @Override public void capesmod$setHalo(int v) { capesmod$halo = v; }

    @Unique private int capesmod$bandana = -1;
    @Override public int capesmod$ears() { return capesmod$ears; }
    @Override public void capesmod$setEars(int v) { capesmod$ears = v; }

    @Unique private int capesmod$wings = -1;
    @Unique private int capesmod$pet = -1;
    @Unique private boolean capesmod$hat;
    @Override public int capesmod$wings() { return capesmod$wings; }
    @Override public void capesmod$setWings(int v) { capesmod$wings = v; }
    @Override public int capesmod$pet() { return capesmod$pet; }
    @Override public void capesmod$setPet(int v) { capesmod$pet = v; }
    @Override public boolean capesmod$hat() { return capesmod$hat; }
    @Override public void capesmod$setHat(boolean v) { capesmod$hat = v; }
    @Override public int capesmod$bandana() { return capesmod$bandana; }
    @Override public void capesmod$setBandana(int v) { capesmod$bandana = v; }
    @Override public float capesmod$haloClock() { return capesmod$haloClock; }
    @Override public void capesmod$setHaloClock(float v) { capesmod$haloClock = v; }

    /**
     * These defaults give a fresh state no flair, an empty name and a title below, the same values
     * setFlair falls back to.
     */
    @Unique private Flair capesmod$flair = Flair.NONE;
    @Unique private String capesmod$flairName = "";
    @Unique private Flair.TitleSpot capesmod$flairSpot = Flair.TitleSpot.BELOW;

    @Override public Flair capesmod$flair() { return capesmod$flair; }
    @Override public String capesmod$flairName() { return capesmod$flairName; }
    @Override public Flair.TitleSpot capesmod$flairSpot() { return capesmod$flairSpot; }
    /**
     * Null arguments are replaced by those defaults, so the three flair getters never return null.
     */
    @Override public void capesmod$setFlair(Flair flair, String name, Flair.TitleSpot spot) {
        capesmod$flair = flair == null ? Flair.NONE : flair;
        capesmod$flairName = name == null ? "" : name;
        capesmod$flairSpot = spot == null ? Flair.TitleSpot.BELOW : spot;
    }
}
