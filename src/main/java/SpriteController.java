/**
 * Tracks hit counters for a set of target sprites and triggers an effect
 * whenever one of them is hit.
 */
public final class SpriteController {

    int cellWidth;
    int cellHeight;

    GameProgress host;
    GameWorld view;

    /**
     * Per-slot ints: index 0 is the kind, which picks a group of four animation sequences, and
     * index 3 is the hits left; slots with none left are ignored by updateAll.
     */
    int[][] slots;
    int lastHit = -1;
    AnimationPlayer[] anims;

    int slotCount;
    int minCol;
    int maxCol;
    int minRow;
    int maxRow;
    int areaWidth;
    int areaHeight;

    Point dropVelocity;
    boolean defeated;
    Actor[] sprites;

    int[] dropWeights = new int[Palette.dropChances.length];
    int[] bonusWeights = new int[Palette.bonusChances.length];

    public SpriteController(GameProgress host, GameWorld view) {
        this.host = host;
        this.view = view;
        this.dropVelocity = new Point(0, 125 << 12);
    }

    public final void updateAll(Actor target) {
        int i = 0;
        while (i < this.slotCount) {
            // Each slot with hits left that overlaps the target is advanced and the target
            // reflected, once per overlapping slot in the same call.
            if (this.slots[i][3] > 0 && target.intersects(this.sprites[i])) {
                this.advance(i, target);
                target.reflect();
            }
            ++i;
        }
    }

    public final void advance(int slot, Actor target) {
        if (this.slots[slot][0] == 0) {
            // A kind-0 slot only counts down once every other slot is used up.
            boolean othersEmpty = true;
            // Slots are checked from index 1 on; while any of them has hits left, the kind-0 slot
            // keeps its count and no effect is spawned.
            for (int i = 1; i < this.slotCount; ++i) {
                if (this.slots[i][3] <= 0) continue;
                othersEmpty = false;
            }
            if (othersEmpty && this.slots[slot][3] > 0) {
                this.slots[slot][3]--;
                if (this.slots[slot][3] > 0) {
                    // The sequence is kind*4 + remaining - 1, so each kind has four sequences. At
                    // zero the sequence is not changed.
                    this.anims[slot].setSequence((this.slots[slot][0] << 2) + this.slots[slot][3] - 1, -2, true);
                }
                // The effect starts at the target's position and velocity; without a target it
                // starts at the sprite's centre, its position plus half its size, with the
                // sprite's velocity.
                if (target != null) {
                    this.view.spawnEffect(0, target.pos.x, target.pos.y, target.vel.x, target.vel.y);
                } else {
                    this.view.spawnEffect(0, this.sprites[slot].pos.x + (this.sprites[slot].size.x >> 1), this.sprites[slot].pos.y + (this.sprites[slot].size.y >> 1), this.sprites[slot].vel.x, this.sprites[slot].vel.y);
                }
            }
        } else if (this.slots[slot][3] > 0) {
            // Other kinds count down on every hit; a kind 1 slot going from 3 to 2 selects
            // sequence 4 + 2 - 1 = 5.
            this.slots[slot][3]--;
            if (this.slots[slot][3] > 0) {
                this.anims[slot].setSequence((this.slots[slot][0] << 2) + this.slots[slot][3] - 1, -2, true);
            }
            if (target != null) {
                this.view.spawnEffect(0, target.pos.x, target.pos.y, target.vel.x, target.vel.y);
            } else {
                this.view.spawnEffect(0, this.sprites[slot].pos.x + (this.sprites[slot].size.x >> 1), this.sprites[slot].pos.y + (this.sprites[slot].size.y >> 1), this.sprites[slot].vel.x, this.sprites[slot].vel.y);
            }
        }
    }
}
