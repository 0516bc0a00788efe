/**
 * Sizes the menu against the canvas and places it centered and bottom-aligned; menu and renderer
 * must be assigned before layout, since the constructor sets only progress.
 */
public final class Layouter {
	GameProgress progress;
	Menu menu;
	AnimationPlayer renderer;

	public Layouter(GameProgress progress) {
		this.progress = progress;
	}

	final void layout() {
		int canvasWidth = Platform.getWidth();
		int heightFraction = (Platform.getHeight() << 1) / 3;
		int maxHeight = heightFraction - (this.renderer.getFrameHeight() >> 1);
		
		int totalWidth = this.menu.measureWidth(canvasWidth);
		int totalHeight = this.menu.measureHeight(totalWidth, maxHeight);
		// Subtraction binds before the shift, so this halves the spare width.
		int xOffset = canvasWidth - totalWidth >> 1;
		int bottomY = Platform.getHeight() - totalHeight;
		
		this.menu.setBounds(xOffset, bottomY, totalWidth, totalHeight);
	}
}
