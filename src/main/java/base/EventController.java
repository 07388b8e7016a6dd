package base;

public final class EventController implements GameBridge
{
	private GameCanvas game;				// MainScreen 引用
	protected boolean active;
	protected String previousEventName;				// 上个事件名称
	protected String eventName;					// 当前事件名称
	// 文件 路径，包括 名称
	protected String eventPath;
	
	// 与 NPC 的 对话 是否 已 结束
	protected boolean talkDone;
		
	protected int talkTargetId = -1;			// 对话 中 的 NPC id
	
	// 选分支事件 相关
	private int choiceId = Integer.MIN_VALUE;
	private boolean choiceFinished;
	/** 当前 选择索引 */
	private int choiceIndex;
	/** 选分支项 */
	private String[] choiceLabels = new String[3];
	/** 选分支框 的 y坐标 */
	private int textY;
	
	private boolean inputLocked;
	
	protected String textKey;		// 文本 资源 键
	// 任务 状态
	protected QuestState questLog;
	// 击杀 计数 列表：{怪物 id, 数量}
	protected ObjectList killCounts = new ObjectList();
	
	/** 延时  */
	protected int delayTicks;
	/** 延时 进行中  */
	protected boolean delayActive;
	
	/** 随机事件 选中了 空分支 */
	private boolean noCandidate;
	
	// 存档菜单 阶段
	protected int phase;
	private int menuCursor;
	protected boolean saveMenuDone;
	private boolean slotListShown;
	private String[] messages = {"是否存储记录?"
			, "1 是"
			, "2 否"
			, "1. 保存进度"
			, "2. 空间传送"
			, "之前记录将被覆盖"};
	protected static byte saveSlot = 3;
	
	public EventController(GameCanvas game)
	{
		this.game = game;
		questLog = new QuestState(game);
	}
	
	// ========= GameBridge 实现
	
	// ---------- 对白 ----------
	/**
		显示 对白文本
	*/
	public final void loadEvent(String text)
	{	
		game.clearKeys();
		// The first two characters of text must be digits. The value minus one is the bar colour
		// index, so "03..." gives 2. A shorter or non-numeric text throws.
		game.bag.locationId = Integer.parseInt(text.substring(0, 2)) - 1;
		
		if (game.state != 27)
			game.setMode(1);
		
		// previousEventName keeps the name before this call, which isPreviousEvent compares against.
		previousEventName = eventName;
		eventName = text;
		eventPath = new StringBuffer("/event/").append(eventName).toString();
		inputLocked = false;
	}
	
	// ---------- 剧情 ----------
	
	/**
		开启 剧情
	*/
	public final void loadScene(final String scenePath)
	{
		game.clearKeys();
		
		noCandidate = false;
		game.resetCombo(true);
		game.clearActionQueue(true);
		
		if (game.stageMode > 0)
			GameCanvas.hero.player.play(0);
		else
			GameCanvas.hero.player.play(1);
		
		// 装载剧情 脚本
		game.storyPlayer.loadScene("/story/" + scenePath);
		// State 19 is story playback. matchesArea returns false while in it, and the dialog/menu
		// exits skip dispatchCommand when in it.
		game.state = 19;
		GameState.savedViewport = GameCanvas.hero.viewport;
		game.letterboxHeight = 0;
	}
	
	protected final void endStoryPlayback()
	{
		// The viewport is put back from GameState.savedViewport, which loadScene saved. Calling this
		// without a preceding loadScene restores whatever savedViewport holds.
		game.state = 8;
		game.dialogBox.endScene();
		GameCanvas.hero.viewport = GameState.savedViewport;
			
		// 把原地图的敌人 回到原来位置
		for (int i = 0; i < game.enemies.count(); ++i)
		{
			GameSettings e = (GameSettings) game.enemies.getItem(i);
			e.posX = e.homeX;
			e.posY = e.homeY;
		}
			
		clearSelection();
		for (int i = 0; i < game.npcs.count(); ++i)
		{
			GameState m = (GameState) game.npcs.getItem(i);
			if (m.roleCode == -1)
			{
				game.stanceTicks = 0;
				game.updateTimers();
			}
			else if (m.command == 1)
			{
				m.command = 7;
				m.timer = GameCanvas.ONE_SECOND;
			}
		}
			
		game.clearKeys();
	}
	
