/*
 * One trap on the battle layer, drawn and hit-tested by the canvas each frame: its animation and
 * position, the hits it has left, its id, the accuracy, attack and element of its hits, and the
 * start point, step counters and horizontal step of a falling trap; removeOnHit drops it after a
 * hit.
 */
package base;

public final class Trap {
	protected AnimPlayer sprite;
	protected int x;
	protected int y;
	protected int hitsLeft;
	protected int id;
	protected int accuracy;
	protected int attack;
	protected int element;
	protected int originX;
	protected int originY;
	protected int step;
	protected int stepX;
	protected int fallStep;
	protected boolean removeOnHit;
}
