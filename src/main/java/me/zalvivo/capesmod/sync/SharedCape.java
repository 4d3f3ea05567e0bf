package me.zalvivo.capesmod.sync;

/**
 * A cape as it is carried between this client and a peer : the source, the
 * id, and the back accent, empty when there is none.
 */
public record SharedCape(Kind kind, String id, String back) {

    public enum Kind {
        NONE,
        OPTIFINE,
        VANILLA_OWN,
        VANILLA_PRESET,
        CUSTOM;
    }

    /** Nothing shown. */
    public static final SharedCape NOTHING = new SharedCape(Kind.NONE, "", "");

    /** Length limits for ids and accents. */
    public static final int MAX_ID_LENGTH = 64;
    public static final int MAX_BACK_LENGTH = 64;

    /** A cape with no accent of its own. */
    public SharedCape(Kind kind, String id) {
        this(kind, id, "");
    }

    public SharedCape(Kind kind, String id, String back) {
        // A null id or accent becomes "", so callers can use isEmpty without null checks.
        String i = id == null ? "" : id;
        String b = back == null ? "" : back;
        this.kind = kind;
        this.id = i;
        this.back = b;
    }

    /** The same cape with another accent. */
    public SharedCape withBack(String newBack) {
        // A null accent is turned into "" by the constructor.
        return new SharedCape(this.kind, this.id, newBack);
    }

    public boolean empty() {
        // A NONE cape with an accent still counts as something to show.
        return kind == Kind.NONE && back.isEmpty();
    }
}
