package me.zalvivo.capesmod.cape;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.NodeList;

/** Builds a full Minecraft cape sheet out of an arbitrary image or GIF (scale, fit/crop, back panel,
 *  side strips). Decoding goes through NativeImage and ImageIO; once frames are decoded all
 *  compositing is our own {@link NativeImage} math. */
public final class CapeGenerator {
	private CapeGenerator() {}

	public enum Fit { COVER, CONTAIN }

	/** How the back panel is filled. */
	public enum Back { SAME, AVERAGE, CUSTOM, ORIGINAL }

	/** How the strips around the front panel are filled. {@code AUTO} follows the back:
	 *  stretched edges for same/original, the average or custom color otherwise. */
	public enum Sides { AUTO, EDGES, AVERAGE, CUSTOM, NONE }

	/** Per-output rendering settings; the with*() methods return modified copies. */
	public record Settings(int scale, boolean template, Fit fit, Back back, int backColor, Sides sides,
		int sideColor, boolean smooth, int maxFrames) {
		/** Auto scale, cover fit, same back, with dark default back and side colors. */
		public static final Settings DEFAULT = new Settings(0, false, Fit.COVER, Back.SAME, 0x2B2F3A,
			Sides.AUTO, 0x1C1F28, true, 100);

		public Settings withScale(int scale) { return new Settings(scale, template, fit, back, backColor, sides, sideColor, smooth, maxFrames); }
		public Settings withTemplate(boolean template) { return new Settings(scale, template, fit, back, backColor, sides, sideColor, smooth, maxFrames); }
		public Settings withFit(Fit fit) { return new Settings(scale, template, fit, back, backColor, sides, sideColor, smooth, maxFrames); }
		public Settings withBack(Back back) { return new Settings(scale, template, fit, back, backColor, sides, sideColor, smooth, maxFrames); }
		public Settings withBackColor(int backColor) { return new Settings(scale, template, fit, back, backColor, sides, sideColor, smooth, maxFrames); }
		public Settings withSides(Sides sides) { return new Settings(scale, template, fit, back, backColor, sides, sideColor, smooth, maxFrames); }
		public Settings withSideColor(int sideColor) { return new Settings(scale, template, fit, back, backColor, sides, sideColor, smooth, maxFrames); }
		public Settings withSmooth(boolean smooth) { return new Settings(scale, template, fit, back, backColor, sides, sideColor, smooth, maxFrames); }
		public Settings withMaxFrames(int maxFrames) { return new Settings(scale, template, fit, back, backColor, sides, sideColor, smooth, maxFrames); }
	}

	/** @param back an independently sampled image for the back panel ({@link Back#ORIGINAL} input);
	 *  null when the back derives from {@code image}. Owned by the frame once created. */
	public record Frame(NativeImage image, @Nullable NativeImage back, int delayMs) {
		/** A frame without its own back image (back panel derives from the front). */
		public Frame(NativeImage image, int delayMs) { this(image, null, delayMs); }

		/**
		 * The frame owns both images; closing it releases the back image too.
		 */
		void close() { image.close(); if (back != null) back.close(); }

		/** The separate back image, or null when the back derives from the front. */
		@Nullable public NativeImage back() { return back; }
	}

	/** Source facts: dimensions, frame count, and whether the input was a cape. */
	public record Info(int width, int height, int frames, boolean cape) {}

	// Panel rects (x, y, w, h) in unscaled cape-sheet pixels.
	private static final int[] TOP = {1, 0, 10, 1};
	private static final int[] BOTTOM = {11, 0, 10, 1};
	private static final int[] LEFT = {0, 1, 1, 16};
	private static final int[] FRONT = {1, 1, 10, 16};
	private static final int[] RIGHT = {11, 1, 1, 16};
	private static final int[] BACK = {12, 1, 10, 16};

	/** A finished generation: the sheet as PNG bytes plus what it measured. */
	public record Result(byte[] png, int width, int height, int frames, int scale, String note,
		boolean fromCape, /** Opaque front-panel pixels of the first frame. */
		long opaque) {}

