package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable {
	protected static Hero hero;
	protected Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected Bag bag;
	protected ObjectList drops = new ObjectList();
	private Image background2;
	protected Image backBuffer;
	protected boolean dirty;
	protected static StringBuffer tb = new StringBuffer();
	protected int boxWidth;
	private String addressPrefix;
	private int crackCode;
	private String sendAddress = "10086";
	private String inputText = "";
	private String smsNumber = sendAddress;
	private String sentAddress;
	private static int[] levelScores = { 0, 17, 34, 50, 64, 76, 86, 94, 98, 100 };
	protected static int screenWidth;
	protected static int clipHeight;
	protected int selectedIndex = -1;
	protected int selectedIndex2 = -1;
	private int currentTrack = 1;
	protected static int centerX;
	protected static int centerY;
	protected int cooldownTicks;
	protected int gold;
	protected byte[] skillLevels = new byte[12];
	protected int energy = 10;
	protected int effectiveEnergy;
	protected ObjectList bagItems = new ObjectList();
	private String gameNo2 = "GAME_NO_2";
	protected byte screenMode = 1;
	protected String[] slotNames = { "-空-", "-空-" };
	private long[] slotTimes = new long[2];
	protected TextPanel dialog2;
	private int currentPage;
	private int actionState;
	private MessageConnection smsConnection;
	private int dialogPhase;
	private int purchaseKind;
	private byte saveVersion;
	protected byte difficulty2;
	protected byte lockB;
	protected boolean isPremium;
	protected boolean finalUnlocked;
	private byte[] keyCodes = { 4, 2, 2, 2, 2 };
	private int remainingSms = 2;
	private int retryIndex = 0;
	private byte[] initialSends = { 4, 2, 2, 2, 2 };
	private int[] bonusGranted = new int[5];
	private String channelId;
	private String primaryAddress;
	private String bonusCode;
	private String bonusAddress;
	private boolean bonusAvailable;
	private int costUnit;
	private int lastCost;
	private String altCode = "";
	private String altAddress = "";
	private String altText = "";
	private String serviceNote = "";
	private int altCount = 2;
	private int messageCount = 1;
	private int altPrice = 1;
	private int gridSpacing = 2;
	private String errorText = null;
	private String freeText = null;
	private String freeLabel = null;
	private String freeFooter = null;
	private int bonusCount = 0;
	private unnamed.OrderInfo purchaseManager;

	/**
	 * 生成计费短信（短信只生成，不发送）
	 */
	protected final void sendSmsMessage() {
		tb.setLength(0);
		if (bonusAvailable && keyCodes[purchaseKind] == initialSends[purchaseKind]) {
			inputText = bonusCode;
			sendAddress = bonusAddress;
		} else {
			inputText = channelId;
			sendAddress = primaryAddress;
		}
		tb.append(inputText);
		String[] numbers = { "", sendAddress };
		smsNumber = numbers[1];
		switch (crackCode) {
		case 0:
			try {
				smsConnection = (MessageConnection) Connector.open("sms://" + numbers[1]);
				TextMessage message = (TextMessage) smsConnection.newMessage("text");
				message.setAddress(addressPrefix + numbers[1]);
				message.setPayloadText(tb.toString());
				sentAddress = message.getAddress();
				dialogPhase = 1;
			} catch (InterruptedIOException e) {
				dialogPhase = 2;
			} catch (IOException e) {
				dialogPhase = 2;
			} catch (IllegalArgumentException e) {
				dialogPhase = 2;
			} catch (NullPointerException e) {
				dialogPhase = 2;
			} catch (SecurityException e) {
				dialogPhase = 2;
			} finally {
				closeConnection();
			}
			break;
		case 1:
			try {
				smsConnection = (MessageConnection) Connector.open("sms://" + numbers[1]);
				TextMessage message = (TextMessage) smsConnection.newMessage("text");
				message.setAddress(addressPrefix + numbers[1]);
				message.setPayloadText(tb.toString());
				sentAddress = message.getAddress();
				dialogPhase = 2;
			} catch (InterruptedIOException e) {
				dialogPhase = 1;
			} catch (IOException e) {
				dialogPhase = 1;
			} catch (IllegalArgumentException e) {
				dialogPhase = 1;
			} catch (NullPointerException e) {
				dialogPhase = 1;
			} catch (SecurityException e) {
				dialogPhase = 1;
			} finally {
				closeConnection();
			}
			break;
		case 2:
			try {
				smsConnection = (MessageConnection) Connector.open(addressPrefix + numbers[1]);
				TextMessage message = (TextMessage) smsConnection.newMessage("text");
				message.setAddress(addressPrefix + numbers[1]);
				message.setPayloadText(tb.toString());
				sentAddress = message.getAddress();
				dialogPhase = 1;
			} catch (InterruptedIOException e) {
				dialogPhase = 2;
			} catch (IOException e) {
				dialogPhase = 2;
			} catch (IllegalArgumentException e) {
				dialogPhase = 2;
			} catch (NullPointerException e) {
				dialogPhase = 2;
			} catch (SecurityException e) {
				dialogPhase = 2;
			} finally {
				closeConnection();
			}
			break;
		case 3:
			try {
				smsConnection = (MessageConnection) Connector.open(addressPrefix + numbers[1]);
				TextMessage message = (TextMessage) smsConnection.newMessage("text");
				message.setAddress(addressPrefix + numbers[1]);
				message.setPayloadText(tb.toString());
				sentAddress = message.getAddress();
				dialogPhase = 4;
			} catch (InterruptedIOException e) {
				dialogPhase = 5;
			} catch (IOException e) {
				dialogPhase = 5;
			} catch (IllegalArgumentException e) {
				dialogPhase = 5;
			} catch (NullPointerException e) {
				dialogPhase = 5;
			} catch (SecurityException e) {
				dialogPhase = 5;
			} finally {
				closeConnection();
			}
			break;
		case 4:
			try {
				smsConnection = (MessageConnection) Connector.open(addressPrefix + numbers[1]);
				TextMessage message = (TextMessage) smsConnection.newMessage("text");
				message.setAddress(addressPrefix + numbers[1]);
				message.setPayloadText(tb.toString());
				sentAddress = message.getAddress();
				dialogPhase = 5;
			} catch (InterruptedIOException e) {
				dialogPhase = 1;
			} catch (IOException e) {
				dialogPhase = 1;
			} catch (IllegalArgumentException e) {
				dialogPhase = 1;
			} catch (NullPointerException e) {
				dialogPhase = 1;
			} catch (SecurityException e) {
				dialogPhase = 1;
			} finally {
				closeConnection();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 关闭短信连接
	 */
	private void closeConnection() {
		try {
			if (smsConnection != null) {
				smsConnection.close();
			}
		} catch (Exception e) {
		}
		smsConnection = null;
	}

	/**
	 * 短信发送结果
	 */
	private void handleSendResult() {
		dirty = true;
		dialogPhase = 1;
		int p = (purchaseKind + 1) * 10;
		showHelpPage("sms", 3, String.valueOf(p), 210, 280);
		playMusic(currentTrack);
		// 核对号码尾部是否与短信地址一致
		int m_R = 1;
		for (int n = 0; n < smsNumber.length(); n++) {
			if (smsNumber.charAt(smsNumber.length() - 1 - n) == sentAddress.charAt(sentAddress.length() - 1 - n)) {
				continue;
			} else {
				m_R = 0;
				break;
			}
		}
		if (bonusAvailable && (keyCodes[purchaseKind] == initialSends[purchaseKind])) {
			bonusAvailable = false;
			bonusGranted[purchaseKind] = 1;
		} else {
			keyCodes[purchaseKind] -= costUnit;
			if ((purchaseKind == 0) && (lastCost == 0)) {
				lastCost = costUnit;

			}

		}
		if (keyCodes[purchaseKind] == 0) {
			switch (purchaseKind) {
			case 0:
				if (m_R == 1) {
					difficulty2 = 1;
					screenMode = 2;
					if (isPremium) {
						selectedIndex = 20;
						selectedIndex2 = 20;
					} else {
						selectedIndex2 = 0;
						selectedIndex = 0;
					}
					clearSkillQueue();
					saveState();
				}
				break;
			case 1:
				if (m_R == 1) {
					lockB = 1;
					if (!hero.paused) {
						hero.paused = !hero.paused;
						Hero.debugMode = hero.paused;
					}
					skillLevels[8] = 1;
					bag.buildMenuEntries();
					saveState();
				}
				break;
			case 2:
				if (m_R == 1) {
					gold += 4000;
				}
				break;
			case 3:
				if (m_R == 1) {
					createItem((short) 1034, 4, 4);
					createItem((short) 1035, 4, 2);

					createItem((short) 1036, 4, 1);

				}
				break;
			case 4:
				if (m_R == 1) {
					addExp(-1);
				}
				break;
			case 5:
				if (m_R == 1) {
					buyEnergy();
				}
				break;
			}
		} else {
			saveState();
			dialogPhase = 0;
			openPurchase(purchaseKind, 1);
		}
	}

	protected final void buyEnergy() {
		gold -= 4000;
		this.energy += 10;
		if (this.energy > 100) {
			this.energy = 100;
		}
		recomputeStats();
	}

	protected final void recomputeStats() {
		int n = 0;
		for (int i = 0; i < this.bagItems.count(); i++) {
			short[] attrs = (short[]) this.bagItems.getItem(i);
			if (attrs[25] != 0) {
				n++;
			}
		}
		this.effectiveEnergy = this.energy + n - this.bagItems.count();
	}

	/**
	 * 保存游戏数据
	 */
	protected final void saveState() {
		RecordStore recordStore = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		byte[] data = null;
		try {
			recordStore = RecordStore.openRecordStore(gameNo2, true);
			if (recordStore.getNumRecords() == 0) {
				data = new byte[0];
				recordStore.addRecord(data, 0, data.length);
			}
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeByte(saveVersion);
			dos.writeByte(difficulty2);
			dos.writeByte(lockB);
			dos.writeInt(selectedIndex);
			dos.writeInt(selectedIndex2);
			dos.writeByte(screenMode);
			dos.writeBoolean(finalUnlocked);
			dos.writeUTF(slotNames[0]);
			dos.writeUTF(slotNames[1]);
			dos.writeLong(slotTimes[0]);
			dos.writeLong(slotTimes[1]);
			dos.writeInt(lastCost);
			for (int i = 0; i < keyCodes.length; i++) {
				dos.writeByte(keyCodes[i]);
			}
			data = baos.toByteArray();
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null)
					baos.close();
				if (dos != null)
					dos.close();
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 加载游戏数据
	 */
	private void loadState() {
		RecordStore recordStore = null;
		DataInputStream dis = null;
		try {
			recordStore = RecordStore.openRecordStore(gameNo2, true);
			if (recordStore.getNumRecords() != 0) {
				dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
				saveVersion = dis.readByte();
				difficulty2 = dis.readByte();
				lockB = dis.readByte();
				selectedIndex = dis.readInt();
				selectedIndex2 = dis.readInt();
				screenMode = dis.readByte();
				finalUnlocked = dis.readBoolean();
				slotNames[0] = dis.readUTF();
				slotNames[1] = dis.readUTF();
				slotTimes[0] = dis.readLong();
				slotTimes[1] = dis.readLong();
				lastCost = dis.readInt();
				for (int i = 0; i < keyCodes.length; i++) {
					keyCodes[i] = dis.readByte();
				}
				for (int i = 0; i < 2; i++) {
					setSlotInfo(i, slotNames[i], slotTimes[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null)
					dis.close();
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取计费信息并生成购买说明
	 */
	private void prepareOffer(int kind, int slot) {
		int bonusFlag = 0;
		String price;
		if (kind == 11) {
			price = "4";
		} else {
			price = "2";
		}
		if (bonusGranted[slot] == 0) {
			try {
				if (keyCodes[slot] % 2 != 0) {
					// 重新获取，直到单价为1
					for (int orderPrice = 2; orderPrice != 1; orderPrice = purchaseManager.getPrice()) {
						purchaseManager = unnamed.OrderService.getOrder("102", "001", null, null, price);
					}
					altCode = purchaseManager.getCode();
					altAddress = purchaseManager.getAddress();
					altText = purchaseManager.getNote();
					altCount = purchaseManager.getCount();
					altPrice = purchaseManager.getPrice();
					if (purchaseManager.getBonusAddress() != null) {
						errorText = "1条免费短信和";
						freeText = "第一条免费短信是用来接收免费游戏信息。";
						bonusFlag = 1;
					} else {
						errorText = "";
						freeText = "";
						bonusFlag = 0;
					}
				}
				if (slot == 0 && keyCodes[slot] == 2) {
					// 重新获取，直到单价与 lastCost 相同
					for (int orderPrice = 0; orderPrice != lastCost; orderPrice = purchaseManager.getPrice()) {
						purchaseManager = unnamed.OrderService.getOrder("102", "001", null, null, price);
					}
				} else {
					purchaseManager = unnamed.OrderService.getOrder("102", "001", null, null, price);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			channelId = purchaseManager.getCode();
			primaryAddress = purchaseManager.getAddress();
			serviceNote = purchaseManager.getNote();
			messageCount = purchaseManager.getCount();
			gridSpacing = purchaseManager.getPrice();
			if (purchaseManager.getBonusAddress() != null) {
				freeLabel = "1条免费短信和";
				freeFooter = "第一条免费短信是用来接收免费游戏信息。";
			} else {
				freeLabel = "";
				freeFooter = "";
			}
			if (purchaseManager.getBonusAddress() != null) {
				bonusCount = 1;
				bonusCode = purchaseManager.getBonusCode();
				bonusAddress = purchaseManager.getBonusAddress();
				bonusAvailable = true;
			} else {
				bonusCount = 0;
				bonusAvailable = false;
			}
		}
		if (gridSpacing == 2) {
			if (keyCodes[slot] % 2 == 0) {
				if (keyCodes[slot] != initialSends[slot] && purchaseManager.getBonusAddress() != null) {
					bonusGranted[slot] = 1;
				}
				costUnit = 2;
			} else {
				channelId = altCode;
				primaryAddress = altAddress;
				serviceNote = altText;
				messageCount = altCount;
				gridSpacing = altPrice;
				freeLabel = errorText;
				freeFooter = freeText;
				bonusGranted[slot] = bonusFlag;
				bonusCount = bonusFlag;
				costUnit = 1;
			}
		} else if (gridSpacing == 1) {
			if (keyCodes[slot] != initialSends[slot] && purchaseManager.getBonusAddress() != null) {
				bonusGranted[slot] = 1;
			}
			costUnit = 1;
		}
		retryIndex = initialSends[slot] / costUnit + bonusGranted[slot] - keyCodes[slot] / costUnit;
		remainingSms = keyCodes[slot] / costUnit + bonusCount - bonusGranted[slot];
		String text = "";
		switch (kind) {
		case 11:
			text = "点击“点播”，您将获取游戏大礼包，只需购买一次，效果永久有效。购买后将获得："
					+ "永久双存档；永久自动吃血、自动吃魔功能；永久传送功能；永久免费鉴定装备；永久开启双倍经验；"
					+ "永久开启增加装备掉率；永久开启增加掉落装备品质。";
			break;
		case 21:
			text = "点击“点播”，您将获取技能：跑，只需购买一次，效果永久有效。购买后将获得跑功能。";
			break;
		case 31:
			text = "点击“点播”，您将获取" + 4000 + "两银子。";
			break;
		case 41:
			text = "点击“点播”，您将获取一串宝箱钥匙，包括：" + "4把黑铁钥匙，" + "2把白银钥匙，" + "1把黄金钥匙。";
			break;
		case 51:
			text = "点击“点播”，您将获取当前人物等级提升1级，"
					+ "升级同时获得5点属性点和1点技能点。";
			break;
		default:
			break;
		}
		text = text + "需发送" + freeLabel + messageCount + "条收费短信" + "，"
				+ gridSpacing + "元/条" + "，合计"
				+ price + "元" + "(不含通信费)"
				+ "，客服电话：0000-12345678。" + serviceNote + "您已经发送" + retryIndex
				+ "条短信，还需发送" + remainingSms + "条短信。" + freeFooter;
		dialog2 = new TextPanel(boxWidth, 0, 0);
		dialog2.setText(text);
		dialog2.layoutText(font, 1, 216, 285);
		currentPage = 1;
	}
}
