package base;

/**
 * A node of the path search; nonzero cost bytes give it an estimate and the nodes chain through next.
 */
public final class Slot {
	protected byte estimate;// 估计总代价
	protected byte cost;// 起点到此的代价
	private byte heuristic;// 到终点的估计代价
	protected int heapIndex;// 在开放堆中的位置
	protected byte x;
	protected byte y;
	protected Slot next;

	public Slot(byte x, byte y, byte cost, byte heuristic) {
		this.x = x;// position x
		this.y = y;// position y
		if (cost != 0 || heuristic != 0) {// 代价非零时才计算总代价
			this.cost = cost;// 起点到此的代价
			this.heuristic = heuristic;// 到终点的估计代价
			// Byte addition wraps, so costs summing above 127 give a negative estimate.
			this.estimate = (byte) (this.cost + this.heuristic);// 估计总代价
		}

	}

	// 重置起点到此的代价
	protected final void setCost(byte i) {
		this.cost = i;
		// Keeps estimate equal to cost plus heuristic after the change.
		this.estimate = (byte) (this.cost + this.heuristic);
	}
}
