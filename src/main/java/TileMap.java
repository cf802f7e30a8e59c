/*
 * Keeps a two-layer tile map and paints it through an off-screen ring buffer two tiles wider and
 * taller than the fixed 240 by 320 view. load reads the tile images, the shared background image
 * and the map file, and creates the buffer once. scrollTo then either repaints the whole buffer
 * through redrawAt or paints only the tile columns and rows that scrolling exposes, writing each
 * into the slot of one scrolled away. paint copies the buffer to the screen in up to four pieces
 * to undo the wrap, and getCollision answers per-tile blocking queries from the same map file.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图类
 * 
 */
public final class TileMap {
    /**
     * Names the map file load opens; set it and both image names before calling load.
     */
    public byte mapFileId;

    /**
     * 地图层数组 [0][0][1][0]
     */
    private byte[] tileIndices;
    /**
     * 地图属性(阻挡数据)
     */
    private byte[] collisionData;

    // this will be the row*colum of tiles on the map .
    private int mapWidth;
    /**
     * Both map dimensions are read as unsigned bytes by load, so each ranges from 0 to 255 tiles.
     */
    private int mapHeight;

    // the number of tiles in each row of the tile images
    private int mainTilesPerRow;
    private int altTilesPerRow;

    /**
     * Static and reset to 16 by load; buffer size, margins and every tile position are derived
     * from it and tileHeight.
     */
    public static byte tileWidth;
    private static byte tileHeight;
    public int pixelWidth;
    public int pixelHeight;

    /**
     * the map tiles's picture file name, the tiles stored in this picture will
     * treated as the bottom tiles
     */
    public String mainImageName;
    /**
     * the map tiles's picture file name, the tiles stored in this picture will
     * treated as the top tiles
     */
    public String altImageName;
    // the two images store main map and up map tile images
    private Image mainTiles;
    private Image altTiles;
    private static Image backgroundTiles;
    /**
     * Group of the loaded backgroundTiles, or -1 for none; kept static with the image so
     * consecutive maps in the same group reuse the image without reloading it.
     */
    private static byte backgroundIndex = -1;
    private static TileMap instance;
    /**
     * Map pixel of the tile in the buffer's first logical column and row. It is always a multiple
     * of the tile size, and scrolling keeps originX <= lastX <= originX + marginX, and likewise
     * for Y.
     */
    private int originX;
    private int originY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Both are whole numbers of tiles, columns and rows tiles, so a tile's buffer slot is its map
     * pixel modulo these sizes.
     */
    private int bufferWidth;
    private int bufferHeight;
    private int columns;
    private int rows;
    /**
     * Last requested view position in map pixels, used by paint as the top-left corner of the
     * screen.
     */
    private int lastX;
    private int lastY;
    /**
     * 32 pixels, exactly the buffer size minus the view size (272 - 240 and 352 - 320), so a view
     * that runs at most this far ahead of the origin still lies wholly inside the buffer.
     */
    private int marginX;
    private int marginY;
    private Graphics bufferGraphics;
    private Image buffer;
    /**
     * Set by load and cleared by scrollTo after a full redrawAt, so the first scroll on a new map
     * always repaints the whole buffer.
     */
    private boolean needsRedraw = true;

    // this method use to release the map data and image data of the map
    public final void releaseData() {
        // Dropping the buffer too makes the next load recreate it, since load only builds the
        // buffer when it is null.
        tileIndices = null;
        collisionData = null;
        mainTiles = null;
        altTiles = null;

        buffer = null;
        bufferGraphics = null;
    }

    /**
     * 根据地图瓦片属性返回瓦片需要转换的形式
     */
    private static int getRotation(int nTileAttribute) {
        // Bit 0x80 alone gives 1, bit 0x40 alone gives 2, both give 3 and neither gives 0; the low
        // six bits are ignored.
        if ((nTileAttribute & 0x80) != 0) {
            if ((nTileAttribute & 0x40) != 0) {
                // flip vertical and flip horizontal
                return 3;
            } else {
                // vertical flip
                return 1;
            }
        } else {
            if ((nTileAttribute & 0x40) != 0) {
                // horizontal flip
                return 2;
            } else {
                return 0;
            }
        }
    }