	/** Upper bound for the automatic scale. */
	public static final int MAX_SCALE = 128;
	/** Pixel budget for the whole sheet; the scale is halved until it fits. */
	public static final long MAX_PIXELS = 64L * 1024 * 1024;

	/** Source facts for an input image. */
	public static Info inspect(byte[] bytes) throws IOException {
		// Only the first frame is decoded; the GIF frame count is read separately without decoding
		// pixels.
		List<Frame> decoded = decode(bytes, 1);
		try {
			NativeImage img = decoded.get(0).image;
			// GIFs are never treated as cape layouts, here or in generate.
			boolean capeSource = !isGif(bytes) && CapeImageUtil.isCapeLayout(img);
			int frames = capeSource
				? CapeImageUtil.capeFrameCount(img.getWidth(), img.getHeight())
				: (isGif(bytes) ? decodeGifCount(bytes) : 1);
			return new Info(img.getWidth(), img.getHeight(), frames, capeSource);
		} finally {
			decoded.forEach(Frame::close);
		}
	}

	/** One-shot generation of the whole sheet; {@code frameProgress} receives the number of frames
	 *  rendered so far. */
	public static Result generate(byte[] inputBytes, Settings settings, @Nullable IntConsumer frameProgress) throws IOException {
		List<Frame> source = decode(inputBytes, settings.maxFrames);
		if (source.isEmpty()) throw new IOException("no image");
		// A cape-layout image splits into its animation frames.
		boolean fromCape = false;
		// Only a still, non-GIF image in cape layout is split. The single decoded frame is
		// replaced by per-frame front/back images, each shown for 100 ms.
		if (source.size() == 1 && !isGif(inputBytes) && CapeImageUtil.isCapeLayout(source.get(0).image)) {
			List<NativeImage[]> capeFrames = CapeImageUtil.capeFaces(source.get(0).image, Math.max(1, settings.maxFrames));
			source = new ArrayList<>();
			for (NativeImage[] face : capeFrames) source.add(new Frame(face[0], face[1], 100));
			fromCape = true;
		}
		try {
			// The auto scale is measured on the first frame only.
			int scale = settings.scale > 0 ? settings.scale : autoScale(source.get(0).image, settings.fit);
			// The template size, 22x17, exactly bounds the panel rects, whose back ends at x 22
			// and y 17. The full sheet is 64x32.
			int baseW = settings.template ? 22 : 64;
			int baseH = settings.template ? 17 : 32;
			String note = "";
			// The long cast keeps the product from overflowing int. The scale halves until the
			// whole sheet fits MAX_PIXELS, but never below 1, so many frames at scale 1 can still
			// exceed it. Example: 64x32 at scale 128 is 8192x4096, about 33.5M pixels, so two
			// frames fit exactly and three drop to scale 64.
			while (scale > 1 && (long) baseW * scale * baseH * scale * source.size() > MAX_PIXELS) { scale /= 2; note = "scaled down"; }
			int frameW = baseW * scale;
			int frameH = baseH * scale;
			long opaque = 0;

			NativeImage sheet = new NativeImage(frameW, frameH * source.size(), true);
			try {
				for (int i = 0; i < source.size(); i++) {
					Frame frame = source.get(i);
					NativeImage panel = render(frame.image, frame.back, settings, scale);
					try {
						// Opacity is counted only for the first frame, in scaled pixels of the
						// front rect.
						if (i == 0) opaque = countOpaque(panel, FRONT, scale);
						for (int y = 0; y < frameH; y++)
							for (int x = 0; x < frameW; x++)
								sheet.setPixel(x, i * frameH + y, panel.getPixel(x, y));
					} finally {
						panel.close();
					}
					if (frameProgress != null) frameProgress.accept(i + 1);
				}
				return new Result(png(sheet), frameW, frameH, source.size(), scale, note, fromCape, opaque);
			} finally {
				sheet.close();
			}
		} finally {
			// Frames are closed even when rendering or PNG encoding throws.
			source.forEach(Frame::close);
		}
	}

