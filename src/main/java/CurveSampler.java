/**
 * Loads a polyline from a binary resource, turns it into a smooth piecewise-cubic curve, and
 * samples points along it by arc length. loadCurve decodes one curve and passes it to initCurve,
 * which copies the control points into 8.8 fixed point with padding and measures each segment by
 * stepping along it. setScale then maps a sample count onto the total length, and pointAt walks
 * the stored segment lengths to find the segment holding a position and steps through it.
 * samplePath combines these to produce scaled sample points plus step distances. A curve must be
 * loaded before setScale, pointAt or samplePath, since they read the points and lengths initCurve
 * builds.
 */
public class CurveSampler {

    /**
     * Supplies the binary resources that loadCurve reads.
     */
    private AdManager loader;
    /**
     * Number of coordinate axes, 2 or 3; each row of points holds one more entry, the per-point
     * smoothing flag.
     */
    private int dimensions;
    /**
     * Sum of the measured segment lengths in whole units, plus one; zero means no curve is loaded.
     */
    private int totalLength;
    /**
     * 8.8 fixed-point factor from setScale that turns a sample index into an arc length.
     */
    private int scale;
    /**
     * Control points in 8.8 fixed point, with one padding row before the real points and one
     * (open) or two (closed) after them.
     */
    private int[][] points;
    private int[] segmentLengths;
    /**
     * Segment index and running length left by the last pointAt search.
     */
    private int segmentIndex;
    private int accumulatedLength;
    /**
     * -1 until pointAt samples inside the curve after a load.
     */
    private int lastPosition;

    public CurveSampler(AdManager loader) {
        this.loader = loader;
        dimensions = 2;
        totalLength = 0;
        lastPosition = -1;
    }

    /**
     * Returns false for a negative or out-of-range index. Every curve before the wanted one is
     * still read through, because records vary in length and only their flags tell how many bytes
     * each point takes.
     */
    public boolean loadCurve(String resourceName, int curveIndex, boolean reverse) {
        int[][] data = null;
        int numCurves = 0;
        lastPosition = -1;
        if (curveIndex < 0) {
            return false;
        }
        VthResource res = loader.openResource(resourceName);
        numCurves = res.readByte();
        if (curveIndex >= numCurves) {
            return false;
        }
        for (int c = 0; c < numCurves; ++c) {
            int numPoints = res.readUByte();
            data = null;
            // Each curve holds an unsigned point count, a closed flag and an extra-axis flag, then
            // points made of one flag byte and two or three shorts.
            boolean closed = res.readByte() == 1;
            boolean hasExtra = res.readByte() == 1;
            if (c == curveIndex) {
                if (hasExtra) {
                    data = new int[numPoints][4];
                } else {
                    data = new int[numPoints][3];
                }
            }
            for (int p = 0; p < numPoints; ++p) {
                byte b0 = res.readByte();
                short s0 = res.readShort();
                short s1 = res.readShort();
                short s2 = 0;
                if (hasExtra) {
                    s2 = res.readShort();
                }
                // Curves other than the selected one are read only to advance the stream.
                if (c != curveIndex) continue;
                // Reversing writes point p into slot numPoints-p-1, so with 4 points the first one
                // read lands in slot 3.
                if (reverse) {
                    data[numPoints - p - 1][0] = s0;
                    data[numPoints - p - 1][1] = s1;
                    if (hasExtra) {
                        data[numPoints - p - 1][2] = s2;
                        // The flag byte goes in the column after the coordinates, which is where
                        // initCurve reads it.
                        data[numPoints - p - 1][3] = b0;
                        continue;
                    }
                    data[numPoints - p - 1][2] = b0;
                    continue;
                }
                data[p][0] = s0;
                data[p][1] = s1;
                if (hasExtra) {
                    data[p][2] = s2;
                    data[p][3] = b0;
                    continue;
                }
                data[p][2] = b0;
            }
            if (c != curveIndex) continue;
            int dim = 2;
            if (hasExtra) {
                dim = 3;
            }
            return initCurve(data, closed, 0, data.length, dim);
        }
        return false;
    }