	public final boolean isSceneOver()
	{
		// An empty random branch counts as "finished" right away, so the caller moves on without
		// ending a story.
		if (noCandidate)
			return true;
		// 剧情脚本播放完毕
		if (game.storyPlayer.isFinished())
		{
			endStoryPlayback();
			return true;
		}
		game.storyPlayer.tick();
		// 剧情脚本播放中
		return false;
	}
	
	// ---------- 对象（Hero）----------
	public final void spawnRole(int id, int roleCode, String name)
	{
		game.spawnRole(id, roleCode, name);
	}
	
	public final void playAnimation(int actorId, int animIndex, int direction, int count)
	{
		if (actorId != -1)
		{
			GameState npc = game.findNpc(actorId, false);
			npc.animLocked = true;
		}
		game.applyAnimation(actorId, animIndex, direction, count, false);
	}
	
	public final void onHover(int npcId)
	{
		game.dialogBox.removeUnit(npcId);
	}
	
	public final boolean isPreviousEvent(String name)
	{
		// Two nulls count as a match. Otherwise a null previous name never matches.
		if (name == null && previousEventName == null)
			return true;
		else if (previousEventName != null && previousEventName.equals(name))
		{
			return true;
		}
		return false;
	}
	
	public final void loadMap(String map, String caption, int tier)
	{
		game.viewport.loadMap(map);
		game.stageMode = tier;
		game.caption = caption;
		game.bag.reset();
	}
	
	/** 事件结束 */
	public final void clearTalk()
	{
		if (talkDone)
		{
			talkDone = false;
			talkTargetId = -1;
		}
	}
	
	public final boolean hasItem(int itemId, int count)
	{
		ObjectList bag = game.selectItemList((short)itemId);
		for (int i = 0; i < bag.count(); ++i)
		{
			short[] value = (short[]) bag.getItem(i);
			// Matching entries are summed: count is lowered by each stack's durability until one stack
			// covers the rest. count == -1 instead checks the flag in slot 25 of the first match.
			if (value[0] == itemId)
			{
				if (count == -1)
				{
					// 包中 特殊物品 有无
					if (value[25] == 1)
						return true;
					else
						return false;
				}
				if (value[GameCanvas.DURABILITY_INDEX] >= count)
					return true;
				else
					count -= value[GameCanvas.DURABILITY_INDEX];
			}
		}
		return false;
	}
	
	/**
		seq 
		frame 
	*/
	public final boolean isAtFrame(int actorId, int seq, int frame)
	{
		GameState npc = game.findNpc(actorId, false);
		if (npc != null && npc.player.getSeqId() == seq && npc.player.getFrameIndex() == frame)
			return true;
		else
			return false;
	}
	
	/**
		判断 区域 范围 内 有无对应怪/NPC
		@return true 怪等在此范围内；false 区域内无对应  怪
	*/
	public final boolean matchesArea(int actorId, int x1, int y1, int x2, int y2)
	{
		if (game.state == 19)
			return false;
		boolean inRect = false;
		x1 = GameUtils.tileToPixel(x1);
		y1 = GameUtils.tileToWorld(y1);
		x2 = GameUtils.tileToPixel(x2);
		y2 = GameUtils.tileToWorld(y2);
		
		GameState npc = game.findNpc(actorId, false);
		if (npc != null)
		{
			// The actor's box is 28x16, placed above and centred on its position. The area is
			// given as corners, so width and height are passed as x2-x1 and y2-y1 after scaling.
			inRect = GameUtils.rectsOverlap(npc.startX - 14, npc.startY - 16, 28, 16, x1, y1, x2 - x1, y2 - y1);
			if (inRect)
			{
				// When the hero enters the area, only the first queued action of type 7 is
				// removed, and the level is reset.
				for (int i = 0; i < game.actionQueue.count(); ++i)
				{
					Action action = (Action) game.actionQueue.getItem(i);
					if (action.kind == 7)
					{
						game.resetLevel();
						game.removeAction(action, i);
						break;
					}
				}
			}
		}
		else
		{
			GameSettings monster;
			if ((monster = game.findMonster(actorId, false)) != null)
				inRect = GameUtils.rectsOverlap(monster.homeX - 14, monster.homeY - 16, 28, 16, x1, y1, x2 - x1, y2 - y1);
		}
		return inRect;
	}
	