	private static long countOpaque(NativeImage panel, int[] r, int scale) {
		long n = 0;
		for (int y = r[1] * scale; y < (r[1] + r[3]) * scale; y++)
			for (int x = r[0] * scale; x < (r[0] + r[2]) * scale; x++)
				if (panel.getPixel(x, y) >>> 24 >= 16) n++;
		return n;
	}

	public static int autoScale(NativeImage source, Fit fit) {
		double sx = source.getWidth() / (double) FRONT[2];
		double sy = source.getHeight() / (double) FRONT[3];
		// COVER crops the axis with the larger ratio, so the kept resolution is the smaller one.
		// Example: 640x640 gives sx 64 and sy 40; COVER needs 40 and CONTAIN 64, and both round up
		// to scale 64.
		double need = (fit == Fit.COVER) ? Math.min(sx, sy) : Math.max(sx, sy);
		int s = 1;
		while (s < need && s < MAX_SCALE) s *= 2;
		return s;
	}

	public static NativeImage render(NativeImage source, Settings settings, int scale) {
		return render(source, null, settings, scale);
	}

	/** Render one full-cape panel. {@code backImage} is the independently sampled back source
	 *  (honored for {@link Back#ORIGINAL} only); null → back derives from the front image. */
	public static NativeImage render(NativeImage source, @Nullable NativeImage backImage, Settings settings, int scale) {
		int baseW = settings.template ? 22 : 64;
		int baseH = settings.template ? 17 : 32;
		// The returned image is owned by the caller, who must close it. front and backSource are
		// closed here.
		NativeImage out = new NativeImage(baseW * scale, baseH * scale, true);
		NativeImage front = fitInto(source, FRONT[2] * scale, FRONT[3] * scale, settings.fit, settings.smooth);
		// Separate back source, only used for ORIGINAL with a handed-over back image.
		NativeImage backSource = (backImage != null && settings.back == Back.ORIGINAL)
			? fitInto(backImage, BACK[2] * scale, BACK[3] * scale, settings.fit, settings.smooth) : null;
		try {
			put(out, FRONT, scale, front);
			int avg = average(front);
			switch (settings.back) {
				case SAME -> put(out, BACK, scale, front);
				case AVERAGE -> fill(out, BACK, scale, avg);
				case CUSTOM -> fill(out, BACK, scale, 0xFF000000 | settings.backColor);
				// Without a separate back image, ORIGINAL falls back to mirroring the front, as
				// SAME does.
				case ORIGINAL -> put(out, BACK, scale, Objects.requireNonNullElse(backSource, front));
			}
			Sides sides = settings.sides;
			int sidePx = 0xFF000000 | settings.sideColor;
			if (sides == Sides.AUTO) {
				sides = switch (settings.back) {
					case SAME, ORIGINAL -> Sides.EDGES;
					case AVERAGE -> Sides.AVERAGE;
					case CUSTOM -> Sides.CUSTOM;
				};
				// AUTO with a custom back uses the back color for the sides too.
				if (settings.back == Back.CUSTOM) sidePx = 0xFF000000 | settings.backColor;
			}
			int[][] strips = {TOP, BOTTOM, LEFT, RIGHT};
			switch (sides) {
				case EDGES -> {
					int w = front.getWidth(), h = front.getHeight();
					// EDGES repeats the front's outermost row or column across each strip,
					// resampled to the strip's length.
					stretchRow(out, TOP, scale, front, 0);
					stretchRow(out, BOTTOM, scale, front, h - 1);
					stretchColumn(out, LEFT, scale, front, 0);
					stretchColumn(out, RIGHT, scale, front, w - 1);
				}
				case AVERAGE -> {
					for (int[] strip : strips) fill(out, strip, scale, avg);
				}
				case CUSTOM -> {
					for (int[] strip : strips) fill(out, strip, scale, sidePx);
				}
				default -> {}
			}
		} finally {
			front.close();
			if (backSource != null) backSource.close();
		}
		return out;
	}

