import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Animation sets loaded, shared and dropped through ImageCache; deferred images; colour
 * interpolation; a cell's fill and image ops drawn at the pivot. The sets are tiny streams written
 * here (ids 1000 to 2001, which the game never uses) into the test classpath's r/ folder.
 */
public class ImageCacheTest {
    /**
     * Compared with drawn pixels, so it has to match the colour written in FILL.
     */
    private static final int FILL_RGB = 0x0AC81E;
    /** Op 2: a 4 x 4 fill in FILL_RGB at the pivot. */
    private static final byte[] FILL = {2, 10, (byte) 200, 30, 0, 0, 4, 4};

    @BeforeClass
    public static void resources() throws Exception {
        Emulator.start();
        Emulator.waitForSlot(8);
        // 2000: a strip of two 8 x 8 tiles, red then blue; 2001: 4 x 4 green
        put(2000, png(16, 8, 0xFF0000, 0x0000FF));
        put(2001, png(4, 4, 0x00FF00, 0x00FF00));
        // 1000: a 4 x 4 fill at the pivot, then tile 1 of 2000 (2 columns) at pivot + (8, 0)
        put(1000, set(16, 8, FILL, image(8, 0x10, 2000, 1)));
        // 1002: image 2001 at the pivot
        put(1002, set(4, 4, image(0, 0, 2001, 0)));
        // 1004: the fill alone; 1003: 8 x 8 with bounds and a colour track of one red key, whose
        // cell plays 1004 (op 9)
        put(1004, set(4, 4, FILL));
        put(1003, new byte[] {0, 1, 0, 0, 0, 0, 8, 8, 0, (byte) 0xFF, 0, 1, 0, 0, 8, 8, 1, 0, 0, 0, 0, 1, (byte) 0xFF,
            (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 8, 8, 0, 1, 9, 0, 0, 0, 0, 0, 3, (byte) 0xEC});
    }

    /** One frame, one cell of kind 0 whose ops follow (compact encoding, as tools/art.py with flags 0). */
    private static byte[] set(int w, int h, byte[]... ops) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The same header for every set. Only the cell's width and height change.
        d.write(new byte[] {0, 1, 0, 0, 0, 0, (byte) w, (byte) h, 0, (byte) 0xFF, 0, 0, 0, 0, 1, 0, 0, 0, (byte) w, (byte) h});
        // The op count is a big-endian short, followed by the ops back to back.
        d.writeShort(ops.length);
        for (byte[] op : ops) {
            d.write(op);
        }
        return b.toByteArray();
    }

    /** Op 1: tile `tile` of image resId (packed: columns - 1 << 4 | rows) at (x, 0) from the pivot. */
    private static byte[] image(int x, int packed, int resId, int tile) {
        // resId is written as four big-endian bytes, and the tile index is the last byte.
        return new byte[] {1, (byte) x, 0, (byte) packed, (byte) (resId >> 24), (byte) (resId >> 16), (byte) (resId >> 8),
            (byte) resId, (byte) tile};
    }

