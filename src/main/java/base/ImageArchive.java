/*
 * Parses a packed image archive and hands out image bytes by name. The constructor reads, in file
 * order, a version byte, a PNG format byte, a label table, an entry table and the palette blobs,
 * all through one shared position cursor over data. For version 0 the entry payloads are gathered
 * into data with computed offsets; for later versions data is dropped and getImage loads the
 * per-file resource an entry points to. getImage either copies an entry's bytes out or, for
 * compact PNG entries, has createPng rebuild a full PNG from stored chunk bodies, the shared
 * palettes and fresh CRCs.
 */
package base;

import java.io.ByteArrayOutputStream;

public final class ImageArchive {

	private String path;// 资源总路径
	/**
	 * Starts at -1, which no file number read by readUnsignedByte (0 to 255) can equal.
	 */
	private int loadedFile = -1;
	private byte[] data;// 读取到的数据
	private int position;// 当前读取记录的位置
	private String[] labels;// 扩展名标签
	private int[][] entries;// 条目属性 0：调色板编号 1：数据偏移 2：数据长度 3：标签编号 4：文件编号
	private String[] names;// 名称
	private int[][] palettes;// 调色板属性 0：偏移 1：长度
	private byte pngFormat;// 为 1 时 PNG 以精简格式存储，需要重建
	private byte version;// 文件版本
	private byte[] paletteData;// 调色板数据
	/**
	 * Built lazily on the first crc32 call and reused for every later chunk.
	 */
	private int[] crcTable;

	// ------------png-------------
	private static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
	private static final byte[] IHDR = new byte[]{73, 72, 68, 82};
	private static final byte[] PLTE = new byte[]{80, 76, 84, 69};
	private static final byte[] TRNS = new byte[]{116, 82, 78, 83};
	private static final byte[] IDAT = new byte[]{73, 68, 65, 84};
	/**
	 * Copied whole as the closing 12 bytes of each rebuilt PNG.
	 */
	private static final byte[] IEND = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

