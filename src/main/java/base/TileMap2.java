/*
 * Parses a binary sprite description into shared point, cell and sprite-group tables, loads the
 * images it names, and draws one part of a group at a time. The constructor must run load before
 * loadImages, because the image list and the fromArchive flag come from the parse. Every other
 * table stores point indices, not coordinates, so each lookup goes through points. Images are
 * shared with every other instance through a static cache keyed by path. The draw path resolves a
 * group id through parent links, then clips and draws each cell of the part with the combined flip
 * bits.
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

public final class TileMap2
{
    /**
     * Shared by all instances and keyed by the same strings as imagePaths, including any separator
     * and colour suffix, so maps naming the same key share one Image.
     */
    private static Hashtable imageCache
            = new Hashtable ();
   
    /**
     * One entry per image record, prefixed with the spec's directory (empty for archive data) and
     * suffixed with .png; these strings double as cache keys.
     */
    private String[] imagePaths;
    
    /**
     * Flat x,y pairs. Point i sits at [i<<1] and [(i<<1)+1], so point 3 is read from points[6] and
     * points[7].
     */
    private short[] points;
    /**
     * Two point indices; the first gives the origin subtracted from part and frame positions
     * (getAnchor 1 and 2), the second is reached through getAnchor 3 and 4.
     */
    private short[] anchors;
    /**
     * Per cell entry, records of five shorts: flip bits, image index, source point index, size
     * point index and offset point index.
     */
    private short[][] cells;
    /**
     * Per cell entry, the largest right and bottom edges of its records, at [i<<1] and [(i<<1)+1].
     */
    private short[] cellBounds;
    /**
     * Per group: [0][0] holds flip bits, id and parent id; [1] holds parts as {flip bits, value,
     * position point index, cell entry}; [2] holds each part's frames as triples. Groups whose
     * parent is not -1 leave [1] and [2] null.
     */
    private short[][][][] sprites;
    
    /**
     * Parallel to imagePaths; a slot stays null when its image failed to load.
     */
    private Image[] images;
    
    /**
     * draw sets clipWidth and clipHeight once per call and clipX and clipY once per cell; nothing
     * else reads them.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    
    private boolean fromArchive;
    
    /**
     * Appended to a cache key, followed by a colour code, to mark an image that needs a palette
     * swap; loadImages later splits the key on it.
     */
    private String separator = "_o1x_";

    public TileMap2(String spec, boolean inArchive)
    {
        
        fromArchive = inArchive;
        
        load(spec);
        loadImages();
        // Resetting after the images load means a colorSwapId palette applies only to this
        // construction; later maps load plain images unless it is set again.
        GameCanvas.colorSwapId = 0;
    }
    
    /**
     * True only when the id exists and its parent chain ends at a group with no parent.
     */
    protected final boolean hasGroup(int spriteGroupIndex)
    {
        if (resolveIndex(spriteGroupIndex) != -1)
            return true;
        else return false;
    }
    
    /**
     * Empties the cache for every instance; later constructions load their images again.
     */
    protected static void clearCache()
    {
        imageCache.clear();
    }
    
    private void load(String spec)
    {
        DataInputStream dis = null;
        try
        {
            if (fromArchive)
            {
                dis = new DataInputStream(new ByteArrayInputStream(GameCanvas.imageArchive.getImage(spec)));
            }
            else
            {
                dis = new DataInputStream(GameUtils.openResource(spec));
            }
            
            // The first nine bytes are passed over unread.
            dis.skip(9);
            
            char[] sp = spec.toCharArray();
            
            int index = -1;
            // Finds the last slash, so resBase keeps it; for "maps/a.bin" resBase is "maps/", and
            // with no slash index stays -1, giving an empty prefix.
            for (int i = sp.length-1; i >= 0; i--)
            {
                if (sp[i] == '/')
                {
                    index = i;
                    break;
                }
            }
            String resBase = spec.substring(0, index + 1);
            // Archive images are looked up by bare name, so no directory prefix is used.
            if (fromArchive) resBase = "";
            
            // Load images data
            
            short imageCount = (short)dis.readUnsignedByte();
            imagePaths = new String[imageCount];
            
            for (int i = 0; i < imageCount; i++)
            {
                String imagePath = "";
                
                // The length counts characters; six bytes follow before the characters, each
                // stored as a two-byte little-endian unit.
                short stringLength = (short)dis.readUnsignedByte();
                
                dis.skip(6);
                
                for (int u = 0; u < stringLength; u++)
                    imagePath += (char)readShort(dis);
                
                imagePath = resBase + imagePath + ".png";
                imagePaths[i] = imagePath;
            }
            
            // Load points data
            
            points = new short[readShort(dis) << 1];
            
            // The count read is the number of points, doubled to hold x and y.
            for (int i = 0; i < points.length; i++)
                points[i] = readShort(dis);
            
            // Load anchors data
            
            anchors = new short[2];
                
            for (int i = 0; i < anchors.length; i++)
                anchors[i] = readShort(dis);
            
            // Load cells data
            
            cells = new short[readShort(dis)][];
            
            for (int i = 0; i < cells.length; i++)
            {
                // The record count is one unsigned byte, times five shorts per record.
                cells[i] = new short[(short)dis.readUnsignedByte() * 5];
                
                for (int u = 0; u < cells[i].length/5; u++)
                {
                    cells[i][u*5] = (short)dis.readUnsignedByte();
                    cells[i][u*5+1] = (short)dis.readUnsignedByte();
                    cells[i][u*5+2] = readShort(dis);
                    cells[i][u*5+3] = readShort(dis);
                    cells[i][u*5+4] = readShort(dis);
                }
            }
            
            // Generate cell bounds
            
            cellBounds = new short[cells.length << 1];
            
            // The maxima start at 0, so negative extents are clamped. Records at offset (5,0)
            // sized 10x8 and at (0,4) sized 12x6 give maxX = max(15,12) = 15 and maxY = max(8,10)
            // = 10.
            for (int i = 0; i < cells.length; i++)
            {
                short maxX = 0;
                short maxY = 0;
                
                for (int u = 0; u < getCellSize(i); u++)
                {
                    short cellX = getCellValue(i, u, (byte)7);
                    short cellY = getCellValue(i, u, (byte)8);
                    
                    short cellWidth = getCellValue(i, u, (byte)5);
                    short cellHeight = getCellValue(i, u, (byte)6);
                    
                    if (cellX + cellWidth > maxX) maxX = (short)(cellX + cellWidth);
                    if (cellY + cellHeight > maxY) maxY = (short)(cellY + cellHeight);
                }
                
                cellBounds[i << 1] = maxX;
                cellBounds[(i << 1)+1] = maxY;
            }
            
            // Generate sprite triads
            
            sprites = new short[readShort(dis)][3][][];
            
            // Each group header is one byte of flip bits, a short id and a short parent id.
            for (int i = 0; i < sprites.length; i++)
            {
                sprites[i][0] = new short[1][3];
                
                sprites[i][0][0][0] = (short)dis.readUnsignedByte();
                sprites[i][0][0][1] = readShort(dis);
                sprites[i][0][0][2] = readShort(dis);
                
                // The part count is read for every group, but parts follow only when the parent is
                // -1; a child group's data ends here.
                short partCount = readShort(dis);
                
                if (sprites[i][0][0][2] == -1)
                {
                    sprites[i][1] = new short[partCount][4];
                    sprites[i][2] = new short[partCount][];
                    
                    for (int u = 0; u < sprites[i][1].length; u++)
                    {
                        // Sprite triad part basic data
                        
                        sprites[i][1][u][0] = (short)dis.readUnsignedByte();
                        sprites[i][1][u][1] = (short)dis.readUnsignedByte();
                        
                        // The frame-count byte lies between the two part bytes and the two part
                        // shorts, so it must be read at this point in the sequence.
                        sprites[i][2][u] = new short[(short)dis.readUnsignedByte() * 3];
                        
                        sprites[i][1][u][2] = readShort(dis);
                        sprites[i][1][u][3] = readShort(dis);
                        
                        // Sprite triad part cell data
                        
                        for (int q = 0; q < sprites[i][2][u].length/3; q++)
                        {
                            // Each frame is one byte followed by two point indices.
                            sprites[i][2][u][q*3] = (short)dis.readUnsignedByte();
                            sprites[i][2][u][q*3+1] = readShort(dis);
                            sprites[i][2][u][q*3+2] = readShort(dis);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // A missing, truncated or unreadable file fails the construction rather than leave
            // the map half loaded.
            throw new IllegalArgumentException(spec + ": " + ex);
        }
        finally
        {
            // A missing plain resource is a stream around null, whose close throws too.
            try
            {
                // Any close failure is ignored, since the data is already parsed or the error
                // already thrown.
                if (dis != null) dis.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Counts the parts of the root group the id resolves to; -1 means the id is unknown.
     */
    protected final short getPartCount(int spriteGroupIndex)
    {
        int index;
        if ((index = resolveIndex(spriteGroupIndex)) == -1)
            return -1;
        
        return getGroupValue(index, (byte)4);
    }
    
    /**
     * which selects: 1 the frame's first value, 2 and 3 its first point minus the anchor, 4 and 5
     * its second point as stored. frameIndex must be below getFrameCount, since it is not checked.
     */
    protected final short getCoord(int spriteGroupIndex, int partIndex, int frameIndex, byte which)
    {
        int index;
        if ((index = resolveIndex(spriteGroupIndex)) == -1)
            return -1;
        
        // -1 here covers both a part index out of range and a part with no cell entry.
        if (getPartValue(index, partIndex, (byte)5) == -1)
            return -1;
        
        switch (which)
        {
            case 1:
                return sprites[index][2][partIndex][frameIndex*3];
            case 2:
                return (short)(points[sprites[index][2][partIndex][frameIndex*3+1]<<1] - getAnchor((byte)1));
            case 3:
                return (short)(points[(sprites[index][2][partIndex][frameIndex*3+1]<<1)+1] - getAnchor((byte)2));
            case 4:
                return points[sprites[index][2][partIndex][frameIndex*3+2]<<1];
            case 5:
                return points[(sprites[index][2][partIndex][frameIndex*3+2]<<1)+1];
        }
        
        return -1;
    }
    
    protected final short getFrameCount(int spriteGroupIndex, int partIndex)
    {
        int index;
        if ((index = resolveIndex(spriteGroupIndex)) == -1)
            return -1;
        
        if (getPartValue(index, partIndex, (byte)5) == -1)
            return -1;
        
        return (short)(sprites[index][2][partIndex].length / 3);
    }
    
    /**
     * which selects: 1 and 2 the part position minus the anchor, 3 and 4 the bounds of the part's
     * cell entry (-1 when it has none), 5 the part's second byte.
     */
    protected final short getAttribute(int spriteGroupIndex, int partIndex, byte which)
    {
        int index;        
        
        if ((index = resolveIndex(spriteGroupIndex)) == -1)
            return -1;
        
        short group = getPartValue(index, partIndex, (byte)5);
        
        switch (which)
        {
            case 1:
                return (short)(getPartValue(index, partIndex, (byte)3) - getAnchor((byte)1));
            case 2:
                return (short)(getPartValue(index, partIndex, (byte)4) - getAnchor((byte)2));
            case 3:
                if (group != -1)
                    return cellBounds[group<<1];
                break;
            case 4:
                if (group != -1)
                    return cellBounds[(group<<1)+1];
                break;
            case 5:
                return getPartValue(index, partIndex, (byte)2);
        }
        
        return -1;
    }

    /**
     * x,y place the group's anchor on screen; offX and offY shift the clip origin and offW and
     * offH widen it.
     */
    protected final void draw(Graphics g, int x, int y, int spriteGroupIndex, int partIndex, int offX, int offY, int offW, int offH)
    {
        int index;
        
        if ((index = resolveIndex(spriteGroupIndex)) == -1)
            return;
        
        if (getPartValue(index, partIndex, (byte)5) == -1)
            return;
        
        // Flip bits come from the group named directly, not from the resolved root, so a child
        // group's own flips apply to its parent's parts. findGroup succeeds here because
        // resolveIndex already found this id.
        int attr = getGroupValue(findGroup(spriteGroupIndex), (byte)1);
        
        int partAttr = getPartValue(index, partIndex, (byte)1);
        int cellEntry = getPartValue(index, partIndex, (byte)5);
        
        int px = getAnchor((byte)1);
        int py = getAnchor((byte)2);
        
        // The part's cell bounds serve both as clip size and as the width and height for
        // mirroring.
        int pW = getAttribute(spriteGroupIndex, partIndex, (byte)3);
        int pH = getAttribute(spriteGroupIndex, partIndex, (byte)4);
        
        clipWidth = pW + offW;
        clipHeight = pH + offH;
        
        int size = getCellSize(cellEntry);
        
        for (int i = 0; i < size; i++)
        {
            int destX, destY;
            
            int dX = getPartValue(index, partIndex, (byte)3);
            int dY = getPartValue(index, partIndex, (byte)4);
            
            int cellX = getCellValue(cellEntry, i, (byte)7);
            int cellY = getCellValue(cellEntry, i, (byte)8);
            
            int srcX = getCellValue(cellEntry, i, (byte)3);
            int srcY = getCellValue(cellEntry, i, (byte)4);
            
            int cellWidth = getCellValue(cellEntry, i, (byte)5);
            int cellHeight = getCellValue(cellEntry, i, (byte)6);
            
            int cellFlip = getCellValue(cellEntry, i, (byte)1);
            
            int imageIndex = getCellValue(cellEntry, i, (byte)2);
            
            Image image = images[imageIndex];
            
            // Clip origin is the part's top-left on screen plus the offset; x=100, px=10, dX=30
            // gives 120+offX.
            clipX = (x - (px - dX)) + offX;
            clipY = y - (py - dY) + offY;
            
            // The XOR of the group and part flip bits picks the mirroring. Bit 0 mirrors
            // horizontally, so a cell at offset cellX with width cellWidth lands at
            // pW - cellX - cellWidth. For example, pW=40, cellX=5, cellWidth=10 gives 25. Bit 1 does
            // the same vertically. Any higher bit leaves the destination at 0,0.
            switch (attr^partAttr)
            {
                case 0:
                    destX = (x - (px - dX)) + cellX;
                    destY = (y - (py - dY)) + cellY;
                    break;
                case 1:
                    destX = (x - (px - dX)) + (pW - cellX - cellWidth);
                    destY = (y - (py - dY)) + cellY;
                    break;
                case 2:
                    destX = (x - (px - dX)) + cellX;
                    destY = (y - (py - dY)) + (pH - cellY - cellHeight);
                    break;
                case 3:
                    destX = (x - (px - dX)) + (pW - cellX - cellWidth);
                    destY = (y - (py - dY)) + (pH - cellY - cellHeight);
                    break;
                default:
                    destX = 0;
                    destY = 0;
                    break;
            }
            
            // Only values 0 to 3 are drawn: 1 mirrors horizontally, 2 uses TRANS_MIRROR_ROT180,
            // which flips vertically, and 3 rotates 180 degrees, flipping both ways. Any other
            // value draws nothing.
            int transform = attr^partAttr^cellFlip;
            
            // The fields hold the part's clip rectangle, widened by offW/offH. The locals declared
            // next shadow them, so the fields must be named through this. The clip is set as the
            // intersection of that rectangle and the cell. A cell whose image failed to load, which
            // loadImages reports, is skipped.
            if (image != null && GameUtils.rectsOverlap(clipX, this.clipY, clipWidth, clipHeight, destX, destY, cellWidth, cellHeight))
            {
                int clipX = Math.max(destX, this.clipX);
                int clipY = Math.max(destY, this.clipY);

                // destX=110, cellWidth=20, clipX=120, clipWidth=40 gives a clip at 120 with width
                // min(130,160)-120 = 10. g keeps the last cell's clip after the call.
                g.setClip(clipX, clipY, (Math.min(destX+cellWidth, this.clipX+this.clipWidth) - clipX),
                        (Math.min(destY+cellHeight, this.clipY+this.clipHeight) - clipY));
                
                switch (transform)
                {
                    case 0:
                        g.drawRegion(image, srcX, srcY, cellWidth, cellHeight, Sprite.TRANS_NONE, destX, destY, Graphics.LEFT|Graphics.TOP);
                        break;
                    case 1:
                        g.drawRegion(image, srcX, srcY, cellWidth, cellHeight, Sprite.TRANS_MIRROR, destX, destY, Graphics.LEFT|Graphics.TOP);
                        break;
                    case 2:
                        g.drawRegion(image, srcX, srcY, cellWidth, cellHeight, Sprite.TRANS_MIRROR_ROT180, destX, destY, Graphics.LEFT|Graphics.TOP);
                        break;
                    case 3:
                        g.drawRegion(image, srcX, srcY, cellWidth, cellHeight, Sprite.TRANS_ROT180, destX, destY, Graphics.LEFT|Graphics.TOP);
                        break;
                }
            }
        }
    }
    
    /**
     * Builds cache keys, loads missing ones into the cache, then fills images from the cache by
     * key.
     */
    private void loadImages()
    {
        String[] originalPaths = null;
        
        if (GameCanvas.colorSwapActive)
        {
            originalPaths = new String[imagePaths.length];
            
            System.arraycopy(imagePaths, 0, originalPaths, 0, imagePaths.length);
            
            for (int i = 0; i < imagePaths.length; i++)
            {
                // baseName is the lower-cased text after the last (char)47 in the path, compared
                // case-insensitively with each table name plus .png; each matching row appends the
                // separator and its code.
                String baseName = imagePaths[i].substring(imagePaths[i].lastIndexOf((char)47)+1,
                        imagePaths[i].length()).toLowerCase();

                for (int u = 0; u < GameCanvas.colorTable.length; u++)
                {
                    if (baseName.equals((GameCanvas.colorTable[u][0] + ".png").toLowerCase()))
                        imagePaths[i] += separator + GameCanvas.colorTable[u][1];
                }
            }
        }
        
        // An existing key is reused without reloading, whatever palette it was loaded with.
        for (int i = 0; i < imagePaths.length; i++)
        {
            if (!imageCache.containsKey(imagePaths[i]))
            {
                try
                {
                    Image image;

                    if (GameCanvas.colorSwapActive)
                    {
                        int pos = imagePaths[i].indexOf(separator);

                        if (pos != -1)
                        {
                            // The file is read from the unsuffixed path; the suffix exists only in
                            // the cache key.
                            PngImage img = new PngImage(originalPaths[i], (byte)1);

                            // The colour code is taken back out of the key, and the extras of
                            // every table row with that code are written into the palette.
                            String colorCode = imagePaths[i].substring(pos + separator.length(),
                                    imagePaths[i].length());

                            for (int u = 0; u < GameCanvas.colorTable.length; u++)
                            {
                                if (GameCanvas.colorTable[u][1].equals(colorCode))
                                    img.writePalette(GameCanvas.colorExtras[u]);
                            }

                            image = img.getImage();
                        }
                        else
                        {
                            // A key without the separator matched no table row and is loaded as a
                            // plain image.
                            if (fromArchive)
                            {
                                byte[] data = GameCanvas.imageArchive.getImage(originalPaths[i]);
                                image = Image.createImage(data, 0, data.length);
                            }
                            else
                                image = GameUtils.loadImage(originalPaths[i]);
                        }
                    }
                    else
                    {
                        // The colorRow palette is cached under the plain path, so later maps
                        // naming that path get the swapped image until unload or clearCache
                        // removes it.
                        if (GameCanvas.colorSwapId > 0)
                        {
                            PngImage img = new PngImage(imagePaths[i], (byte)1);
                            img.writePalette(GameCanvas.colorRow);
                            image = img.getImage();
                        }
                        else
                        {
                            if (fromArchive)
                            {
                                byte[] data = GameCanvas.imageArchive.getImage(imagePaths[i]);
                                image = Image.createImage(data, 0, data.length);
                            }
                            else
                                image = GameUtils.loadImage(imagePaths[i]);
                        }
                    }
                    
                    imageCache.put(imagePaths[i], image);
                }
                catch (Exception ex)
                {
                    // A failed image is reported with its path and left out of the cache, so its
                    // images slot stays null and draw skips its cells.
                    System.out.println("\u64CD" + "," +
                            "\u6CA1\u8FD9\u5F20\u56FE\u7247 : " + imagePaths[i]);
                }
            }
        }
        
        images = new Image[imagePaths.length];
        
        for (int i = 0; i < imagePaths.length; i++)
        {
            if (imageCache.containsKey(imagePaths[i]))
                images[i] = (Image)imageCache.get(imagePaths[i]);
        }
    }
    
    /**
     * Removes this map's keys from the shared cache; the Image objects in images stay referenced
     * by this instance.
     */
    protected final void unload()
    {
        for (int i = 0; i < imagePaths.length; i++)
            imageCache.remove(imagePaths[i]);
    }
    
    /**
     * 1 and 2 are x and y of the first anchor point, 3 and 4 of the second; any other value gives
     * -1.
     */
    private short getAnchor(byte which)
    {
        switch (which)
        {
            case 1:
                return points[anchors[0] << 1];
            case 2:
                return points[(anchors[0] << 1) + 1];
            case 3:
                return points[anchors[1] << 1];
            case 4:
                return points[(anchors[1] << 1) + 1];
        }
        
        return -1;
    }
    
    /**
     * spriteGroupIndex is an array position, not an id, and must name a root group, since child
     * groups have no part table. which selects 1 flip bits, 2 the second byte, 3 and 4 the
     * position point, 5 the cell entry.
     */
    private short getPartValue(int spriteGroupIndex, int partIndex, byte which)
    {
        if (partIndex < 0 || partIndex >= sprites[spriteGroupIndex][1].length)
            return -1;
        
        switch (which)
        {
            case 1:
                return sprites[spriteGroupIndex][1][partIndex][0];
            case 2:
                return sprites[spriteGroupIndex][1][partIndex][1];
            case 3:
                return points[sprites[spriteGroupIndex][1][partIndex][2]<<1];
            case 4:
                return points[(sprites[spriteGroupIndex][1][partIndex][2]<<1)+1];
            case 5:
                return sprites[spriteGroupIndex][1][partIndex][3];
        }
        
        return -1;
    }
    
    /**
     * Takes an array position; 4 reads the part count and needs a root group.
     */
    private short getGroupValue(int spriteGroupIndex, byte which)
    {
        switch (which)
        {
            case 1:
                return sprites[spriteGroupIndex][0][0][0];
            case 2:
                return sprites[spriteGroupIndex][0][0][1];
            case 3:
                return sprites[spriteGroupIndex][0][0][2];
            case 4:
                return (short)sprites[spriteGroupIndex][1].length;
        }
        
        return -1;
    }
        
    /**
     * partIndex is the record within the cell entry and is not range-checked. which selects 1 flip
     * bits, 2 image index, 3 and 4 source, 5 and 6 size, 7 and 8 offset.
     */
    private short getCellValue(int cellIndex, int partIndex, byte which)
    {
        switch (which)
        {
            case 1:
                return cells[cellIndex][partIndex*5];
            case 2:
                return cells[cellIndex][partIndex*5+1];
            case 3:
                return points[cells[cellIndex][partIndex*5+2]<<1];
            case 4:
                return points[(cells[cellIndex][partIndex*5+2]<<1)+1];
            case 5:
                return points[cells[cellIndex][partIndex*5+3]<<1];
            case 6:
                return points[(cells[cellIndex][partIndex*5+3]<<1)+1];
            case 7:
                return points[cells[cellIndex][partIndex*5+4]<<1];
            case 8:
                return points[(cells[cellIndex][partIndex*5+4]<<1)+1];
        }
        
        return -1;
    }
    
    /**
     * -1 for an out-of-range entry, so a part with no cell entry draws nothing.
     */
    private short getCellSize(int cellIndex)
    {
        if (cellIndex >= cells.length || cellIndex < 0)
            return -1;
        
        return (short)(cells[cellIndex].length / 5);
    }
            
    // Follows the group's parent links until a group without a parent is reached
    private int resolveIndex(int spriteGroupIndex)
    {
        // Returns the root's array position, or -1 when any id on the chain is missing; the parent
        // links must end at a parent of -1 for the loop to stop.
        int index, nextIndex = spriteGroupIndex;
        while ((index = findGroup(nextIndex)) != -1)
        {
            if ((nextIndex = getGroupValue(index, (byte)3)) == -1)
                return index;
        }
        
        return -1;
    }
            
    /**
     * Binary search by id, so groups must be stored in ascending id order; returns the array
     * position or -1.
     */
    private int findGroup(int spriteGroupIndex)
    {
        int low = 0;
        int high = (short)sprites.length - 1;
        
        while (low <= high)
        {
            // + binds tighter than >>, so this is (low+high)>>1; low 0 and high 4 give mid 2.
            int mid = low + high >> 1;
            
            short midVal = getGroupValue(mid, (byte)2);
            
            if (spriteGroupIndex < midVal)
                high = mid - 1;
            else if (spriteGroupIndex > midVal)
                low = mid + 1;
            else
                return mid;
        }
        
        return -1;
    }

    /**
     * Reads two bytes low byte first: 0x34 then 0x12 gives 0x1234. The cast makes 0xFF,0xFF into
     * -1, the value used for "no parent" and "no cell entry".
     */
    private static short readShort(DataInputStream dis) throws IOException
    {
        int b1 = dis.read();
        int b2 = dis.read();
        
        // Reading both bytes before checking means either one missing ends the parse with
        // EOFException, which load() then reports by failing the construction.
        if (b1 == -1 || b2 == -1)
            throw new EOFException();
        
        return (short) ((b2 << 8) | b1);
    }
}