	public final boolean isTalkedTo(int npcId)
	{
		if (inputLocked)
			return false;
		// A selection only counts while no two-option box holds input, and only for the selected
		// index.
		if (npcId == talkTargetId)
		{
			return talkDone;
		}
		return false;
	}
	
	// ---------- 标志 ----------
	public final boolean hasEntryProgress(int entryId, int type)
	{
		return game.eventScript.matchesState(entryId, type);
	}
	
	/**
		检查 某 标志 某范围 属性 是否合法
	*/
	public final boolean hasScriptProgress(String script, int entryId, int type)
	{
		return game.eventScript.checkStored(script, entryId, type);
	}
	
	// ---------- 状态 ----------
	/**
		显示 二选一 分支框
		@param attrs 文本 索引：0 提示，1、2 选项
	*/
	public final void showChoice(int choiceId, int[] textIds)
	{
		game.clearKeys();
		// inputLocked stays set until isChosen reads the result, so isTalkedTo reports false
		// meanwhile.
		inputLocked = true;
		game.state = 22;
		this.choiceId = choiceId;
		choiceIndex = 1;
		choiceFinished = false;
		
		DialogBox.boxWidth = 200;	// 宽
		
		// 选顶项1	
		game.textView.loadTextEntry(textKey, 3, String.valueOf(textIds[1]));
		// Every call to setText overwrites the textView text. The two options are copied out
		// first, and the prompt is set last so it is the text that gets laid out and painted.
		choiceLabels[0] = new StringBuffer("1. ").append(String.valueOf(game.textView.getText())).toString();
		
		// 选顶项2	
		game.textView.loadTextEntry(textKey, 3, String.valueOf(textIds[2]));
		choiceLabels[1] = new StringBuffer("2. ").append(String.valueOf(game.textView.getText())).toString();
		
		// 分隔项	
		GameCanvas.textBuffer.setLength(0);
		int tempW = DialogBox.boxWidth - 8;
		// Dash count is the inner width divided by one dash's width, minus three. With width 200:
		// 192/dashWidth - 3.
		for (int i = 0; i < tempW / game.dashWidth - 3; ++i)
		{
			GameCanvas.textBuffer.append("-");
		}
		choiceLabels[2] = GameCanvas.textBuffer.toString();
		
		// 提示项
		game.textView.loadTextEntry(textKey, 3, String.valueOf(textIds[0]));
		String label = String.valueOf(game.textView.getText());
		int tempH = 0;
		// Height is the number of wrapped prompt lines plus two, times the line height (fontHeight +
		// 2). Then room for the separator and the two options is added.
		DialogBox.boxHeight = tempH = (game.font.stringWidth(label) / tempW + 2) * (game.fontHeight + 2);
		game.textView.layoutText(game.font, 1, tempW, tempH);
		DialogBox.boxHeight += game.fontHeight * 3 + 4;
		// 320 and 240 are the screen height and width used to centre the box. textY starts the
		// options just below the laid-out prompt.
		textY = (320 - DialogBox.boxHeight >> 1) + game.textView.getTotalHeight() + 5;
		game.bag.borderImage = GameUtils.loadImage("/ui/chosse_frame");
		game.bag.chooseMouseImage = GameUtils.loadImage("/ui/chosse_mouse");
	}
	
