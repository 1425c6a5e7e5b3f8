/*
 * Renders 12×12 one-bit glyphs as 14×14 ARGB cells: draw unpacks a glyph's bits into a buffer with
 * a blank one-pixel border, optionally rings inked pixels with outlineColor, and blits with alpha
 * so zero pixels stay transparent.
 */
import javax.microedition.lcdui.Graphics;

public final class GlyphSet {
  private int inkColor;

  private int outlineColor;

  private boolean wantOutline;

  private static int[] BIT_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};

  /**
   * Static, so each construction replaces it for all instances; each entry holds two bytes per
   * row, columns 1 to 8 from the high bit down, then columns 9 to 12 from the top four bits.
   */
  private static byte[][] glyphs = null;

  GlyphSet(byte[][] refGlyphData) {
    int[] palette = {
        -154, -154, -154,
        -1, -1,
        -739584, -739584,
        -1280, -1280,
        -131, -131, -131
    };
    inkColor = -5767180;
    outlineColor = -16766015;
    int[] shadow = {-16777216, -16777216};
    wantOutline = true;

    glyphs = refGlyphData;
    System.gc();
  }

  public final void draw(int glyphIdx, Graphics g, int xPos, int yPos) {
    if (xPos < g.getClipX() - 14 || xPos > g.getClipX() + g.getClipWidth() || yPos < g.getClipY() - 14 || yPos - 14 > g.getClipY() + g.getClipHeight()) {
      return;
    }

    byte[] gd = glyphs[glyphIdx];
    int yBase = 0, xBase, y0, yOff;
    int[] out = new int[196];
    xBase = 14;
    // Each glyph row is 12 pixels in two bytes (8 + 4 bits) laid into a 14-pixel-wide buffer
    for (y0 = 0; y0 < 12; ) {
      for (yOff = 0, ++xBase; yOff < 8; ++xBase) {
        if ( (gd[y0 + y0] & BIT_MASKS[yOff]) == BIT_MASKS[yOff]) {
          out[xBase] = inkColor;
        } else {
          out[xBase] = 0;
        }
        ++yOff;
      }
      for (yOff = 0; yOff < 4; ++yOff, ++xBase) {
        if ( (gd[y0 + y0 + 1] & BIT_MASKS[yOff]) == BIT_MASKS[yOff]) {
          out[xBase] = inkColor;
        } else {
          out[xBase] = 0;
        }
      }

      ++y0;
      ++xBase;
    }

    if (wantOutline) {
      for (y0 = yBase; y0 < out.length; ++y0) {
        // Marks 0-valued 4-neighbours; the blank border stops the ±1 steps from wrapping into
        // another row, and skipping outlineColor keeps pixels marked ahead of the scan from
        // spreading the ring.
        if (out[y0] != yBase && out[y0] != outlineColor) {
          if (y0 - 14 >= 0 && out[y0 - 14] == yBase) {
            out[y0 - 14] = outlineColor;
          }
          if (y0 - 1 >= 0 && out[y0 - 1] == yBase) {
            out[y0 - 1] = outlineColor;
          }
          if (y0 + 14 < out.length && out[y0 + 14] == yBase) {
            out[y0 + 14] = outlineColor;
          }
          if (y0 + 1 < out.length && out[y0 + 1] == yBase) {
            out[y0 + 1] = outlineColor;
          }
        }
      }
    }

    // yPos is the cell's bottom edge.
    g.drawRGB(out, yBase, 14, xPos, yPos - 14, 14, 14, true);
  }
}
