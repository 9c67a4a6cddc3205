/*
 * Renders an isometric tile map and the sprites placed on it, and answers walkability queries. The
 * constructor reads the per-kind table tileInfo from the "refe.dat" entry of /map.pkg. loadLevel
 * then reads a level's size, cell geometry and tile grid, rewrites ids through mirrorTable and
 * loads each tile's image. addUnit and removeUnit keep sprites and the occupancy grid in step, and
 * tickUnits updates each sprite. paint centres the view on the player and draws tiles whose field
 * 4 is 1, hands other tiles and non-type-2 sprites to the recursive drawUnits, and draws type-2
 * sprites last.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an isometric map. tiles is indexed [column][row], with mapWidth columns and mapHeight rows.
 * Negative ids are drawn mirrored. Ids above 60 are extra cells of the multi-cell tile whose id is
 * 60 less.
 */
public class MapRenderer
{
    /**
     * When true, tickUnits returns without updating sprites.
     */
    public boolean visible;
    int scrollX;
    int mapWidth;
    Sprite player;
    /**
     * Cycles 0, 1, 2, 3 in tickUnits.
     */
    int animFrame;
    GameCanvas gameCanvas;
    /**
     * Fixed 30 slots; a null slot is free.
     */
    Sprite sprites[];
    int tileKinds;
    /**
     * One row per tile id. Fields 0 and 1 act as the column and row span of multi-cell tiles, 2
     * and 3 as x and y drawing offsets, and field 4 is 1 for tiles isWalkable accepts.
     */
    public short[][] tileInfo;
    byte[][] tiles;
    /**
     * Indexed by the positive tile id and filled lazily by loadTileImage.
     */
    static Image tileImages[];
    private int counter = 0;
    // Pairs of tile ids: a tile with the first id is replaced by the second id when a level is loaded.
    static byte mirrorTable[][] = {
        {
            17, -12
        }, {
            20, -21
        }, {
            41, 27
        }, {
            33, -28
        }, {
            26, -30
        }, {
            52, -36
        }, {
            49, -38
        }, {
            48, -47
        }, {
            35, -50
        }, {
            6, 5
        }, {
            22, 13
        }, {
            43, 13
        }
    };
    int viewCol;
    int viewRow;
    /**
     * Horizontal offset of the grid origin in map pixels; every grid/screen conversion subtracts
     * it from x.
     */
    int originX;
    int tileFields;
    /**
     * 1 where a sprite has been marked; isWalkable rejects such cells and painting skips the
     * sprite search elsewhere.
     */
    byte[][] occupancy;
    int mapHeight;
    /**
     * One step in column or row moves a cell tileStep/2 down and tileHalf/2 sideways.
     */
    int tileStep; 
    int tileHalf;
    /**
     * Top-left of the view in map pixels; paint recentres it on the player each frame.
     */
    int viewX;
    int viewY;
    int viewHeight;
    int viewWidth;
    
    public MapRenderer(GameCanvas canvas, int width, int height)
    {
        scrollX = 0;
        originX = 0;
        animFrame = 0;
        visible = false;
        gameCanvas = canvas;
        viewWidth = width;
        viewHeight = height;
        String s = "refe.dat";
        // Reads only tileInfo; the level grid comes later through loadLevel.
        loadLevelMap(s);
        tileImages = new Image[tileInfo.length];
        // Uses mapHeight as it stands when the constructor runs.
        originX = tileHalf * mapHeight / 2;
        sprites = new Sprite[30];
    }

    /**
     * Takes the first free slot and marks its cell; with all 30 slots used the sprite is not
     * added.
     */
    public final void addUnit(Sprite sprite)
    {
        for(int j = 0; j < sprites.length; j++)
        {
            if(sprites[j] != null)
                continue;
            sprites[j] = sprite;
            markOccupied(sprite.column, sprite.row);
            return;
        }

    }