	/**
	 * @param path 资源总路径
	 */
	public ImageArchive(String path) {
		this.path = path;
		// The cursor starts at 0, so the header reads below must follow the file's field order
		// exactly.
		data = GameUtils.readResource(this.path);
		version = (byte) readUnsignedByte();// 版本
		pngFormat = (byte) readUnsignedByte();// PNG 存储格式
		// ------------------------标签信息--------------------------
		labels = new String[readUnsignedShort()];
		StringBuffer buffer = new StringBuffer();
		int length;
		int index;
		int count;
		for (int labelIndex = 0; labelIndex < labels.length; ++labelIndex) {
			buffer.delete(0, buffer.length());
			length = readUnsignedByte();
			buffer.delete(0, buffer.length());

			for (index = 0; index < length; ++index) {
				buffer.append((char) readUnsignedByte());
			}

			labels[labelIndex] = buffer.toString();
		}
		// ------------------------条目名称及属性--------------------------
		names = new String[readUnsignedShort()];
		entries = new int[names.length][5];

		for (buffer = new StringBuffer(), index = 0; index < names.length; ++index) {
			buffer.delete(0, buffer.length());
			for (count = readUnsignedByte(); count > 0; --count) {
				buffer.append((char) readUnsignedByte());
			}

			names[index] = buffer.toString();

			// Stored field order is label, length, palette; only version above 0 adds a file
			// number byte and an offset short, while version 0 offsets are computed further down.
			entries[index][3] = readUnsignedShort();// 标签编号
			entries[index][2] = readUnsignedShort();// 数据长度
			entries[index][0] = readUnsignedShort();// 调色板编号
			if (version > 0) {
				entries[index][4] = readUnsignedByte();// 文件编号
				entries[index][1] = readUnsignedShort();// 数据偏移
			}
		}

		ByteArrayOutputStream stream = null;

		try {
			int offset = 0;
			stream = new ByteArrayOutputStream();
			// Each palette is a length short followed directly by its bytes, and offsets are
			// cumulative within paletteData; lengths 48 and 30 give offsets 0 and 48.
			palettes = new int[readUnsignedShort()][2];

			for (index = 0; index < palettes.length; ++index) {
				palettes[index][1] = readUnsignedShort();
				palettes[index][0] = offset;
				stream.write(data, position, palettes[index][1]);
				position += palettes[index][1];
				offset += palettes[index][1];
			}

			paletteData = stream.toByteArray();
			// For version 0 the payloads follow the palettes in entry order, and data is rebuilt
			// to hold only them, so payload lengths 100 and 250 get offsets 0 and 100.
			if (version <= 0) {
				offset = 0;
				stream = new ByteArrayOutputStream();

				for (index = 0; index < entries.length; ++index) {
					entries[index][1] = offset;
					stream.write(data, position, entries[index][2]);
					position += entries[index][2];
					offset += entries[index][2];
				}

				data = null;
				data = stream.toByteArray();
			} else {
				// Payloads for later versions live in separate resources named path plus "." plus
				// the entry's file number, read on demand by getImage.
				data = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the constructor stops here, leaving whatever fields were already
			// filled.
			return;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 通过名称 或 名称+标签 获取图片的二进制流
	 */
	protected final byte[] getImage(String name) {
		// Linear search where the first match wins; an entry matches by its bare name when it has
		// no label, otherwise only by name, a dot and the label.
		for (int index = 0; index < entries.length; ++index) {
			if ((getLabel(index) == null ? this.names[index]
					: this.names[index] + "." + getLabel(index)).equals(name)) {// 获取名称与标签匹配的条目
				if (version > 0 && entries[index][4] != this.loadedFile) {
					data = null;
					data = GameUtils.readResource(this.path + "." + entries[index][4]);
				}

				// The label test ignores case; every other entry is returned as a raw copy of its
				// payload slice.
				if (getLabel(index) != null && getLabel(index).toLowerCase().equals("png") && pngFormat == 1) {
					return createPng(index);
				} else {
					byte[] bytes;
					System.arraycopy(data, entries[index][1], bytes = new byte[entries[index][2]], 0, bytes.length);
					return bytes;
				}
			}
		}

		// Null tells the caller that no entry matched.
		return null;
	}

	/**
	 * 由精简数据重建完整的 PNG 文件
	 */
	private byte[] createPng(int entry) {
		// The first stored short of a compact PNG entry is the size of the whole rebuilt file, so
		// the array is allocated once at that size.
		position = entries[entry][1];
		byte[] png = new byte[readUnsignedShort()];
		int offset = 0;
		int length = 0;
		System.arraycopy(PNG_SIGNATURE, 0, png, offset, 8);
		offset += 8;
		// The header chunk body is always 13 bytes taken straight from the stored stream.
		writeInt32(length = 13, png, offset);
		offset += 4;
		System.arraycopy(IHDR, 0, png, offset, 4);
		offset += 4;
		System.arraycopy(data, position, png, offset, length);
		position += length;
		offset += length;
		// The CRC covers the 4-byte type tag plus the body, hence the start at offset minus length
		// minus 4 and the span of length plus 4.
		writeInt32(crc32(png, offset - length - 4, length + 4), png, offset);
		offset += 4;
		// The palette chunk body comes from the shared paletteData, picked through the entry's
		// palette number.
		writeInt32(length = paletteInfo(entry, (byte) 1), png, offset);
		offset += 4;
		System.arraycopy(PLTE, 0, png, offset, 4);
		offset += 4;
		System.arraycopy(paletteData, paletteInfo(entry, (byte) 0), png, offset, length);
		offset += length;
		writeInt32(crc32(png, offset - length - 4, length + 4), png, offset);
		offset += 4;
		// A zero length short means the entry stores no transparency chunk.
		if ((length = readUnsignedShort()) != 0) {
			writeInt32(length, png, offset);
			offset += 4;
			System.arraycopy(TRNS, 0, png, offset, 4);
			offset += 4;
			System.arraycopy(data, position, png, offset, length);
			position += length;
			offset += length;
			writeInt32(crc32(png, offset - length - 4, length + 4), png, offset);
			offset += 4;
		}

		// Every remaining byte up to the entry's end is data chunks, each prefixed by a length
		// short; an entry at offset 0 with length 500 loops until the cursor reaches 500.
		while (position < entries[entry][1] + entries[entry][2]) {
			writeInt32(length = readUnsignedShort(), png, offset);
			offset += 4;
			System.arraycopy(IDAT, 0, png, offset, 4);
			offset += 4;
			System.arraycopy(data, position, png, offset, length);
			position += length;
			offset += length;
			writeInt32(crc32(png, offset - length - 4, length + 4), png, offset);
			offset += 4;
		}

		// The stored size must cover every chunk plus this trailer, or the copies throw
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(IEND, 0, png, offset, 12);
		return png;
	}

	/**
	 * 获取条目的标签，标签编号为 255 时表示没有标签
	 */
	private String getLabel(int entry) {
		// A label number of 255 means the entry has no label.
		return entries[entry][3] == 255 ? null : this.labels[entries[entry][3]];
	}

	/**
	 * 返回调色板数据的偏移量 或 长度
	 *
	 * @param entry 编号
	 * @param type 类型 0：偏移 1：长度
	 */
	private int paletteInfo(int entry, byte type) {
		// The entry index is swapped for that entry's palette number before the lookup.
		entry = entries[entry][0];
		switch (type) {
			case 0 :
				return palettes[entry][0];
			case 1 :
				return palettes[entry][1];
			default:
				return -1;
		}
	}

	/**
	 * 无符号short读取
	 */
	private int readUnsignedShort() {
		// Big-endian: bytes 0x01 and 0x02 give 258.
		int value = (data[position] & 255) << 8 | data[position + 1] & 255;
		position += 2;
		return value;
	}

	/**
	 * 无符号byte读取
	 */
	private int readUnsignedByte() {
		int value = data[position] & 255;
		++position;
		return value;
	}

	/**
	 * Writes the value big-endian, the byte order PNG length and CRC fields use.
	 */
	private static void writeInt32(int value, byte[] bytes, int offset) {
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset + 1] = (byte) (value >> 16);
		bytes[offset + 2] = (byte) (value >> 8);
		bytes[offset + 3] = (byte) value;
	}

	/**
	 * Table-driven CRC-32 as PNG chunks use it, starting from all ones and complementing the
	 * result.
	 */
	private int crc32(byte[] bytes, int start, int length) {
		int crc = -1;
		int index;
		if (this.crcTable == null) {
			// //////////crc32begin/////////////
			this.crcTable = new int[256];

			for (index = 0; index < 256; ++index) {
				int value = index;
				int bit = 8;

				while (--bit >= 0) {
					if ((value & 1) != 0) {
						value = -306674912 ^ value >>> 1;
					} else {
						value >>>= 1;
					}
				}

				this.crcTable[index] = value;
			}
			// ///////////crc32end/////////////////
		}

		for (index = start; index < length + start; ++index) {
			// The byte is sign-extended, but the 255 mask after the XOR keeps the table index
			// within 0 to 255.
			crc = this.crcTable[(crc ^ bytes[index]) & 255] ^ crc >>> 8;
		}

		return ~crc;
	}
}
