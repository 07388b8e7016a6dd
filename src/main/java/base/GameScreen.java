package base;

/**
 * Rendering, input and state queries that a screen must provide to the game loop.
 */
public interface GameScreen {

    public abstract void update();

    public abstract void playSound(String clip);

    public abstract void stop();

    public abstract void setScore(int score);

    public abstract boolean isLoaded();

    /**
     * isKeyDown reports a held key. isKeyPressed and hasKey take a key code.
     */
    public abstract boolean isKeyDown(int key);

    public abstract void drawSprite(int x, int y, int id);

    public abstract void fillRect(int x, int y, int width, int height);

    public abstract void fillCircle(int x, int y, int r);

    public abstract void drawText(int x, int y, String text);

    /**
     * Draws a boxed message at the given rectangle in the given colour.
     */
    public abstract void drawTextBox(int x, int y, int width, int height, int color, String message);

    public abstract boolean isReady();

    /**
     * Sets the blend level for later drawing.
     */
    public abstract void setAlpha(int level);

    public abstract void drawImage(int x, int y, int width, int height, int id);

    public abstract void setPosition(int x, int y);

    public abstract void drawLine(int x, int y, int length);

    /**
     * The map is indexed as rows of tile ids.
     */
    public abstract void setMap(int[][] map);

    /**
     * reset returns the screen to its initial state. setLevel selects which level it shows.
     */
    public abstract void reset();

    public abstract void setLevel(int level);

    public abstract boolean isPaused();

    public abstract boolean isRunning();


    public abstract boolean isGameOver();

    public abstract boolean hasKey(int keyCode);

    public abstract boolean isKeyPressed(int keyCode);

    public abstract boolean isVisible();

    public abstract void drawRegion(int x, int y, int width, int height);

    public abstract void drawPixel(int x, int y, int color);

    /**
     * Copies a frame's source rectangle to the destination x, y.
     */
    public abstract void drawTile(int srcX, int srcY, int width, int height, int frame, int x, int y);

    public abstract void drawFrame(int x, int y, int frame);

    public abstract void moveTo(int targetX, int targetY);

    public abstract void setSpeed(int speed);

    public abstract void setVolume(int volume);

    public abstract void setLayer(int layer);
}
