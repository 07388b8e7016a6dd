package base;

/**
 * A grid slot; nonzero range bytes mark it as a synthesis slot and the slots chain through next.
 */
public final class Slot {
	protected byte total;// 合成度
	protected byte first;// 合成度范围开始
	private byte second;// 合成度范围结束
	protected int value;// 合成出来的物品
	protected byte x;
	protected byte y;
	protected Slot next;

	public Slot(byte x, byte y, byte first, byte second) {
		this.x = x;// position x
		this.y = y;// position y
		if (first != 0 || second != 0) {// 是否为合成槽（非空槽）
			this.first = first;// 可合成度第一区间
			this.second = second;// 可合成度第二区间
			// Byte addition wraps, so ranges summing above 127 give a negative total.
			this.total = (byte) (this.first + this.second);// 合成度
		}

	}

	// 重置合成范围第一区间
	protected final void setFirst(byte i) {
		this.first = i;
		// Keeps total equal to first plus second after the change.
		this.total = (byte) (this.first + this.second);
	}
}
