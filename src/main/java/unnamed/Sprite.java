/*
 * Loads a binary sprite description from a resource and draws its frames with MIDP Graphics.
 * Regions are rectangles on a sheet image. Part groups place several regions with offsets and flip
 * flags and carry clip and collision boxes. Each frame lists entries that point at part groups.
 * drawFrame resolves an entry to a group, and drawParts draws each region from the sheet or, in
 * split mode, from per-region images cut at load time. load must run before any getter or draw
 * call.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

    /**
     * Values match MIDP's Sprite transform constants used by drawRegion.
     */
    static final int TRANS_NONE = 0;
    static final int TRANS_MIRROR_ROT180 = 1;
    static final int TRANS_MIRROR = 2;

    private boolean singleImage;
    /**
     * One row per frame, holding pairs of shorts; the first of each pair is an index into
     * frameParts.
     */
    private short[][] frameData;
    /**
     * One row per part group, four shorts per placed region: region index, transform flags, x
     * offset, y offset.
     */
    private short[][] frameParts;

    public Image sheetImage;// Only set if mono-image
    private Image[] regionImages;// Only set in per-region image mode

    public int regionCount;
    private short[] regionRects;// (x,y,w,h), concatenated
    private byte[] frameCounts;

    public byte[] collisionBounds;// [4 x npart], (x,y,width,height) concatenated
    public byte[] clipBounds;

    /**
     * A read failure is printed and leaves the fields filled only up to where reading stopped. A
     * missing resource makes the read fail, and the close fails silently.
     */
    public final void load(String path)
    {
        DataInputStream input = null;
        try
        {
            // Read in data
            input = new DataInputStream(getClass().getResourceAsStream(path));

            readData(input);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                input.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Reads, in order: a flag byte; a count and four shorts per region; a count, then per group a
     * byte count, four shorts per placed region, four clip bytes and four collision bytes; a
     * count, then per frame a byte count and two shorts per entry; in single-image mode, a
     * length-prefixed image.
     */
    private void readData(DataInputStream input) throws Exception
    {
        // Read in mono-image flag
        singleImage = input.readByte() != 0;
        System.out.println(singleImage);

        int ri, ci, i;

        // Read in regions
        int rc = input.readUnsignedShort();
        regionCount = rc;
        regionRects = new short[rc * 4];
        
        for (ri = 0; ri < rc; ri++)
        {
            for (ci = 0; ci < 4; ci++)
            {
                regionRects[ri*4 + ci] = input.readShort();
            }
        }
       
        int pc = input.readUnsignedShort();
        frameParts = new short[pc][];
        clipBounds = new byte[4 * pc];
        collisionBounds = new byte[4 * pc];

        for (ri = 0; ri < pc; ri++)
        {
            int nf = input.readUnsignedByte();
            int nsf = nf * 4;

            frameParts[ri] = new short[nsf];
            for (i = 0; i < nsf; i++)
            {
                frameParts[ri][i] = input.readShort();
            }

            input.readFully(clipBounds, 4*ri, 4);
            input.readFully(collisionBounds, 4*ri, 4);
        }
        
        int fc = input.readUnsignedShort();
        frameCounts = new byte[fc];
        frameData = new short[fc][];

        for (ri = 0; ri < fc; ri++)
        {
            int nf = input.readUnsignedByte();
            frameCounts[ri] = (byte)nf;
            frameData[ri] = new short[2*nf];

            for (i = 0; i < nf*2; i++)
            {
                frameData[ri][i] = input.readShort();
            }
        }

        if (singleImage)
        {
            int l = input.readUnsignedShort();
            byte[] b = new byte[l];
            input.readFully(b);

            sheetImage = Image.createImage(b, 0, b.length);
            System.out.println(sheetImage);
        }

        // Cutting regions reads sheetImage, so this mode needs the single-image flag. Each region
        // becomes its own Image and the sheet is then dropped.
        if (GameConfig.splitSpriteRegions)
        {
            //Create each region as an image
            regionImages = new Image[regionCount];
            for (ri = 0; ri < regionCount; ri++)
            {
                regionImages[ri] = Image.createImage(sheetImage,
                                regionRects[ri*4 + 0],
                                regionRects[ri*4 + 1],
                                regionRects[ri*4 + 2],
                                regionRects[ri*4 + 3],
                                TRANS_NONE);
            }

            //Image no longer needed
            sheetImage = null;
        }
    }


    public final int getFramePart(int frameIndex, int partIndex)
    {
        // Returns the part-group index held in the first short of the pair at partIndex.
        return frameData[frameIndex][partIndex << 1];
    }

    public final boolean isFrameEnd(int frame, int ipart)
    {
        return ipart >= frameCounts[frame];
    }

    public final int[] getClipBounds(int n, boolean flipX, boolean flipY)    
    {
        int i;
        int[] bounds = new int[4];

        for (i = 0; i < 4; i++)
        {
            bounds[i] = clipBounds[4*n + i];
        }

        // Flipping treats entries 0 and 2, and 1 and 3, as opposite edges around the origin, e.g.
        // -4 and 10 become -10 and 4; each call returns a new array.
        if (flipX)
        {
            int tmp = -bounds[2];
            bounds[2] = -bounds[0];
            bounds[0] = tmp;
        }

        if (flipY)
        {
            int tmp = -bounds[3];
            bounds[3] = -bounds[1];
            bounds[1] = tmp;
        }

        return bounds;

    }

    /**
     * Same layout and flipping as getClipBounds, read from collisionBounds.
     */
    public final int[] getCollisionBounds(int n, boolean flipX, boolean flipY)
    {
        int i;
        int[] bounds = new int[4];

        for (i = 0; i < 4; i++)
        {
            bounds[i] = collisionBounds[4*n + i];
        }

        if (flipX)
        {
            int tmp = -bounds[2];
            bounds[2] = -bounds[0];
            bounds[0] = tmp;
        }

        if (flipY)
        {
            int tmp = -bounds[3];
            bounds[3] = -bounds[1];
            bounds[1] = tmp;
        }

        return bounds;
    }

    public final int getFrameCount(int n)
    {
        return frameCounts[n];
    }

    public final void drawFrame(Graphics g, int x, int y, boolean flipH, boolean flipV, int frameIndex, int partIndex)
    {
        // Resolves the frame's pair at partIndex to a part group and draws all its regions at (x,
        // y).
        drawParts(g, x, y, flipH, flipV, frameData[frameIndex][2*partIndex]);
    }

    private void drawParts(Graphics g, int x, int y, boolean flipH, boolean flipV, int n)
    {
        short[] parts = frameParts[n];

        for (int ipart = 0; ipart < parts.length; ipart += 4)
        {
            // Region index times 4 gives its offset in regionRects; only the low byte of the
            // transform short is used.
            int iregion = parts[ipart] << 2;
            int transform = parts[ipart+1] & 0xFF;

            int rx = regionRects[iregion + 0];
            int ry = regionRects[iregion + 1];
            int rw = regionRects[iregion + 2];
            int rh = regionRects[iregion + 3];

            // Part bit 2 mirrors horizontally and bit 1 vertically, each XORed with the sprite's
            // own flip.
            boolean finalFlipX = flipH ^ ((transform & 2) != 0);
            boolean finalFlipY = flipV ^ ((transform & 1) != 0);

            int px = x;
            int py = y;

            if (flipH)
                px -= parts[ipart + 2];
            else
                px += parts[ipart + 2];

            if (flipV)
                py -= parts[ipart + 3];
            else
                py += parts[ipart + 3];

            // When the sprite is mirrored, the region is drawn shifted back by its size so it
            // covers the mirror image of its place; a part's own flag flips it in place.
            int tx = (flipH ? rw : 0);
            // E.g. x 50, offset 10 and width 16 flipped give px 40, drawn from 24 to 40, mirroring
            // 60 to 76.
            int ty = (flipV ? rh : 0);

            if (GameConfig.splitSpriteRegions)
            {
                drawRegionByIndex(g, parts[ipart], 0, 0, flipFlags(finalFlipX, finalFlipY),
                        px - tx, py - ty, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                drawSpriteRegion(g, rx, ry, rw, rh, flipFlags(finalFlipX, finalFlipY),
                            px - tx, py - ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    


    // HELPER METHODS
    public static int flipFlags(boolean flipH, boolean flipV)
    {
        // Results are MIDP transforms: 2 mirrors horizontally, 1 (mirror plus 180° rotation)
        // mirrors vertically, and 3 (180° rotation) does both.
        if (!flipH && !flipV)
        {
            return 0;
        }
        else if (flipH && !flipV)
        {
            return 2;
        }
        else if (!flipH && flipV)
        {
            return 1;
        }
        else if (flipH && flipV)
        {
            return 3;
        }

        return 0;
    }


    private void drawSpriteRegion(Graphics g, int rx, int ry, int rw, int rh, int transform, int px, int py, int anchor)
    {
        g.drawRegion(sheetImage, rx, ry, rw, rh, transform, px, py, anchor);
    }

    private void drawRegionByIndex(Graphics g, int rindex, int rx, int ry, int transform, int px, int py, int anchor)
    {
        // Per-region images are drawn whole, so drawParts passes 0 for rx and ry.
        int rw = regionImages[rindex].getWidth(), rh = regionImages[rindex].getHeight();
        g.drawRegion(regionImages[rindex], rx, ry, rw, rh, transform, px, py, anchor);
    }

    public static void drawRegionClipped(Graphics g, Image img, int rx, int ry, int rw, int rh, int transform, int px, int py, int anchor)
    {
        if (transform != 0)
        {
            g.drawRegion(img, rx, ry, rw, rh, transform, px, py, anchor);
        }
        else
        {
            // Untransformed regions are drawn by clipping the whole image
            drawImageAligned(g, img, rx, ry, rw, rh, transform, px, py, anchor);
        }
    }
    
    /**
     * Leaves the clip at the full screen afterwards, so any clip the caller had set is lost.
     */
    private static void drawImageAligned(Graphics g, Image img, int rx, int ry, int rw, int rh, int transform, int px, int py, int anchor)
    {
        // E.g. region x 32 and width 16 drawn top-left at px 100: the image goes to x 68 and the
        // clip to 100..116, so only that region shows.
        int[] loc = computeAlignedOffset(img, rx, ry, rw, rh, transform, px, py, anchor);

        //Clip the region at its anchored top-left; the offset already holds the anchor
        g.setClip(loc[0] + rx, loc[1] + ry, rw, rh);
        g.drawImage(img, loc[0], loc[1], Graphics.TOP | Graphics.LEFT);

        //Reset the clip
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Returns where the whole image must go so the region's top-left lands on the anchored point;
     * HCENTER shifts left by rw/2 and RIGHT by rw, with VCENTER and BOTTOM doing the same
     * vertically.
     */
    private static int[] computeAlignedOffset(Image img, int rx, int ry, int rw, int rh, int transform, int px, int py, int anchor)
    {
        int[] offset = {px, py};
        
        //Handle transform flags
        if ((transform & TRANS_MIRROR) != 0)
            offset[0] -= (img.getWidth() - rx - rw);
        else
            offset[0] -= rx;

        if ((transform & TRANS_MIRROR_ROT180) != 0)
            offset[1] -= (img.getHeight() - ry - rh);
        else
            offset[1] -= ry;

        //Handle anchor issues
        if ((anchor & Graphics.HCENTER) != 0)
            offset[0] -= rw/2;
        else if ((anchor & Graphics.RIGHT) != 0)
            offset[0] -= rw;

        if ((anchor & Graphics.VCENTER) != 0)
            offset[1] -= rh/2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            offset[1] -= rh;

        return offset;
    }
}
