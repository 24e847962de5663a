import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite resource: palettes, frames, animations and, for the text sprite, its character
 * map. Layout (tools/gendata.py writes it): a palette block (count, then per palette a colour
 * count and RGB triples; count 0 uses sharedTable), a frame count, per frame width, height,
 * signed anchor x and y and an inline byte (1 when width * height palette indices follow, index
 * 0 transparent), an animation count, per animation a step count and (frame, duration) pairs,
 * then any trailing bytes (the font's characters in UTF-8, one per frame).
 */
public final class Sprite
{
    // counters[0] counts the frame images built
    public static int[] counters = new int[1];
    // the palette block of sprites that carry no palettes of their own
    public static byte[] sharedTable;
    // scratch ARGB pixels for building a frame image
    public static int[] frameCache;
    public int frameCount;
    // the palette that draws and getImage use
    public int paletteIndex;
    // per palette the ARGB colour of each index
    public int[][] palette;
    // per palette and frame the frame's image
    public Image[][] imageCache;
    // per palette and frame the frame's mirrored image
    public Image[][] clipCache;
    // the actor whose frame was placed last
    public Actor parent;
    // per animation its (frame, duration) pairs
    public byte[][] animations;
    // per frame: width, height, anchor x, anchor y
    private int[] frameBox;
    private byte[][] pixels;
    // images made ready by releaseFrame, drawn once the caches are dropped
    private Image[] keptImages;
    private Image[] keptMirrored;
    private byte[] trailer;
    // the character drawn by each frame of the text sprite
    private String characters;
    private int placedFrame;
    private boolean placedMirrored;
    
    public final void loadFromBytes(final byte[] data, int pos) {
        final int[] end = new int[1];
        if (data[pos] == 0) {
            this.palette = readPalettes(Sprite.sharedTable, 0, end);
            ++pos;
        }
        else {
            this.palette = readPalettes(data, pos, end);
            pos = end[0];
        }
        this.frameCount = data[pos++] & 0xFF;
        this.frameBox = new int[this.frameCount * 4];
        this.pixels = new byte[this.frameCount][];
        for (int i = 0; i < this.frameCount; ++i) {
            this.frameBox[i * 4] = data[pos++] & 0xFF;
            this.frameBox[i * 4 + 1] = data[pos++] & 0xFF;
            this.frameBox[i * 4 + 2] = data[pos++];
            this.frameBox[i * 4 + 3] = data[pos++];
            if (data[pos++] != 0) {
                final int size = this.frameBox[i * 4] * this.frameBox[i * 4 + 1];
                this.pixels[i] = new byte[size];
                System.arraycopy(data, pos, this.pixels[i], 0, size);
                pos += size;
            }
        }
        this.animations = new byte[data[pos++] & 0xFF][];
        for (int j = 0; j < this.animations.length; ++j) {
            this.animations[j] = new byte[(data[pos++] & 0xFF) * 2];
            System.arraycopy(data, pos, this.animations[j], 0, this.animations[j].length);
            pos += this.animations[j].length;
        }
        this.trailer = new byte[data.length - pos];
        System.arraycopy(data, pos, this.trailer, 0, this.trailer.length);
        this.imageCache = new Image[this.palette.length][this.frameCount];
        this.clipCache = new Image[this.palette.length][this.frameCount];
        this.keptImages = new Image[this.frameCount];
        this.keptMirrored = new Image[this.frameCount];
    }
    
    private static int[][] readPalettes(final byte[] data, int pos, final int[] end) {
        final int[][] palettes = new int[data[pos++] & 0xFF][];
        for (int i = 0; i < palettes.length; ++i) {
            palettes[i] = new int[data[pos++] & 0xFF];
            for (int j = 0; j < palettes[i].length; ++j, pos += 3) {
                palettes[i][j] = 0xFF000000 | (data[pos] & 0xFF) << 16 | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF);
            }
        }
        end[0] = pos;
        return palettes;
    }
    
    /**
     * Pixels of a frame that come in their own resource; null keeps the pixels the sprite
     * resource held.
     */
    public final void setFrameData(final int frame, final byte[] data) {
        if (data != null) {
            this.pixels[frame] = data;
        }
        for (int i = 0; i < this.imageCache.length; ++i) {
            this.imageCache[i][frame] = null;
            this.clipCache[i][frame] = null;
        }
    }
    
    private Image buildImage(final int frame, final boolean mirrored) {
        final int width = this.frameBox[frame * 4];
        final int height = this.frameBox[frame * 4 + 1];
        if (Sprite.frameCache == null || Sprite.frameCache.length < width * height) {
            Sprite.frameCache = new int[width * height];
        }
        final int[] colours = this.palette[this.paletteIndex];
        final byte[] source = this.pixels[frame];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                final int index = source[y * width + x] & 0xFF;
                Sprite.frameCache[y * width + (mirrored ? (width - 1 - x) : x)] = (index == 0) ? 0 : colours[index];
            }
        }
        ++Sprite.counters[0];
        return Image.createRGBImage(Sprite.frameCache, width, height, true);
    }
    
    public final Image getImage(final int frame) {
        if (this.imageCache[this.paletteIndex][frame] == null) {
            this.imageCache[this.paletteIndex][frame] = buildImage(frame, false);
        }
        return this.imageCache[this.paletteIndex][frame];
    }
    
    private Image frameImage(final int frame, final boolean mirrored) {
        // Once the caches are dropped only what releaseFrame kept can be drawn.
        if (this.imageCache == null) {
            return mirrored ? this.keptMirrored[frame] : this.keptImages[frame];
        }
        if (!mirrored) {
            return getImage(frame);
        }
        if (this.clipCache[this.paletteIndex][frame] == null) {
            this.clipCache[this.paletteIndex][frame] = buildImage(frame, true);
        }
        return this.clipCache[this.paletteIndex][frame];
    }
    
    /**
     * Keeps the frame's images in that palette so the sprite still draws it after GameScreen
     * drops imageCache, clipCache and palette. A width and height other than -1 keep only that
     * top-left part.
     */
    public final void releaseFrame(final int frame, final int paletteIndex, final int width, final int height) {
        final int current = this.paletteIndex;
        this.paletteIndex = paletteIndex;
        this.keptImages[frame] = getImage(frame);
        this.keptMirrored[frame] = frameImage(frame, true);
        this.paletteIndex = current;
        if (width >= 0 && height >= 0) {
            this.keptImages[frame] = Image.createImage(this.keptImages[frame], 0, 0, width, height, 0);
            this.keptMirrored[frame] = Image.createImage(this.keptMirrored[frame], 0, 0, width, height, 0);
        }
    }
    
    /**
     * Draws a frame at its anchor. mirror other than 0 flips it left to right about the anchor;
     * dx and dy move it by whole pixels.
     */
    public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int mirror, final int dx, final int dy) {
        final int width = this.frameBox[frame * 4];
        final int anchorX = (mirror != 0) ? (width - this.frameBox[frame * 4 + 2]) : this.frameBox[frame * 4 + 2];
        graphics.drawImage(frameImage(frame, mirror != 0), x - anchorX + dx, y - this.frameBox[frame * 4 + 3] + dy, 20);
    }
    
    public final void drawFrameAt(final Graphics graphics, final int animation, final int step, final int x, final int y, final int mirror, final int dx, final int dy) {
        drawFrame(graphics, this.animations[animation][step * 2] & 0xFF, x, y, mirror, dx, dy);
    }
    
    // a 16 x 16 tile frame at its top-left corner; mirror other than 0 flips it
    public final void drawTile(final Graphics graphics, final int frame, final int x, final int y, final int mirror) {
        graphics.drawImage(frameImage(frame, mirror != 0), x, y, 20);
    }
    
    /**
     * Records the frame an actor shows, for getBounds.
     */
    public final void place(final Actor actor, final int frame, final boolean mirrored) {
        this.parent = actor;
        this.placedFrame = frame;
        this.placedMirrored = mirrored;
    }
    
    /**
     * The 8.8 world box (left, top, right, bottom) of the frame last placed for its actor.
     */
    public final int[] getBounds() {
        final int frame = this.placedFrame * 4;
        final int anchorX = this.placedMirrored ? (this.frameBox[frame] - this.frameBox[frame + 2]) : this.frameBox[frame + 2];
        final int left = this.parent.posX - (anchorX << 8);
        final int top = this.parent.posY - (this.frameBox[frame + 3] << 8);
        return new int[] { left, top, left + (this.frameBox[frame] << 8), top + (this.frameBox[frame + 1] << 8) };
    }
    
    // ready the text sprite's character map from the resource's trailing bytes
    public final void finishLoad() {
        try {
            this.characters = new String(this.trailer, "UTF-8");
        }
        catch (Exception ex) {
            this.characters = "";
        }
    }
    
    private int textWidth(final String s) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            final int frame = this.characters.indexOf(s.charAt(i));
            // Characters the font lacks take the width of frame 0, the space.
            width += this.frameBox[((frame < 0) ? 0 : frame) * 4] + 1;
        }
        return width - 1;
    }
    
    /**
     * Draws a string with the font's frames at a MIDP anchor (HCENTER, RIGHT or LEFT with
     * VCENTER, BOTTOM or TOP).
     */
    public final void drawText(final Graphics graphics, final String s, int x, int y, final int anchor) {
        final int height = this.frameBox[1];
        if ((anchor & 1) != 0) {
            x -= textWidth(s) / 2;
        }
        else if ((anchor & 8) != 0) {
            x -= textWidth(s);
        }
        if ((anchor & 2) != 0) {
            y -= height / 2;
        }
        else if ((anchor & 32) != 0) {
            y -= height;
        }
        for (int i = 0; i < s.length(); ++i) {
            final int frame = this.characters.indexOf(s.charAt(i));
            if (frame >= 0) {
                graphics.drawImage(frameImage(frame, false), x, y, 20);
            }
            x += this.frameBox[((frame < 0) ? 0 : frame) * 4] + 1;
        }
    }
    
    // '|'-separated lines, the block placed at the anchor
    public final void drawLines(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        final int lineHeight = this.frameBox[1] + 2;
        int lines = 1;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '|') {
                ++lines;
            }
        }
        int top = y;
        if ((anchor & 2) != 0) {
            top -= lines * lineHeight / 2;
        }
        else if ((anchor & 32) != 0) {
            top -= lines * lineHeight;
        }
        int start = 0;
        for (int line = 0; line < lines; ++line) {
            int stop = s.indexOf('|', start);
            if (stop < 0) {
                stop = s.length();
            }
            drawText(graphics, s.substring(start, stop), x, top + line * lineHeight, (anchor & 13) | 16);
            start = stop + 1;
        }
    }
    
    /**
     * Undoes the run-length packing of entries loaded with true: a 4-byte LE unpacked length,
     * then chunks whose control byte c is below 128 for c + 1 literal bytes, or else for the
     * next byte repeated c - 125 times.
     */
    public static byte[] decompress(final byte[] data) {
        final byte[] out = new byte[GameScreen.readIntLE(data, 0)];
        int pos = 4;
        int n = 0;
        while (n < out.length) {
            final int control = data[pos++] & 0xFF;
            if (control < 128) {
                for (int i = 0; i <= control; ++i) {
                    out[n++] = data[pos++];
                }
            }
            else {
                final byte value = data[pos++];
                for (int j = control - 125; j > 0; --j) {
                    out[n++] = value;
                }
            }
        }
        return out;
    }
    
    // the colour n/d of the way from one RGB colour to the other
    public static int blendColor(final int from, final int to, final int n, final int d) {
        int colour = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            final int a = from >> shift & 0xFF;
            final int b = to >> shift & 0xFF;
            colour |= (a + (b - a) * n / d) << shift;
        }
        return colour;
    }
}
