package me.zalvivo.capesmod.cape;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Converts cape bitmaps to the 64×32 cape sheet and derives images and fingerprints from it.
 * Coordinates in the constants are base units; multiply by scale to get pixels.
 */
public final class CapeImageUtil {

    private static final int SHEET_W = 64;
    private static final int SHEET_H = 32;
    /** OptiFine cape layout. */
    private static final int OPTIFINE_W = 46;
    private static final int OPTIFINE_H = 22;
    /** Layout holding only the front and back faces with their edges. */
    private static final int TEMPLATE_W = 22;
    private static final int TEMPLATE_H = 17;

    private static final int FRONT_X = 1;
    private static final int FRONT_Y = 1;
    private static final int FRONT_W = 10;
    private static final int FRONT_H = 16;
    private static final int BACK_X = 12;
    private static final int BACK_Y = 1;
    private static final int BACK_W = 10;
    private static final int BACK_H = 16;

    /** Largest accepted multiple of a base layout. */
    private static final int MAX_SCALE = 128;
    /** Most frames kept from a stacked strip. */
    private static final int MAX_FRAMES = 256;
    /** Upper bound on the pixels of all frames together when fitting. */
    public static final long MAX_TOTAL_PIXELS = 67_108_864L;
    public static final int CANVAS_W = 64;
    public static final int CANVAS_H = 32;

    private CapeImageUtil() {
    }

    /**
     * Paints the elytra area by stretching the cape's front face over it, then limits that area's
     * alpha to the mask if one is given. Returns false without painting when there is no front art.
     */
    public static boolean paintWingsFromCape(NativeImage cape, @Nullable NativeImage mask) {
        // Scale is the width's multiple of 64, e.g. 128 wide gives 2; the height must then hold at
        // least 32 rows per scale step.
        int scale = cape.getWidth() / SHEET_W;
        if (scale < 1 || cape.getHeight() < SHEET_H * scale
                || !hasArt(cape, FRONT_X * scale, FRONT_Y * scale, FRONT_W * scale, FRONT_H * scale)) {
            return false;
        }

        int fw = FRONT_W;
        int fh = FRONT_H;
        // Elytra faces from the whole front, their edges from the front's outer columns and rows.
        stretch(cape, scale, FRONT_X, FRONT_Y, fw, fh, 24, 2, 10, 20);
        stretch(cape, scale, FRONT_X, FRONT_Y, fw, fh, 36, 2, 10, 20);
        // Edge strips widen a single source column or row: the sides use the front's first and
        // last columns, and the top and bottom its first and last rows, so each edge matches the
        // face border.
        stretch(cape, scale, FRONT_X, FRONT_Y, 1, fh, 22, 2, 2, 20);
        stretch(cape, scale, FRONT_X + fw - 1, FRONT_Y, 1, fh, 34, 2, 2, 20);
        stretch(cape, scale, FRONT_X, FRONT_Y, fw, 1, 24, 0, 10, 2);
        stretch(cape, scale, FRONT_X, FRONT_Y + fh - 1, fw, 1, 34, 0, 10, 2);
        if (mask != null) {
            cutToShape(cape, scale, mask);
        }
        return true;
    }

    /**
     * Fills an empty back face and empty edges with the front's average color, keeping the
     * front's alpha. Returns whether anything was painted.
     */
    public static boolean paintMissingFaces(NativeImage cape) {
        int scale = cape.getWidth() / SHEET_W;
        if (scale < 1 || cape.getHeight() < SHEET_H * scale
                || !hasArt(cape, FRONT_X * scale, FRONT_Y * scale, FRONT_W * scale, FRONT_H * scale)) {
            return false;
        }
        // The average's alpha byte is masked off so each pixel's own alpha can be ORed in.
        int color = averageOf(cape, FRONT_X * scale, FRONT_Y * scale, FRONT_W * scale, FRONT_H * scale) & 0xFFFFFF;

        boolean changed = false;
        if (!hasArt(cape, BACK_X * scale, BACK_Y * scale, BACK_W * scale, BACK_H * scale)) {
            // The back takes the front's shape in the average color.
            for (int row = 0; row < FRONT_H * scale; row++) {
                for (int col = 0; col < FRONT_W * scale; col++) {
                    int argb = cape.getPixel(FRONT_X * scale + col, FRONT_Y * scale + row);
                    // The shift pair keeps only the front pixel's alpha and the average replaces
                    // its RGB, so the back becomes a flat-colored silhouette of the front.
                    cape.setPixel(BACK_X * scale + col, BACK_Y * scale + row, (argb >>> 24 << 24) | color);
                }
            }
            changed = true;
        }

        // Each edge is filled only when it has no art. Side edges take alpha from one front column
        // per row (left from column 1, right from column 10); top and bottom take it from one
        // front row per column (rows 1 and 16).
        changed |= edge(cape, scale, color, 0, 1, 1, 16, 1, 1, true); // left side
        changed |= edge(cape, scale, color, 11, 1, 1, 16, 10, 1, true); // right side
        changed |= edge(cape, scale, color, 1, 0, 10, 1, 1, 1, false); // top
        changed |= edge(cape, scale, color, 11, 0, 10, 1, 1, 16, false); // bottom
        return changed;
    }