    /**
     * Decides whether the blinking marker is drawn on cell (i, j). It is never drawn in the first
     * 5 level ticks, or on floors 10 and 11 until their event flags are set. Otherwise it scans
     * the current floor's relations (indexed floor - 1) for one at this cell with field 13 equal
     * to 0 and a kind outside the excluded set. The first such relation decides the result.
     */
    boolean hasOverlay(Graphics graphics, int i, int j)
    {
        if(gameCanvas.level_tickTimer < 5)
            return false;
        if(gameCanvas.floor == 10 && gameCanvas.data.eventFlags[1][0] == 0)
            return false;
        if(gameCanvas.floor == 11 && gameCanvas.data.eventFlags[1][1] == 0)
            return false;
        for(int k = 0; k < gameCanvas.data.relations[gameCanvas.floor - 1].length; k++)
        {
            if(gameCanvas.data.relations[gameCanvas.floor - 1][k][1] != i || gameCanvas.data.relations[gameCanvas.floor - 1][k][2] != j || gameCanvas.data.relations[gameCanvas.floor - 1][k][13] != 0 || gameCanvas.data.relations[gameCanvas.floor - 1][k][0] == 39 || gameCanvas.data.relations[gameCanvas.floor - 1][k][0] == 8 || gameCanvas.data.relations[gameCanvas.floor - 1][k][0] == 9 || gameCanvas.data.relations[gameCanvas.floor - 1][k][0] == 12 || gameCanvas.data.relations[gameCanvas.floor - 1][k][0] == 17 || gameCanvas.data.relations[gameCanvas.floor - 1][k][0] == 0 || (gameCanvas.level == 10 && (gameCanvas.data.relations[gameCanvas.floor - 1][k][0] == 13 || gameCanvas.data.relations[gameCanvas.floor - 1][k][0] == 22)))
                continue;
            // On floor 24, a kind-50 entry shows the marker only when currentHour, a UTC hour, is
            // 23 or 0.
            if(gameCanvas.floor == 24 && gameCanvas.data.relations[gameCanvas.floor - 1][k][0] == 50 && GameMidlet.currentHour() != 23 && GameMidlet.currentHour() != 0)
                return false;
            return true;
        }

        return false;
    }

    public final void removeUnit(Sprite sprite)
    {
        if(sprite == null)
            return;
        for(int j = 0; j < sprites.length; j++)
        {
            if(sprites[j] != sprite)
                continue;
            sprites[j] = null;
            // Clears the sprite's current cell, so code that moves a sprite must keep occupancy
            // matching its column and row.
            clearOccupancy(sprite.column, sprite.row);
            return;
        }

    }

    public final void clearOccupancy(int i, int j)
    {
        // Out-of-range cells are ignored.
        if(i >= mapWidth || j >= mapHeight || i < 0 || j < 0)
            return;
        else
        {
            occupancy[i][j] = 0;
            return;
        }
    }

