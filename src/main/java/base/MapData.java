package base;

/**
 * 事件表条目
 */
public final class MapData {
	
	/** 条目ID */
	protected short id;
	
	/** 模式；状态（0 空闲，1 执行中） */
	protected byte mode, status;
	
	/** 执行中的条件列表索引 */
	protected byte activeList;

	//条件取反标志
	protected byte[][] negate;
	
	/**
	 * Type code of each condition, one row per condition list.
	 */
	protected byte[][] conditionTypes;
	
	/**
	 * Raw parameter block of each condition, shaped as conditionTypes.
	 */
	protected byte[][][] conditionArgs;
	
	protected byte[][] commandTypes;
	
	protected byte[][] commandProgress;
	protected byte[][][] commandArgs;
	
	//条件 5、10、15 的首个参数
    protected int conditionId;
}
