/*
 * Plays frame sequences held in a TileMap2 and draws them. play or playOnce picks a sequence,
 * resets to frame 0 and loads that frame's duration into frameTicks. advance, called once per
 * tick, counts frameTicks down and steps frameIndex when it runs out. The draw methods then pass a
 * sequence and frame to TileMap2.draw. playMode decides both how advance moves and which draw
 * calls paint, and changed marks a fresh sequence so drawClipped can paint a finished mode-3
 * sequence once.
 */
package base;

import javax.microedition.lcdui.Graphics;

public final class AnimPlayer {
    protected int flags;
    /**
     * Ticks left before the next frame; reloaded from frameDuration whenever the index moves or a
     * sequence starts.
     */
    protected short frameTicks;
    protected int frameIndex;
    /**
     * 0 loops, 1 and 3 play through once and stop, and any other value holds the frame still; the
     * draw methods paint nothing in mode 2 or for values outside 0 to 4.
     */
    private byte playMode;
    private TileMap2 sequences;
    private int seqId;
    /**
     * Set when setSequence switches sequence; cleared after drawClipped paints a finished mode-3
     * sequence once.
     */
    private boolean changed;

    protected final int getFrameCount(int index) {
        return this.sequences.getPartCount(0);
    }

    public AnimPlayer(TileMap2 sequences) {
        this.sequences = sequences;
    }

    protected final TileMap2 getSequences() {
        return this.sequences;
    }

    /**
     * Attribute 5 of the current sequence and frame.
     */
    protected final short frameDuration() {
        return this.sequences.getAttribute(this.seqId, this.frameIndex, (byte) 5);
    }

    protected final short getFrameValue(int box, byte kind) {
        return this.sequences.getCoord(this.seqId, this.frameIndex, box, kind);
    }

    /**
     * seq, frame and kind are used, but box is ignored and box 0 is read.
     */
    protected final short getValueAt(int seq, int frame, int box, byte kind) {
        return this.sequences.getCoord(seq, frame, 0, kind);
    }

    protected final short getBoxCount() {
        return this.sequences.getFrameCount(this.seqId, this.frameIndex);
    }

    protected final int getSeqId() {
        return this.seqId;
    }

    protected final int getFrameIndex() {
        return this.frameIndex;
    }

    private void setSequence(int id, byte mode) {
        // An unknown id, or the one already playing, is ignored, so calling play every tick does
        // not restart the animation.
        if (this.sequences.hasGroup(id) && id != this.seqId) {
            this.seqId = id;
            this.frameIndex = 0;
            this.playMode = mode;
            this.changed = true;
            this.frameTicks = this.frameDuration();
        }
    }

    protected final void play(int id) {
        setSequence(id, (byte) 0);
    }

    protected final void playOnce(int id) {
        // Set before setSequence, so a call with the current id still switches to one-shot without
        // restarting from frame 0.
        this.playMode = 1;
        setSequence(id, (byte) 1);
    }

    protected final void resetFrame() {
        this.frameIndex = 0;
        this.frameTicks = this.frameDuration();
    }

    protected final void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    protected final void setDirection(int direction) {
        this.setFrameIndex(direction);
    }

    protected final int getFrameX(int seq) {
        return this.sequences.getAttribute(seq, this.frameIndex, (byte) 1);
    }

    protected final int getFrameY(int seq) {
        return this.sequences.getAttribute(seq, this.frameIndex, (byte) 2);
    }

    protected final int getFrameWidth(int seq) {
        return this.sequences.getAttribute(seq, this.frameIndex, (byte) 3);
    }

    protected final int getFrameHeight(int seq) {
        return this.sequences.getAttribute(seq, this.frameIndex, (byte) 4);
    }

    protected final void trySetSequence(int id) {
        // Unlike setSequence, keeps frameIndex, frameTicks and playMode, and leaves changed alone.
        if (this.sequences.hasGroup(id)) {
            this.seqId = id;
        }
    }

    protected final void advance() {
        short partCount;
        // Part counts of -1 and 0 skip advancing; 0 would also make the modulo in tickFrame divide
        // by zero.
        if ((partCount = this.sequences.getPartCount(this.seqId)) != -1 && partCount != 0) {
            switch (this.playMode) {
                case 0:
                    this.tickFrame(partCount);
                    return;
                case 1:
                case 3:
                    // One-shot modes stop ticking once isNearEnd holds, so the sequence rests on
                    // its last frame instead of wrapping to 0.
                    if (!this.isNearEnd()) {
                        this.tickFrame(partCount);
                    }
                    break;
                default:
                    return;
            }
        }
    }

    private void tickFrame(int maxFrames) {
        // With 4 frames, index 3 running out of ticks wraps to 0 through the modulo, and that
        // frame's duration is loaded.
        if (--this.frameTicks <= 0) {
            this.frameIndex = ++this.frameIndex % maxFrames;
            this.frameTicks = this.frameDuration();
        }
    }

    protected final boolean isNearEnd() {
        // True on the last frame with at most one tick left, the tick before tickFrame would wrap.
        return this.frameIndex == this.sequences.getPartCount(this.seqId) - 1 && this.frameTicks <= 1;
    }

    protected final boolean isOnLastFrame() {
        return this.frameIndex == this.sequences.getPartCount(this.seqId) - 1;
    }

    protected final void draw(Graphics g, int x, int y) {
        this.drawFrame(g, x, y, this.seqId, this.frameIndex);
    }

    // Draws relative to the camera.
    protected final void drawFrame(Graphics g, int x, int y, int seqId, int frameIndex) {
        // Only this method subtracts the camera position; drawAt and drawClipped use the given
        // position as is.
        int screenX = x - Camera.cameraX;
        int screenY = y - Camera.cameraY;
        // Modes 0, 1 and 4 draw and fall through to the break.
        switch (this.playMode) {
            case 0:
            case 1:
            case 4:
                this.sequences.draw(g, screenX, screenY, seqId, frameIndex, 0, 0, 0, 0);
            default:
                break;
            case 3:
                this.isNearEnd();
                this.sequences.draw(g, screenX, screenY, seqId, frameIndex, 0, 0, 0, 0);
        }
    }

    protected final void drawAt(Graphics g, int x, int y, int seqId, int frameIndex) {
        switch (this.playMode) {
            case 0:
            case 1:
            case 4:
                this.sequences.draw(g, x, y, seqId, frameIndex, 0, 0, 0, 0);
            default:
                break;
            case 3:
                this.isNearEnd();
                this.sequences.draw(g, x, y, seqId, frameIndex, 0, 0, 0, 0);
        }
    }

    protected final void drawClipped(Graphics g, int x, int y, int seqId, int frameIndex, int clipX, int clipY, int clipWidth, int clipHeight) {
        switch (this.playMode) {
            case 0:
            case 1:
            case 4:
                this.sequences.draw(g, x, y, 0, frameIndex, 0, clipY, 0, clipHeight);
            default:
                break;
            case 3:
                // The last frame, where advance freezes a one-shot sequence, counts as finished here.
                if (!this.isNearEnd()) {
                    this.sequences.draw(g, x, y, 0, frameIndex, 0, clipY, 0, clipHeight);
                } else if (this.changed) {
                    this.sequences.draw(g, x, y, 0, frameIndex, 0, clipY, 0, clipHeight);
                    this.changed = false;
                }
        }
    }

    protected final void release() {
        this.sequences.unload();
    }
}