	public final boolean isChoiceDone()
	{
		if (game.graphics != null)
		{
			int x = 240 - DialogBox.boxWidth >> 1;
			int y = 320 - DialogBox.boxHeight >> 1;
			GameUtils.setFullClip(game.graphics);
			game.drawDialogBox(game.graphics, x, y, DialogBox.boxWidth, DialogBox.boxHeight);
			x += 10;
			game.textView.drawPage(game.graphics, 1, x, y + 6);

			GameUtils.setFullClip(game.graphics);
			int tempY = textY;
			game.graphics.setColor(0);
			game.graphics.drawString(choiceLabels[2], x, tempY, 0);
			tempY += game.fontHeight;

			// 画 框框
			game.bag.drawFrame(game.graphics, x - 4, tempY + (game.fontHeight + 5) * (choiceIndex - 1) - 4, DialogBox.boxWidth - 10, game.fontHeight + 7);
			game.graphics.setColor(0x34f64b);
			GameCanvas.drawColoredText(game.graphics, choiceLabels[0]
					, 3, x, tempY, 0, false);
			tempY += game.fontHeight + 6;
			GameCanvas.drawColoredText(game.graphics, choiceLabels[1]
					, 3, x, tempY, 0, false);
		}
					
		// pressedKeys holds the key code for this frame. 2/128 move up and 4/8192 move down, clamped to
		// 1..2. 32 confirms.
		switch (GameCanvas.pressedKeys)
		{
			case 2:
			case 128:
				if (choiceIndex != 1)
					choiceIndex -= 1;
				break;
					
			case 4:
			case 8192:
				if (choiceIndex != 2)
					choiceIndex += 1;
				break;
				
			case 32:
				choiceFinished = true;
				// state is set to 0 just above, so the != 19 test is always true here and the
				// command is always dispatched.
				game.state = 0;
				game.bag.borderImage = null;
				game.bag.chooseMouseImage = null;
				if (game.state != 19)
				{
					game.dispatchCommand(0, GameCanvas.hero);
				}
				game.clearKeys();
				break;
		}
		// Keys are cleared every frame, so one press acts only once.
		game.clearKeys();
		return choiceFinished;
	}
	
	/**
		在 分支框 结束后，读取 用户选项 值
	*/
	public final boolean isChosen(int id, int option)
	{
		// The choice only answers for the id that opened it. clearChoice must reset choiceId before a
		// new box can be told apart from the old one.
		if (choiceFinished && choiceId == id)
		{
			inputLocked = false;
			if (option == choiceIndex)
				return true;
		}
		return false;
	}
	
	/**
		重置 其 状态
	*/
	public final void clearChoice()
	{
		choiceId = Integer.MIN_VALUE;
		choiceFinished = false;
	}
	
	// ---------- 界面 ----------
	/**
		打开 商店
	*/
	public final void openShop(int npcId, String shopId, int tab)
	{
		game.clearKeys();
		game.bag.openShopTab(npcId, shopId, tab);
	}
	
	public final boolean isShopClosed()
	{
		boolean res = game.bag.isClosed();
		game.clearKeys();
		return res;
	}
	
	/**
		设置 文本 资源
	*/
	public final void setTextKey(String key)
	{
		game.textView.addDialog(key);
		textKey = key;
	}
	
	// ---------- 地图 ----------
	/**
		设置 对象 的 三维 数据
	*/
	public final void setGrid(int npcId, int[][][] grid)
	{
		GameState npc = game.findNpc(npcId, false);
		if (npc != null)
		{
			npc.grid = grid;
		}
	}
	
	/**
		把 对象 放到 起点，并 设置 移动 终点
	*/
	public final void startWalk(int npcId, int tileFromX, int tileFromY, int tileToX, int tileToY, int speed)
	{
		GameState npc = game.findNpc(npcId, false);
		if (npc != null)
		{
			int fromX = GameUtils.tileToPixel(tileFromX);
			int fromY = GameUtils.tileToWorld(tileFromY);
			int toX = GameUtils.tileToPixel(tileToX);
			int toY = GameUtils.tileToWorld(tileToY);
			npc.walkMinX = fromX;
			// walkMinX and walkMaxX are the walk's x bounds (see GameCanvas.updateNpcs), so
			// walkMaxX takes the target x. The move deltas are absolute distances, so direction is not
			// kept here.
			npc.walkMaxX = toX;
			npc.startX = fromX;
			npc.startY = fromY;
			if (fromX == toX && fromY == toY)
			{
				npc.command = 0;
				npc.moveStep = 0;
				npc.moveDx = 0;
				npc.moveDy = 0;
			}
			else
			{
				npc.command = 1;
				npc.moveStep = 1;
				npc.moveDx = Math.abs(fromX - toX);
				npc.moveDy = Math.abs(fromY - toY);
			}
			// For npcId -1 the speaker is refreshed and the speed is left unchanged.
			if (npcId == -1)
			{
				game.viewport.centerCameraOnPlayer();
				return;
			}
			npc.speed = speed;
		}
	}
	