    // scrolls the buffer to the given map position
    // 地图绘制 一个个瓦片拼到背景上
    public final void scrollTo(int nPosX, int nPosY) {
        // The test is a scaled form of diffX / bufferWidth + diffY / bufferHeight > 1; for a
        // purely horizontal jump it fires above 272 pixels, since 273 * 352 exceeds 272 * 352.
        int nDiffX = Math.abs(nPosX - lastX);
        int nDiffY = Math.abs(nPosY - lastY);

        if (nDiffX * bufferHeight + nDiffY * bufferWidth > bufferHeight * bufferWidth) {
            needsRedraw = true;
        }

        if (needsRedraw) {
            // 重绘地图背景
            redrawAt(nPosX, nPosY);
            needsRedraw = false;
            // redrawAt has already set lastX, lastY and the snapped origin, so nothing is left to
            // scroll.
            return;
        }
        lastX = nPosX;
        lastY = nPosY;

        int nColumn;
        int nRow;

        int nOriginTileX;
        int nOriginTileY;

        int nSpanColumns;
        int nSpanRows;
        // Each pass paints the column just past the buffer's right edge into the leftmost column's
        // slot, since (originX + bufferWidth) % bufferWidth equals originX % bufferWidth. Example:
        // originX 0 and lastX 40; 40 > 32 paints column 17 at buffer x 0 and moves originX to 16,
        // then 40 > 48 fails and the loop ends.
        if (lastX > originX + marginX) {
            while (lastX > originX + marginX) {
                nColumn = (originX + bufferWidth) / tileWidth;
                nRow = getRowIndex();

                nOriginTileX = getOffsetX();
                nOriginTileY = getOffsetY();

                nSpanRows = getSpanRows();
                paintColumn(nColumn, nRow, nSpanRows, nOriginTileX, nOriginTileY);
                originX += tileWidth;
            }
        } else if (nPosX < originX) {
            // Moving left, the origin steps back first and the column now at originX is painted
            // into its slot, repeating until originX no longer exceeds lastX.
            do {

                originX -= tileWidth;
                nColumn = getColumnIndex();
                nRow = getRowIndex();

                nOriginTileX = getOffsetX();
                nOriginTileY = getOffsetY();

                nSpanRows = getSpanRows();
                paintColumn(nColumn, nRow, nSpanRows, nOriginTileX, nOriginTileY);
            } while (lastX < originX);
        }

        // The vertical pass repeats the scheme with rows after the horizontal pass has already
        // moved originX, so each new row starts at the current first column.
        if (lastY > originY + marginY) {

            while (lastY > originY + marginY) {
                nColumn = getColumnIndex();
                nRow = (originY + bufferHeight) / tileHeight;

                nOriginTileX = getOffsetX();
                nOriginTileY = getOffsetY();

                nSpanColumns = getSpanColumns();
                paintRow(nColumn, nRow, nSpanColumns, nOriginTileX, nOriginTileY);
                originY += tileHeight;
            }

        } else if (nPosY < originY) {
            do {

                originY -= tileHeight;
                nColumn = getColumnIndex();
                nRow = getRowIndex();

                nOriginTileX = getOffsetX();
                nOriginTileY = getOffsetY();

                nSpanColumns = getSpanColumns();
                paintRow(nColumn, nRow, nSpanColumns, nOriginTileX, nOriginTileY);
            } while (originY > lastY);
        }
    }

    /**
     * 填充列
     * 
     * @param nColumnIdx
     *            瓦片列号
     * @param nRowIdx
     *            起始行号
     * @param nEndY
     *            行数
     * @param nOriginX
     *            瓦片X
     * @param nOriginY
     *            瓦片Y
     */
    private void paintColumn(int nColumnIdx, int nRowIdx, int nEndY, int nOriginX, int nOriginY) {
        // The first loop paints from the column's slot at nOriginY down to the buffer's bottom
        // edge, and the second wraps the remaining rows - nEndY tiles to y 0. Example with originY
        // 48 and 22 rows: nEndY is (352 - 48) / 16 = 19, so rows 0 to 18 land at y 48 to 336 and
        // rows 19 to 21 at y 0, 16 and 32.
        int i;
        int nTileY;

        for (i = 0; i < nEndY; i++) {
            nTileY = nOriginY + i * tileHeight;
            drawTile(bufferGraphics, 0, nRowIdx + i, nColumnIdx, nOriginX, nTileY);
            drawTile(bufferGraphics, 1, nRowIdx + i, nColumnIdx, nOriginX, nTileY);
        }
        for (i = nEndY; i < rows; i++) {
            nTileY = (i - nEndY) * tileHeight;
            drawTile(bufferGraphics, 0, nRowIdx + i, nColumnIdx, nOriginX, nTileY);
            drawTile(bufferGraphics, 1, nRowIdx + i, nColumnIdx, nOriginX, nTileY);
        }

    }

