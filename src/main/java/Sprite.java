import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite: frames made of rectangles, animations as lists of frames, and palettes. The art is a
 * blank placeholder, so a frame is drawn as its rectangles filled with the palette colour (alpha 0
 * draws nothing), and a font draws its text with the MIDP font in the palette colour.
 *
 * load reads, little-endian, from the given offset (the pack's leading byte is already skipped):
 *   u8  P                    palettes (0: one palette 0x00FFFFFF)
 *   P x u32 colour           ARGB; frames are filled with it, alpha 0 leaves them blank;
 *                            for a font the RGB is the text colour
 *   u16 F                    frames (0: one frame with the default rectangle)
 *   F x u8 R                 rectangles in the frame (0: the default rectangle -8, -16, 16, 16)
 *       R x s16 x, y, w, h   pixels from the frame origin (the object's feet)
 *   u16 A                    animations
 *   A x u8 N                 frames in the animation (0: frame 0 for 100 ms)
 *       N x u16 frame, u8 duration in ms (0 read as 1), s8 offsetX, s8 offsetY
 * Short or missing data leaves the blank sprite. A font's character table is a separate pack
 * object handed to setCharTable.
 */
public class Sprite {
	static final short[] DEFAULT_RECT = { -8, -16, 16, 16 };

	// animationStarts[anim] + frame indexes offsetsX/offsetsY; slot 0 is the blank frame that
	// every unknown animation uses.
	public short[] animationStarts;
	public byte[] offsetsX;
	public byte[] offsetsY;

	int[] colors;
	short[][] rects;
	short[] animLengths;
	short[] frameKeys;
	short[] durations;
	int palette;
	int spacing = 2;
	int charMap;
	short[] charTable;

	static int measuredHeight;
	static int[] box = new int[4];
	static Font font;

	public Sprite() {
		clear(256);
	}

	void clear(int anims) {
		colors = new int[] { 0x00FFFFFF };
		rects = new short[][] { DEFAULT_RECT };
		animationStarts = new short[anims < 256 ? 256 : anims];
		animLengths = new short[animationStarts.length];
		frameKeys = new short[1];
		durations = new short[] { 100 };
		offsetsX = new byte[1];
		offsetsY = new byte[1];
		palette = 0;
	}

	public void load(byte[] data, int offset) {
		clear(256);
		try {
			int p = offset;
			int n = data[p++] & 0xFF;
			int[] c = n == 0 ? colors : new int[n];
			for (int i = 0; i < n; i++, p += 4) {
				c[i] = GameCanvas.readInt(data, p);
			}
			n = GameCanvas.readShort(data, p) & 0xFFFF;
			p += 2;
			short[][] f = n == 0 ? rects : new short[n][];
			for (int i = 0; i < n; i++) {
				int r = (data[p++] & 0xFF) * 4;
				f[i] = r == 0 ? DEFAULT_RECT : new short[r];
				for (int j = 0; j < r; j++, p += 2) {
					f[i][j] = GameCanvas.readShort(data, p);
				}
			}
			n = GameCanvas.readShort(data, p) & 0xFFFF;
			p += 2;
			clear(n);
			colors = c;
			rects = f;
			int size = (data.length - p) / 5 + 1;
			frameKeys = new short[size];
			durations = new short[size];
			offsetsX = new byte[size];
			offsetsY = new byte[size];
			durations[0] = 100;
			int k = 1;
			for (int a = 0; a < n; a++) {
				int count = data[p++] & 0xFF;
				animationStarts[a] = (short) (count == 0 ? 0 : k);
				animLengths[a] = (short) count;
				for (int j = 0; j < count; j++, k++, p += 5) {
					frameKeys[k] = GameCanvas.readShort(data, p);
					durations[k] = (short) (data[p + 2] == 0 ? 1 : data[p + 2] & 0xFF);
					offsetsX[k] = data[p + 3];
					offsetsY[k] = data[p + 4];
				}
			}
		} catch (Exception e) {
			clear(256);
		}
	}

	// The art is blank, so there are no palette images or cached frames to build.
	public void buildPalette(int pal, int a, int b, int c) {
	}

	public void buildCache() {
	}

	public static void allocate(int pools) {
	}

	public static void setCacheLimit(int pool, int limit) {
	}

	public static void resetCache(int pool) {
	}

	public void setPalette(int pal) {
		palette = pal;
	}

	int color(int pal) {
		return colors[pal < 0 ? 0 : pal >= colors.length ? colors.length - 1 : pal];
	}

	// The global animation frame of (anim, aframe): slot 0 for unknown or empty animations.
	int slot(int anim, int aframe) {
		if (anim < 0 || anim >= animLengths.length || animLengths[anim] == 0) {
			return 0;
		}
		if (aframe >= animLengths[anim]) {
			aframe = animLengths[anim] - 1;
		}
		return animationStarts[anim] + (aframe < 0 ? 0 : aframe);
	}

	short[] frame(int frame) {
		return rects[frame < 0 || frame >= rects.length ? 0 : frame];
	}

	public int getAnimationLength(int anim) {
		return anim < 0 || anim >= animLengths.length || animLengths[anim] == 0 ? 1 : animLengths[anim];
	}

	public int getFrameKey(int anim, int aframe) {
		return frameKeys[slot(anim, aframe)];
	}

	public int getFrameDuration(int anim, int aframe) {
		return durations[slot(anim, aframe)];
	}

	public int getRectCount(int frame) {
		return frame(frame).length >> 2;
	}

	// Rectangle rect of the frame as x, y, w, h in pixels from the origin, mirrored by flags bits
	// 0 and 1.
	public void getFrameRect(int anim, int aframe, int rect, int[] out, int flags) {
		short[] r = frame(frameKeys[slot(anim, aframe)]);
		int i = rect < 0 ? 0 : rect >= r.length >> 2 ? (r.length >> 2) - 1 : rect;
		mirror(r, i << 2, flags, out);
	}

	static void mirror(short[] r, int i, int flags, int[] out) {
		out[0] = (flags & 1) != 0 ? -r[i] - r[i + 2] : r[i];
		out[1] = (flags & 2) != 0 ? -r[i + 1] - r[i + 3] : r[i + 1];
		out[2] = r[i + 2];
		out[3] = r[i + 3];
	}

	// The union of the frame's rectangles as left, top, right, bottom, mirrored, moved by (x, y).
	public void getRectInto(int[] out, int anim, int aframe, int x, int y, int flags) {
		short[] r = frame(frameKeys[slot(anim, aframe)]);
		out[0] = out[1] = Integer.MAX_VALUE;
		out[2] = out[3] = Integer.MIN_VALUE;
		for (int i = 0; i < r.length; i += 4) {
			mirror(r, i, flags, box);
			out[0] = Math.min(out[0], x + box[0]);
			out[1] = Math.min(out[1], y + box[1]);
			out[2] = Math.max(out[2], x + box[0] + box[2]);
			out[3] = Math.max(out[3], y + box[1] + box[3]);
		}
	}

	public int getFrameWidth(int frame) {
		return unionSize(frame(frame), 0);
	}

	public int getFrameHeight(int frame) {
		return unionSize(frame(frame), 1);
	}

	// Width (axis 0) or height (axis 1) of the union of the rectangles.
	static int unionSize(short[] r, int axis) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i = axis; i < r.length; i += 4) {
			min = Math.min(min, r[i]);
			max = Math.max(max, r[i] + r[i + 2]);
		}
		return max - min;
	}

	// Draws animation frame aframe of anim with its origin at (x, y) plus the frame offset,
	// mirrored by flags bits 0 and 1.
	public void paintFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
		int s = slot(anim, aframe);
		drawFrame(g, frameKeys[s], x + hx + ((flags & 1) != 0 ? -offsetsX[s] : offsetsX[s]),
				y + hy + ((flags & 2) != 0 ? -offsetsY[s] : offsetsY[s]), flags);
	}

	// Draws frame frame with its origin at (x, y).
	public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		int c = color(palette);
		if ((c >>> 24) == 0) {
			return;
		}
		short[] r = frame(frame);
		int old = g.getColor();
		g.setColor(c);
		for (int i = 0; i < r.length; i += 4) {
			mirror(r, i, flags, box);
			g.fillRect(x + box[0], y + box[1], box[2], box[3]);
		}
		g.setColor(old);
	}

	// ---- Text. The font has no glyph images, so the MIDP font draws and measures it. An escape,
	// a backslash and a digit, switches to that palette and has no width.

	public void setCharMap(int map) {
		charMap = map;
	}

	public void setCharTable(short[] table) {
		charTable = table;
	}

	static Font font() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
		return font;
	}

	static boolean isEscape(String s, int i, int end) {
		return s.charAt(i) == '\\' && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
	}

	static int textWidth(String s, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			if (isEscape(s, i, end)) {
				i++;
			} else {
				w += font().charWidth(s.charAt(i));
			}
		}
		return w;
	}

	// A trailing newline does not start another line.
	static int lineCount(String s) {
		int n = 1;
		for (int i = 0; i < s.length() - 1; i++) {
			if (s.charAt(i) == '\n') {
				n++;
			}
		}
		return n;
	}

	public int getLineHeight() {
		return font().getHeight();
	}

	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int px) {
		spacing = px;
	}

	// Breaks lines at spaces so that none is wider than width pixels; a longer word keeps a line
	// of its own.
	public String wrapText(String s, int width) {
		if (s == null) {
			return "";
		}
		char[] t = s.toCharArray();
		int start = 0;
		int space = -1;
		for (int i = 0; i < t.length; i++) {
			if (t[i] == '\n') {
				start = i + 1;
				space = -1;
			} else if (t[i] == ' ') {
				space = i;
			} else if (space > start && textWidth(s, start, i + 1) > width) {
				t[space] = '\n';
				start = space + 1;
				space = -1;
			}
		}
		return new String(t);
	}

	// Measures s; getTextHeight gives the height in pixels.
	public void prepareText(String s) {
		measuredHeight = s == null ? 0 : lineCount(s) * (getLineHeight() + spacing) - spacing;
	}

	public static int getTextHeight() {
		return measuredHeight;
	}

	// The horizontal anchor places each line, the vertical one the whole block (0 is TOP|LEFT).
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null || s.length() == 0) {
			return;
		}
		Font f = font();
		int step = f.getHeight() + spacing;
		int h = lineCount(s) * step - spacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= h;
		}
		int old = g.getColor();
		Font oldFont = g.getFont();
		g.setFont(f);
		int c = color(palette);
		int start = 0;
		do {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			int lx = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				lx -= textWidth(s, start, end) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lx -= textWidth(s, start, end);
			}
			for (int i = start; i < end; i++) {
				if (isEscape(s, i, end)) {
					c = color(s.charAt(++i) - '0');
					continue;
				}
				// A black shadow keeps the text readable on light panels too.
				g.setColor(0);
				g.drawChar(s.charAt(i), lx + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(c);
				g.drawChar(s.charAt(i), lx, y, Graphics.TOP | Graphics.LEFT);
				lx += f.charWidth(s.charAt(i));
			}
			start = end + 1;
			y += step;
		} while (start < s.length());
		g.setColor(old);
		g.setFont(oldFont);
	}

	// A page of wrapped lines draws the same way.
	public void drawPage(Graphics g, String s, int x, int y, int anchor) {
		drawString(g, s, x, y, anchor);
	}
}