	public final void placeAtRandom(int tileX, int tileY, int minX, int minY, int maxX, int maxY)
	{
		GameSettings monster = game.enemyAt(tileX, tileY);
		// Tries random points until one is not blocked. If every point in range is blocked, this
		// never returns.
		while (true)
		{
			int nX = GameUtils.randomRange(minX, maxX);
			int nY = GameUtils.randomRange(minY, maxY);
			if (GameUtils.isBlocked(nX, nY))
			{
			// 此位置 不可用，重新 随机
				
			}
			else
			{
				if (monster != null)
				{
					monster.homeX = GameUtils.tileToPixel(nX);
					monster.homeY = GameUtils.tileToWorld(nY);
					monster.posX = monster.homeX;
					monster.posY = monster.homeY;
				}
				return;
			}
		}
	}
	
	// ---------- 怪 ----------
	public final void clearSelection()
	{
		GameCanvas.colorRow = null;
		game.pathTable = null;
		game.enemyData = null;
		game.pathTableKey = Integer.MIN_VALUE;
		game.enemyDataFile = Integer.MIN_VALUE;
		game.dialogBox.faceImage = null;
		game.dialogBox.faceCache.clear();
	}
	
	public final void setTooltip(int t, int idAdd, int spacingX, int spacingY, int count, String pattern)
	{
		game.dialogBox.spawnRoleAt(t, idAdd, spacingX, spacingY, count, pattern);
		GameState h = game.findNpc(t, false);
		if (h != null)
			h.animLocked = true;
	}
	
	public final void setCounter(int templateId, int minId, int budget)
	{
		game.dialogBox.placeUnit(templateId, minId, budget);
		if (templateId == -1)
			game.viewport.centerCameraOnPlayer();
	}
	
	public final void setQuestState(int questId, int state)
	{
		questLog.setState(questId, state);
	}
	
	public final void addAmount(int a, int b, int c)
	{
		game.dialogBox.showFace(a, b, c);
	}
	
	public final void subtractAmount(int budget, int x, int y)
	{
		game.clearKeys();
		game.state = 20;
		game.dialogBox.showMessage(budget, x, y);
	}
	
	public final void setTable(int[][] templateIdArr)
	{
		game.clearKeys();
		game.state = 20;
		game.dialogBox.startDialog(templateIdArr);
	}
	
	public final boolean isDelayOver()
	{
		// Counts down one tick per call. It only finishes once the game is back in state 0, so the
		// count can go below zero while waiting.
		--delayTicks;
		if (delayTicks <= 0 && game.state == 0)
		{
			delayActive = false;
			return true;
		}
		else
			return false;
	}

	public final void startDelay(int flag, int length)
	{
		// Every 12 units of length add one more second of ticks. For example, 25 gives
		// (2+1) x tickRate.
		delayTicks = (length / 12 + 1) * GameCanvas.ONE_SECOND;
		delayActive = 0 != flag;
	}
	
	
	// ========= Event Center
	public final boolean isEmpty()
	{
		boolean res = game.dialogBox.isDialogDone();
		game.clearKeys();
		return res;
	}
	
	public final boolean isLoaded()
	{
		boolean res = game.dialogBox.isMessageDone();
		game.clearKeys();
		return res;
	}
	
	/**
		从 N个 随机事件 中挑一个 
		@param events N个 随机事件，"null" 表示 空分支
	*/
	public final void playRandomScene(String[] scenes)
	{
		game.clearKeys();
		int emptyIndex = -1;
		for (int i = 0; i < scenes.length; ++i)
		{
			if (scenes[i].equals("null"))
			{
				emptyIndex = i;
			
				break;
			}
		}
		
		// pick runs over every index from 0 to length-1. Only the first "null" entry counts as the
		// empty branch, so a later "null" would reach loadScene as a path.
		int pick = GameUtils.randomRange(0, scenes.length - 1);
		if (pick == emptyIndex)
		{
				// The empty branch loads no script. isSceneOver then reports true every time it is
				// called until loadScene clears noCandidate.
				noCandidate = true;
			return;
		}
		
		loadScene(scenes[pick]);
	}
	
