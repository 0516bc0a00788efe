import javax.microedition.lcdui.Image;

/** Animation sets by resource id, with reference counts; image and sub-animation handles; the deferred load queue; trig. */
final class ImageCache {

    private ImageCache() {
    }

    static void init() {
    }

    static AnimationSet loadImage(int id) {
        return null;
    }

    static AnimationSet loadImage(int id, boolean deferred) {
        return null;
    }

    static AnimationSet[] loadImage(int[] ids) {
        return null;
    }

    static void retain(AnimationSet set, int delta) {
    }

    static void releaseUnused() {
    }

    static void register(int imageResId, int tile, int rows, int columns, boolean deferred, int[] out) {
    }

    static SpriteSurface getImage(int handle) {
        return null;
    }

    static int registerAnimation(int animResId, boolean deferred) {
        return 0;
    }

    static AnimationPlayer getAnimation(int handle) {
        return null;
    }

    static void preload(int resId) {
    }

    static int pendingCount() {
        return 0;
    }

    static void loadNext() {
    }

    static int sin(int angle) {
        return 0;
    }

    static int cos(int angle) {
        return 0;
    }
}