    private static boolean edge(NativeImage cape, int scale, int color, int x, int y, int w, int h,
                                int fromX, int fromY, boolean outward) {
        if (hasArt(cape, x * scale, y * scale, w * scale, h * scale)) {
            return false;
        }
        for (int row = 0; row < h * scale; row++) {
            for (int col = 0; col < w * scale; col++) {
                int argb = outward
                        ? cape.getPixel(fromX * scale, fromY * scale + row)
                        : cape.getPixel(fromX * scale + col, fromY * scale);
                cape.setPixel(x * scale + col, y * scale + row, (argb >>> 24 << 24) | color);
            }
        }
        return true;
    }

    /**
     * An 8x8 brightness grid of the front face packed into 64 bits (16 hex characters): a bit is
     * set where the cell is brighter than the mean. Empty when the image is too small for a front.
     */
    public static String look(NativeImage capePng) {
        // Images narrower than a sheet are measured at scale 1.
        int scale = Math.max(1, capePng.getWidth() / SHEET_W);
        int x = FRONT_X * scale;
        int y = FRONT_Y * scale;
        int w = FRONT_W * scale;
        int h = FRONT_H * scale;
        if (capePng.getWidth() < x + w || capePng.getHeight() < y + h) {
            return "";
        }
        float[] grid = new float[64];
        float total = 0;
        for (int cell = 0; cell < 64; cell++) {
            int column = cell % 8;
            int band = cell / 8;
            // Cell bounds come from integer division, so cell widths differ. At scale 1 the 10
            // columns split as 1, 1, 1, 2, 1, 1, 1, 2.
            int left = x + column * w / 8;
            int right = x + (column + 1) * w / 8;
            int top = y + band * h / 8;
            int bottom = y + (band + 1) * h / 8;
            long sum = 0;
            long counted = 0;
            // Math.max makes every cell read at least one pixel, so counted is never zero here.
            for (int py = top; py < Math.max(top + 1, bottom); py++) {
                for (int px = left; px < Math.max(left + 1, right); px++) {
                    int argb = capePng.getPixel(px, py);
                    // Brightness is the RGB mean scaled by opacity, so transparent pixels count as
                    // dark. Example: white at alpha 128 gives 128.
                    sum += (long) (((((argb >> 16) & 0xFF) + ((argb >> 8) & 0xFF) + (argb & 0xFF)) / 3f)
                            * ((argb >>> 24) / 255f));
                    counted++;
                }
            }
            grid[cell] = counted == 0 ? 0 : (float) sum / counted;
            total += grid[cell];
        }
        float mean = total / 64f;
        long bits = 0;
        for (int cell = 0; cell < 64; cell++) {
            if (grid[cell] > mean) {
                // Bit n is cell n, counted row by row from the top left. A flat face sets no bits
                // because no cell exceeds the mean.
                bits |= 1L << cell;
            }
        }
        // Zero-padded to exactly 16 characters, the length lookDistance requires.
        return String.format(Locale.ROOT, "%016x", bits);
    }

    /** How many of the 64 cells differ: 0 identical, 64 every cell flipped or an invalid input. */
    public static int lookDistance(String a, String b) {
        if (a == null || b == null || a.length() != 16 || b.length() != 16) {
            return 64;
        }
        try {
            // Unsigned parsing accepts hashes with the top bit set, such as ffffffffffffffff,
            // which parseLong would reject.
            long left = Long.parseUnsignedLong(a, 16);
            long right = Long.parseUnsignedLong(b, 16);
            return Long.bitCount(left ^ right);
        } catch (NumberFormatException invalid) {
            return 64;
        }
    }

    private static int averageOf(NativeImage cape, int x, int y, int w, int h) {
        long red = 0;
        long green = 0;
        long blue = 0;
        long count = 0;
        for (int py = y; py < y + h && py < cape.getHeight(); py++) {
            for (int px = x; px < x + w && px < cape.getWidth(); px++) {
                int argb = cape.getPixel(px, py);
                // Pixels under half opacity are left out. With none left the result is black.
                if (argb >>> 24 < 128) {
                    continue;
                }
                red += (argb >> 16) & 0xFF;
                green += (argb >> 8) & 0xFF;
                blue += argb & 0xFF;
                count++;
            }
        }
        if (count == 0) {
            return 0;
        }
        return (int) ((red / count) << 16 | (green / count) << 8 | (blue / count));
    }

