/*
 * Holds a game object's placement, motion, health and animation state as package fields with no
 * behaviour; other code reads and writes them directly.
 */
package base;

public final class Entity {
    protected int posX;
    protected int posY;
    protected int width;
    protected int height;
    protected int speedX;
    protected int speedY;
    protected byte state;
    protected int hp;
    protected int maxHp;
    protected byte dir;
    protected byte animId;
    protected byte kind;
    protected boolean active;
    protected AnimPlayer anim;
}
