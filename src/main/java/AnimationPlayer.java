import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{
    private static boolean cacheEnabled = true;
    private static Vector offscreenCache;
    private static Vector availableBuffers;
    private AnimationSet frames[];
    private AnimationSet currentSequence;
    private int frameIndex;
    private int frameTick;
    private boolean looping;
    private int playMode;
    private int repeatCount;
    private boolean frozen;
    private static int fixedPointBits = 10;
    private static int fixedOne = 1 << fixedPointBits;
    private int speedScale;

    private AnimationPlayer(AnimationSet a_anysprite[])
    {
        speedScale = fixedOne;
        setFrames(a_anysprite, -2);
    }

    public AnimationPlayer(AnimationSet anysprite)
    {
        this(new AnimationSet[] {
            anysprite
        });
    }

    public AnimationPlayer(AnimationSet[] frames, boolean reverseSequence)
    {
        speedScale = fixedOne;
        setFrames(frames, reverseSequence ? -1 : 1);
    }

    public AnimationPlayer(AnimationSet frames, boolean reverseSequence)
    {
        this(new AnimationSet[] {
            frames
        }, reverseSequence);
    }

    public AnimationPlayer()
    {
        speedScale = fixedOne;
    }

    public final AnimationPlayer copy()
    {
        if(playMode == -2)
            return new AnimationPlayer(frames);
        else
            return new AnimationPlayer(frames, playMode == -1);
    }

    private void setFrames(AnimationSet frames[], int mode)
    {
        if(this.frames != null)
        {
            release();
        }
        this.frames = frames;
        for(int i = frames.length; --i >= 0;)
            ImageCache.retain(frames[i], 1);

        setFrame(0, mode, true);
    }

    public final int getFrameCount()
    {
        return currentSequence.getCellCount();
    }

    public final int getFrameDuration()
    {
        return currentSequence.getTotalDuration();
    }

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

    public final void advanceFully(int frameIndex)
    {
        seekFrame(0);
        boolean lastLooping = looping;
        int lastSpeed = speedScale;
        looping = false;
        speedScale = fixedOne;
        advanceTime(frameIndex);
        speedScale = lastSpeed;
        looping = lastLooping;
    }

    public final void advanceTime(int amount)
    {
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
            while(frameTick >> fixedPointBits >= currentFrameLength) 
            {
                frameTick -= currentFrameMaxTick;
                if(looping)
                    frameTick = 0;
                int frameCount = currentSequence.getCellCount();
                frameIndex++;
                if(frameIndex >= frameCount)
                {
                    if(repeatCount > 0)
                        repeatCount--;
                    frameIndex = 0;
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
                if((newDuration = currentSequence.getFrameDuration(frameIndex)) != 0x7fffffff)
                    newDuration <<= fixedPointBits;
                frameTick += newDuration;
                if(looping)
                    frameTick = newDuration - 1;
            }
        }
    }

    public final void paint(int x, int y)
    {
        RenderContext ctx = Platform.getRenderContext();
        int col = -8355712;
        int time = getFrameTime();
        AnimationSet anim = currentSequence;
        if(currentSequence.hasTracks())
        {
            x += currentSequence.hasTracks() ? currentSequence.getTrackValue(1, getFrameTime(), hasMoreFrames()) : 0;
            y += currentSequence.hasTracks() ? currentSequence.getTrackValue(2, getFrameTime(), hasMoreFrames()) : 0;
            boolean gonnaPingPongForMode = hasMoreFrames();
            col = anim.getTrackValue(0, time, gonnaPingPongForMode);
        }
        // Fully transparent tint: nothing to draw
        if((col & 0xff000000) == 0)
            return;
        FrameCell fcell = anim.getCell(frameIndex);
        int sprX = anim.getOffsetX();
        int sprY = anim.getOffsetY();
        boolean differsFromDefault = col != -8355712;
        if(!differsFromDefault)
        {
            anim.renderCell(x, y, time);
            return;
        }
        boolean useCache;
        if(useCache = cacheEnabled)
            useCache = anim.isVisible();
        int frameW = anim.getTileWidth();
        int frameH = anim.getTileHeight();
        SpriteSurface offscreenBuffer = null;
        if(!useCache)
        {
            // Take a large enough buffer from the pool, or create one
            if(offscreenCache == null)
            {
                offscreenCache = new Vector();
                availableBuffers = new Vector();
            }
            boolean found = false;
            int size = availableBuffers.size();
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
            if(frameW != offscreenBuffer.image.getWidth() || frameH != offscreenBuffer.getHeight())
                offscreenBuffer.setClip(0, frameW, frameH);
            offscreenCache.addElement(offscreenBuffer);
        } else
        {
            offscreenBuffer = fcell.getBounds();
        }
        int origTx = ctx.offsetX;
        int origTy = ctx.offsetY;
        if(fcell.hasAnchorOp())
        {
            Graphics target = ctx.graphics;
            ctx.translate(0, 0);
            ctx.graphics = offscreenBuffer.graphics;
            anim.renderCell(sprX, sprY, time);
            ctx.graphics = target;
        }
        ctx.translate(x, y);
        ctx.drawImage(offscreenBuffer, -sprX, -sprY, 0, 20);
        ctx.translate(origTx, origTy);
        if(!useCache)
        {
            offscreenCache.removeElement(offscreenBuffer);
            availableBuffers.addElement(offscreenBuffer);
        }
    }

    public final void paintAt(Graphics g, int x, int y)
    {
        RenderContext ctx = Platform.getRenderContext();
        ctx.graphics = g;
        paint(x, y);
    }

    public final void setFrame(int frameIndex, int mode, boolean loop)
    {
        currentSequence = frames[frameIndex];
        playMode = mode;
        looping = loop;
        if(!frozen)
            seekFrame(0);
        else
            seekFrame(currentSequence.getCellCount() - 1);
    }

    public final int getFrameIndexInSet()
    {
        int i = 0;
        while(currentSequence != frames[i]) 
            i++;
        return i;
    }

    public final int getSequenceCount()
    {
        return frames.length;
    }

    public final void seekFrame(int index)
    {
        frameIndex = index;
        repeatCount = playMode;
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
        if(repeatCount == 0)
            return true;
        return false;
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

    public final void release()
    {
        if(frames != null)
        {
            for(int i = frames.length; --i >= 0;)
                frames[i].releaseCells();

            ImageCache.releaseUnused();
            frames = null;
        }
    }

    public final void freeze()
    {
        frozen = true;
    }

    private boolean hasMoreFrames()
    {
        if(repeatCount != 0 && (repeatCount != 1 || frameIndex != currentSequence.getCellCount() - 1))
            return true;
        return false;
    }

    static 
    {
        offscreenCache = null;
        availableBuffers = null;
    }
}
