/*
 * Reads one animation frame from a binary stream and later draws it. load reads a list of kinded
 * rectangles (parts) and a list of drawing ops, in either a compact byte form or a wide short
 * form. It registers the images and animations it meets with ImageCache and keeps only the handles
 * that come back. paint replays the ops in order against the platform RenderContext, translated to
 * the given position: images, clip rectangles, animations and coloured shapes. It restores the
 * offset and clip afterwards. A SpriteSurface sized to the source set's tile is created on first
 * request.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FrameCell {
   /**
    * These are the rectangles read by load, looked up by kind in findPart.
    */
   private Frame[] parts;
   /**
    * There is one int array per drawing op, with op[0] holding its type.
    */
   private int[][] ops;
   private SpriteSurface surface;
   private AnimationSet source;
   private static final Frame[] EMPTY_PARTS = new Frame[0];
   private static final int[][] EMPTY_OPS = new int[0][];
   /**
    * A single buffer serves every instance. Its two outputs are copied out right after each
    * register call.
    */
   private static int[] registerOut = new int[2];


   /**
    * When empty is false, parts and ops stay null until load runs, so paint and hasAnimationOp must
    * not be called before then.
    */
   public FrameCell(boolean empty, AnimationSet source) {
      if(empty) {
         this.parts = EMPTY_PARTS;
         this.ops = EMPTY_OPS;
      }

      this.source = source;
   }

   public final void load(DataInputStream stream, boolean compact, boolean deferred) throws IOException {
      if(compact) {
         // Two header values are skipped: one byte each in compact form, one short each otherwise.
         stream.read();
         stream.read();
      } else {
         stream.readShort();
         stream.readShort();
      }

      int partCount;
      // read() gives an unsigned byte, so a frame has at most 255 parts.
      if((partCount = stream.read()) == 0) {
         this.parts = EMPTY_PARTS;
      } else {
         this.parts = new Frame[partCount];
      }

      for(int part = 0; part < partCount; ++part) {
         int kind = stream.read();
         short offset;
         int width;
         int height;
         if(compact) {
            // In compact form the offset is a signed byte, while the width and height are
            // unsigned. For example, a 0xF0 byte gives an offset of -16 but a width of 240.
            offset = stream.readByte();
            stream.readByte();
            width = stream.read();
            height = stream.read();
         } else {
            offset = stream.readShort();
            stream.readShort();
            width = stream.readShort();
            height = stream.readShort();
         }

         this.parts[part] = new Frame(offset, width, height, kind);
      }

      short opCount;
      // An op count of zero reuses the shared empty array instead of allocating a new one.
      if((opCount = stream.readShort()) == 0) {
         this.ops = EMPTY_OPS;
      } else {
         this.ops = new int[opCount][];
      }

      for(int index = 0; index < opCount; ++index) {
         int[] op;
         int type;
         // Slot layouts: type 1 is type, x, y, image handle and tile; type 9 is type, x, y,
         // unused, animation handle; type 7 is type, x, y, width, height; any other type is type,
         // colour, then four values.
         if((type = stream.read()) == 1) {
            op = new int[5];
            if(compact) {
               op[1] = stream.readByte();
               op[2] = stream.readByte();
            } else {
               op[1] = stream.readShort();
               op[2] = stream.readShort();
            }

            // high nibble holds the column count minus one, low nibble the row count
            int packed = stream.read();
            // For example, a packed value of 0x52 gives 6 columns and passes 2 as the low nibble.
            // Arguments are evaluated left to right, so the int is read from the stream before the
            // byte that follows it.
            int columns = (packed >> 4) + 1;
            ImageCache.register(stream.readInt(), stream.read(), packed & 15, columns, deferred, registerOut);
            op[3] = registerOut[0];
            op[4] = registerOut[1];
         } else if(type == 9) {
            op = new int[5];
            if(compact) {
               op[1] = stream.readByte();
               op[2] = stream.readByte();
            } else {
               op[1] = stream.readShort();
               op[2] = stream.readShort();
            }

            // This byte is skipped, and op[3] stays 0.
            stream.read();
            op[4] = ImageCache.registerAnimation(stream.readInt(), deferred);
         } else if(type == 7) {
            op = new int[5];
            if(compact) {
               op[1] = stream.readByte();
               op[2] = stream.readByte();
               op[3] = stream.read();
               op[4] = stream.read();
            } else {
               op[1] = stream.readShort();
               op[2] = stream.readShort();
               op[3] = stream.readShort();
               op[4] = stream.readShort();
            }
         } else {
            // The three bytes are read in order as red, green and blue, and alpha is forced
            // opaque. For example, 0x12, 0x34, 0x56 gives 0xff123456.
            int color = 0xff000000 | stream.read() << 16 | stream.read() << 8 | stream.read();
            op = new int[6];
            if(compact) {
               op[2] = stream.readByte();
               op[3] = stream.readByte();
               // A type 4 line has a signed end point. The other shapes read an unsigned width and
               // height.
               if(type == 4) {
                  op[4] = stream.readByte();
                  op[5] = stream.readByte();
               } else {
                  op[4] = stream.read();
                  op[5] = stream.read();
               }
            } else {
               for(int slot = 0; slot < 4; ++slot) {
                  op[slot + 2] = stream.readShort();
               }
            }

            op[1] = color;
         }

         op[0] = type;
         this.ops[index] = op;
      }

   }

   public final void paint(int x, int y, int time) {
      boolean clipSaved = false;
      int savedClipX = 0;
      int savedClipY = 0;
      int savedClipWidth = 0;
      int savedClipHeight = 0;
      RenderContext context = Platform.getRenderContext();
      int savedOffsetX = context.offsetX;
      int savedOffsetY = context.offsetY;
      // The context is moved to (x, y) for image and animation drawing, and the old offset is put
      // back at the end.
      context.translate(x, y);
      int count = this.ops.length;

      for(int index = 0; index < count; ++index) {
         int[] op = this.ops[index];
         int type = op[0];
         if(type == 1) {
            SpriteSurface image = ImageCache.getImage(op[3]);
            context.drawImage(image, op[1], op[2], 0, Graphics.TOP | Graphics.LEFT);
         } else if(type == 7) {
            // The first type 7 op saves the original clip, and each later one restores it first.
            // Clip rectangles therefore do not nest: each one is intersected with the original
            // clip only.
            if(!clipSaved) {
               clipSaved = true;
               savedClipX = context.graphics.getClipX();
               savedClipY = context.graphics.getClipY();
               savedClipWidth = context.graphics.getClipWidth();
               savedClipHeight = context.graphics.getClipHeight();
            } else {
               context.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }

            // Clip rectangles are set in graphics coordinates, so x and y are added directly to
            // the op offsets.
            int left = op[1] + x;
            int top = op[2] + y;
            int width = op[3];
            int height = op[4];
            int clipX = context.graphics.getClipX();
            int clipY = context.graphics.getClipY();
            int clipWidth = context.graphics.getClipWidth();
            int clipHeight = context.graphics.getClipHeight();
            // intersect the requested rectangle with the current clip
            if(left + width > clipX && top + height > clipY && left < clipX + clipWidth && top < clipY + clipHeight) {
               int right;
               // For example, with a clip of (0, 0, 100, 100) and a rectangle at left 90, top -10,
               // size 20 x 30, right is cut to 100 and top to 0. The result is setClip(90, 0, 10,
               // 20).
               if((right = left + width) > clipX + clipWidth) {
                  right = clipX + clipWidth;
               }

               if(left < clipX) {
                  left = clipX;
               }

               int bottom;
               if((bottom = top + height) > clipY + clipHeight) {
                  bottom = clipY + clipHeight;
               }

               if(top < clipY) {
                  top = clipY;
               }

               context.graphics.setClip(left, top, right - left, bottom - top);
            } else {
               // When there is no overlap, an empty clip makes the following ops draw nothing
               // until the next type 7 op or the end of paint.
               context.graphics.setClip(clipX, clipY, 0, 0);
            }
         } else if(type == 9) {
            int animX = op[1] + x;
            int animY = op[2] + y;
            AnimationPlayer player = ImageCache.getAnimation(op[4]);
            AnimationSet set = player.getFrameSet();
            // The animation is skipped when its bounding box, placed by the set's clip offsets,
            // lies fully outside the current clip.
            if(animX - set.getClipX() + set.getClipWidth() > context.graphics.getClipX() && animY - set.getClipY() + set.getClipHeight() > context.graphics.getClipY() && animX - set.getClipX() < context.graphics.getClipX() + context.graphics.getClipWidth() && animY - set.getClipY() < context.graphics.getClipY() + context.graphics.getClipHeight()) {
               // The sequence is set and advanced by time on every paint, so the frame shown
               // follows the time passed in.
               player.setSequence(0, -2, false);
               player.advanceFully(time);
               player.paint(animX, animY);
            }
         } else {
            context.graphics.setColor(op[1]);
            if(type == 4) {
               // Shapes go straight to context.graphics, so the context offsets are added by hand.
               context.graphics.drawLine(op[2] + context.offsetX, op[3] + context.offsetY, op[4] + context.offsetX, op[5] + context.offsetY);
            } else if(type == 2) {
               context.graphics.fillRect(op[2] + context.offsetX, op[3] + context.offsetY, op[4], op[5]);
            } else if(type == 5) {
               // Type 5 fills an ellipse within the op[4] x op[5] box. Any other type only sets
               // the colour.
               context.graphics.fillArc(op[2] + context.offsetX, op[3] + context.offsetY, op[4], op[5], 0, 360);
            }
         }
      }

      if(clipSaved) {
         context.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }

      context.translate(savedOffsetX, savedOffsetY);
   }

   public final Frame findPart(int kind) {
      int index = this.parts.length;

      // The search runs backward, so the last part of the given kind wins. It returns null when
      // there is none.
      while(--index >= 0) {
         if(this.parts[index].kind == kind) {
            return this.parts[index];
         }
      }

      return null;
   }

   public final int[][] getOps() {
      return this.ops;
   }

   /**
    * Built lazily at the tile size of the source set. After clearSurface, the next call builds a
    * new one.
    */
   public final SpriteSurface getSurface() {
      if(this.surface == null) {
         int width = this.source.getTileWidth();
         int height = this.source.getTileHeight();
         this.surface = new SpriteSurface(width, height);
      }

      return this.surface;
   }

   public final boolean hasAnimationOp() {
      int[][] list = this.ops;
      int index = list.length;

      while(--index >= 0) {
         // Returns true as soon as any op is of type 9, the animation op.
         if(list[index][0] == 9) {
            return true;
         }
      }

      return false;
   }

   public final void clearSurface() {
      this.surface = null;

   }
}
