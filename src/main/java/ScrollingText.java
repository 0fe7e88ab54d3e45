import javax.microedition.lcdui.Graphics;

/**
 * Renders a text block inside a fixed rectangle, either as one horizontally scrolling line or as
 * wrapped lines scrolled vertically according to a mode.
 */
public class ScrollingText {

    private AssetLoader renderer; // Asset loader and text renderer
    public String[] lines;  // List of string to be displayed

    private int left;  // left position of the container where the text is rendered
    private int top;  // top position of the container where the text is rendered
    private int width;  // width of the container where the text is rendered
    private int height;  // height of the container where the text is rendered
    private int lineX[]; // X position for each line rendered in the container
    // In case of single-line text, only first entry of lineX is valid

    private int lineWidths[]; // Text length of each entry in lines
    // In case of single-line text, only first entry of lineWidths is valid

    private int scrollOffset;  // Scroll offset for the line
    private int scrollStep;  // Scroll step for the line
    private int stepSize; // Scrolling speed

    private int pixelOffset; // Y offset of the base line
    private int wrapGap; // Text gap between loops
    private int fontSize; // Font size of the text
    private int fontStyle; // Font style of the text
    private int align;  // Text alignment
    private int tick;  // Frame counter used to delay scrolling

    public int lineStride; // Distance between lines
    public int visibleLines; // Number of fully visible lines, scrolling up
    private int firstLine; // Index of the first line to be rendered
    public int baseY;
    private int lineHeight; // Height of the line to be rendered
    public int gap; // Gap between lines
    private int mode; // Scrolling mode

    private int overflow; // Relative scrolling position in scrolling mode 2
    private boolean marquee;

    private boolean multiLine;
    private boolean forward; // in scrolling mode 2, TRUE for forward and FALSE for backward
    private boolean layoutPending;
    public int selected; // Index of the currently selected item

    public ScrollingText(AssetLoader renderer) {
        this.renderer = renderer;
        multiLine = false;
    }

    public void configure(
            String text,
            int left,
            int top,
            int width,
            int height,
            int font,
            int fontStyle,
            int align,
            int mode) {
        this.mode = mode;
        multiLine = true;
        forward = true;
        overflow = 0;
        gap = 6;
        configureBounds(text, left, top, width, height, font, fontStyle, align, false);
    }