	/**
		打开 存档/传送 菜单
	*/
	public final void openSaveMenu()
	{
		game.clearKeys();
		phase = 0;
		saveMenuDone = false;
		menuCursor = 1;
		game.loadChooseImages();
		setPhase(0);
		int mapId = Integer.parseInt(eventName.substring(0, 4));
		// 首次 到达 传送点 时 先 显示 激活 提示
		if (game.flags[mapId - 131] == 0)
		{
			phase = -1;
			game.tipText = "传送点已激活";
		}
		game.flags[mapId - 131] = 1;
		slotListShown = true;
		game.state = 22;
	}
	
	public final boolean isSaveMenuDone()
	{
		// State 30 pauses the menu: nothing is drawn or handled and false is returned.
		if (game.state == 30)
		{
			return false;
		}
		
		switch (phase)
		{
			case -1:
				game.paintTip(game.graphics);
				if (GameCanvas.pressedKeys != 0)
					phase = 0;
				break;
				
			case 0:
			case 1:	
				drawMenu();
				switch (GameCanvas.pressedKeys)
				{
					case 2:
					case 128:
						if (menuCursor != 1)
							--menuCursor;
						break;
				
					case 4:
					case 8192:
						if (menuCursor != 2)
							++menuCursor;
						break;
			
					case 32:
					case 262144:
						switch (phase)
						{
							case 0:
								switch (menuCursor)
								{
									case 1:
										phase = 1;
										break;
							
									case 2:
										// Without teleport rights, a purchase screen opens in
										// place of the teleport list.
										if (game.difficulty2 != 0)
										{
											phase = 2;
											game.bag.openTeleportList();
										}
										else
										{
											game.openPurchase(0, -6);
										}
										break;
								}
								break;
				
							case 1:
								if (slotListShown)
								{
									// In the slot list, the second slot is gated behind a purchase
									// when screenMode is below 2.
									if (menuCursor == 2 && game.screenMode < 2)
									{
										game.openPurchase(0, -7);
									}
									else
									{
										slotListShown = false;
										setPhase(phase);
									}
									break;
								}
								else
								{
									switch (menuCursor)
									{
										case 1:
											// Saves to the slot chosen by setPhase(1).
											game.setSlotInfo(game.saveSlot - 1, game.caption, GameCanvas.frameCount);
											game.eventScript.saveToSlot(game.saveSlot);
											game.saveGame(game.saveSlot);
											game.saveState();
											game.setTipText("保存成功!", 0);
											saveMenuDone = true;
											break;
										
										case 2:
											menuCursor = 1;
											slotListShown = true;
											game.paintScreen();
											drawMenu();
											break;
									}
								}
								break;
						}
						game.clearKeys();
						break;
					
					// 524288 is back. From phase 0 it closes the menu. In phase 1 it returns to
					// the main menu from the slot list, or to the slot list from the overwrite
					// question.
					case 524288:
						switch (phase)
						{
							case 0:
								game.state = 0;
								game.bag.clearTempImages();
								if (game.state != 19)
									game.dispatchCommand(0, GameCanvas.hero);
								saveMenuDone = true;
								break;
				
							case 1:
								if (slotListShown)
								{
									setPhase(0);
									menuCursor = 1;
									game.paintScreen();
									drawMenu();
								}
								else
								{
									menuCursor = 1;
									slotListShown = true;
									game.paintScreen();
									drawMenu();
								}
								break;
						}
						game.clearKeys();
						break;
				}
				break;

			case 2:
				game.bag.paintTeleportList();
				break;
					
			default:
				break;
		}

		game.clearKeys();
		return saveMenuDone;
	}
	
	
	// ---------- 命令 ----------
	public final boolean isQuestUpdated(int questId)
	{
		return questLog.isUpdated(questId);
	}
	
	public final boolean hasQuestState(int questId, int state)
	{
		if (questLog.getState(questId) == (byte) state)
			return true;
		else
			return false;
	}
	
	public final void addQuestStep(int questId, int type, int target, int required)
	{
		// 类型 1、2 均按 1 处理
		if (type != 1 && type != 2)
			questLog.addStep(questId, type, target, required);
		else
			questLog.addStep(questId, 1, target, required);
				
		if (type == 1 || type == 2)
		{
			if (type == 1)
			{
				questLog.completionEnabled = false;
			}
			for (int j = 0; j < game.propItems.count(); ++j)
			{
				short[] stack = (short[]) game.propItems.getItem(j);
				if (stack[0] == target)
				{
					questLog.addProgress(1, target, stack[GameCanvas.DURABILITY_INDEX]);
					break;
				}
			}
			questLog.completionEnabled = true;
			return;
		}
	}
	
