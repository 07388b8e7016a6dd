/*
 * One moving actor or skill effect on the battle layer: a kind code, the phase it is in and a
 * counter ticked each frame, a facing direction, a position with a drawing offset, a power and a
 * limit for its hits, the origin it was cast from, a horizontal speed with an acceleration and a
 * vertical speed, a pause in ticks, and the two animations drawn for it (the body and its spark).
 */
package base;

public final class Action {
	protected int kind;
	protected int phase;
	protected int counter;
	protected int direction;
	protected int posX;
	protected int posY;
	protected int offsetX;
	protected int offsetY;
	protected int power;
	protected int limit;
	protected int origin;
	protected int speedX;
	protected int accel;
	protected int speedY;
	protected int pauseTicks;
	protected AnimPlayer anim;
	protected AnimPlayer sparkAnim;

	public Action() {
	}
}