    /**
     * Row counterpart of paintColumn: nColCount tiles from nOriginX to the right edge, then the
     * remaining columns wrapped to x 0.
     */
    private void paintRow(int nColIdxStart, int nRowIdx, int nColCount, int nOriginX, int nOriginY) {
        int i;
        int nTileX;

        for (i = 0; i < nColCount; i++) {
            nTileX = nOriginX + i * tileWidth;
            drawTile(bufferGraphics, 0, nRowIdx, nColIdxStart + i, nTileX, nOriginY);
            drawTile(bufferGraphics, 1, nRowIdx, nColIdxStart + i, nTileX, nOriginY);
        }
        for (i = nColCount; i < columns; i++) {
            nTileX = (i - nColCount) * tileWidth;
            drawTile(bufferGraphics, 0, nRowIdx, nColIdxStart + i, nTileX, nOriginY);
            drawTile(bufferGraphics, 1, nRowIdx, nColIdxStart + i, nTileX, nOriginY);
        }
    }

    /**
     * 取瓦片列
     */
    private int getColumnIndex() {
        return originX / tileWidth;
    }

    /**
     * 取瓦片行
     */
    private int getRowIndex() {
        return originY / tileHeight;
    }

    /**
     * 取瓦片x
     */
    private int getOffsetX() {
        return originX % bufferWidth;
    }

    /**
     * 取瓦片y
     */
    private int getOffsetY() {
        return originY % bufferHeight;
    }

    /**
     * 取横跨多少列
     */
    private int getSpanColumns() {
        // Tiles from originX's slot to the buffer's right edge before wrapping; with originX 80 it
        // is (272 - 80) / 16 = 12.
        return (bufferWidth - originX % bufferWidth) / tileWidth;
    }

    /**
     * 取横跨多少行
     */
    private int getSpanRows() {
        return (bufferHeight - originY % bufferHeight) / tileHeight;
    }

    // paints the wrapped buffer onto the screen
    public final void paint(Graphics g, int nDestX, int nDestY) {
        // The view's top-left sits at (nX, nY) inside the wrapped buffer; the four copies take the
        // part from there to the buffer's corner, then the parts past the right edge, past the
        // bottom edge and past both.
        int nX = lastX % bufferWidth;
        int nY = lastY % bufferHeight;

        // 背景瓦片的宽高
        int nWidth = bufferWidth;
        int nHeight = bufferHeight;
        drawClipped(g, buffer, nX, nY, nWidth - nX, nHeight - nY, 0, 0, 0);
        // Example: lastX 300 gives nX 28; the first piece is 244 wide and drawClipped cuts it to
        // 240, so this piece gets width 240 - 244 and is skipped.
        drawClipped(g, buffer, 0, nY, viewWidth - (nWidth - nX), nHeight - nY, 0, nWidth - nX, 0);
        drawClipped(g, buffer, nX, 0, nWidth - nX, viewHeight - (nHeight - nY), 0, 0, nHeight - nY);
        drawClipped(g, buffer, 0, 0, viewWidth - (nWidth - nX), viewHeight - (nHeight - nY), 0,
                nWidth - nX, nHeight - nY);
    }

    public final void clearBuffer() {
        HudRenderer.fillColorRect(bufferGraphics, 0, 0, 0, bufferWidth, bufferHeight);
    }

    /**
     * 重绘窗口(画地图背景)
     * 
     * 最外层循环完整绘制多少行
     * 
     * @param nPosCentreX
     * @param nPosCentreY
     */
    public final void redrawAt(int nPosCentreX, int nPosCentreY) {
        // Every tile goes to j * tileWidth % bufferWidth and i * tileHeight % bufferHeight, the
        // same slots scrolling uses. Example: position (100, 50) starts at column 6, row 3, and
        // the origin snaps to (96, 48).
        int nRowIndex = nPosCentreY / tileHeight;
        int nColumnIndex = nPosCentreX / tileWidth;

        int nRowEnd = nRowIndex + rows;
        int nColumnEnd = nColumnIndex + columns;

        int nTileX;
        int nTileY;

        int i;
        int j;
        for (i = nRowIndex; i < nRowEnd; i++) {
            nTileY = i * tileHeight % bufferHeight;

            for (j = nColumnIndex; j < nColumnEnd; j++) {
                nTileX = j * tileWidth % bufferWidth;
                drawTile(bufferGraphics, 0, i, j, nTileX, nTileY);
                drawTile(bufferGraphics, 1, i, j, nTileX, nTileY);
            }
        }

        originX = nPosCentreX / tileWidth * tileWidth;
        originY = nPosCentreY / tileHeight * tileHeight;

        lastX = nPosCentreX;
        lastY = nPosCentreY;
    }

