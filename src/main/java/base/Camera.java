/*
 * Keeps the top-left of a 240×320 view over a tile map and draws each frame. loadMap builds the
 * map and sizes the pathfinding grids. The centering, scroll, shake, flash and weather methods set
 * fields that render then reads every frame. render moves the camera (following the hero or
 * stepping toward a scroll target), then draws the base layer, weather drops, layer 1, sprites,
 * statuses, layer 2, drops, world and flash. findPath runs a short, capped A* search on the same
 * tile grid and resets its shared arrays before it returns.
 */
package base;

import javax.microedition.lcdui.Graphics;

public final class Camera {

    /**
     * Margins in pixels that followPlayer keeps between the hero and the view edge it is moving
     * toward.
     */
    protected int halfWidth;
    protected int halfHeight;
    /**
     * Passed to tileMap.loadMap as the layer list for every map load.
     */
    private static int[] layerOrder = new int[]{0, 1, 2, 3};
    /**
     * Top-left of the view in map pixels; shared statically and clamped by the centering methods
     * to stay inside the map.
     */
    protected static int cameraX;
    protected static int cameraY;
    /**
     * Set by loadMap from layer 0; the 240 and 320 clamps elsewhere are measured against these.
     */
    protected static int mapPixelWidth;
    protected static int mapPixelHeight;
    /**
     * Tile counts from layer 0; the weather sweep uses them as its range and line count.
     */
    protected static int mapTileCols;
    protected static int mapTileRows;
    private int scrollSpeed;
    private int targetCameraX;
    private int targetCameraY;
    private int shakeType;
    private int shakeTimer;
    private int shakeOffset;
    private boolean cameraDirty;
    protected static TileMap tileMap;
    protected int scrollMode;
    protected boolean shaking;
    private String mapPath;
    private GameCanvas game;
    /**
     * -1 means no weather; 0 to 3 choose the sweep direction and which drop table drawWeatherDrop
     * reads.
     */
    protected static byte weatherType = -1;
    /**
     * Advanced once per frame while weather is on, so it sets how many lines the sweep has
     * reached.
     */
    protected static int weatherFrame = 0;
    private int particleOffset;
    /**
     * Ten width/height pairs, indexed by particleOffset times two; table B is used for types 2 and
     * 3.
     */
    private byte[] dropOffsetsA = new byte[]{3, 15, 5, 16, 8, 15, 10, 16, 13, 15, 16, 16, 14, 15, 16, 16, 12, 15, 16, 15};
    private byte[] dropOffsetsB = new byte[]{15, 3, 16, 5, 15, 8, 16, 10, 15, 13, 16, 16, 15, 14, 16, 16, 15, 12, 15, 16};
    protected int blankTicks;
    private int flashType;
    protected static boolean flashActive;
    /**
     * Grows from 0 while the flash runs; the flash ends once it reaches 16.
     */
    private static int flashRadius;
    private int flashColor;
    /**
     * Per-cell bits for the search, indexed x * gridRows + y: the bits above 0x7f mark a cell that
     * has been given a node, 0x40 marks a closed cell, and only bit 0x1 survives the cleanup after
     * each search.
     */
    private int[] tileFlags;
    private Slot startNode;
    private Slot endNode;
    private static int stepCost = 1;
    private int gridCols;
    private int gridRows;
    /**
     * Binary min-heap on estimate, 1-based: slot 0 is unused and a node's children sit at 2i and
     * 2i+1.
     */
    private Slot[] openHeap;
    /**
     * The open node for each cell, using the same index as tileFlags; entries are cleared when a
     * node is popped.
     */
    private Slot[] nodeGrid;
    private int openCount;

    public Camera(GameCanvas game) {
        this.game = game;
    }

    protected final void loadMap(String mapPath) {
        this.mapPath = mapPath;
        tileMap = new TileMap(240, 320, 16, 16);
        this.loadMapData();
        // Pixel width is the layer's height count times 16, and pixel height is its width count
        // times 16; a layer with 15 and 20 gives 320 wide and 240 high.
        mapPixelWidth = tileMap.getLayerHeight(0) << 4;
        mapPixelHeight = tileMap.getLayerWidth(0) << 4;
        mapTileRows = tileMap.getLayerWidth(0);
        mapTileCols = tileMap.getLayerHeight(0);
        // gridCols bounds x and gridRows bounds y in findPath, and every cell index is x *
        // gridRows + y.
        this.gridCols = tileMap.getLayerWidth(0);
        this.gridRows = tileMap.getLayerHeight(0);
        this.startNode = new Slot((byte)0, (byte)0, (byte)0, (byte)0);
        this.endNode = new Slot((byte)0, (byte)0, (byte)0, (byte)0);
        // One extra slot because the heap starts at index 1, so a full heap holds every cell.
        this.openHeap = new Slot[this.gridCols * this.gridRows + 1];
        this.nodeGrid = new Slot[this.gridCols * this.gridRows];
        this.tileFlags = new int[this.gridRows * this.gridCols];
    }

