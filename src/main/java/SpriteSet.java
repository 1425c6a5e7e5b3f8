/*
 * Holds one loaded sprite description, per-part images with frame rectangles plus packed animation
 * records, and walks a record's op list to draw it or to answer box and bounds queries. load is
 * the only way to build an instance, and findIndex turns a name into the animation index the other
 * methods take. The box lookups step past ops with OP_SIZES, while drawing and getBounds read each
 * field by case. The static scratch array is shared by every instance, so a returned box is
 * overwritten by the next lookup that uses it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each record in data holds one byte read by getFrameCount, a name length and name, then one
 * little-endian 16-bit op-list offset per sub. An op list is an op count, one skipped byte, then
 * ops: a byte with a wide flag (0x80), a name flag (0x40) and a 6-bit type, then any name.
 * OP_SIZES sizes the rest, x and y included: narrow type 1 is x, y, part, frame = 4.
 */
public final class SpriteSet extends GameScreen {
  /** Bytes of payload following the coordinates, per opcode type; row 1 is for wide (16-bit) coordinates. */
  private static final byte[][] OP_SIZES = {
    {0, 4, 7, 7, 9, 9, 4, 4, 7, 11},
    {0, 6, 11, 11, 13, 13, 8, 6, 11, 15},
  };

  /**
   * Indexed by part; frame f occupies entries 4f to 4f+3 as source x, y, width, height.
   */
  private short[][] parts;

  private Image[] images;

  /**
   * Start of each animation record in data; stored as short, so readers mask with 65535 to use the
   * full unsigned 16-bit range.
   */
  private short[] offsets;

  private byte[] data;

  /** Scratch array reused by the box and bounds lookups. */
  private static short[] scratch = new short[4];

  private SpriteSet() {
  }

  /**
   * Loads a sprite description: per-part images and frame rectangles, then the animation
   * offset table and the packed animation data.
   */
  public static SpriteSet load(String descFileId) {
    SpriteSet out = new SpriteSet();
    InputStream in = null;
    try {
      StringBuffer nameBuf = new StringBuffer();
      DataInputStream dis;
      if ( (in = openResource(descFileId)) == null) {
        return null;
      }
      dis = new DataInputStream(in);
      // Versions below 2 name each part's image inline; version 2 and up append the images as PNG
      // data after the animation block.
      byte descVersion = dis.readByte();
      byte nParts;
      // A signed count: zero or a byte above 127 leaves parts and images null.
      if ( (nParts = dis.readByte()) > 0) {
        out.parts = new short[nParts][];
        out.images = new Image[nParts];
        for (int i = 0; i < nParts; i++) {
          if (descVersion < 2) {
            nameBuf.setLength(0);
            int len2 = dis.readByte();
            while (len2-- > 0)
              nameBuf.append((char) dis.readByte());
            out.images[i] = loadImage(nameBuf.toString());
          }
          byte nFrames = dis.readByte();
          // Four shorts per frame; a negative frame count throws here, which the catch turns into
          // a null result.
          out.parts[i] = new short[nFrames << 2];
          for (int j = 0; j < out.parts[i].length; j++)
            out.parts[i][j] = dis.readShort();
        }
      }
      int nIdx;
      // With no animations, offsets and data stay null.
      if ( (nIdx = dis.readByte() & 255) > 0) {
        int dataLen = dis.readByte() & 255 | (dis.readByte() & 255) << 8;
        out.offsets = new short[nIdx];
        for (int i = 0; i < nIdx; i++)
          out.offsets[i] = (short)(dis.readByte() & 255 | (dis.readByte() & 255) << 8);
        out.data = new byte[dataLen];
        for (int i = 0; i < out.data.length; i++)
          out.data[i] = dis.readByte();
      }
      if (descVersion >= 2 && out.images != null) {
        for (int i = 0; i < out.images.length; i++)
          dis.readInt();
        for (int i = 0; i < out.images.length; i++) {
          readPng(dis, null);
          out.images[i] = createImageFromBuffer();
          clearPngBuffer();
        }
      }
      dis.close();
    } catch (Exception e) {
      // Any read or decode failure discards the partial object, so callers get null.
      out = null;
      try {
        in.close();
      } catch (Exception ex) {
      }
    }
    return out;
  }

