import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race: a track sampled from a curve, the cars that drive it, and the view from behind the
 * player's car. Track positions are in units of about a tenth of a metre; distances, lateral
 * offsets and speeds along the track are those units times 16 (speeds per tick).
 */
public class RaceModel {

    private static final int SAMPLES = 256;
    // The larger side of each track, in units.
    private static final int[] TRACK_SIZE = { 7700, 7300, 6700, 8200 };
    // Half the road's width, and the barrier that stops a car off the road.
    private static final int ROAD = 40 << 4, WALL = 120 << 4;
    // 530 is 238 km/h; the player's car reaches it on the road, and a third of it off the road.
    private static final int TOP_SPEED = 530, ACCELERATION = 5, STEER = 48;
    private static final int[] LANES = { -20 << 4, 0, 20 << 4 };
    // A car runs into another that is closer ahead than its length and beside it by less than its
    // width.
    private static final int CAR_LENGTH = 30 << 4, CAR_WIDTH = 10 << 4;
    // The powerups, frames of the POWERUPS sheet.
    private static final int MISSILE = 0, SPIKES = 1, ROCK = 2, BOOST = 3;
    // Item boxes stand in rows across the road, four rows a lap; a car within BOX_REACH of one
    // picks it up.
    private static final int[] BOX_SIDES = { -30 << 4, 0, 30 << 4 };
    private static final int BOX_ROWS = 4, BOX_REACH = 12 << 4;
    // A missile flies at twice the top speed for at most MISSILE_TICKS; a rival fires one only at
    // a car less than MISSILE_RANGE ahead.
    private static final int MISSILES = 4, MISSILE_TICKS = 200, MISSILE_RANGE = 600 << 4,
            HAZARDS = 8, BOOST_TICKS = 60, HIT_TICKS = 30, HELD_TICKS = 56;
    // The view: where the horizon sits, the focal length, and the camera's height and distance
    // behind the player's car, in units.
    private static final int HORIZON = 60, STRIP_HEIGHT = 32, FOCAL = 150, CAMERA_HEIGHT = 40,
            CAMERA_BACK = 60, NEAR = 10, SLICES = 64, SLICE = 24 << 4, KERB = 6;

    public int scrollX;
    public int scrollY;
    public int trackIndex;
    public int raceState;
    public int stateTicks;
    public int startMode;

    private final AdManager canvas;
    private int[] pathX, pathY, dirX, dirY, bend, sampleAt;
    private int lapLength;
    private int laps, skill, player;
    private Sprite[][] pilotSheets;
    private int[] distance, lap, lateral, speed, steer;
    // Per car: the powerup held (-1 none), the ticks before a rival uses it, the boost and the hit
    // still running.
    private int[] powerup, useDelay, boostTicks, hitTicks;
    private boolean[] missileHit;
    // Missiles in flight (target -1 when free) and spikes or rocks on the road (kind -1 when free).
    private int[] missileAt, missileSide, missileTarget, missileTicks;
    private int[] hazardAt, hazardSide, hazardKind;
    private int nextHazard;
    private Sprite itemSheet, spikeSheet, rockSheet, missileSheet;
    private Sprite[] explosionSheets;
    private Image starsImage, positionImage;
    private boolean finished;
    private int lapFlash;
    private int viewWidth, viewHeight;
    private int heading, lastDirX, lastDirY;
    // The last point placed on the track, and a point projected into the view.
    private int placeX, placeY, viewX, viewY, viewZ;
    private int cameraX, cameraY, forwardX, forwardY;
    // Each road slice's edges, kerbs and height on the screen, kept from frame to frame.
    private final int[] left = new int[SLICES], right = new int[SLICES], kerbLeft = new int[SLICES],
            kerbRight = new int[SLICES], y = new int[SLICES];
    private final boolean[] seen = new boolean[SLICES], stripe = new boolean[SLICES];

    public RaceModel(AdManager canvas) {
        this.canvas = canvas;
    }