    protected final void loadMapData() {
        // The archive is set on the map file only while tileMap.loadMap runs and is cleared again
        // once it returns.
        GameCanvas.imageArchive = null;
        GameCanvas.imageArchive = new ImageArchive("/map/map.wp");
        tileMap.loadMap(this.mapPath, layerOrder, null, null);
        GameCanvas.imageArchive = null;
    }

    // A* search limited to 12 expansions; returns the path from the goal back towards the start
    protected final ObjectList findPath(int startY, int startX, int endY, int endX) {
        this.startNode.y = (byte)startY;
        this.startNode.x = (byte)startX;
        this.endNode.y = (byte)endY;
        this.endNode.x = (byte)endX;
        // Steps cost stepCost when fewer than three enemies are counted; with three or more, each
        // step gets a random cost from 1 to 10, so repeated searches can choose different routes.
        boolean forceUniform = false;
        boolean uniformCost = true;
        if (!forceUniform) {
            uniformCost = this.game.enemies.count() < 3;
        }

        // Emptying the heap count and seeding it with the start cell (cost 0, no parent) has to
        // come first; the loop ends at once on an empty heap.
        this.openCount = 0;
        this.relaxNode(this.startNode.x, this.startNode.y, (byte)0, null);
        Slot current = null;
        byte nextX = 0;
        byte nextY = 0;
        byte moveCost = 0;
        // The counter is decremented before each pop and stops at zero, so at most 11 nodes are
        // popped per call.
        int iterations = 12;
        Slot found;
        while (true) {
            // On an empty heap the result is null. If the cap is reached first, the last popped
            // node becomes the result, so the caller can get a partial route that ends short of
            // the goal.
            if (this.openCount == 0 || --iterations == 0) {
                found = this.openCount != 0 ? current : null;
                break;
            }

            // pop the cheapest node off the open heap
            Slot top = this.openHeap[1];
            Slot popped;
            if (this.openCount != 0) {
                // Pop: the last heap entry moves to the root with its stored index updated, and
                // the count shrinks by one.
                this.openHeap[this.openCount].heapIndex = 1;
                this.openHeap[1] = this.openHeap[this.openCount];
                this.openHeap[this.openCount] = null;
                this.openCount--;
                int child;
                // Sift the moved entry down, always swapping with the smaller-estimate child and
                // updating both heapIndex fields, until the heap order holds again.
                for (int index = 1; index << 1 <= this.openCount; index = child) {
                    if ((child = index << 1) != this.openCount && this.openHeap[child].estimate > this.openHeap[child + 1].estimate) {
                        child++;
                    }

                    if (this.openHeap[index].estimate <= this.openHeap[child].estimate) {
                        break;
                    }

                    Slot swap = this.openHeap[index];
                    this.openHeap[child].heapIndex = index;
                    this.openHeap[index] = this.openHeap[child];
                    swap.heapIndex = child;
                    this.openHeap[child] = swap;
                }
                popped = top;
            } else {
                popped = null;
            }

            // Marking the cell as opened and removing it from nodeGrid means no later neighbour
            // check can lower the cost of an already-popped node.
            this.tileFlags[popped.x * this.gridRows + popped.y] |= 0xffffff80;
            this.nodeGrid[popped.x * this.gridRows + popped.y] = null;
            current = popped;
            // Stop as soon as the goal cell itself is popped.
            if (popped.x == this.endNode.x && current.y == this.endNode.y) {
                found = current;
                break;
            }

            byte cellX = current.x;
            byte cellY = current.y;
            // Neighbours are visited in the order x+1, y+1, y-1, x-1. Each case checks its grid
            // bound and jumps to the next direction when the step would leave the grid.
            for (int dir = 3; dir >= 0; dir--) {
                switch (dir) {
                    case 0:
                        if ((nextX = (byte)(cellX - 1)) >= 0) {
                            nextY = cellY;
                            if (uniformCost) {
                                moveCost = (byte)stepCost;
                                break;
                            }
                            // A random cost here can send the search around ground the heuristic
                            // treats as cheap.
                            moveCost = (byte)GameUtils.randomRange(1, 10);
                            break;
                        }
                        continue;
                    case 1:
                        if ((nextY = (byte)(cellY - 1)) >= 0) {
                            nextX = cellX;
                            if (uniformCost) {
                                moveCost = (byte)stepCost;
                                break;
                            }
                            moveCost = (byte)GameUtils.randomRange(1, 10);
                            break;
                        }
                        continue;
                    case 2:
                        if ((nextY = (byte)(cellY + 1)) < this.gridRows) {
                            nextX = cellX;
                            if (uniformCost) {
                                moveCost = (byte)stepCost;
                                break;
                            }
                            moveCost = (byte)GameUtils.randomRange(1, 10);
                            break;
                        }
                        continue;
                    case 3:
                        if ((nextX = (byte)(cellX + 1)) < this.gridCols) {
                            nextY = cellY;
                            if (uniformCost) {
                                moveCost = (byte)stepCost;
                                break;
                            }
                            moveCost = (byte)GameUtils.randomRange(1, 10);
                            break;
                        }
                        continue;
                    default:
                        break;
                }

                // The same x * gridRows + y index as everywhere else; for gridRows 20, cell (3, 5)
                // is 65.
                int cell = nextX * this.gridRows + nextY;
                // Closed cells and cells GameUtils reports as blocked are skipped; that check
                // takes y first, then x.
                if ((this.tileFlags[cell] & 0x40) == 0 && !GameUtils.isBlocked(nextY, nextX)) {
                    // No opened bits means the cell has no node yet, so a new one is created with
                    // the parent set to current.
                    if ((this.tileFlags[cell] & ~0x7f) == 0) {
                        this.relaxNode(nextX, nextY, (byte)(current.cost + moveCost), current);
                    } else {
                        // Costs are bytes, so a sum above 127 wraps to a negative value.
                        byte newCost = (byte)(current.cost + moveCost);
                        if (this.nodeGrid[cell].cost > newCost) {
                            this.nodeGrid[cell].setCost(newCost);
                            this.nodeGrid[cell].next = current;
                            int heapIndex = this.nodeGrid[cell].heapIndex;
                            // Only entries still inside the heap are sifted up; the cheaper cost
                            // can move the node toward the root but never down.
                            if (heapIndex <= this.openCount) {
                                // sift the cheaper node up the heap
                                for (; heapIndex > 1 && this.openHeap[heapIndex].estimate < this.openHeap[heapIndex >> 1].estimate; heapIndex >>= 1) {
                                    Slot swap = this.openHeap[heapIndex];
                                    this.openHeap[heapIndex >> 1].heapIndex = heapIndex;
                                    this.openHeap[heapIndex] = this.openHeap[heapIndex >> 1];
                                    swap.heapIndex = heapIndex >> 1;
                                    this.openHeap[heapIndex >> 1] = swap;
                                }
                            }
                        }
                    }
                }
            }

            // The current cell is closed only after its neighbours are handled, which keeps it out
            // of its own neighbour checks.
            this.tileFlags[current.x * this.gridRows + current.y] |= 0x40;
        }

        // The grids and heap are reused by the next call, so every cell is reset to bit 0x1 only
        // and all node references are dropped before returning.
        for (int col = 0; col < this.gridCols; ++col) {
            for (int row = 0; row < this.gridRows; ++row) {
                this.nodeGrid[col * this.gridRows + row] = null;
                this.tileFlags[col * this.gridRows + row] &= 1;
            }
        }

        for (int index = 0; index < this.openHeap.length; ++index) {
            this.openHeap[index] = null;
        }

        // Prints a not-found message to standard output and returns null to the caller.
        if (found == null) {
            System.out.println("没找到路径");
            return null;
        }

        ObjectList path = new ObjectList();
        // Walks the parent links from the result. The start node has no parent, so it is left out;
        // entries are {y, x} and run from the goal back. For start (0,0) and goal (2,0) the list
        // is {0,2}, {0,1}.
        for (Slot node = found; node.next != null; node = node.next) {
            path.add(new int[]{node.y, node.x});
        }

        return path;
    }

