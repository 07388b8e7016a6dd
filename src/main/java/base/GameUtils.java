/*
 * Static helpers for a 240x320 game on a 16-pixel tile map: resource and table loading, screen
 * drawing, random numbers, and collision and movement checks. The table loaders read UTF-16
 * little-endian text through openResource and readShort, then split each row with readStringRow or
 * readShortRow. Wall scans turn pixels into tiles with pixelToTileX/Y, which clamp to Camera's
 * tile bounds, and test tiles with isBlocked, which reads a flag bit from Camera.tileMap. Camera's
 * map fields must therefore be set before any collision call. The drawing helpers share the cached
 * rgbBuffer and subtract Camera.cameraX/Y to turn world coordinates into screen ones.
 */
package base;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {
	/**
	 * Seeded once, when the class loads, from the current time.
	 */
	private static Random random;
	/**
	 * Background strip of 240x40 ARGB pixels, kept between fillBackground calls and rebuilt only
	 * when the size, colour or alpha changes.
	 */
	protected static int[] rgbBuffer;
	private static int bufferWidth;
	private static int bufferHeight;
	/**
	 * Last position passed to getTargetWallDistance, stored before its scan starts.
	 */
	private static int targetX;
	private static int targetY;

	static {
		GameUtils.random = new Random(System.currentTimeMillis());
	}

	/**
	 * If the resource is missing, getResourceAsStream returns null and the wrapper holds null, so
	 * the first read throws; each loader catches that throw.
	 */
	protected static DataInputStream openResource(final String name) {
		return new DataInputStream("v".getClass().getResourceAsStream(name));
	}

	/**
	 * Copies the resource one byte at a time until read returns -1. Any exception, including a
	 * missing resource, leaves the result null. Both streams are closed in the finally block.
	 */
	protected static byte[] readResource(final String name) {
		ByteArrayOutputStream byteArrayOutputStream = null;
		InputStream is = null;
		byte[] toByteArray = null;
		try {
			is = name.getClass().getResourceAsStream(name);
			byteArrayOutputStream = new ByteArrayOutputStream();
			for (int i = is.read(); i >= 0; i = is.read()) {
				byteArrayOutputStream.write(i);
			}
			toByteArray = byteArrayOutputStream.toByteArray();
		}
		catch (Exception ex) {}
		finally {
			try {
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
				if (is != null) {
					is.close();
				}
			}
			catch (Exception ex2) {}
		}
		return toByteArray;
	}

	protected static Image loadImage(final String name) {
		String path = name;
		// A bare name gains the suffix, so "hero" loads "hero.png".
		if (!path.endsWith(".png")) {
			path = new StringBuffer().append(path).append(".png").toString();
		}
		Image image = null;
		try {
			image = Image.createImage(path);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		// Null when createImage failed; the stack trace is printed.
		return image;
	}

	protected static int randomRange(final int min, final int max) {
		// The unsigned shift keeps the value non-negative before the modulo, giving an inclusive
		// range from min to max. It requires max >= min.
		return ((GameUtils.random.nextInt() >>> 1) % (max - min + 1) + min);
	}

	protected static void fillBackground(final Graphics graphics, final int color, final int alpha) {
		// The cache key is the fixed size plus the colour and alpha packed into the first pixel.
		// For example, alpha 0x80 and colour 0x000000 pack to 0x80000000, and a later call with
		// the same pair reuses the buffer.
		if (GameUtils.rgbBuffer == null || 240 != GameUtils.bufferWidth || 40 != GameUtils.bufferHeight || color != (GameUtils.rgbBuffer[0] & 0xFFFFFF) || alpha != GameUtils.rgbBuffer[0] >>> 24) {
			// 9600 is 240 times 40, one strip.
			GameUtils.rgbBuffer = new int[9600];
			final int argb = alpha << 24 | color;
			for (int i = 0; i < GameUtils.rgbBuffer.length; ++i) {
				GameUtils.rgbBuffer[i] = argb;
			}
			GameUtils.bufferWidth = 240;
			GameUtils.bufferHeight = 40;
		}
		// Eight 40-pixel strips cover the 240x320 screen. It uses one small buffer instead of a
		// full-screen one.
		for (int j = 0; j < 8; ++j) {
			graphics.setClip(0, 0 + j * 40, 240, 40);
			// processAlpha is true, so a partial alpha blends over what is already drawn rather
			// than replacing it.
			graphics.drawRGB(GameUtils.rgbBuffer, 0, 240, 0, 0 + j * 40, 240, 40, true);
		}
	}

	protected static void drawOutlinedString(final Graphics graphics, final String text, final int x, final int y, final boolean inWorld, final int outlineColor, final int fillColor, final int anchor) {
		int drawX = x;
		int drawY = y;
		if (inWorld) {
			// World coordinates become screen coordinates relative to the camera.
			drawX = drawX - Camera.cameraX;
			drawY = drawY - Camera.cameraY;
		}
		graphics.setColor(outlineColor);
		// Draws the text at every offset of a 3x3 block around the position (nine draws) in the
		// outline colour. The fill-colour draw then covers the centre, which leaves a one-pixel
		// border.
		for (int i = drawX - 1; i <= drawX + 1; ++i) {
			for (int j = drawY - 1; j <= drawY + 1; ++j) {
				graphics.drawString(text, i, j, anchor);
			}
		}
		graphics.setColor(fillColor);
		graphics.drawString(text, drawX, drawY, anchor);
	}

	protected static void drawRectFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int lines) {
		// Draws a single rectangle outline, width wide and 15 pixels tall, at (x, y).
		for (int i = 0; i < 1; ++i) {
			graphics.drawRect(x, y, width, 15);
		}
	}

	protected static void fillColorRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * The header row gives two numbers whose product sets the value count; the values follow in
	 * one flat array. On a read or parse failure the stack trace is printed and the table returned
	 * as built so far, or null if the header failed.
	 */
	protected static short[] loadShortTable(final String name) {
		short[] table = null;
		final char[] separators = {',', '\t'};
		try {
			final DataInputStream stream = openResource(name);
			// Skips the first two bytes, one code unit, before the header row.
			stream.skip(2);
			final short[] values = readShortRow(stream, separators);
			table = new short[values[0] * values[1]];
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < table.length; ++i) {
				char c2 = '\0';
				// A token ends at carriage return, comma, tab or newline.
				while ((c2 = (char)readShort(stream)) != '\r' && c2 != ',' && c2 != '\t' && c2 != '\n') {
					sb.append(c2);
				}
				// Line breaks are a '\r' followed by '\n', so after a token ends at '\r' the next
				// read hits '\n' at once and yields an empty token. That token is read again, so
				// "3\r\n4" gives 3 then 4 rather than failing on an empty string.
				if (sb.length() == 0) {
					char c3 = '\0';
					while ((c3 = (char)readShort(stream)) != '\r' && c3 != ',' && c3 != '\t' && c3 != '\n') {
						sb.append(c3);
					}
				}
				// A token that does not fit a short, or is still empty, throws
				// NumberFormatException and ends the load.
				table[i] = Short.parseShort(sb.toString());
				sb = new StringBuffer();
			}
			stream.close();
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		return table;
	}

	// Reads one little-endian UTF-16 code unit.
	private static short readShort(final DataInputStream dataInputStream) throws IOException {
		final int low = dataInputStream.read();
		final int high = dataInputStream.read();
		if (low <= -1 || high <= -1) {
			throw new EOFException();
		}
		return (short)((low & 0xFF) | high << 8);
	}

	/**
	 * Reads up to the next '\r', splitting on any separator. Each field, including an empty one
	 * between two separators, must parse as a short. "5,12\r\n" gives {5, 12}.
	 */
	private static short[] readShortRow(final DataInputStream dataInputStream, final char[] separators) throws IOException {
		final ObjectList list = new ObjectList();
		final StringBuffer sb = new StringBuffer();
		char c = '\0';
	nextChar:
		while ((c = (char)readShort(dataInputStream)) != '\r') {
			if (separators != null) {
				for (int i = 0; i < separators.length; ++i) {
					if (c == separators[i]) {
						list.add(sb.toString());
						sb.delete(0, sb.length());
						continue nextChar;
					}
				}
			}
			sb.append(c);
		}
		list.add(sb.toString());
		if (c == '\r') {
			// Skips the '\n' code unit (two bytes) after '\r', so the next row starts clean.
			dataInputStream.skip(2L);
		}
		final short[] values = new short[list.count()];
		for (int j = 0; j < values.length; ++j) {
			values[j] = Short.parseShort((String)list.getItem(j));
		}
		return values;
	}

	/**
	 * Builds a jagged array. The first field of the header row is the row count, and each later
	 * row keeps its own length. On failure the outer array keeps whatever rows were read and null
	 * for the rest.
	 */
	protected static short[][] loadShortMatrix(final String name) {
		short[][] rows = null;
		final char[] separators = {',', '\t'};
		try {
			final DataInputStream stream = openResource(name);
			stream.skip(2);
			rows = new short[Integer.parseInt(readStringRow(stream, separators)[0])][];
			for (int i = 0; i < rows.length; ++i) {
				rows[i] = readShortRow(stream, separators);
			}
			stream.close();
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		return rows;
	}

	/**
	 * Flattens rows row-major: with 3 columns, row 1 column 2 lands at index 1*3+2 = 5. Fields
	 * past cols are dropped, and a short row throws, which ends the load with later cells null.
	 */
	protected static String[] loadStringTable(final String name) {
		String[] table = null;
		final char[] separators = {',', '\t'};
		try {
			final DataInputStream stream = openResource(name);
			stream.skip(2);
			final String[] values = readStringRow(stream, separators);
			final int rows = Integer.parseInt(values[0]);
			final int cols = Integer.parseInt(values[1]);
			table = new String[rows * cols];
			for (int i = 0; i < rows; ++i) {
				final String[] row = readStringRow(stream, separators);
				for (int j = 0; j < cols; ++j) {
					table[i * cols + j] = row[j];
				}
			}
			stream.close();
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		return table;
	}

	/**
	 * Like loadShortMatrix but keeps fields as strings, so empty fields survive as empty strings.
	 */
	protected static String[][] loadStringMatrix(final String name) {
		String[][] rows = null;
		final char[] separators = {',', '\t'};
		try {
			final DataInputStream stream = openResource(name);
			stream.skip(2);
			rows = new String[Integer.parseInt(readStringRow(stream, separators)[0])][];
			for (int i = 0; i < rows.length; ++i) {
				rows[i] = readStringRow(stream, separators);
			}
			stream.close();
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		return rows;
	}

	/**
	 * Same splitting as readShortRow but with no parsing, so no field can make it fail.
	 */
	private static String[] readStringRow(final DataInputStream dataInputStream, final char[] separators) throws IOException {
		final ObjectList list = new ObjectList();
		final StringBuffer sb = new StringBuffer();
		char c = '\0';
	nextChar:
		while ((c = (char)readShort(dataInputStream)) != '\r') {
			if (separators != null) {
				for (int i = 0; i < separators.length; ++i) {
					if (c == separators[i]) {
						list.add(sb.toString());
						sb.delete(0, sb.length());
						continue nextChar;
					}
				}
			}
			sb.append(c);
		}
		list.add(sb.toString());
		if (c == '\r') {
			dataInputStream.skip(2L);
		}
		final String[] values = new String[list.count()];
		for (int j = 0; j < values.length; ++j) {
			values[j] = (String)list.getItem(j);
		}
		return values;
	}

	protected static byte[] loadArchiveEntry(final String archivePath, final String entryName) {
		// Builds a new ImageArchive from the path on every call.
		return new ImageArchive(archivePath).getImage(entryName);
	}

	protected static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
		// Strict comparisons: rectangles that only share an edge do not overlap, so (0,0,10,10)
		// and (10,0,10,10) give false.
		return y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2;
	}

	protected static boolean rangesOverlap(final int start1, final int length1, final int start2, final int length2) {
		// Inclusive ends: ranges that only touch count as overlapping, so start 0 length 10
		// against start 10 gives true.
		return start1 + length1 >= start2 && start1 <= start2 + length2;
	}

	protected static boolean overlapsPlayer(final int x, final int y, final int width, final int height) {
		// Inclusive test against GameCanvas's hurt box (hurtLeft, hurtTop, hurtWidth, hurtHeight);
		// touching edges count.
		return GameCanvas.hurtTop + GameCanvas.hurtHeight >= y && GameCanvas.hurtTop <= y + height && GameCanvas.hurtLeft + GameCanvas.hurtWidth >= x && GameCanvas.hurtLeft <= x + width;
	}

	protected static boolean overlapsTarget(final int x, final int y, final int width, final int height) {
		// The same inclusive test against GameCanvas's body box.
		return GameCanvas.bodyTop + GameCanvas.bodyHeight >= y && GameCanvas.bodyTop <= y + height && GameCanvas.bodyLeft + GameCanvas.bodyWidth >= x && GameCanvas.bodyLeft <= x + width;
	}

	protected static boolean hasTileFlag(final int tileX, final int tileY, final int bit) {
		// The given bit of layer 3's cell holds a tile flag; bit 0 marks a blocked tile. Arguments go
		// to getLayerCell as (row tileY, column tileX) order.
		return (Camera.tileMap.getLayerCell(3, tileY, tileX) >> bit & 0x1) == 0x1;
	}

	protected static boolean isBlocked(final int tileX, final int tileY) {
		return hasTileFlag(tileX, tileY, 0);
	}

	protected static boolean isWalkable(final int tileX, final int tileY) {
		// Bounds are checked first; the && short-circuits, so isBlocked is reached only with
		// indices inside the map.
		return tileY >= 0 && tileX >= 0 && tileY < Camera.mapTileRows && tileX < Camera.mapTileCols && !isBlocked(tileX, tileY);
	}

	protected static boolean isBetween(final int value, final int low, final int high) {
		// True only when strictly between low and high, excluding both ends.
		return !(value <= low || value >= high);
	}

	/**
	 * Only directions 0 to 3 are checked; any other direction returns true.
	 */
	protected static boolean canPass(final GameSettings enemy, final int coord) {
		boolean passable = true;
		switch (enemy.direction) {
			case 0:
			case 1: {
				// Vertical movement: the target coord must hit no blocked tile, stay inside the map,
				// and stay within half of wanderHeight of homeY.
				if (isBlocked(pixelToTileX(enemy.posX), pixelToTileY(coord)) || !isInsideMap(enemy.posX, coord) || coord < enemy.homeY - (enemy.wanderHeight >> 1) || coord > enemy.homeY + (enemy.wanderHeight >> 1)) {
					passable = false;
					break;
				}
				break;
			}
			case 2:
			case 3: {
				// Horizontal movement follows the same rule about homeX: with homeX 100 and
				// wanderWidth 64, coord must lie in 68..132 inclusive.
				if (isBlocked(pixelToTileX(coord), pixelToTileY(enemy.posY)) || !isInsideMap(coord, enemy.posY) || coord < enemy.homeX - (enemy.wanderWidth >> 1) || coord > enemy.homeX + (enemy.wanderWidth >> 1)) {
					passable = false;
					break;
				}
				break;
			}
		}
		return passable;
	}

	/**
	 * Returns the free pixel distance, up to reach, from position (x, y) toward way (0 up, 1 down,
	 * 2 left, 3 right) before the first blocked tile. The result is reach if no wall is found.
	 */
	protected static int getWallDistance(final int x, final int y, final int reach, final int way) {
		final int tileY = pixelToTileY(y);
		final int tileX = pixelToTileX(x);
		switch (way) {
			case 0: {
				final int lastTile = pixelToTileY(y - reach);
				for (int i = tileY - 1; i >= lastTile; --i) {
					if (isBlocked(tileX, i)) {
						// Distance to the bottom edge of the blocking tile; tile 3 ends at 48, so
						// y=60 gives 12.
						return y - (tileToPixel(i) + 16);
					}
				}
				break;
			}
			case 1: {
				final int lastTile = pixelToTileY(y + reach);
				for (int j = tileY + 1; j <= lastTile; ++j) {
					if (isBlocked(tileX, j)) {
						// Distance to one pixel before the top edge of the blocking tile; tile 5
						// starts at 80, so y=70 gives 9.
						return tileToWorld(j) - y - 1;
					}
				}
				break;
			}
			case 2: {
				// pixelToTileX clamps, so a reach past the map edge scans only up to the edge
				// tile.
				final int lastTile = pixelToTileX(x - reach);
				for (int k = tileX - 1; k >= lastTile; --k) {
					if (isBlocked(k, tileY)) {
						// Tile 3 ends at 64, so x=70 gives 6.
						return x - (tileToPixel(k) + 16);
					}
				}
				break;
			}
			case 3: {
				final int lastTile = pixelToTileX(x + reach);
				for (int l = tileX + 1; l <= lastTile; ++l) {
					if (isBlocked(l, tileY)) {
						// Tile 6 starts at 96, so x=90 gives 5.
						return tileToWorld(l) - x - 1;
					}
				}
				break;
			}
		}
		return reach;
	}

	/**
	 * Does the same scan as getWallDistance from (x, y), but the reach and direction come from the
	 * hero and GameCanvas state.
	 */
	protected static int getTargetWallDistance(final int x, final int y) {
		GameUtils.targetX = x;
		GameUtils.targetY = y;
		int tileY = pixelToTileY(y);
		final int tileX = pixelToTileX(GameUtils.targetX);
		// When GameCanvas.pushSpeed is not -1, it is used as the reach and only horizontal directions (2 and
		// 3) are scanned.
		if (GameCanvas.pushSpeed != -1) {
			final int reach = GameCanvas.pushSpeed;
			// Uses hero.facing here, while the branch below uses hero.direction. A facing of 0 or
			// 1 skips the scan and returns pushSpeed unchanged.
			switch (GameCanvas.hero.facing) {
				case 2: {
					final int lastTile = pixelToTileX(x - reach);
					for (int i = tileX - 1; i >= lastTile; --i) {
						if (isBlocked(i, tileY)) {
							return x - (tileToPixel(i) + 16);
						}
					}
					break;
				}
				case 3: {
					final int lastTile = pixelToTileX(x + reach);
					for (int j = tileX + 1; j <= lastTile; ++j) {
						if (isBlocked(j, tileY)) {
							return tileToWorld(j) - x - 1;
						}
					}
					break;
				}
			}
			return reach;
		}
		// Reach is the run speed (paused) or the walk speed, plus speedBonus.
		final int reach = GameCanvas.hero.paused ? (GameState.runSpeed + GameCanvas.speedBonus) : (GameState.walkSpeed + GameCanvas.speedBonus);
		switch (GameCanvas.hero.direction) {
			case 0: {
				final int lastTile = pixelToTileY(GameUtils.targetY - reach);
				for (int k = tileY - 1; k >= lastTile; --k) {
					if (isBlocked(tileX, k)) {
						return GameUtils.targetY - (tileToPixel(k) + 16);
					}
				}
				break;
			}
			case 1: {
				final int lastTile = pixelToTileY(GameUtils.targetY + reach);
				for (int l = tileY + 1; l <= lastTile; ++l) {
					if (isBlocked(tileX, l)) {
						return tileToWorld(l) - GameUtils.targetY - 1;
					}
				}
				break;
			}
			case 2: {
				final int lastTile = pixelToTileX(GameUtils.targetX - reach);
				for (int k = tileX - 1; k >= lastTile; --k) {
					if (isBlocked(k, tileY)) {
						return GameUtils.targetX - (tileToPixel(k) + 16);
					}
				}
				break;
			}
			case 3: {
				final int lastTile = pixelToTileX(GameUtils.targetX + reach);
				for (int l = tileX + 1; l <= lastTile; ++l) {
					if (isBlocked(l, tileY)) {
						return tileToWorld(l) - GameUtils.targetX - 1;
					}
				}
				break;
			}
		}
		return reach;
	}

	protected static int tileToPixel(final int tile) {
		// Multiplies by 16, the tile size: tile 5 gives 80. tileToWorld returns the same value.
		return tile << 4;
	}

	protected static int tileToWorld(final int tile) {
		return tile << 4;
	}

	protected static int pixelToTileY(final int y) {
		// Clamped to the valid row range, so coordinates off the map map onto the edge tiles.
		int tile = y / 16;
		if (tile < 0) {
			tile = 0;
		}
		if (tile >= Camera.mapTileRows) {
			tile = Camera.mapTileRows - 1;
		}
		return tile;
	}

	protected static int pixelToTileX(final int x) {
		// Same rounding and clamping as pixelToTileY, against mapTileCols.
		int tile = x / 16;
		if (tile < 0) {
			tile = 0;
		}
		if (tile >= Camera.mapTileCols) {
			tile = Camera.mapTileCols - 1;
		}
		return tile;
	}

	private static boolean isInsideMap(final int x, final int y) {
		// Inclusive, so a point exactly on mapPixelWidth or mapPixelHeight counts as inside.
		return x >= 0 && x <= Camera.mapPixelWidth && y >= 0 && y <= Camera.mapPixelHeight;
	}

	/**
	 * Keeps startX between actorWidth/2 and mapPixelWidth - actorWidth, and startY between
	 * actorHeight - 20 and mapPixelHeight - 1. With actorWidth 20, startX 3 becomes 10. The upper
	 * clamp runs second, so on a map narrower than both bounds the upper one wins.
	 */
	protected static void clampHero(final GameState hero) {
		hero.startX = ((hero.startX - GameState.actorWidth / 2 < 0) ? (GameState.actorWidth / 2) : hero.startX);
		hero.startX = ((hero.startX + GameState.actorWidth > Camera.mapPixelWidth) ? (Camera.mapPixelWidth - GameState.actorWidth) : hero.startX);
		hero.startY = ((hero.startY - GameState.actorHeight < -20) ? (-20 + GameState.actorHeight) : hero.startY);
		hero.startY = ((hero.startY >= Camera.mapPixelHeight) ? (Camera.mapPixelHeight - 1) : hero.startY);
	}

	/**
	 * Same clamping as clampHero on posX/posY, except the top bound is actorHeight with no -20
	 * allowance.
	 */
	protected static void clampEntity(final GameSettings enemy) {
		enemy.posX = ((enemy.posX - (GameState.actorWidth >> 1) < 0) ? (GameState.actorWidth >> 1) : enemy.posX);
		enemy.posX = ((enemy.posX + GameState.actorWidth > Camera.mapPixelWidth) ? (Camera.mapPixelWidth - GameState.actorWidth) : enemy.posX);
		enemy.posY = ((enemy.posY - GameState.actorHeight < 0) ? GameState.actorHeight : enemy.posY);
		enemy.posY = ((enemy.posY >= Camera.mapPixelHeight) ? (Camera.mapPixelHeight - 1) : enemy.posY);
	}

	protected static void setFullClip(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
	}

	protected static void setClipWithColor(final Graphics graphics, final int color) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
	}

	protected static void fillScreen(final Graphics graphics, final int color) {
		setClipWithColor(graphics, color);
		graphics.fillRect(0, 0, 240, 320);
	}

	protected static TileMap2 openDataFile(final String name) {
		// Appends ".j10" and passes false to TileMap2; openReader does the same and wraps the
		// result in an AnimPlayer.
		return new TileMap2(new StringBuffer().append(name).append(".j10").toString(), false);
	}

	protected static AnimPlayer openReader(final String name) {
		return new AnimPlayer(new TileMap2(new StringBuffer().append(name).append(".j10").toString(), false));
	}

	protected static AnimPlayer openSecureReader(final String name) {
		// Differs from openReader only in passing true to TileMap2's constructor.
		return new AnimPlayer(new TileMap2(new StringBuffer().append(name).append(".j10").toString(), true));
	}

	protected static AnimPlayer wrapReader(final TileMap2 imageHolder) {
		return new AnimPlayer(imageHolder);
	}

	/**
	 * Draws a small filled triangle in the given colour. Cases 0 and 1 are 5-pixel triangles
	 * pointing up and down, 2 and 3 are 6-pixel ones pointing left and right of x, 5 and 6 are
	 * 6-pixel ones pointing up and down, and 7 and 8 are 5-pixel ones pointing left and right. Any
	 * other value, 4 included, draws nothing but still resets the clip and colour.
	 */
	protected static void drawDirectionIcon(final Graphics graphics, final int x, final int y, final int color, final int direction) {
		setClipWithColor(graphics, color);
		switch (direction) {
			case 0: {
				graphics.fillRect(x + 2, y, 1, 1);
				graphics.fillRect(x + 1, y + 1, 3, 1);
				graphics.fillRect(x, y + 2, 5, 1);
				break;
			}
			case 1: {
				graphics.fillRect(x, y, 5, 1);
				graphics.fillRect(x + 1, y + 1, 3, 1);
				graphics.fillRect(x + 2, y + 2, 1, 1);
				break;
			}
			case 2: {
				graphics.fillRect(x, y, 2, 6);
				graphics.fillRect(x - 2, y + 1, 2, 4);
				graphics.fillRect(x - 4, y + 2, 2, 2);
				break;
			}
			case 3: {
				graphics.fillRect(x, y, 2, 6);
				graphics.fillRect(x + 2, y + 1, 2, 4);
				graphics.fillRect(x + 4, y + 2, 2, 2);
				break;
			}
			case 5: {
				graphics.fillRect(x + 2, y, 2, 2);
				graphics.fillRect(x + 1, y + 2, 4, 2);
				graphics.fillRect(x, y + 4, 6, 2);
				break;
			}
			case 6: {
				graphics.fillRect(x, y, 6, 2);
				graphics.fillRect(x + 1, y + 2, 4, 2);
				graphics.fillRect(x + 2, y + 4, 2, 2);
				break;
			}
			case 7: {
				graphics.fillRect(x, y, 1, 5);
				graphics.fillRect(x - 1, y + 1, 1, 3);
				graphics.fillRect(x - 2, y + 2, 1, 1);
				break;
			}
			case 8: {
				graphics.fillRect(x, y, 1, 5);
				graphics.fillRect(x + 1, y + 1, 1, 3);
				graphics.fillRect(x + 2, y + 2, 1, 1);
				break;
			}
		}
	}

	protected static void drawImageAtCamera(final Graphics graphics, final Image img, final int worldX, final int worldY) {
		final int x = worldX - Camera.cameraX;
		final int y = worldY - Camera.cameraY;
		// Resets the clip first, since strip drawing such as fillBackground leaves a 40-pixel clip
		// behind.
		setFullClip(graphics);
		graphics.drawImage(img, x, y, 0);
	}

	protected static void drawIconFrame(final Graphics graphics, final Image image, final int worldX, final int worldY, final int frame, final int width, final int height) {
		// Frames are 12x12 cells laid left to right in one strip, so frame 3 starts at x=36. The
		// draw is top-left anchored at the camera-relative position.
		graphics.drawRegion(image, frame * 12, 0, 12, 12, 0, worldX - Camera.cameraX, worldY - Camera.cameraY, 0);
	}

	protected static int secondsToFrames(final int seconds) {
		// Takes a count of seconds; frameDelay, the milliseconds of one frame, must be non-zero.
		return seconds * 1000 / (int)GameCanvas.frameDelay;
	}

	protected static boolean isHeroRightOfNpc(final GameState npc) {
		return GameCanvas.hero.startX > npc.startX;
	}

	protected static int getHorizontalDistance(final GameSettings enemy) {
		return Math.abs(enemy.posX - GameCanvas.hero.startX);
	}

	protected static int getVerticalDistance(final GameSettings enemy) {
		// Half of columnSpacing is taken off both sides, so the result equals |posY -
		// hero.startY|.
		return Math.abs(enemy.posY - (enemy.columnSpacing >> 1) - (GameCanvas.hero.startY - (enemy.columnSpacing >> 1)));
	}

	protected static boolean isHeroRightOfEntity(final GameSettings enemy) {
		return GameCanvas.hero.startX > enemy.posX;
	}

	protected static boolean isHeroBelow(final GameSettings enemy) {
		return GameCanvas.hero.startY < enemy.posY;
	}

	protected static int tileCenter(final int tile) {
		// Pixel centre of a tile: tile 0 gives 8, tile 2 gives 40.
		return 16 * (tile + 1) - 8;
	}

	protected static int tileCenterPixel(final int tile) {
		// Same formula as tileCenter.
		return 16 * (tile + 1) - 8;
	}

	/**
	 * Zeroes the array in place; a null array throws NullPointerException.
	 */
	protected static void clearBytes(final byte[] array) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = 0;
		}
	}

	protected static void clearShorts(final short[] array) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = 0;
		}
	}

	/**
	 * Drops every reference so the players can be collected; the array length stays the same.
	 */
	protected static void clearObjects(final AnimPlayer[] array) {
		for (int i = 0; i < array.length; ++i) {
			array[i] = null;
		}
	}
}
