package base;

/**
 * 地图数据结构
 */
public final class MapData {
	
	/** 地图ID */
	protected short mapId;
	
	/** 每个图片横、纵个数 */
	protected byte tileWidth, tileHeight;
	
	/** 层数 */
	protected byte layerCount;

	//地图数据
	protected byte[][] terrain;
	
	/**
	 * Each layer is a 2-D byte grid.
	 */
	protected byte[][] obstacles;
	
	/**
	 * Three-level byte arrays, one per region or trigger record.
	 */
	protected byte[][][] triggers;
	
	protected byte[][] events;
	
	protected byte[][] scripts;
	protected byte[][][] regions;
	
	//地图属性
    protected int flags;
}