    protected final void render(Graphics graphics) {
        // A position set by a centering or scroll call makes the tile map redraw fully on the next
        // render.
        if (this.cameraDirty) {
            tileMap.needsRedraw = true;
            this.cameraDirty = false;
        }

        switch (this.scrollMode) {
            case 0:
                // Following is skipped when there is no hero, its command is 0, or the game is in
                // state 19.
                if (GameCanvas.hero != null && GameCanvas.hero.command != 0 && this.game.state != 19) {
                    this.followPlayer();
                }
                break;
            case 1:
                // Scroll mode steps each axis by scrollSpeed per frame without overshooting.
                // For example, x moving from 100 toward 110 at speed 4 goes 104, 108, 110. Once
                // both axes arrive, the camera goes back to following the hero.
                if (cameraX < this.targetCameraX) {
                    cameraX = cameraX + this.scrollSpeed > this.targetCameraX ? this.targetCameraX : cameraX + this.scrollSpeed;
                } else if (cameraX > this.targetCameraX) {
                    cameraX = cameraX - this.scrollSpeed < this.targetCameraX ? this.targetCameraX : cameraX - this.scrollSpeed;
                }

                if (cameraY < this.targetCameraY) {
                    cameraY = cameraY + this.scrollSpeed > this.targetCameraY ? this.targetCameraY : cameraY + this.scrollSpeed;
                } else if (cameraY > this.targetCameraY) {
                    cameraY = cameraY - this.scrollSpeed < this.targetCameraY ? this.targetCameraY : cameraY - this.scrollSpeed;
                }

                if (cameraX == this.targetCameraX && cameraY == this.targetCameraY) {
                    this.scrollMode = 0;
                }
                break;
            default:
                break;
        }

        if (!this.shaking) {
            // blankTicks -1 keeps the base layer blank indefinitely, 0 draws the map, and a
            // positive value blanks it for that many frames. The countdown only advances when the
            // dialog box has no fill colour.
            switch (this.blankTicks) {
                case -1:
                    if (!this.game.dialogBox.tinted) {
                        GameUtils.fillScreen(graphics, 0);
                        break;
                    }
                    GameUtils.fillScreen(graphics, this.game.dialogBox.tintColor);
                    break;
                case 0:
                    if (!this.game.dialogBox.tinted) {
                        tileMap.render(graphics, cameraX, cameraY);
                        break;
                    }
                    GameUtils.fillScreen(graphics, this.game.dialogBox.tintColor);
                    break;
                default:
                    if (!this.game.dialogBox.tinted) {
                        this.blankTicks = this.blankTicks != 0 ? this.blankTicks - 1 : this.blankTicks;
                        GameUtils.fillScreen(graphics, 0);
                        break;
                    }
                    GameUtils.fillScreen(graphics, this.game.dialogBox.tintColor);
                    break;
            }

            // Weather is drawn over the base layer but under layer 1, sprites, statuses and layer
            // 2.
            this.renderWeather(graphics);
            tileMap.drawLayer(graphics, 1, 0, 0, cameraX, cameraY, 240, 320);
            this.game.drawSprites(graphics);
            this.game.drawStatuses(graphics);
            tileMap.drawLayer(graphics, 2, 0, 0, cameraX, cameraY, 240, 320);
            // While tinted or blanked, the map's empty cells get the tint colour; the tint colour
            // is passed even when blanking with no tint.
            if (this.game.dialogBox.tinted || this.blankTicks != 0) {
                tileMap.fillEmptyCells(graphics, 0, 0, cameraX, cameraY, 240, 320, this.game.dialogBox.tintColor);
            }
        } else {
            // shakeOffset flips between 0 and an amplitude every frame, and the amplitude drops as
            // the timer runs out. Type 0 lasts 6 frames (2, then 1 from timer 3 down); type 1
            // lasts 18 frames (4, 3, 2, 1).
            this.shakeTimer--;
            switch (this.shakeType) {
                case 0:
                    if (this.shakeTimer > 3) {
                        this.shakeOffset = this.shakeOffset == 0 ? this.shakeOffset + 2 : 0;
                        break;
                    }
                    this.shakeOffset = this.shakeOffset == 0 ? this.shakeOffset + 1 : 0;
                    break;
                case 1:
                    if (this.shakeTimer > 15) {
                        this.shakeOffset = this.shakeOffset == 0 ? this.shakeOffset + 4 : 0;
                        break;
                    }
                    if (this.shakeTimer > 10) {
                        this.shakeOffset = this.shakeOffset == 0 ? this.shakeOffset + 3 : 0;
                        break;
                    }
                    if (this.shakeTimer > 5) {
                        this.shakeOffset = this.shakeOffset == 0 ? this.shakeOffset + 2 : 0;
                        break;
                    }
                    this.shakeOffset = this.shakeOffset == 0 ? this.shakeOffset + 1 : 0;
                    break;
                default:
                    break;
            }

            // During a shake the base is always filled black first; a positive blank counter still
            // counts down, but -1 stays as it is.
            switch (this.blankTicks) {
                case -1:
                    GameUtils.fillScreen(graphics, 0);
                    break;
                case 0:
                    GameUtils.fillScreen(graphics, 0);
                    break;
                default:
                    GameUtils.fillScreen(graphics, 0);
                    this.blankTicks = this.blankTicks != 0 ? this.blankTicks - 1 : this.blankTicks;
                    break;
            }

            // The view origin shifts by shakeOffset on x. On y it shifts by -shakeOffset for hero
            // directions 0 and 2 and by +shakeOffset for 1 and 3. Any other direction leaves only
            // the black fill this frame.
            switch (GameCanvas.hero.direction) {
                case 0:
                case 2:
                    this.renderLayer(graphics, -1);
                    break;
                case 1:
                case 3:
                    this.renderLayer(graphics, 1);
                    break;
                default:
                    break;
            }

            // The camera keeps following the hero on every shake frame, whatever the hero's
            // command is. The shake ends when the decremented timer reaches exactly 0.
            this.followPlayer();
            if (this.shakeTimer == 0) {
                this.shaking = false;
            }
        }

        this.game.drawDrops(graphics);
        this.game.drawWorld(graphics);
        // The flash draws over everything else, after drops and world, in flashColor.
        if (flashActive) {
            GameUtils.setClipWithColor(graphics, this.flashColor);
            switch (this.flashType) {
                case 0:
                    // A 16 by 21 grid of 16 px cells covers 256×336, more than the 240×320 view,
                    // so every screen cell gets a square.
                    for (int col = 0; col < 16; ++col) {
                        for (int row = 0; row < 21; ++row) {
                            // Type 0 grows a square from each cell centre: radius 4 gives an 8×8
                            // square at offset 4, and radius 8 fills the whole cell.
                            graphics.fillRect((col << 4) + 8 - flashRadius, (row << 4) + 8 - flashRadius, flashRadius << 1, flashRadius << 1);
                        }
                    }
                    break;
                case 1:
                    for (int col = 0; col < 16; ++col) {
                        for (int row = 0; row < 21; ++row) {
                            // Type 1 shrinks a square inset by the radius: radius 4 gives 8×8 at
                            // offset 4, and from radius 8 on the size is zero or less, so nothing
                            // is drawn.
                            graphics.fillRect((col << 4) + flashRadius, (row << 4) + flashRadius, 16 - (flashRadius << 1), 16 - (flashRadius << 1));
                        }
                    }
                    break;
                default:
                    break;
            }

            // The radius grows on even frame counts only, so the flash runs about 32 frames before
            // reaching 16.
            if (GameCanvas.frameCount % 2L == 0L) {
                flashRadius++;
            }

            if (flashRadius >= 16) {
                flashActive = false;
            }
        }
    }