    /**
     * Gives a per-step slope: the difference of the points over three times the length, with a
     * length of zero treated as one. For example a=0, b=7680 and length 10 give 256.
     */
    private int[] tangent(int[] a, int[] b, int length) {
        int[] result = new int[this.dimensions];
        if (length == 0) {
            length = 1;
        }
        for (int i = 0; i < this.dimensions; ++i) {
            result[i] = (b[i] - a[i]) / (3 * length);
        }
        return result;

    }

    /**
     * Subtracts b times s from a on each axis; with a per-step tangent and a step count this backs
     * an end point off along its tangent.
     */
    private int[] subtractScaled(int[] a, int[] b, int s) {
        int[] result = new int[this.dimensions];
        for (int i = 0; i < this.dimensions; ++i) {
            result[i] = a[i] - b[i] * s;
        }
        return result;

    }

    /**
     * Copies src rows start to end-1, each needing dim+1 entries. Returns false for dim under 2,
     * null src or fewer than two points.
     */
    public boolean initCurve(int[][] src, boolean closed, int start, int end, int dim) {
        int count;
        if (dim < 2) {
            return false;
        }
        if (src == null) {
            return false;
        }
        this.reset();
        this.totalLength = 0;
        this.dimensions = dim;
        count = end - start;
        if (count < 2) {
            return false;
        }
        if (!closed) {
            // Open curves get n+2 rows and n-1 segments; closed ones get n+3 rows and n segments,
            // including the closing one.
            this.points = new int[count + 2][this.dimensions + 1];
            this.segmentLengths = new int[count - 1];
        } else {
            this.points = new int[count + 3][this.dimensions + 1];
            this.segmentLengths = new int[count];
        }

        // Pad the control points (8.8 fixed point) so every segment has a neighbour on each side
        if (!closed) {
            this.points[0] = new int[this.dimensions + 1];
            for (int i = 0; i < this.dimensions + 1; ++i) {
                this.points[0][i] = src[start][i] << 8;
            }
        } else {
            // On a closed curve the row before the first point is the last point, so the
            // wrap-around joins smoothly.
            this.points[0] = new int[this.dimensions + 1];
            for (int i = 0; i < this.dimensions + 1; ++i) {
                this.points[0][i] = src[start + count - 1][i] << 8;
            }
        }
        for (int index = 0; index < count; ++index) {
            this.points[index + 1] = new int[this.dimensions + 1];
            for (int i = 0; i < this.dimensions + 1; ++i) {
                this.points[index + 1][i] = src[start + index][i] << 8;
            }
        }
        if (!closed) {
            this.points[count + 1] = new int[this.dimensions + 1];
            for (int i = 0; i < this.dimensions + 1; ++i) {
                this.points[count + 1][i] = src[start + count - 1][i] << 8;
            }
            // count becomes the row count, so the loop below runs index 1 to n-1 (open) or 1 to n
            // (closed), once per segment.
            count += 2;
        } else {
            this.points[count + 1] = new int[this.dimensions + 1];
            this.points[count + 2] = new int[this.dimensions + 1];
            for (int i = 0; i < this.dimensions + 1; ++i) {
                this.points[count + 1][i] = src[start][i] << 8;
                this.points[count + 2][i] = src[start + 1][i] << 8;
            }
            count += 3;
        }
        for (int index = 1; index < count - 2; ++index) {
            // A nonzero flag on the start point uses the real neighbours, giving a smooth join. A
            // zero flag makes before equal from and after equal to, so both tangents follow the
            // chord and the segment stays near straight.
            int prevIndex = this.points[index][this.dimensions] != 0 ? index : index + 1;
            int nextIndex = this.points[index][this.dimensions] != 0 ? index : index - 1;
            int[] before = this.points[prevIndex - 1];
            int[] from = this.points[index];
            int[] to = this.points[index + 1];
            int[] after = this.points[nextIndex + 2];
            // Manhattan distance in whole units: from (0,0) to (10,0) gives 1+2560=2561, shifted
            // down to 10.
            int len = 1;
            for (int i = 0; i < this.dimensions; ++i) {
                len += Math.abs(to[i] - from[i]);
            }
            len >>= 8;
            int[] t0 = this.tangent(before, to, len);
            int[] t1 = this.tangent(from, after, len);
            int[] p0 = from;
            // At seg 0 the blend gives p0, and at seg=len p1 plus t1 times len gives back to, so
            // the curve passes through both control points.
            int[] p1 = this.subtractScaled(to, t1, len);
            int[] tmpPos = new int[this.dimensions];
            int[] tmpPrev = new int[this.dimensions];

            for (int i = 0; i < this.dimensions; ++i) {
                tmpPrev[i] = p0[i] >> 8;
            }

            int segmentLength = 0;
            // Steps 1 to len-1 sample the cubic and add up the per-axis absolute moves in whole
            // units, approximating the segment's arc length.
            for (int seg = 1; seg < len; ++seg) {
                for (int i = 0; i < this.dimensions; ++i) {
                    tmpPos[i] = ((p0[i] + t0[i] * seg) * (len - seg) + (p1[i] + t1[i] * seg) * seg) / len >> 8;
                    segmentLength += Math.abs(tmpPos[i] - tmpPrev[i]);
                }

                for (int i = 0; i < this.dimensions; ++i) {
                    tmpPrev[i] = tmpPos[i];
                }
            }

            this.segmentLengths[index - 1] = segmentLength;
            this.totalLength += segmentLength;
        }
        // The added one keeps totalLength positive even when every segment measures zero.
        ++this.totalLength;
        this.lastPosition = -1;
        return true;
    }

