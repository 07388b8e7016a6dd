package base;

/**
 * One actor on the map, the hero or an NPC: its position, walk, facing, command and animations.
 * The statics hold the body size and the hero's step lengths.
 */
public final class GameState {
    protected int startX = 114;
    protected int startY = 248;
    /**
     * The walk bounds start at startX.
     */
    protected int walkMinX = startX;
    protected int walkMaxX = startX;
    protected String name;
    protected static int actorWidth = 10;
    protected static int actorHeight = 33;
    protected static int runSpeed = 6;
    protected static int walkSpeed = 4;
    /**
     * Defaults are copied when the class is initialised. Later changes to runSpeed or walkSpeed do
     * not update them.
     */
    protected static int defaultRunSpeed = GameState.runSpeed;
    protected static int defaultWalkSpeed = GameState.walkSpeed;
    protected int speed = GameState.walkSpeed;
    protected boolean paused;
    protected static boolean debugMode;
    protected int direction = 3;
    /**
     * facing starts at direction, which is 3 (right).
     */
    protected int facing = direction;
    protected int id;
    protected int roleCode;
    protected int stepDirection;
    protected int stepDistance;
    protected int command;
    protected int coins;
    protected int timer;
    protected AnimPlayer player;
    protected AnimPlayer faceAnim;
    protected int savedSeq;
    protected int kills;
    protected boolean animLocked;
    protected int[][][] grid;
    protected int offsetX;
    protected int offsetY;
    /**
     * Ticks left on the face bubble before it is dropped; -1 keeps it. freezeTicks holds
     * the hero's frame and the enemies' hit effects still for a hit-stop.
     */
    protected int faceTimer;
    protected int freezeTicks;
    /**
     * Set by event scripts and story moves: the distances and step of a placed walk, whether the
     * current move is a special one, and the id the camera view was following, which savedViewport
     * keeps while a story plays.
     */
    protected int moveDx;
    protected int moveDy;
    protected int moveStep;
    protected boolean specialMove;
    protected int viewport;
    protected static int savedViewport;
    /**
     * Tile of an NPC; -1 until one is assigned.
     */
    protected int tileX;
    protected int tileY;
}