    private void drawClipped(Graphics g, Image img, int nX, int nY, int nWidth, int nHeight, int alpha, int nDestX,
            int nDestY) {
        // A piece of zero or negative size is a part of the wrap that is empty; sizes beyond the
        // view are capped so at most one screen is copied.
        if (nWidth <= 0 || nHeight <= 0) {
            return;
        }
        if (nWidth > viewWidth) {
            nWidth = viewWidth;
        }
        if (nHeight > viewHeight) {
            nHeight = viewHeight;
        }
        HudRenderer.drawImageWithClipRect(g, img, nX, nY, nWidth, nHeight, 0, nDestX, nDestY);

    }

    // The constructor of this method
    private TileMap() {
        // default tile size
        tileWidth = 16;
        tileHeight = 16;
    }

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    /**
     * 绘制瓦片图
     * 
     * @param g
     *            Graphics对象
     * @param nDepth
     *            层
     * @param nRow
     *            当前瓦片行
     * @param nColumn
     *            当前瓦片列
     * @param nPaintX
     *            瓦片X
     * @param nPaintY
     *            瓦片Y
     */
    private void drawTile(Graphics g, int nDepth, int nRow, int nColumn, int nPaintX, int nPaintY) {
        byte nTransform;
        byte nTileIndex;

        int backgroundTilesWidth = 0;
        int backgroundTilesHeight = 0;
        if (backgroundTiles != null) {
            backgroundTilesWidth = backgroundTiles.getWidth();
            backgroundTilesHeight = backgroundTiles.getHeight();
        }

        // Cells outside the map paint nothing, leaving whatever that buffer slot already held.
        if (nRow >= 0 && nRow < mapHeight && nColumn >= 0 && nColumn < mapWidth) {
            // 取当前层瓦片索引
            if (nColumn >= 0 && nRow >= 0 && nColumn < mapWidth && nRow < mapHeight) {
                switch (nDepth) {
                    case 0:
                        // tileIndices holds two bytes per cell, layer 0 at the even offset and
                        // layer 1 right after; on a 10-wide map, row 2, column 3 uses bytes 46 and
                        // 47.
                        nTileIndex = tileIndices[(nRow * mapWidth + nColumn) << 1];
                        break;
                    case 1:
                        nTileIndex = tileIndices[((nRow * mapWidth + nColumn) << 1) + 1];
                        break;
                    default:
                        nTileIndex = 0;
                        break;
                }
            } else {
                nTileIndex = 0;
            }
            nTransform = nTileIndex;
            // The low six bits pick the tile, while nTransform keeps the top two bits for
            // getRotation; value 0x3f is reserved.
            nTileIndex = (byte) (nTileIndex & 0x3f);

            switch (nDepth) {
                case 0:// Background
                    // On the lower layer, 0x3f shows the shared background image, tiled by taking
                    // the paint position modulo its size, or black when none is loaded.
                    if (nTileIndex == 0x3f) {
                        if (backgroundTiles != null) {
                            HudRenderer.drawClippedImage(g, backgroundTiles, nPaintX % backgroundTilesWidth, nPaintY
                                    % backgroundTilesHeight, tileWidth, tileHeight, 0, nPaintX, nPaintY);
                        } else {
                            g.setColor(0x000000);
                            HudRenderer.fillColorRect(g, 0x000000, nPaintX, nPaintY, tileWidth, tileHeight);
                        }
                    } else {
                        // Tile n is cut from column n % mainTilesPerRow, row n / mainTilesPerRow
                        // of the image; with 8 tiles per row, tile 21 comes from (80, 32).
                        HudRenderer.drawClippedImage(g, mainTiles, nTileIndex % mainTilesPerRow * tileWidth, nTileIndex
                                / mainTilesPerRow * tileHeight, tileWidth, tileHeight, getRotation(nTransform), nPaintX,
                                nPaintY);
                    }
                    break;

                case 1:// Alt
                    // On the upper layer 0x3f draws nothing, so the lower layer shows through.
                    if (nTileIndex != 0x3f) {
                        HudRenderer.drawClippedImage(g, altTiles, nTileIndex % altTilesPerRow * tileWidth, nTileIndex
                                / altTilesPerRow * tileHeight, tileWidth, tileHeight, getRotation(nTransform), nPaintX,
                                nPaintY);
                    }
                    break;
            }
        }
    }