  /** Returns the index of the animation with the given name, or -1. */
  public final int findIndex(String name) {
    for (int i = 0; i < offsets.length; i++) {
      int off;
      byte len;
      off = offsets[i] &65535;
      ++off;
      // Skips the record's first byte, then compares the length byte and each name byte against
      // the low byte of each char; the first match wins.
      if ( (len = data[off++]) == name.length()) {
        boolean match = true;
        for (int j = 0; j < len; j++)
          if (data[off++] != (byte)name.charAt(j)) {
            match = false;
            break;
          }
        if (match)
          return i;
      }
    }
    return -1;
  }

  /**
   * Searches sub-list 0 of the animation; the result goes into out, or into the shared scratch
   * when out is null.
   */
  public final short[] getBox(String animKey, String boxKey, short[] out) {
    return getBoxNamed(findIndex(animKey), 0, boxKey, out);
  }

  /**
   * Returns the box of the {@code idx}-th opcode (0-based) in animation {@code anim}, or {@code null}.
   * The result is always written to the shared scratch array.
   */
  public final short[] getBoxAt(int anim, int sub, int idx, short[] out) {
    byte op, len;
    if (verificarChecksum1()) {
      return null;
    }
    // The out argument is replaced, so callers always get scratch back.
    out = scratch;
    int n, dataOffset, type, hitCount;
    boolean wide, named;
    // resolveOffset is passed 0, so sub has no effect.
    dataOffset = resolveOffset(anim, 0);
    n = data[dataOffset++];
    dataOffset++;
    hitCount = 0;
    while (n-- > 0) {
      op = data[dataOffset++];
      wide = (op & 0x80) != 0;
      named = (op & 0x40) != 0;
      type = op & 0x3F;
      if (named) {
        len = data[dataOffset];
        dataOffset += len + 1;
      }
      // Every op counts toward idx, named or not; idx 0 is the first op, and when idx reaches the
      // op count the loop ends and null comes back.
      if (hitCount++ == idx) {
        // x and y are signed in narrow form, width and height unsigned; in wide form the low byte
        // is unsigned and the high byte carries the sign.
        out[0] = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]);
        out[1] = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]);
        out[2] = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++] &255);
        out[3] = (short)(wide ? data[dataOffset++] &255 | data[dataOffset] << 8 : data[dataOffset] &255);
        return out;
      }
      // OP_SIZES covers x and y too, so this lands on the next op byte; a narrow type 3 is x, y,
      // width, height, r, g, b = 7 bytes.
      dataOffset += OP_SIZES[wide ? 1 : 0][type];
    }
    return null;
  }

  public final short[] getBoxNamed(int anim, int sub, String boxKey, short[] out) {
    byte op, len;
    if (verificarChecksum1()) {
      return null;
    }
    if (out == null)
      out = scratch;
    int n, dataOffset, type, copyLen;
    boolean wide, aux;
    dataOffset = resolveOffset(anim, 0);
    n = data[dataOffset++];
    dataOffset++;
    // The loop exits only through a return: the while test stays true for any positive offset, so
    // the n check here ends a search with no match.
    do {
      if (n-- <= 0) {
        return null;
      }
      op = data[dataOffset++];
      wide = (op & 0x80) != 0;
      aux = (op & 0x40) != 0;
      type = op & 0x3F;
      // Only named ops are compared; unnamed ones go straight to the OP_SIZES skip.
      if (aux) {
        len = data[dataOffset++];
        // copyLen holds the position of the first name byte so a mismatch can resume just past the
        // name.
        copyLen = dataOffset;
        aux = false;
        if (boxKey.length() == len) {
          aux = true;
          for (int i = 0; i < len; i++)
            if (data[dataOffset++] != (byte)boxKey.charAt(i)) {
              aux = false;
              break;
            }
        }
        if (aux) {
          out[0] = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]);
          out[1] = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]);
          out[2] = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++] &255);
          out[3] = (short)(wide ? data[dataOffset++] &255 | data[dataOffset] << 8 : data[dataOffset] &255);
          return out;
        }
        dataOffset = copyLen + len;
      }
    } while ( (dataOffset += OP_SIZES[wide ? 1 : 0][type]) > 0);
    return null;
  }

  public final void drawClippedAnimation(Graphics g, int anim, int sub, int baseVariant, int y, short[] box) {
    int oldClipX, oldClipY, oldClipW, oldClipH;
    oldClipX = g.getClipX();
    oldClipY = g.getClipY();
    oldClipW = g.getClipWidth();
    oldClipH = g.getClipHeight();
    // Intersects the current clip with box widened by 3 pixels on each side horizontally and 2
    // vertically: box {10, 20, 30, 40} with zero offsets clips to (7, 18, 36, 44).
    g.clipRect(box[0] + offsetX - 3, box[1] + offsetY - 2, box[2] + 6, box[3] + 4);
    drawAnimation(g, anim, 0, 0, y);
    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }

  public final void drawAnimation(Graphics g, int anim, int sub, int x, int y) {
    int n, op, dataOffset, dx, dy, type;
    boolean wide;
    boolean named;
    dataOffset = resolveOffset(anim, sub);
    n = data[dataOffset++];
    dataOffset++;
    while (n-- > 0) {
      op = data[dataOffset++];
      wide = (op & 0x80) != 0;
      named = (op & 0x40) != 0;
      type = op & 0x3F;
      if (named) {
        dataOffset += data[dataOffset] + 1;
      }
      // x and y shift each op's first point; shapes below add offsetX and offsetY to it,
      // frames get dx and dy as is.
      dx = (wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]) + x;
      dy = (wide ?
        data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]) + y;
      switch (type) {
        case 1: {
          int part = data[dataOffset++] &255;
          int frame = data[dataOffset++] &255;
          drawFrame(g, part, frame, dx, dy);
          break;
        }
        case 8: {
          int lineX1 = dx + offsetX;
          int lineY1 = dy + offsetY;
          // The end point is read raw: neither the x, y arguments nor dx and dy apply to it, only
          // the offsets.
          short x2 = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]);
          short y2 = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]);
          int lineX2 = x2 + offsetX;
          int lineY2 = y2 + offsetY;
          g.setColor(data[dataOffset++] &255, data[dataOffset++] &255, data[dataOffset++] &255);
          g.drawLine(lineX1, lineY1, lineX2, lineY2);
          break;
        }
        case 2:
        case 3:
        case 4:
        case 5: {
          int a = dx + offsetX;
          int c = dy + offsetY;
          // Unlike x and y, width and height are unsigned in both widths.
          short w = (short)(wide ? data[dataOffset++] &255 | (data[dataOffset++] &255) << 8 : data[dataOffset++] &255);
          short h = (short)(wide ? data[dataOffset++] &255 | (data[dataOffset++] &255) << 8 : data[dataOffset++] &255);
          g.setColor(data[dataOffset++] &255, data[dataOffset++] &255, data[dataOffset++] &255);
          if (type == 2) {
            // drawRect covers w+1 by h+1 pixels, so 1 is taken off to outline exactly w by h.
            g.drawRect(a, c, w - 1, h - 1);
          } else if (type == 3) {
            g.fillRect(a, c, w, h);
          } else {
            // Angles are stored as 0-255 and scaled to degrees: 64 gives 64*360/255 = 90, and 255
            // gives 360.
            int startAngle = (data[dataOffset++] &255) * 360 / 255;
            int arc = (data[dataOffset++] &255) * 360 / 255;
            if (type == 4) {
              g.drawArc(a, c, w, h, startAngle, arc);
            } else {
              g.fillArc(a, c, w, h, startAngle, arc);
            }
          }
          break;
        }
        case 6:
          // Type 6 draws nothing; its width and height are skipped.
          dataOffset += wide ? 4 : 2;
          break;
        case 9: {
          int rectX = dx + offsetX;
          int rectY = dy + offsetY;
          short w = (short)(wide ? data[dataOffset++] &255 | (data[dataOffset++] &255) << 8 : data[dataOffset++] &255);
          short h = (short)(wide ? data[dataOffset++] &255 | (data[dataOffset++] &255) << 8 : data[dataOffset++] &255);
          byte mode = data[dataOffset++];
          int direction = mode >> 7; // 0 for horizontal, -1 for vertical
          int shift = mode & 0x7f;
          int r0 = data[dataOffset++] &255;
          int g0 = data[dataOffset++] &255;
          int b0 = data[dataOffset++] &255;
          int r1 = data[dataOffset++] &255;
          int g1 = data[dataOffset++] &255;
          int b1 = data[dataOffset++] &255;

          int colorRemainder = 0;
          // 16.16 fixed-point band width along the chosen axis, so band starts keep their
          // fractions.
          int segmentWidth = ((direction == 0 ? w : h) << 16) / ((1 << shift) + 1);

          // Gradient: 2^shift + 1 overlapping bands, each blended between the two colours
          for (int ci = 0; ci <= 1 << shift; ++ci) {
            int weight = (1 << shift) - ci;
            g.setColor(
                r0 * weight + r1 * ci >> shift, g0 * weight + g1 * ci >> shift, b0 * weight + b1 * ci >> shift);
            // Each band starts further in and runs to the far edge, painting over the previous
            // one: shift 1 and w 30 give segmentWidth 10<<16 and bands at 0, 10 and 20 in colour
            // 0, the midpoint blend and colour 1.
            int rectOffset = colorRemainder >> 16;
            if (direction == 0) {
              g.fillRect(rectX + rectOffset, rectY, w - rectOffset, h);
            } else {
              g.fillRect(rectX, rectY + rectOffset, w, h - rectOffset);
            }
            colorRemainder += segmentWidth;
          }
          break;
        }
        case 7: {
          int subAnim = data[dataOffset++] &255;
          int subVariant = data[dataOffset++] &255;
          if (subAnim >= 0) {
            // dx and dy already include x and y, so offsets accumulate down a chain of nested
            // animations.
            drawAnimation(g, subAnim, subVariant, dx, dy);
          }
          break;
        }
        default:                 break;
      }
    }
  }

  public final void drawSheetPart(Graphics g, int bankIndex, int x, int y, int frame, int width, int height) {
    int baseX, baseY;
    short[] r0 = parts[0];
    // Entries 260 and 261 of part 0 are the source x and y of its frame 65; the source moves down
    // by frame pixels before width by height is copied from images[0].
    baseX = r0[260];
    baseY = r0[261] + frame;
    drawImageRegion(g, images[0], baseX, baseY, width, height, x, y);
  }

  /**
   * Draws frame {@code frame} of part {@code part} at ({@code x}, {@code y}).
   *
   * <p>Each frame is four {@code short} values at offset {@code frame*4} in the part table
   * (source X, Y, width, height). Frames with an empty size are skipped.
   */
  public final void drawFrame(Graphics g, int part, int frame, int x, int y) {
    short[] parts_;
    int s;
    s = frame << 2;
    // When the inherited verificarChecksum1 returns true nothing is drawn, as in the box lookups.
    if (verificarChecksum1()) {
      return;
    }
    // s moves from the frame's x entry to its width entry, so s + 1 is the height.
    if ( (parts_ = parts[part])[s += 2] <= 0 || parts_[s + 1] <= 0) {
      return;
    }
    drawImageRegion(g, images[part], parts_[frame << 2], parts_[(frame << 2) + 1], parts_[(frame << 2) + 2], parts_[(frame << 2) + 3], x, y);
  }

  public final int getFrameCount(int anim) {
    // Reads the record's first byte, the one findIndex skips.
    return data[offsets[anim] &65535] &255;
  }

  public final int getFrameDelay(int anim, int sub) {
    // The byte after the op count in the sub-list, which drawing and the lookups step over.
    return data[resolveOffset(anim, sub) + 1] &255;
  }

  private int resolveOffset(int anim, int sub) {
    int base, entry;
    // Steps over the name to the sub offset table: offsets[anim] 10 with name length 3 at data[11]
    // puts sub 0 at 15 and sub 2 at 19, read as data[19] | data[20] << 8.
    base = (offsets[anim] &65535) + 1;
    entry = base + ((data[base] &255) + 1);
    entry += sub << 1;
    return data[entry++] &255 | data[entry] << 8 & '\uff00';
  }

  public final short[] getBoundsByName(String name) {
    return getBounds(findIndex(name), 0, null);
  }

  public final short[] getBounds(int anim, int sub, short[] out) {
    int n, dataOffset, type;
    short hitX, hitY, hitW, hitH, maxX2, maxY2;
    byte op;
    boolean wide, named;
    if (out == null)
      out = scratch;
    dataOffset = resolveOffset(anim, sub);
    // Starting at the extremes lets the first op set both; out holds min x, min y, max right and
    // max bottom until the subtractions at the end turn the last two into width and height.
    out[0] = 32767;
    out[1] = 32767;
    out[2] = -32768;
    out[3] = -32768;
    n = data[dataOffset++];
    ++dataOffset;
    while (n-- > 0) {
      op = data[dataOffset++];
      wide = (op & 0x80) != 0;
      named = (op & 0x40) != 0;
      type = op & 0x3F;
      if (named) {
        dataOffset += data[dataOffset] + 1;
      }
      hitX = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]);
      if (hitX < out[0]) {
        out[0] = hitX;
      }
      hitY = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]);
      if (hitY < out[1]) {
        out[1] = hitY;
      }
      hitW = 0;
      hitH = 0;
      switch (type) {
        case 8:
          short x2, y2;
          x2 = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]);
          y2 = (short)(wide ? data[dataOffset++] &255 | data[dataOffset++] << 8 : data[dataOffset++]);
          // Line ends can come in either order: the span is the absolute difference and the
          // smaller end becomes the origin, so (5, 0) to (2, 4) gives x 2, width 3, height 4.
          if (x2 > hitX) {
            hitW = (short)(x2 - hitX);
          } else {
            hitW = (short)(hitX - x2);
            hitX = x2;
            if (hitX < out[0]) {
              out[0] = hitX;
            }
          }
          if (y2 > hitY) {
            hitH = (short)(y2 - hitY);
          } else {
            hitH = (short)(hitY - y2);
            hitY = y2;
            if (hitY < out[1]) {
              out[1] = hitY;
            }
          }
          dataOffset += 3;
          break;

        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          hitW = (short)(wide ? data[dataOffset++] &255 | (data[dataOffset++] &255) << 8 : data[dataOffset++] &255);
          hitH = (short)(wide ? data[dataOffset++] &255 | (data[dataOffset++] &255) << 8 : data[dataOffset++] &255);
          // Type 6 has no colour bytes; arcs carry two angle bytes after the colour.
          if (type == 6) {
            break;
          }
          dataOffset += 3;
          if (type == 4 || type == 5) {
            dataOffset += 2;
          }
          break;

        case 1:
          int part, frame;
          part = data[dataOffset++] &255;
          frame = data[dataOffset++] &255;
          hitW = parts[part][(frame << 2) + 2];
          hitH = parts[part][(frame << 2) + 3];
          break;

        case 7:
          int anim_, sub_;
          anim_ = data[dataOffset++] &255;
          sub_ = data[dataOffset++] &255;
          if (anim_ >= 0) {
            // A fresh array keeps the recursion from overwriting out when out is scratch; only the
            // nested extent is used, placed at this op's x and y.
            short[] subBox = {0, 0, 0, 0};
            subBox = getBounds(anim_, sub_, subBox);
            hitW = subBox[2];
            hitH = subBox[3];
          }
          break;

        case 9:
          hitW = (short)(wide ? data[dataOffset++] &255 | (data[dataOffset++] &255) << 8 : data[dataOffset++] &255);
          hitH = (short)(wide ? data[dataOffset++] &255 | (data[dataOffset++] &255) << 8 : data[dataOffset++] &255);
          dataOffset += 7;
          break;

        default:                 break;
      }
      maxX2 = (short)(hitX + hitW);
      maxY2 = (short)(hitY + hitH);
      if (maxX2 > out[2]) {
        out[2] = maxX2;
      }
      if (maxY2 > out[3]) {
        out[3] = maxY2;
      }
    }
    out[2] -= out[0];
    out[3] -= out[1];
    return out;
  }

  public final int getFrameWidth(int frame) {
    return parts[0][(frame << 2) + 2];
  }

  public final int getFrameHeight(int frame) {
    return parts[0][(frame << 2) + 3];
  }

}
