package com.mojang.blaze3d.font;

/** Stand-in for the game's TrueTypeGlyphProvider: a font file's glyphs, closed when fonts reload or the game ends. */
public class TrueTypeGlyphProvider implements AutoCloseable {
    private boolean closed;

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