    public void init(boolean notLive, int mode, int scheme, int track, boolean reverse, int width,
            int height, int laps, int skill, int startMode, int player, int[] cars, int totalCars,
            Sprite items, Sprite[][] pilotSheets, Image stars, Sprite spike, Sprite[] explosions,
            Sprite brock, Sprite missile, Image positionImage, Image atg) {
        trackIndex = track;
        this.laps = laps;
        this.skill = skill;
        this.startMode = startMode;
        this.player = player;
        this.pilotSheets = pilotSheets;
        itemSheet = items;
        spikeSheet = spike;
        rockSheet = brock;
        missileSheet = missile;
        explosionSheets = explosions;
        starsImage = stars;
        this.positionImage = positionImage;
        viewWidth = width;
        viewHeight = height;
        CurveSampler curve = new CurveSampler(canvas);
        curve.loadCurve("TRACKS", track, reverse);
        int[] path = curve.samplePath(TRACK_SIZE[track], SAMPLES);
        pathX = new int[SAMPLES];
        pathY = new int[SAMPLES];
        dirX = new int[SAMPLES];
        dirY = new int[SAMPLES];
        bend = new int[SAMPLES];
        sampleAt = new int[SAMPLES + 1];
        for (int i = 0; i < SAMPLES; i++) {
            pathX[i] = path[i * 3];
            pathY[i] = path[i * 3 + 1];
        }
        for (int i = 0; i < SAMPLES; i++) {
            int dx = pathX[(i + 1) % SAMPLES] - pathX[i], dy = pathY[(i + 1) % SAMPLES] - pathY[i];
            int length = Math.max(1, (int) Math.sqrt(dx * dx + dy * dy));
            dirX[i] = (dx << 8) / length;
            dirY[i] = (dy << 8) / length;
            sampleAt[i + 1] = sampleAt[i] + (length << 4);
        }
        lapLength = sampleAt[SAMPLES];
        // A bend is how far the track turns at a sample, times 256, taken over eight samples so
        // that the corners of the sampled curve even out; positive turns right.
        for (int i = 0; i < SAMPLES; i++) {
            int p = (i + SAMPLES - 4) % SAMPLES, n = (i + 4) % SAMPLES;
            bend[i] = (dirX[p] * dirY[n] - dirY[p] * dirX[n]) >> 11;
        }
        // The grid: the rivals in front, the player's car last, all just past the start line.
        int count = cars.length;
        distance = new int[count];
        lap = new int[count];
        lateral = new int[count];
        speed = new int[count];
        steer = new int[count];
        powerup = new int[count];
        useDelay = new int[count];
        boostTicks = new int[count];
        hitTicks = new int[count];
        missileHit = new boolean[count];
        missileAt = new int[MISSILES];
        missileSide = new int[MISSILES];
        missileTarget = new int[MISSILES];
        missileTicks = new int[MISSILES];
        hazardAt = new int[HAZARDS];
        hazardSide = new int[HAZARDS];
        hazardKind = new int[HAZARDS];
        for (int c = 0; c < count; c++) {
            powerup[c] = -1;
        }
        for (int m = 0; m < MISSILES; m++) {
            missileTarget[m] = -1;
        }
        for (int h = 0; h < HAZARDS; h++) {
            hazardKind[h] = -1;
        }
        for (int c = 0, slot = count - 1; c < count; c++) {
            int place = c == player ? 0 : slot--;
            distance[c] = place * (25 << 4);
            lateral[c] = (place & 1) == 0 ? -15 << 4 : 15 << 4;
        }
        finished = false;
        lapFlash = 0;
        raceState = 0;
        stateTicks = 0;
        heading = 0;
        scrollX = 0;
        scrollY = STRIP_HEIGHT - HORIZON;
        cameraDirection();
        lastDirX = viewX;
        lastDirY = viewY;
    }