    /**
     * 加载当前地图：瓦片图片、底层背景图、绘制缓冲区，以及地图文件数据（瓦片与阻挡数据）。
     */
    public final void load() {

        // 装载地图所用的图片资源 mainTiles 和 altTiles
        mainTiles = ArrayReader.loadImage("/m/" + mainImageName);
        altTiles = ArrayReader.loadImage("/m/" + altImageName);
        // 地图底层图片
        try {
            // The background image is reloaded only when the map's group differs from the loaded
            // one; a map in no group clears it, and the same group keeps the existing image.
            byte bBackgroundIndex = findBackgroundIndex();
            boolean bFlag = false;
            if (bBackgroundIndex >= 0 && backgroundIndex != bBackgroundIndex) {
                bFlag = true;
                backgroundIndex = bBackgroundIndex;
            } else {
                if (bBackgroundIndex == -1) {
                    backgroundIndex = -1;
                    backgroundTiles = null;
                }
            }
            if (bFlag) {
                backgroundTiles = null;
                backgroundTiles = ArrayReader.loadImage("/un/u" + backgroundIndex);
            }
        } catch (Exception e) {
            String s = null;
            s = "找不到地图底层图： un/u" + backgroundIndex;
        }
        // 初始化窗口大小 及相应的像素
        if (buffer == null) // 只初始化一次
        {
            final int nMinColumns = 2;
            final int nMinRows = 2;
            // With 16-pixel tiles, columns is (240 + 8) / 16 + 2 = 17 and rows is (320 + 8) / 16 +
            // 2 = 22, giving a 272 by 352 buffer.
            viewWidth = 240;
            viewHeight = 320;
            columns = (viewWidth + (tileWidth >> 1)) / tileWidth + nMinColumns;
            rows = (viewHeight + (tileHeight >> 1)) / tileHeight + nMinRows;
            // 背景瓦片的宽高
            bufferWidth = columns * tileWidth;
            bufferHeight = rows * tileHeight;

            marginX = tileWidth << 1;
            marginY = tileHeight << 1;

            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
        // 根据地图层 获取阻栏(碰撞)数据
        needsRedraw = true;
        // Setting needsRedraw just above makes the next scrollTo repaint everything for this map,
        // whose file is named from mapFileId.
        String sAreaFile = "/m/" + mapFileId + ".hy";
        // load the data of the attribute of this map , and the data of kind of
        // tiles
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(sAreaFile));
            // The file holds a width byte, a height byte, two tile bytes per cell, then one
            // collision byte per cell; read failures are caught and ignored.
            mapWidth = dis.readByte() & 0xff;
            mapHeight = dis.readByte() & 0xff;
            tileWidth = 16;
            tileHeight = 16;

            pixelWidth = tileWidth * mapWidth;
            pixelHeight = tileHeight * mapHeight;

            tileIndices = new byte[(mapWidth * mapHeight) << 1];
            collisionData = new byte[(mapWidth * mapHeight)];

            dis.readFully(tileIndices);
            dis.readFully(collisionData);
            dis.close();
        } catch (Exception e) {
        }
        // the tile numbers each line of the png file
        mainTilesPerRow = mainTiles.getWidth() / 16;
        altTilesPerRow = altTiles.getWidth() / 16;
    }

    /**
     * Returns the group of underInfo listing stageIndex, or -1; because the loop never
     * breaks, the last matching group wins.
     */
    private static byte findBackgroundIndex() {
        if (GameData.underInfo == null) {
            return -1;
        }
        byte bIndex = -1;
        for (int i = 0; i < GameData.underInfo.length; i++) {
            for (int j = 0; j < GameData.underInfo[i].length; j++) {
                if (GameData.stageIndex == GameData.underInfo[i][j]) {
                    bIndex = (byte) i;
                }
            }
        }
        return bIndex;
    }

    /**
     * this method use to get the value of block data of specified position
     */
    public final byte getCollision(int nPosX, int nPosY) {
        // returns -2 for positions outside the map
        if (nPosX < 0 || nPosY < 0 || nPosX >= mapWidth || nPosY >= mapHeight) {
            return -2;
        } else {
            // Coordinates are in tiles, not pixels, read from the row-major layout y * mapWidth +
            // x.
            return collisionData[nPosY * mapWidth + nPosX];
        }
    }
}
