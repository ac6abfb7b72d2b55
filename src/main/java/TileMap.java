/*
 * Loads a tile map resource and draws it through an offscreen buffer that wraps around in both
 * directions. The map resource gives a width and height byte, then two bytes per cell for the two
 * layers, then one flag byte per cell. The buffer covers the 320 by 240 screen plus two spare
 * tiles each way. scrollTo repaints only the rows and columns that come into view, each into the
 * buffer slot freed by the one leaving. paint then copies the buffer to the screen in four pieces
 * so the wrap does not show. Set mapIndex and both tileset names, call loadMap, then scrollTo
 * before paint.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
     public byte mapIndex;
    /**
     * Two bytes per cell, row-major: the layer 0 byte at (row * mapWidth + col) * 2, and the layer
     * 1 byte right after it.
     */
    private byte[] tileData;
     byte[] tileFlags;
     public int mapWidth;
     public int mapHeight;
     private int tileWidth;
     private int tileHeight;
    private int tilesPerRowA;
    private int tilesPerRowB;
     public int pixelWidth;
     public int pixelHeight;
     public String tilesetNameA;
     public String tilesetNameB;
     Image tilesetA;
     private Image tilesetB;
    private static TileMap instance;
     /**
      * Tile-aligned top-left of the map area held in the buffer; targetX and targetY keep the
      * exact pixel position.
      */
     private int viewX;
     private int viewY;
     int screenWidth;
     int screenHeight;
     int bufferWidth;
     int bufferHeight;
     private int visibleCols;
     private int visibleRows;
    private int targetX;
    private int targetY;
     private int marginX;
    private int marginY;
     Graphics bufferGraphics;
     private Image buffer;
    /**
     * Starts true so the first scrollTo paints the whole buffer.
     */
    private boolean dirty = true;
    public final void loadMap()
  {
    loadTilesets();
    String path = "/m/" + mapIndex + ".hy";
    try
    {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
      // Bytes are masked to 0..255 so maps wider than 127 tiles do not read as negative.
      mapWidth = stream.readByte() & 0xFF;
      mapHeight = stream.readByte() & 0xFF;
      tileWidth = tileHeight = 16;
      pixelWidth = mapWidth * tileWidth;
      pixelHeight = mapHeight * tileHeight;
      tileData = new byte[(mapWidth * mapHeight << 1)];
      tileFlags = new byte[mapWidth * mapHeight];
      stream.readFully(tileData);
      stream.readFully(tileFlags);
      stream.close();
    }
    catch (Exception ex) {}
    tilesPerRowA = tilesetA.getWidth() / tileWidth;
    tilesPerRowB = tilesetB.getWidth() / tileWidth;
    // The buffer is created only once and reused for every map loaded afterwards.
    if (buffer == null)
    {
      int padding = 2;
      screenWidth = 320;
      screenHeight = 240;
      // (320 + 8) / 16 + 2 gives 22 columns and (240 + 8) / 16 + 2 gives 17 rows, so the buffer is
      // 352 by 272 with a 32-pixel margin.
      visibleCols = (screenWidth + (tileWidth >> 1)) / tileWidth + padding;
      visibleRows = (screenHeight + (tileHeight >> 1)) / tileHeight + padding;
      bufferWidth = visibleCols * tileWidth;
      bufferHeight = visibleRows * tileHeight;
      marginX = padding * tileWidth;
      marginY = padding * tileHeight;
      buffer = Image.createImage(bufferWidth, bufferHeight);
      bufferGraphics = buffer.getGraphics();
    }
  }
    public final void loadTilesets()
  {
    tilesetA = ImageLoader.loadImage("/m/" + tilesetNameA);
    tilesetB = ImageLoader.loadImage("/m/" + tilesetNameB);
  }
    private TileMap()
  {
    tileWidth = 16;
    tileHeight = 16;
  }
     public static TileMap getInstance()
  {
    if (instance == null) instance = new TileMap();
    return instance;
  }
    private void drawTile(Graphics g, int layer, int row, int col, int screenX, int screenY)
  {
    // Cells outside the map draw nothing and leave the buffer pixels as they were.
    if ((col < 0) || (col >= mapWidth) || (row < 0) || (row >= mapHeight)) return;
    byte cell;
    if ((col >= 0) && (row >= 0) && (col < mapWidth) && (row < mapHeight))
    {
      switch (layer)
      {
      case 0:
        cell = tileData[(row * mapWidth + col << 1)];
        break;
      case 1:
        cell = tileData[((row * mapWidth + col << 1) + 1)];
        break;
      default: 
        cell = 0;
      }
    }
    else
    {
      cell = 0;
    }
    // the low six bits hold the tile index, 63 marks an empty tile
    byte tile = (byte)(cell & 0x3F);
    switch (layer)
    {
    case 0: 
      if (tile == 63)
      {
        if ((Assets.getInstance().mapId == 6) || (Assets.getInstance().mapId == 7) || (Assets.getInstance().mapId == 42)) Renderer.fillColorRect(g, 4303088, screenX, screenY, tileWidth, tileHeight); else {
          Renderer.fillColorRect(g, 0, screenX, screenY, tileWidth, tileHeight);
        }
        return;
      }
      // The bits above the index go to ImageLoader.decodeFlags as the transform. With 8 tiles per
      // row, tile 13 is read from x 80, y 16.
      Renderer.drawImageRegion(g, tilesetA, tile % tilesPerRowA * tileWidth, tile / tilesPerRowA * tileHeight, tileWidth, tileHeight, ImageLoader.decodeFlags(cell), screenX, screenY);
      break;
    case 1: 
      // An empty top-layer cell draws nothing, so the ground tile beneath stays visible.
      if (tile != 63) Renderer.drawImageRegion(g, tilesetB, tile % tilesPerRowB * tileWidth, tile / tilesPerRowB * tileHeight, tileWidth, tileHeight, ImageLoader.decodeFlags(cell), screenX, screenY);
    }
  }
    /**
     * Draws count tiles from offY down to the buffer bottom, then wraps the rest to the top. With
     * viewY 48 that is 14 tiles at y 48 to 256, then 3 tiles at y 0, 16 and 32.
     */
    private void drawColumn(int column, int row, int count, int offX, int offY)
  {
    int i;
    for (i = 0; i < count; i++)
    {
      int screenY = offY + i * tileHeight;
      drawTile(bufferGraphics, 0, row + i, column, offX, screenY);
      drawTile(bufferGraphics, 1, row + i, column, offX, screenY);
    }
    for (i = count; i < visibleRows; i++)
    {
      int screenY = (i - count) * tileHeight;
      drawTile(bufferGraphics, 0, row + i, column, offX, screenY);
      drawTile(bufferGraphics, 1, row + i, column, offX, screenY);
    }
  }
    private void drawRow(int column, int row, int count, int offX, int offY)
  {
    int i;
    for (i = 0; i < count; i++)
    {
      int screenX = offX + i * tileWidth;
      drawTile(bufferGraphics, 0, row, column + i, screenX, offY);
      drawTile(bufferGraphics, 1, row, column + i, screenX, offY);
    }
    for (i = count; i < visibleCols; i++)
    {
      int screenX = (i - count) * tileWidth;
      drawTile(bufferGraphics, 0, row, column + i, screenX, offY);
      drawTile(bufferGraphics, 1, row, column + i, screenX, offY);
    }
  }
    public final void scrollTo(int newX, int newY)
  {
    // Dividing through, this tests whether |dx| / bufferWidth + |dy| / bufferHeight exceeds 1. A
    // jump that large is cheaper to repaint whole than to scroll.
    if (Math.abs(newX - targetX) * bufferHeight + 
      Math.abs(newY - targetY) * bufferWidth > bufferHeight * bufferWidth) dirty = true;
    if (dirty)
    {
      redrawAt(newX, newY);
      dirty = false;
      return;
    }
    targetX = newX;
    targetY = newY;
    int column;
    int row;
    if (newX > viewX + marginX)
    {
      do
      {
        // The column that enters on the right reuses the slot of the column that leaves on the
        // left, since offsetX is viewX + bufferWidth modulo bufferWidth. With viewX 0 and newX 40,
        // column 22 is drawn at slot 0 and viewX becomes 16.
        column = (viewX + bufferWidth) / tileWidth;
        drawColumn(column, firstRow(), remainingRows(), offsetX(), offsetY());
        viewX += tileWidth;
      }
      while (targetX > viewX + marginX);
    }
    else if (newX < viewX)
    {
      do
      {
        // Moving left, viewX drops first so the newly exposed column is firstColumn.
        viewX -= tileWidth;
        drawColumn(firstColumn(), firstRow(), remainingRows(), offsetX(), offsetY());
      }
      while (targetX < viewX);
    }
    if (newY > viewY + marginY)
    {
      do
      {
        row = (viewY + bufferHeight) / tileHeight;
        drawRow(firstColumn(), row, remainingColumns(), offsetX(), offsetY());
        viewY += tileHeight;
      }
      while (targetY > viewY + marginY);
    }
    else if (newY < viewY)
    {
      do
      {
        viewY -= tileHeight;
        drawRow(firstColumn(), firstRow(), remainingColumns(), offsetX(), offsetY());
      }
      while (viewY > targetY);
    }
  }
    private int firstColumn()
  {
    return viewX / tileWidth;
  }
    private int firstRow()
  {
    return viewY / tileHeight;
  }
    private int offsetX()
  {
    return viewX % bufferWidth;
  }
    private int offsetY()
  {
    return viewY % bufferHeight;
  }
    private int remainingColumns()
  {
    return (bufferWidth - viewX % bufferWidth) / tileWidth;
  }
    private int remainingRows()
  {
    return (bufferHeight - viewY % bufferHeight) / tileHeight;
  }
    public final void paint(Graphics g, int scrollX, int scrollY)
  {
    // targetX is the exact pixel position, so this scrolls smoothly between tile steps. With
    // targetX 100, buffer x 100 to 351 fills the left 252 pixels and buffer x 0 to 67 fills the
    // remaining 68.
    int offX = targetX % bufferWidth;
    int offY = targetY % bufferHeight;
    int leftWidth = bufferWidth - offX;
    int topHeight = bufferHeight - offY;
    drawClipped(g, buffer, offX, offY, leftWidth, topHeight, 0, scrollX, scrollY);
    drawClipped(g, buffer, 0, offY, screenWidth - leftWidth, topHeight, 0, scrollX + leftWidth, scrollY);
    drawClipped(g, buffer, offX, 0, leftWidth, screenHeight - topHeight, 0, scrollX, scrollY + topHeight);
    drawClipped(g, buffer, 0, 0, screenWidth - leftWidth, screenHeight - topHeight, 0, scrollX + leftWidth, scrollY + topHeight);
  }
    public final void redrawAt(int newX, int newY)
  {
    int row = newY / tileHeight;
    int col = newX / tileWidth;
    int endRow = row + visibleRows;
    int endCol = col + visibleCols;
    for (int r = row; r < endRow; r++)
    {
      // Each tile goes to the slot that its map coordinate wraps to, which keeps it consistent
      // with the incremental scrolling.
      int screenY = tileHeight * r % bufferHeight;
      for (int c = col; c < endCol; c++)
      {
        int screenX = tileWidth * c % bufferWidth;
        drawTile(bufferGraphics, 0, r, c, screenX, screenY);
        drawTile(bufferGraphics, 1, r, c, screenX, screenY);
      }
    }
    // View coordinates are rounded down to tile multiples, matching the tile steps used in
    // scrollTo.
    viewX = (newX / tileWidth * tileWidth);
    viewY = (newY / tileHeight * tileHeight);
    targetX = newX;
    targetY = newY;
  }
    private void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY)
  {
    // Pieces with no width or height are skipped, which happens when the buffer offset is zero and
    // one side of the wrap is empty.
    if ((w <= 0) || (h <= 0)) return;
    if (w > screenWidth) w = screenWidth;
    if (h > screenHeight) h = screenHeight;
    Renderer.drawImageRegion(graphics, image, srcX, srcY, w, h, 0, dstX, dstY);
  }
}