    public void release() {
        pathX = pathY = dirX = dirY = bend = sampleAt = null;
        distance = lap = lateral = speed = steer = null;
        powerup = useDelay = boostTicks = hitTicks = null;
        missileHit = null;
        missileAt = missileSide = missileTarget = missileTicks = hazardAt = hazardSide = hazardKind = null;
        pilotSheets = null;
        itemSheet = spikeSheet = rockSheet = missileSheet = null;
        explosionSheets = null;
        starsImage = positionImage = null;
    }

    /** The cars leave the grid; a nonzero mode gives them a rolling start at that speed. */
    public void start(int mode) {
        for (int c = 0; c < speed.length; c++) {
            speed[c] = mode;
        }
    }

    public int getReadout(int what, int car) {
        switch (what) {
        case 0:
            return player;
        case 1:
            return rank(car);
        case 2:
            return Math.max(1, Math.min(laps, lap[car] + 1));
        case 20:
            return laps;
        case 3:
            return Math.min(299, speed[car] * 9 / 20);
        case 4:
            return 1 + Math.min(4, speed[car] * 5 / TOP_SPEED);
        case 6:
            return speed[car] >= TOP_SPEED ? 100 : speed[car] * 5 % TOP_SPEED * 100 / TOP_SPEED;
        case 5:
            return lapFlash;
        case 7:
            return powerup[car];
        case 12:
            return boostTicks[car] > 0 ? 1 : 0;
        default:
            return 0;
        }
    }

    private int rank(int car) {
        int rank = 1;
        for (int c = 0; c < distance.length; c++) {
            if (progress(c) > progress(car)) {
                rank++;
            }
        }
        return rank;
    }

    private int progress(int car) {
        return lap[car] * lapLength + distance[car];
    }

    public void tick() {
        stateTicks++;
        if (lapFlash > 0) {
            lapFlash--;
        }
        // A missile hit holds the player's car still for HELD_TICKS.
        if (raceState == 8 && stateTicks >= HELD_TICKS) {
            raceState = 0;
        }
        for (int c = 0; c < distance.length; c++) {
            drive(c);
        }
        for (int m = 0; m < MISSILES; m++) {
            fly(m);
        }
        // The horizon pans by the angle that the view turned, about one focal length a radian.
        cameraDirection();
        heading += (lastDirX * viewY - lastDirY * viewX) >> 8;
        lastDirX = viewX;
        lastDirY = viewY;
        scrollX = -(heading * FOCAL >> 9);
    }

    private void drive(int c) {
        int i = sampleOf(distance[c]);
        boolean driver = c == player && !finished;
        if (hitTicks[c] > 0) {
            hitTicks[c]--;
        }
        if (c == player && raceState == 8) {
            speed[c] = 0;
            return;
        }
        int max = driver ? TOP_SPEED : TOP_SPEED * skill / 100 - Math.abs(bend[i]) * 2;
        if (boostTicks[c] > 0) {
            boostTicks[c]--;
            max = TOP_SPEED * 5 / 4;
        }
        if (lateral[c] > ROAD || lateral[c] < -ROAD) {
            max /= 3;
        }
        if (speed[c] < max) {
            speed[c] = Math.min(max, speed[c] + ACCELERATION);
        } else {
            speed[c] -= (speed[c] - max + 7) >> 3;
        }
        // A bend pushes the car to its outside, the more the faster it goes and the tighter the
        // bend turns for its length.
        int drift = bend[i] * speed[c] * 4 / (sampleAt[i + 1] - sampleAt[i]);
        if (driver) {
            steer[c] = (canvas.rightKey | canvas.key6 ? 1 : 0) - (canvas.leftKey | canvas.key4 ? 1 : 0);
        } else {
            int error = LANES[c % LANES.length] - lateral[c] + drift;
            steer[c] = error > STEER / 2 ? 1 : error < -STEER / 2 ? -1 : 0;
        }
        lateral[c] = Math.max(-WALL, Math.min(WALL, lateral[c] - drift + steer[c] * STEER));
        for (int o = 0; o < distance.length; o++) {
            if (o != c && gap(distance[c], distance[o]) < CAR_LENGTH && Math.abs(lateral[o] - lateral[c]) < CAR_WIDTH
                    && speed[c] > speed[o]) {
                speed[c] = speed[o] * 7 / 8;
            }
        }
        if (powerup[c] >= 0 && (driver ? canvas.fireKey | canvas.key5 : --useDelay[c] < 0)) {
            use(c);
        }
        // Item boxes and what lies on the road between here and where the car gets to this tick.
        for (int row = 0; row < BOX_ROWS; row++) {
            for (int b = 0; b < BOX_SIDES.length; b++) {
                if (powerup[c] < 0 && reaches(c, lapLength * (2 * row + 1) / (2 * BOX_ROWS), BOX_SIDES[b], BOX_REACH)) {
                    powerup[c] = canvas.nextInt(4);
                    useDelay[c] = 20 + canvas.nextInt(60);
                }
            }
        }
        for (int h = 0; h < HAZARDS; h++) {
            if (hazardKind[h] >= 0 && reaches(c, hazardAt[h], hazardSide[h], CAR_WIDTH)) {
                hazardKind[h] = -1;
                hit(c, false);
            }
        }
        distance[c] += speed[c];
        if (distance[c] >= lapLength) {
            distance[c] -= lapLength;
            lap[c]++;
            if (driver) {
                lapFlash = 40;
                if (lap[c] >= laps && canvas.race.stage == 2) {
                    finished = true;
                    canvas.race.stage = 4;
                    canvas.race.stageTicks = 0;
                }
            }
        }
    }

