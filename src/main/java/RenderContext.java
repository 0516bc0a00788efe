import javax.microedition.lcdui.Graphics;

/** The shared drawing state: the target Graphics, the paint offset and surface drawing. */
final class RenderContext {
    Graphics graphics;
    int offsetX;
    int offsetY;

    void translate(int x, int y) {
    }

    void setClip(int x, int y, int w, int h) {
    }

    void drawImage(SpriteSurface surface, int x, int y, int transform, int anchor) {
    }
}
