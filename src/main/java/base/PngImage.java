package base;

import javax.microedition.lcdui.Image;

public final class PngImage {
	private byte[] data;
	private int pltOffset;
	private static int[] crcTable;
	protected static final int[] colors = {4400409, 9524541, 14596445, 16643782};

	public PngImage(final String s, final byte b) {
		this.load(s);
	}

	// Loads the PNG bytes and locates the PLTE chunk (offset points at its length field).
	private void load(final String path) {
		this.data = GameUtils.readResource(path);
		// Scans byte by byte for the "PLTE" type tag four bytes past the offset, so pltOffset ends
		// on the chunk's length field. The bound checks only the start, so a file without PLTE
		// reads past the end before the loop can stop.
		while (this.pltOffset < this.data.length && (this.data[this.pltOffset + 4] != 80 || this.data[this.pltOffset + 5] != 76 || this.data[this.pltOffset + 6] != 84 || this.data[this.pltOffset + 7] != 69)) {
			++this.pltOffset;
		}
	}

	protected final Image getImage() {
		return Image.createImage(this.data, 0, this.data.length);
	}

	// Overwrites palette entries with the given hex RGB values and updates the chunk CRC.
	protected final void writePalette(final String[] array) {
		final int pltOffset = this.pltOffset;
		// Entry count is the PLTE length divided by 3 (RGB triples); entries begin 8 bytes past
		// the length field, after length and type. A 12-byte palette gives 4 entries at offsets
		// +8, +11, +14 and +17.
		for (int i = readInt(this.data, pltOffset) / 3, n = pltOffset + 8, n2 = 0; n2 < i; ++n2) {
			final byte b = (byte)(Integer.parseInt(array[n2], 16) >> 16);
			final byte b2 = (byte)(Integer.parseInt(array[n2], 16) >> 8);
			final byte b3 = (byte)Integer.parseInt(array[n2], 16);
			final byte[] data = this.data;
			final int n3 = n + n2 * 3;
			data[n3] = b;
			data[n3 + 1] = b2;
			data[n3 + 2] = b3;
			// Stops early when the array has fewer colours than the palette, so the remaining
			// entries keep their values.
			if (n2 == array.length - 1) {
				break;
			}
		}
		// The CRC must be recomputed after any palette byte changes, or decoders reject the chunk.
		this.writeChunkCrc(this.data, pltOffset);
	}

	// Computes the CRC-32 over the chunk type and data and stores it after the chunk data.
	private void writeChunkCrc(final byte[] array, final int n) {
		// n2 is the CRC position: length field (4) + type (4) + data length. n3 is the type plus
		// data span, which is the range the PNG CRC covers.
		final int n2 = n + readInt(array, n) + 8;
		final int n3 = n2 - n - 4;
		final int n4 = n + 4;
		final byte[] array2 = array;
		int n5 = -1;
		// The CRC table is built lazily once and shared by all instances.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; ++i) {
				int j = i;
				int n6 = 8;
				while (--n6 >= 0) {
					if ((j & 0x1) != 0x0) {
						// -306674912 is 0xEDB88320, the reflected CRC-32 polynomial used by PNG.
						j = -306674912 ^ j >>> 1;
					}
					else {
						j >>>= 1;
					}
				}
				crcTable[i] = j;
			}
		}
		for (int k = n4; k < n3 + n4; ++k) {
			n5 = crcTable[(n5 ^ array2[k]) & 0xFF] ^ n5 >>> 8;
		}
		final int n7 = ~n5;
		// Writes nothing if the CRC field would fall past the end of the buffer.
		if (n2 + 4 <= array.length) {
			array[n2] = (byte)(n7 >>> 24);
			array[n2 + 1] = (byte)(n7 >> 16);
			array[n2 + 2] = (byte)(n7 >> 8);
			array[n2 + 3] = (byte)n7;
		}
	}

	private static int readInt(final byte[] array, final int n) {
		// Returns -1 when fewer than 4 bytes remain; callers then treat the length as negative.
		if (array.length - n < 4) {
			return -1;
		}
		return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
	}
}