    /** Whether a car gets to a place this tick, passing it closer than reach at the side. */
    private boolean reaches(int c, int at, int side, int reach) {
        return gap(distance[c], at) < speed[c] && Math.abs(lateral[c] - side) < reach;
    }

    /** How far one place lies ahead of another along the lap. */
    private int gap(int from, int to) {
        return ((to - from) % lapLength + lapLength) % lapLength;
    }

    /**
     * Uses the car's powerup: a missile after the nearest car ahead, spikes or a rock left behind
     * the car, or a boost. A rival keeps its missile until a car is in range.
     */
    private void use(int c) {
        int target = -1;
        for (int o = 0; o < distance.length; o++) {
            if (o != c && (target < 0 || gap(distance[c], distance[o]) < gap(distance[c], distance[target]))) {
                target = o;
            }
        }
        int kind = powerup[c];
        if (kind == MISSILE) {
            if (c != player && gap(distance[c], distance[target]) > MISSILE_RANGE) {
                return;
            }
            for (int m = 0; m < MISSILES; m++) {
                if (missileTarget[m] < 0) {
                    missileTarget[m] = target;
                    missileAt[m] = distance[c];
                    missileSide[m] = lateral[c];
                    missileTicks[m] = MISSILE_TICKS;
                    break;
                }
            }
        } else if (kind == SPIKES || kind == ROCK) {
            hazardKind[nextHazard] = kind;
            hazardAt[nextHazard] = (distance[c] - CAR_LENGTH + lapLength) % lapLength;
            hazardSide[nextHazard] = lateral[c];
            nextHazard = (nextHazard + 1) % HAZARDS;
        } else {
            boostTicks[c] = BOOST_TICKS;
        }
        powerup[c] = -1;
    }

    /** A missile closes in on its target and explodes on it, unless it runs out first. */
    private void fly(int m) {
        int target = missileTarget[m];
        if (target < 0) {
            return;
        }
        int step = TOP_SPEED * 2;
        if (gap(missileAt[m], distance[target]) <= step) {
            hit(target, true);
            missileTarget[m] = -1;
        } else if (--missileTicks[m] < 0) {
            missileTarget[m] = -1;
        } else {
            missileAt[m] = (missileAt[m] + step) % lapLength;
            missileSide[m] += Math.max(-STEER, Math.min(STEER, lateral[target] - missileSide[m]));
        }
    }

