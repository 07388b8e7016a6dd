package base;

/**
 * Callback surface the game core uses to query and drive the host screen; implementations decide
 * the meaning of each id, flag and state.
 */
public interface GameBridge {
	boolean isPreviousEvent(String id);

	boolean hasEntryProgress(int flagname, int flag);

	boolean hasScriptProgress(String range, int x, int y);

	boolean matchesArea(int x, int y, int w, int h, int code);

	boolean hasItem(int id, int flag);

	boolean isTalkedTo(int res);

	/**
	 * Implementations are expected to drop all held state when called.
	 */
	void clearTalk();

	boolean isChosen(int index, int value);

	void clearChoice();

	boolean isAtFrame(int bat_x, int bat_y, int type);

	boolean hasQuestState(int state, int value);

	boolean hasSkillLevel(int btn, int type);

	boolean hasKills(int row, int col);

	void clearKills(int value);

	boolean isOwned(int id);

	boolean hasValue(int id, int type);

	boolean rollChance(int depth);

	boolean isRunning();

	void pause();

	boolean isQuestUpdated(int state);

	void resetQuestUpdated(int index);

	void loadEvent(String text);

	void loadMap(String text, String icon, int state);

	void setTextKey(String src);

	void spawnRole(int index, int text, String label);

	/**
	 * Takes start and end corners, unlike fillRect, whose argument order is set by the
	 * implementation.
	 */
	void placeAtRandom(int sx, int sy, int ex, int ey, int color, int style);

	void startWalk(int i2, int i1, int i3, int i4, int color, int style);

	void setGrid(int unit, int[][][] maps);

	void loadScene(String scene);

	/**
	 * Query methods like this one let callers poll state without side effects on the bridge.
	 */
	boolean isSceneOver();

	void playAnimation(int index, int x, int y, int delay);

	void openSaveMenu();

	boolean isSaveMenuDone();

	void setText(int initValue, String maxValue, int minValue);

	boolean isOpen();

	void showChoice(int value, int[] values);

	boolean isChoiceDone();

	void onHover(int value);

	void clearSelection();

	void setCounter(int start, int end, int step);

	void setTooltip(int x, int y, int br_x, int br_y, int targetTag, String name);

	void setTable(int[][] tableData);

	boolean isEmpty();

	void setQuestState(int groupId, int styleIndex);

	void addAmount(int row, int col, int cost);

	void subtractAmount(int reliefValue, int effectValue, int cost);

	boolean isLoaded();

	void addQuestStep(int tag, int x, int y, int direction);

	void removeQuest(int order);

	void onExit(int mapIndex);

	void changeItem(int x, int y);

	void addValue(int fps, int rate);

	void startDelay(int style, int endFrame);

	boolean isDelayOver();

	void playRandomScene(String[] talkText);

	void setSaveSlot(int syncCount, int swapStyle);

	void onFocus(int value);

	void onBlur();

	void onPress(int value);

	boolean isCancelled();
}
