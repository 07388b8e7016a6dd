package base;

/**
 * Holds mutable game session values and shared static layout defaults.
 */
public final class GameState {
    protected int startX = 114;
    protected int startY = 248;
    /**
     * curY starts from startX, not startY.
     */
    protected int curX = startX;
    protected int curY = startX;
    protected String text;
    protected static int cellSize = 10;
    protected static int frameDelay = 33;
    protected static int rowCount = 6;
    protected static int colCount = 4;
    /**
     * Defaults are copied when the class is initialised. Later changes to rowCount or colCount do
     * not update them.
     */
    protected static int defaultRows = GameState.rowCount;
    protected static int defaultCols = GameState.colCount;
    protected int spacing = GameState.colCount;
    protected boolean paused;
    protected static boolean debugMode;
    protected int maxLives = 3;
    /**
     * lives starts at maxLives, which is 3.
     */
    protected int lives = maxLives;
    protected int score;
    protected int level;
    protected int combo;
    protected int energy;
    protected int ammo;
    protected int coins;
    protected int timer;
    protected AnimPlayer player;
    protected AnimPlayer enemy;
    protected int stage;
    protected int kills;
    protected boolean gameOver;
    protected int[][][] grid;
    protected int offsetX;
    protected int offsetY;
}
