package base;

/**
 * The commands a story scene runs, one op number per method in this order (BattleMode reads them),
 * with the polls that the scene waits on until they answer true.
 */
public interface GameScreen {

    public abstract void clearTint();

    public abstract void loadDialog(String key);

    public abstract void clearTarget();

    public abstract void showTip(int tipId);

    public abstract boolean isMessageDone();

    /**
     * isFaceDone and isMoveDone take a unit id, -1 for the hero. countKeyPress takes a key code.
     */
    public abstract boolean isFaceDone(int unitIndex);

    public abstract void showFace(int unitIndex, int faceId, int duration);

    public abstract void playAnimation(int unitIndex, int animIndex, int direction, int count);

    public abstract void scrollCameraTo(int tileX, int tileY, int speed);

    public abstract void spawnRole(int id, int roleCode, String name);

    /**
     * Spawns a role as spawnRole does, places it on the given tile and starts the given animation.
     */
    public abstract void spawnRoleAt(int id, int roleCode, int tileX, int tileY, int animIndex, String name);

    public abstract boolean isFlashDone();

    public abstract void removeUnit(int unitIndex);

    public abstract void queueMove(int unitIndex, int tileX, int tileY, int timeout, int type);

    public abstract void expectKey(int keyCode, int presses);

    public abstract void placeUnit(int unitIndex, int tileX, int tileY);

    /**
     * Each dialog line is a speaker id and a text id.
     */
    public abstract void startDialog(int[][] dialogLines);

    public abstract void clearWeatherAndMoves();

    public abstract void setTint(int color);

    public abstract boolean isCameraIdle();

    public abstract boolean isShakeDone();


    public abstract boolean isDialogDone();

    public abstract boolean isMoveDone(int unitIndex);

    public abstract boolean countKeyPress(int keyCode);

    public abstract boolean isScrollTextDone();

    public abstract void setWeather(int type, int width, int height, int duration);

    public abstract void startFlash(int type, int color, int unused);

    public abstract void showScrollText(int textId, int x, int y, int nameId1, int nameId2, int mode, int duration);

    public abstract void showMessage(int textId, int duration, int delay);

    public abstract void centerCameraOn(int tileX, int tileY);

    public abstract void shakeScreen(int type);

    public abstract void setTarget(int unitIndex);

    public abstract void followUnit(int unitIndex);
}
