import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// font renderer: bitmap font drawing, measurement, and text wrapping
//
public final class BitmapFont {
	private GlyphSet glyphs;
	private int lineHeight;
	public int leading;
	private int charSpacing;
	private int spaceWidth;
	/**
	 * The glyph tables are static, so loading another font replaces the tables that every instance
	 * draws from.
	 */
	private static byte[][] glyphData;// raw glyph bitmap data
	private static char[] charCodes;   // sorted char codes
	private static StringBuffer scratchBuffer = new StringBuffer(128);
	private static final StringBuffer lineBuffer = new StringBuffer( 32);
	public BitmapFont() {}

	/// load a font from a byte array
	public static  BitmapFont load(byte[] data) { return parseFont(data, false, 80); }
	/**
	 * The header is one skipped byte, four single-byte metrics, an int count, then that many
	 * chars, then 24 bytes per glyph. Any read error is printed and the partly filled font is
	 * still returned.
	 */
	private static  BitmapFont parseFont(byte[] data, boolean dropShadow, int glyphHeight) {
		BitmapFont font = new BitmapFont();
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);
                       dataStream.readByte();
			font.lineHeight = dataStream.readByte();
			font.leading = dataStream.readByte();
			// This byte is still read so the following header fields stay aligned; the value is
			// then overridden, and spaceWidth's byte is handled the same way.
			font.charSpacing = dataStream.readByte();
			font.charSpacing = 0;
			font.spaceWidth = dataStream.readByte();
			font.spaceWidth = 8;
			int charCount = dataStream.readInt();
			charCodes = new char[charCount];
			glyphData = new byte[charCount][24];
			for (int i = 0; i < charCount; i++) {
				charCodes[i] = dataStream.readChar();
			}
			for (int i = 0; i < charCount; i++) {
				for (int j = 0; j < 24; j++) {
					glyphData[i][j] = dataStream.readByte();
				}
			}
			// findGlyph binary-searches charCodes, and the index it returns selects the glyph. So
			// this sort must run before any lookup, and each glyphData row must move with its
			// code.
			quickSort(0, charCodes.length - 1);
			font.glyphs = new GlyphSet(glyphData);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return font;
	}

	public  int getLineHeight() { return lineHeight; }
	public  int getHeight() { return lineHeight; }

	/// set leading between lines
	public  void setLeading(int l) { leading = l; } // leading (extra spacing between lines)

	private static void quickSort(int low, int high) { // sort charCodes array (quicksort), keeping glyphData in step
		int i = low, j = high;
		char pivot = charCodes[(low + high) / 2];
		while (true) {
			while (charCodes[i] < pivot && i < high) { i++; }
			while (pivot < charCodes[j] && j > low) { j--; }
			if (i <= j) {
				char tempCode = charCodes[i];
				byte[] tempData = glyphData[i];
				charCodes[i] = charCodes[j];
				glyphData[i] = glyphData[j];
				charCodes[j] = tempCode;
				glyphData[j] = tempData;
				i++; j--;
			}
			if (i > j) break;
		}
		if (low < j) quickSort(low, j);
		if (i < high) quickSort(i, high);
	}

	/// break text into lines and draw with alignment
	public  short[][] layoutLines(Graphics g, String text, int x, int y, int maxWidth, int clipHeight, int alignment) {
            short[][] lines;
		int width, lineY, lineX, lineCount, totalHeight;
		char[] chars = text.toCharArray();
		lines = splitLines(chars, maxWidth);
		// For example, clipHeight 50 with lineHeight 12 gives 4 rows. The 2 px remainder drops
		// that to 3, so a partial row is not drawn.
		lineCount = clipHeight / lineHeight;
		if (lineCount > 1 && clipHeight % lineHeight != 0) lineCount--;
		if (lines.length < lineCount) lineCount = lines.length;
		if (lineCount == 1) {
			totalHeight = lineCount * lineHeight;
		} else {
			totalHeight = lineCount * (leading + lineHeight);
		}
		// The alignment bits follow the Graphics anchors: 32 BOTTOM, 2 VCENTER, 8 RIGHT, 1
		// HCENTER. y is a baseline, so top alignment starts one lineHeight down.
		if ((alignment & 32) != 0) {
			lineY = y - totalHeight;
		} else if ((alignment & 2) != 0) {
			// The shift binds after the subtraction, so this adds (clipHeight - totalHeight) / 2.
			lineY = y + lineHeight + (clipHeight - totalHeight >> 1);
		} else {
			lineY = y + lineHeight;
		}
		lineX = x;
		if ((alignment & 8) != 0) {
			lineX += maxWidth;
		} else if ((alignment & 1) != 0) {
			lineX += maxWidth / 2;
		}
		for (int k = 0; k < lineCount; k++) {
			if (lines[k][2] != 0) {
				int charX = lineX; width = lines[k][2];
				if ((alignment & 8) != 0) {
					charX -= width;
				} else if ((alignment & 1) != 0) {
					charX -= width / 2;
				}
				// A line's end index is inclusive, hence the + 1.
				for (int l = lines[k][0]; l < lines[k][1] + 1; l++) {
					int charW = drawChar(g, chars[l], charX, lineY);
					charX += charW;
					charX += charSpacing;
				}
			}
			lineY += leading + lineHeight;
		}
		return lines;
	}

	/// draw word-wrapped text with alignment
	public  void drawWrapped(Graphics g, StringBuffer text, int x, int y, int alignment) {
		int charCount = 0, maxChars = Integer.MAX_VALUE;
		int startX = x;
		if ((alignment & 2) != 0) {
			y -= measureHeight(text) >> 1;
		} else if ((alignment & 32) != 0) {
			y -= measureHeight(text);
		}
		int screenTop = GameScreen.clipY;
		int screenBottom = screenTop + GameScreen.clipHeight;
		int idx = 0;
		// Lines wholly above the clip top are stepped over without drawing, but their characters
		// still count in charCount.
		while (y + lineHeight < screenTop) {
			while (idx < text.length() && text.charAt(idx) != '\n') { idx++; charCount++; }
			y += lineHeight + leading; idx++;
		}
		if ((alignment & 1) != 0) {
			x -= measureLineWidth(text, idx) >> 1;
		} else if ((alignment & 8) != 0) {
			x -= measureLineWidth(text, idx);
		}
		while (idx < text.length() && y < screenBottom && charCount < maxChars) {
			char c = text.charAt(idx);
			if (c == '\n') {
				// A trailing newline ends drawing instead of starting an empty line.
				if (idx >= text.length() - 1) break;
				x = startX;
				if ((alignment & 1) != 0) {
					x -= measureLineWidth(text, idx + 1) >> 1;
				} else if ((alignment & 8) != 0) {
					x -= measureLineWidth(text, idx + 1);
				}
				y += lineHeight + leading;
			} else {
				charCount++;
				int charW = drawChar(g, c, x, y);
				if (charW < 0) {
					x += wordGap;
				} else {
					x += charW;
				}
			}
			idx++;
		}
	}

	/// count wrapped lines for a string at given width
	private  int countLines(String text, int maxWidth) {
		return splitLines(text.toCharArray(), maxWidth).length;
	}

	/// draw centered text
	public  int drawCentered(Graphics g, StringBuffer text, int cx, int y, int maxWidth, int alignment) {
		String s = text.toString();
		int lines = countLines(s, maxWidth) + 1;
		s = text.toString();
		int totalH = countLines(s, maxWidth) * (leading + lineHeight);
		// Shifting left by half maxWidth makes cx the box centre when HCENTER is set, because
		// layoutLines adds half back.
		layoutLines(g, text.toString(), cx - (maxWidth >> 1), y, maxWidth, totalH, alignment);
		return lines;
	}

	/// draw a single character glyph
	private  int drawChar(Graphics g, char c, int x, int y) {
		int idx;
		if (c == ' ') return spaceWidth;
		idx = findGlyph(c, 0, charCodes.length - 1);
		if (idx == -1) return 0;
		glyphs.draw(idx, g, x, y);
		if ((c & 0xFF00) == 0) return 7;
		return 12;
	}

	/// split text into word-wrapped lines; returns array of [startIdx, endIdx, pixelWidth]
	private  short[][] splitLines(char[] chars, int maxWidth) {
            short[] s;
		if (maxWidth <= 14 + charSpacing) {
			maxWidth = 14 + charSpacing + 1;
		}
		Vector lineVec = new Vector();
		int curW = 0;
		int brkIdx = 0;
		int brkW = 0;
		int pos = 0;
		s = new short[3];
		s[0] = 0;
		s[1] = 0;
		s[2] = 0;
		while (pos < chars.length) {
			brkIdx = 0;
			brkW = 0;
			curW = 0;
			// Filling stops once the width reaches maxWidth - 14 - charSpacing. The last character
			// added can pass that mark by at most 12 + charSpacing px.
			while (curW < maxWidth - 14 - charSpacing && pos < chars.length) {
				// The newline is consumed, and its index becomes the line's last index.
				if (chars[pos] == '\n') { pos++; break; }
				if (chars[pos] == ' ') {
					brkIdx = pos;
					brkW = curW;
				}
				curW += charWidth(chars[pos]) + charSpacing;
				pos++;
			}
			// back up to the last space when the line was cut inside a word (not when it ended at a
			// newline)
			if (brkW != 0 && pos < chars.length && chars[pos] != '\n' && chars[pos - 1] != '\n') {
				curW = brkW;
				pos = brkIdx;
			}
			s[1] = (short)(pos - 1);
			s[2] = (short)curW;
			lineVec.addElement(s);
			// This skips the space the line was broken at, so the next line does not start with
			// it.
			if (brkW != 0 && pos < chars.length && chars[pos] != '\n' && chars[pos - 1] != '\n') pos++;
			s = new short[3];
			s[0] = (short)pos;
			s[1] = (short)pos;
			s[2] = 0;
		}
		short[][] result = new short[lineVec.size()][];
		for (int i = 0; i < lineVec.size(); i++) {
			s = (short[])lineVec.elementAt(i);
			result[i] = new short[3];
			result[i][0] = s[0];
			result[i][1] = s[1];
			result[i][2] = s[2];
		}
		return result;
	}

	/// draw text with word-wrap, copying to the scratch buffer first
	public  void drawText(Graphics g, String text, int cx, int y, int alignment) {
		// drawText(): Draw word-wrapping text at cx, y
		Object verifyResult = null;
		if (GameScreen.verificarChecksum1()) return;
		scratchBuffer.setLength(0);
		scratchBuffer.append(text);
		drawWrapped(g, scratchBuffer, cx, y, alignment);
	}

	/// measure total height of the lines in a string buffer
	private  int measureHeight(StringBuffer buf) {
		int lines = 1;                       // count newlines in text
		for (int i = 0; i < buf.length(); i++) {
			if (buf.charAt(i) == '\n') lines++;
		}
		return lines * (lineHeight + leading);
	}

	/// measure pixel width of a string
	public  int measureWidth(String text) {
		char[] chars = text.toCharArray();
		int width = 0;
		if (chars.length < 1) return 0;
		width += charWidth(chars[0]);
		// Spacing goes only between characters, so n characters carry n - 1 gaps.
		for (int i = 1; i < chars.length; i++) {
			width += charWidth(chars[i]);
			width += charSpacing;
		}
		return width;
	}

	/// measure width of string buffer starting at index 0
	public  int measureBufferWidth(StringBuffer buf) {
		return measureLineWidth(buf, 0);
	}

	/// measure pixel width starting at index idx (stops at newline)
	private  int measureLineWidth(StringBuffer buf, int idx) {
		int width = 0;
		for (; idx < buf.length(); idx++) {
			if (buf.charAt(idx) == '\n') break;
			width += charWidth(buf.charAt(idx));
		}
		return width;
	}

	/// get pixel width of a single character
	private  int charWidth(char c) {
		if (c == ' ') return spaceWidth;
		int idx = findGlyph(c, 0, charCodes.length - 1);
		if (idx < 0) return 0;
		return ((c & 0xFF00) == 0) ? 7 : 12;
	}

	/// binary search for a character in the sorted charCodes array
	private static int findGlyph(char c, int low, int high) {
		if (high < low) return -1;
		int mid = (low + high) / 2;
		if (charCodes[mid] == c) return mid;
		if (c < charCodes[mid]) {
			return findGlyph(c, low, mid - 1);
		}
		return findGlyph(c, mid + 1, high);
	}

	private int wordGap = 10; // spacing inserted between words during wrap

	/// word-wrap dstBuf in place (copies it to the scratch buffer and wraps it back)
	public  int wrapText(StringBuffer dstBuf) {
		scratchBuffer.setLength(0);
		scratchBuffer.append(dstBuf);
		dstBuf.setLength(0);
		return wrapWords(dstBuf, scratchBuffer, 180);
	}

	/// word-wrap inBuffer into outBuffer with word breaking; returns the line count
	public  int wrapWords(StringBuffer outBuffer, StringBuffer inBuffer, int maxWidth) {
		int lineNum = 1;
		int readPos = 0;
		int lineWidth = 0;
		boolean pendingSpace = false;
		int wordW = 0;
		char brk;
		outBuffer.setLength(0);
		while (readPos < inBuffer.length()) {
			lineBuffer.setLength(0);
			wordW = 0;
			pendingSpace = false;
			// skip leading spaces
			while (readPos < inBuffer.length() && inBuffer.charAt(readPos) == ' ') {
				readPos++;
				pendingSpace = true;
			}
			// No space is emitted before the first word of the output.
			if (outBuffer.length() == 0) pendingSpace = false;
			// collect characters until a space or break-able char
			while (readPos < inBuffer.length() && inBuffer.charAt(readPos) != ' ') {
				brk = inBuffer.charAt(readPos);
				lineBuffer.append(brk);
				readPos++;
				// stop after a control char or one of the breaks "-\/"
				if (brk > ' ' && "-\\/".indexOf(brk) < 0) continue;
				if (lineBuffer.length() > 1) {
					// drop the break char so it starts the next word
					lineBuffer.setLength(lineBuffer.length() - 1);
					readPos--;
				}
				break;
			}
			// This is reached only when the input ends in spaces.
			if (lineBuffer.length() <= 0) return lineNum;
			brk = lineBuffer.charAt(lineBuffer.length() - 1);
			// compute word pixel width
			wordW = measureLineWidth(lineBuffer, 0);
			if (pendingSpace) wordW += wordGap;
			// A word ending in '\n' already carries its break, so none is added before it, though
			// the line count still grows.
			if (lineWidth + wordW >= maxWidth || brk == '\n') {
				// word doesn't fit on current line; start new line
				if (brk != '\n') { outBuffer.append('\n'); }
				outBuffer.append(lineBuffer);
				lineNum++;
				lineWidth = pendingSpace ? wordW - wordGap : wordW;
			} else {
				if (pendingSpace) { outBuffer.append(' '); }
				outBuffer.append(lineBuffer);
				lineWidth += wordW;
			}
		}
		return lineNum;
	}

}
