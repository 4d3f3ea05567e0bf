package me.zalvivo.capesmod.sync;

/**
 * Flair state per rendered player.
 */
public interface FlairHolder {
    /** The flair last seen for this player. */
    Flair capesmod$flair();

    /** Player name the flair belongs to. */
    String capesmod$flairName();

    /** Where the title was last placed. */
    Flair.TitleSpot capesmod$flairSpot();

    /** Records flair, player name and title spot together. */
    void capesmod$setFlair(Flair flair, String playerName, Flair.TitleSpot spot);

    /** Last seen halo colour, {@code 0xRRGGBB} (0 = none). */
    int capesmod$halo();

    void capesmod$setHalo(int rgb);

    /** Clock of the halo animation. */
    float capesmod$haloClock();

    /**
     * Same clock that capesmod$haloClock() returns, in milliseconds.
     */
    void capesmod$setHaloClock(float milliseconds);

    /** How far the nametag is lifted. */
    float capesmod$haloLift();

    void capesmod$setHaloLift(float lift);

    /** Last seen ears colour, as {@code 0xRRGGBB} (0 = none). */
    int capesmod$ears();

    void capesmod$setEars(int rgb);

    /** Last seen bandana colour, as {@code 0xRRGGBB} (0 = none). */
    int capesmod$bandana();

    /**
     * Pet as a plain id number. Nothing in this interface says which value means none.
     */
    int capesmod$pet();

    void capesmod$setPet(int id);

    void capesmod$setBandana(int rgb);

    /**
     * Whether the hat is shown, as last set through capesmod$setHat().
     */
    boolean capesmod$hat();

    void capesmod$setHat(boolean shown);

    /** Last seen wings colour, as {@code 0xRRGGBB} (0 = none). */
    int capesmod$wings();

    void capesmod$setWings(int rgb);
}
