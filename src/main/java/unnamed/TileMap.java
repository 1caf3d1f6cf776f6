/*
 * Loads a two-layer tile map and its tile sheet, draws the visible part of a layer, answers
 * tile-flag queries by pixel position, and keeps a camera clamped to the map. The map size, tile
 * flags and camera are static, so building a new TileMap replaces what every static helper uses.
 * Each frame, followTarget centres the camera on an enemy. scrollToward then applies at most one
 * pending request from scrollFlags and clears it. draw is given the map origin's screen offset,
 * the negated camera position, while its isInView filter reads the static camera directly.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Tile values stored row by row, indexed as column + row * mapWidth; layer1 uses the same
     * layout.
     */
    private short[] layer0;
    private short[] layer1;
    /**
     * One byte per map cell, indexed like the layers.
     */
    private static byte[] tileFlags;
    public static int mapWidth;
    public static int mapHeight;
    private int viewTilesW;
    private int viewTilesH;
    public static final int screenWidth = GameConfig.screenWidth;
    public static final int screenHeight = GameConfig.screenHeight;
    private Image[] tileImages;
    public static int camX;
    public static int camY;
    /**
     * Scroll requests read by scrollToward: 0 is up, 1 down, 2 left and 3 right.
     */
    public static boolean[] scrollFlags = new boolean[4];

    public TileMap(String mapPath, String tilesPath) {
        this.loadMap(mapPath);
        this.loadTiles(tilesPath);
        // 240 / 16 + 1 = 16 columns and 320 / 16 + 1 = 21 rows. The extra tile covers the partly
        // shown tile when the offset is not a multiple of 16.
        viewTilesW = screenWidth / 16 + 1;
        viewTilesH = screenHeight / 16 + 1;
    }

    private void loadMap(String path) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(
                    getClass().getResourceAsStream(path));
            // The resource holds width and height as unsigned shorts, then width*height shorts for
            // layer0, the same for layer1, then width*height flag bytes, each row by row.
            mapWidth = dataInputStream.readUnsignedShort();
            mapHeight = dataInputStream.readUnsignedShort();
            // Dropping the old arrays before gc lets their memory be reclaimed before the new ones
            // are allocated.
            layer0 = null;
            layer1 = null;
            tileFlags = null;
            System.gc();
            layer0 = new short[mapWidth * mapHeight];
            layer1 = new short[mapWidth * mapHeight];
            tileFlags = new byte[mapWidth * mapHeight];
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    // Casting the unsigned value to short keeps all 16 bits, including the two
                    // flip bits tested in draw.
                    layer0[j + i * mapWidth] = (short) dataInputStream.readUnsignedShort();
                }
            }

            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    layer1[j + i * mapWidth] = (short) dataInputStream.readUnsignedShort();
                }
            }

            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    tileFlags[j + i * mapWidth] = dataInputStream.readByte();
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                // If the resource is missing, the stream is null and the exception thrown here is
                // swallowed.
                dataInputStream.close();
            } catch (Exception exception) {
            }
        }
    }

    private void loadTiles(String path) {
        try {
            Image image = Image.createImage(path);
            // Cuts the sheet into 16x16 cells numbered row by row; edge pixels that don't fill a
            // cell are ignored. A 64x32 sheet gives 4 columns and 2 rows, and index 5 is the cell
            // at column 1, row 1.
            int cols = image.getWidth() / 16;
            int rows = image.getHeight() / 16;
            tileImages = new Image[cols * rows];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    tileImages[y * cols + x] = Image.createImage(image,
                            x * 16, y * 16, 16, 16, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * x and y give where the map origin lands on screen. For example, x = -40 gives startX = 2,
     * and tile 2 is drawn at 2*16 - 40 = -8.
     */
    public final void draw(Graphics graphics, int x, int y, int layer) {
        // Resets any clip left by earlier drawing to the full screen.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Layer numbers other than 0 and 1 give null here.
        short[] layerData = this.getLayer(layer);
        int startX = toTileX(x);
        int startY = toTileY(y);
        int endX = startX + viewTilesW;
        int endY = startY + viewTilesH;
        for (int tileY = startY; tileY < endY; tileY++) {
            if (tileY >= 0 && tileY < mapHeight) {
                for (int tileX = startX; tileX < endX; tileX++) {
                    if (tileX >= 0
                            && tileX < mapWidth
                            && isInView(tileX, tileY)) {
                        // low 14 bits: tile index (all ones = empty), top two bits: flip flags
                        short tileValue = layerData[tileX + tileY * mapWidth];
                        int tileIndex = tileValue & 0x3FFF;
                        // An index of 16383, all fourteen bits set, marks an empty cell and draws
                        // nothing.
                        if (tileIndex != 16383) {
                            boolean flipH = (tileValue & 0x4000) != 0;
                            boolean flipV = (tileValue & 0x8000) != 0;
                            // The two flip bits are passed to Sprite.flipFlags, and its result
                            // becomes the transform argument.
                            int trans = Sprite.flipFlags(flipH, flipV);
                            Sprite.drawRegionClipped(graphics,
                                    tileImages[tileIndex], 0, 0, 16, 16,
                                    trans, tileX * 16 + x, tileY * 16 + y, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests the static camera, not draw's offset. The range is inclusive: with camX = 40 the
     * columns 2 through 2 + 15 = 17 pass.
     */
    private static boolean isInView(int tileX, int tileY) {
        int camTileX = getCamX() / 16;
        int camTileY = getCamY() / 16;
        int viewTilesX = GameConfig.screenWidth / 16;
        int viewTilesY = GameConfig.screenHeight / 16;
        int maxTileX = camTileX + viewTilesX;
        int maxTileY = camTileY + viewTilesY;
        return tileX >= camTileX && tileX <= maxTileX && tileY >= camTileY
                && tileY <= maxTileY;
    }

    /**
     * Case 1 has no break, but it falls into an empty default, so the result stays layer1.
     */
    private final short[] getLayer(int layer) {
        short[] result = null;
        switch (layer) {
            case 0:
                result = layer0;
                break;
            case 1:
                result = layer1;
            default:
        }
        return result;
    }

    /**
     * Negated because draw receives the negated camera position. Java division truncates toward
     * zero, so -(-40) / 16 = 2 and -(10) / 16 = 0.
     */
    private static int toTileX(int pixelX) {
        return -pixelX / 16;
    }

    private static int toTileY(int pixelY) {
        return -pixelY / 16;
    }

    /**
     * Takes pixel coordinates. x = 40, y = 20 reads cell 1 * mapWidth + 2. It returns -1 outside
     * the map, on the left or top edge itself (0 is excluded), and on any lookup failure.
     */
    public static final byte getTileFlag(int x, int y) {
        byte flag = 0;
        if (y < mapHeight * 16 && y > 0 && x < mapWidth * 16 && x > 0) {
            try {
                flag = tileFlags[y / 16 * mapWidth + x / 16];
            } catch (ArrayIndexOutOfBoundsException exception) {
                flag = -1;
            } catch (Exception exception) {
                flag = -1;
            }
        } else {
            flag = -1;
        }

        return flag;
    }


    /**
     * Only y is range-checked here. Indexes that fall outside the array leave the flags unchanged.
     */
    public static void setTileFlag(int x, int y, byte flag) {
        if (y < mapHeight * 16 && y > 0) {
            try {
                tileFlags[y / 16 * mapWidth + x / 16] = flag;
            } catch (ArrayIndexOutOfBoundsException exception) {
                ;
            } catch (Exception exception) {
                ;
            }
        }
    }

    /**
     * Returns the shared array itself, so a caller's changes affect later getTileFlag results.
     */
    public static final byte[] getTileFlags() {
        return tileFlags;
    }

    public static final int getWidthPx() {
        return mapWidth * 16;
    }

    public static final int getHeightPx() {
        return mapHeight * 16;
    }

    /**
     * Centres the camera on the enemy within the clamped range, then lets one pending scroll
     * request move it further.
     */
    public static void followTarget(Enemy enemy) {
        setCamera(enemy.posX - GameConfig.centerX, enemy.posY
                - GameConfig.centerY);
        scrollToward(enemy);
    }

    public static int getCamX() {
        return camX;
    }

    public static int getCamY() {
        return camY;
    }

    /**
     * Clamps to 0 through widthPx - screenWidth; a 480-pixel-wide map allows 0 to 240. On a map
     * narrower than the screen, the upper clamp runs last and gives a negative value.
     */
    private static void setCamX(int x) {
        camX = x < 0 ? 0 : x;
        camX = camX > TileMap.getWidthPx() - GameConfig.screenWidth ? TileMap
                .getWidthPx() - GameConfig.screenWidth : camX;
    }

    private static void setCamY(int y) {
        camY = y < 0 ? 0 : y;
        camY = camY > TileMap.getHeightPx() - GameConfig.screenHeight ? TileMap
                .getHeightPx() - GameConfig.screenHeight : camY;
    }

    /**
     * Same clamping as setCamX and setCamY, lower bound first and then upper, applied to both axes
     * at once.
     */
    public static void setCamera(int x, int y) {
        if (y < 0) {
            y = 0;
        }

        if (x < 0) {
            x = 0;
        }

        if (x > TileMap.getWidthPx() - GameConfig.screenWidth) {
            x = TileMap.getWidthPx() - GameConfig.screenWidth;
        }

        if (y > TileMap.getHeightPx() - GameConfig.screenHeight) {
            y = TileMap.getHeightPx() - GameConfig.screenHeight;
        }

        camX = x;
        camY = y;
    }

    /**
     * Handles only the first set flag, in the order up, down, left, right. It clears that flag
     * even when the camera doesn't move and leaves later flags for the next call. For example,
     * camY = 100, chaseSpeed = 4 and flag 1 move camY to 104 only if 104 <= heightPx - 320 and
     * enemy.posY >= 160.
     */
    private static void scrollToward(Enemy enemy) {
        int speed = enemy.chaseSpeed;
        int curX = getCamX();
        int curY = getCamY();
        if (scrollFlags[0]) {
            scrollFlags[0] = false;
            int targetY = curY - speed;
            if (targetY < 0) {
                // A step that would pass the edge is skipped, not clamped.
                return;
            } else if (enemy.posY > getHeightPx()
                    - (GameConfig.screenHeight >> 1)) {
                return;
            } else {
                setCamY(targetY);
                return;
            }
        }

        if (scrollFlags[1]) {
            scrollFlags[1] = false;
            int targetY = curY + speed;
            if (targetY > getHeightPx() - GameConfig.screenHeight) {
                return;
            } else if (enemy.posY < GameConfig.screenHeight >> 1) {
                return;
            } else {
                setCamY(targetY);
                return;
            }
        }

        if (scrollFlags[2]) {
            scrollFlags[2] = false;
            int targetX = curX - speed;
            if (targetX < 0) {
                return;
            } else if (enemy.posX > getWidthPx()
                    - (GameConfig.screenWidth >> 1)) {
                return;
            } else {
                setCamX(targetX);
                return;
            }
        }

        if (scrollFlags[3]) {
            scrollFlags[3] = false;
            int targetX = curX + speed;
            if (targetX > getWidthPx() - GameConfig.screenWidth) {
                return;
            } else if (enemy.posX < GameConfig.screenWidth >> 1) {
                return;
            } else {
                setCamX(targetX);
                return;
            }
        }

    }
}
