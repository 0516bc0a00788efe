public final class Layouter {
	GameProgress progress;
	Menu owner;
	AnimationPlayer renderer;

	public Layouter(GameProgress owner) {
		this.progress = owner;
	}

	final void layout() {
		int canvasWidth = Platform.getWidth();
		// The target height is two thirds of the screen less half a frame. For example, a
		// 300-pixel screen with a 40-pixel frame gives 180.
		int heightFraction = (Platform.getHeight() << 1) / 3;
		int editHeight = heightFraction - (this.renderer.getFrameHeight() >> 1);
		
		int totalWidth = this.owner.measureWidth(canvasWidth);
		int totalHeight = this.owner.measureHeight(totalWidth, editHeight);
		// The subtraction binds before the shift, so this centres the block horizontally; the
		// block sits flush with the bottom of the screen.
		int xOffset = canvasWidth - totalWidth >> 1;
		int bottomY = Platform.getHeight() - totalHeight;
		
		this.owner.setBounds(xOffset, bottomY, totalWidth, totalHeight);
	}
}