	public final void resetQuestUpdated(int questId)
	{
		this.questLog.resetUpdated(questId);
	}
	
	/**
		移除 指定 id 的 所有 击杀 计数
	*/
	public final void clearKills(int monsterId)
	{
		for (int i = 0; i < killCounts.count(); ++i)
		{
			int[] entry = (int[]) killCounts.getItem(i);
			if (entry[0] == monsterId)
			{
				killCounts.removeAt(i);
				--i;
			}
		}
	}

	public final void removeQuest(int questId)
	{
		this.questLog.removeQuest(questId);
	}
	
	// ---------- 系统命令 ----------
	public final boolean hasKills(int monsterId, int count)
	{
		for (int i = 0; i < killCounts.count(); ++i)
		{
			int[] entry = (int[]) killCounts.getItem(i);
			if (entry[0] == monsterId)
			{
				if (entry[1] >= count)
					return true;
				else
					return false;
			}
		}
		return false;
	}

	public final boolean isOwned(int amount)
	{
		if (game.effectiveEnergy >= amount)
			return true;
		else
			return false;
	}
	
	/**
		某技能 等级是 否达到
	*/
	public final boolean hasSkillLevel(int skillId, int level)
	{
		if (game.skillLevels[skillId] >= level)
			return true;
		else
			return false;
	}
	
	public final void addValue(int type, int increment)
	{
		switch (type)
		{
			case 0:
				game.gold += increment;
				break;
			case 1:
				game.addExp(increment);
				break;
			case 2:
				game.stats[21] += increment;
				break;
			case 3:
				game.stats[22] += increment;
				break;
		}
	}
	
	public final boolean hasValue(int type, int threshold)
	{
		switch (type)
		{
			case 0:
				if (game.gold >= threshold)
					return true;
				else
					return false;
			case 1:
				if (game.experience >= threshold)
					return true;
				else
					return false;
			case 2:
				if (game.stats[21] >= threshold)
					return true;
				else
					return false;
			case 3:
				if (game.stats[22] >= threshold)
					return true;
				else
					return false;
		}
		return false;
	}
	