    /**
     * Returns a new array in 8.8 fixed point. Positions at or past the end give the last real
     * point (the first point again on a closed curve), and positions at or below zero give the
     * first point.
     */
    public int[] pointAt(int t) {
        // With scale from setScale(n), t=n lands at about totalLength.
        int pos = t * this.scale >> 8;
        if (pos >= this.totalLength) {
            int[] result = new int[this.dimensions];
            for (int i = 0; i < this.dimensions; ++i) {
                result[i] = this.points[this.points.length - 2][i];
            }

            return result;
        } else if (pos <= 0) {
            int[] result = new int[this.dimensions];
            for (int i = 0; i < this.dimensions; ++i) {
                result[i] = this.points[1][i];
            }

            return result;
        } else {
            int seg = 0;
            int resume = 0;
            this.lastPosition = pos;
            int segment = resume != 0 ? this.segmentIndex : -1;

            if (segment >= this.segmentLengths.length) {
                segment = -1;
            }
            int travelled = 0;
            int covered = resume != 0 ? this.accumulatedLength : 0;

            // Find the segment that contains the requested arc length
            while (covered < pos && segment + 1 < this.segmentLengths.length) {
                ++segment;
                covered += this.segmentLengths[segment];
            }

            this.segmentIndex = segment;
            this.accumulatedLength = covered;
            // Offset into that segment: pos 25 with lengths 10 and 20 stops at segment 1 with
            // covered 30, giving offset 15.
            seg = pos - (covered - this.segmentLengths[segment]);
            // Same neighbour choice as initCurve, shifted by one because segment k starts at row
            // k+1.
            int prevIndex = this.points[segment + 1][this.dimensions] != 0 ? segment : segment + 1;
            int nextIndex = this.points[segment + 1][this.dimensions] != 0 ? segment : segment - 1;
            int[] before = this.points[prevIndex];
            int[] from = this.points[segment + 1];
            int[] to = this.points[segment + 2];
            int[] after = this.points[nextIndex + 3];
            int len = this.segmentLengths[segment];
            int[] t1 = this.tangent(before, to, len);
            int[] t2 = this.tangent(from, after, len);
            int[] p0 = from;
            int[] p1 = this.subtractScaled(to, t2, len);
            int[] tmpPos = new int[this.dimensions];
            int[] tmpPrev = new int[this.dimensions];

            for (int i = 0; i < this.dimensions; ++i) {
                tmpPrev[i] = p0[i];
            }

            // Moved into 8.8 so it compares with distances travelled in fixed point.
            seg <<= 8;
            for (int step = 1; step < len; ++step) {
                for (int i = 0; i < this.dimensions; ++i) {
                    tmpPos[i] = ((p0[i] + t1[i] * step) * (len - step) + (p1[i] + t2[i] * step) * step) / len;
                    travelled += Math.abs(tmpPos[i] - tmpPrev[i]);
                }

                // Returns the last sample before the distance travelled passes the offset.
                if (travelled > seg) {
                    return tmpPrev;
                }

                for (int i = 0; i < this.dimensions; ++i) {
                    tmpPrev[i] = tmpPos[i];
                }
            }

            return tmpPrev;
        }
    }

