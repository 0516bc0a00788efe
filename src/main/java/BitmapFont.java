/*
 * Draws text either from a glyph atlas image or with a system Font. With an atlas, the constructor
 * reads global metrics and per-glyph offsets and sizes from the stream. It also fills an
 * open-addressed hash table that maps each character to its glyph index. stringWidth and
 * drawString look glyphs up through indexOfChar, and drawString draws each glyph by clipping the
 * atlas to the glyph's box. Without an atlas it wraps the Font and can draw a one-pixel shadow
 * outline, which adds 2 to width and height.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    /**
     * Extra pixels between glyphs; may be negative.
     */
    int charSpacing;
    Image bitmap;
    private int ascent;
    private int descent;
    private byte glyphXOffsets[];
    private short glyphYOffsets[];
    byte glyphAdvances[];
    private byte glyphHeights[];
    private byte glyphBaselines[];
    /**
     * Each entry packs a char and a glyph index; an entry of 0 marks an empty slot.
     */
    private int glyphHashTable[];
    boolean hasShadow;
    private int fontColor;
    private int shadowColor;
    Font font;

    /**
     * Reads a short glyph count, then spacing, ascent and descent, then runs of consecutive
     * characters. Each run has an unsigned byte count and a first char, followed by per-glyph x
     * offset, short y offset, advance, height and baseline. A null image selects system font mode,
     * where a shadow colour of -1 means no shadow.
     */
    public BitmapFont(Image fontImage, DataInputStream is, Font font, int fontColor, int shadowColor)
        throws IOException
    {
        if(fontImage != null)
        {
            bitmap = fontImage;
            int glyphCount = is.readShort();
            charSpacing = is.readByte();
            ascent = is.readByte();
            descent = is.readByte();
            int maxGlyphHash;
            // Picks the smallest power of two at least four thirds of the glyph count, so lookups
            // can mask instead of divide and the table stays about three quarters full at most; 96
            // glyphs give 128 slots.
            for(maxGlyphHash = 1; maxGlyphHash < (glyphCount << 2) / 3; maxGlyphHash <<= 1);
            glyphHashTable = new int[maxGlyphHash];
            glyphXOffsets = new byte[glyphCount];
            glyphYOffsets = new short[glyphCount];
            glyphAdvances = new byte[glyphCount];
            glyphHeights = new byte[glyphCount];
            glyphBaselines = new byte[glyphCount];
            // Glyph slots fill from the highest index down, so the loop ends once the runs have
            // supplied glyphCount glyphs.
            while(glyphCount > 0)
            {
                int rangeGlyphCount = is.read();
                char rangeFirstChar = is.readChar();
                for(int remaining = rangeGlyphCount; --remaining >= 0;)
                {
                    glyphCount--;
                    glyphXOffsets[glyphCount] = is.readByte();
                    glyphYOffsets[glyphCount] = is.readShort();
                    glyphAdvances[glyphCount] = is.readByte();
                    glyphHeights[glyphCount] = is.readByte();
                    glyphBaselines[glyphCount] = is.readByte();
                    insertGlyph(rangeFirstChar, (short)glyphCount);
                    rangeFirstChar++;
                }

            }
        } else
        {
            this.font = font;
            this.fontColor = fontColor;
            this.shadowColor = shadowColor;
            hasShadow = shadowColor != -1;
        }
    }

    /**
     * A character missing from the font falls back to the space glyph.
     */
    final int indexOfChar(char c)
    {
        int n;
        if((n = findGlyph(c)) == -1)
            n = findGlyph(' ');
        return n;
    }

    public final int stringWidth(String s)
    {
        if(bitmap != null)
        {
            int width = 0;
            for(int i = 0; i < s.length(); i++)
            {
                int index = indexOfChar(s.charAt(i));
                width += glyphAdvances[index] + charSpacing;
            }

            // Adds back a negative spacing after the last glyph so it does not shrink the total.
            // For "ab" with advances 5 and 6 and spacing -1, the width is 4 + 5 + 1 = 10.
            if(charSpacing < 0)
                width -= charSpacing;
            return width;
        } else
        {
            return font.stringWidth(s) + (hasShadow ? 2 : 0);
        }
    }

    public final int getHeight()
    {
        if(bitmap != null)
            return ascent + descent;
        else
            return font.getHeight() + (hasShadow ? 2 : 0);
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        if(bitmap != null)
        {
            // Converts the anchor point to the left edge and baseline: TOP adds the ascent and
            // BOTTOM takes away the descent.
            if((anchor & Graphics.HCENTER) != 0)
                x -= stringWidth(s) >> 1;
            else
            if((anchor & Graphics.RIGHT) != 0)
                x -= stringWidth(s);
            if((anchor & Graphics.TOP) != 0)
                y += ascent;
            else
            if((anchor & Graphics.BOTTOM) != 0)
                y -= descent;
            if((anchor & Graphics.VCENTER) != 0)
                return;
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            for(int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                int index = indexOfChar(c);
                byte advance = glyphAdvances[index];
                if(c != ' ')
                {
                    byte baseline = glyphBaselines[index];
                    byte imageHeight = glyphHeights[index];
                    // Clips to the glyph's box intersected with the caller's clip. The max calls
                    // keep width and height from going negative when the glyph lies outside the
                    // clip.
                    int clipRight = cx + cw;
                    int clipBottom = cy + ch;
                    int newLeft = Math.max(cx, x);
                    int newTop = Math.max(cy, y - baseline);
                    int newRight = Math.max(newLeft, Math.min(clipRight, x + advance));
                    int newBottom = Math.max(newTop, Math.min(clipBottom, (y - baseline) + imageHeight));
                    g.setClip(newLeft, newTop, newRight - newLeft, newBottom - newTop);
                    // The x offset is read unsigned, 0 to 255, and the whole atlas is drawn
                    // shifted so the glyph lands at x.
                    int glyphX = glyphXOffsets[index] & 0xff;
                    g.drawImage(bitmap, x - glyphX, (y - glyphYOffsets[index]) - baseline, Graphics.TOP | Graphics.LEFT);
                }
                x += advance + charSpacing;
            }

            // Restores the caller's clip after the per-glyph clips.
            g.setClip(cx, cy, cw, ch);
        } else
        {
            g.setFont(font);
            int color = g.getColor();
            // Moves the text one pixel inward on the anchored sides so the outline fits inside the
            // 2-pixel margin counted by stringWidth and getHeight. The shadow is then drawn at
            // four one-pixel offsets.
            if(hasShadow)
            {
                if((anchor & Graphics.LEFT) != 0)
                    x++;
                else
                if((anchor & Graphics.RIGHT) != 0)
                    x--;
                if((anchor & Graphics.TOP) != 0)
                    y++;
                else
                if((anchor & Graphics.BOTTOM) != 0)
                    y--;
                g.setColor(shadowColor);
                g.drawString(s, x, y - 1, anchor);
                g.drawString(s, x - 1, y, anchor);
                g.drawString(s, x + 1, y, anchor);
                g.drawString(s, x, y + 1, anchor);
            }
            g.setColor(fontColor);
            g.drawString(s, x, y, anchor);
            // Restores the caller's colour.
            g.setColor(color);
        }
    }

    // Open addressing: the char sits in the high 16 bits, the glyph index in the low 16 bits
    private void insertGlyph(char c, short index)
    {
        int hash = hashChar(c);
        // Linear probing: on a collision it steps to the next slot, trying each slot at most once.
        for(int probes = 0; probes < glyphHashTable.length; probes++)
            if(glyphHashTable[hash & glyphHashTable.length - 1] == 0)
            {
                glyphHashTable[hash & glyphHashTable.length - 1] = c << 16 | index & 0xffff;
                return;
            } else
            {
                hash++;
            }

    }

    /**
     * Follows the same probe sequence as insertGlyph and stops at the first empty slot, returning
     * -1 when the char is absent.
     */
    private int findGlyph(char c)
    {
        int hash = hashChar(c);
        int entry;
        for(int probes = 0; probes < glyphHashTable.length && (entry = glyphHashTable[hash & glyphHashTable.length - 1]) != 0; probes++)
        {
            if(entry >>> 16 == c)
                return entry & 0xffff;
            hash++;
        }

        return -1;
    }

    private static final int hashChar(char c)
    {
        // Overflow does no harm because callers keep only the low bits.
        return (c + 4660) * (c + 17185);
    }
}
