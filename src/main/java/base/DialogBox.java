/*
 * Runs scripted scene commands for one GameCanvas: paged dialog with portraits or name boxes,
 * timed centred messages and banners, scrolling text, camera, shake and flash control, emotes,
 * unit placement and queued tile moves. Most commands are split into a start call that sets fields
 * and a poll that is called each frame, draws to game.graphics and returns true once finished,
 * such as startDialog with isDialogDone or showMessage with isMessageDone. Tile coordinates pass
 * through setCursor into cursorX and cursorY, which later steps read. boxWidth and boxHeight are
 * static and shared by dialog, message and banner layouts, so each start call recomputes them.
 * Scene text uses the key set by loadDialog and released by endScene.
 */
package base;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox implements GameScreen {
	/**
	 * Every command delegates to this canvas: its viewport, textView, unit lists and state.
	 */
	private GameCanvas game;
	
	// 上次设置坐标
    protected int cursorX;
    protected int cursorY;
    
	/** 头像缓存 */
	protected Hashtable faceCache;
	
	/**
	 * Picked by showCurrentPage from faceCache. It is set to null at dialog end only outside state
	 * 19.
	 */
	protected Image faceImage;	// 说话人头像
	
    private int dialogX; // 行位图X坐标
	private int dialogY; // 行位图Y坐标
	private int textWidth; // 文字宽度
	/**
	 * 0 draws the page each frame, 1 reveals characters one at a time, 2 switches textView to mode
	 * 9 and draws until its end.
	 */
	private int mode; // 当前播放模式
	/**
	 * Frames left before isScrollTextDone reports true.
	 */
	private int timer; // 延迟
	private int lineChars; // 当前行已显示字符数
	private int lineIndex; // 当前播放行
	/**
	 * Room for 20 lines, each {start offset in fullText, character count}.
	 */
	private int[][] lineSpans; // 每行聊天字符偏移数(2个子项，0为偏移，1为改行字符数)
	private int charDelay;// 聊天字符显示延迟
	private String fullText; // 当前行文字
	
	/**
	 * Each row is {speaker id, text id}; showCurrentPage reads column 0 as the speaker and column
	 * 1 as the text entry.
	 */
	private int[][] lines;           /** 文本内容 */
	private int lineNo;              /** 当前第几行文本 */
	private int pageNo;              /** 当前第几页 */
	/**
	 * Set from textView after layout. pageNo runs from 1 up to this value.
	 */
	private int pageCount;           /** 当前行总页数 */
	
	/** 文本内容背景框 */
	protected static int boxWidth = 200, boxHeight;
    
	/**
	 * Set to Integer.MIN_VALUE when a dialog ends, so it matches no unit afterwards.
	 */
	protected int speakerId;         /** 当前说话人ID */
	private String speakerName;      /** 当前说话人名称 */
	private int arrowX, arrowY;      /** 箭头横坐标、纵坐标 */
	/**
	 * Counts down one per frame from 3 while the pop-in box is drawn; 0 means the full dialog is
	 * shown. showCurrentPage sets 3 only if the speaker is on the map.
	 */
	private int animPhase;
	
	protected String dialogKey;	// 对话播放key

	/**
	 * While nonzero, isMessageDone ignores keys and counts remain down by one per frame.
	 */
	private int waitTimer;
	/**
	 * Frames or presses left for a message; isMessageDone reports true when this is 0.
	 */
	private int remain;

	/**
	 * countKeyPress decrements the count and drops the entry when it reaches zero.
	 */
	private ObjectList keyWaits = new ObjectList();	// [键值, 剩余次数]
	
	protected boolean tinted;
	
	public DialogBox(GameCanvas game) {
		this.lineIndex = 0;
		// Maps a speaker id, as a decimal string, to its loaded portrait image.
		this.faceCache = new Hashtable();
		this.game = game;
	}

	/**
	 * 设置上次设置坐标
	 * 
	 * @param x
	 * @param y
	 */
	private void setCursor(int x, int y) {
		// x goes through tileToPixel and y through tileToWorld, and the results are kept for the
		// caller to read.
		this.cursorX = GameUtils.tileToPixel(x);
		this.cursorY = GameUtils.tileToWorld(y);
	}
	
	/**
	 * 震动屏幕
     * @param type 震动类型
	 */
	public final void shakeScreen(int type) {
		this.game.viewport.startShake(type);
	}

	/**
	 * 屏幕震动是否已结束
	 */
	public final boolean isShakeDone() {
		// Poll after shakeScreen; true once the viewport's shaking flag is cleared.
		return !this.game.viewport.shaking;
	}
	
	/**
	 * 生成一个角色
     * @param id 角色ID
     * @param roleCode 角色类型代码
     * @param name 角色名称
	 */
	public final void spawnRole(int id, int roleCode, String name) {
		this.game.spawnRole(id, roleCode, name);
	}
	
	/**
	 * 生成一个角色，放到指定地图格并播放动画
     * @param id 角色ID
     * @param roleCode 角色类型代码
     * @param tileX 地图格横坐标
     * @param tileY 地图格纵坐标
     * @param animIndex 动画编号
     * @param name 角色名称
	 */
	public final void spawnRoleAt(int id, int roleCode, int tileX, int tileY, int animIndex, String name) {
		this.game.spawnRole(id, roleCode, name);
		this.setCursor(tileX, tileY);
		// Passes count 0 and true as the last flag, where playAnimation passes false.
		this.game.applyAnimation(id, animIndex, 0, 0, true);
	}

	/**
	 * 按ID移除NPC与怪物，并重置目标ID
     * @param unitIndex 标志ID
	 */
	public final void removeUnit(int unitIndex) {
		// The true flag is the removing form of both lookups, so a matching NPC and a matching
		// monster are both taken off.
		this.game.findNpc(unitIndex, true);
		this.game.findMonster(unitIndex, true);
		// Integer.MAX_VALUE leaves the target id matching no unit.
		this.game.targetId = Integer.MAX_VALUE;
	}
	
	/**
	 * 改变某个人物表情
     * @param unitIndex 标志ID
     * @param faceId 表情ID
     * @param duration 表情面部时长
	 */
	public final void showFace(int unitIndex, int faceId, int duration) {
		// Face frames run 0 to 23. The sheet is loaded once and kept in game.emoteMap.
		if(faceId > 23) {
			System.out.println("表情超出上限");
			return;
		}
		// The emote sheet is opened once and kept on the canvas; each call wraps a new reader
		// around it.
		if (this.game.emoteMap == null) {
			this.game.emoteMap = GameUtils.openDataFile("/face/phiz");
		}
		// -1 stands for the hero; other ids are checked against NPCs first, then monsters.
		if (unitIndex == -1) {
			GameCanvas.hero.faceAnim = GameUtils.wrapReader(this.game.emoteMap);
			GameCanvas.hero.faceAnim.play(faceId);
			GameCanvas.hero.faceTimer = duration;
			return;
		}
		GameState npc = this.game.findNpc(unitIndex, false);
		if (npc != null) {
			npc.faceAnim = GameUtils.wrapReader(this.game.emoteMap);
			npc.faceAnim.play(faceId);
			npc.faceTimer = duration;
			return;
		}
		// Reached only when no NPC matched, so the id is expected to name a monster here.
		GameSettings monster = this.game.findMonster(unitIndex, false);

		monster.faceAnim = GameUtils.wrapReader(this.game.emoteMap);
		monster.faceAnim.play(faceId);
		
		monster.faceTimer = duration;
	}
	
	/**
	 * 判断某人表情面部是否播放完毕 
	 * 
	 * @param unitIndex
	 *            标志ID
	 */
	public final boolean isFaceDone(int unitIndex) {
		if (unitIndex == -1) {
			// Both 0 and -1 count as finished.
			return GameCanvas.hero.faceTimer == 0 || GameCanvas.hero.faceTimer == -1;
		}
		GameState npc = this.game.findNpc(unitIndex, false);
		if (npc != null) {
			return npc.faceTimer == 0 || npc.faceTimer == -1;
		}
		GameSettings monster = this.game.findMonster(unitIndex, false);
		if (monster != null) {
			return monster.faceTimer == 0 || monster.faceTimer == -1;
		}
		// An id that names no unit returns false, so a poll on it never completes.
		System.out.println("未找到指定NPC表情播放完毕");
		return false;
	}
	
	/**
	 * 将地图格坐标换算后交给镜头
	 */
	public final void scrollCameraTo(int tileX, int tileY, int speed) {
		this.setCursor(tileX, tileY);
		// resetTurn runs before the scroll starts, and the scroll target is the pixel point left
		// by setCursor.
		this.game.resetTurn();
		this.game.viewport.startCameraScroll(this.cursorX, this.cursorY, speed);
	}
	
	/**
	 *  镜头当前状态是否为0
	 */
	public final boolean isCameraIdle() {
		// isDialogDone also refuses to advance while scrollMode is 1.
		return this.game.viewport.scrollMode == 0;
	}
	
	/**
	 * 设定镜头跟随目标unitIndex
	 */
	public final void followUnit(int unitIndex) {
		// popupCount keeps the followed id; applyMove re-centres the camera on a mover whose id
		// equals it, and endScene resets it to 0.
		this.game.popupCount = unitIndex;
		if(unitIndex == -1) {
			this.game.viewport.centerCameraOnPlayer();
			return;
		}
		GameState npc = this.game.findNpc(unitIndex, false);
		if(npc != null) {
			this.game.viewport.centerCameraAt(npc.startX, npc.startY);//设置镜头跟随
		} else {
			GameSettings monster = this.game.findMonster(unitIndex, false);
			// As with placeUnit, a unitIndex matching neither NPC nor monster throws.
			this.game.viewport.centerCameraAt(monster.posX, monster.posY);//设置镜头跟随
		}
	}

	/**
	 * 移动镜头到指定点  
 
     * @param tileX 镜头的横坐标
     * @param tileY 镜头的纵坐标
	 */
	public final void centerCameraOn(int tileX, int tileY) {
		this.setCursor(tileX, tileY);
		this.game.resetTurn();
		this.game.viewport.centerCameraAt(this.cursorX, this.cursorY);
	}
	
	public final void playAnimation(int unitIndex, int animIndex, int direction, int count) {
		this.game.applyAnimation(unitIndex, animIndex, direction, count, false);
	}
	
	/** 设置指定随从为某个PIXEL坐标 */
	public final void placeUnit(int unitIndex, int tileX, int tileY) {
		this.setCursor(tileX, tileY);
		// The hero and NPCs are positioned by startX and startY, monsters by posX and posY.
		if(unitIndex == -1) {
			GameCanvas.hero.startX = this.cursorX;
			GameCanvas.hero.startY = this.cursorY;
			return;
		}
		GameState npc = this.game.findNpc(unitIndex, false);
		if(npc != null) {
			npc.startX = this.cursorX;
			npc.startY = this.cursorY;
			return;
		}
		GameSettings monster = this.game.findMonster(unitIndex, false);
		monster.posX = this.cursorX;
		monster.posY = this.cursorY;
		// The walk target is moved to the same point as the new position.
		monster.walkTargetX = monster.posX;
		monster.walkTargetY = monster.posY;
	}
	
	/** 开始闪光效果 */
	public final void startFlash(int type, int color, int unused) {
		// The third argument is not passed on.
		this.game.viewport.startFlash(type, color);
	}

	/** 闪光效果是否已结束 */
	public final boolean isFlashDone() {
		// Reads the static Camera.flashActive, so it reflects any flash, not only one started
		// here.
		return !Camera.flashActive;
	}
	
	/**
	 *  显示提示文字
	 */
	public final void showTip(int tipId) {
		// The tip id is passed as its decimal string together with the current game state.
		this.game.setTipText(String.valueOf(tipId), this.game.state);
	}
	
	/**
	 * 显示滚动信息/文本
     * @param textId 文本ID
     * @param x 横坐标
     * @param y 纵坐标
     * @param nameId1 未使用
     * @param nameId2 未使用
     * @param mode 模式
     * @param duration 剩余时间
	 */
	public final void showScrollText(int textId, int x, int y, int nameId1, int nameId2, int mode, int duration) {
		this.textWidth = 220;
		// Reads sceneDialogKey, so loadDialog must have run first. Layout wraps at 220 pixels in a
		// 270-pixel-high area.
		this.game.textView.loadTextEntry(this.sceneDialogKey, 3, Integer.toString(textId));
		this.game.textView.layoutText(this.game.font, 2, 220, 270);
		this.dialogX = x;
		this.dialogY = y;
		this.mode = mode;
		this.timer = duration;
		// Mode 2 falls through into default after setting textView mode 9.
		switch(mode) {
		case 1:// 播放模式1
			this.lineSpans = new int[20][2];//点燃滚屏一行
			this.lineIndex = 0;
			this.lineChars = 0;
			this.fullText = String.valueOf(this.game.textView.getText());//获得完全行
			break;
		case 2:
			this.game.textView.setMode(9);
		default:
			break;
		}
	}
	
	/**
	 * Call once per frame. Drawing needs game.graphics, but the result is timer == 0 in every
	 * mode.
	 */
	public final boolean isScrollTextDone() {
		if (this.game.graphics != null) {
			switch (this.mode) {
			case 0:
			    // 正常播放模式
				this.game.textView.drawPage(this.game.graphics, 1, this.dialogX, this.dialogY);
				// The timer stops at 0 instead of going negative; key code 32 ends the text at
				// once.
				this.timer = this.timer == 0 ? 0 : this.timer - 1;
				if(GameCanvas.pressedKeys == 32) {
					this.timer = 0;
				}
				break;
			case 1:
				//特殊效果模式1
				if (this.charDelay > 0) {
					this.charDelay--;
				} else if (this.lineSpans[this.lineIndex][0] + this.lineChars < this.fullText.length()) {
					// A character is added while the current line, one character longer, stays
					// narrower than textWidth. Otherwise the line is closed, the next line starts
					// where it ended, and lineChars restarts at 1 for the character that did not
					// fit. Example with textWidth 220: if 18 characters fit and the 19th would
					// not, lineSpans[0] becomes {0, 18}, lineSpans[1][0] becomes 18, and lineChars
					// becomes 1.
					if (this.game.font.substringWidth(this.fullText, this.lineSpans[this.lineIndex][0], this.lineChars + 1) < this.textWidth) {
						this.lineChars++;
					} else {
						if (this.lineIndex == 0) {
							this.lineSpans[this.lineIndex][0] = 0; 
						}
						this.lineSpans[this.lineIndex][1] = this.lineChars;
						this.lineIndex++;
						this.lineSpans[this.lineIndex][0] = this.lineSpans[this.lineIndex - 1][0] + this.lineChars;
						this.lineChars = 1;
					}
					this.charDelay = 4;
					switch (GameCanvas.previousKeys) {
					case 2:
					case 128:
						this.charDelay = 0;
						break;
					case 4:
					case 32:
					case 8192:
						this.charDelay = 0;
						break;
					}
				} else {
					// The timer runs only once every character of fullText is shown.
					this.timer--;
				}
				// Line pitch is the font height (boxWidth) + 2 pixels.
				int lineStep = this.game.fontHeight + 2;
				for (int i = 0; i < this.lineSpans.length; i++) {
					if (i == this.lineIndex) {
						this.game.graphics.drawSubstring(this.fullText, this.lineSpans[this.lineIndex][0], this.lineChars, this.dialogX, this.dialogY + this.lineIndex * lineStep, 0);
					} else if (i < this.lineIndex) {
						this.game.graphics.drawSubstring(this.fullText, this.lineSpans[i][0], this.lineSpans[i][1], this.dialogX, this.dialogY + i * lineStep, 0);
					}
				}
				// Clearing lineSpans at timer 0 means the next frame in mode 1 fails unless
				// showScrollText runs again.
				if (this.timer == 0) {
					this.lineSpans = null;
				}
				break;
			case 2:
				// Draws page 1 until textView reports its end, then counts the timer down without
				// drawing.
				if (!this.game.textView.isAtEnd()) {
					this.game.textView.drawPage(this.game.graphics, 1, this.dialogX, this.dialogY);
					break;
				}
				this.timer--;
			default:
				break;
			} 
		}
		return this.timer == 0;
	}

	/**
	 * 按当前状态选择对话key并开始对话
     * @param dialogLines 对话内容
	 */
	public final void startDialog(int[][] dialogLines) {
		// State 19 uses the key from loadDialog; other states use the event controller's text key.
		if (this.game.state == 19) {
			this.startDialogWith(dialogLines, this.sceneDialogKey);
		} else {
			this.startDialogWith(dialogLines, this.game.eventController.textKey);
		}
	}
	
	/**
	 * 开始对话
	 */
	protected final void startDialogWith(int[][] dialogLines, String dialogKey) {
		this.lines = dialogLines;
		this.dialogKey = dialogKey;
		this.lineNo = 0;
		// Dialogs use the full 240-pixel width.
		DialogBox.boxWidth = 240;
		// Box height fits two text lines: 2 * boxWidth (the font height) + 18.
		DialogBox.boxHeight = 2 * this.game.fontHeight + 18;
		this.showCurrentPage();
	}
	
	public final boolean isDialogDone() {
		 // Waits while the camera is in scroll mode 1, such as the scroll started by
		 // showCurrentPage in state 19.
		 if(this.game.viewport.scrollMode == 1) {
			 return false;
		 }
		 // Top of the name/portrait area: the text box sits at 320 - boxHeight - letterboxHeight, and
		 // this is one more box height above it.
		 int boxY = 320 - DialogBox.boxHeight - this.game.letterboxHeight - DialogBox.boxHeight;//上方框Y轴
		 GameUtils.setFullClip(this.game.graphics);
		 // Pop-in animation: the speaker's screen position comes from NPCs first, then enemies,
		 // minus the camera offset. A speaker found in neither keeps the last arrowX and arrowY.
		 if(this.animPhase != 0) {//显示相应的箭头
	            // The box flies toward the left edge, or toward x = boxWidth for speakers on the
	            // right side.
	            int targetX = (this.getSpeakerSide() == -1) ? DialogBox.boxWidth : 0;
	            boolean searchEnemies = true;
	            for (int i = 0; i < this.game.npcs.count(); ++i) {
	                final GameState monster = (GameState)this.game.npcs.getItem(i);
	                if (monster.id == this.speakerId) {
	                    this.arrowX = monster.startX - Camera.cameraX;
	                    this.arrowY = monster.startY - Camera.cameraY;
	                    searchEnemies = false;
	                }
	            }
	            if (searchEnemies) {
	                for (int j = 0; j < this.game.enemies.count(); ++j) {
	                    final GameSettings enemy = (GameSettings)this.game.enemies.getItem(j);
	                    if (enemy.id == this.speakerId) {
	                        this.arrowX = enemy.posX - Camera.cameraX;
	                        this.arrowY = enemy.posY - Camera.cameraY;
	                    }
	                }
	            }
	            
	            // Phase 3 draws a 1/16-size box 20 pixels to one side of the speaker, phase 2 a
	            // 1/8-size box a third of the way toward (targetX, boxY), and phase 1 the same
	            // size three fifths of the way. Example with arrowX 100 and targetX 0: phase 2 is
	            // at x 67 and phase 1 at x 40.
	            switch (this.animPhase) {
	                case 1: {
	                	this.game.drawDialogBox(this.game.graphics, this.arrowX + (targetX - this.arrowX) * 3 / 5, this.arrowY + (boxY - this.arrowY) * 3 / 5,DialogBox.boxWidth  >> 3, DialogBox.boxHeight >> 3);
	                    break;
	                }
	                case 2: {
	                	this.game.drawDialogBox(this.game.graphics, this.arrowX + (targetX - this.arrowX) / 3, this.arrowY + (boxY - this.arrowY) / 3, DialogBox.boxWidth >> 3, DialogBox.boxHeight  >> 3);
	                    break;
	                }
	                case 3: {
	                	this.game.drawDialogBox(this.game.graphics, this.arrowX - this.getSpeakerSide() * 20, this.arrowY - 5, DialogBox.boxWidth  >> 4, DialogBox.boxHeight >> 4);
	                    break;
	                }
	            }
	            --this.animPhase;
	            // Each pop-in frame returns false, so the dialog is fully drawn only on later
	            // frames.
	            return false;
	      }
		 // With fontHeight 16 and letterboxHeight 0, boxHeight is 50, boxY is 220 and textBoxY is
		 // 270, so the text box fills the bottom 50 pixels of the 320-pixel screen.
		 int textBoxY = boxY + DialogBox.boxHeight; // 文本框Y坐标
		 // Without graphics nothing is drawn and no key is read, so the dialog cannot advance.
		 if(this.game.graphics != null) {
			 if(this.animPhase != 0) {
				 return false;
			 }
			 GameUtils.setFullClip(this.game.graphics);
	            boolean hasPortrait = false;
	            // The listed ids get a portrait whose bottom rests on the top of the text box;
	            // every other speaker gets a name box.
	            switch (this.speakerId) {
	                case -1://主角赵云
	                case 1://貂蝉
	                case 2:
	                case 3://夏侯兰
	                case 4://马超
	                case 5://马云禄
	                    if (this.getSpeakerSide() == -1) {
	                    	this.game.graphics.drawImage(this.faceImage, 240, 320 - DialogBox.boxHeight - this.game.letterboxHeight, Graphics.BOTTOM | Graphics.RIGHT);
	                    } else {
	                    	this.game.graphics.drawImage(this.faceImage, 0, 320 - DialogBox.boxHeight - this.game.letterboxHeight, Graphics.BOTTOM | Graphics.LEFT);
	                    }
	                    hasPortrait = true;
	                    break;
	            }
	            if (!hasPortrait) { // 显示说话人名称
	            	// The name box is the font height plus 16 pixels high and the name width plus
	            	// 19 pixels wide, with the name at x 10 and 6 pixels down.
	            	int nameBoxHeight = this.game.font.getHeight() + 16;
	            	int nameBoxY = 320 - DialogBox.boxHeight - nameBoxHeight - this.game.letterboxHeight;
	            	this.game.drawDialogBox(this.game.graphics, 0, nameBoxY, this.game.font.stringWidth(this.speakerName) + 19, nameBoxHeight);
	            	GameUtils.drawOutlinedString(this.game.graphics, this.speakerName, 10, nameBoxY + 6, false, 0, 16777215, 0);
	            }
	            this.game.drawDialogBox(this.game.graphics, 0, textBoxY, DialogBox.boxWidth, DialogBox.boxHeight);
	            // An empty or null page falls back to a fixed line of text.
	            if (this.game.textView.getText() != null && this.game.textView.getText().length != 0) {
	            	this.game.textView.drawPage(this.game.graphics, this.pageNo, 10, 320 - DialogBox.boxHeight + 6 - this.game.letterboxHeight);
	            } else {
		            this.game.graphics.setColor(0);
		            this.game.graphics.drawString("我什么也不想说。", 10, 320 - DialogBox.boxHeight + 6 - this.game.letterboxHeight, 0);
	            }
				// clearKeys consumes each press so it acts once. Code 2 steps back a page but not
				// below 1. Code 4 steps through pages and lines but never ends the dialog. Code 32
				// does the same and, after the last page of the last line, ends it.
				switch (GameCanvas.pressedKeys) {
				case 2:
					this.game.clearKeys();
					this.pageNo = ((this.pageNo == 1) ? 1 : (this.pageNo - 1));
					break;
				case 4:
					this.game.clearKeys();
					if (this.pageNo < this.pageCount) {
						this.pageNo++;
						break;
					}
					if(this.lineNo < this.lines.length) {
						this.lineNo++;
						if(this.lineNo < this.lines.length) {
							this.showCurrentPage();
						}
					}
					break;
				case 32:
					this.game.clearKeys();
					if (this.pageNo < this.pageCount) {
						this.pageNo++;
						break;
					}
					if(this.lineNo < this.lines.length) {
						this.lineNo++;
						if(this.lineNo < this.lines.length) {
							this.showCurrentPage();
							break;
						}
					}
					// Ending the dialog marks the talk as done and, in state 20, returns to state
					// 0 and dispatches command 0 to the hero.
					this.speakerId = Integer.MIN_VALUE;
					this.game.eventController.talkDone = true;

					if (this.game.state == 20) {
						this.game.state = 0;
						this.game.dispatchCommand(0, GameCanvas.hero);
					}
					// Outside state 19 the portrait and its cache are dropped, so the next dialog
					// reloads images.
					if (this.game.state != 19) {
						this.faceImage = null;
						this.faceCache.clear();
					} 
					return true;
				default:
					break;
				}
	            return false;
		 }
			return false;
	}
	
	// 获得说话人头像的显示方向
	private int getSpeakerSide() {
		// Speakers 1, 2 and 5 sit at the right edge (x 240, anchored bottom right) and the rest at
		// the left (anchored bottom left). The same side picks the arrow target x.
		return (this.speakerId == 1 || this.speakerId == 2 || this.speakerId == 5) ? -1 : 1;	// 1、2、5号说话人头像靠右，其余靠左
	}
	
	/**
	 * 显示当前页 
	 */
	private void showCurrentPage() {
		// Each line starts on page 1 and is laid out inside the box with 20 pixels of horizontal
		// and 12 of vertical margin.
		this.pageNo = 1;
		this.game.textView.loadTextFile(this.dialogKey, 3, Integer.toString(this.lines[this.lineNo][1]), "/dialog/dialog.wp");
		this.game.textView.layoutText(this.game.font, 1, DialogBox.boxWidth - 20, DialogBox.boxHeight - 12);
		this.pageCount = this.game.textView.getPageCount();
		this.speakerId = this.lines[this.lineNo][0];
		String faceKey = String.valueOf(this.speakerId);
		// Portraits load once per speaker and stay cached until the dialog ends outside state 19.
		if (this.faceCache.containsKey(faceKey)) {
			this.faceImage = (Image) this.faceCache.get(faceKey);
		} else {
			// Ids outside these cases leave faceImage unchanged and add nothing to the cache;
			// isDialogDone draws the portrait only for listed ids.
			switch (this.speakerId) {
			case -1:
				this.faceImage = GameUtils.loadImage("/ui/zhaoyun");
				this.faceCache.put(faceKey, this.faceImage);
				break;
			case 1:
				this.faceImage = GameUtils.loadImage("/ui/diaochan");
				this.faceCache.put(faceKey, this.faceImage);
				break;
			case 2:
				this.faceImage = GameUtils.loadImage("/ui/fanjuan");
				this.faceCache.put(faceKey, this.faceImage);
				break;
			case 3:
				this.faceImage = GameUtils.loadImage("/ui/xiahoulan");
				this.faceCache.put(faceKey, this.faceImage);
				break;
			case 4:
				this.faceImage = GameUtils.loadImage("/ui/machao");
				this.faceCache.put(faceKey, this.faceImage);
				break;
			case 5:
				this.faceImage = GameUtils.loadImage("/ui/mayunlu");
				this.faceCache.put(faceKey, this.faceImage);
				break;
			}
		}
		int id = this.speakerId;
		// Ids 200 to 599 are looked up among enemies, all others among NPCs; for example, id 250
		// takes its name from the enemies list.
		this.speakerName = ((this.speakerId > 199 && this.speakerId < 600) ? this.enemy(id) : this.monster(id));
		if (this.speakerName == null) {
			this.speakerName = "? ? ?"; 
		}
		// The arrow is shown only if the speaker is on the map. In state 19 the camera also
		// centres on them at speed 6.
		this.animPhase = 3; // 显示默认箭头
		// The first NPC and then the first enemy with the speaker's id ends the search and keeps
		// animPhase at 3.
		GameState monster = null;
		for (int i = 0; i < this.game.npcs.count(); ++i) {
			monster = (GameState) this.game.npcs.getItem(i);
			if (monster.id == this.speakerId) {
				if (this.game.state == 19) {
					this.scrollCameraTo(GameUtils.pixelToTileX(monster.startX), GameUtils.pixelToTileY(monster.startY), 6);
				}
				return;
			}
		}
		GameSettings enemy = null;
		for (int j = 0; j < this.game.enemies.count(); ++j) {
			enemy = (GameSettings) this.game.enemies.getItem(j);
			if (enemy.id == this.speakerId) {
				if (this.game.state == 19) {
					this.scrollCameraTo(GameUtils.pixelToTileX(enemy.posX), GameUtils.pixelToTileY(enemy.posY), 6);
				}
				return;
			}
		}
		this.animPhase = 0; // 隐藏箭头
	}
	
	/** 显示一段滚动信息/文本 */
	public final void showMessage(int textId, int duration, int delay) {
		// Picks the text key by the same state 19 rule as startDialog.
		if (this.game.state == 19) {
			this.game.textView.loadTextEntry(this.sceneDialogKey, 3, Integer.toString(textId));
		} else {
			this.game.textView.loadTextEntry(this.game.eventController.textKey, 3, Integer.toString(textId));
		}
		this.pageNo = 1;
		this.remain = duration;
		this.waitTimer = delay;
		final String text = String.valueOf(this.game.textView.getText());
		// The box is the text width plus 40, capped at 200: text 100 pixels wide gives 140, and
		// text 300 pixels wide gives 200.
		DialogBox.boxWidth = this.game.font.stringWidth(text) + 40;
		if (DialogBox.boxWidth > 200) {
			DialogBox.boxWidth = 200;
		}
		final int wrapWidth = DialogBox.boxWidth - 20;
		this.game.textView.layoutText(this.game.font, 4, wrapWidth, 290);
		// Height is the laid-out text plus 15, or 300 when the text is taller than 290.
		if (this.game.textView.getTotalHeight() > 290) {
			DialogBox.boxHeight = 300;
		} else {
			DialogBox.boxHeight = this.game.textView.getTotalHeight() + 15;
		}
		this.pageCount = this.game.textView.getPageCount();
	} 
	
	/** 显示横幅效果 */
	protected final void showBanner(String key, int audioId, int mode) {
		// The key is wrapped in D1 tags and loaded as a literal string, not looked up as a text
		// id.
		this.game.textView.loadTextString("</D1>" + key + "</D1>", 3, "1");
	    this.pageNo = 1;
        final String text = String.valueOf(this.game.textView.getText());
        DialogBox.boxWidth = this.game.font.stringWidth(text) + 40;
        if (DialogBox.boxWidth > 200) {
            DialogBox.boxWidth = 200;
        }
        final int wrapWidth = DialogBox.boxWidth - 20;
        // Height is estimated as 35 plus one line pitch per full wrap width. Example: text 360
        // wide with wrapWidth 180 and fontHeight 16 gives 35 + 2 * 18 = 71.
        DialogBox.boxHeight = 35 + this.game.font.stringWidth(text) / wrapWidth * (this.game.fontHeight + 2);
        if (DialogBox.boxHeight - 12 > 290) {
            DialogBox.boxHeight = 290;
        }
        // Layout uses the height before the extra 10 pixels, so the drawn box has spare room below
        // the text.
        this.game.textView.layoutText(this.game.font, 4, wrapWidth, DialogBox.boxHeight);
        DialogBox.boxHeight += 10;
        this.pageCount = this.game.textView.getPageCount();
        // With waitTimer 0, the banner waits for key presses instead of counting down.
        this.remain = 30;
        this.waitTimer = 0;
	} 
	
	/** 对话播放完毕判断 */
	public final boolean isMessageDone() {
		if(this.game.graphics != null) {
			GameUtils.setFullClip(this.game.graphics);
	            // Shift binds after the subtraction, so this is (240 - boxWidth) / 2; a 200-wide
	            // box starts at x 20, and a 71-high box at y 124.
	            final int x = 240 - DialogBox.boxWidth >> 1;
	            final int y = 320 - DialogBox.boxHeight >> 1;
	            this.game.drawDialogBox(this.game.graphics, x, y, DialogBox.boxWidth, DialogBox.boxHeight);
				this.game.textView.drawPage(this.game.graphics, this.pageNo, x + 10 - 3, y + 6);
	            
		}
		// Codes 2 and 4 only turn pages. Code 32 turns a page or, on the last page, sets remain to
		// 0, and outside state 19 every such press also dispatches command 0 to the hero.
		if (waitTimer==0) { // 无延迟时响应按键
			switch (GameCanvas.pressedKeys) {
			case 2:
				if (this.pageNo != 1) {
					--this.pageNo;
				}
				this.game.clearKeys();
				break;
			case 4:
				if (this.pageNo < this.pageCount) {
					++this.pageNo;
				}
				this.game.clearKeys();
				break;
			case 32:
				if (this.pageNo < this.pageCount) { // 如果一个代码页没有使用完
					++this.pageNo;
				} else {
					this.remain = 0;
				}
				if (this.game.state != 19) {
					this.game.dispatchCommand(0, GameCanvas.hero);
				}
				this.game.clearKeys();
				break;
			default:
				break;
			} 
		} else {
			this.remain--;
		}
		// A finished message in state 20 returns the game to state 0.
		if (this.remain == 0 && this.game.state == 20) {
			this.game.state = 0;
		}
		return this.remain == 0;
	} 

    /**
     * 登记一个按键及需要按下的次数
     */
	public final void expectKey(int keyCode, int presses) {
		int[] param = new int[2];
		param[0] = keyCode;
		param[1] = presses;
		// Each call adds its own entry, so registering the same key twice gives two entries.
		this.keyWaits.add(param);
	}
	
	/**
	 * 按键次数是否已达到
	 */
	public final boolean countKeyPress(int keyCode) {
		// Only the first entry with the key is counted. The press that brings it to zero returns
		// true and removes it; for example, after expectKey(32, 3), the third countKeyPress(32)
		// returns true. Unregistered keys return false.
		for(int i = 0; i < this.keyWaits.count(); i++) {
			int[] param = (int[]) this.keyWaits.getItem(i);
			if(param[0] == keyCode) {
				param[1]--;
				if(param[1] == 0) {
					this.keyWaits.removeAt(i);
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	protected boolean hasTarget;
	protected int targetId;
	protected int tintColor;
	
	public final void setTint(int color) {
		this.tinted = true;
		this.tintColor = color;
	}
	
	public final void clearTint() {
		this.tinted = false;
	}
	
	public final void clearTarget() {
		this.hasTarget = false;
		// Dropping GameUtils.rgbBuffer also happens in endScene.
		GameUtils.rgbBuffer = null;
	}
	
	public final void setTarget(int id) {
		this.hasTarget = true;
		this.targetId = id;
	}
	
	/** 对话文本key */
	protected String sceneDialogKey;
	
	public final void loadDialog(String key) {
		// Must run before showScrollText, and before startDialog or showMessage in state 19, since
		// they read sceneDialogKey.
		this.game.textView.addDialog(key);
		this.sceneDialogKey = key;
	}
	
	protected final void endScene() {
		// Releases the scene text and resets follow, tint, target and message state, then sends
		// command 0 to the hero when one exists.
		this.game.textView.removeEntry(this.sceneDialogKey);
		this.lines = null;
		this.game.popupCount = 0;
		GameUtils.rgbBuffer = null;
		this.sceneDialogKey = null;
		this.hasTarget = false;
		this.tinted = false;
		this.remain = 0;
		this.pageNo = 0;
		this.waitTimer = 0;
		if (GameCanvas.hero != null) {
			this.game.dispatchCommand(0, GameCanvas.hero);
		}
	}
	
	/** 登记角色向指定地图格的移动 */
	public final void queueMove(int unitIndex, int tileX, int tileY, int timeout, int type) {
		this.setCursor(tileX, tileY);
		// Mode 1 moves along y only when the target is in the unit's column, mode 2 along x only
		// when it is in its row, and mode 0 moves both axes toward a diagonal target.
		int moveMode = 0;
		GameState npc = this.game.findNpc(unitIndex, false);
		if(npc != null) {
			if(tileX == GameUtils.pixelToTileX(npc.startX)) {
				moveMode = 1;
			} else if(tileY == GameUtils.pixelToTileY(npc.startY)) {
				moveMode = 2;
			}
		} else {
			GameSettings monster = this.game.findMonster(unitIndex, false);
			if(tileX == GameUtils.pixelToTileX(monster.posX)) {
				moveMode = 1;
			} else if(tileY == GameUtils.pixelToTileY(monster.posY)) {
				moveMode = 2;
			}
		}
		// Record layout: {unit id, speed or step count, target x, target y, type, mode}, appended
		// to game.sceneMoves for processMoves.
		int[] moveParams = new int[6];
		moveParams[0] = unitIndex;
		moveParams[1] = timeout;
		moveParams[2] = this.cursorX;
		moveParams[3] = this.cursorY;
		moveParams[4] = type;
		moveParams[5] = moveMode;
		this.game.sceneMoves.add(moveParams);
	}
	
	/**
	 * 指定角色是否已没有待执行的移动
	 */
	public final boolean isMoveDone(int unitIndex) {
		// True once no record for the id remains, and true for ids that were never queued.
		for (int i = 0; i < this.game.sceneMoves.count(); ++i) {
			int[] moveCmd = (int[]) this.game.sceneMoves.getItem(i);
			if (moveCmd[0] == unitIndex) {
				return false;
			}
		}
		return true;
	}
	
	protected final void processMoves() {
		// Each call advances every record one step. Id -1 is the hero; other ids are NPCs, else
		// monsters. On arrival the hero and NPCs get command 7, and monsters are set to battle
		// state 0.
		for (int i = 0; i < this.game.sceneMoves.count(); ++i) {
			final int[] moveCmd = (int[]) this.game.sceneMoves.getItem(i);
			if (moveCmd[0] == -1) {
				if (this.applyMove(GameCanvas.hero, moveCmd)) {
					this.game.dispatchCommand(7, GameCanvas.hero);
					// Stepping i back after removeAt keeps the loop from skipping the record that
					// shifted into this slot.
					this.game.sceneMoves.removeAt(i);
					--i;
				}
			} else {
				final GameState npc = this.game.findNpc(moveCmd[0], false);
				if (npc != null) {
					if (this.applyMove(npc, moveCmd)) {
						this.game.dispatchCommand(7, npc);
						this.game.sceneMoves.removeAt(i);
						--i;
					}
				} else {
					final GameSettings monster = this.game.findMonster(moveCmd[0], false);
					if (this.applyMove(monster, moveCmd)) {
						this.game.battle.setState(monster, 0);
						this.game.sceneMoves.removeAt(i);
						--i;
					}
				}
			}
			// In mode 0 field 1 is a step count that falls toward 1, and each step covers
			// remaining/count. Example: 40 pixels with count 4 moves 10, then 30/3, 20/2 and 10/1,
			// arriving on the fourth call, when the count is 1.
			if (moveCmd[5] == 0) {
				moveCmd[1] = ((moveCmd[1] == 1) ? 1 : (moveCmd[1] - 1));
			}
		}
	}
	
	private boolean applyMove(final GameState gameState, final int[] moveCmd) {
		// Modes 1 and 2 move at most field 1 pixels per call and report arrival one call after
		// reaching the target, when the step is 0.
		switch (moveCmd[5]) {
		case 0: {
			int step = stepToward(moveCmd[1], gameState.startX, moveCmd[2], moveCmd[5]);
			gameState.startX += step;
			gameState.startY += stepToward(moveCmd[1], gameState.startY, moveCmd[3], moveCmd[5]);
			if (moveCmd[1] == 1) {
				return true;
			}
			break;
		}
		case 1: {
			final int diffY = stepToward(moveCmd[1], gameState.startY, moveCmd[3], moveCmd[5]);
			if (diffY == 0) {
				return true;
			}
			gameState.startY += diffY;
			// Only the hero (id -1) changes direction on vertical moves: 1 for increasing y, 0 for
			// decreasing.
			if (gameState.id == -1) {
				if (diffY > 0) {
					gameState.direction = 1;
					break;
				}
				gameState.direction = 0;
				break;
			} else {
				break;
			}
		}
		case 2: {
			final int diffX = stepToward(moveCmd[1], gameState.startX, moveCmd[2], moveCmd[5]);
			if (diffX == 0) {
				return true;
			}
			gameState.startX += diffX;
			if (diffX > 0) {
				gameState.direction = 3;
			} else if (diffX < 0) {
				gameState.direction = 2;
			}
			gameState.facing = gameState.direction;
			break;
		}
		default:
			break;
		}
		// The move type sets specialMove, and command 1 is sent on every step that does not
		// arrive.
		gameState.specialMove = (moveCmd[4] != 0);
		this.game.dispatchCommand(1, gameState);
		// The camera tracks the mover when its id equals the one stored by followUnit.
		if (this.game.popupCount == moveCmd[0]) {
			this.game.viewport.centerCameraAt(gameState.startX, gameState.startY);
		}
		return false;
	}
	
	// 怪物沿队列参数移动一步，到达时返回true
	private boolean applyMove(final GameSettings monster, final int[] moveCmd) {
		switch (moveCmd[5]) {
		case 0: {
			int step = stepToward(moveCmd[1], monster.posX, moveCmd[2], moveCmd[5]);
			monster.posX += step;
			monster.posY += stepToward(moveCmd[1], monster.posY, moveCmd[3], moveCmd[5]);
			if (moveCmd[1] == 1) {
				return true;
			}
			break;
		}
		case 1: {
			final int diffY = stepToward(moveCmd[1], monster.posY, moveCmd[3], moveCmd[5]);
			if (diffY == 0) {
				return true;
			}
			monster.posY += diffY;
			if (diffY > 0) {
				monster.direction = 1;
				break;
			}
			if (diffY < 0) {
				monster.direction = 0;
			}
			break;
		}
		case 2: {
			final int diffX = stepToward(moveCmd[1], monster.posX, moveCmd[2], moveCmd[5]);
			if (diffX == 0) {
				return true;
			}
			monster.posX += diffX;
			if (diffX > 0) {
				monster.facing = 3;
			} else if (diffX < 0) {
				monster.facing = 2;
			}
			// Horizontal moves set facing, then copy it into direction as a byte.
			monster.direction = (byte) monster.facing;
			break;
		}
		default:
			break;
		}
		// Every step that does not arrive refreshes the monster in the battle system.
		this.game.battle.updateNpc(monster);
		if (this.game.popupCount == moveCmd[0]) {
			this.game.viewport.centerCameraAt(monster.posX, monster.posY);
		}
		return false;
	}
	
	/**
	 * The axis argument is the record's mode. Mode 0 returns (target - current) / speed, truncated
	 * toward zero. Modes 1 and 2 return plus or minus speed, clamped to the remaining distance:
	 * current 10, target 13 and speed 4 give 3.
	 */
	private static int stepToward(final int speed, final int current, final int target, final int axis) {
		switch (axis) {
		case 0: {
			int step = 0;
			if (current > target) {
				step = (target - current) / speed;
			} else if (current < target) {
				step = (target - current) / speed;
			}
			return step;
		}
		case 1:
		case 2: {
			int step = 0;
			if (target > current) {
				if (current + speed > target) {
					step = target - current;
				} else {
					step = speed;
				}
			} else if (target < current) {
				if (current - speed < target) {
					step = target - current;
				} else {
					step = -speed;
				}
			}
			return step;
		}
		default: {
			return 0;
		}
		}
	}
	
	/**
	 * 设置天气效果
	 */
	public final void setWeather(int type, int width, int height, int duration) {
		// Casts the type to a byte into the static Camera.weatherType.
		Camera.weatherType = (byte) type;
	}
	
	/**
	 * 清除所有动画队列
	 */
	public final void clearWeatherAndMoves() {
		Camera.resetWeather();
		// With every record gone, isMoveDone returns true for any id.
		this.game.sceneMoves.clear();
	}
	
	/** 按ID在enemies中查找名称 */
	private String enemy(int id) {
		// Returns the title of the first enemy with the id, or null, which showCurrentPage
		// replaces with a placeholder.
		for (int i = 0; i < this.game.enemies.count(); ++i) {
			final GameSettings settings = (GameSettings) this.game.enemies.getItem(i);
			if (settings.id == id) {
				return settings.title;
			}
		}
		return null;
	}
	
	/** 按ID在monsters中查找名称 */
	private String monster(int id) {
		// Returns the name of the first NPC with the id, or null.
		for (int i = 0; i < this.game.npcs.count(); ++i) {
			final GameState npc = (GameState) this.game.npcs.getItem(i);
			if (npc.id == id) {
				return npc.name;
			}
		}
		return null;
	}
}
