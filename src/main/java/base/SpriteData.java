package base;

/**
 * Plain holder for one script's event progress: its name, each entry's mode, each entry's progress
 * byte and the entry ids.
 */
public final class SpriteData {
	protected String name;
	protected byte[] modes;
	protected byte[] progress;
	protected short[] entryIds;
}
