/*
 * Loads the header on the first call to load: three big-endian ints at bytes 0 to 11 give
 * cellKind, color and an image resource id, where -1 leaves image null. Once image is set, later
 * calls skip the reload.
 */
import javax.microedition.lcdui.Image;

public final class SpriteHeader
{
    private final int resourceId;
    Image image;
    int cellKind;
    int color;

    public SpriteHeader(int resourceId)
    {
        this.resourceId = resourceId;
    }

    public final void load(RenderContext2 ctx)
    {
        if(image == null)
        {
            byte buf[] = Platform.loadBytes(resourceId);
            cellKind = buf[0] << 24 | (buf[1] & 0xff) << 16 | (buf[2] & 0xff) << 8 | buf[3] & 0xff;
            color = buf[4] << 24 | (buf[5] & 0xff) << 16 | (buf[6] & 0xff) << 8 | buf[7] & 0xff;
            int imageResourceId;
            if((imageResourceId = buf[8] << 24 | (buf[9] & 0xff) << 16 | (buf[10] & 0xff) << 8 | buf[11] & 0xff) != -1)
                image = Platform.loadImage(imageResourceId);
        }
    }
}
