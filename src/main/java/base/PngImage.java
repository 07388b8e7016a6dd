package base;

import javax.microedition.lcdui.Image;

public final class PngImage {
	private byte[] data;
	private int pltOffset;
	private static int[] crcTable;
	protected static final int[] colors = {4400409, 9524541, 14596445, 16643782};

	public PngImage(final String path, final byte b) {
		this.load(path);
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
	protected final void writePalette(final String[] hexColors) {
		final int pltOffset = this.pltOffset;
		// Entry count is the PLTE length divided by 3 (RGB triples); entries begin 8 bytes past
		// the length field, after length and type. A 12-byte palette gives 4 entries at offsets
		// +8, +11, +14 and +17.
		for (int entryCount = readInt(this.data, pltOffset) / 3, firstEntry = pltOffset + 8, entry = 0; entry < entryCount; ++entry) {
			final byte red = (byte)(Integer.parseInt(hexColors[entry], 16) >> 16);
			final byte green = (byte)(Integer.parseInt(hexColors[entry], 16) >> 8);
			final byte blue = (byte)Integer.parseInt(hexColors[entry], 16);
			final int at = firstEntry + entry * 3;
			this.data[at] = red;
			this.data[at + 1] = green;
			this.data[at + 2] = blue;
			// Stops early when the array has fewer colours than the palette, so the remaining
			// entries keep their values.
			if (entry == hexColors.length - 1) {
				break;
			}
		}
		// The CRC must be recomputed after any palette byte changes, or decoders reject the chunk.
		this.writeChunkCrc(this.data, pltOffset);
	}

	// Computes the CRC-32 over the chunk type and data and stores it after the chunk data.
	private void writeChunkCrc(final byte[] array, final int chunk) {
		// crcPos is the CRC position: length field (4) + type (4) + data length. span is the type
		// plus data span, which is the range the PNG CRC covers.
		final int crcPos = chunk + readInt(array, chunk) + 8;
		final int span = crcPos - chunk - 4;
		final int start = chunk + 4;
		int crc = -1;
		// The CRC table is built lazily once and shared by all instances.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; ++i) {
				int j = i;
				int bit = 8;
				while (--bit >= 0) {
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
		for (int k = start; k < span + start; ++k) {
			crc = crcTable[(crc ^ array[k]) & 0xFF] ^ crc >>> 8;
		}
		final int value = ~crc;
		// Writes nothing if the CRC field would fall past the end of the buffer.
		if (crcPos + 4 <= array.length) {
			array[crcPos] = (byte)(value >>> 24);
			array[crcPos + 1] = (byte)(value >> 16);
			array[crcPos + 2] = (byte)(value >> 8);
			array[crcPos + 3] = (byte)value;
		}
	}

	private static int readInt(final byte[] array, final int offset) {
		// Returns -1 when fewer than 4 bytes remain; callers then treat the length as negative.
		if (array.length - offset < 4) {
			return -1;
		}
		return (array[offset] & 0xFF) << 24 | (array[offset + 1] & 0xFF) << 16 | (array[offset + 2] & 0xFF) << 8 | (array[offset + 3] & 0xFF);
	}
}
