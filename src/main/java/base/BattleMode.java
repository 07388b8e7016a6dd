/*
 * Plays a story scene, a /story/ resource that event command 5 names, on the GameScreen it was
 * given (the canvas's DialogBox). The scene is a count followed by that many commands; each
 * command is an op number, one per GameScreen method in the interface's order, and the method's
 * arguments. tick is called once per frame: it runs commands in order until one of the poll methods
 * has to be waited on, and it calls that poll once per frame until it answers true. isFinished
 * reports the end of the scene and reset skips whatever is left of it.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;

public final class BattleMode {
	private GameScreen arena;
	private DataInputStream script;
	/**
	 * Commands not read yet. waitOp is the poll being waited on, or -1 when none is, and waitArg
	 * is its argument for the polls that take one.
	 */
	private int remaining;
	private int waitOp = -1;
	private int waitArg;

	public BattleMode() {
	}

	protected final void setArena(DialogBox arena) {
		this.arena = arena;
	}

	// A missing or unreadable scene is left as finished, so the story ends on the next poll.
	protected final void loadScene(String path) {
		this.close();
		try {
			this.script = GameUtils.openResource(path);
			this.remaining = this.script.readShort();
		} catch (Exception ex) {
			System.out.println("剧情脚本读取失败: " + path);
			this.close();
		}
	}

	protected final boolean isFinished() {
		return this.remaining <= 0 && this.waitOp == -1;
	}

	protected final void tick() {
		if (this.waitOp != -1) {
			if (!this.poll(this.waitOp, this.waitArg)) {
				return;
			}
			this.waitOp = -1;
		}
		// Runs on until a poll must be waited on; that poll is first asked on the next frame.
		while (this.remaining > 0 && this.waitOp == -1) {
			--this.remaining;
			try {
				this.runCommand(this.script.readUnsignedByte());
			} catch (IOException ex) {
				System.out.println("剧情脚本不完整");
				this.close();
			}
		}
		if (this.remaining <= 0 && this.waitOp == -1) {
			this.close();
		}
	}

	// Skips the rest of the scene and clears what the screen still has queued.
	protected final void reset() {
		this.close();
		if (this.arena != null) {
			this.arena.clearWeatherAndMoves();
		}
	}

	private void close() {
		this.remaining = 0;
		this.waitOp = -1;
		if (this.script != null) {
			try {
				this.script.close();
			} catch (Exception ex) {
			}
			this.script = null;
		}
	}

	private void runCommand(int op) throws IOException {
		DataInputStream in = this.script;
		GameScreen screen = this.arena;
		switch (op) {
		case 0:
			screen.clearTint();
			break;
		case 1:
			screen.loadDialog(in.readUTF());
			break;
		case 2:
			screen.clearTarget();
			break;
		case 3:
			screen.showTip(in.readInt());
			break;
		case 4:
		case 11:
		case 19:
		case 20:
		case 21:
		case 24:
			this.waitOp = op;
			break;
		case 5:
		case 22:
		case 23:
			this.waitOp = op;
			this.waitArg = in.readInt();
			break;
		case 6:
			screen.showFace(in.readInt(), in.readInt(), in.readInt());
			break;
		case 7:
			screen.playAnimation(in.readInt(), in.readInt(), in.readInt(), in.readInt());
			break;
		case 8:
			screen.scrollCameraTo(in.readInt(), in.readInt(), in.readInt());
			break;
		case 9:
			screen.spawnRole(in.readInt(), in.readInt(), in.readUTF());
			break;
		case 10:
			screen.spawnRoleAt(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readUTF());
			break;
		case 12:
			screen.removeUnit(in.readInt());
			break;
		case 13:
			screen.queueMove(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
			break;
		case 14:
			screen.expectKey(in.readInt(), in.readInt());
			break;
		case 15:
			screen.placeUnit(in.readInt(), in.readInt(), in.readInt());
			break;
		case 16:
			screen.startDialog(ActorController.readIntArray2D(in));
			break;
		case 17:
			screen.clearWeatherAndMoves();
			break;
		case 18:
			screen.setTint(in.readInt());
			break;
		case 25:
			screen.setWeather(in.readInt(), in.readInt(), in.readInt(), in.readInt());
			break;
		case 26:
			screen.startFlash(in.readInt(), in.readInt(), in.readInt());
			break;
		case 27:
			screen.showScrollText(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
			break;
		case 28:
			screen.showMessage(in.readInt(), in.readInt(), in.readInt());
			break;
		case 29:
			screen.centerCameraOn(in.readInt(), in.readInt());
			break;
		case 30:
			screen.shakeScreen(in.readInt());
			break;
		case 31:
			screen.setTarget(in.readInt());
			break;
		case 32:
			screen.followUnit(in.readInt());
			break;
		default:
			System.out.println("未知剧情指令: " + op);
			this.close();
			break;
		}
	}

	private boolean poll(int op, int arg) {
		switch (op) {
		case 4:
			return this.arena.isMessageDone();
		case 5:
			return this.arena.isFaceDone(arg);
		case 11:
			return this.arena.isFlashDone();
		case 19:
			return this.arena.isCameraIdle();
		case 20:
			return this.arena.isShakeDone();
		case 21:
			return this.arena.isDialogDone();
		case 22:
			return this.arena.isMoveDone(arg);
		case 23:
			return this.arena.countKeyPress(arg);
		case 24:
			return this.arena.isScrollTextDone();
		default:
			return true;
		}
	}
}
