/*
 * Holds one sprite's id, flip, alpha and pixel data with its index table and size.
 */
package base;

public final class SpriteData2 {
    protected short spriteId;
    protected byte flipMode;
    protected byte alpha;
    protected byte[] pixelData;
    protected short[] indexTable;
    protected int dataSize;
}