    /**
     * A hit stops the car under an explosion and stars; it shakes the player's view, and a missile
     * holds the player's car still for a while.
     */
    private void hit(int c, boolean missile) {
        speed[c] = 0;
        hitTicks[c] = HIT_TICKS;
        missileHit[c] = missile;
        if (c == player) {
            canvas.race.shakeTicks = 20;
            if (missile) {
                raceState = 8;
                stateTicks = 0;
            }
        }
    }

    /** The sample at or before a distance along the lap. */
    private int sampleOf(int at) {
        int low = 0, high = SAMPLES - 1;
        while (low < high) {
            int mid = (low + high + 1) >> 1;
            if (sampleAt[mid] <= at) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /** Sets placeX, placeY to the point at a distance along the track and a lateral offset. */
    private void place(int at, int side) {
        at = ((at % lapLength) + lapLength) % lapLength;
        int i = sampleOf(at), j = (i + 1) % SAMPLES;
        int part = at - sampleAt[i], length = sampleAt[i + 1] - sampleAt[i];
        placeX = pathX[i] + (pathX[j] - pathX[i]) * part / length - (dirY[i] * side >> 12);
        placeY = pathY[i] + (pathY[j] - pathY[i]) * part / length + (dirX[i] * side >> 12);
    }

    /** Sets viewX, viewY to the direction of the track under the camera, times 256. */
    private void cameraDirection() {
        int at = ((distance[player] - (CAMERA_BACK << 4)) % lapLength + lapLength) % lapLength;
        int i = sampleOf(at), j = (i + 1) % SAMPLES;
        int part = ((at - sampleAt[i]) << 8) / (sampleAt[i + 1] - sampleAt[i]);
        viewX = dirX[i] + ((dirX[j] - dirX[i]) * part >> 8);
        viewY = dirY[i] + ((dirY[j] - dirY[i]) * part >> 8);
    }

    /** Projects placeX, placeY seen from the camera: viewX, viewY on the screen, viewZ ahead. */
    private void project() {
        int dx = placeX - cameraX, dy = placeY - cameraY;
        viewZ = (dx * forwardX + dy * forwardY) >> 8;
        int side = (dy * forwardX - dx * forwardY) >> 8;
        if (viewZ < NEAR) {
            return;
        }
        viewX = (viewWidth >> 1) + Math.max(-4000, Math.min(4000, side * FOCAL / viewZ));
        viewY = HORIZON + CAMERA_HEIGHT * FOCAL / viewZ;
    }

    public void render(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        cameraDirection();
        forwardX = viewX;
        forwardY = viewY;
        int cameraAt = distance[player] - (CAMERA_BACK << 4);
        place(cameraAt, lateral[player]);
        cameraX = placeX;
        cameraY = placeY;

        // The road, from the farthest slice to the nearest, each a band between two slices. The
        // nearest slice is on the near plane, the others at fixed places along the track so that
        // their stripes stay put.
        int first = ((cameraAt + (NEAR << 4) + lapLength) / SLICE + 1) * SLICE - lapLength;
        for (int k = 0; k < SLICES; k++) {
            int at = k == 0 ? cameraAt + (NEAR << 4) : first + (k - 1) * SLICE;
            stripe[k] = ((at + lapLength) / SLICE & 1) == 0;
            place(at, -ROAD - (KERB << 4));
            project();
            kerbLeft[k] = viewX;
            seen[k] = viewZ >= NEAR;
            place(at, -ROAD);
            project();
            left[k] = viewX;
            seen[k] &= viewZ >= NEAR;
            place(at, ROAD);
            project();
            right[k] = viewX;
            seen[k] &= viewZ >= NEAR;
            place(at, ROAD + (KERB << 4));
            project();
            kerbRight[k] = viewX;
            y[k] = viewY;
            seen[k] &= viewZ >= NEAR;
        }
        for (int k = SLICES - 2; k >= 0; k--) {
            if (seen[k] && seen[k + 1]) {
                band(g, kerbLeft, kerbRight, y, k, stripe[k + 1] ? 0xd02020 : 0xf0f0f0);
                band(g, left, right, y, k, stripe[k + 1] ? 0x606068 : 0x56565d);
            }
        }

        // On the road: the item boxes, then spikes and rocks.
        for (int row = 0; row < BOX_ROWS; row++) {
            for (int b = 0; b < BOX_SIDES.length; b++) {
                if (see(lapLength * (2 * row + 1) / (2 * BOX_ROWS), BOX_SIDES[b])) {
                    drawScaled(g, itemSheet, 0, 0);
                }
            }
        }
        for (int h = 0; h < HAZARDS; h++) {
            if (hazardKind[h] >= 0 && see(hazardAt[h], hazardSide[h])) {
                drawScaled(g, hazardKind[h] == SPIKES ? spikeSheet : rockSheet, 0, 0);
            }
        }
        // The rivals from the farthest to the nearest, the missiles, then the player's own car.
        int count = distance.length;
        int[] order = new int[count];
        for (int c = 0; c < count; c++) {
            order[c] = c;
        }
        for (int a = 0; a < count; a++) {
            for (int b = a + 1; b < count; b++) {
                if (ahead(order[b]) > ahead(order[a])) {
                    int t = order[a];
                    order[a] = order[b];
                    order[b] = t;
                }
            }
        }
        for (int n = 0; n < count; n++) {
            int c = order[n];
            if (c != player && see(distance[c], lateral[c])) {
                int detail = Math.min(3, viewZ / (CAMERA_BACK * 2));
                drawScaled(g, pilotSheets[c][detail], steer[c] == 0 ? 0 : 1, steer[c] < 0 ? 1 : 0);
                drawHit(g, c);
            }
        }
        for (int m = 0; m < MISSILES; m++) {
            if (missileTarget[m] >= 0 && see(missileAt[m], missileSide[m])) {
                drawScaled(g, missileSheet, 0, 0);
            }
        }
        viewX = viewWidth >> 1;
        viewY = viewHeight - 8;
        viewZ = CAMERA_BACK;
        drawScaled(g, pilotSheets[player][0], steer[player] == 0 ? 0 : 1, steer[player] < 0 ? 1 : 0);
        drawHit(g, player);
        if (positionImage != null) {
            g.drawImage(positionImage, viewX, viewY - pilotSheets[player][0].getScaledHeight(0) - 2,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Places and projects a point on the track; true when the view sees it. */
    private boolean see(int at, int side) {
        place(at, side);
        project();
        return viewZ >= NEAR && viewZ < SLICES * (SLICE >> 4);
    }

    /** How far a car is ahead of the player's, within half a lap either way. */
    private int ahead(int car) {
        int d = gap(distance[player], distance[car]);
        return d > lapLength / 2 ? d - lapLength : d;
    }

    /** Draws a frame standing at the projected point, its size by distance. */
    private void drawScaled(Graphics g, Sprite sheet, int frame, int mirror) {
        sheet.setScale(frame, Math.min(1024, (CAMERA_BACK << 8) / viewZ));
        sheet.drawFrame(g, viewX - (sheet.getScaledWidth(frame) >> 1),
                viewY - sheet.getScaledHeight(frame), frame, mirror);
    }

    /**
     * A hit car shows an explosion, from the second sheet for a missile, growing through the
     * sheet's frames under stars.
     */
    private void drawHit(Graphics g, int c) {
        if (hitTicks[c] > 0) {
            Sprite sheet = explosionSheets[missileHit[c] ? 1 : 0];
            int frame = (HIT_TICKS - hitTicks[c]) * sheet.frameOffsets.length / (HIT_TICKS + 1);
            drawScaled(g, sheet, frame, 0);
            g.drawImage(starsImage, viewX, viewY - sheet.getScaledHeight(frame),
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void band(Graphics g, int[] left, int[] right, int[] y, int k, int color) {
        Sprite.fillGradientTriangle(g, left[k], y[k], right[k], y[k], left[k + 1], y[k + 1], color, -1);
        Sprite.fillGradientTriangle(g, right[k], y[k], right[k + 1], y[k + 1], left[k + 1], y[k + 1],
                color, -1);
    }
}
