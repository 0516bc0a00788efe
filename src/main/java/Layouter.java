public final class Layouter {
	GameProgress owner;
	Menu renderer;
	AnimationPlayer metrics;

	public Layouter(GameProgress owner) {
		this.owner = owner;
	}

	final void layout() {
		int canvasWidth = Platform.getScreenWidth();
		// The target height is two thirds of the screen less half a frame. For example, a
		// 300-pixel screen with a 40-pixel frame gives 180.
		int heightFraction = (Platform.getScreenHeight() << 1) / 3;
		int editHeight = heightFraction - (this.metrics.getFrameHeight() >> 1);
		
		int totalWidth = this.renderer.preferredWidth(canvasWidth);
		int totalHeight = this.renderer.layoutHeight(totalWidth, editHeight);
		// The subtraction binds before the shift, so this centres the block horizontally; the
		// block sits flush with the bottom of the screen.
		int xOffset = canvasWidth - totalWidth >> 1;
		int bottomY = Platform.getScreenHeight() - totalHeight;
		
		this.renderer.setBounds(xOffset, bottomY, totalWidth, totalHeight);
	}
}
