package base;

/**
 * Callback surface through which LevelData's event scripts test and drive the game: the
 * condition tests, the actions of passed conditions and the commands with their polls.
 */
public interface GameBridge {
	boolean isPreviousEvent(String name);

	boolean hasEntryProgress(int entryId, int type);

	boolean hasScriptProgress(String script, int entryId, int type);

	boolean matchesArea(int actorId, int x1, int y1, int x2, int y2);

	boolean hasItem(int itemId, int count);

	boolean isTalkedTo(int npcId);

	/**
	 * Drops the NPC the hero last talked to once that talk has ended.
	 */
	void clearTalk();

	boolean isChosen(int choiceId, int option);

	void clearChoice();

	boolean isAtFrame(int actorId, int seq, int frame);

	boolean hasQuestState(int questId, int state);

	boolean hasSkillLevel(int skillId, int level);

	boolean hasKills(int monsterId, int count);

	void clearKills(int monsterId);

	boolean isOwned(int amount);

	boolean hasValue(int type, int threshold);

	boolean rollChance(int percent);

	boolean isRunning();

	void pause();

	boolean isQuestUpdated(int questId);

	void resetQuestUpdated(int questId);

	void loadEvent(String name);

	void loadMap(String map, String caption, int tier);

	void setTextKey(String key);

	void spawnRole(int id, int roleCode, String name);

	/**
	 * Moves the monster on the given tile to a random free tile between the two corners.
	 */
	void placeAtRandom(int tileX, int tileY, int minX, int minY, int maxX, int maxY);

	void startWalk(int npcId, int fromX, int fromY, int toX, int toY, int speed);

	void setGrid(int npcId, int[][][] grid);

	void loadScene(String scene);

	/**
	 * Polled each frame: steps the scene and answers true once it is over.
	 */
	boolean isSceneOver();

	void playAnimation(int actorId, int animIndex, int direction, int count);

	void openSaveMenu();

	boolean isSaveMenuDone();

	void openShop(int npcId, String shopId, int tab);

	boolean isShopClosed();

	void showChoice(int choiceId, int[] textIds);

	boolean isChoiceDone();

	void onHover(int value);

	void clearSelection();

	void setCounter(int start, int end, int step);

	void setTooltip(int x, int y, int br_x, int br_y, int targetTag, String name);

	void setTable(int[][] tableData);

	boolean isEmpty();

	void setQuestState(int questId, int state);

	void addAmount(int row, int col, int cost);

	void subtractAmount(int reliefValue, int effectValue, int cost);

	boolean isLoaded();

	void addQuestStep(int questId, int type, int target, int required);

	void removeQuest(int questId);

	void onExit(int mapIndex);

	void changeItem(int itemId, int count);

	void addValue(int type, int amount);

	void startDelay(int flag, int length);

	boolean isDelayOver();

	void playRandomScene(String[] scenes);

	void setSaveSlot(int slot, int value);

	void onFocus(int value);

	void onBlur();

	void onPress(int value);

	boolean isCancelled();
}