    public void configureBounds(
            String text,
            int left,
            int top,
            int width,
            int height,
            int fontSize,
            int fontStyle,
            int align,
            boolean marquee) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
        this.fontStyle = fontStyle;
        this.marquee = marquee;
        this.align = align;
        layoutLines(text);
    }

    public void layoutLines(String text) {

        // Set before the arrays are rebuilt so advance() and paint() skip frames while lines,
        // lineX and lineWidths are null or only partly filled.
        layoutPending = true;
        lines = null;
        lineX = null;
        lineWidths = null;
        // Layout horizontal scrolling text
        if (!multiLine) {
            lines = new String[1];
            lines[0] = text;
            // The gap between the end of the text and its wrapped start is the width of one "W".
            wrapGap = renderer.measureWidth("W", fontStyle, fontSize <= 4);
            scrollStep = 2;
            // A marquee starts just past the right edge and scrolls in; other single lines start
            // unshifted.
            scrollOffset = marquee ? width : 0;
            tick = 0;
            // Layout multiline text
        } else {
            forward = true;
            overflow = 0;
            pixelOffset = 0;
            // Line breaking is left to the renderer; the result sets lines.length, which every
            // array below is sized by.
            lines = renderer.wrapText(text, width, fontSize, fontStyle, 0, (char) 0);
            // Reset the selection
            selected = 0;
        }
        lineX = new int[lines.length];
        lineWidths = new int[lines.length];
        int lineWidth = 0;
        int truncatedWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            truncatedWidth = renderer.measureWidth("...", fontStyle, fontSize <= 4);
            // Measure lines
            lineWidths[i] = renderer.measureWidth(line, fontStyle, fontSize < 8);
            // Line wider than the container:
            // align a truncated copy with a trailing ellipsis
            if (!multiLine) {
                // Only single-line text is truncated; wrapped lines are expected to fit already,
                // so only their position is computed here.
                if (lineWidths[i] > width) {
                    line =
                            renderer.truncate(line, 0, fontStyle, fontSize, width - truncatedWidth)
                                    + "...";
                }
            }
            // Center align the line
            if (align == 1) {
                // Centered using the width of the possibly truncated line, so the ellipsis copy is
                // centered as drawn, not the full text.
                lineX[i] =
                        left
                                + ((width - renderer.measureWidth(line, fontStyle, fontSize < 8)) >> 1);
                // Right align the line
            } else if (align == 2) {
                lineX[i] = left + width - renderer.measureWidth(line, fontStyle, fontSize < 8);
                // All other alignments fall back to left
            } else {
                lineX[i] = left;
            }
            // A marquee moves the whole line through scrollOffset, so its alignment is always
            // ignored and it starts at the left edge.
            if (!multiLine && marquee) {
                lineX[i] = left;
            }
        }

        if (multiLine) {
            lineHeight = fontSize < 8 ? (int) renderer.smallLineHeight : (int) renderer.largeLineHeight;
            lineStride = lineHeight + gap;
            firstLine = 0;
            // Two line heights are reserved out of the box height before counting rows. For
            // example, height 100, lineHeight 12 and gap 6 give (100 - 24) / 18 = 4 visible lines.
            visibleLines = (height - (lineHeight << 1));
            visibleLines /= lineStride;
            // Adjust number of visible lines to the size of the text
            visibleLines = (visibleLines >= lines.length) ? lines.length : visibleLines;
            stepSize = 4;  // Scrolling speed
            // When exactly one line would be left over, all lines are shown rather than scrolling
            // by a single line.
            if (visibleLines + 1 == lines.length) {
                visibleLines = lines.length;
            }
            // Recalculate the y position to render the first line
            baseY = top + ((height - (visibleLines * lineStride) + gap) >> 1);
        }

        layoutPending = false;
    }

    /**
     * Iterate through frames of scrolling
     */
    public void advance() {

        if (layoutPending) {
            return;
        }

        if (!multiLine) {
            if (marquee) {
                scrollOffset -= scrollStep;
                if (scrollOffset < -(lineWidths[0])) {
                    scrollOffset = width;
                }
            } else {
                // Waits about 12 frames before moving, and again after every direction change, so
                // the line rests at each end.
                if ((lineWidths[0] > width) && (tick++ > 12)) {
                    // Scroll left and right
                    scrollOffset -= scrollStep;
                    if (marquee) {
                        if (scrollOffset < -(lineWidths[0])) {
                            scrollOffset = width;
                        }
                    } else {
                        // Reverses once the tail, plus wrapGap, has come into view, or once a
                        // backward scroll passes the start at offset 0.
                        if ((scrollStep > 0) && (scrollOffset < -(lineWidths[0] - width + wrapGap))
                                || ((scrollStep < 0) && (scrollOffset > 0))) {
                            scrollStep = -scrollStep;
                            tick = 0;
                        }
                    }
                }
            }
            return;
        }
        // Advance offset of the text rendering based on the scroll mode
        switch (mode) {
            case 0:
                break;

            case 1:
                // Mode 1 moves only every other frame; a tick of -12 at either end adds a pause
                // before the direction changes.
                if ((tick++) > 0) {
                    tick = 0;
                    if (forward) {
                        pixelOffset += stepSize;
                        // When all remaining lines already fit, the line index is stepped straight
                        // away instead of sliding pixel by pixel.
                        if ((pixelOffset > lineStride)
                                || ((firstLine + visibleLines) == lines.length)) {
                            pixelOffset = 0;
                            ++firstLine;
                        }
                        if ((firstLine + visibleLines) > lines.length) {
                            firstLine = lines.length - visibleLines;
                            forward = false;
                            tick = -12;
                        }
                        // Clamps firstLine to 0 when there are fewer lines than visibleLines.
                        firstLine = firstLine < 0 ? 0 : firstLine;
                    } else {
                        pixelOffset -= stepSize;
                        if ((pixelOffset < -(lineStride))
                                || (firstLine == 0)) {
                            pixelOffset = 0;
                            --firstLine;
                        }
                        if (firstLine < 0) {
                            firstLine = 0;
                            forward = true;
                            tick = -12;
                        }
                    }
                }
                return;

            case 2:
                // Mode 2 always scrolls downward through the text. Forward counts scrolled lines
                // in tick; once the end is reached, overflow grows until the visible block has
                // emptied out, and the backward phase then lets overflow fall back to 0 to restart
                // the cycle.
                if (forward) {
                    pixelOffset += stepSize;
                    if (pixelOffset > lineStride) {
                        pixelOffset = 0;
                        ++firstLine;
                        ++tick;
                    }
                    if ((firstLine + visibleLines) >= lines.length) {
                            firstLine = lines.length - visibleLines;
                            if ((pixelOffset == 0) && (tick > (lines.length - visibleLines))) {
                                ++overflow;
                            }
                            if (overflow >= visibleLines) {
                                // firstLine goes negative here on purpose: going backward,
                                // firstLine + overflow stays 0, so the block comes back from line 0.
                                firstLine = -overflow;
                                forward = false;
                                tick = visibleLines + 1;
                            }
                    }
                    firstLine = (forward && firstLine < 0) ? 0 : firstLine;
                } else {
                    pixelOffset += stepSize;
                    if (pixelOffset > lineStride) {
                        pixelOffset = 0;
                        --overflow;
                        ++firstLine;
                    }
                    if (overflow < 0) {
                        overflow = 0;
                        forward = true;
                    }
                }
                return;

            case 4:
                // Mode 4 keeps the selection in view: the list moves down by one past the bottom
                // row and up by two when the selection is above the first line.
                if (selected > visibleLines) {
                    selected = visibleLines;
                    ++firstLine;
                } else if (selected < firstLine) {
                    firstLine -= 2;
                }
                break;

            default:
                return;
        }

        // Modes 0 and 4 follow the renderer's scroll flags
        if (renderer.reverse || renderer.reverseLocked) {
            pixelOffset -= stepSize;
            if ((pixelOffset < -(lineStride))
                    || (firstLine == 0)) {
                pixelOffset = 0;
                --firstLine;
            }
        } else if (renderer.autoScroll || renderer.autoPlay) {
            pixelOffset += stepSize;
            if ((pixelOffset > lineStride)
                    || ((firstLine + visibleLines) == lines.length)) {
                pixelOffset = 0;
                ++firstLine;
            }
        }

        // Final clamp keeps the last visible row within lines. If there are fewer lines than
        // visibleLines, the result goes negative and the next line sets it to 0.
        if ((firstLine + visibleLines) >= lines.length) {
            firstLine = lines.length - visibleLines;
        }
        firstLine = (firstLine < 0) ? 0 : firstLine;
    }

    public int getEdgeOffset(boolean first) {

        if (first) {
            if (visibleLines < lines.length) {
                // When the text scrolls, the top edge sits half a line above the first row to
                // leave room for the scroll sign.
                return baseY - (lineHeight >> 1);
            }
            return baseY;
        }
        if (visibleLines < lines.length) {
            // Scrolling text reports visibleLines rows at lineStride + 2 each.
            return visibleLines * (lineStride + 2);
        }
        // The larger that 'gap' is, the lesser offset it should be moved up
        return (visibleLines * lineStride - gap);
    }

    public void paint(Graphics g) {
        if (layoutPending) {
            return;
        }
        // Only holds the text currently drawn for the single-line case; it is not used after
        // painting.
        String shownText = "";
        int startLine = 0;
        int lineCount = 0;
        // Paint single line with horizontal scrolling
        if (!multiLine) {
            shownText = lines[0];
            // Marquee style text
            if (marquee) {
                renderer.drawText(
                        g,
                        lines[0],
                        lineX[0] + scrollOffset,
                        top,
                        fontStyle,
                        fontSize,
                        0,
                        0);
                // Scrolled text
            } else if (lineWidths[0] > width) {
                // While the text is shifted right (offset > 0), the drawable width shrinks by that
                // shift, and always by wrapGap, so the clipped text never meets the edge.
                int flexibleWidth = (scrollOffset > 0) ? width - scrollOffset - wrapGap : width - wrapGap;
                int startOffset = renderer.clipOffset(lines[0], scrollOffset, fontStyle, fontSize, flexibleWidth);
                shownText = renderer.truncate(lines[0], scrollOffset, fontStyle, fontSize, flexibleWidth);
                renderer.drawText(g,
                        shownText,
                        lineX[0] + startOffset,
                        top,
                        fontStyle,
                        fontSize,
                        0,
                        0);
            }
            // Paint multi-lined text
        } else {
            switch (mode) {
                case 1:
                    startLine = (pixelOffset > 0) ? 1 : 0;
                    lineCount = (pixelOffset < 0) ? visibleLines - 1 : visibleLines;
                    break;

                case 0:
                case 4:
                    // Paint the scroll signs
                    if (((firstLine > 0) || (pixelOffset > 0)) && (renderer.frameTick & 7) > 3) {
                        renderer.drawText(
                                g,
                                "{",
                                left + (width - renderer.measureWidth("{", fontStyle, fontSize <= 4) >> 1),
                                baseY - lineHeight + 1,
                                0,
                                fontSize,
                                0,
                                0);
                    }
                    if (((((firstLine + visibleLines) < lines.length) || (pixelOffset < 0)) && (renderer.frameTick & 7) > 3)) {
                        renderer.drawText(
                                g,
                                "}",
                                left + (width - renderer.measureWidth("{", fontStyle, fontSize <= 4) >> 1),
                                baseY + (visibleLines * lineStride - gap) - 1,
                                0,
                                fontSize,
                                0,
                                0);
                    }
                    // A positive pixelOffset skips the top row and a negative one drops the bottom
                    // row, so no partially scrolled line is drawn past the box.
                    startLine = (pixelOffset > 0) ? 1 : 0;
                    // In mode 4 only the rows up to the selected index are drawn.
                    lineCount = (mode == 4) ? selected : visibleLines;
                    lineCount = (pixelOffset < 0) ? lineCount - 1 : lineCount;

                    break;
                case 2:
                    // Rows above overflow are left empty. While going backward, the block is
                    // pushed down by overflow rows, so it comes back in from below.
                    for (int r = 0; r < (visibleLines - overflow); r++) {
                        int i = firstLine + overflow + r;
                        renderer.drawText(
                                g,
                                lines[i],
                                lineX[i],
                                baseY + (r * lineStride) - pixelOffset + (forward ? 0 : (overflow * lineStride)) + lineHeight,
                                fontStyle,
                                fontSize,
                                0,
                                0);
                    }
                    return;
                default:
                    return;
            }

            // Paint all other lines
            for (int i = startLine; i < lineCount; i++) {
                int l = firstLine + i;
                renderer.drawText(g,
                        lines[l],
                        lineX[l],
                        baseY + i * lineStride - pixelOffset,
                        fontStyle,
                        fontSize,
                        0,
                        0);
            }
        }
    }
}