    /**
     * Shaken version of the normal draw order. The view origin moves by shakeOffset on x and by
     * direction times shakeOffset on y. Statuses are drawn last here, above layer 2.
     */
    private void renderLayer(Graphics graphics, int direction) {
        if (this.game.dialogBox.tinted) {
            GameUtils.fillScreen(graphics, this.game.dialogBox.tintColor);
        } else if (this.blankTicks == 0) {
            // The base layer is drawn only with no tint and no blanking; otherwise the black fill
            // made earlier in render remains.
            tileMap.render(graphics, cameraX + this.shakeOffset, cameraY + direction * this.shakeOffset);
        }

        this.renderWeather(graphics);
        tileMap.drawLayer(graphics, 1, 0, 0, cameraX + this.shakeOffset, cameraY + direction * this.shakeOffset, 240, 320);
        this.game.drawSprites(graphics);
        tileMap.drawLayer(graphics, 2, 0, 0, cameraX + this.shakeOffset, cameraY + direction * this.shakeOffset, 240, 320);
        if (this.game.dialogBox.tinted || this.blankTicks != 0) {
            tileMap.fillEmptyCells(graphics, 0, 0, cameraX + this.shakeOffset, cameraY + direction * this.shakeOffset, 240, 320, this.game.dialogBox.tintColor);
        }

        this.game.drawStatuses(graphics);
    }

