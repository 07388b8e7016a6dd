package base;

/**
 * Plain holder for one sprite's name, pixel bytes, alpha bytes and frame indices.
 */
public final class SpriteData {
	protected String name;
	protected byte[] pixels;
	protected byte[] alpha;
	protected short[] frameIndices;
}