	/**
		按 百分比 几率 判定 是否 达到。
	*/
	public final boolean rollChance(int percent)
	{
		if (GameUtils.randomRange(1, 100) <= percent)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void setPhase(int value)
	{
		phase = value;
		switch (phase)
		{
			case 0:
				DialogBox.boxWidth = game.font.stringWidth(messages[3]) + 50;
				DialogBox.boxHeight = (game.fontHeight << 2) + 10;
				textY = (320 - DialogBox.boxHeight >> 1) + 14;
				break;
					
			case 1:
				if (!slotListShown)
				{
					// menuCursor is 1-based, as saveSlot is. An overwrite warning is added when the
					// slot is not marked "-空-".
					game.saveSlot = menuCursor;
					menuCursor = 1;
					DialogBox.boxWidth = 200;
					int tempGap = 200 - 15;	
					GameCanvas.textBuffer.setLength(0);
					for (int i = 0; i < tempGap / game.dashWidth - 3; ++i)
					{
						GameCanvas.textBuffer.append("-");
					}
					String str = messages[0];
					if (!game.slotNames[game.saveSlot - 1].equals("-空-"))
						str = new StringBuffer(str).append(messages[5]).toString();
					choiceLabels[0] = messages[1];
					choiceLabels[1] = messages[2];
					GameCanvas.textBuffer.setLength(0);
					for (int i = 0; i < tempGap / game.dashWidth - 3; ++i)
						GameCanvas.textBuffer.append("-");
					// 分隔项
					choiceLabels[2] = GameCanvas.textBuffer.toString();

					GameCanvas.textBuffer.setLength(0);
					game.bag.appendTipLine(str
						, "</c=\"ff0000\">"
						, -32768, -32768);
					GameCanvas.textBuffer.append("</c=\"0\"></c>");
					String textS1 = GameCanvas.textBuffer.toString();
					String newS = new StringBuffer("</D1>").append(textS1).append("</D1>").toString();
					
					game.textView.loadTextString(newS, 3, "1");
					game.textView.layoutText(game.font, 1, tempGap, 320);
				
					DialogBox.boxHeight = game.textView.getTotalHeight() + game.fontHeight * 3 + 19;
					textY = (320 - DialogBox.boxHeight >> 1) + game.textView.getTotalHeight() + 5;
				}
				break;
		}
	}
	
	private void drawMenu()
	{
		if (game.graphics != null)
		{
			GameUtils.setFullClip(game.graphics);
			int boxX = 240 - DialogBox.boxWidth >> 1;
			int boxY = 320 - DialogBox.boxHeight >> 1;
			int textX = boxX + 10;
			int p = 3;
			int y = textY;
			if (phase == 0 || phase == 1 && !slotListShown)
				game.drawDialogBox(game.graphics, boxX, boxY
					, DialogBox.boxWidth, DialogBox.boxHeight);
			switch (phase)
			{
				case 0:
					game.bag.drawFrame(game.graphics, textX - 4, y + (game.fontHeight + 5) * (menuCursor - 1) - 5
					, DialogBox.boxWidth - 11, game.fontHeight + 7);
					GameCanvas.drawColoredText(game.graphics, messages[3], 3
						, textX, y, 0, false);
					y += game.fontHeight + 4;
					// 无 传送 权限 时 换色
					if (game.difficulty2 == 0 && phase == 0)
						p = 7;
					GameCanvas.drawColoredText(game.graphics, messages[4]
						, p, textX, y, 0, false);
					textX -= 3;
					game.bag.paintUpButton(game.graphics, textX, boxY + DialogBox.boxHeight - 22);
					game.bag.paintDownButton(game.graphics, (240 + DialogBox.boxWidth >> 1) - 23, boxY + DialogBox.boxHeight - 22);
					break;
							
				case 1:
					if (slotListShown)
					{
						game.paintSaveSlots(menuCursor - 1);
					}
					else
					{
						game.textView.drawPage(game.graphics, 1, textX, boxY + 6);
						GameUtils.setClipWithColor(game.graphics, 0);
						game.graphics.drawString(choiceLabels[2], 120
							, y, 1 | 16);
						y += game.fontHeight;
			
						// 画 框框
						game.bag.drawFrame(game.graphics, textX - 4
							, y + (game.fontHeight + 2) * (menuCursor - 1) - 4
							, DialogBox.boxWidth - 11
							, game.fontHeight + 6);
						GameCanvas.drawColoredText(game.graphics, choiceLabels[0]
							, 3, textX, y, 0, false);
						y += game.fontHeight + 2;
						GameCanvas.drawColoredText(game.graphics, choiceLabels[1]
								, 3, textX, y, 0, false);
					}
					break;
			}
		}
	}

	public final void onFocus(int value)
	{
		game.dialogBox.setTint(value);
	}

	public final void setSaveSlot(int slot, int value)
	{
		// Only the static saveSlot is changed; value is not used.
		saveSlot = (byte) slot;
	}
	
	public final void onBlur()
	{
		game.clearKeys();
		game.setMode(3);
		game.finalUnlocked = true;
		game.saveState();
	}
	
	public final boolean isCancelled()
	{
		game.clearKeys();
		if (game.state != 30)
			return true;
		else
			return false;
	}

	public final void onPress(int noBlurId)
	{
		game.clearKeys();
		// The id is lowered by one before use: 2 opens purchase -12 with id 1, and any other value
		// opens -9.
		if (--noBlurId == 1)
		{
			game.openPurchase(noBlurId, -12);
			return;
		}
		game.openPurchase(noBlurId, -9);
	}
	
	public final void pause()
	{
		active = false;
	}
	
	public final boolean isRunning()
	{
		return active;
	}
	
	public final void onExit(int flag)
	{
		game.musicOn = flag == 0;
	}

	public final void changeItem(int itemId, int count)
	{
		if (count < 0)
		{
			game.consumeItem((short)itemId, count);
		}
		else
		{
			game.createItem((short)itemId, 0, count);
		}
	}

}