    private static byte[] png(int w, int h, int left, int right) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, x < w / 2 ? left : right);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void put(int id, byte[] data) throws Exception {
        // Written under the test classes root, where the game finds the resource as r/id. The
        // folder is created first.
        Path dir = Paths.get(ImageCacheTest.class.getResource("/").toURI()).resolve("r");
        Files.createDirectories(dir);
        Files.write(dir.resolve(Integer.toString(id)), data);
    }

    private static int px(Image img, int x, int y) {
        int[] a = new int[1];
        img.getRGB(a, 0, 1, x, y, 1, 1);
        // Alpha is dropped, so comparisons use RGB only.
        return a[0] & 0xFFFFFF;
    }

    @Test
    public void oneSetPerIdUntilEveryPlayerHoldingItIsReleased() {
        AnimationSet set = ImageCache.loadAnimation(1000);
        assertSame(set, ImageCache.loadAnimation(1000));
        // The second op is the image op, and its index 3 holds the image's handle.
        int handle = set.getCell(0).getOps()[1][3];
        assertNotNull(ImageCache.getImage(handle));
        AnimationPlayer first = new AnimationPlayer(set, true);
        AnimationPlayer second = new AnimationPlayer(ImageCache.loadAnimation(1000), true);
        first.release();
        // With one of the two players released, the cache still returns the same set.
        assertSame(set, ImageCache.loadAnimation(1000));
        second.release();
        // the set and the image only it used are gone: the next load reads the stream again
        assertNull(ImageCache.getImage(handle));
        assertNotSame(set, ImageCache.loadAnimation(1000));
    }

    @Test
    public void deferredImageLoadsOnlyWhenTheQueueIsDrained() {
        // Counted relative to what is already queued, since other loads may be pending.
        int before = ImageCache.pendingCount();
        // true defers the image: the set loads now, and its image waits in the queue.
        AnimationSet set = ImageCache.loadAnimation(1002, true);
        int handle = set.getCell(0).getOps()[0][3];
        assertNull(ImageCache.getImage(handle));
        assertEquals(before + 1, ImageCache.pendingCount());
        // as DCWall2 and the slot loader drain it
        while (ImageCache.pendingCount() > 0) {
            // Each call loads one queued image.
            ImageCache.loadNext();
        }
        assertNotNull(ImageCache.getImage(handle));
    }

    @Test
    public void interpolateColorHalfWayPerChannel() {
        // Step 1 of 2 is half way on every channel, alpha included. FF and 80 give C0, 20 and A0
        // give 60, 40 and C0 give 80, 60 and E0 give A0.
        assertEquals(0xC06080A0, Engine.interpolateColor(0xFF204060, 0x80A0C0E0, 1, 2));
    }

    @Test
    public void fillAndImageOpsDrawAtThePivot() {
        Image target = Image.createImage(40, 40);
        Graphics g = target.getGraphics();
        g.setColor(0);
        // A black background, so untouched pixels read 0.
        g.fillRect(0, 0, 40, 40);
        AnimationPlayer player = new AnimationPlayer(ImageCache.loadAnimation(1000), true);
        player.paintAt(g, 10, 10);
        player.release();
        // the fill covers pivot .. pivot + 3; tile 1 (blue) starts 8 to the right, 8 px wide
        assertEquals(FILL_RGB, px(target, 10, 10));
        assertEquals(FILL_RGB, px(target, 13, 13));
        // (14, 14) lies just outside the 4 x 4 fill.
        assertEquals(0, px(target, 14, 14));
        // Blue runs from pivot + 8 = 18 to 25.
        assertEquals(0x0000FF, px(target, 18, 10));
        assertEquals(0x0000FF, px(target, 25, 17));
        assertEquals(0, px(target, 26, 10));
        // Column 17 is the gap between the fill and the tile.
        assertEquals(0, px(target, 17, 10));
    }

    @Test
    public void tintedCellIsDrawnThroughItsBufferOntoTheTarget() throws Exception {
        Image target = Image.createImage(40, 40);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        RenderContext ctx = Platform.getRenderContext();
        // Holds results taken out of the game thread's lambda.
        Object[] after = new Object[2];
        // on the game's thread, which shares the context
        StageTest.onGame(() -> {
            // The caller's offset is kept so it can be put back, since the game shares this
            // context.
            int offsetX = ctx.offsetX;
            int offsetY = ctx.offsetY;
            // A non-zero offset, so the check below shows that painting through the buffer
            // restored it.
            ctx.translate(3, 3);
            AnimationPlayer player = new AnimationPlayer(ImageCache.loadAnimation(1003), true);
            player.paintAt(g, 10, 10);
            player.release();
            after[0] = ctx.graphics;
            after[1] = ctx.offsetY;
            ctx.translate(offsetX, offsetY);
        });
        // the graphics and the offset are the caller's again, and 1004's fill reached the target
        assertSame(g, after[0]);
        assertEquals(3, after[1]);
        assertEquals(FILL_RGB, px(target, 10, 10));
        assertEquals(FILL_RGB, px(target, 13, 13));
    }
}