    /** Limits the elytra area's alpha to the mask's, with the mask stretched over the whole sheet. */
    private static void cutToShape(NativeImage cape, int scale, NativeImage mask) {
        int maskWidth = mask.getWidth();
        int maskHeight = mask.getHeight();
        for (int y = 0; y < 22 * scale && y < cape.getHeight(); y++) {
            int sourceY = Math.min(maskHeight - 1, y * maskHeight / (SHEET_H * scale));
            for (int x = 22 * scale; x < 46 * scale && x < cape.getWidth(); x++) {
                // The mask spans the whole 64×32 sheet, not only the elytra area. With a 64×32
                // mask at scale 2, cape column 44 reads mask column 44*64/128 = 22.
                int sourceX = Math.min(maskWidth - 1, x * maskWidth / (SHEET_W * scale));
                int pixel = cape.getPixel(x, y);
                // The minimum only ever lowers alpha; RGB is kept.
                int coverage = Math.min(pixel >>> 24, mask.getPixel(sourceX, sourceY) >>> 24);
                cape.setPixel(x, y, (pixel & 0xFFFFFF) | coverage << 24);
            }
        }
    }

    private static boolean hasArt(NativeImage image, int left, int top, int width, int height) {
        for (int py = top; py < top + height && py < image.getHeight(); py++) {
            for (int px = left; px < left + width && px < image.getWidth(); px++) {
                // Alpha of 16 or more counts as art, so near-invisible pixels do not.
                if (image.getPixel(px, py) >>> 24 >= 16) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Nearest-neighbour copy inside one image, with every coordinate in base units times scale.
     * Callers read only the front face (x 1–11, y 1–17) and write only the elytra area (x 22–46, y
     * 0–22), so no write lands on a pixel still to be read. Example: 16 rows stretched to 20 read
     * row y*16/20, so rows 0–4 take 0, 0, 1, 2, 3.
     */
    private static void stretch(NativeImage image, int scale, int sx, int sy, int sw, int sh,
                                int dx, int dy, int dw, int dh) {
        int srcW = sw * scale;
        int srcH = sh * scale;
        int dstW = dw * scale;
        int dstH = dh * scale;
        int srcX = sx * scale;
        int srcY = sy * scale;
        int dstX = dx * scale;
        int dstY = dy * scale;
        for (int y = 0; y < dstH && dstY + y < image.getHeight(); y++) {
            int fromY = srcY + Math.min(srcH - 1, y * srcH / dstH);
            for (int x = 0; x < dstW && dstX + x < image.getWidth(); x++) {
                image.setPixel(dstX + x, dstY + y,
                        image.getPixel(srcX + Math.min(srcW - 1, x * srcW / dstW), fromY));
            }
        }
    }

    public static NativeImage load(byte[] png) {
        try {
            return NativeImage.read(png);
        } catch (IOException invalid) {
            throw new UncheckedIOException(invalid);
        }
    }

    /**
     * Places any cape bitmap on a 64x32 sheet of a matching scale, taking ownership of
     * {@code source}. Exact OptiFine and sheet sizes are copied; near ratios of the OptiFine,
     * sheet and 22x17 layouts are scaled into the sheet's corner; anything else becomes the front
     * face.
     */
    public static NativeImage normalizeToCapeTemplate(NativeImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int banner = exactScale(width, height, OPTIFINE_W, OPTIFINE_H);
        if (banner > 0) {
            // An OptiFine image keeps its pixels at the same scale in the sheet's top left; e.g.
            // 92×44 goes into a 128×64 sheet.
            return copyInto(source, sheet(banner), 0, 0, width, height);
        }
        int sheetScale = exactScale(width, height, SHEET_W, SHEET_H);
        if (sheetScale > 0) {
            return copyInto(source, sheet(sheetScale), 0, 0, width, height);
        }
        float ratio = (float) width / height;
        // OptiFine (about 2.09) is tested before the sheet (2.0); with a 0.04 tolerance their
        // ranges do not overlap.
        if (Math.abs(ratio - (float) OPTIFINE_W / OPTIFINE_H) < 0.04F) {
            int scale = clampScale(Math.round(width / (float) OPTIFINE_W));
            return scaleInto(source, sheet(scale), 0, 0, OPTIFINE_W * scale, OPTIFINE_H * scale);
        }
        if (Math.abs(ratio - (float) SHEET_W / SHEET_H) < 0.04F) {
            int scale = clampScale(Math.round(width / (float) SHEET_W));
            return scaleInto(source, sheet(scale), 0, 0, SHEET_W * scale, SHEET_H * scale);
        }
        if (isTemplateRatio(ratio)) {
            int scale = clampScale(Math.round(width / (float) TEMPLATE_W));
            return scaleInto(source, sheet(scale), 0, 0, TEMPLATE_W * scale, TEMPLATE_H * scale);
        }
        // Anything else is taken as the front face, scaled to cover both of its extents.
        int scale = clampScale(Math.round(Math.max(width / (float) FRONT_W, height / (float) FRONT_H)));
        // The face lands at (scale, scale), the front's corner, and is stretched to 10×16 whatever
        // its aspect. Example: 100×160 gives scale 10 and a 640×320 sheet.
        return scaleInto(source, sheet(scale), scale, scale, FRONT_W * scale, FRONT_H * scale);
    }

    private static boolean isTemplateRatio(float ratio) {
        float templateRatio = (float) TEMPLATE_W / TEMPLATE_H;
        // The tolerance is relative, 8% of about 1.29, looser than the 0.04 absolute used for the
        // wider layouts.
        return Math.abs(ratio - templateRatio) < templateRatio * 0.08F;
    }

    private static boolean isSheetRatio(float ratio) {
        return Math.abs(ratio - (float) OPTIFINE_W / OPTIFINE_H) < 0.04F
                || Math.abs(ratio - (float) SHEET_W / SHEET_H) < 0.04F;
    }

    /**
     * Splits a vertical strip of stacked frames into one sheet per frame (at most
     * {@link #MAX_FRAMES}); any other image becomes a single sheet. Takes ownership of
     * {@code source}.
     */
    public static NativeImage[] normalizeToFrames(NativeImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        boolean singleFile = exactScale(width, height, OPTIFINE_W, OPTIFINE_H) > 0
                || exactScale(width, height, SHEET_W, SHEET_H) > 0
                || exactScale(width, height, TEMPLATE_W, TEMPLATE_H) > 0;
        int frames = singleFile ? 1 : detectFrameCount(width, height);
        if (frames <= 1) {
            return new NativeImage[] {normalizeToCapeTemplate(source)};
        }
        int frameHeight = height / frames;
        // Blank frames at the end are dropped.
        int kept = Math.min(trimBlankTail(source, frames, frameHeight), MAX_FRAMES);
        NativeImage[] result = new NativeImage[kept];
        for (int frame = 0; frame < kept; frame++) {
            // Frame tops are spread by rounding, so when the height is not a multiple of the
            // count, leftover rows are skipped between frames. The clamp keeps the last crop
            // inside the image. Example: height 100 with 3 frames gives frame height 33 and tops
            // 0, 33, 67.
            int frameTop = (int) Math.min(height - frameHeight, Math.round((double) frame * height / frames));
            result[frame] = normalizeToCapeTemplate(cropFrame(source, frameTop, width, frameHeight));
        }
        // Every frame was copied out, so the strip is closed here; on the single-frame path
        // normalizeToCapeTemplate closes it instead.
        source.close();
        return result;
    }

    /**
     * Lowers the sheet scale until one frame's width fits {@code maxSourceLongEdge} and all frames
     * together fit {@code maxTotalPixels}. Returns {@code frames} itself when nothing changes;
     * otherwise the given frames are closed and new ones returned.
     */
    public static NativeImage[] fitFrames(NativeImage[] frames, int maxSourceLongEdge, long maxTotalPixels) {
        int basis = frames[0].getWidth() / SHEET_W;
        int scale = basis;
        // Scale drops one step at a time until both limits hold or it reaches 1. Example: 256
        // frames under 67,108,864 pixels need 256 × 2048 × s² ≤ 67,108,864, so s² ≤ 128 and scale
        // 11.
        while (scale > 1
                && (scale * (long) SHEET_W > maxSourceLongEdge
                || (long) frames.length * scale * SHEET_W * scale * SHEET_H > maxTotalPixels)) {
            scale--;
        }
        if (scale == basis) {
            return frames;
        }
        NativeImage[] fitted = new NativeImage[frames.length];
        for (int frame = 0; frame < frames.length; frame++) {
            NativeImage normalized = frames[frame];
            // An exact divisor gets the alpha-weighted box filter. The original is closed here
            // because downscale leaves its input open, while scaleInto closes it itself.
            if (basis % scale == 0) {
                fitted[frame] = downscale(normalized, basis / scale);
                normalized.close();
            } else {
                // No integer factor between the scales: resample onto a new sheet.
                fitted[frame] = scaleInto(normalized, sheet(scale), 0, 0, SHEET_W * scale, SHEET_H * scale);
            }
        }
        return fitted;
    }

    /**
     * Whether the image is laid out like a cape texture: a 22x17 template, a sheet or OptiFine
     * layout (single or stacked) with its unused areas empty, or a loose strip of cape-shaped
     * frames.
     */
    public static boolean isCapeLayout(NativeImage capePng) {
        int width = capePng.getWidth();
        int height = capePng.getHeight();
        // The 22x17 template, single or stacked, has no unused areas to check.
        boolean templateLayout = exactScale(width, height, TEMPLATE_W, TEMPLATE_H) > 0
                || stripFrames(width, height, TEMPLATE_W, TEMPLATE_H) > 1;
        if (templateLayout) {
            return true;
        }
        int scale = exactScale(width, height, SHEET_W, SHEET_H);
        if (scale == 0 && stripFrames(width, height, SHEET_W, SHEET_H) > 1) {
            scale = width / SHEET_W;
        }
        if (scale > 0) {
            // A sheet must leave empty the columns right of the elytra (x 46–64) and the rows
            // under it (x 22–46, y 22–32).
            for (int top = 0; top < height; top += SHEET_H * scale) {
                if (hasArt(capePng, 46 * scale, top, 18 * scale, 32 * scale)
                        || hasArt(capePng, 22 * scale, top + 22 * scale, 24 * scale, 10 * scale)) {
                    return false;
                }
            }
            return true;
        }
        scale = exactScale(width, height, OPTIFINE_W, OPTIFINE_H);
        if (scale == 0 && stripFrames(width, height, OPTIFINE_W, OPTIFINE_H) > 1) {
            scale = width / OPTIFINE_W;
        }
        if (scale > 0) {
            // The rows under the front and back faces stay empty.
            for (int top = 0; top < height; top += OPTIFINE_H * scale) {
                if (hasArt(capePng, 0, top + TEMPLATE_H * scale, TEMPLATE_W * scale,
                        (OPTIFINE_H - TEMPLATE_H) * scale)) {
                    return false;
                }
            }
            return true;
        }
        return isLooseStrip(capePng);
    }

    /**
     * A strip of stacked frames without an exact layout size, judged by each frame's aspect and
     * the emptiness of that layout's unused areas.
     */
    private static boolean isLooseStrip(NativeImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int frames = detectFrameCount(width, height);
        if (frames <= 1) {
            return false;
        }
        int frameHeight = height / frames;
        float ratio = (float) width / frameHeight;
        if (Math.abs(ratio - (float) SHEET_W / SHEET_H) / ((float) SHEET_W / SHEET_H) < 0.05F) {
            // Sheet frames: nothing right of the elytra area, nothing below it.
            float widthScale = width / (float) SHEET_W;
            // Bounds are rounded from the width scale because a loose frame need not be an exact
            // multiple of the layout.
            int elytraR = Math.round(46 * widthScale);
            int elytraB = Math.round(22 * widthScale);
            int elytraL = Math.round(22 * widthScale);
            return !hasArt(image, elytraR, 0, width - elytraR, frameHeight)
                    && !hasArt(image, elytraL, elytraB, elytraR - elytraL, frameHeight - elytraB);
        }
        if (Math.abs(ratio - (float) OPTIFINE_W / OPTIFINE_H) / ((float) OPTIFINE_W / OPTIFINE_H) < 0.05F) {
            // OptiFine frames: nothing below the front and back faces.
            float widthScale = width / (float) OPTIFINE_W;
            int displayR = Math.round(TEMPLATE_W * widthScale);
            int displayB = Math.round(TEMPLATE_H * widthScale);
            return !hasArt(image, 0, displayB, displayR, frameHeight - displayB);
        }
        return Math.abs(ratio - (float) TEMPLATE_W / TEMPLATE_H) / ((float) TEMPLATE_W / TEMPLATE_H) < 0.08F;
    }

    /** Number of frames stacked in an image of this size; 1 for a single known layout. */
    public static int capeFrameCount(int width, int height) {
        boolean singleFile = exactScale(width, height, OPTIFINE_W, OPTIFINE_H) > 0
                || exactScale(width, height, SHEET_W, SHEET_H) > 0
                || exactScale(width, height, TEMPLATE_W, TEMPLATE_H) > 0;
        return singleFile ? 1 : Math.max(1, detectFrameCount(width, height));
    }

    /**
     * The front face and the back face of each frame, for at most {@code maxFrames} frames. The
     * back entry is null where the back has no art. Takes ownership of {@code source}.
     */
    public static List<NativeImage[]> capeFaces(NativeImage source, int maxFrames) {
        NativeImage[] frames = normalizeToFrames(source);
        List<NativeImage[]> faces = new ArrayList<>();
        for (NativeImage frame : frames) {
            // Frames past the limit are still closed, because normalizeToFrames handed over all of
            // them.
            if (faces.size() >= maxFrames) {
                frame.close();
                continue;
            }
            int scale = frame.getWidth() / SHEET_W;
            // The caller owns the returned face images; each frame is closed once its faces are
            // copied.
            NativeImage decal = crop(frame, FRONT_X * scale, FRONT_Y * scale, FRONT_W * scale, FRONT_H * scale);
            NativeImage back = hasArt(frame, BACK_X * scale, BACK_Y * scale, BACK_W * scale, BACK_H * scale)
                    ? crop(frame, BACK_X * scale, BACK_Y * scale, BACK_W * scale, BACK_H * scale) : null;
            faces.add(new NativeImage[] {decal, back});
            frame.close();
        }
        return faces;
    }

    /**
     * No clipping, so the region must lie inside the source. A normalized frame is 64×32 times its
     * scale, so both face regions fit.
     */
    private static NativeImage crop(NativeImage source, int left, int top, int width, int height) {
        NativeImage part = new NativeImage(width, height, true);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                part.setPixel(x, y, source.getPixel(left + x, top + y));
            }
        }
        return part;
    }

    /**
     * Whether the elytra area holds more than two distinct visible colors, i.e. real wing art
     * rather than an empty or flat area.
     */
    public static boolean hasWingArt(NativeImage capePng) {
        int scale = capePng.getWidth() / SHEET_W;
        if (scale < 1) {
            return false;
        }
        Set<Integer> colors = new HashSet<>();
        int left = 22 * scale;
        int right = 46 * scale;
        int bottom = 22 * scale;
        for (int y = 0; y < bottom && y < capePng.getHeight(); y++) {
            for (int x = left; x < right && x < capePng.getWidth(); x++) {
                int argb = capePng.getPixel(x, y);
                if (argb >>> 24 < 16) {
                    continue;
                }
                // Four bits per channel, so close shades of one color count once.
                colors.add(argb & 0xF0F0F0);
                // Exactly two colors, such as a fill and an outline, still count as no wing art.
                if (colors.size() > 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the bytes start with the PNG signature. */
    public static boolean looksLikeValidCape(byte[] body) {
        if (body == null || body.length < 8) {
            return false;
        }
        // Only the first four of the eight signature bytes are compared, though all eight must be
        // present.
        return (body[0] & 0xFF) == 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G';
    }

    /**
     * Number of frames stacked vertically: an exact strip of a known layout, otherwise the count
     * whose frame aspect comes closest (within 5%) to a known layout's. Images at least half as
     * wide as tall are a single frame.
     */
    private static int detectFrameCount(int width, int height) {
        // OptiFine is tried first, so a size that is an exact strip of several layouts is split by
        // the OptiFine frame height.
        int steps = stripFrames(width, height, OPTIFINE_W, OPTIFINE_H);
        if (steps <= 1) {
            steps = stripFrames(width, height, SHEET_W, SHEET_H);
        }
        if (steps <= 1) {
            steps = stripFrames(width, height, TEMPLATE_W, TEMPLATE_H);
        }
        if (steps > 1) {
            return steps;
        }
        // Above this aspect no frame search is made; only the exact strips found above are split.
        if ((float) width / height >= 0.5F) {
            return 1;
        }
        float[] shapes = {(float) OPTIFINE_W / OPTIFINE_H, (float) SHEET_W / SHEET_H,
                (float) TEMPLATE_W / TEMPLATE_H};
        int found = 1;
        float best = 0.05F;
        // Tries every count whose frame is at least 4 rows tall and keeps the smallest relative
        // aspect error below 5%. The strict comparison keeps the lowest count on a tie. Example:
        // 100×500 matches no exact strip, and 10 frames of 100×50 give aspect 2.0, an exact sheet
        // match.
        for (int frames = 2; frames <= MAX_FRAMES && height / frames >= 4; frames++) {
            float frameRatio = width / ((float) height / frames);
            for (float shape : shapes) {
                float off = Math.abs(frameRatio - shape) / shape;
                if (off < best) {
                    best = off;
                    found = frames;
                }
            }
        }
        return found;
    }

    /**
     * Frame count for a width that is an exact multiple of the layout: 1 means a single frame and
     * 0 no match. Example: 128×320 against the sheet gives scale 2 and 5 frames.
     */
    private static int stripFrames(int width, int height, int frameW, int frameH) {
        if (width % frameW != 0) {
            return 0;
        }
        int scale = width / frameW;
        if (scale < 1 || scale > MAX_SCALE || height % (frameH * scale) != 0) {
            return 0;
        }
        return height / (frameH * scale);
    }

    /** Number of frames left after dropping fully transparent frames at the end; at least one. */
    private static int trimBlankTail(NativeImage source, int frames, int frameHeight) {
        int kept = frames;
        // Frames are checked from the last upward, and the first is always kept; any nonzero alpha
        // makes a frame non-blank.
        while (kept > 1 && isBlank(source, (kept - 1) * frameHeight, frameHeight)) {
            kept--;
        }
        return kept;
    }

    private static boolean isBlank(NativeImage source, int top, int frameHeight) {
        int width = source.getWidth();
        for (int y = top; y < top + frameHeight; y++) {
            for (int x = 0; x < width; x++) {
                if (source.getPixel(x, y) >>> 24 != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static NativeImage cropFrame(NativeImage source, int top, int width, int frameHeight) {
        NativeImage frame = new NativeImage(width, frameHeight, true);
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < width; x++) {
                frame.setPixel(x, y, source.getPixel(x, top + y));
            }
        }
        return frame;
    }

    private static int exactScale(int width, int height, int baseW, int baseH) {
        // Both sides must be the same multiple: 128×64 gives sheet scale 2, and 128×66 gives 0.
        if (width % baseW != 0 || height % baseH != 0 || width / baseW != height / baseH) {
            return 0;
        }
        int scale = width / baseW;
        return scale >= 1 && scale <= MAX_SCALE ? scale : 0;
    }

    private static int clampScale(int scale) {
        return Math.max(1, Math.min(MAX_SCALE, scale));
    }

    private static NativeImage sheet(int scale) {
        NativeImage sheet = new NativeImage(SHEET_W * scale, SHEET_H * scale, true);
        // The sheet starts fully transparent, so areas the source does not reach stay empty.
        sheet.fillRect(0, 0, sheet.getWidth(), sheet.getHeight(), 0);
        return sheet;
    }

    /**
     * Takes ownership of source and closes it once copied.
     */
    private static NativeImage copyInto(NativeImage source, NativeImage sheet, int x, int y, int width, int height) {
        for (int py = 0; py < height && y + py < sheet.getHeight(); py++) {
            for (int px = 0; px < width && x + px < sheet.getWidth(); px++) {
                sheet.setPixel(x + px, y + py, source.getPixel(px, py));
            }
        }
        source.close();
        return sheet;
    }

    private static NativeImage scaleInto(NativeImage source, NativeImage sheet, int dx, int dy, int dstW, int dstH) {
        int srcW = source.getWidth();
        int srcH = source.getHeight();
        for (int y = 0; y < dstH && dy + y < sheet.getHeight(); y++) {
            int sy = Math.min(srcH - 1, y * srcH / dstH);
            for (int x = 0; x < dstW && dx + x < sheet.getWidth(); x++) {
                sheet.setPixel(dx + x, dy + y, source.getPixel(Math.min(srcW - 1, x * srcW / dstW), sy));
            }
        }
        source.close();
        return sheet;
    }

    /**
     * Re-encodes a PNG so it fits in {@code byteLimit} bytes: first through power-of-two
     * downscales, then through the cape layout at shrinking scales. Returns {@code body} when it
     * already fits, null when it is empty, cannot be decoded or cannot be made to fit.
     */
    @Nullable
    public static byte[] fitWithin(byte[] body, int byteLimit) {
        if (body == null || body.length == 0) {
            return null;
        }
        if (body.length <= byteLimit) {
            return body;
        }
        NativeImage source = null;
        try {
            source = load(body);
            // Start at a factor whose area reduction roughly matches the size overshoot.
            int floor = 1;
            // Doubling stops once the byte overshoot is no more than the area cut, floor squared.
            // Example: a 4,000,000-byte body with a 1,000,000 limit starts at factor 2, since
            // 4,000,000 is not above 1,000,000 × 4.
            while (divisible(source, floor * 2) && body.length > (long) byteLimit * floor * floor) {
                floor *= 2;
            }
            // Each pass halves the resolution again. divisible stops once the width would fall
            // below 46 or the sides are no longer even multiples.
            for (int scale = floor; divisible(source, scale); scale *= 2) {
                byte[] smallest = encode(downscale(source, scale));
                if (smallest.length <= byteLimit) {
                    return smallest;
                }
            }
            source.close();
            // Cleared so the finally block does not close it a second time; fitThroughLayout
            // decodes its own copy from the bytes.
            source = null;
            return fitThroughLayout(body, byteLimit);
        } catch (Exception invalid) {
            return null;
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }

    /**
     * Normalizes the image to cape frames, then halves their scale until the stacked frames
     * encode within {@code byteLimit}. Null when even scale 1 is too large.
     */
    @Nullable
    private static byte[] fitThroughLayout(byte[] body, int byteLimit) throws IOException {
        NativeImage[] frames = normalizeToFrames(load(body));
        // A width limit of 8192 caps the sheet at scale 128.
        NativeImage[] layer = fitFrames(frames, 8192, MAX_TOTAL_PIXELS);
        try {
            int floor = layer[0].getWidth() / SHEET_W;
            while (floor >= 1) {
                NativeImage[] scaled = new NativeImage[layer.length];
                for (int frame = 0; frame < layer.length; frame++) {
                    scaled[frame] = shrink(layer[frame], floor);
                }
                byte[] smallest = encode(stack(scaled));
                for (NativeImage part : scaled) {
                    part.close();
                }
                if (smallest.length <= byteLimit) {
                    return smallest;
                }
                // Scale halves by integer division, e.g. 11, 5, 2, 1, then 0 ends the loop.
                floor = floor > 1 ? floor / 2 : 0;
            }
            return null;
        } finally {
            for (NativeImage frame : layer) {
                frame.close();
            }
        }
    }

    /** A new sheet holding {@code layer} at the given scale; {@code layer} stays open. */
    private static NativeImage shrink(NativeImage layer, int floor) {
        int current = layer.getWidth() / SHEET_W;
        // A same-scale copy, so every entry of scaled can be closed without touching layer.
        if (current == floor) {
            return downscale(layer, 1);
        }
        if (current % floor == 0) {
            return downscale(layer, current / floor);
        }
        // Scales that do not divide the current one fall back to nearest-neighbour sampling.
        NativeImage target = sheet(floor);
        int width = target.getWidth();
        int height = target.getHeight();
        for (int y = 0; y < height; y++) {
            int sampledY = Math.min(layer.getHeight() - 1, y * layer.getHeight() / height);
            for (int x = 0; x < width; x++) {
                target.setPixel(x, y,
                        layer.getPixel(Math.min(layer.getWidth() - 1, x * layer.getWidth() / width), sampledY));
            }
        }
        return target;
    }

    private static NativeImage stack(NativeImage[] frames) {
        int width = frames[0].getWidth();
        int height = frames[0].getHeight();
        NativeImage strip = new NativeImage(width, height * frames.length, true);
        for (int frame = 0; frame < frames.length; frame++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    strip.setPixel(x, frame * height + y, frames[frame].getPixel(x, y));
                }
            }
        }
        return strip;
    }

    private static boolean divisible(NativeImage source, int scale) {
        return scale >= 1 && source.getWidth() % scale == 0 && source.getHeight() % scale == 0
                && source.getWidth() / scale >= OPTIFINE_W;
    }

    /** Alpha-weighted box filter by an integer factor; {@code source} stays open. */
    private static NativeImage downscale(NativeImage source, int scale) {
        int width = source.getWidth() / scale;
        int height = source.getHeight() / scale;
        // Factor 1 still returns a copy, so the caller can close it independently of the source.
        if (scale == 1) {
            NativeImage copy = new NativeImage(width, height, true);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    copy.setPixel(x, y, source.getPixel(x, y));
                }
            }
            return copy;
        }
        NativeImage result = new NativeImage(width, height, true);
        int samples = scale * scale;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                long alpha = 0;
                long red = 0;
                long green = 0;
                long blue = 0;
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        int argb = source.getPixel(x * scale + dx, y * scale + dy);
                        int a = argb >>> 24;
                        alpha += a;
                        blue += (long) (argb & 0xFF) * a;
                        green += (long) ((argb >> 8) & 0xFF) * a;
                        red += (long) ((argb >> 16) & 0xFF) * a;
                    }
                }
                // Output alpha is the mean over all samples, while color is weighted by alpha so
                // transparent pixels add none. Example: two opaque red and two clear pixels give
                // red at alpha 127.
                int outAlpha = (int) (alpha / samples);
                if (alpha == 0) {
                    result.setPixel(x, y, 0);
                } else {
                    result.setPixel(x, y, outAlpha << 24
                            | (int) (red / alpha) << 16 | (int) (green / alpha) << 8 | (int) (blue / alpha));
                }
            }
        }
        return result;
    }

    private static byte[] encode(NativeImage image) throws IOException {
        // Goes through a temporary file because writeToFile takes a path. The file is removed and
        // the image closed even when writing fails.
        Path file = Files.createTempFile("capesmod-share", ".png");
        try {
            image.writeToFile(file);
            return Files.readAllBytes(file);
        } finally {
            image.close();
            Files.deleteIfExists(file);
        }
    }
}
