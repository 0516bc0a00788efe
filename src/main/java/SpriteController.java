/**
 * Tracks hit counters for a set of target sprites and triggers an effect
 * whenever one of them is hit.
 */
public final class SpriteController {

    int x;
    int y;

    GameProgress host;
    GameWorld view;

    int[][] slots;
    int selected = -1;
    AnimationPlayer[] menus;

    int slotCount;
    int stepCounter;
    int frame;
    int timer;
    int speed;
    int offsetX;
    int offsetY;

    Point ticker;
    boolean paused;
    Sprite[] sprites;

    int[] effectCounts = new int[GameConstants.effectTable.length];
    int[] sfxCounts = new int[GameConstants.soundTable.length];

    public SpriteController(GameProgress host, GameWorld view) {
        this.host = host;
        this.view = view;
        this.ticker = new Point(0, 125 << 12);
    }

    public final void updateAll(Sprite target) {
        int i = 0;
        while (i < this.slotCount) {
            // Only slots with a positive counter (index 3) react to a hit.
            if (this.slots[i][3] > 0 && target.isTargetOf(this.sprites[i])) {
                this.advance(i, target);
                target.onHit();
            }
            ++i;
        }
    }

    public final void advance(int slot, Sprite target) {
        if (this.slots[slot][0] == 0) {
            // A kind-0 slot only counts down once every other slot is used up.
            boolean othersEmpty = true;
            // Slot 0 is the kind-0 slot here, so the scan starts at 1; note it checks slot
            // indices, not kinds.
            for (int i = 1; i < this.slotCount; ++i) {
                if (this.slots[i][3] <= 0) continue;
                othersEmpty = false;
            }
            if (othersEmpty && this.slots[slot][3] > 0) {
                this.slots[slot][3]--;
                if (this.slots[slot][3] > 0) {
                    // The frame is kind*4 + remaining - 1, so each kind has four frames. At zero
                    // the frame is not changed.
                    this.menus[slot].setFrame((this.slots[slot][0] << 2) + this.slots[slot][3] - 1, -2, true);
                }
                if (target != null) {
                    this.view.drawEffect(0, target.position.x, target.position.y, target.size.x, target.size.y);
                } else {
                    // Without a target, the effect is centred on the slot sprite's extent.
                    this.view.drawEffect(0, this.sprites[slot].position.x + (this.sprites[slot].extent.x >> 1), this.sprites[slot].position.y + (this.sprites[slot].extent.y >> 1), this.sprites[slot].size.x, this.sprites[slot].size.y);
                }
            }
        } else if (this.slots[slot][3] > 0) {
            this.slots[slot][3]--;
            if (this.slots[slot][3] > 0) {
                this.menus[slot].setFrame((this.slots[slot][0] << 2) + this.slots[slot][3] - 1, -2, true);
            }
            if (target != null) {
                this.view.drawEffect(0, target.position.x, target.position.y, target.size.x, target.size.y);
            } else {
                this.view.drawEffect(0, this.sprites[slot].position.x + (this.sprites[slot].extent.x >> 1), this.sprites[slot].position.y + (this.sprites[slot].extent.y >> 1), this.sprites[slot].size.x, this.sprites[slot].size.y);
            }
        }
    }
}