    /**
     * Does nothing while no curve is loaded; scale must be nonzero.
     */
    public void setScale(int scale) {
        if (this.totalLength == 0) {
            return;
        }
        // For example, totalLength 100 and scale 4 give 6400, so pointAt(1) maps to position 25.
        this.scale = (this.totalLength << 8) / scale;
    }

    public void reset() {
        this.totalLength = 0;
        this.points = null;
        this.segmentLengths = null;
    }

    /**
     * Returns numPoints triples of x, y and the squared distance in whole units to the next
     * sample. x and y are then rescaled so the larger side of the bounding box spans maxRange.
     */
    public int[] samplePath(int maxRange, int numPoints) {
        int[] out = new int[(numPoints * 3)];
        this.setScale(numPoints);
        int minX = 10000000;
        int minY = 10000000;
        int maxX = -10000000;
        int maxY = -10000000;
        int idx = 0;
        int[] p = this.pointAt(0);
        int lastX = p[0];
        int lastY = p[1];
        for (int i = 1; i <= numPoints; ++i) {
            if (lastX < minX) {
                minX = lastX;
            }
            if (lastY < minY) {
                minY = lastY;
            }
            if (lastX > maxX) {
                maxX = lastX;
            }
            if (lastY > maxY) {
                maxY = lastY;
            }
            out[idx++] = lastX;
            out[idx++] = lastY;
            // The last sample measures its distance back to the start point, closing the loop.
            if (i == numPoints) {
                p = this.pointAt(0);
            } else {
                p = this.pointAt(i);
            }
            int nx = p[0];
            int ny = p[1];
            int dx = nx - lastX >> 8;
            int dy = ny - lastY >> 8;
            out[idx++] = dx * dx + dy * dy;
            lastX = nx;
            lastY = ny;
        }
        int w = maxX - minX;
        int h = maxY - minY;
        int dim = w;
        if (dim < h) {
            dim = h;
        }
        // s is 16.16 fixed point: maxRange 100 over an extent of 5120 gives 1280, so an x-minX of
        // 5120 becomes 100. A zero width and height makes this division throw ArithmeticException.
        int s = (maxRange << 16) / dim;
        idx = 0;
        for (int i = 1; i <= numPoints; ++i) {
            int x = out[idx];
            int y = out[idx + 1];
            x -= minX;
            y -= minY;
            x *= s;
            y *= s;
            x >>= 16;
            y >>= 16;
            out[idx++] = x;
            out[idx++] = y;
            // Skips the distance entry, which keeps its unscaled value.
            ++idx;
        }
        return out;
    }
}
