/*
 * Parses a binary sprite resource into the start position and size of each frame, then replays a
 * frame's drawing commands onto a Graphics when asked. load must run first. It walks the whole
 * resource once and records where each frame header begins. It also keeps the reader, so drawFrame
 * and drawFrameImage can seek back to a frame and decode its lines, rectangles, triangles and
 * image parts on every call. Each frame's scale is 8.8 fixed point, with 256 as full size, and the
 * two static helpers fill colour gradients in 2-pixel bands for drawFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private AdManager loader;
    protected Image image;
    /**
     * Stays null until load finishes, so drawing before then returns without doing anything; every
     * draw call moves its position.
     */
    private VthResource reader;
    /**
     * Reader position of each frame's command-count byte, in frame order.
     */
    protected int[] frameOffsets;
    private int[] frameWidths;
    private int[] frameHeights;
    /**
     * Scale of each frame in 8.8 fixed point: 256 draws at full size, 128 at half.
     */
    private int[] scales;
    /**
     * Minimum scale at which a frame's image parts are drawn; load sets 64, a quarter of full
     * size.
     */
    private int[] imageThresholds;

    /**
     * After this, drawFrame and drawFrameImage return early because frameOffsets and reader are
     * null; loader is kept, so load can be called again.
     */
    public void release() {
        image = null; frameOffsets = null; reader = null;
        frameWidths = null; frameHeights = null; scales = null; imageThresholds = null;
    }

    public Sprite(AdManager loader) {
        this.loader = loader; reader = null;
    }

    /**
     * Example: a width of 40 at scale 128 gives 40 * 128 >> 8 = 20.
     */
    public int getScaledWidth(int frame) { return frameWidths[frame] * scales[frame] >> 8; }
    public int getScaledHeight(int frame) { return frameHeights[frame] * scales[frame] >> 8; }
    /**
     * There is no range check, so frame must be below the count read by load; a scale of 0 makes
     * drawFrame draw nothing for that frame.
     */
    public void setScale(int frame, int scale) { scales[frame] = scale; }

    public void load(String name, Image img) {
        image = img;
        VthResource r = loader.openResource(name);
        int count = r.readUByte();
        frameOffsets = new int[count]; frameWidths = new int[count];
        frameHeights = new int[count]; scales = new int[count]; imageThresholds = new int[count];
        for (int f = 0; f < count; f++) {
            // Points at the command-count byte, which drawFrame reads again.
            frameOffsets[f] = r.position();
            int cmds = r.readUByte(); frameWidths[f] = r.readShort(); frameHeights[f] = r.readShort();
            scales[f] = 256; imageThresholds[f] = 64;
            // Skip over the frame's draw commands; only the frame start is needed here
            for (int c = 0; c < cmds; c++) {
                int t = r.readUByte();
                // Every command type is 12 bytes after its type byte, except type 2. Type 0 is a
                // colour and four shorts. Type 1 adds a fill byte, plus a second colour when that
                // byte is above 1. Type 2 is a colour and six shorts, then a flag byte and, when it
                // is not 0, a second colour. Other types are six shorts.
                if (t == 0) { r.skip(12); }
                else if (t == 1) { r.skip(12); if (r.readUByte() > 1) r.skip(4); }
                else if (t == 2) { r.skip(16); if (r.readByte() != 0) r.skip(4); }
                else { r.skip(12); }
            }
        }
        reader = r;
    }

    // Rasterizes the triangle in 2-pixel rows; c2 == -1 means a solid fill with c1
    public static void fillGradientTriangle(Graphics g,
            int x1, int y1, int x2, int y2, int x3, int y3, int c1, int c2) {
        // Rows are drawn 2 pixels tall, so y is worked in halves and doubled back in curY; an odd
        // y loses its low bit.
        y1 = y1 >> 1; y2 = y2 >> 1; y3 = y3 >> 1;
        int swap = 0;
        // Three compare-and-swaps sort the vertices by y, so vertex 1 is the top and vertex 3 the
        // bottom.
        if (y1 > y2) { swap = x2; x2 = x1; x1 = swap; swap = y2; y2 = y1; y1 = swap; }
        if (y2 > y3) { swap = x3; x3 = x2; x2 = swap; swap = y3; y3 = y2; y2 = swap; }
        if (y1 > y2) { swap = x2; x2 = x1; x1 = swap; swap = y2; y2 = y1; y1 = swap; }
        // Edge x positions run in 16.16 fixed point: xb follows the long edge from 1 to 3 for
        // every row, and xa follows 1 to 2, then 2 to 3.
        int i12 = (x2 - x1) << 16, i13 = (x3 - x1) << 16, i23 = (x3 - x2) << 16;
        // Example: halved y values of 0, 5 and 10 give dy12 = 5 and dy23 = 5, which means ten
        // bands from curY 0 to 18, covering rows 0 to 19.
        int dy12 = y2 - y1, dy13 = y3 - y1, dy23 = y3 - y2;
        // With a flat top, dy12 is 0, so the first loop does not run and xa starts at x2 for the
        // lower half.
        int xa = dy12 != 0 ? x1 << 16 : x2 << 16, xb = x1 << 16, curY = y1 << 1;
        int s1 = dy12 != 0 ? i12 / dy12 : 0, s2 = dy13 != 0 ? i13 / dy13 : 0;
        if (c2 == -1) {
            g.setColor(c1);
            while (dy12 > 0) {
                int lx = xb >> 16, rx = xa >> 16; xb += s2;
                if (rx > lx) g.fillRect(lx, curY, rx - lx, 2);
                else g.fillRect(rx, curY, lx - rx, 2);
                xa += s1; curY += 2; dy12 -= 1;
            }
            // After dy12 steps xa sits near x2, so only its slope changes for the edge from 2 to
            // 3.
            s1 = dy23 != 0 ? i23 / dy23 : 0;
            while (dy23 > 0) {
                int lx = xb >> 16, rx = xa >> 16; xb += s2;
                if (rx > lx) g.fillRect(lx, curY, rx - lx, 2);
                else g.fillRect(rx, curY, lx - rx, 2);
                xa += s1; curY += 2; dy23 -= 1;
            }
        } else {
            // Channels keep 8 fractional bits so that small per-band steps add up; red 255 is held
            // as 65280.
            int r1 = (c1 & 0xff0000) >> 8, g1 = c1 & 0xff00, b1 = (c1 & 0xff) << 8;
            int r2 = (c2 & 0xff0000) >> 8, g2 = c2 & 0xff00, b2 = (c2 & 0xff) << 8;
            int dr = r2 - r1, dg = g2 - g1, db = b2 - b1;
            int totalY = dy12 + dy23;
            // Colour runs from top to bottom over the whole triangle, one step per band, not per
            // vertex. Example: red 0 to 255 over 10 bands steps by 6528, about 25.5 per band.
            if (totalY != 0) { dr /= totalY; dg /= totalY; db /= totalY; }
            while (dy12 > 0) {
                int lx = xb >> 16, rx = xa >> 16;
                g.setColor(r1 >> 8, g1 >> 8, b1 >> 8);
                if (rx > lx) g.fillRect(lx, curY, rx - lx, 2);
                else g.fillRect(rx, curY, lx - rx, 2);
                r1 += dr; g1 += dg; b1 += db; xb += s2; xa += s1; curY += 2; dy12 -= 1;
            }
            s1 = dy23 != 0 ? i23 / dy23 : 0;
            while (dy23 > 0) {
                int lx = xb >> 16, rx = xa >> 16;
                g.setColor(r1 >> 8, g1 >> 8, b1 >> 8);
                if (rx > lx) g.fillRect(lx, curY, rx - lx, 2);
                else g.fillRect(rx, curY, lx - rx, 2);
                r1 += dr; g1 += dg; b1 += db; xb += s2; xa += s1; curY += 2; dy23 -= 1;
            }
        }
    }

    /**
     * Fills w by h with bands 2 pixels thick, stepping the colour from c1 toward c2 at each band;
     * vertical bands run down the y axis, otherwise across x.
     */
    public static void fillGradientRect(Graphics g, int x, int y, int w, int h, 
            int c1, int c2, boolean vertical) {
        int r1 = (c1 & 0xff0000) >> 8, g1 = c1 & 0xff00, b1 = (c1 & 0xff) << 8;
        int r2 = (c2 & 0xff0000) >> 8, g2 = c2 & 0xff00, b2 = (c2 & 0xff) << 8;
        int dr = r2 - r1, dg = g2 - g1, db = b2 - b1;
        int thick = 2;
        if (vertical) {
            int lines = h >> 1;
            // lines is the number of whole bands; a height of 1 gives 0, which skips the division
            // and leaves a single c1 row for the tail below.
            if (lines != 0) { dr /= lines; dg /= lines; db /= lines; }
            int end = h + y;
            for (; y < end - 1; y += thick) {
                g.setColor(r1 >> 8, g1 >> 8, b1 >> 8);
                g.fillRect(x, y, w, thick);
                r1 += dr; g1 += dg; b1 += db;
            }
            // An odd size leaves one row. Example: h = 5 draws bands at y and y + 2, then this
            // 1-pixel row at y + 4.
            if (y == end - 1) { g.setColor(r1 >> 8, g1 >> 8, b1 >> 8); g.fillRect(x, y, w, 1); }
        } else {
            int lines = w >> 1;
            if (lines != 0) { dr /= lines; dg /= lines; db /= lines; }
            int end = w + x;
            for (; x < end - 1; x += thick) {
                g.setColor(r1 >> 8, g1 >> 8, b1 >> 8);
                g.fillRect(x, y, thick, h);
                r1 += dr; g1 += dg; b1 += db;
            }
            // Same single-column tail for an odd width.
            if (x == end - 1) { g.setColor(r1 >> 8, g1 >> 8, b1 >> 8); g.fillRect(x, y, 1, h); }
        }
    }

    // mirror: 0 none, 1 horizontal, 2 vertical, 3 both
    public void drawFrame(Graphics g, int x, int y, int frame, int mirror) {
        // Nothing is drawn before load or after release, for a frame out of range, or when the
        // frame's scale is 0.
        if (frameOffsets == null || reader == null) return;
        if (frame < 0 || frame >= frameOffsets.length) return;
        int s = scales[frame];
        if (s == 0) return;

        // Seeks back to the frame header because the shared reader is left wherever the last read
        // stopped.
        reader.setPosition(frameOffsets[frame]);
        int cmds = reader.readUByte();
        short fw = reader.readShort(), fh = reader.readShort();
        int t, c1, c2;
        int px, py, w, h;

        for (int cm = 0; cm < cmds; cm++) {
            t = reader.readUByte();
            // Type 0 is a line: w and h hold the second endpoint, not a size, so they are
            // mirrored, scaled and translated like a point.
            if (t == 0) {
                c1 = reader.readInt();
                px = reader.readShort(); py = reader.readShort();
                w = reader.readShort(); h = reader.readShort();
                if (mirror != 0) {
                    if (mirror == 1 || mirror == 3) { px = fw - px; w = fw - w; }
                    if (mirror == 2 || mirror == 3) { py = fh - py; h = fh - h; }
                }
                if (s != 256) { px = (px * s) >> 8; py = (py * s) >> 8;
                    w = (w * s) >> 8; h = (h * s) >> 8; }
                px = px + x; py = py + y;
                w = w + x; h = h + y;
                g.setColor(c1); g.drawLine(px, py, w, h);
            } else if (t == 1) {
                c1 = reader.readInt();
                px = reader.readShort(); py = reader.readShort();
                // Stored sizes are one less than the drawn width and height.
                w = reader.readShort() + 1; h = reader.readShort() + 1;
                if (mirror != 0) {
                    // Mirroring reflects the far edge, so the rectangle keeps its width.
                    if (mirror == 1 || mirror == 3) px = fw - (px + w);
                    if (mirror == 2 || mirror == 3) py = fh - (py + h);
                }
                if (s != 256) {
                    // Both corners are scaled and the size is taken from their difference, so
                    // rectangles that touch stay touching. Example: px 3 and w 5 at s 128 give px
                    // 1, end 4 and w 3.
                    int ex = px + w, ey = py + h;
                    px = (px * s) >> 8; py = (py * s) >> 8;
                    ex = (ex * s) >> 8; ey = (ey * s) >> 8;
                    w = ex - px; h = ey - py;
                }
                px = px + x; py = py + y;
                byte ft = reader.readByte();
                g.setColor(c1);
                // drawRect spans one pixel more than its size, hence w - 1. Fill byte 2 gives a
                // vertical gradient and any other value above 1 a horizontal one; both read c2
                // first.
                if (ft == 0) g.drawRect(px, py, w - 1, h - 1);
                else if (ft == 1) g.fillRect(px, py, w, h);
                else { c2 = reader.readInt();
                    if (ft == 2) fillGradientRect(g, px, py, w, h, c1, c2, true);
                    else fillGradientRect(g, px, py, w, h, c1, c2, false);
                }
            } else if (t == 2) {
                c1 = reader.readInt();
                px = reader.readShort(); py = reader.readShort();
                int p2x = reader.readShort(), p2y = reader.readShort();
                int p3x = reader.readShort(), p3y = reader.readShort();
                if (mirror != 0) {
                    if (mirror == 1 || mirror == 3) { px = fw - px; p2x = fw - p2x; p3x = fw - p3x; }
                    if (mirror == 2 || mirror == 3) { py = fh - py; p2y = fh - p2y; p3y = fh - p3y; }
                }
                if (s != 256) {
                    px = (px * s) >> 8; py = (py * s) >> 8;
                    p2x = (p2x * s) >> 8; p2y = (p2y * s) >> 8;
                    p3x = (p3x * s) >> 8; p3y = (p3y * s) >> 8;
                }
                px = px + x; py = py + y; p2x = p2x + x; p2y = p2y + y; p3x = p3x + x; p3y = p3y + y;
                // Flag 0 fills with c1 alone; otherwise a second colour follows and the fill
                // grades from top to bottom.
                int flag = reader.readByte();
                if (flag == 0) fillGradientTriangle(g, px, py, p2x, p2y, p3x, p3y, c1, -1);
                else fillGradientTriangle(g, px, py, p2x, p2y, p3x, p3y, c1, reader.readInt());
            } else {
                // Other types copy a w by h region, whose top-left is at px, py in the image, to
                // ix, iy in the frame.
                int ix = reader.readShort(), iy = reader.readShort();
                w = reader.readShort(); h = reader.readShort();
                px = reader.readShort(); py = reader.readShort();
                if (mirror != 0) {
                    // Only the position is reflected; the image pixels are drawn unflipped.
                    if (mirror == 1 || mirror == 3) ix = fw - (ix + w);
                    if (mirror == 2 || mirror == 3) iy = fh - (iy + h);
                }
                // Image parts are skipped once the frame is scaled below its threshold
                if (s >= imageThresholds[frame]) {
                    if (s != 256) {
                        // The part's centre is scaled but its pixel size is not, since the image
                        // is not resized. Example: ix 10 and w 20 at s 128 move the centre from 20
                        // to 10, so ix becomes 0.
                        int cx = ix + (w >> 1), cy = iy + (h >> 1);
                        cx = (cx * s) >> 8; cy = (cy * s) >> 8;
                        ix = cx - (w >> 1); iy = cy - (h >> 1);
                    }
                    ix = ix + x; iy = iy + y;
                    // The clip limits the whole image to the part's rectangle and is then reset to
                    // the loader's full width and height.
                    g.setClip(ix, iy, w, h);
                    g.drawImage(image, ix - px, iy - py, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, loader.width, loader.height);
                }
            }
        }
    }

    /**
     * Draws the frame's first command as an image part at full size, with no mirror, scale or
     * threshold. It reads that command as the image type and leaves the clip set to the part's
     * rectangle.
     */
    public void drawFrameImage(Graphics g, int x, int y, int frame) {
        if (frameOffsets == null || reader == null) return;
        if (frame < 0 || frame >= frameOffsets.length) return;
        reader.setPosition(frameOffsets[frame]);
        // Skips the count byte, the frame width and height, and the first command's type byte.
        reader.readUByte(); reader.readShort(); reader.readShort(); reader.readUByte();
        short ix = reader.readShort(), iy = reader.readShort();
        short w = reader.readShort(), h = reader.readShort();
        short px = reader.readShort(), py = reader.readShort();
        int dx = ix + x, dy = iy + y;
        g.setClip(dx, dy, w, h);
        g.drawImage(image, dx - px, dy - py, Graphics.TOP | Graphics.LEFT);
    }
}
