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

    public abstract void scrollCameraTo(int tileX, int tileY, int speed);

    public abstract void drawText(int x, int y, String text);

    /**
     * Draws a boxed message at the given rectangle in the given colour.
     */
    public abstract void drawTextBox(int x, int y, int width, int height, int color, String message);

    public abstract boolean isFlashDone();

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

    public abstract boolean isCameraIdle();

    public abstract boolean isShakeDone();


    public abstract boolean isGameOver();

    public abstract boolean hasKey(int keyCode);

    public abstract boolean isKeyPressed(int keyCode);

    public abstract boolean isVisible();

    public abstract void setWeather(int type, int width, int height, int duration);

    public abstract void startFlash(int type, int color, int unused);

    /**
     * Copies a frame's source rectangle to the destination x, y.
     */
    public abstract void drawTile(int srcX, int srcY, int width, int height, int frame, int x, int y);

    public abstract void drawFrame(int x, int y, int frame);

    public abstract void centerCameraOn(int tileX, int tileY);

    public abstract void shakeScreen(int type);

    public abstract void setVolume(int volume);

    public abstract void followUnit(int unitIndex);
}