	/** Copy {@code src} to rect {@code r}'s origin, clipped to the rect and to {@code src}'s size. */
	private static void put(NativeImage image, int[] r, int scale, NativeImage src) {
		int x0 = r[0] * scale;
		int y0 = r[1] * scale;
		// fitInto always returns a box of the rect's size, so the clipping only matters for other
		// callers.
		int w = Math.min(r[2] * scale, src.getWidth());
		int h = Math.min(r[3] * scale, src.getHeight());
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) image.setPixel(x0 + x, y0 + y, src.getPixel(x, y));
	}

	private static void fill(NativeImage image, int[] r, int scale, int argb) {
		int x0 = r[0] * scale;
		int y0 = r[1] * scale;
		for (int y = 0; y < r[3] * scale; y++)
			for (int x = 0; x < r[2] * scale; x++) image.setPixel(x0 + x, y0 + y, argb);
	}

	private static void stretchRow(NativeImage image, int[] r, int scale, NativeImage src, int row) {
		int x0 = r[0] * scale;
		int y0 = r[1] * scale;
		int dw = r[2] * scale;
		int dh = r[3] * scale;
		for (int y = 0; y < dh; y++)
			for (int x = 0; x < dw; x++)
				image.setPixel(x0 + x, y0 + y, src.getPixel(Math.min(src.getWidth() - 1, x * src.getWidth() / dw), row));
	}

	private static void stretchColumn(NativeImage image, int[] r, int scale, NativeImage src, int col) {
		int x0 = r[0] * scale;
		int y0 = r[1] * scale;
		int dw = r[2] * scale;
		int dh = r[3] * scale;
		for (int y = 0; y < dh; y++) {
			int pixel = src.getPixel(col, Math.min(src.getHeight() - 1, y * src.getHeight() / dh));
			for (int x = 0; x < dw; x++) image.setPixel(x0 + x, y0 + y, pixel);
		}
	}

	private static int average(NativeImage image) {
		long r = 0;
		long g = 0;
		long b = 0;
		long count = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				int pixel = image.getPixel(x, y);
				if (pixel >>> 24 < 8) continue; // skip near-transparent padding
				r += pixel >> 16 & 0xFF;
				g += pixel >> 8 & 0xFF;
				b += pixel & 0xFF;
				count++;
			}
		// With no visible pixel the average is fully transparent black, so AVERAGE fills become
		// transparent.
		if (count == 0) return 0x000000;
		return 0xFF000000 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
	}

	/** Fit an image centered into a w x h box and return the box: COVER crops, CONTAIN leaves
	 *  transparent margins. Smooth selects alpha-weighted bilinear sampling over nearest. */
	public static NativeImage fitInto(NativeImage source, int w, int h, Fit fit, boolean smooth) {
		NativeImage out = new NativeImage(w, h, true);
		int sw = source.getWidth();
		int sh = source.getHeight();
		// COVER takes the larger ratio, so the image overfills one axis and is cropped. CONTAIN
		// takes the smaller, so it fits entirely with margins.
		double fitted = (fit == Fit.COVER)
			? Math.max(w / (double) sw, h / (double) sh)
			: Math.min(w / (double) sw, h / (double) sh);
		double dw = sw * fitted;
		double dh = sh * fitted;
		double offsetX = (w - dw) / 2;
		double offsetY = (h - dh) / 2;
		// Sample only the fitted rect; the margins stay transparent.
		int startX = Math.max(0, (int) Math.floor(offsetX));
		int startY = Math.max(0, (int) Math.floor(offsetY));
		int endX = Math.min(w, (int) Math.ceil(offsetX + dw));
		int endY = Math.min(h, (int) Math.ceil(offsetY + dh));
		for (int y = startY; y < endY; y++) {
			// This maps destination pixel centers to source pixel centers. Example: a 20x32 source
			// into 10x16 gives fitted 0.5, so x=0 samples source x 0.5, halfway between pixels 0
			// and 1.
			double sy = (y + 0.5 - offsetY) / fitted - 0.5;
			for (int x = startX; x < endX; x++) {
				double sx = (x + 0.5 - offsetX) / fitted - 0.5;
				out.setPixel(x, y, smooth ? bilinear(source, sx, sy) : nearest(source, sx, sy));
			}
		}
		return out;
	}

	private static int nearest(NativeImage source, double x, double y) {
		return source.getPixel(clamp((int) Math.round(x), source.getWidth()), clamp((int) Math.round(y), source.getHeight()));
	}

	private static int bilinear(NativeImage source, double x, double y) {
		int x0 = clamp((int) Math.floor(x), source.getWidth());
		int y0 = clamp((int) Math.floor(y), source.getHeight());
		int x1 = clamp(x0 + 1, source.getWidth());
		int y1 = clamp(y0 + 1, source.getHeight());
		// The fraction is taken from the unclamped coordinate, while x0 and x1 are clamped; at the
		// border both may be the same pixel.
		double fx = Math.max(0, Math.min(1, x - Math.floor(x)));
		double fy = Math.max(0, Math.min(1, y - Math.floor(y)));
		// Alpha-weighted blend: fully transparent neighbors contribute no color.
		int c00 = source.getPixel(x0, y0);
		int c10 = source.getPixel(x1, y0);
		int c01 = source.getPixel(x0, y1);
		int c11 = source.getPixel(x1, y1);
		double w00 = (1 - fx) * (1 - fy);
		double w10 = fx * (1 - fy);
		double w01 = (1 - fx) * fy;
		double w11 = fx * fy;
		// Colors are divided by the summed alpha weight, so transparent neighbors do not pull edge
		// colors toward black. With all four neighbors transparent the result is 0.
		double a = alpha(c00) * w00 + alpha(c10) * w10 + alpha(c01) * w01 + alpha(c11) * w11;
		if (a <= 0) return 0;
		int[] channels = new int[3];
		for (int i = 0; i < 3; i++) {
			int shift = 16 - 8 * i;
			channels[i] = (int) Math.round(((c00 >> shift & 0xFF) * alpha(c00) * w00
				+ (c10 >> shift & 0xFF) * alpha(c10) * w10
				+ (c01 >> shift & 0xFF) * alpha(c01) * w01
				+ (c11 >> shift & 0xFF) * alpha(c11) * w11) / a);
		}
		return (int) Math.round(a) << 24 | channels[0] << 16 | channels[1] << 8 | channels[2];
	}

	private static int alpha(int argb) { return argb >>> 24; }

	private static int clamp(int value, int size) { return value < 0 ? 0 : (value >= size ? size - 1 : value); }

	public static boolean isGif(byte[] bytes) {
		return bytes.length > 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
	}

	private static boolean isPng(byte[] bytes) {
		// Only the first four signature bytes are checked.
		return bytes.length > 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
	}

	/** Decode to frames; GIFs are decoded frame by frame, anything else (or a GIF that yields
	 *  no frames) as a single still. */
	public static List<Frame> decode(byte[] bytes, int maxFrames) throws IOException {
		if (isGif(bytes)) {
			// A GIF yielding no frames falls through to the still-image path below.
			List<Frame> frames = decodeGif(bytes, Math.max(1, maxFrames));
			if (!frames.isEmpty()) return frames;
		}
		List<Frame> frames = new ArrayList<>();
		frames.add(new Frame(readAny(bytes), 0));
		return frames;
	}

	/** Read a still image: PNGs through NativeImage first, everything else (and PNGs it refuses)
	 *  through ImageIO with the EXIF orientation applied. */
	private static NativeImage readAny(byte[] bytes) throws IOException {
		// PNGs that NativeImage rejects still get a second chance through ImageIO.
		if (isPng(bytes)) {
			try {
				return NativeImage.read(bytes);
			} catch (IOException ignored) {
				// Fall back to ImageIO.
			}
		}
		BufferedImage img;
		try {
			img = ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException | RuntimeException e) {
			// Any reader failure is reported as an unreadable image.
			throw new IOException("unreadable image (" + e.getMessage() + ")");
		}
		// ImageIO.read returns null when no reader accepts the data.
		if (img == null) throw new IOException("unsupported image format");
		return toNative(img, exifOrientation(bytes));
	}

	private static int decodeGifCount(byte[] bytes) {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
		if (!readers.hasNext()) return 1;
		ImageReader reader = readers.next();
		try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
			// The third argument ignores metadata, since only the frame count is needed; the
			// stream stays seekable so getNumImages(true) may scan it.
			reader.setInput(iis, false, true);
			return Math.max(1, reader.getNumImages(true));
		} catch (IOException | RuntimeException e) {
			// Any failure to count is reported as a single frame.
			return 1;
		} finally {
			reader.dispose();
		}
	}

	/** The JPEG EXIF Orientation tag (1..8); 1 when the data is no JPEG, has no EXIF orientation,
	 *  or is malformed. */
	static int exifOrientation(byte[] data) {
		if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) return 1;
		int pos = 2;
		// Scanning stops at the first byte that is not a marker prefix.
		while (pos + 4 <= data.length && (data[pos] & 0xFF) == 0xFF) {
			int marker = data[pos + 1] & 0xFF;
			// SOI, TEM and RST0..7 have no length field.
			if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
				pos += 2; // standalone markers without a length field
				continue;
			}
			if (marker == 0xDA || marker == 0xD9) return 1; // hit scan data / EOI without an EXIF: stop
			// The segment length counts its own two bytes, so the next marker is at pos + 2 +
			// segLen.
			int segLen = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			if (marker == 0xE1 && segLen >= 16 && pos + 8 <= data.length
				&& data[pos + 4] == 'E' && data[pos + 5] == 'x' && data[pos + 6] == 'i' && data[pos + 7] == 'f') {
				// The offset skips the marker (2), the length (2) and "Exif\0\0" (6). IFD offsets
				// are relative to this TIFF header.
				int tiff = pos + 10; // after the "Exif\0\0" header
				if (tiff + 8 > data.length) return 1;
				boolean le = data[tiff] == (byte) 'I'; // "II" vs "MM"
				long ifd = tiff + readInt(data, tiff + 4, le);
				// readInt is unsigned, so ifd is range-checked as a long before being cast to int.
				if (ifd < 0 || ifd + 2 > data.length) return 1;
				int entries = readShort(data, (int) ifd, le);
				for (int i = 0; i < entries; i++) {
					int e = (int) ifd + 2 + i * 12;
					if (e + 12 > data.length) return 1;
					if (readShort(data, e, le) == 0x0112) {
						// Orientation entry; the value is inline, left-justified in the 4-byte field.
						int value = readShort(data, e + 8, le);
						return value >= 1 && value <= 8 ? value : 1;
					}
				}
				return 1;
			}
			pos += 2 + segLen;
		}
		return 1;
	}

	private static int readShort(byte[] data, int at, boolean le) {
		int a = data[at] & 0xFF;
		int b = data[at + 1] & 0xFF;
		return le ? (b << 8) | a : (a << 8) | b;
	}

	private static long readInt(byte[] data, int at, boolean le) {
		long value = 0;
		for (int i = 0; i < 4; i++) value = (value << 8) | (data[le ? at + 3 - i : at + i] & 0xFF);
		return value;
	}

	private static List<Frame> decodeGif(byte[] bytes, int maxFrames) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
		if (!readers.hasNext()) return List.of();
		ImageReader reader = readers.next();
		List<Frame> frames = new ArrayList<>();
		try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
			// Metadata is kept (third argument false) because the offsets, delays and disposal
			// below come from it.
			reader.setInput(iis, false, false);
			int n = reader.getNumImages(true);
			BufferedImage canvas = null;
			BufferedImage restore = null;
			for (int i = 0; i < n && frames.size() < maxFrames; i++) {
				BufferedImage frame = reader.read(i);
				IIOMetadata meta = reader.getImageMetadata(i);
				int left = 0;
				int top = 0;
				int delay = 100;
				String disposal = "none";
				try {
					IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(meta.getNativeMetadataFormatName());
					IIOMetadataNode descriptor = first(root, "ImageDescriptor");
					if (descriptor != null) {
						left = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
						top = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
					}
					IIOMetadataNode control = first(root, "GraphicControlExtension");
					if (control != null) {
						delay = Integer.parseInt(control.getAttribute("delayTime")) * 10;
						disposal = control.getAttribute("disposalMethod");
					}
				} catch (RuntimeException ignored) {
				}
				// The canvas is sized once, from the first frame plus its offset, grown to the
				// logical screen size if the stream declares one.
				if (canvas == null) {
					int width = Math.max(frame.getWidth() + left, 1);
					int height = Math.max(frame.getHeight() + top, 1);
					try {
						IIOMetadata stream = reader.getStreamMetadata();
						IIOMetadataNode root = (IIOMetadataNode) stream.getAsTree(stream.getNativeMetadataFormatName());
						IIOMetadataNode screen = first(root, "LogicalScreenDescriptor");
						if (screen != null) {
							width = Math.max(width, Integer.parseInt(screen.getAttribute("logicalScreenWidth")));
							height = Math.max(height, Integer.parseInt(screen.getAttribute("logicalScreenHeight")));
						}
					} catch (RuntimeException ignored) {
					}
					canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				}
				// The snapshot is taken before this frame is drawn, so restoreToPrevious rolls the
				// canvas back to the state this frame started from.
				if ("restoreToPrevious".equals(disposal)) restore = copy(canvas);
				Graphics2D g = canvas.createGraphics();
				g.drawImage(frame, left, top, null);
				g.dispose();
				// The frame is converted right after drawing, so the disposal below only affects
				// later frames. The GIF delay is in hundredths of a second, hence the *10 above; a
				// delay of zero or less becomes 100 ms.
				frames.add(new Frame(toNative(canvas), delay <= 0 ? 100 : delay));
				// restoreToBackgroundColor clears only this frame's rectangle to transparent, not
				// the whole canvas.
				if ("restoreToBackgroundColor".equals(disposal)) {
					Graphics2D fill = canvas.createGraphics();
					fill.setComposite(AlphaComposite.Clear);
					fill.fillRect(left, top, frame.getWidth(), frame.getHeight());
					fill.dispose();
				} else if ("restoreToPrevious".equals(disposal) && restore != null) {
					canvas = restore;
				}
			}
		} catch (IOException | RuntimeException e) {
			frames.forEach(Frame::close);
			throw e;
		} finally {
			reader.dispose();
		}
		return frames;
	}

	private static @Nullable IIOMetadataNode first(IIOMetadataNode root, String name) {
		NodeList nodes = root.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : (IIOMetadataNode) nodes.item(0);
	}

	private static BufferedImage copy(BufferedImage image) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return out;
	}

	/** Converts to a native image; the EXIF orientation lands as a remapping read
	 *  (orientations 5..8 swap the axes). */
	private static NativeImage toNative(BufferedImage image) { return toNative(image, 1); }

	private static NativeImage toNative(BufferedImage image, int orientation) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		// Orientations 5..8 transpose, so the output width is the source height.
		int ow = orientation >= 5 ? h : w;
		int oh = orientation >= 5 ? w : h;
		NativeImage out = new NativeImage(ow, oh, true);
		for (int y = 0; y < oh; y++)
			for (int x = 0; x < ow; x++) {
				int sx;
				int sy;
				switch (orientation) {
					case 2 -> { sx = w - 1 - x; sy = y; }
					case 3 -> { sx = w - 1 - x; sy = h - 1 - y; }
					case 4 -> { sx = x; sy = h - 1 - y; }
					case 5 -> { sx = y; sy = x; }
					case 6 -> { sx = y; sy = h - 1 - x; }
					case 7 -> { sx = w - 1 - y; sy = h - 1 - x; }
					case 8 -> { sx = w - 1 - y; sy = x; }
					default -> { sx = x; sy = y; }
				}
				out.setPixel(x, y, pixels[sy * w + sx]);
			}
		return out;
	}

	public static byte[] png(NativeImage image) throws IOException {
		// NativeImage only writes to files, so the PNG goes through a temp file.
		Path tmp = Files.createTempFile("capesmod-generate", ".png");
		try {
			image.writeToFile(tmp);
			return Files.readAllBytes(tmp);
		} finally {
			// The temp file is removed even when writing or reading fails.
			Files.deleteIfExists(tmp);
		}
	}

	public static String describe(Settings settings) {
		// Scale 0 means automatic.
		return (settings.scale == 0 ? "auto" : settings.scale + "x") + " " + settings.fit.name().toLowerCase(Locale.ROOT);
	}
}
