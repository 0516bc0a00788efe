/*
 * Loads a frame-based animation description from a platform resource stream and plays it back by
 * time. The constructor reads a header, a per-frame link table, frame durations, optional clip
 * bounds with six keyframe tracks, and then each owning frame's cell data, in that stream order;
 * linked frames are pointed at their source cell only after the stream is closed. renderCell maps
 * a time to a frame through the cumulative frame starts, and getTrackValue evaluates the tracks at
 * a time. A resource id of -1 instead yields a placeholder with one never-ending frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationSet {
    private int offsetX;
    private int offsetY;
    private int tileWidth;
    private int tileHeight;
    private FrameCell[] cells;
    /**
     * Per-frame durations; a zero in the stream becomes Integer.MAX_VALUE.
     */
    private int[] frameDurations;
    /**
     * Cumulative start time of each frame; durations 3, 4, 5 give starts 0, 3, 7.
     */
    private int[] frameStarts;
    /**
     * Allocated only for more than one frame and null otherwise, so reads go through isLinked,
     * which checks the cell count first.
     */
    private int[] frameIndices;
    /**
     * Stays Integer.MAX_VALUE for the placeholder and for any set with a never-ending frame.
     */
    private int totalDuration = Integer.MAX_VALUE;
    private boolean looping;
    /**
     * When set, cells are painted with the absolute time rather than the time since their frame
     * began.
     */
    private boolean sequential;
    /**
     * Six tracks, created only when the bounds flag is set; null otherwise.
     */
    private Track[] tracks;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private boolean visible = true;
    private static final int[] SINGLE_ZERO = new int[1];
    private static final int[] MAX_DURATION = {Integer.MAX_VALUE};
    /**
     * One placeholder cell shared by every set built with resource id -1, created by the first
     * such set.
     */
    private static FrameCell[] sharedCells;

    public AnimationSet(int resourceId, boolean deferred) throws IOException {
        if (resourceId == -1) {
            if (sharedCells == null) {
                sharedCells = new FrameCell[1];
                sharedCells[0] = new FrameCell(true, this);
            }
            this.cells = sharedCells;
            // The placeholder's single frame starts at 0 and never ends.
            this.frameDurations = MAX_DURATION;
            this.frameIndices = SINGLE_ZERO;
            this.frameStarts = SINGLE_ZERO;
            return;
        }

        if (!deferred) {
            // Deferred sets skip this preparation step.
            Engine.prepareLoad();
        }

        DataInputStream dis = Platform.openStream(resourceId);
        int flags = dis.read();
        // Bit 0 clear selects compact geometry, with signed-byte offsets and unsigned-byte sizes
        // instead of shorts; bit 1 clear selects one-byte frame durations instead of unsigned
        // shorts.
        boolean compact = (flags & 0x01) == 0;
        boolean compactDurations = (flags & 0x02) == 0;
        int frameCount = dis.read();
        this.frameDurations = new int[frameCount];
        this.frameStarts = new int[frameCount];
        if (frameCount > 1) {
            this.frameIndices = new int[frameCount];
        }

        this.cells = new FrameCell[frameCount];
        this.looping = dis.read() == 1;
        this.sequential = dis.read() == 1;

        if (compact) {
            this.offsetX = dis.readByte();
            this.offsetY = dis.readByte();
            this.tileWidth = dis.read();
            this.tileHeight = dis.read();
        } else {
            this.offsetX = dis.readShort();
            this.offsetY = dis.readShort();
            this.tileWidth = dis.readShort();
            this.tileHeight = dis.readShort();
        }

        dis.read();
        for (int i = 0; i < frameCount; i++) {
            int value = dis.read();
            if (frameCount > 1) {
                this.frameIndices[i] = value;
            }

            // Only frames that own their cell get a new one here; linked frames are filled in
            // after loading.
            if (!this.isLinked(i)) {
                this.cells[i] = new FrameCell(false, this);
            }
        }

        boolean hasInfinite = false;
        int start = 0;

        for (int i = 0; i < frameCount; i++) {
            int duration;
            if (compactDurations) {
                duration = dis.read();
            } else {
                // Masking makes the short unsigned, so a duration can reach 65535.
                duration = dis.readShort() & 0xFFFF;
            }

            // a zero duration marks a frame that lasts forever
            if (duration == 0) {
                duration = Integer.MAX_VALUE;
                hasInfinite = true;
            }

            this.frameDurations[i] = duration;
            this.frameStarts[i] = start;
            start += duration;
        }

        if (!hasInfinite) {
            // With only finite durations the total is the end of the last frame; durations 3, 4, 5
            // give 7 + 5 = 12.
            this.totalDuration = this.frameStarts[frameCount - 1] + this.frameDurations[frameCount - 1];
        }

        boolean hasBounds = dis.read() == 1;
        // Without a bounds record the clip equals the offset and tile size.
        this.clipX = this.offsetX;
        this.clipY = this.offsetY;
        this.clipWidth = this.tileWidth;
        this.clipHeight = this.tileHeight;

        if (hasBounds) {
            if (compact) {
                this.clipX = dis.readByte();
                this.clipY = dis.readByte();
                this.clipWidth = dis.read();
                this.clipHeight = dis.read();
            } else {
                this.clipX = dis.readShort();
                this.clipY = dis.readShort();
                this.clipWidth = dis.readShort();
                this.clipHeight = dis.readShort();
            }

            this.tracks = new Track[6];

            for (int i = 0; i < 6; i++) {
                // Each track gets the total duration so a looping track can interpolate from its
                // last key back to its first.
                this.tracks[i] = new Track(i, this.totalDuration);
                this.tracks[i].load(dis, compact);
            }
        }

        // Cell data follows the tracks in the stream and exists only for owning frames, in frame
        // order.
        for (int i = 0; i < frameCount; i++) {
            if (!this.isLinked(i)) {
                this.cells[i].load(dis, compact, deferred);
            }
        }

        dis.close();
        // Links are resolved after every owning cell exists, so a frame may point at a later
        // frame's cell.
        if (frameCount > 1) {
            for (int i = 0; i < frameCount; i++) {
                int source = this.frameIndices[i];
                if (this.isLinked(i)) {
                    this.cells[i] = this.cells[source];
                }
            }
        }
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final int getTileWidth() {
        return this.tileWidth;
    }

    public final int getTileHeight() {
        return this.tileHeight;
    }

    public final int getClipX() {
        return this.clipX;
    }

    public final int getClipY() {
        return this.clipY;
    }

    public final int getClipWidth() {
        return this.clipWidth;
    }

    public final int getClipHeight() {
        return this.clipHeight;
    }

    public final int getCellCount() {
        return this.cells.length;
    }

    public final boolean isLooping() {
        return this.looping;
    }

    public final int getTotalDuration() {
        return this.totalDuration;
    }

    public final int getFrameStart(int frame) {
        return this.frameStarts[frame];
    }

    public final int getFrameDuration(int frame) {
        return this.frameDurations[frame];
    }

    /**
     * The last frame starting at or before time is chosen; a negative time makes the frame index
     * -1 and throws.
     */
    public final void renderCell(int x, int y, int time) {
        // With starts 0, 3, 7 and time 8, the scan from the end stops at frame 2.
        int frameIdx = this.frameDurations.length;
        int frame = -1;

        while (true) {
            if (--frameIdx < 0) {
                break;
            }

            if (time >= this.frameStarts[frameIdx]) {
                frame = frameIdx;
                break;
            }
        }

        // Non-sequential sets hand the cell the time since its frame began, 1 in that example;
        // sequential ones pass the absolute 8.
        if (!this.sequential) {
            time -= this.frameStarts[frame];
        }

        this.cells[frame].paint(x, y, time);
    }

    public final FrameCell getCell(int index) {
        return this.cells[index];
    }

    // a frame whose index is not 255 reuses the cell of the frame it points to
    public final boolean isLinked(int index) {
        return this.cells.length > 1 && this.frameIndices[index] != 0xFF;
    }

    /**
     * Valid only for a set loaded with bounds, since tracks is null otherwise; type selects one of
     * the six tracks, 0 to 5.
     */
    public final int getTrackValue(int type, int time, boolean isLooping) {
        return this.tracks[type].valueAt(time, isLooping);
    }

    /**
     * True when at least one of the six tracks has any keyframe; false when no tracks were loaded.
     */
    public final boolean hasTracks() {
        if (this.tracks != null) {
            int trackIdx = 6;

            while (--trackIdx >= 0) {
                if (this.tracks[trackIdx].size() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Linked frames share cell objects, so a shared cell is cleared once per frame that uses it;
     * the set is then passed to ImageCache.retain with -1.
     */
    public final void releaseCells() {
        int count = this.cells.length;
        
        while (--count >= 0) {
            this.cells[count].clearSurface();
        }
        
        ImageCache.retain(this, -1);
    }

    public final boolean isVisible() {
        return this.visible;
    }
}