    public final void paint(Graphics graphics)
    {
        try
        {
            if(player != null)
            {
                viewX = player.posX - viewWidth / 2;
                viewY = player.posY - viewHeight / 2;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            // Visible range of the isometric grid
            int l = (viewY + (viewX - originX) * tileStep / tileHalf) / tileStep;
            // l and i1 apply the screenToMapCol formula to the view's top-left and bottom-right
            // corners; j1 and k1 apply the row formula to the top-right and bottom-left. With
            // tileHalf 32, tileStep 16, originX 0 and a 128x96 view at (0, 0): l = 0, i1 = (96 +
            // 64) / 16 + 1 = 11, j1 = -4 clamped to 0, k1 = 96 / 16 + 1 = 7.
            int i1 = (viewY + viewHeight + (viewX + viewWidth - originX) * tileStep / tileHalf) / tileStep + 1;
            int j1 = (viewY - (viewX + viewWidth - originX) * tileStep / tileHalf) / tileStep;
            int k1 = (viewY + viewHeight - (viewX - originX) * tileStep / tileHalf) / tileStep + 1;
            if(l < 0)
                l = 0;
            if(j1 < 0)
                j1 = 0;
            if(i1 > mapWidth)
                i1 = mapWidth;
            if(k1 > mapHeight)
                k1 = mapHeight;
            int i = 0;
            int j = 0;
            int k = tileHalf / 2;
            int l1 = tileStep / 2;
            for(int i2 = l; i2 < i1; i2++)
            {
                // Screen position of cell (i2, j1); each later row in this column moves k left and
                // l1 down.
                i = k * (i2 - j1) + originX - viewX;
                j = l1 * (i2 + j1) + tileStep - viewY;
                int i3 = j1;
                while(i3 < k1)
                {
                    byte tile = tiles[i2][i3];
                    if(tile < 0)
                        tile = (byte)-tile;
                    // Only ids 1 to 59 with field 4 equal to 1 are drawn in this pass; mirrored
                    // ids use their absolute value and are drawn unflipped here.
                    if(tile < 60 && tile > 0 && tileInfo[tile][4] == 1)
                    {
                        int j2 = i - tileInfo[tile][2];
                        int k2 = j - tileInfo[tile][3];
                        // Culled cells still advance the position, so the next row lines up.
                        if(k2 >= viewHeight || j2 >= viewWidth || j2 + tileHalf <= 0 || k2 + viewHeight <= 0)
                        {
                            i3++;
                            i -= k;
                            j += l1;
                            continue;
                        }
                        if(tileImages[tile] != null)
                            graphics.drawImage(tileImages[tile], j2, k2, 16 | 4);
                        // The marker frame flips every 4 counts: animCounter % 8 in 0 to 3 gives
                        // frame 0, in 4 to 7 frame 1.
                        int l2 = gameCanvas.animCounter % 8 >= 4 ? 1 : 0;
                        if(hasOverlay(graphics, i2, i3))
                            graphics.drawImage(GameCanvas.overlayFrames[l2], j2 + tileImages[tile].getWidth() / 2, k2 + tileImages[tile].getHeight() / 2, 2 | 1);
                    }
                    i3++;
                    i -= k;
                    j += l1;
                }

            }

            if(player != null)
            {
                viewCol = player.column;
                viewRow = player.row;
            }
            // Other tiles and non-type-2 sprites are drawn in depth order over the tiles already
            // drawn.
            drawUnits(graphics, l, j1, i1, k1);
            // Type-2 sprites are painted after all tiles, so they appear above everything on their
            // cell.
            for(int i4 = l; i4 < i1; i4++)
            {
                for(int i5 = j1; i5 < k1; i5++)
                {
                    if(occupancy[i4][i5] == 0)
                        continue;
                    for(int j5 = 0; j5 < sprites.length; j5++)
                    {
                        Sprite sprite = sprites[j5];
                        if(sprite != null && sprite.type == 2 && i4 == sprite.column && i5 == sprite.row)
                            sprite.paint(graphics);
                    }

                }

            }

        }
        catch(ArrayIndexOutOfBoundsException e) { }
    }

    // Draws ground-level tiles and the sprites standing on them; negative tile ids are drawn mirrored.
    private final void drawUnits(Graphics graphics, int k, int l, int i1, int j1)
    {
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        int k1 = 0;
        int l1 = 0;
        int j = 0;
        try
        {
            for(int j2 = k; j2 < i1; j2++)
            {
                for(int k2 = l; k2 < j1; k2++)
                {
                    byte tile = tiles[j2][k2];
                    byte absTile = tile;
                    if(tile < 0)
                        absTile = (byte)-absTile;
                    // Sprites on a cell are painted before that cell's tile, and both before cells
                    // later in the scan.
                    if(occupancy[j2][k2] != 0)
                    {
                        for(int i = 0; i < sprites.length; i++)
                        {
                            Sprite sprite = sprites[i];
                            if(sprite != null && j2 == sprite.column && k2 == sprite.row && sprite.type != 2)
                                sprite.paint(graphics);
                        }

                    }
                    if(absTile < 60)
                    {
                        // For a flipped image the x offset is measured from the right edge. With
                        // width 40 and offset 10, the left edge is base - 30 instead of base - 10.
                        if(tile < 0)
                        {
                            if(tileImages[absTile] != null)
                                k1 = tileHalf * (j2 - k2) / 2 + originX - viewX - tileImages[absTile].getWidth() + tileInfo[absTile][2];
                        } else
                        {
                            k1 = tileHalf * (j2 - k2) / 2 + originX - viewX - tileInfo[absTile][2];
                        }
                        l1 = tileStep * (j2 + k2) / 2 + tileStep - viewY - tileInfo[absTile][3];
                    }
                    // Draws single-column tiles (field 0 equal to 1), and mirrored tiles with a
                    // row span of 1, straight away.
                    if(absTile < 60 && tileInfo[absTile][4] == 0 && tileInfo[absTile][0] == 1 || tile < 0 && tileInfo[absTile][4] == 0 && tileInfo[absTile][1] == 1)
                    {
                        if(tileImages[absTile] != null && l1 <= viewHeight && k1 <= viewWidth && l1 + tileImages[absTile].getHeight() >= 0 && k1 + tileImages[absTile].getWidth() >= 0)
                        {
                            if(tile >= 0)
                                graphics.drawImage(tileImages[absTile], k1, l1, 16 | 4);
                            else
                            if(tile < 0)
                                directgraphics.drawImage(tileImages[absTile], k1, l1, 16 | 4, DirectGraphics.FLIP_HORIZONTAL);
                            int k3 = gameCanvas.animCounter % 8 >= 4 ? 1 : 0;
                            if(hasOverlay(graphics, j2, k2))
                                graphics.drawImage(GameCanvas.overlayFrames[k3], k1 + tileImages[absTile].getWidth() / 2, l1 + tileImages[absTile].getHeight() / 2, 2 | 1);
                        }
                    }
                    // For a tile spanning several columns, after drawing it the recursion repaints
                    // the columns it overlaps, from the next row down, so those cells end up in
                    // front of it. Span 3 at column 5, row 2 repaints columns 3 and 4 from row 3.
                    if(absTile < 60 && tileInfo[absTile][4] == 0 && tileInfo[absTile][0] > 1)
                    {
                        if(tileImages[absTile] != null)
                        {
                            if(l1 <= viewHeight && k1 <= viewWidth && l1 + tileImages[absTile].getHeight() >= 0 && k1 + tileImages[absTile].getWidth() >= 0)
                            {
                                if(tile >= 0)
                                    graphics.drawImage(tileImages[absTile], k1, l1, 16 | 4);
                                else
                                if(tile < 0)
                                    directgraphics.drawImage(tileImages[absTile], k1, l1, 16 | 4, DirectGraphics.FLIP_HORIZONTAL);
                                int l3 = gameCanvas.animCounter % 8 >= 4 ? 1 : 0;
                                if(hasOverlay(graphics, j2, k2))
                                    graphics.drawImage(GameCanvas.overlayFrames[l3], k1 + tileImages[absTile].getWidth() / 2, l1 + tileImages[absTile].getHeight() / 2, 2 | 1);
                            }
                            int j3 = 0;
                            if(j2 - tileInfo[absTile][0] + 1 < 0)
                                j3 = 0;
                            else
                                j3 = j2 - tileInfo[absTile][0] + 1;
                            drawUnits(graphics, j3, k2 + 1, j2, j1);
                        }
                    } else
                    if(absTile > 60 && j2 + tileInfo[absTile - 60][0] - 1 < mapWidth && k2 + tileInfo[absTile - 60][1] - 1 < mapHeight && tiles[j2 + tileInfo[absTile - 60][0] - 1][k2 + tileInfo[absTile - 60][1] - 1] == absTile - 60 && tileInfo[absTile - 60][0] > 1)
                    {
                        j = j2 + tileInfo[absTile - 60][0] - 1;
                        drawUnits(graphics, j2 + 1, l, j, k2 - 1);
                        break;
                    }
                    if(absTile > 60 && (tiles[j2][k2 + tileInfo[absTile - 60][1] - 1] == absTile - 60 || tiles[j2][k2 + tileInfo[absTile - 60][1] - 1] == mirrorTile((byte)absTile)))
                    {
                        // Jumps so the loop's increment lands on the base row. With a row span of
                        // 3 at row 4, k2 becomes 5 and the next row is 6.
                        k2 = (k2 + tileInfo[absTile - 60][1]) - 2;
                        continue;
                    }
                    // Any other extra cell below the first row ends this column.
                    if(absTile > 60 && k2 != l && tiles[j2][k2 + tileInfo[absTile - 60][1] - 1] != absTile - 60)
                        break;
                }

            }

        }
        catch(ArrayIndexOutOfBoundsException e) { }
    }

    /**
     * Inverts the grid projection in map pixels, without the tileStep added when painting. With
     * tileHalf 32, tileStep 16 and originX 0, point (32, 48) gives column (48 + 16) / 16 = 4.
     * Division truncates toward zero, so slightly negative values give 0.
     */
    public final int screenToMapCol(int i, int j)
    {
        return (j + (i - originX) * tileStep / tileHalf) / tileStep;
    }

    public final int screenToMapRow(int i, int j)
    {
        // Same point gives row (48 - 16) / 16 = 2.
        return (j - (i - originX) * tileStep / tileHalf) / tileStep;
    }

    public final boolean isWalkable(int i, int j)
    {
        if(i < mapWidth && j < mapHeight && i >= 0 && j >= 0)
        {
            // Extra cells resolve to their base id, so a multi-cell tile is walkable exactly where
            // its base is.
            byte tile = tiles[i][j];
            if(tile < 0)
                tile = (byte)-tile;
            if(tile > 60)
                tile = (byte)(tile - 60);
            if(tile != 0 && tileInfo[tile][4] == 1 && occupancy[i][j] == 0)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    byte mirrorTile(byte tile)
    {
        // Extra-cell ids are reduced to their base before lookup; 127 is returned when the id is
        // not listed.
        if(tile > 60)
            tile = (byte)(tile - 60);
        for(int j = 0; j < mirrorTable.length; j++)
            if(tile == mirrorTable[j][0])
                return mirrorTable[j][1];

        return 127;
    }

    void loadTileImages()
    {
        // loadTileImage skips ids whose image is already cached, so repeated tiles cost one load.
        for(int i = 0; i < mapWidth; i++)
        {
            for(int j = 0; j < mapHeight; j++)
                loadTileImage(tiles[i][j]);

        }

    }

    private final void loadLevelMap(String s)
    {
        try
        {
            byte data[] = GameMidlet.loadPackedBytes("/map.pkg", s);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // Layout: kind count, fields per kind, then kind × fields ints, each narrowed to
            // short. If the entry is absent, loadPackedBytes returns null, the stream constructor
            // throws, and the error is swallowed.
            tileKinds = datainputstream.readInt();
            tileFields = datainputstream.readInt();
            tileInfo = new short[tileKinds][tileFields];
            for(int i = 0; i < tileKinds; i++)
            {
                for(int j = 0; j < tileFields; j++)
                    tileInfo[i][j] = (short)datainputstream.readInt();

            }

            datainputstream.close();
            bytearrayinputstream.close();
            datainputstream = null;
            bytearrayinputstream = null;
        }
        catch(Exception exception) { }
    }

    private final boolean loadLevelData(String s)
    {
        try
        {
            byte data[] = GameMidlet.loadPackedBytes("/map.pkg", s);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            System.out.println("ss:" + datainputstream.readUTF());
            // Header byte, not used
            datainputstream.readByte();
            // After the label and byte come four ints: mapWidth, mapHeight, tileHalf, tileStep.
            // Then tile bytes follow, one column at a time.
            mapWidth = datainputstream.readInt();
            mapHeight = datainputstream.readInt();
            tileHalf = datainputstream.readInt();
            tileStep = datainputstream.readInt();
            // Both grids are sized from the header, so occupancy starts empty for every level.
            tiles = new byte[mapWidth][mapHeight];
            occupancy = new byte[mapWidth][mapHeight];
            // Replacing the cache releases the previous level's images.
            tileImages = new Image[tileInfo.length];
            for(int i = 0; i < mapWidth; i++)
            {
                for(int j = 0; j < mapHeight; j++)
                {
                    tiles[i][j] = datainputstream.readByte();
                    // The break applies at most one replacement per cell, so 6 becomes 5 and 5 is
                    // not looked up again.
                    for(int l = 0; l < mirrorTable.length; l++)
                    {
                        if(tiles[i][j] != mirrorTable[l][0])
                            continue;
                        tiles[i][j] = mirrorTable[l][1];
                        System.out.println("mirro:" + mirrorTable[l][0] + "---> " + mirrorTable[l][1]);
                        break;
                    }

                    loadTileImage(tiles[i][j]);
                }

            }

            datainputstream.close();
            bytearrayinputstream.close();
            datainputstream = null;
            bytearrayinputstream = null;
            return true;
        }
        catch(Exception exception)
        {
            // Any read error, including a missing entry, returns false; loadLevel ignores the
            // result.
            return false;
        }
    }

    void loadTileImage(byte tile)
    {
        // Extra-cell ids have no image of their own.
        if(tile >= 60)
            return;
        int i = tile;
        if(tile < 0)
            i = -tile;
        try
        {
            // Image 5 is loaded before any other tile, whatever the cell holds.
            if(tileImages[5] == null)
                tileImages[5] = GameMidlet.loadImage("/mapImg/f-5.png");
            if(tileImages[i] == null && i != 0)
                tileImages[i] = GameMidlet.loadImage("/mapImg/f-" + i + ".png");
        }
        catch(Exception exception)
        {
            System.out.println("wwwwwwwwww");
            exception.printStackTrace();
        }
    }

    int imageMemoryBytes()
    {
        int j = 0;
        for(int i = 0; i < tileImages.length; i++)
        {
            if(tileImages[i] == null)
                continue;
            // Counts 2 bytes per pixel, so a 32×16 image adds 1024.
            j += (tileImages[i].getHeight() * tileImages[i].getWidth()) * 2;
        }

        return j;
    }

    public final void markOccupied(int i, int j)
    {
        // Out-of-range cells are ignored.
        if(i >= mapWidth || j >= mapHeight || i < 0 || j < 0)
            return;
        else
        {
            occupancy[i][j] = 1;
            return;
        }
    }

    void loadLevel(String s)
    {
        loadLevelData(s);
    }

    public final void tickUnits()
    {
        // Sprites are not updated while visible is true.
        if(visible)
            return;
        for(int i = 0; i < sprites.length; i++)
        {
            Sprite sprite = sprites[i];
            if(sprite != null)
                sprite.update();
        }

        animFrame++;
        if(animFrame == 4)
            animFrame = 0;
    }
}
