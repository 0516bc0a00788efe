/*
 * Wraps an LCDUI image with a clip rectangle and holds a Graphics only for a mutable image; an
 * immutable one keeps graphics null, so setClip touches graphics only when the image is mutable.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSurface {
	Image image;
	Graphics graphics;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;

	public SpriteSurface(Image image) {
		this.image = image;
		if (image.isMutable()) {
			this.graphics = image.getGraphics();
		}
	}

	public SpriteSurface(int width, int height) {
		this.image = Image.createImage(width, height);
		this.graphics = this.image.getGraphics();
	}

	public SpriteSurface(int resourceId) {
		this(Platform.loadImage(resourceId));
	}

	/**
	 * The clip origin is always 0, 0; a zero width or height counts as no clip and resets the
	 * graphics clip to the whole image.
	 */
	public final void setClip(int x, int width, int height) {
		this.clipX = 0;
		this.clipY = 0;
		this.clipWidth = width;
		this.clipHeight = height;
		if (this.image.isMutable()) {
			if (this.hasClip()) {
				this.graphics.setClip(0, 0, width, height);
			} else {
				this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
			}
		}
	}

	public final boolean hasClip() {
		return this.clipWidth != 0 && this.clipHeight != 0;
	}

	public final int getHeight() {
		if (this.clipHeight != 0) {
			return this.clipHeight;
		}
		return this.image.getHeight();
	}
}
