/*
 * Plays one of several AnimationSet sequences, tracking the current frame and the time spent in it
 * in fixed point with 10 fraction bits, so 1024 ticks make one time unit. advanceTime moves time
 * forward, or backward once freeze has been called, scaled by speedScale. It stops on the last or
 * first frame when the repeat count runs out. paint draws the current cell directly, or through an
 * offscreen SpriteSurface when a colour track gives a non-default tint; that surface comes from a
 * shared static pool or from the cell itself. Sequences are retained in ImageCache when set, and
 * release releases their cells.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{
    private static boolean cacheEnabled = true;
    /**
     * Static pool of offscreen surfaces shared by every player, created on first need in paint.
     */
    private static Vector buffersInUse;
    private static Vector availableBuffers;
    private AnimationSet sequences[];
    private AnimationSet currentSequence;
    private int frameIndex;
    private int frameTick;
    private boolean noFrameSkip;
    /**
     * -2 follows each sequence's own looping flag, -1 loops forever, and 1 plays a single pass.
     */
    private int playMode;
    /**
     * Passes left: -1 never reaches 0, and 0 means finished.
     */
    private int repeatCount;
    /**
     * Once true, advanceTime plays backwards and seeks land on the last tick of a frame.
     */
    private boolean frozen;
    private static int fixedPointBits = 10;
    private static int fixedOne = 1 << fixedPointBits;
    /**
     * Playback rate in the same fixed point: fixedOne is normal speed and 512 is half speed.
     */
    private int speedScale;

    private AnimationPlayer(AnimationSet sequences[])
    {
        speedScale = fixedOne;
        setSequences(sequences, -2);
    }

    public AnimationPlayer(AnimationSet sequence)
    {
        this(new AnimationSet[] {
            sequence
        });
    }

    public AnimationPlayer(AnimationSet[] sequences, boolean loopForever)
    {
        speedScale = fixedOne;
        setSequences(sequences, loopForever ? -1 : 1);
    }

    public AnimationPlayer(AnimationSet sequence, boolean loopForever)
    {
        this(new AnimationSet[] {
            sequence
        }, loopForever);
    }

    public AnimationPlayer()
    {
        speedScale = fixedOne;
    }

    /**
     * Shares the same sequence array, which the new player retains again and starts at sequence 0.
     * Any positive play mode comes out as 1.
     */
    public final AnimationPlayer copy()
    {
        if(playMode == -2)
            return new AnimationPlayer(sequences);
        else
            return new AnimationPlayer(sequences, playMode == -1);
    }

    /**
     * Releases the previous sequences first, then retains each new one and starts sequence 0 with
     * noFrameSkip on.
     */
    private void setSequences(AnimationSet sequences[], int mode)
    {
        if(this.sequences != null)
        {
            release();
        }
        this.sequences = sequences;
        for(int i = sequences.length; --i >= 0;)
            ImageCache.retain(sequences[i], 1);

        setSequence(0, mode, true);
    }

    public final int getFrameCount()
    {
        return currentSequence.getCellCount();
    }

    public final int getTotalDuration()
    {
        return currentSequence.getTotalDuration();
    }

    /**
     * Time since the start of the sequence: the frame's start plus the whole units spent in it,
     * with the 10 fraction bits dropped.
     */
    private int getFrameTime()
    {
        return currentSequence.getFrameStart(frameIndex) + (frameTick >> fixedPointBits);
    }

    public final AnimationSet getFrameSet()
    {
        return currentSequence;
    }

    public final Frame getCurrentFrame()
    {
        return currentSequence.getCell(frameIndex).findPart(0);
    }

    /**
     * Rewinds to frame 0 and plays the given time at normal speed, with overshoot carried across
     * frames. It then restores speed and skip mode; seekFrame has also reset the repeat count.
     */
    public final void advanceFully(int time)
    {
        seekFrame(0);
        boolean lastNoFrameSkip = noFrameSkip;
        int lastSpeed = speedScale;
        noFrameSkip = false;
        speedScale = fixedOne;
        advanceTime(time);
        speedScale = lastSpeed;
        noFrameSkip = lastNoFrameSkip;
    }

    public final void advanceTime(int amount)
    {
        // Converts units to ticks, so 16 units at speedScale 1024 add 16384 ticks.
        if(amount > 0)
        {
            amount *= speedScale;
            if(amount == 0 && speedScale > 0)
                amount = 1;
        }
        if(!frozen)
        {
            int currentFrameLength;
            int currentFrameMaxTick = (currentFrameLength = currentSequence.getFrameDuration(frameIndex)) << fixedPointBits;
            frameTick += amount;
            // Carries overshoot into the following frames. A 100-unit frame is 102400 ticks, so
            // being 110 units in crosses into the next frame with 10 units left.
            while(frameTick >> fixedPointBits >= currentFrameLength) 
            {
                frameTick -= currentFrameMaxTick;
                // With noFrameSkip the leftover is dropped, so a call moves at most one frame
                // unless later frames have zero duration.
                if(noFrameSkip)
                    frameTick = 0;
                int frameCount = currentSequence.getCellCount();
                frameIndex++;
                if(frameIndex >= frameCount)
                {
                    if(repeatCount > 0)
                        repeatCount--;
                    frameIndex = 0;
                    // Out of passes: holds the last frame at its final tick so that isFinished
                    // stays true and getFrameTime stays at the end. Play mode 1 stops here after
                    // its first pass.
                    if(repeatCount == 0)
                    {
                        frameIndex = frameCount - 1;
                        frameTick = currentFrameMaxTick - 1;
                        return;
                    }
                }
                currentFrameMaxTick = (currentFrameLength = currentSequence.getFrameDuration(frameIndex)) << fixedPointBits;
            }
        } else
        {
            // Backward play mirrors the forward loop and ends on frame 0 at tick 0.
            frameTick -= amount;
            while(frameTick < 0) 
            {
                frameIndex--;
                if(frameIndex == -1)
                {
                    if(repeatCount > 0)
                        repeatCount--;
                    frameIndex = currentSequence.getCellCount() - 1;
                    if(repeatCount == 0)
                    {
                        frameIndex = 0;
                        frameTick = 0;
                        return;
                    }
                }
                int newDuration;
                // A duration of Integer.MAX_VALUE stays unshifted because shifting it would
                // overflow.
                if((newDuration = currentSequence.getFrameDuration(frameIndex)) != Integer.MAX_VALUE)
                    newDuration <<= fixedPointBits;
                frameTick += newDuration;
                // Drops the leftover and lands on the new frame's last tick, which also ends the
                // loop.
                if(noFrameSkip)
                    frameTick = newDuration - 1;
            }
        }
    }

    /**
     * Offset tracks 1 and 2 and colour track 0 are sampled at the current time only when the
     * sequence has tracks; otherwise the tint keeps the default value -8355712.
     */
    public final void paint(int x, int y)
    {
        RenderContext ctx = Platform.getRenderContext();
        int col = -8355712;
        int time = getFrameTime();
        AnimationSet anim = currentSequence;
        if(currentSequence.hasTracks())
        {
            x += currentSequence.getTrackValue(1, getFrameTime(), hasMoreFrames());
            y += currentSequence.getTrackValue(2, getFrameTime(), hasMoreFrames());
            col = anim.getTrackValue(0, time, hasMoreFrames());
        }
        // Fully transparent tint: nothing to draw
        if((col & 0xff000000) == 0)
            return;
        FrameCell fcell = anim.getCell(frameIndex);
        int sprX = anim.getOffsetX();
        int sprY = anim.getOffsetY();
        // The default tint needs no buffer, so the cell renders straight to the current graphics.
        if(col == -8355712)
        {
            anim.renderCell(x, y, time);
            return;
        }
        // Visible sets draw through the surface held by the cell; all others borrow a pooled
        // buffer for the length of this call.
        boolean useCache = cacheEnabled && anim.isVisible();
        int frameW = anim.getTileWidth();
        int frameH = anim.getTileHeight();
        SpriteSurface offscreenBuffer = null;
        if(!useCache)
        {
            // Take a large enough buffer from the pool, or create one
            if(buffersInUse == null)
            {
                buffersInUse = new Vector();
                availableBuffers = new Vector();
            }
            boolean found = false;
            int size = availableBuffers.size();
            // Searching from the end, takes the first buffer whose usable width (clipWidth when
            // set, else the image width) and height both fit the frame.
            while(--size >= 0)
            {
                offscreenBuffer = (SpriteSurface)availableBuffers.elementAt(size);
                offscreenBuffer.setClip(0, 0, 0);
                if(frameW <= (offscreenBuffer.clipWidth != 0 ? offscreenBuffer.clipWidth : offscreenBuffer.image.getWidth()) && frameH <= offscreenBuffer.getHeight())
                {
                    availableBuffers.removeElementAt(size);
                    found = true;
                    break;
                }
            }
            if(!found)
                offscreenBuffer = new SpriteSurface(frameW * 12 / 10, frameH * 12 / 10);
            // A buffer that does not match the frame size exactly is clipped to the frame size.
            if(frameW != offscreenBuffer.image.getWidth() || frameH != offscreenBuffer.getHeight())
                offscreenBuffer.setClip(0, frameW, frameH);
            buffersInUse.addElement(offscreenBuffer);
        } else
        {
            offscreenBuffer = fcell.getSurface();
        }
        int origTx = ctx.offsetX;
        int origTy = ctx.offsetY;
        // Cells with an animation op are redrawn into the buffer on each call, with the origin
        // reset and the context's graphics swapped to the buffer's, then restored.
        if(fcell.hasAnimationOp())
        {
            Graphics target = ctx.graphics;
            ctx.translate(0, 0);
            ctx.graphics = offscreenBuffer.graphics;
            anim.renderCell(sprX, sprY, time);
            ctx.graphics = target;
        }
        // Draws the buffer shifted back by the sprite offset, then restores the caller's
        // translation.
        ctx.translate(x, y);
        ctx.drawImage(offscreenBuffer, -sprX, -sprY, 0, Graphics.TOP | Graphics.LEFT);
        ctx.translate(origTx, origTy);
        // Returns the borrowed buffer to the free list so later paints can reuse it.
        if(!useCache)
        {
            buffersInUse.removeElement(offscreenBuffer);
            availableBuffers.addElement(offscreenBuffer);
        }
    }

    /**
     * Points the shared render context at g before painting; the context keeps g afterwards.
     */
    public final void paintAt(Graphics g, int x, int y)
    {
        RenderContext ctx = Platform.getRenderContext();
        ctx.graphics = g;
        paint(x, y);
    }

    /**
     * A frozen player starts at the last frame, ready to play backwards.
     */
    public final void setSequence(int index, int mode, boolean noSkip)
    {
        currentSequence = sequences[index];
        playMode = mode;
        noFrameSkip = noSkip;
        if(!frozen)
            seekFrame(0);
        else
            seekFrame(currentSequence.getCellCount() - 1);
    }

    /**
     * Linear search by identity, which relies on currentSequence being an element of sequences, as
     * setSequence ensures.
     */
    public final int getSequenceIndex()
    {
        int i = 0;
        while(currentSequence != sequences[i]) 
            i++;
        return i;
    }

    public final int getSequenceCount()
    {
        return sequences.length;
    }

    public final void seekFrame(int index)
    {
        frameIndex = index;
        repeatCount = playMode;
        // Mode -2 becomes a single pass or endless looping, depending on the sequence's own flag.
        if(playMode == -2)
        {
            repeatCount = 1;
            if(currentSequence.isLooping())
                repeatCount = -1;
        }
        if(!frozen)
            frameTick = 0;
        else
            frameTick = (currentSequence.getFrameDuration(frameIndex) << fixedPointBits) - 1;
    }

    public final boolean isFinished()
    {
        return repeatCount == 0;
    }

    public final int getFrameX()
    {
        return currentSequence.getClipX();
    }

    public final int getFrameY()
    {
        return currentSequence.getClipY();
    }

    public final int getFrameWidth()
    {
        return currentSequence.getClipWidth();
    }

    public final int getFrameHeight()
    {
        return currentSequence.getClipHeight();
    }

    /**
     * Releases the cells of every sequence, then asks ImageCache to drop unused images. Nulling
     * sequences keeps setSequences from releasing them a second time.
     */
    public final void release()
    {
        if(sequences != null)
        {
            for(int i = sequences.length; --i >= 0;)
                sequences[i].releaseCells();

            ImageCache.releaseUnused();
            sequences = null;
        }
    }

    public final void freeze()
    {
        frozen = true;
    }

    /**
     * False once finished, or while on the last frame of the final pass; the result is passed to
     * the track lookups.
     */
    private boolean hasMoreFrames()
    {
        if(repeatCount != 0 && (repeatCount != 1 || frameIndex != currentSequence.getCellCount() - 1))
            return true;
        return false;
    }
}