    /**
     * Turns weather off and restarts the sweep from its first line for the next weather type set.
     */
    protected static void resetWeather() {
        weatherType = -1;
        weatherFrame = 0;
    }

    private void renderWeather(Graphics graphics) {
        // particleOffset is reset here and then set again for every line drawn.
        if (weatherType != -1) {
            this.particleOffset = 0;
            // Sets the fixed colour used for every drop.
            GameUtils.setClipWithColor(graphics, 5398634);
            switch (weatherType) {
                case 0:
                case 1: {
                    int from = GameUtils.pixelToTileX(cameraX);
                    int to = GameUtils.pixelToTileX(cameraX + 240);

                    // Lines from the newest (weatherFrame) down to 1 are drawn, skipping line
                    // numbers beyond the map's extent. One more line is added each frame, so the
                    // weather sweeps across the map and then stays on it.
                    for (int frame = weatherFrame; frame > 0; --frame) {
                        if (frame >= 0 && frame <= mapTileRows) {
                            this.renderWeatherColumns(graphics, from, to, mapTileCols >> 1, frame);
                        }
                    }
                    break;
                }
                case 2:
                case 3: {
                    int from = GameUtils.pixelToTileY(cameraY);
                    int to = GameUtils.pixelToTileY(cameraY + 320);

                    for (int frame = weatherFrame; frame > 0; --frame) {
                        if (frame >= 0 && frame <= mapTileCols) {
                            this.renderWeatherColumns(graphics, from, to, mapTileRows >> 1, frame);
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            // The counter keeps climbing after the sweep has covered the map; lines past the
            // extent are skipped by the checks above.
            ++weatherFrame;
        }
    }

    private void renderWeatherColumns(Graphics graphics, int from, int to, int count, int frame) {
        this.particleOffset = (weatherFrame - frame) % 10;
        if (this.particleOffset < 0) {
            this.particleOffset = 10 + this.particleOffset;
        }

        switch (weatherType) {
            case 0:
                for (int index = 0; index < count; ++index) {
                    // Type 0 fills odd columns on rows counted up from mapTileRows. The test uses
                    // from - 1 so that column 2i+1 is drawn when it reaches the first visible
                    // column.
                    if (index << 1 >= from - 1 && index << 1 <= to) {
                        this.drawWeatherDrop(graphics, mapTileRows - frame, (index << 1) + 1, this.particleOffset);
                    }
                }
                return;
            case 1:
                for (int index = 0; index < count; ++index) {
                    // Type 1 fills even columns, on the row equal to the line number.
                    if (index << 1 >= from && index << 1 <= to) {
                        this.drawWeatherDrop(graphics, frame, index << 1, this.particleOffset);
                    }
                }
                break;
            case 2:
                for (int index = 0; index < count; ++index) {
                    // Type 2 fills odd rows at the column counted back from mapTileCols, limited
                    // to the visible tile rows.
                    if ((index << 1) + 1 >= from && (index << 1) + 1 <= to) {
                        this.drawWeatherDrop(graphics, (index << 1) + 1, mapTileCols - frame, this.particleOffset);
                    }
                }
                return;
            case 3:
                for (int index = 0; index < count; ++index) {
                    // Type 3 fills even rows at the column equal to the line number.
                    if (index << 1 >= from && index << 1 <= to) {
                        this.drawWeatherDrop(graphics, index << 1, frame, this.particleOffset);
                    }
                }
                return;
            default:
                break;
        }
    }

    private void drawWeatherDrop(Graphics graphics, int row, int col, int frame) {
        byte width;
        byte height;
        // frame is 0 to 9, so the pair index runs from 0 to 18 within the 20-byte tables.
        if (weatherType != 3 && weatherType != 2) {
            width = this.dropOffsetsA[frame << 1];
            height = this.dropOffsetsA[(frame << 1) + 1];
        } else {
            width = this.dropOffsetsB[frame << 1];
            height = this.dropOffsetsB[(frame << 1) + 1];
        }

        // While shaking, drops are moved by shakeOffset on x and on y, with the y sign set by the
        // hero direction; a direction outside 0 to 3 draws no drop.
        if (this.shaking) {
            switch (GameCanvas.hero.direction) {
                case 0:
                case 2:
                    // (16 - width) >> 1 centres the drop in its 16 px cell; width 5, for example,
                    // gives an inset of 5. While the shake runs, drops are offset by shakeOffset
                    // with a sign taken from the hero direction.
                    graphics.fillRect((col << 4) + (16 - width >> 1) - cameraX + this.shakeOffset, (row << 4) + (16 - height >> 1) - cameraY - this.shakeOffset, width, height);
                    return;
                case 1:
                case 3:
                    graphics.fillRect((col << 4) + (16 - width >> 1) - cameraX + this.shakeOffset, (row << 4) + (16 - height >> 1) - cameraY + this.shakeOffset, width, height);
                    break;
                default:
                    break;
            }
            return;
        }

        // Without a shake, a drop is placed at its cell's pixel position minus the camera origin.
        graphics.fillRect((col << 4) + (16 - width >> 1) - cameraX, (row << 4) + (16 - height >> 1) - cameraY, width, height);
    }

    protected final void followPlayer() {
        // With pushSpeed at -1, the camera moves along only the hero's direction axis (0 up, 1
        // down, 2 left, 3 right). Otherwise it falls back to the horizontal rule driven by facing.
        if (GameCanvas.pushSpeed == -1) {
            int position;
            switch (GameCanvas.hero.direction) {
                case 0:
                    // For example, with halfHeight 80, hero y 300 and camera y 250, the hero is 50
                    // px from the top, so the camera y becomes 220, and it never goes below 0.
                    if (GameCanvas.hero.startY - cameraY < halfHeight) {
                        position = GameCanvas.hero.startY - halfHeight;
                        cameraY = position < 0 ? 0 : position;
                        return;
                    }
                    break;
                case 1:
                    if (GameCanvas.hero.startY - cameraY > 320 - halfHeight) {
                        position = GameCanvas.hero.startY - (320 - halfHeight);
                        cameraY = position > mapPixelHeight - 320 ? mapPixelHeight - 320 : position;
                        return;
                    }
                    break;
                case 2:
                    if (GameCanvas.hero.startX - cameraX < halfWidth) {
                        position = GameCanvas.hero.startX - halfWidth;
                        cameraX = position < 0 ? 0 : position;
                        return;
                    }
                    break;
                case 3:
                    if (GameCanvas.hero.startX - cameraX > 240 - halfWidth) {
                        position = GameCanvas.hero.startX - (240 - halfWidth);
                        cameraX = position > mapPixelWidth - 240 ? mapPixelWidth - 240 : position;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Only facings 2 and 3 move the camera here, so vertical facings leave it still.
        this.followPlayerAxis(GameCanvas.hero.facing);
    }

    /**
     * Pushes the view left or right so the hero stays at least halfWidth from the edge it faces,
     * clamped to 0 and to mapPixelWidth - 240.
     */
    protected final void followPlayerAxis(int facing) {
        int position;
        switch (facing) {
            case 2:
                if (GameCanvas.hero.startX - cameraX < halfWidth) {
                    position = GameCanvas.hero.startX - halfWidth;
                    cameraX = position < 0 ? 0 : position;
                    return;
                }
                break;
            case 3:
                if (GameCanvas.hero.startX - cameraX > 240 - halfWidth) {
                    position = GameCanvas.hero.startX - (240 - halfWidth);
                    cameraX = position > mapPixelWidth - 240 ? mapPixelWidth - 240 : position;
                }
                break;
            default:
                break;
        }
    }

    protected final void centerCameraOnPlayer() {
        // The hero goes to the centre of the 240×320 view, clamped to the map. On a 480 px wide
        // map, hero x 400 gives 280, which is then clamped to 240.
        cameraX = GameCanvas.hero.startX - 120 < 0 ? 0 : GameCanvas.hero.startX - 120;
        // The right-edge clamp runs last, so on a map narrower than 240 px (say 160) camera x
        // becomes -80.
        cameraX = cameraX + 240 > mapPixelWidth ? mapPixelWidth - 240 : cameraX;
        cameraY = GameCanvas.hero.startY - 160 < 0 ? 0 : GameCanvas.hero.startY - 160;
        cameraY = cameraY + 320 > mapPixelHeight ? mapPixelHeight - 320 : cameraY;
        this.cameraDirty = true;
    }

    /**
     * Same clamping as centerCameraOnPlayer, but for any map point; it sets the position at once
     * instead of scrolling.
     */
    protected final void centerCameraAt(int x, int y) {
        cameraX = x - 120 < 0 ? 0 : x - 120;
        cameraX = cameraX + 240 > mapPixelWidth ? mapPixelWidth - 240 : cameraX;
        cameraY = y - 160 < 0 ? 0 : y - 160;
        cameraY = cameraY + 320 > mapPixelHeight ? mapPixelHeight - 320 : cameraY;
        this.cameraDirty = true;
    }

    /**
     * Clamps the target the same way as centerCameraAt. render then moves toward it by speed
     * pixels per frame and returns to follow mode on arrival; a speed of 0 never arrives.
     */
    protected final void startCameraScroll(int x, int y, int speed) {
        this.scrollSpeed = speed;
        this.targetCameraX = x - 120 < 0 ? 0 : x - 120;
        this.targetCameraX = this.targetCameraX + 240 > mapPixelWidth ? mapPixelWidth - 240 : this.targetCameraX;
        this.targetCameraY = y - 160 < 0 ? 0 : y - 160;
        this.targetCameraY = this.targetCameraY + 320 > mapPixelHeight ? mapPixelHeight - 320 : this.targetCameraY;
        this.scrollMode = 1;
        this.cameraDirty = true;
    }

    /**
     * Same horizontal rule as followPlayerAxis, reading the hero's facing directly.
     */
    protected final void clampCameraX() {
        switch (GameCanvas.hero.facing) {
            case 2:
                if (GameCanvas.hero.startX - cameraX < halfWidth) {
                    int left = GameCanvas.hero.startX - halfWidth;
                    cameraX = left < 0 ? 0 : left;
                    return;
                }
                break;
            case 3:
                if (GameCanvas.hero.startX - cameraX > 240 - halfWidth) {
                    int right = GameCanvas.hero.startX - (240 - halfWidth);
                    cameraX = right > mapPixelWidth - 240 ? mapPixelWidth - 240 : right;
                }
                break;
            default:
                break;
        }
    }

    /**
     * -1 blanks the base layer until set again, 0 draws it, and n blanks it for n counted frames.
     */
    protected final void setBlankTicks(int ticks) {
        this.blankTicks = ticks;
    }

    protected final void startShake(int type) {
        this.shakeType = type;
        // Type 0 runs 6 frames and type 1 runs 18; any other type keeps the previous timer value.
        switch (type) {
            case 0:
                this.shakeTimer = 6;
                break;
            case 1:
                this.shakeTimer = 18;
                break;
            default:
                break;
        }

        this.shaking = true;
    }

    protected final void startFlash(int type, int color) {
        this.flashType = type;
        // The radius restarts at 0, so a new flash replaces one already running.
        flashRadius = 0;
        this.flashColor = color;
        flashActive = true;
    }

    /**
     * scrollMode, blankTicks, flash and weather are left as they are.
     */
    protected final void resetState() {
        this.scrollSpeed = 0;
        this.targetCameraX = 0;
        this.targetCameraY = 0;
        this.shakeType = 0;
        this.shakeTimer = 0;
        this.shakeOffset = 0;
        this.cameraDirty = false;
        this.shaking = false;
    }

    // creates a node for the cell and pushes it onto the open heap
    private void relaxNode(byte cellX, byte cellY, byte pathCost, Slot parent) {
        // The heuristic is stepCost times the Manhattan distance to the goal, stored as a byte;
        // cell (1,0) with goal (5,2) gives 6.
        this.nodeGrid[cellX * this.gridRows + cellY] = new Slot(cellX, cellY, pathCost, (byte)(stepCost * (Math.abs(this.endNode.x - cellX) + Math.abs(this.endNode.y - cellY))));
        this.nodeGrid[cellX * this.gridRows + cellY].next = parent;
        Slot node = this.nodeGrid[cellX * this.gridRows + cellY];
        // When the heap is full the node is recorded in nodeGrid but not pushed, so it is never
        // popped.
        if (this.openCount != this.openHeap.length - 1 && node != null) {
            ++this.openCount;

            int index;
            // Sift up: parents with a larger estimate move down one level until the new node's
            // slot is found.
            for (index = this.openCount; index > 1 && node.estimate < this.openHeap[index >> 1].estimate; index >>= 1) {
                this.openHeap[index >> 1].heapIndex = index;
                this.openHeap[index] = this.openHeap[index >> 1];
            }

            this.openHeap[index] = node;
            this.openHeap[index].heapIndex = index;
        }

        // Marks the cell opened even if the push was skipped, so later visits treat it as having a
        // node.
        this.tileFlags[cellX * this.gridRows + cellY] |= -128;
    }
}
