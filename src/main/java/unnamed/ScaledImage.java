/*
 * Loads a palette PNG resource and patches its palette so transparent entries become magenta and
 * real opaque magenta is nudged off it. It then decodes the image, marks magenta pixels as
 * transparent and doubles the size with Scale2x. Results are cached by resource name while caching
 * is enabled. width and height report half the pixel size of the stored image.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ScaledImage {
    private static boolean cacheEnabled = true;
	private static Hashtable cache = new Hashtable();
	private static Vector cacheKeys = new Vector();

	/**
	 * Disabling drops both tables and the cached images. Re-enabling starts with an empty cache.
	 */
	public static void setCacheEnabled(boolean cacheEnabled) {
        ScaledImage.cacheEnabled = cacheEnabled;
		if (cacheEnabled) {
			if (cache == null) { cache = new Hashtable(); }
			if (cacheKeys == null) { cacheKeys = new Vector(); }
		} else {
			cache = null;
			cacheKeys = null;
		}
	}

	/**
	 * The image is twice the logical size: a 16x16 source gives a 32x32 image with width 16.
	 */
	public Image image;
	public final int width;
	public final int height;

    public static ScaledImage createBlank(int width, int height) {
        return new ScaledImage(Image.createImage(width * 2, height * 2));
    }

    public final GraphicsWrapper getGraphics() {
        return new GraphicsWrapper(image.getGraphics());
    }

	private ScaledImage(Image image) {
		this.image = image;
		// Integer halving, so odd sizes round down.
		this.width = image.getWidth() / 2;
		this.height = image.getHeight() / 2;
	}

	public static ScaledImage load(String resourceName) {
        // A hit returns the same object to every caller of that name.
        ScaledImage scaledImage = cacheEnabled ? (ScaledImage) cache.get(resourceName) : null;
        if (scaledImage != null) {
            return scaledImage;
        }
        
		byte[] resourceData = GraphicsWrapper.readResource(resourceName);
		int length = resourceData.length;
		// The palette is patched in place, so work on a copy
		byte[] data = new byte[length];
		System.arraycopy(resourceData, 0, data, 0, length);
		// PLTE chunk
        int sigPos = BackgroundEffect.findTag(data, 8, 1347179589);
		// Only palette-based PNGs are handled.
		if (sigPos == -1) {
			throw new RuntimeException("Not Implemented yet. No palette!");
		}

		int alphaTableLength = 0;
		int alphaIndexOffset = -1;
		// tRNS chunk
		int alphaSigPos = BackgroundEffect.findTag(data, 8, 1951551059);
		if (alphaSigPos == -1) {
			alphaTableLength = 0;
		} else {
			// The returned value is used as the number of alpha entries.
			alphaTableLength = BackgroundEffect.readTagValue(data, alphaSigPos);
		}
		// Alpha values start 8 bytes past the chunk start, after the length and type fields. With
		// no tRNS chunk this offset is never read, because the table length is 0.
		alphaIndexOffset = alphaSigPos + 4 + 4;

		int iOffset = 0;
		int palLength = BackgroundEffect.readTagValue(data, sigPos);
		int palStartOffset = sigPos + 4 + 4;
		int palCount = palLength / 3;

		// Mark opaque magenta and transparent entries so they can be told apart after decoding
		for (int i = 0; i < palCount; i++) {
			int color = BackgroundEffect.readColor(data, palStartOffset + iOffset);
			// Keeps the upper 24 bits, which are compared as 0xRRGGBB.
			color = color >>> 8;
			boolean opaque = false;

			// Entries past the alpha table count as fully opaque; opaque means alpha is 255.
			if (i < alphaTableLength) {
				int alpha = data[alphaIndexOffset + i] & 0xFF;
				opaque = alpha == 255;
			} else {
				opaque = true;
			}

			// Opaque magenta becomes 0xFE00FE so the magenta pass below leaves it alone.
			// Non-magenta entries with any alpha below 255 become magenta.
			if (color == 0xFF00FF) {
				if (opaque) {
					data[palStartOffset + iOffset] = (byte) 0xFE;
					data[palStartOffset + iOffset + 1] = (byte) 0x00;
					data[palStartOffset + iOffset + 2] = (byte) 0xFE;
				}
			} else {
				if (!opaque) {
					data[palStartOffset + iOffset] = (byte) 0xFF;
					data[palStartOffset + iOffset + 1] = (byte) 0x00;
					data[palStartOffset + iOffset + 2] = (byte) 0xFF;
				}
			}
			iOffset += 3;
		}


		// The palette changed, so the PNG CRC over chunk type and data must be rewritten, or the
		// decoder may reject the image.
		int crcPos = sigPos + 4 + 4 + palLength;
		int crc = BackgroundEffect.crc32(data, sigPos + 4, crcPos);
		BackgroundEffect.writeTagValue(crc, data, crcPos);
		boolean hasTransparency = BackgroundEffect.hasAlphaFlag(data, 0);

		Image originalImage = Image.createImage(data, 0, data.length);

		int w = originalImage.getWidth();
		int h = originalImage.getHeight();
		int[] scanData = new int[w * h];
		originalImage.getRGB(scanData, 0, w, 0, 0, w, h);
		for (int i = 0; i < (scanData.length); i++) {
			// Magenta is set with alpha 0. createRGBImage honours that alpha only when
			// hasTransparency is true.
			if ((scanData[i] & 0x00FFFFFF) == 0x00FF00FF) {
				scanData[i] = 0xFF00FF;
			}
		}

		if (hasTransparency) {
			for (int i = 0; i < (scanData.length); i++) {
				if ((scanData[i] & 0x00FFFFFF) == 0x00FF00FF) {
					scanData[i] = 0x00FF00FF;
				}
			}
		}
		int cIdx = 0;
		int dIdx = 0;
		int aIdx = 0;
		int pixelA = 0;
		int pixelB = 0;
		int pixelC = 0;
		int pixelD = 0;
		int outIndex = 0;


		int finalW = 0;
		int finalH = 0;
		finalW = w << 1;
		finalH = h << 1;
		int[] newData = new int[finalW * finalH];

		// Scale2x upscaling: A above, B below, C left, D right of the current pixel
		int aLine = 0 - w;
		int cLine = 0 - 1;
		int dLine = 1;
		int bLine = w;
		for (int j = 0; j < scanData.length; j++) {
			try {
				// At an edge the centre pixel stands in for a missing neighbour. Example with w=4
				// and j=4: cLine is 3, and 3%4 equals w-1, so C uses pixel 4 itself.
				aIdx = aLine < 0 ? j : aLine;
				pixelA = scanData[aIdx];
				cIdx = (cLine % w == w - 1) || (cLine < 0) ? j : cLine;
				pixelC = scanData[cIdx];
				if ((dLine % w) == 0) {
					dIdx = j;
				} else {
					dIdx = dLine;
				}
				pixelD = scanData[dIdx];
				pixelB = scanData[bLine >= scanData.length ? j : bLine];
			} catch (ArrayIndexOutOfBoundsException ex) {
			}

			// Example with w=4 (finalW=8) and j=5: column 1, row 1 gives 2 + 16 = 18, which is
			// column 2, row 2 of the output.
			outIndex = (j % w) << 1;
			outIndex += (j / w) * finalW << 1;
			try {
				// Scale2x rule: if A equals B or C equals D, the pixel is copied to all four
				// outputs. Otherwise each corner takes a neighbour colour when its two adjacent
				// neighbours match.
				if (pixelA == pixelB || pixelC == pixelD) {
					newData[outIndex] = scanData[j];
					newData[outIndex + 1] = scanData[j];
					newData[outIndex + finalW] = scanData[j];
					newData[outIndex + finalW + 1] = scanData[j];
				} else {
					newData[outIndex] = pixelC == pixelA ? pixelC : scanData[j];
					newData[outIndex + 1] = pixelA == pixelD ? pixelD : scanData[j];
					newData[outIndex + finalW] = pixelC == pixelB ? pixelC : scanData[j];
					newData[outIndex + finalW + 1] = pixelB == pixelD ? pixelD : scanData[j];
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
			aLine++;
			bLine++;
			cLine++;
			dLine++;
		}

		ScaledImage scaledImg = new ScaledImage(Image.createRGBImage(newData, finalW, finalH, hasTransparency));
		if (cacheEnabled) {
            cache.put(resourceName, scaledImg);
        }
		return scaledImg;
	}

}
