import javax.microedition.lcdui.Graphics;

/** The shared drawing state: the target Graphics, the paint offset and surface drawing. */
final class RenderContext {
    Graphics graphics;
    int offsetX;
    int offsetY;

    /** Sets the offset (absolute, not added to the current one). */
    void translate(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /** Sets the clip in graphics coordinates; the offset is not added. */
    void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    /** Draws the surface at offset + (x, y): its clip region if it has one; null is skipped. */
    void drawImage(SpriteSurface surface, int x, int y, int transform, int anchor) {
        if (surface == null) {
            return;
        }
        if (surface.clipWidth != 0) {
            // The transform is applied only on this path. The region is always the full image
            // height from clipY.
            this.graphics.drawRegion(surface.image, surface.clipX, surface.clipY, surface.clipWidth,
                    surface.getHeight(), transform, this.offsetX + x, this.offsetY + y, anchor);
        } else {
            // With a clipWidth of 0 the whole image is drawn, and the transform is ignored.
            this.graphics.drawImage(surface.image, this.offsetX + x, this.offsetY + y, anchor);
        }
    }
}
