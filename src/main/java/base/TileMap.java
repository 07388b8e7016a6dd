/*
 * Loads a layered tile map from an archive entry and draws it. loadMap parses the image list, a
 * shared table of coordinate pairs, per-layer records and the chosen layer sections, and fills
 * parallel arrays that every lookup indexes by layer; loadLayer and loadTileAttrs fill the cells
 * and per-entry attributes. Layer 0 is painted into a wrapping 272×352 offscreen buffer by render.
 * After a load it repaints everything once, then only the columns and rows that scroll into view,
 * and copies up to four buffer pieces to the screen. drawLayer and fillEmptyCells draw a layer
 * straight to the target instead, and decoded images sit in a static Hashtable shared by all
 * instances.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {
    /**
     * Wrapping cache of layer 0: tile (row, col) lives at (col * 16 % 272, row * 16 % 352), so 17
     * columns by 22 rows fit, exactly the 17 columns and 22 rows the 240×320 view can touch.
     */
    private Image offscreen;
    private Graphics offscreenGraphics;
    /**
     * Set by loadMap once the whole map has been read; render clears it when it repaints the whole
     * visible range into the buffer.
     */
    protected boolean needsRedraw;
    /**
     * lastColumn and lastRow hold the first visible tile column and row the buffer was last
     * painted for; the cachedEnd fields hold the matching clamped last column and row, so render
     * can paint only the strip that scrolled in.
     */
    private int lastColumn;
    private int cachedEndColumn;
    private int lastRow;
    private int cachedEndRow;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Coordinate pairs read from the map, two shorts per entry (coordStride); layers, tiles and
     * objects store an index into it for a size, a source position or a map position.
     */
    private short[] tileSizes;
    private short coordStride;
    /**
     * Per-layer cell data: for grid layers (types 1 and 3) a row-major array of cell values with
     * -1 for empty, for object layers (type 2) three ints per object.
     */
    private int[][] tileData;
    /**
     * Seven rows of layerCount ints, layer n of row r at r * layerCount + n: 0 type, 1 a byte from
     * the section header, 2 a type-specific value (for type 1 the tile-size pair index), 3 the
     * layer-size pair index, 4 the packed background colour, 5 a 16-bit value, 6 the
     * background-fill flag.
     */
    private int[] layerInfo;
    private int layerCount;
    /**
     * Maps a layer's position in the map file to the slot loadMap kept it in.
     */
    private int[] layerOrder;
    /**
     * tileFlags and tileAttrs hold per-layer attribute entries that cells point to: one flag byte
     * per entry, and four shorts per entry at entry * 4, read through lookupTileAttr.
     */
    private byte[][] tileFlags;
    private short[][] tileAttrs;
    private Image[] tileImages;
    private int imageCount;
    private int tileWidth;
    private int tileHeight;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Static, so shared by every TileMap; keyed by the image file name from the map data, and
     * cleared at the start of each loadMap and in releaseImages.
     */
    private static Hashtable imageCache;
    /**
     * Filled only for attribute layers 4, 3 and 5 respectively, one pair per entry without flag
     * bit 0: the tileAttrs position just past the stored value, and the value itself.
     */
    private short[][] slotsA;
    private short[][] slotsB;
    private short[][] slotsC;

    /**
     * Sizes are fixed here: a 272×352 buffer, 16×16 tiles and a 240×320 view. The buffer image is
     * created at once and kept for the object's lifetime.
     */
    public TileMap(final int width, final int height, final int tileWidth, final int tileHeight) {
        this.coordStride = 2;
        this.bufferWidth = 272;
        this.bufferHeight = 352;
        this.offscreen = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.offscreenGraphics = this.offscreen.getGraphics();
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.viewportWidth = 240;
        this.viewportHeight = 320;
    }

    /**
     * Clears the shared cache for every instance and drops this map's image array, so loadMap has
     * to run again before any tile is drawn.
     */
    protected final void releaseImages() {
        TileMap.imageCache.clear();
        this.tileImages = null;
    }

    /**
     * Reads row 0 of layerInfo; the value loadLayer stored there decides which lookup and drawing
     * paths apply.
     */
    private int getLayerType(final int layer) {
        return this.layerInfo[0 * this.layerCount + layer];
    }

    /**
     * Returns the first value of the layer's size pair (row 3). Callers use it as the row limit
     * and getLayerHeight as the cells per row, so pair (30, 20) gives 30 rows of 20 cells.
     */
    protected final int getLayerWidth(final int layer) {
        return this.tileSizes[this.layerInfo[3 * this.layerCount + layer] * this.coordStride];
    }

    protected final int getLayerHeight(final int layer) {
        return this.tileSizes[this.layerInfo[3 * this.layerCount + layer] * this.coordStride + 1];
    }

    /**
     * Cells are stored row after row, each getLayerHeight(layer) long: with 20 per row, row 2 col
     * 5 is index 45. Only types 1 and 3 have such a grid; any other type throws
     * IllegalArgumentException.
     */
    protected final int getLayerCell(final int layer, final int row, final int col) {
        switch (this.getLayerType(layer)) {
            case 1:
            case 3: {
                // An index past the layer's array throws with the layer, layer count, computed
                // index and array length in the message; a negative index passes this test and
                // fails at the array access.
                if (layer < this.tileData.length && row * this.getLayerHeight(layer) + col < this.tileData[layer].length) {
                    return this.tileData[layer][row * this.getLayerHeight(layer) + col];
                }
                throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(layer).append(", ").append(this.tileData.length).append("; ").append(row * this.getLayerHeight(layer) + col).append(", ").append(this.tileData[layer].length).toString());
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * For object layers only: returns the attribute entry index stored as the second of the
     * object's three ints.
     */
    private int getLayerCellSimple(final int layer, final int object) {
        switch (this.getLayerType(layer)) {
            case 2: {
                // The 3-int records are laid out so that an object starts at 3 * object. This returns
                // the middle value.
                return this.tileData[layer][(object << 1) + object + 1];
            }
            default: {
                throw new IllegalArgumentException(new StringBuffer().append("").append(layer).append(", ").append(this.getLayerType(layer)).append(", ").append(layer).toString());
            }
        }
    }

    /**
     * Reads the flag byte of the attribute entry the cell points to; an empty cell (-1) would
     * index before the array, so callers check getLayerCell first.
     */
    private int getTileFlags(final int layer, final int row, final int col) {
        return this.tileFlags[layer][this.getLayerCell(layer, row, col)];
    }

    private int getTileFlagsSimple(final int layer, final int object) {
        return this.tileFlags[layer][this.getLayerCellSimple(layer, object)];
    }

    /**
     * Resolves the cell's attribute entry, then one kind of its values; the cell is read twice,
     * here and again inside getTileFlags.
     */
    private short getTileAttr(final int layer, final int row, final int col, final int kind) {
        final int layerCell = this.getLayerCell(layer, row, col);
        return this.lookupTileAttr(layer, kind, this.getTileFlags(layer, row, col), layerCell);
    }

    /**
     * Same as getTileAttr, for one object in a type-2 layer.
     */
    private short getTileAttrSecondary(final int layer, final int object, final int kind) {
        final int layerCellSimple = this.getLayerCellSimple(layer, object);
        return this.lookupTileAttr(layer, kind, this.getTileFlagsSimple(layer, object), layerCellSimple);
    }

    /**
     * flags is the entry's flag value. Kinds 1 to 4 apply to flag-1 records, and kind 1 is masked to
     * its low two bits. Kinds 5 and 6 apply to flag-2 records. Any other combination throws.
     */
    private short lookupTileAttr(final int layer, final int kind, final int flags, final int entry) {
        switch (flags) {
            case 1: {
                switch (kind) {
                    case 1: {
                        // Only the low two bits are kept, so a stored 5 reads as 1; the drawing
                        // code acts on 0, 1 and 2 and draws nothing for 3.
                        return (short) (this.tileAttrs[layer][entry << 2] & 0x3);
                    }
                    case 2: {
                        return this.tileAttrs[layer][(entry << 2) + 1];
                    }
                    case 3: {
                        return this.tileAttrs[layer][(entry << 2) + 2];
                    }
                    case 4: {
                        return this.tileAttrs[layer][(entry << 2) + 3];
                    }
                    default: {
                        throw new IllegalArgumentException();
                    }
                }
            }
            case 2: {
                switch (kind) {
                    case 5: {
                        // For flag-2 entries kind 5 is the first slot and kind 6 the 16-bit value;
                        // loadTileAttrs leaves the last two slots at 0.
                        return this.tileAttrs[layer][entry << 2];
                    }
                    case 6: {
                        return this.tileAttrs[layer][(entry << 2) + 1];
                    }
                    default: {
                        throw new IllegalArgumentException();
                    }
                }
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Draws width×height pixels from (srcX, srcY) of the image at (x, y) with one of four
     * transforms. The target's clip is replaced with that rectangle and not restored.
     */
    private static void drawImageRegion(final Graphics graphics, Image image, final int srcX, final int srcY, int width, int height, final int mode, final int x, final int y) {
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
        // Clamps the region to the image: with a 64-pixel-wide image, srcX 56 and width 16 give
        // width 8, so drawRegion never reads past the edge.
        if (srcX + width > imageWidth) {
            width = imageWidth - srcX;
        }
        if (srcY + height > imageHeight) {
            height = imageHeight - srcY;
        }
        graphics.setClip(x, y, width, height);
        // Mode 0 draws as is, 1 mirrors left to right, 2 flips top to bottom (mirror plus a 180°
        // turn), and 3 turns it 180°; any other mode sets the clip and draws nothing.
        switch (mode) {
            case 0: {
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, 0);
                return;
            }
            case 1: {
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, 0);
                return;
            }
            case 2: {
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
                return;
            }
            case 3: {
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, x, y, 0);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Covers a fixed 240×320 area at (x, y) with layer 0's background, then paints each visible
     * non-empty cell of layer 0 as a solid tile of the given colour wherever
     * GameUtils.hasTileFlag(col, row, 1) is true.
     */
    protected final void fillEmptyCells(final Graphics graphics, final int x, final int y, final int viewX, final int viewY, final int width, final int height, final int color) {
        int startCol;
        int endCol;
        // Visible columns run from viewX / 16 to 16 columns later, and rows from viewY / 16 to 21
        // rows later, each clamped to the layer's last column or row; viewX 40 gives columns 2 to
        // 18.
        if ((endCol = (startCol = viewX / this.tileWidth) + this.viewportWidth / this.tileWidth + 1) >= this.getLayerHeight(0)) {
            endCol = this.getLayerHeight(0) - 1;
        }
        int startRow;
        int endRow;
        if ((endRow = (startRow = viewY / this.tileHeight) + this.viewportHeight / this.tileHeight + 1) >= this.getLayerWidth(0)) {
            endRow = this.getLayerWidth(0) - 1;
        }
        // The first visible tile's map-pixel edge; subtracting the view origin starts drawing at 0
        // or left of it, so viewX 40 gives originX 32 and drawX −8, and part-scrolled tiles are
        // cut at the edge.
        final int originX = 0 + startCol * this.tileWidth;
        final int originY = 0 + startRow * this.tileHeight;
        int drawX = originX - viewX;
        int drawY = originY - viewY;
        this.fillLayerBackground(graphics, 0, x, y, 240, 320);
        for (int i = startRow; i <= endRow; ++i) {
            for (int j = startCol; j <= endCol; ++j) {
                // hasTileFlag takes the column first, then the row.
                if (this.getLayerCell(0, i, j) != -1 && GameUtils.hasTileFlag(j, i, 1)) {
                    graphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                    graphics.setColor(color);
                    graphics.fillRect(drawX, drawY, this.tileWidth, this.tileHeight);
                }
                drawX += this.tileWidth;
            }
            drawX = originX - viewX;
            drawY += this.tileHeight;
        }
    }

    /**
     * Draws one layer straight to graphics, not through the offscreen buffer. Type-1 grids draw
     * each visible tile, type-2 object layers draw every flag-1 object that touches the view, and
     * any other type draws nothing.
     */
    protected final void drawLayer(final Graphics graphics, final int layer, final int x, final int y, final int viewX, final int viewY, final int width, final int height) {
        switch (this.getLayerType(layer)) {
            case 1: {
                int startCol;
                int endCol;
                // Same visible-range rule as fillEmptyCells, limited by this layer's own size
                // pair.
                if ((endCol = (startCol = viewX / this.tileWidth) + this.viewportWidth / this.tileWidth + 1) >= this.getLayerHeight(layer)) {
                    endCol = this.getLayerHeight(layer) - 1;
                }
                int startRow;
                int endRow;
                if ((endRow = (startRow = viewY / this.tileHeight) + this.viewportHeight / this.tileHeight + 1) >= this.getLayerWidth(layer)) {
                    endRow = this.getLayerWidth(layer) - 1;
                }
                final int originX = 0 + startCol * this.tileWidth;
                final int originY = 0 + startRow * this.tileHeight;
                int drawX = originX - viewX;
                int drawY = originY - viewY;
                // The background covers the full 240×320 view at (x, y) before any tile is drawn
                // over it.
                this.fillLayerBackground(graphics, layer, x, y, this.viewportWidth, this.viewportHeight);
                for (int i = startRow; i <= endRow; ++i) {
                    for (int j = startCol; j <= endCol; ++j) {
                        // -1 marks an empty cell; it is skipped, but the draw position still
                        // advances.
                        if (this.getLayerCell(layer, i, j) != -1) {
                            // Only flag-1 entries carry an image; entries with any other flag are
                            // passed over.
                            switch (this.getTileFlags(layer, i, j)) {
                                case 1: {
                                    // Kind 3 indexes the pair holding the tile's top-left pixel in
                                    // its image; kind 2 picks the image and kind 1 the transform.
                                    final short srcPoint = this.getTileAttr(layer, i, j, 3);
                                    final short srcX = this.tileSizes[srcPoint * this.coordStride];
                                    final short srcY = this.tileSizes[srcPoint * this.coordStride + 1];
                                    switch (this.getTileAttr(layer, i, j, 1)) {
                                        case 0: {
                                            drawImageRegion(graphics, this.tileImages[this.getTileAttr(layer, i, j, 2)], srcX, srcY, this.tileWidth, this.tileHeight, 0, drawX, drawY);
                                            break;
                                        }
                                        case 1: {
                                            drawImageRegion(graphics, this.tileImages[this.getTileAttr(layer, i, j, 2)], srcX, srcY, this.tileWidth, this.tileHeight, 1, drawX, drawY);
                                            break;
                                        }
                                        case 2: {
                                            drawImageRegion(graphics, this.tileImages[this.getTileAttr(layer, i, j, 2)], srcX, srcY, this.tileWidth, this.tileHeight, 2, drawX, drawY);
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        drawX += this.tileWidth;
                    }
                    drawX = originX - viewX;
                    drawY += this.tileHeight;
                }
                return;
            }
            case 2: {
                // Objects are read three ints at a time: pos walks the array, and object counts
                // objects for the attribute lookups.
                final int[] objects = this.tileData[layer];
                final int end = objects.length;
                int pos = 0;
                int object = 0;
                while (pos < end) {
                    // The third int indexes the pair giving the object's map position, turned into
                    // view coordinates by subtracting viewX and viewY.
                    final int point = objects[pos + 2];
                    final int objX = this.tileSizes[point * this.coordStride] - viewX;
                    final int objY = this.tileSizes[point * this.coordStride + 1] - viewY;
                    // Flag-2 objects are skipped and flag-1 objects drawn; any other flag throws
                    // with the flag, layer and object number.
                    switch (this.getTileFlagsSimple(layer, object)) {
                        default: {
                            throw new IllegalArgumentException(new StringBuffer().append("").append(this.getTileFlagsSimple(layer, object)).append(", ").append(layer).append(", ").append(object).toString());
                        }
                        case 2: {
                            break;
                        }
                        case 1: {
                            final short srcPoint = this.getTileAttrSecondary(layer, object, 3);
                            final short srcX = this.tileSizes[srcPoint * this.coordStride];
                            final short srcY = this.tileSizes[srcPoint * this.coordStride + 1];
                            final short sizePoint = this.getTileAttrSecondary(layer, object, 4);
                            final short objWidth = this.tileSizes[sizePoint * this.coordStride];
                            final short objHeight = this.tileSizes[sizePoint * this.coordStride + 1];
                            // The visibility test includes both edges, so an object whose right
                            // edge is at x = 0, or whose left edge is at x = 240, still passes and
                            // is drawn clipped.
                            if (objX + objWidth >= 0 && objX <= this.viewportWidth && objY + objHeight >= 0 && objY <= this.viewportHeight) {
                                graphics.setClip(objX, objY, objWidth, objHeight);
                                graphics.clipRect(objX, objY, objWidth, objHeight);
                                // The whole image is drawn shifted by the source position, so
                                // pixel (srcX, srcY) lands at (objX, objY), and the clip keeps
                                // only the objWidth×objHeight part.
                                graphics.drawImage(this.tileImages[this.getTileAttrSecondary(layer, object, 2)], objX - srcX, objY - srcY, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        }
                    }
                    pos += 3;
                    ++object;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Fills the rectangle with the layer's stored colour only when its row-6 flag is 1. The
     * previous colour is restored; the clip is not.
     */
    private void fillLayerBackground(final Graphics graphics, final int layer, final int x, final int y, final int width, final int height) {
        if (this.layerInfo[6 * this.layerCount + layer] == 1) {
            final int color = graphics.getColor();
            graphics.setClip(x, y, width, height);
            graphics.clipRect(x, y, width, height);
            graphics.setColor(this.layerInfo[4 * this.layerCount + layer]);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(color);
        }
    }

    /**
     * Reads the map named by path from GameCanvas.imageArchive and keeps the requested layers. Any
     * exception ends parsing without being rethrown: fields keep whatever was read so far, and
     * needsRedraw is set only when the whole map was read.
     */
    protected final void loadMap(final String path, final int[] layers, final String[] s2, final String[] array2) {
        TileMap.imageCache.clear();
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(GameCanvas.imageArchive.getImage(path)));
            // order is a copy because it is reordered by section below; the caller's layers array
            // keeps its order.
            final int[] order = new int[layers.length];
            System.arraycopy(layers, 0, order, 0, layers.length);
            // The first 10 bytes are skipped without being checked.
            dataInputStream.skipBytes(10);
            this.imageCount = 0;
            Image[] images = new Image[5];
            byte[] dataBuffer = null;
            // One byte gives the number of image entries. Each entry is a skipped byte, a
            // name-length byte, three extension chars and, for png entries, the base name.
            final int[] imageSlots = new int[dataInputStream.readByte()];
            for (int i = 0; i < imageSlots.length; ++i) {
                final StringBuffer sb = new StringBuffer();
                dataInputStream.skipBytes(1);
                final byte nameLength = dataInputStream.readByte();
                // The 3-character extension is read first, as little-endian 16-bit chars. The base
                // name of nameLength chars follows it.
                int extChars = 3;
                while (--extChars >= 0) {
                    short char1 = readUnsignedShort(dataInputStream);
                    sb.append((char) char1);
                }
                if (sb.toString().equals("png")) {
                    sb.insert(0, ".");
                    // Name chars are inserted at positions 0, 1, 2 and so on, ahead of the ".png"
                    // suffix: for length 3 and chars a, b, c the buffer goes "png", ".png",
                    // "a.png", "ab.png", "abc.png".
                    int nameChars = nameLength;
                    while (--nameChars >= 0) {
                        sb.insert(nameLength - nameChars - 1, (char) readUnsignedShort(dataInputStream));
                    }
                    // images grows five slots at a time, so a sixth image copies the first five
                    // into a ten-slot array.
                    if (this.imageCount == images.length) {
                        final Image[] grown = new Image[this.imageCount + 5];
                        System.arraycopy(images, 0, grown, 0, this.imageCount);
                        images = grown;
                    }
                    try {
                        final String fileName = sb.toString();
                        // some tilesets are swapped for a variant chosen by saveSlot
                        switch (EventController.saveSlot) {
                            case 1: {
                                if (fileName.equals("shandi2.png")) {
                                    dataBuffer = GameCanvas.imageArchive.getImage("shandi2_xia.png");
                                    break;
                                }
                                if (fileName.equals("shandi1.png")) {
                                    dataBuffer = GameCanvas.imageArchive.getImage("shandi1_xia.png");
                                    break;
                                }
                                if (fileName.equals("caodi_tile.png")) {
                                    dataBuffer = GameCanvas.imageArchive.getImage("caodi_tile_xia.png");
                                    break;
                                }
                                dataBuffer = GameCanvas.imageArchive.getImage(fileName);
                                break;
                            }
                            case 2: {
                                if (fileName.equals("shandi2.png")) {
                                    dataBuffer = GameCanvas.imageArchive.getImage("shandi2_qiu.png");
                                    break;
                                }
                                if (fileName.equals("shandi1.png")) {
                                    dataBuffer = GameCanvas.imageArchive.getImage("shandi1_qiu.png");
                                    break;
                                }
                                if (fileName.equals("caodi_tile.png")) {
                                    dataBuffer = GameCanvas.imageArchive.getImage("caodi_tile_qiu.png");
                                    break;
                                }
                                dataBuffer = GameCanvas.imageArchive.getImage(fileName);
                                break;
                            }
                            case 3: {
                                if (fileName.equals("shandi2.png")) {
                                    dataBuffer = GameCanvas.imageArchive.getImage("shandi2_dong.png");
                                    break;
                                }
                                if (fileName.equals("shandi1.png")) {
                                    dataBuffer = GameCanvas.imageArchive.getImage("shandi1_dong.png");
                                    break;
                                }
                                if (fileName.equals("caodi_tile.png")) {
                                    dataBuffer = GameCanvas.imageArchive.getImage("caodi_tile_dong.png");
                                    break;
                                }
                                dataBuffer = GameCanvas.imageArchive.getImage(fileName);
                                break;
                            }
                            default: {
                                dataBuffer = GameCanvas.imageArchive.getImage(fileName);
                                break;
                            }
                        }
                        // If reading or decoding fails, the catch below skips this increment.
                        // imageSlots[i] then points at the previous image, or at -1 if no image has
                        // loaded yet.
                        images[this.imageCount++] = Image.createImage(dataBuffer, 0, dataBuffer.length);
                        // Cached under the name from the map data, even when a variant file was
                        // loaded in its place.
                        TileMap.imageCache.put(sb.toString(), images[this.imageCount - 1]);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Non-png entries leave imageSlots[i] at 0.
                    imageSlots[i] = this.imageCount - 1;
                }
            }
            // tileImages is trimmed to the images that decoded; imageSlots holds each file entry's
            // index into it.
            this.tileImages = new Image[this.imageCount];
            System.arraycopy(images, 0, this.tileImages, 0, this.imageCount);
            // A 16-bit pair count follows; each pair is two little-endian 16-bit values stored
            // into tileSizes.
            final short pointCount = readUnsignedShort(dataInputStream);
            this.tileSizes = new short[pointCount * this.coordStride];
            for (int j = 0; j < pointCount; ++j) {
                this.tileSizes[j * this.coordStride] = readUnsignedShort(dataInputStream);
                this.tileSizes[j * this.coordStride + 1] = readUnsignedShort(dataInputStream);
            }
            final int layerTotal = order.length;
            final int[] sections = new int[layerTotal];
            // Only the first group allocates the per-layer arrays and sets layerCount. slot
            // restarts at 0 in each group, so a later group writes over the same slots.
            final int groupCount = dataInputStream.readByte();
            for (int group = 0; group < groupCount; ++group) {
                final int groupLayers = dataInputStream.readByte();
                int slot = 0;
                if (group == 0) {
                    this.layerOrder = new int[groupLayers];
                    this.tileData = new int[groupLayers][];
                    this.layerInfo = new int[groupLayers * 7];
                    this.layerCount = groupLayers;
                    this.tileFlags = new byte[groupLayers][];
                    this.tileAttrs = new short[groupLayers][];
                }
                for (int k = 0; k < groupLayers; ++k) {
                    // Each layer record holds a background flag, a section number, a 5-6-5 colour
                    // and a 16-bit value; colour 0xF800 is packed to 0x1F0000, and 0x001F stays
                    // 0x1F.
                    final short background = (short) dataInputStream.readByte();
                    final short section = (short) dataInputStream.readByte();
                    final int rgb565 = readUnsignedShort(dataInputStream);
                    final short value = readUnsignedShort(dataInputStream);
                    // Only layers whose file index k appears in the requested list, in the order
                    // given, are kept. slot advances on each match, so the list must be in
                    // ascending file order for later entries to match.
                    if (slot < order.length && k == order[slot]) {
                        // Packs the 16-bit 5-6-5 colour into 0xRRGGBB-style positions: red goes to
                        // bits 16-20, green to bits 8-13, blue to bits 0-4.
                        this.layerInfo[4 * this.layerCount + slot] = (rgb565 << 5 & 0x1f0000) + (rgb565 << 3 & 0x3f00) + (rgb565 & 0x1f);
                        this.layerInfo[5 * this.layerCount + slot] = value;
                        this.layerInfo[6 * this.layerCount + slot] = background;
                        sections[slot] = section;
                        this.layerOrder[k] = slot;
                        ++slot;
                    }
                }
            }
            // The kept layers' section numbers are sorted ascending, and each requested layer
            // number moves with its section so the pairs stay matched; layers {0, 2} with sections
            // {5, 1} become sections {1, 5} and layers {2, 0}.
            final int[] sortedSections = new int[order.length];
            for (int l = 0; l < sortedSections.length; ++l) {
                sortedSections[l] = sections[l];
            }
            for (int last = sortedSections.length - 1, a = 0; a < last; ++a) {
                for (int b = a + 1; b < sortedSections.length; ++b) {
                    if (sortedSections[a] > sortedSections[b]) {
                        final int swapSection = sortedSections[a];
                        sortedSections[a] = sortedSections[b];
                        sortedSections[b] = swapSection;
                        final int swapLayer = order[a];
                        order[a] = order[b];
                        order[b] = swapLayer;
                    }
                }
            }
            // A count byte and one 16-bit byte length per section come before the section bodies,
            // which follow in section-number order.
            final int sectionCount = dataInputStream.readByte();
            int next = 0;
            final int[] sectionLengths = new int[sectionCount];
            for (int entry = 0; entry < sectionCount; ++entry) {
                sectionLengths[entry] = readUnsignedShort(dataInputStream);
            }
            // Sections not picked by sortedSections are skipped using their byte length from
            // sectionLengths. A picked section is parsed by loadLayer and is not skipped.
            for (int sectionIndex = 0; sectionIndex < sectionCount && next < layerTotal; ++sectionIndex) {
                // This single forward pass relies on sortedSections being ascending. It stops once
                // every kept layer is loaded, leaving the later sections unread.
                if (sectionIndex == sortedSections[next]) {
                    this.loadLayer(dataInputStream, order[next], imageSlots);
                    ++next;
                }
                else {
                    dataInputStream.skip(sectionLengths[sectionIndex]);
                }
            }
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
            // Marks the buffer for a full repaint on the next render, since its contents belong to
            // the previous map.
            this.needsRedraw = true;
        }
        catch (Exception ex2) {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (Exception ex3) {
            }
        }
        finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (Exception ex4) {
            }
        }
    }

    /**
     * Parses one layer section: a type byte and a second byte, then a body that depends on the
     * type. Exceptions are caught here, so a short section leaves the layer part-filled, and
     * loadMap carries on from wherever the stream stopped.
     */
    private void loadLayer(final DataInputStream dataInputStream, final int layer, final int[] imageSlots) {
        int pos = 0;
        try {
            this.layerInfo[0 * this.layerCount + layer] = (short) dataInputStream.readByte();
            this.layerInfo[1 * this.layerCount + layer] = (short) dataInputStream.readByte();
            switch (this.layerInfo[0 * this.layerCount + layer]) {
                case 2: {
                    // Type 2 (objects): a 16-bit object count, a byte kept in row 2, the attribute
                    // entries, then three 16-bit values per object.
                    final int objectCount = readUnsignedShort(dataInputStream);
                    final byte byte1 = dataInputStream.readByte();
                    this.layerInfo[2 * this.layerCount + layer] = byte1;
                    // Each object uses three ints: a value, another value, then the size/position
                    // index read by drawLayer at pos + 2.
                    int length = objectCount * 3;
                    this.tileData[layer] = new int[length];
                    this.loadTileAttrs(dataInputStream, layer, layer, imageSlots);
                    int object = 0;
                    while (pos < length) {
                        this.tileData[layer][pos++] = readUnsignedShort(dataInputStream);
                        this.tileData[layer][pos++] = readUnsignedShort(dataInputStream);
                        this.tileData[layer][pos++] = readUnsignedShort(dataInputStream);
                        // Objects whose entry flag is 2 keep their first value; for every other
                        // flag it is overwritten with -1.
                        switch (this.getTileFlagsSimple(layer, object)) {
                            case 2: {
                                break;
                            }
                            default: {
                                this.tileData[layer][pos - 3] = -1;
                                break;
                            }
                        }
                        ++object;
                    }
                    return;
                }
                case 3: {
                    // Type 3 (a plain grid with no attributes): the flag byte picks the cell
                    // width, with bit 0 for signed bytes, else bit 1 for 16-bit values, else
                    // 32-bit.
                    final byte flags = dataInputStream.readByte();
                    final int sizeIndex = readUnsignedShort(dataInputStream);
                    this.layerInfo[2 * this.layerCount + layer] = flags;
                    this.layerInfo[3 * this.layerCount + layer] = (short) sizeIndex;
                    // The cell count is the product of the layer's size pair, so (30, 20) gives
                    // 600 cells.
                    int cellCount = this.tileSizes[sizeIndex * this.coordStride] * this.tileSizes[sizeIndex * this.coordStride + 1];
                    this.tileData[layer] = new int[cellCount];
                    if ((flags & 0x1) != 0x0) {
                        for (int cell = 0; cell < cellCount; ++cell) {
                            // readByte is signed, so a stored 0xFF becomes -1, the empty-cell
                            // value.
                            this.tileData[layer][cell] = dataInputStream.readByte();
                        }
                    }
                    else if ((flags & 0x2) != 0x0) {
                        for (int cell = 0; cell < cellCount; ++cell) {
                            this.tileData[layer][cell] = readUnsignedShort(dataInputStream);
                        }
                    }
                    else {
                        // little-endian 32-bit cells
                        for (int cell = 0; cell < cellCount; ++cell) {
                            final int b0 = dataInputStream.read();
                            final int b1 = dataInputStream.read();
                            final int b2 = dataInputStream.read();
                            final int b3 = dataInputStream.read();
                            if ((b0 | b1 | b2 | b3) < 0) {
                                throw new EOFException();
                            }
                            this.tileData[layer][cell] = (b3 << 24) + (b2 << 16) + (b1 << 8) + (b0 << 0);
                        }
                    }
                    return;
                }
                // Type 1 (tile grid): the tile-size pair index, the layer-size pair index, the
                // attribute entries, then one 16-bit attribute entry index per cell.
                case 1: {
                    final int tileSizeIndex = readUnsignedShort(dataInputStream);
                    final int sizeIndex = readUnsignedShort(dataInputStream);
                    this.layerInfo[2 * this.layerCount + layer] = (short) tileSizeIndex;
                    this.layerInfo[3 * this.layerCount + layer] = (short) sizeIndex;
                    int cellCount = this.tileSizes[sizeIndex * this.coordStride] * this.tileSizes[sizeIndex * this.coordStride + 1];
                    this.tileData[layer] = new int[cellCount];
                    this.loadTileAttrs(dataInputStream, layer, layer, imageSlots);
                    for (int cell = 0; cell < cellCount; ++cell) {
                        // readUnsignedShort returns a signed short, so a stored 0xFFFF arrives as
                        // -1 and marks an empty cell.
                        this.tileData[layer][cell] = readUnsignedShort(dataInputStream);
                    }
                    return;
                }
                default: {
                    throw new IllegalArgumentException();
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Reads a 16-bit entry count, then for each entry a flag byte and its values, stored as four
     * shorts at entry * 4. loadLayer passes the same value for layer and attrLayer. Any exception
     * stops reading without being rethrown.
     */
    private void loadTileAttrs(final DataInputStream dataInputStream, final int layer, final int attrLayer, final int[] imageSlots) {
        try {
            final int entryCount = readUnsignedShort(dataInputStream);
            this.tileFlags[layer] = new byte[entryCount];
            this.tileAttrs[attrLayer] = new short[entryCount * 4];
            if (attrLayer == 4) {
                this.slotsA = new short[entryCount][2];
            }
            if (attrLayer == 3) {
                this.slotsB = new short[entryCount][2];
            }
            if (attrLayer == 5) {
                this.slotsC = new short[entryCount][2];
            }
            int pos = 0;
            for (int i = 0; i < entryCount; ++i) {
                this.tileFlags[layer][i] = dataInputStream.readByte();
                // Bit-0 entries store a transform byte, an image byte, a source-pair index and a
                // size-pair index, matching kinds 1 to 4 in lookupTileAttr.
                if ((this.tileFlags[layer][i] & 0x1) != 0x0) {
                    this.tileAttrs[attrLayer][pos++] = (short) dataInputStream.readByte();
                    this.tileAttrs[attrLayer][pos++] = (short) dataInputStream.readByte();
                    this.tileAttrs[attrLayer][pos++] = readUnsignedShort(dataInputStream);
                    this.tileAttrs[attrLayer][pos++] = readUnsignedShort(dataInputStream);
                }
                else {
                    // Other entries store a byte and a 16-bit value in the first two slots and
                    // leave the last two at 0.
                    this.tileAttrs[attrLayer][pos++] = (short) dataInputStream.readByte();
                    final int value = readUnsignedShort(dataInputStream);
                    this.tileAttrs[attrLayer][pos++] = (short) value;
                    // pos here is just past the value slot, entry * 4 + 2.
                    if (attrLayer == 4) {
                        this.slotsA[i][0] = (short) pos;
                        this.slotsA[i][1] = (short) value;
                    }
                    if (attrLayer == 3) {
                        this.slotsB[i][0] = (short) pos;
                        this.slotsB[i][1] = (short) value;
                    }
                    if (attrLayer == 5) {
                        this.slotsC[i][0] = (short) pos;
                        this.slotsC[i][1] = (short) value;
                    }
                    pos += 2;
                }
                // map the stored image index to the loaded image slot
                int image = imageSlots.length;
                // pos - 3 is the entry's second slot in both layouts: the image byte for bit-0
                // entries, the 16-bit value otherwise. A value from 0 to imageSlots.length - 1
                // becomes that file image's loaded index, so 2 becomes 1 if the png at file entry
                // 1 failed to decode; any other value stays.
                while (--image >= 0) {
                    if (this.tileAttrs[attrLayer][pos - 3] == image) {
                        this.tileAttrs[attrLayer][pos - 3] = (short) imageSlots[image];
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Reads a little-endian 16-bit value and returns it as a signed short: bytes 0x34 then 0x12
     * give 0x1234, and values from 0x8000 up come out negative.
     */
    private static short readUnsignedShort(final DataInputStream dataInputStream) throws IOException {
        final int low = dataInputStream.read() & 0xff;
        final int high = dataInputStream.read() & 0xff;
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (short)((high << 8) + low);
    }

    /**
     * Draws layer 0 through the offscreen buffer for view origin (viewX, viewY). loadMap has to
     * have run first, since the size pairs, cells and tile images are read on every call.
     */
    protected final void render(final Graphics graphics, final int viewX, final int viewY) {
        final int startCol = viewX / this.tileWidth;
        int endCol = startCol + this.viewportWidth / this.tileWidth + 1;
        final int startRow = viewY / this.tileHeight;
        int endRow = startRow + this.viewportHeight / this.tileHeight + 1;
        // Where the view's top-left corner and its far edge fall in the wrapping buffer; viewX 100
        // gives bufX 100 and bufEndX 340 % 272 = 68.
        final int bufX = viewX % this.bufferWidth;
        final int bufY = viewY % this.bufferHeight;
        final int bufEndX = (viewX + this.viewportWidth) % this.bufferWidth;
        final int bufEndY = (viewY + this.viewportHeight) % this.bufferHeight;
        // Clamped against layer 0's size pair: getLayerWidth limits the rows and getLayerHeight
        // the columns.
        if (endRow >= this.getLayerWidth(0)) {
            endRow = this.getLayerWidth(0) - 1;
        }
        if (endCol >= this.getLayerHeight(0)) {
            endCol = this.getLayerHeight(0) - 1;
        }
        if (this.needsRedraw) {
            // The background is filled first only when the map in pixels (tile-size pair times
            // cell count) is narrower than the buffer, or at least as wide but shorter, so areas
            // no tile reaches get the layer colour.
            if (this.tileSizes[this.layerInfo[2 * this.layerCount] * this.coordStride] * this.getLayerHeight(0) >= this.bufferWidth) {
                if (this.tileSizes[this.layerInfo[2 * this.layerCount] * this.coordStride + 1] * this.getLayerWidth(0) < this.bufferHeight) {
                    this.fillLayerBackground(this.offscreenGraphics, 0, 0, 0, this.bufferWidth, this.bufferHeight);
                }
            }
            else {
                this.fillLayerBackground(this.offscreenGraphics, 0, 0, 0, this.bufferWidth, this.bufferHeight);
            }
            this.needsRedraw = false;
            // All visible tiles are painted and the cached range is reset, so the scroll checks
            // below find nothing to add on this call.
            this.paintTileRange(this.offscreenGraphics, startCol, startRow, endCol, endRow);
            this.lastColumn = startCol;
            this.lastRow = startRow;
            this.cachedEndColumn = endCol;
            this.cachedEndRow = endRow;
        }
        // Columns are handled before rows, using the new row range, so a diagonal move paints the
        // new column strip in full before the new row strip.
        if (this.lastColumn != startCol) {
            int fromCol;
            int toCol;
            // Scrolling right paints only the columns past the cached end: moving from columns
            // 10–26 to 11–27 paints column 27, which lands at 27 * 16 % 272 = 160, the slot column
            // 10 used. Scrolling left paints from startCol to the old first column minus one.
            if (this.lastColumn < startCol) {
                fromCol = this.cachedEndColumn + 1;
                toCol = endCol;
            }
            else {
                fromCol = startCol;
                toCol = this.lastColumn - 1;
            }
            this.paintTileRange(this.offscreenGraphics, fromCol, startRow, toCol, endRow);
            this.lastColumn = startCol;
            this.cachedEndColumn = endCol;
        }
        // Rows are refreshed the same way, across the new column range.
        if (this.lastRow != startRow) {
            int fromRow;
            int toRow;
            if (this.lastRow < startRow) {
                fromRow = this.cachedEndRow + 1;
                toRow = endRow;
            }
            else {
                fromRow = startRow;
                toRow = this.lastRow - 1;
            }
            this.paintTileRange(this.offscreenGraphics, startCol, fromRow, endCol, toRow);
            this.lastRow = startRow;
            this.cachedEndRow = endRow;
        }
        // the offscreen buffer wraps around, so the view may need up to four pieces
        if (bufEndX > bufX) {
            if (bufEndY > bufY) {
                this.drawClippedImage(graphics, bufX, bufY, this.viewportWidth, this.viewportHeight, 0, 0);
            }
            else {
                // Only the vertical edge wraps: viewY 40 gives bufY 40 and bufEndY 8, so buffer
                // rows 40–351 fill the top 312 screen rows and rows 0–7 the last 8.
                this.drawClippedImage(graphics, bufX, bufY, this.viewportWidth, this.viewportHeight - bufEndY, 0, 0);
                this.drawClippedImage(graphics, bufX, 0, this.viewportWidth, bufEndY, 0, 0 + this.viewportHeight - bufEndY);
            }
        }
        else if (bufEndY > bufY) {
            // Only the horizontal edge wraps: with bufX 100 and bufEndX 68, buffer columns 100–271
            // fill screen x 0–171 and columns 0–67 fill x 172–239.
            this.drawClippedImage(graphics, bufX, bufY, this.viewportWidth - bufEndX, this.viewportHeight, 0, 0);
            this.drawClippedImage(graphics, 0, bufY, bufEndX, this.viewportHeight, this.viewportWidth - bufEndX, 0);
        }
        else {
            // Both edges wrap: four corner pieces are placed the same way, each axis split at
            // viewportWidth - bufEndX and viewportHeight - bufEndY.
            this.drawClippedImage(graphics, bufX, bufY, this.viewportWidth - bufEndX, this.viewportHeight - bufEndY, 0, 0);
            this.drawClippedImage(graphics, bufX, 0, this.viewportWidth - bufEndX, bufEndY, 0, 0 + this.viewportHeight - bufEndY);
            this.drawClippedImage(graphics, 0, bufY, bufEndX, this.viewportHeight - bufEndY, this.viewportWidth - bufEndX, 0);
            this.drawClippedImage(graphics, 0, 0, bufEndX, bufEndY, this.viewportWidth - bufEndX, 0 + this.viewportHeight - bufEndY);
        }
    }

    /**
     * Copies the width×height buffer rectangle at (srcX, srcY) to (x, y) by drawing the whole
     * buffer offset, leaving the clip set to the target rectangle.
     */
    private void drawClippedImage(final Graphics graphics, final int srcX, final int srcY, final int width, final int height, final int x, final int y) {
        // setClip is followed by clipRect so that drawImage only touches the target rectangle.
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(this.offscreen, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints layer 0 tiles for the inclusive column and row range into the buffer at wrapped
     * positions. Empty cells get the layer background, which covers older buffer contents there
     * only if the layer's fill flag is set.
     */
    private void paintTileRange(final Graphics graphics, final int startCol, final int startRow, final int endCol, final int endRow) {
        // The start wraps like a modulo, so row 25 starts at y = 400 % 352 = 48. Each step then
        // adds 16 and subtracts the buffer size on passing the edge, which lands exactly on 0
        // because 272 and 352 are multiples of 16.
        int y = startRow * this.tileHeight % this.bufferHeight;
        for (int row = startRow; row <= endRow; ++row) {
            int x = startCol * this.tileWidth % this.bufferWidth;
            for (int col = startCol; col <= endCol; ++col) {
                if (this.getLayerCell(0, row, col) != -1) {
                    final short srcPoint = this.getTileAttr(0, row, col, 3);
                    final short srcX = this.tileSizes[srcPoint * this.coordStride];
                    final short srcY = this.tileSizes[srcPoint * this.coordStride + 1];
                    switch (this.getTileAttr(0, row, col, 1)) {
                        case 0: {
                            drawImageRegion(graphics, this.tileImages[this.getTileAttr(0, row, col, 2)], srcX, srcY, this.tileWidth, this.tileHeight, 0, x, y);
                            break;
                        }
                        case 1: {
                            drawImageRegion(graphics, this.tileImages[this.getTileAttr(0, row, col, 2)], srcX, srcY, this.tileWidth, this.tileHeight, 1, x, y);
                            break;
                        }
                        case 2: {
                            drawImageRegion(graphics, this.tileImages[this.getTileAttr(0, row, col, 2)], srcX, srcY, this.tileWidth, this.tileHeight, 2, x, y);
                            break;
                        }
                    }
                }
                else {
                    this.fillLayerBackground(graphics, 0, x, y, this.tileWidth, this.tileHeight);
                }
                if ((x += this.tileWidth) >= this.bufferWidth) {
                    x -= this.bufferWidth;
                }
            }
            if ((y += this.tileHeight) >= this.bufferHeight) {
                y -= this.bufferHeight;
            }
        }
    }

    static {
        // Created once per class load; loadMap and releaseImages clear the table but never replace
        // it.
        TileMap.imageCache = new Hashtable();
    }
}
