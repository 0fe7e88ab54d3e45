/*
 * Runs one of several small timed mini-games on screens supplied by an AdManager: catching falling
 * items by rule, hitting sprites that pop out of a 3x3 grid of holes, answering numbered bells,
 * matching numbered pairs, and dodging drops that fly in arcs. The AdManager provides screen size,
 * key flags, images, text, random numbers and a sine function. init(mode, level) must be called
 * first; it picks the mode, loads images, creates arrays and sets time limits and targets. After
 * that update() applies the chosen mode's rules once per call and paint() draws the result, and
 * both share the position, timer and state fields. Some animation counters, such as penaltyState,
 * flashTimer, shake, wobbleTimer, laneTimer and the mode 0 reveal countdown, are stepped in paint
 * rather than update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions use a different fixed point in each mode. Mode 2 uses quarter pixels (value >> 2 gives
 * pixels) and mode 3 uses 1/256 pixels (value >> 8). Modes 0, 1 and 5 work in plain pixels.
 */
public final class MiniGame {

    /**
     * Supplies screen size, key flags, font and image loading, text, random numbers and sine;
     * every mode reads it on each update and paint.
     */
    private AdManager game;
    /**
     * Set by init. Only 0, 1, 2, 3 and 5 pass isValidMode, and layout, update and paint each
     * branch on this value.
     */
    private int mode;
    /**
     * init sets this to 0, and update sets 1 or 3 together with a stateTimer. Nothing but init
     * leaves 2 or 4, so those states are final.
     */
    public int state;
    /**
     * Counts down once per update in modes 0, 2, 3 and 5, and the game ends when it runs out. In
     * mode 1 it counts up from 0 and only paces sideTimer.
     */
    private int timeLeft;
    /**
     * Start value of timeLeft, which drawHud uses as the full width of the time bar. Mode 1 never
     * sets it, and drawHud draws no bar for that mode.
     */
    private int totalTime;
    /**
     * Steps left in a win or loss transition (15, 30 or 80 here). update counts it down and moves
     * state 1 to 2 or 3 to 4 once it drops below zero.
     */
    private byte stateTimer;
    // States: 0=playing, 1=win
    // transition, 2=won, 3=lose transition, 4=lost
    Image playerImage;    // player image
    Image frameImage;     // frame image
                          // drawn below
                          // the player
    Image effectImage;    // effect
                          // animation
                          // image
    private Image digitImage;

    // digit cell size
    private int digitHeight;
    /**
     * Width of one digit cell: the width of the digit strip, or the font width of "W" when no
     * strip was loaded. It is used for HUD layout and pair label spacing.
     */
    private int digitWidth;
    /**
     * HUD bar height, set to digitHeight + 3 by every mode that init sets up. It also marks the
     * top of the play area that items, holes and pair rows stay below.
     */
    public int hudHeight;

    // Mode 3
    Image targetImage;    // image for
                          // the drops
                          // in mode 3

    // palette
    private int bgColor;
    /**
     * Fill colour of the time bar.
     */
    private int fillColor;
    /**
     * Outline drawn last over the time bar; it is clipped so that only its top and left edges
     * show.
     */
    private int borderColor;
    /**
     * Outline drawn first around the time bar; its right and bottom edges stay visible.
     */
    private int frameColor;
    /**
     * Colour of the holes in mode 5, set equal to bgColor by the constructor.
     */
    private int laneColor;

    // Mode 2
    private int animPhase;
    // offset from the sine
    // animation
    private int swayOffset;

    /**
     * Hits needed to win, fixed per mode and level by init. In modes 1, 2 and 5 it is drawn next
     * to hits as a "hits/target" counter.
     */
    public int targetCount;
    /**
     * Counts correct catches, hits on sprites, answered bells and so on. Mode 5 lowers it by one
     * on a miss, but not below zero.
     */
    public int hits;
    /**
     * Mode 2 player left edge in quarter pixels, clamped to the range 0..(width << 2) - playerW.
     */
    private int playerX;
    /**
     * Mode 2 player top in quarter pixels. layout recomputes it on every update from the screen
     * height plus the sine sway.
     */
    private int playerY;
    /**
     * Player image width in quarter pixels (pixel width << 2).
     */
    private int playerW;
    /**
     * Image height << 1. Only layout reads it, as (playerH >> 4) * 13, to lift the player above
     * the frame image.
     */
    private int playerH;
    /**
     * Quarter pixels per update. A held key adds or subtracts 2, releasing the keys brakes it by 2
     * toward zero, and a wall reverses and halves it.
     */
    private int playerVelocity;

    /**
     * Item size in quarter pixels (24, i.e. 6 px square). itemH also sets the spawn height -itemH,
     * so new items start above the top edge.
     */
    private int itemW;
    private int itemH;
    /**
     * Number of mode 2 item slots (9). A slot is free when its itemX equals -1000.
     */
    private byte itemSlots;

    // items properties
    int[] itemX;
    /**
     * Item top in quarter pixels. It grows by itemSpeed on each update, and the slot is freed once
     * itemY >> 2 passes the screen height.
     */
    int[] itemY;
    /**
     * Fall speed in quarter pixels per update: 4 plus nextInt(7).
     */
    int[] itemSpeed;
    /**
     * Bit 1 selects the X shape (when clear the item is a filled box), and the bits from 3 up hold
     * the colour index into itemColors.
     */
    byte[] itemKind;
    /**
     * Current mode 2 rule. If bit 0 is set, the item's shape must match bit 1; if bit 2 is set,
     * its colour must match bits 3 and up. A new rule is redrawn until it differs from the
     * previous one.
     */
    private byte requiredKind;
    /**
     * Updates between rule changes: 600 at level 0, 500 otherwise. timeLeft starts at six times
     * this value, so six rules are asked.
     */
    private int spawnInterval;
    /**
     * Updates until the next spawn of an item (mode 2), a sprite (mode 5) or a drop (mode 3). In
     * mode 0 it instead times the line reveal in paint.
     */
    private int spawnCountdown;
    /**
     * 1 while the rule hint box is shown and play waits for confirm or key 5; 0 while items fall.
     */
    private int hintPhase;
    /**
     * Mode 1 success counter. It is set to 10 on a correct bell and decremented in paint, and
     * while it is above zero the character sways faster and sideways.
     */
    private int flashTimer;
    /**
     * Catch animation counter set to 6. paint uses it to choose the mode 2 pose, and during
     * transitions update runs it down to -1.
     */
    private byte hitTimer;
    /**
     * Drives the shake-then-blink animation in drawSprite. -1 means off, 50 starts it, and each
     * drawSprite call decrements it.
     */
    private byte wobbleTimer;
    /**
     * Effect image step. It is set to 4 and decremented in paint down to -1, and drawSprite picks
     * the visible part of the effect image from it.
     */
    private byte shake;
    /**
     * Three packed colours for mode 2 items, indexed by the colour bits of itemKind and
     * requiredKind.
     */
    int[] itemColors;

    /**
     * Updates until the next idle effect. While playing, it restarts shake at 4 when it runs out
     * and reloads with 40 plus nextInt(50).
     */
    private int idleCountdown;

    // Mode 5 properties
    boolean[] laneOccupied;
    /**
     * Hit animation countdown for each hole. -1 means not hit; a hit sets it to 50, and paint
     * steps it back to -1, which frees the hole.
     */
    byte[] laneTimer;
    /**
     * Zero while a sprite moves. Once the sprite tops out, it counts up on each update until the
     * rest limit sends the sprite down.
     */
    byte[] laneState;
    /**
     * Sprite height above the bottom of its hole, in pixels. Reaching 0 frees the hole, and only
     * above laneHeight / 5 can the sprite be hit.
     */
    int[] laneOffset;
    /**
     * Pixels per update: 8 or 12 while rising, 0 while resting, -4 or -12 while sinking.
     */
    byte[] laneVelocity;
    /**
     * Left edge of each of the 9 holes, filled by layout as a 3x3 grid indexed row * 3 + column.
     */
    int[] laneX;
    /**
     * Top of each hole's drawn area. A sprite is drawn upward from laneY + laneHeight by its
     * laneOffset.
     */
    int[] laneY;
    /**
     * Pixel width of the player image, used to centre a sprite in its hole.
     */
    private int spriteWidth;
    /**
     * A rising sprite stops at laneHeight + spriteHalfHeight / 2.
     */
    private int spriteHalfHeight;
    private int laneTop;
    private int laneWidth;
    private int laneHeight;
    /**
     * Set by a key press on an empty hole or on a sprite that is too low. The next update handles
     * it while lanePhase is 0.
     */
    private boolean laneMissed;
    /**
     * 0 means normal spawning. 1 waits until all holes are clear after a miss. 2 and up count the
     * steps of the column pop-up run, which goes back to 0 once every hole is empty.
     */
    private int lanePhase;

    // Mode 1 properties
    private int sideX;
    /**
     * Bell column width: width * 20 / 128, which is 37 px on a 240 px screen.
     */
    private int sideWidth;
    /**
     * Number of bells: 6 or 10 by level, cut by a quarter on screens 160 px high or less.
     */
    private byte bellCount;
    /**
     * The digit the player must press for each bell. Values may repeat between bells.
     */
    int[] sideValues;
    /**
     * Pixel height of each bell, which is also the number of sideTimer steps the bell stays
     * active.
     */
    int[] sideHeights;
    /**
     * 0 waiting, 3 active and not yet answered, 4 active and answered right, 1 finished right, 2
     * finished wrong.
     */
    byte[] sideStates;
    /**
     * Index of the bell being played; reaching bellCount ends the game.
     */
    private byte activeSide;
    /**
     * Progress through the active bell, one step every second update. The bell ends once this
     * exceeds its height.
     */
    private int sideTimer;
    /**
     * Colour of waiting bells and of the unplayed part of the active bell.
     */
    private int sideColor;
    /**
     * Fill colour for a bell answered right, and for the played part of an answered active bell.
     */
    private int okColor;
    /**
     * Fill colour for a bell that ended unanswered or wrong, and for the played part of an
     * unanswered active bell.
     */
    private int badColor;
    private int lineColor;
    /**
     * Speech bubble sheet for mode 1. paint cuts it by clipping into tiles a quarter of its
     * height.
     */
    Image bellImage;

    // Mode 0 properties
    private byte pairCount;
    /**
     * Ten packed 0xRRGGBB colours. init shuffles them, and pair i uses pairColors[i] for both of
     * its boxes and its line.
     */
    private int[] pairColors = { (0xff << 16), (0xc0 << 8), 0xff,
            (0xff << 8) + 0xff, (0xff << 16) + 0xff, (0xff << 16) +
                    (0xff << 8), (0xff << 16) +
                    (0x80 << 8), (0x80 << 16) +
                    0xc0, (0x80 << 16) + (0x80 << 8) +
                    0x80, (0xff << 16) + (0xff << 8)
                    + 0xff };

    /**
     * Pair box size in pixels, set to 8 by layout.
     */
    private int pairWidth;
    private int pairHeight;

    /**
     * Left box x, kept within the left half of the screen.
     */
    short[] pairLeft;
    /**
     * Left box y, on one of ten evenly spaced rows; each row is used exactly once.
     */
    short[] pairTop;
    /**
     * Right box x, in the right half of the screen with room left for the digit label.
     */
    short[] pairRight;
    /**
     * Right box y, on one of the same ten rows; each row is used exactly once by the right boxes.
     */
    short[] pairBottom;
    /**
     * True once the pair's digit was pressed while that pair was selected.
     */
    boolean[] pairMatched;

    /**
     * Index of the outlined left box whose digit must be pressed; -1 after a win or a timeout.
     */
    private byte selectedPair;
    /**
     * Pair whose connecting line is being animated, or -1 when none. Input is ignored until it
     * goes back to -1.
     */
    private byte revealedPair;
    /**
     * Frames of the grey penalty flash left. paint counts it down and skips the normal drawing
     * while it is above zero.
     */
    private byte penaltyState;


    // Mode 3 properties
    private int dodgerX;
    /**
     * Player top in 1/256 pixels. At rest, the upper half of the image ends at the bottom edge of
     * the screen.
     */
    private int dodgerY;
    /**
     * Player image width in 1/256 pixels.
     */
    private int playerSpanX;
    /**
     * Half the player image height in 1/256 pixels. The hit box and the rest height use only this
     * upper half.
     */
    private int playerSpanY;
    /**
     * Drop width in 1/256 pixels, taken from the drop image, or 10 px when the image is missing.
     */
    private int targetSpanX;
    private int targetSpanY;
    /**
     * Drop left edge in 1/256 pixels; -1000000 marks a free slot.
     */
    int[] dropX;
    /**
     * Drop top in 1/256 pixels, recomputed from the arc on each update.
     */
    private int[] dropY;
    /**
     * Angle passed to sine for the arc. It advances 5 per update, and past 180 a new arc starts at
     * 0.
     */
    int[] dropAngle;
    /**
     * Horizontal drop speed in 1/256 pixels per update.
     */
    int[] dropVelocity;
    /**
     * Arc height in tenths of the space above the drop's base: 1 plus nextInt(10).
     */
    byte[] dropScale;
    /**
     * Base drop speed in whole pixels, scaled by the screen width against 240 px.
     */
    private byte dropSpeed;
    /**
     * 1/256 pixels per update, changed in steps of 192 (0.75 px).
     */
    private int dodgerVelocity;
    /**
     * Sine angle of the current jump, from 0 to 180 in steps of 8.
     */
    private int jumpPhase;
    private boolean jumping;
    /**
     * 2 drops at level 0, 3 otherwise.
     */
    private byte dropCount;

    /**
     * Maps a digit 0..9 to the matching keyN flag of game; any other code gives false. Each term
     * is a non-short-circuit boolean &, so keyCode == n decides which flag counts; for example
     * keyCode 5 returns game.key5.
     */
    private boolean isKeyHeld(int keyCode) {
        return game.key0 & keyCode == 0
                | game.key1 & keyCode == 1
                | game.key2 & keyCode == 2
                | game.key3 & keyCode == 3
                | game.key4 & keyCode == 4
                | game.key5 & keyCode == 5
                | game.key6 & keyCode == 6
                | game.key7 & keyCode == 7
                | game.key8 & keyCode == 8
                | game.key9 & keyCode == 9;
    }

    /**
     * Recomputes each mode's geometry from the current screen size. init calls it once and update
     * calls it at the start of every step, so a change in game.width or game.height is picked up.
     * In mode 2 it also advances the sway phase.
     */
    private void layout() {
        // Example with a 208 px screen, a 40 px frame image and playerH 96: ((208 - 40) << 2) -
        // (96 >> 4) * 13 + 24 = 672 - 78 + 24 = 618 quarter pixels, about 154 px, before the sway
        // is added.
        if (mode == 2) {
            // player y in 1/4 pixel units
            playerY = ((game.height -
                    frameImage.getHeight()) << 2)
                    - ((playerH >> 4) * 13)
                    + 24;
            // add sine sway
            swayOffset =
                    AdManager.sine(animPhase) >> 4;
            playerY += swayOffset;
            // increment animation phase
            if (state == 0) {
                // The phase only moves while playing, so the player stops swaying during
                // transitions.
                animPhase += 4;
            }
        }
        if (mode == 5) {
            laneTop = hudHeight + (hudHeight >> 1);
            // Example with width 240: width / 3 = 80, gap = 80 >> 4 = 5 and laneWidth = 80 - 10 =
            // 70. The columns start at x = 5, 85 and 165, each 70 px wide with 10 px between them.
            int gap =
                    (game.width / 3)
                            >> 4;
            // The height below laneTop, keeping half a HUD free at the bottom, is split into six
            // equal bands: three spacer bands and three hole bands. Example with height 320 and
            // hudHeight 15: laneTop = 22 and (320 - 22 - 7) / 6 - 1 = 47, so the holes start at y
            // = 69, 163 and 257.
            int spaceY = ((game.height - laneTop - (hudHeight >> 1))
                            / 6)
                    - 1;
            laneWidth =
                    (game.width / 3) - (gap << 1);
            laneHeight = spaceY;
            // Index i maps to column i % 3 and row i / 3, so the keys 1..9 that update tests for
            // hole i + 1 follow the grid row by row.
            for (byte i = 0; i < 9; ++i) {
                laneX[i] = gap + ((laneWidth + (gap << 1)) * (i % 3)); // x position
                                                                       // of the
                                                                       // lane
                laneY[i] = laneTop
                        + spaceY
                        + ((laneHeight + spaceY)
                                * (i / 3)); // y position
            }
        }
        if (mode == 1) {
            // Example: a 240 px screen gives 240 * 20 / 128 = 37 px.
            sideWidth = game.width * 20 / 128;
        }
        if (mode == 0) {
            pairHeight = 8;
            pairWidth = pairHeight;
        }
    }

    /**
     * Only stores the owner and fixes the palette. init must run before update or paint, because
     * they read arrays and images that only init creates.
     */
    public MiniGame(AdManager game) {
        this.game = game;
        bgColor = 0x306050;
        fillColor = 0xf8a808;
        frameColor = 0xf88808;
        borderColor = 0xf4ffaa;
        laneColor = bgColor;
        sideColor = 0xbbbbbb;
        okColor = 0xff << 8;
        badColor = 0xff << 16;
        lineColor = 0x444444;
    }

    // checks
    // whether
    // mode
    // number is
    // valid
    public static final boolean isValidMode(
            int mode) {
        // Accepts exactly 0, 1, 2, 3 and 5. The values 4 and 6 and every other value, negatives
        // included, return false, so init rejects them.
        if (mode == 0) {
            return true;
        }
        if (mode == 1) {
            return true;
        }
        if (mode == 2) {
            return true;
        }
        if (mode == 3) {
            return true;
        }
        if (mode == 4) {
            return false;
        }
        if (mode == 5) {
            return true;
        }
        if (mode == 6) {
            return false;
        }
        return false;
    }

    // initializes
    // mini-game
    // resources
    public final boolean init(int mode, int level) {
        // A rejected mode returns before any field is touched, so a failed init leaves the
        // previous mode's data in place.
        if (!isValidMode(mode)) {
            return false;
        }
        // set
        // current
        // mode
        this.mode = mode;

        // load
        // player
        // images
        if (mode != 0) {
            // Mode 0 loads none of these three images and never draws a sprite. Modes 2, 3 and 5
            // read playerImage sizes directly, so it must load for them.
            playerImage = game.loadImage("FH");
            frameImage = game.loadImage("FB");
            effectImage = game.loadImage("FE");
        }

        // The digit strip holds 13 cells stacked vertically. drawDigit uses cells 0 to 10, with 10
        // the slash; without the strip, digits are drawn as text and sized by "W" and the font
        // height.
        digitImage = game.loadImage("D");

        if (digitImage == null) { // font digits
            digitWidth = game.textWidth("W", 0, false);
            digitHeight = game.fontHeight;
        } else {// image digits
            digitWidth = digitImage.getWidth();
            digitHeight = digitImage.getHeight() / 13;
        }

        // start in
        // playing
        // state
        state = 0;

        // Clearing penaltyState matters because paint skips the normal drawing while it is above
        // zero.
        penaltyState = 0;

        spawnCountdown = 0;

        // no player
        // animation
        shake = 0;
        // Starts with no shake effect and no wobble; the first paint moves shake from 0 to -1.
        wobbleTimer = -1;
        hitTimer = 0;

        flashTimer = -1;

        // The first idle effect fires 40 plus nextInt(50) updates into play.
        idleCountdown = 40 + game.nextInt(50);

        // reset
        // animation
        // phase
        animPhase = 0;

        if (mode == 6) {
            // nothing to set up
        } else if (mode == 2) { // catch mode
            // The index 0..2 forms the colour part of itemKind and requiredKind, and game.text(36
            // + index) names it in the hint.
            itemColors = new int[3];
            itemColors[0] = 0xffff00;
            itemColors[1] = 0xff0000;
            itemColors[2] = 0x0000ff;

            // frames
            // between
            // patterns
            spawnInterval = level == 0 ? 20 * 30
                    : 50 * 10;
            // total
            // time
            // is
            // 6
            // patterns
            timeLeft = spawnInterval * 6;
            // Example: level 0 gives 600 * 6 = 3600 updates. The first update sees 3600 % 600 == 0
            // and asks the first rule straight away.
            totalTime = timeLeft;

            // Catches needed: 12 at level 0, 22 otherwise.
            targetCount = level == 0 ? 12 : 22;

            hits = 0;
            hintPhase = 0;

            hudHeight = digitHeight + 3;

            // Sizes are kept in quarter pixels like the positions, except playerH, which is image
            // height << 1 and only feeds layout.
            playerW = playerImage.getWidth() << 2;
            playerH = playerImage.getHeight() << 1;

            // Example: itemW 24 quarter pixels is 6 px. The catch test trims 4 (1 px) from its
            // right and bottom edges.
            itemW = 6 << 2;
            itemH = 6 << 2;

            // layout reads playerH and frameImage, so it must follow the size setup; it also fills
            // playerY and swayOffset for the first paint.
            layout();

            // player
            // starting
            // position
            // (right)
            playerX = ((game.width << 2)
                    - playerW) - (2 << 2);
            // With the start x just set, a 240 px screen and a 30 px image give (960 - 120) - 8 =
            // 832 quarter pixels, i.e. 208 px, leaving 2 px on the right.
            playerVelocity = 0;

            itemSlots = 9;

            // The slots start with itemX 0, but the first update asks a rule and marks every slot
            // free before any spawn.
            itemX = new int[itemSlots];
            itemY = new int[itemSlots];
            itemSpeed = new int[itemSlots];
            itemKind = new byte[itemSlots];
        } else if (mode == 4) {
        } else if (mode == 5) {
            // whack-a-mole
            // mode
            targetCount = level == 0 ? 12 : 28;
            hits = 0;
            // time
            // limit
            timeLeft = level == 0 ? 70 * 20 : 90 * 20;
            // Time limit is 1400 updates at level 0 and 1800 otherwise, for targets of 12 and 28
            // hits.
            totalTime = timeLeft;
            laneX = new int[9]; // lane position (x,y)
            laneY = new int[9];
            laneState = new byte[9]; // rest counter while
                                     // fully up
            laneTimer = new byte[9]; // hit delay
                                     // timer
            laneOccupied =
                    new boolean[9]; // track occupied
                                    // lanes
            laneOffset = new int[9]; // vertical offset
                                     // of sprites
            laneVelocity =
                    new byte[9]; // sprite
                                 // movement
                                 // velocity
            hudHeight = digitHeight + 3;

            // layout fills laneX, laneY and the hole sizes, so it needs the arrays above and
            // hudHeight.
            layout();

            for (byte i = 0; i < 9; ++i) {
                laneState[i] = 0;
                // -1 in laneTimer is the not-hit marker that both update and paint test.
                laneTimer[i] = -1;
                laneOccupied[i] = false;
            }

            lanePhase = 0;
            laneMissed = false;

            // store sprite
            // dimensions
            spriteWidth = playerImage.getWidth();
            // A sprite stops rising at laneHeight plus half of this value, i.e. a quarter of the
            // image above the hole height.
            spriteHalfHeight =
                    playerImage.getHeight() >> 1;
        } else if (mode == 1) {
            // bell
            // mode
            bellImage = game.loadImage("B");
            // 6 or 10 bells. A screen 160 px high or less drops a quarter of them, so 10 becomes 8
            // and 6 becomes 5.
            bellCount = (byte) (level == 0 ? 6 : 10);
            if (game.height <= 160) {
                bellCount -= bellCount >> 2; // reduce
                                             // if
                                             // small
                                             // screen
            }
            // Half the bells plus two must be answered: 4 of 5, 5 of 6, 6 of 8, 7 of 10.
            targetCount = (bellCount >> 1) + 2;
            sideTimer = 0;
            sideValues = new int[bellCount];
            sideHeights = new int[bellCount];
            sideStates = new byte[bellCount];
            hudHeight = digitHeight + 3;

            // Here layout only sets sideWidth.
            layout();

            sideX = 10;

            // remaining
            // height
            // after
            // top/bottom
            // bars
            int left =
                    game.height - (hudHeight << 1);

            // minus the
            // gaps between
            // bells
            left -= bellCount - 1 << 1;

            System.out.println("left: " + left);

            int minh = digitHeight;
            for (byte i = 0; i < bellCount; ++i) {
                sideHeights[i] = minh;
            }

            // Example: height 208 and digitHeight 12 (hudHeight 15) with 6 bells give left = 208 -
            // 30 - 10 = 168. After each bell gets its 12 px minimum, 168 - 72 = 96 px remain to
            // spread.
            left -= bellCount * minh;

            System.out.println(
                    "left without minH: " + left);

            // randomize
            // bell
            // heights
            for (byte i = 0; i < bellCount - 1;
                    ++i) {
                // Each bell except the last takes up to nextInt(left >> 1) extra pixels, bounded
                // by half of what remains. The loop stops once nothing remains.
                sideHeights[i] +=
                        game.nextInt(left >> 1);
                left -= sideHeights[i] - minh;
                if (left <= 0) {
                    break;
                }
            }
            // Whatever remains goes to the last bell, so the stacked bells fill the computed
            // height.
            if (left > 0) {
                // give the rest
                // to the last
                // bell
                sideHeights[bellCount - 1] += left;
            }
            // shuffle
            // bell
            // heights
            for (byte k = 0; k < 10; ++k) {
                // Ten random swaps mix the heights so the last bell is not always the one that got
                // the leftover.
                int first = game.nextInt(bellCount);
                int second = game.nextInt(bellCount);
                int t = sideHeights[first];
                sideHeights[first] = sideHeights[second];
                sideHeights[second] = t;
            }

            // generate
            // values
            for (byte i = 0; i < bellCount; ++i) {
                sideValues[i] =
                        game.nextInt(10); // value
                                          // range:
                                          // [0--9]
                sideStates[i] = 0;
            }
            // In mode 1 timeLeft counts up from 0 and only paces sideTimer.
            timeLeft = 0;
            hits = 0;
            activeSide = 0;
            return true;
        } else if (mode == 0) {
            // pair-line
            // mode
            pairCount = 10;

            pairLeft = new short[pairCount];
            pairTop = new short[pairCount];
            pairRight = new short[pairCount];
            pairBottom = new short[pairCount];
            pairMatched = new boolean[pairCount];

            hudHeight = digitHeight + 3;

            // layout must run first, because the x ranges below use pairWidth.
            layout();

            // Marks which of the rows 0..9 a side has taken. pairCount equals the ten rows, so
            // each side ends up using every row once, and a free row always remains for the retry
            // loop to find.
            boolean[] used = new boolean[10];
            // arrange
            // pairs
            for (byte i = 0; i < pairCount; ++i) {

                // Example on a 240 px screen: nextInt gives 4, and 4 * (120 - 8 - 5) / 10 + 5 =
                // 47. Left boxes therefore stay between x = 5 and the middle.
                pairLeft[i] = (short) (game.nextInt(10)
                        * ((game.width >> 1)
                                - pairWidth
                                - 5)
                        / 10 + 5);

                do {
                    pairTop[i] = (short) (game.nextInt(
                            10));
                } while (used[pairTop[i]]);
                used[pairTop[i]] = true;

                // Turns the row index into a y. Example with height 208 and hudHeight 15: 18 + 190
                // * row / 10, so row 3 lies at y = 75.
                pairTop[i] =
                        (short) ((hudHeight + 3)
                                + ((game.height
                                        - hudHeight - 3)
                                        * pairTop[i])
                                        / 10);

            }
            // Clears the marks so the right boxes pick their rows independently of the left ones.
            for (byte i = 0; i < pairCount; ++i) {
                used[i] = false;
            }
            for (byte i = 0; i < pairCount; ++i) {
                // Right boxes start at the middle, and subtracting digitWidth leaves room for the
                // label drawn after each box. Example with width 240, digitWidth 10 and nextInt 4:
                // 120 + 4 * 102 / 10 = 160.
                pairRight[i] =
                        (short) ((game.width >> 1)
                                + (game.nextInt(10)
                                        * ((game.width >> 1)
                                                - pairWidth
                                                - digitWidth))
                                        / 10);

                do {
                    pairBottom[i] =
                            (short) (game.nextInt(10));
                } while (used[pairBottom[i]]);
                used[pairBottom[i]] = true;

                pairBottom[i] =
                        (short) ((hudHeight + 3)
                                + ((game.height
                                        - hudHeight - 3)
                                        * pairBottom[i])
                                        / 10);

            }
            selectedPair =
                    (byte) game.nextInt(pairCount);
            revealedPair = -1;
            // 1400 updates at level 0, 1100 otherwise.
            totalTime = level == 0 ? 70 * 20 : 55 * 20;
            timeLeft = totalTime;
            byte t = 0;

            // Shuffles the colours so a pair's colour does not follow its index.
            for (byte i = 0; i < 10; ++i) {
                t = (byte) game.nextInt(10);
                byte k = (byte) game.nextInt(10);
                int oldColor = pairColors[t];
                pairColors[t] = pairColors[k];
                pairColors[k] = oldColor;
            }

        } else if (mode == 3) { // dodge
                                // mode
            targetImage = game.loadImage("R");
            dropCount = (byte) (level == 0 ? 2 : 3);
            // The speed is 3 or 7 px per update on a 240 px screen, scaled by width in 8-bit fixed
            // point. Width 176 at level 1 gives (7 * 45056 / 240) >> 8 = 1314 >> 8 = 5.
            dropSpeed = (byte)
                    (((level == 0 ? 3 : 7)
                            * (game.width << 8) / 240)
                            >> 8);
            dropX = new int[dropCount];
            dropY = new int[dropCount];
            dropVelocity = new int[dropCount];
            dropAngle = new int[dropCount];
            dropScale = new byte[dropCount];
            hudHeight = digitHeight + 3;

            // Sizes in 1/256 pixels, to match dodgerX, dodgerY and the drop coordinates.
            playerSpanX =
                    playerImage.getWidth() << 8;
            playerSpanY =
                    playerImage.getHeight() << 7; // upper
                                                  // half
                                                  // only
            if (targetImage != null) {
                targetSpanX =
                        targetImage.getWidth() << 8;
                targetSpanY =
                        targetImage.getHeight() << 8;
            } else {
                targetSpanX = 10 << 8;
                targetSpanY = 10 << 8;
            }

            // Marks every drop slot free; update spawns into the first free one.
            for (byte i = 0; i < dropCount; ++i) {
                dropX[i] = -1000000;
            }
            // Starts at the right edge: (width - 1) px minus the image width.
            dodgerX =
                    -playerSpanX
                            + ((game.width - 1) << 8);
            dodgerY = -playerSpanY
                    + (game.height << 8); // touch
                                          // bottom
            if (level == 0) {
                // Survive 1500 updates at level 0, 4000 otherwise.
                timeLeft = 30 * 50;
            } else {
                timeLeft = 80 * 50;
            }
            totalTime = timeLeft;
            jumpPhase = 0;
            dodgerVelocity = 0;
            jumping = false;

        }
        return true;
    }

    // mini-game
    // update loop
    public final boolean update() {
        // Advances one step: runs layout, counts down a win or loss transition, fires the idle
        // effect, then applies the active mode's rules. It returns false on some steps that end or
        // pause play: a finished transition, a mode 2 win, loss, new rule or hint confirmation, a
        // mode 0 key press, or a mode 1 answer on an active bell. Otherwise it returns true,
        // including when mode 3 or 5 ends.
        byte i;

        // layout runs first, so the mode 2 sway and the mode 5 grid follow the current screen size
        // before anything moves.
        layout();
        // A transition still runs the mode code below, so mode 2 can step its catch animation.
        // When stateTimer drops below zero, the state becomes final and the step ends.
        if (state == 1) { // win
                          // transition
            if (--stateTimer < 0) {
                state = 2; // won
                return false;
            }
        } else if (state == 3) { // loss
                                 // transition
            if (--stateTimer < 0) {
                state = 4; // lost
                return false;
            }
        }

        // idle
        // effect
        if (state == 0 && --idleCountdown < 0) {
            // Restarting shake at 4 replays the effect image on the sprite. The countdown is only
            // decremented while playing, because of the short-circuit &&.
            shake = 4;
            idleCountdown = 40 + game.nextInt(50);
        }

        // Mode 2 updates
        if (mode == 2) {
            // Win is tested before time at the start of a step, so a target reached on the last
            // catch still wins.
            if (state == 0) {
                // check if hit
                // target
                // count
                if (hits >= targetCount) {
                    // win
                    state = 1;
                    stateTimer = 30;
                    return false;
                }
                if (hintPhase == 0) {
                    // out of time
                    if (timeLeft <= 0) {
                        state = 3;
                        stateTimer = 15;
                        return false;
                    }
                    if (timeLeft % spawnInterval == 0) { // time
                                                         // for
                                                         // a
                                                         // new
                                                         // pattern
                        byte lastReq = requiredKind;
                        // Retries until the new rule differs from the last one, so two patterns in
                        // a row never ask the same thing.
                        do {
                            requiredKind = 0;
                            int shapeRoll, colorRoll;
                            // 50%
                            // chance
                            // for
                            // a shape
                            // requirement
                            shapeRoll = game.nextInt(100);
                            if (shapeRoll < 50) {
                                // Shape rule: bit 0 is set, plus bit 1 for the X shape; with bit 1
                                // clear the box is required.
                                requiredKind =
                                        (byte) (1 + ((game.nextInt(100) < 50
                                                ? 1
                                                : 0) << 1));
                                // A colour is added to a shape rule only when this second roll is
                                // below 50.
                                colorRoll = game.nextInt(100);
                            } else {
                                // -1 forces the colour branch below.
                                colorRoll = -1;
                            }

                            // color
                            // requirement,
                            // always when no
                            // shape is required
                            if (colorRoll < 50) {
                                // colorRoll is -1 when no shape was asked, so a colour is then always
                                // required and requiredKind is never 0. Example: 1 + 2 + 4 + (2 <<
                                // 3) = 23 asks for the X shape in colour 2.
                                requiredKind +=
                                        (byte) (4 + (game.nextInt(3)
                                                << 3));
                            }
                        } while (requiredKind == lastReq);
                        // hintPhase 1 pauses to show the rule. timeLeft stays a multiple of
                        // spawnInterval until confirm subtracts one.
                        hintPhase = 1;
                        // reset
                        // items
                        for (i = 0; i < itemSlots;
                                ++i) {
                            // Clearing every slot starts each pattern with no items falling.
                            itemX[i] = -1000;
                        }
                        return false;
                    }
                    // timeLeft and spawnCountdown only run while no hint is shown.
                    timeLeft--;
                    spawnCountdown--;
                    if (spawnCountdown < 0) {
                        // find free
                        // slot
                        int allTaken = 1;
                        // The loop stops at the first slot holding -1000. If every slot is taken,
                        // allTaken stays 1 and nothing spawns.
                        for (i = 0; i < itemSlots
                                && (allTaken &= itemX[i] != -1000 ? 1
                                        : 0) != 0; ++i) {
                        }
                        // spawn
                        // new
                        // item
                        if (allTaken == 0) {
                            // Keeps one item width clear on the left, draws within the width minus
                            // three item widths, then converts to quarter pixels. Example with
                            // width 240: nextInt(222) giving 100 yields (100 + 6) << 2 = 424, so x
                            // = 106 px.
                            itemX[i] = ((game.nextInt(
                                    game.width
                                            - ((itemW >> 2)
                                                    * 3)))
                                    + (itemW
                                            >> 2))
                                    << 2;
                            itemY[i] = -itemH;
                            itemSpeed[i] =
                                    4
                                            + game.nextInt(
                                                    7);
                            // shape
                            // bit
                            int shapeID =
                                    game.nextInt(100)
                                            < 50 ? 2
                                                    : 0;
                            // color
                            // ID 0--2
                            // in the
                            // upper bits
                            itemKind[i] = (byte) (
                                    (game.nextInt(3)
                                            << 3) +
                                            shapeID);
                        }
                        // The next item comes in 9 plus nextInt(15) updates; the timer reloads
                        // even when every slot was full.
                        spawnCountdown =
                                9 + game.nextInt(15);
                    }

                    // player
                    // hit box
                    // in 1/4
                    // pixel units
                    int playerLeft = 20 + playerX;
                    // The catch zone lies 5 to 20 px from the player's left edge and 18 to 22 px
                    // below its top, whatever the image size.
                    int playerRight = 80 + playerX;
                    int playerTop = 72 + playerY;
                    int playerBottom = 88 + playerY;
                    // end records a wrong catch. The loss is applied inside the loop right after
                    // that slot, so later slots do not move on that step.
                    boolean end = false;
                    // checks
                    // overlaps
                    // between
                    // items and
                    // player
                    for (i = 0; i < itemSlots;
                            ++i) {
                        if (itemX[i] != -1000) {
                            int itemRight =
                                    itemX[i]
                                            + itemW
                                            - 4;
                            int itemBottom =
                                    itemY[i]
                                            + itemH
                                            - 4;
                            // Only the item's bottom-left or bottom-right corner counts, and it
                            // must lie inside the catch zone.
                            if ((itemX[i] >= playerLeft
                                    && itemX[i] <= playerRight
                                    && itemBottom >= playerTop
                                    && itemBottom <= playerBottom)
                                    || (itemRight >= playerLeft
                                            && itemRight <= playerRight
                                            && itemBottom >= playerTop
                                            && itemBottom <= playerBottom)) {
                                // caught
                                boolean passed =
                                        true;

                                // check
                                // shape
                                if ((requiredKind & 1)
                                        == 1 && (requiredKind & 2)
                                                != (itemKind[i] & 2)) {
                                    passed =
                                            false;
                                }
                                // check
                                // color
                                if ((requiredKind & 4)
                                        != 0 && (requiredKind
                                                >> 3) != (itemKind[i]
                                                        >> 3)) {
                                    passed =
                                            false;
                                }
                                // Example: rule 23 (X shape, colour 2) accepts itemKind 18, i.e.
                                // (2 << 3) + 2. It rejects 16, the colour-2 box, because bit 1
                                // differs.
                                if (passed) {
                                    hits++;
                                } else {
                                    // wrong
                                    // item
                                    // loses
                                    // the game
                                    end = true;
                                }
                                // Right and wrong catches both start the six-step catch pose.
                                hitTimer = 6;
                                // remove
                                // item
                                itemX[i] = -1000;
                            }
                        }
                        // A wrong catch starts an 80-step loss transition; the mode 2 state 3
                        // branch then starts the wobble once hitTimer reaches zero.
                        if (end) {
                            state = 3;
                            stateTimer = 80;
                            return false;
                        }
                        // Caught items were set to -1000 above, so they skip the move.
                        if (itemX[i] != -1000) {
                            // move
                            // item
                            // downward
                            itemY[i] +=
                                    itemSpeed[i];
                            // check
                            // if
                            // offscreen
                            if ((itemY[i] >> 2) > game.height) {
                                itemX[i] = -1000;
                            }
                        }
                    }

                    // handle hit
                    // animation
                    // timer
                    if (hitTimer != 0) {
                        // Runs from 6 down to 0, one per playing step.
                        hitTimer--;
                    }

                    // handle
                    // movement
                    boolean isMoving = false;
                    // left key
                    // acceleration
                    if (game.leftKey | game.key4) {
                        playerVelocity -= 2;
                        isMoving = true;
                    }
                    // right key
                    // acceleration
                    if (game.rightKey | game.key6) {
                        playerVelocity += 2;
                        isMoving = true;
                    }
                    // deceleration
                    // if keys
                    // released
                    if (playerVelocity != 0
                            && !isMoving) {
                        // Releasing the keys brakes by 2 per step; for example, 10 takes five
                        // steps to reach 0.
                        playerVelocity +=
                                playerVelocity > 0 ? -2
                                        : 2;
                    }
                    // player
                    // position
                    // update
                    playerX += playerVelocity;

                    // check
                    // bounds
                    if (playerX < 0) {
                        // Hitting the wall faster than 16 quarter pixels (4 px) per step shakes
                        // the player. The bounce reverses and halves the speed, so -20 becomes 10.
                        if (playerVelocity > 16
                                || playerVelocity < -16) {
                            shake = 4;
                        }
                        playerX = 0;
                        playerVelocity =
                                -(playerVelocity >> 1);
                    }
                    // Same rule at the right edge, clamping so the player's right side meets
                    // (width << 2).
                    if (playerX + playerW > (game.width << 2)) {
                        if (playerVelocity > 16
                                || playerVelocity < -16) {
                            shake = 4;
                        }
                        playerX = (game.width << 2)
                                - playerW;
                        playerVelocity =
                                -(playerVelocity >> 1);
                    }
                    // Odd speeds left by halving settle here; for example, -5 brakes to -3, then
                    // -1, then 0.
                    if (playerVelocity < 2
                            && playerVelocity > -2) {
                        playerVelocity = 0;
                    }
                } else if (hintPhase == 1) {
                    // hint
                    // shown,
                    // wait for
                    // confirmation
                    if (game.confirmKey |
                            game.key5) {
                        // Subtracting one moves timeLeft off the multiple of spawnInterval;
                        // without it, the next step would start a new rule again at once.
                        hintPhase = 0;
                        timeLeft--;
                        return false;
                    }
                }
            } else if (state == 3) { // lose
                                     // transition
                if (--hitTimer == 0) {
                    // When the catch pose ends during a loss, wobbleTimer 50 starts the shake and
                    // blink in drawSprite.
                    wobbleTimer = 50;
                    hitTimer = -1;
                }
            } else if (state == 1) { // win
                                     // transition
                if (--hitTimer == 0) {
                    hitTimer = -1;
                }
            }
        }

        // Handle Mode 5 updates
        if (mode == 5 && state == 0) {
            // Time runs only while playing, and the game ends once it drops below zero.
            timeLeft--;
            // update each
            // lane
            for (i = 0; i < 9; ++i) {
                // Sprites that were hit (laneTimer not -1) are frozen here; paint runs their
                // animation and frees the hole.
                if (laneTimer[i] == -1
                        & laneOccupied[i]) {
                    // move
                    // sprite
                    // according
                    // to
                    // velocity
                    laneOffset[i] += laneVelocity[i];

                    // rest for
                    // a moment
                    // when
                    // fully
                    // up
                    if (laneState[i] > 0) {
                        // Rest limit: 35 steps normally, 5 during the runs after a miss.
                        int k = 35;
                        if (lanePhase >= 1) { // shorten
                                              // resting
                                              // time
                            k = 5;
                        }
                        if (++laneState[i] > k) {
                            laneState[i] = 0;
                            laneVelocity[i] =
                                    (byte) (lanePhase < 1
                                            ? -4
                                            : -12); // move
                                                    // down
                        }
                    }

                    // stop when fully up
                    if (laneOffset[i] >= (laneHeight
                            + (spriteHalfHeight >> 1))) {
                        // Clamping 3 px below the stop height keeps this block from firing again
                        // while the sprite rests, so laneState only starts counting once.
                        laneOffset[i] =
                                (laneHeight
                                        + (spriteHalfHeight
                                                >> 1))
                                        - 3;
                        laneVelocity[i] = 0;
                        laneState[i]++;
                    }
                    // Reaching the bottom frees the hole for a new spawn.
                    if (laneOffset[i] <= 0) {
                        laneOccupied[i] = false;
                    }
                }
            }
            if (lanePhase == 0) {
                if (!laneMissed) {
                    // countdown
                    // for spawn
                    // timing
                    spawnCountdown--;
                    if (spawnCountdown < 0) {
                        // spawn on random empty
                        // lane
                        boolean isFull = true;
                        for (i = 0; i < 9; ++i) {
                            isFull &= laneOccupied[i];
                        }
                        if (!isFull) {
                            // Random retries until an empty hole comes up; the isFull check above
                            // ensures one exists.
                            do {
                                i = (byte) game.nextInt(9);
                            } while (laneOccupied[i]); // find
                                                       // empty
                                                       // lane
                            laneOccupied[i] =
                                    true; // mark lane as
                                          // occupied
                            laneOffset[i] =
                                    0; // start sprite at
                                       // bottom
                            laneVelocity[i] =
                                    8; // set upward
                                       // velocity
                            spawnCountdown =
                                    game.nextInt(50) + 10; // reset
                                                           // spawn timer
                        }
                    }
                    // Key i + 1 maps to hole i. A key for an empty hole, or for a sprite at or
                    // below laneHeight / 5, is a miss; with laneHeight 47 the sprite must be more
                    // than 9 px up.
                    for (i = 0; i < 9; ++i) {
                        if (!isKeyHeld(i + 1)) {
                            continue;
                        }
                        if (laneOccupied[i]) {
                            if (laneOffset[i] > (laneHeight
                                    / 5)) { // check
                                            // hit
                                            // zone
                                if (laneTimer[i] == -1) {
                                    laneState[i] = 0;
                                    laneTimer[i] = 50; // set delay
                                    // Reaching the target wins at once with an 80-step transition,
                                    // but the remaining keys of this step are still read.
                                    if (++hits >= targetCount) {
                                        state = 1;
                                        stateTimer = 80;
                                    }
                                }
                            } // end of hit check
                            else {
                                laneMissed = true;
                            }

                        } // end of
                          // occupied
                          // check
                        else {
                            laneMissed = true;
                        }
                    } // end of
                      // lane
                      // loop
                } // end of
                  // miss
                  // check
                else {
                    // send all remaining sprites down
                    for (int k = 0; k < 9; ++k) {
                        // Rising and resting sprites are turned downward at speed 4, while sprites
                        // already sinking keep their speed.
                        if (laneOccupied[k]
                                & laneTimer[k] == -1
                                && laneVelocity[k] >= 0) {
                            laneVelocity[k] = -4;
                            laneState[k] = 0;
                        }
                    }

                    // lanePhase 1 stops spawning and key checks until every hole clears.
                    lanePhase++;
                    // for penalty
                    // animation
                    penaltyState = 4;
                    if (--hits < 0) {
                        hits = 0;
                    }
                    laneMissed = false;
                }
            } else if (lanePhase == 1) {
                // wait until all lanes
                // are clear
                int k = 1;
                // k stays 1 only if no hole is occupied and no hit animation is still running.
                for (i = 0; i < 9; ++i) {
                    k = k & (!laneOccupied[i] ? 1 : 0)
                            & (laneTimer[i] == -1 ? 1
                                    : 0);
                }
                if (k != 0) {
                    lanePhase++;
                }
            } else { // column by column
                     // pop-up sequence
                if (lanePhase == 2) {
                    // first column
                    for (i = 0; i < 9; i += 3) {
                        // The columns pop up six steps apart (phases 2, 8 and 14) at speed 12, and
                        // they rest only 5 steps because lanePhase is at least 1.
                        laneOccupied[i] = true;
                        laneOffset[i] = 0;
                        laneVelocity[i] = 12;
                    }
                }
                if (lanePhase == 8) {
                    // second column
                    for (i = 1; i < 9; i += 3) {
                        laneOccupied[i] = true;
                        laneOffset[i] = 0;
                        laneVelocity[i] = 12;
                    }
                }
                if (lanePhase == 14) {
                    // third column
                    for (i = 2; i < 9; i += 3) {
                        laneOccupied[i] = true;
                        laneOffset[i] = 0;
                        laneVelocity[i] = 12;
                    }
                }
                // back to normal
                // when all lanes
                // are empty
                int k = 1;
                for (i = 0; i < 9; ++i) {
                    k &= !laneOccupied[i] ? 1 : 0;
                }
                // The phase counts every step and goes back to 0 on the first step that finds
                // every hole empty.
                lanePhase++;
                if (k != 0) {
                    lanePhase = 0;
                }
            }

            // At time out, the hit count alone decides the result.
            if (timeLeft < 0) {
                state = hits < targetCount ? 3 : 1; // timeout
                stateTimer = 30;
            }
        } else if (mode == 1 && state == 0) {
            // count time
            timeLeft++;
            boolean endTest = false;
            // the first key
            if (sideStates[0] == 0) {
                // The first bell waits with no time limit for its own digit, and other keys are
                // ignored here. Once it is answered, its timer runs on the following steps.
                if (isKeyHeld(sideValues[0])) {
                    sideStates[0] = 4;
                    activeSide = 0;
                    ++hits;
                    // timer
                    // for
                    // success
                    // animation
                    flashTimer = 10;
                }
            } else {
                // Keys are read only until the active bell is answered; a bell in state 4 just
                // runs out its timer.
                if (sideStates[
                        activeSide] != 4) {
                    byte result = 0;
                    // check the
                    // number keys,
                    // a wrong key
                    // ends the scan
                    for (i = 0; i < 10; ++i) {
                        // A held right digit sets 1, but any held wrong digit sets -1 even when
                        // the right one is held too.
                        if (isKeyHeld(i) == false) {
                            continue;
                        }
                        if (i == sideValues[
                                activeSide]) {
                            result = 1;
                        } else {
                            result = -1;
                            break;
                        }
                    }
                    if (result == 1) {
                        sideStates[activeSide] = 4; // success
                        hits++;
                        // timer
                        // for
                        // success
                        // animation
                        flashTimer = 10;
                        endTest = true;
                    } else if (result == -1) {
                        // fail:
                        // end the
                        // bell at
                        // once
                        sideTimer =
                                sideHeights[activeSide]
                                        + 1;
                        endTest = true;
                    }
                }
                // timeLeft counts steps, so sideTimer grows every second step.
                if (timeLeft % 2 == 0) {
                    sideTimer++;
                }
                // A wrong key has already pushed sideTimer past the height, so the bell closes on
                // this same step as failed. Otherwise a 40 px bell needs sideTimer 41, about 82
                // steps.
                if (sideTimer > sideHeights[
                        activeSide]) {
                    sideStates[activeSide] =
                            sideStates[activeSide] == 4
                                    ? (byte) 1 : (byte) 2;
                    sideTimer = 0;
                    // After the last bell, the hit count alone decides the result.
                    if (++activeSide == bellCount) {
                        if (hits >= targetCount) {
                            state = 1; // success end
                            stateTimer = 30;
                        } else {
                            state = 3; // failed
                            stateTimer = 30;
                        }
                    } else { // next bell
                        // The next bell becomes active (3), with sideTimer already reset to 0.
                        sideStates[activeSide] = 3; // set
                                                    // active
                    }
                }
            }
            // Returns true unless a key answered the active bell on this step.
            if (endTest == false) {
                return true;
            }
            return false;
        } else if (mode == 0 && state == 0) {
            // handle time
            timeLeft--;
            // Running out of time hides the selection outline and starts a 30-step loss; the rest
            // of this step still runs.
            if (timeLeft < 0) {
                selectedPair = -1; // turn off
                                          // selection
                state = 3;
                stateTimer = 30;
            }

            // waiting
            // for a
            // selection
            if (penaltyState == 0
                    && revealedPair == -1) {
                // Only the lowest held digit is handled, and the step returns right after it.
                for (i = 0; i < 10; ++i) {
                    if (isKeyHeld(i) == false) {
                        continue;
                    }
                    if (i == selectedPair) {
                        // pairMatched is indexed by the digit, which equals selectedPair here.
                        pairMatched[i] = true;
                        // all
                        // pairs
                        // matched?
                        boolean matched = true;

                        for (byte k = 0; k < pairCount; k++) {
                            matched &= pairMatched[k];
                        }
                        if (matched) {
                            // win all
                            // pairs
                            state = 1;
                            stateTimer = 30;
                            selectedPair =
                                    -1;
                        } else {
                            // find
                            // next
                            // target
                            // pair
                            do {
                                // Redraws until an unmatched pair comes up; one exists because the
                                // all-matched case was handled above.
                                selectedPair =
                                        (byte) game
                                                .nextInt(pairCount);
                            } while (pairMatched[
                                    selectedPair]);
                        }
                        // The matched line now animates while paint counts spawnCountdown from 15
                        // to 0, and input waits for that.
                        revealedPair = i;
                        spawnCountdown = 15;
                    } else {
                        // wrong
                        // pair:
                        // flash
                        // and time
                        // penalty
                        penaltyState = 4;
                        // A wrong digit costs 40 steps of time and starts the grey flash; no key
                        // is read until the flash ends.
                        timeLeft -= 40;
                    }
                    return false;
                }
            } // end of
              // selection
            else if (penaltyState == 1) {
                // reshuffle the
                // unmatched pairs
                // after a penalty
                byte[] unmatched =
                        new byte[pairCount];
                byte unmatchedCount = 0;
                for (i = 0; i < pairCount; ++i) {
                    if (!pairMatched[i]) {
                        unmatched[unmatchedCount] = i;
                        unmatchedCount++;
                    }
                }
                // With fewer than two unmatched pairs there is nothing to shuffle, so the step
                // returns early.
                if (unmatchedCount < 2) {
                    return true;
                }
                // Runs on every step that finds penaltyState at 1. It picks a new target and swaps
                // colours, left x, right x, left rows and right rows only among unmatched pairs,
                // so matched lines keep their places and each digit label stays with its index.
                selectedPair =
                        unmatched[
                                game.nextInt(
                                        unmatchedCount)];
                byte t, k;
                int oldColor;
                // Ten rounds, each with an independent random swap per attribute, so a pair's left
                // x and its left row can move to different partners.
                for (i = 0; i < 10; ++i) {
                    t = unmatched[
                            game.nextInt(
                                    unmatchedCount)];
                    k = unmatched[
                            game.nextInt(
                                    unmatchedCount)];
                    oldColor = pairColors[t];
                    pairColors[t] =
                            pairColors[k];
                    pairColors[k] = oldColor;

                    t = unmatched[
                            game.nextInt(
                                    unmatchedCount)];
                    k = unmatched[
                            game.nextInt(
                                    unmatchedCount)];
                    short oldPlace = pairLeft[t];
                    pairLeft[t] = pairLeft[k];
                    pairLeft[k] = oldPlace;

                    t = unmatched[
                            game.nextInt(
                                    unmatchedCount)];
                    k = unmatched[
                            game.nextInt(
                                    unmatchedCount)];
                    oldPlace = pairRight[t];
                    pairRight[t] =
                            pairRight[k];
                    pairRight[k] = oldPlace;

                    t = unmatched[
                            game.nextInt(
                                    unmatchedCount)];
                    k = unmatched[
                            game.nextInt(
                                    unmatchedCount)];
                    oldPlace = pairTop[t];
                    pairTop[t] = pairTop[k];
                    pairTop[k] = oldPlace;

                    t = unmatched[
                            game.nextInt(
                                    unmatchedCount)];
                    k = unmatched[
                            game.nextInt(
                                    unmatchedCount)];
                    oldPlace = pairBottom[t];
                    pairBottom[t] =
                            pairBottom[k];
                    pairBottom[k] = oldPlace;
                }
            }
        } else if (mode == 3 && state == 0) {

            // update time
            timeLeft--;
            // Screen width in 1/256 pixels. Drops past it are removed, and the player is held
            // inside it.
            int maxX = game.width << 8;

            // drop spawn
            spawnCountdown--;
            if (spawnCountdown < 0) {
                // find free slot
                int allTaken = 1;
                // This finds the first slot holding -1000000. If none is free, allTaken stays 1.
                for (i = 0; i < dropCount; ++i) {
                    if ((allTaken &= dropX[i] != -1000000
                            ? 1 : 0) == 0) {
                        break;
                    }
                }
                // Example: dropSpeed 3 with nextInt returning 0 gives (0 + 3) << 7 = 384, i.e. 1.5
                // px per step; the shift applies after the addition.
                if (allTaken == 0) {
                    dropVelocity[i] =
                            game.nextInt(dropSpeed >> 1) +
                                    dropSpeed
                                            << 7;
                    // A new drop starts near the 90 peak of its arc rather than at the bottom.
                    dropAngle[i] = 85;
                    dropScale[i] =
                            (byte) (1 + game.nextInt(10));
                    // start left
                    // of the screen
                    dropX[i] = (-targetSpanX);
                }
                // The next drop comes in 100 plus nextInt(77) steps; the timer reloads even when
                // no slot was free.
                spawnCountdown = (100 + game.nextInt(77));
            }

            // player hit box,
            // smaller than the image
            int playerL = dodgerX;
            // Hit box: the image width minus 6 px on the right, and the upper half of the image
            // minus 4 px at the bottom.
            int playerR =
                    (dodgerX + playerSpanX) -
                            (6 << 8);
            int playerT = dodgerY;
            int playerB =
                    (dodgerY + playerSpanY) -
                            (4 << 8);

            for (i = 0; i < dropCount; ++i) {
                if (dropX[i] == -1000000) {
                    continue;
                }

                // A hit needs at least one of the drop's four corners inside the player's box.
                int dropL = dropX[i];
                int dropR = dropL + targetSpanX;
                int dropT = dropY[i];
                int dropB =
                        dropT + targetSpanY;

                // checks overlaps between
                // drops and player
                if (((dropL >= playerL
                        && dropL <= playerR
                        && dropT >= playerT
                        && dropT <= playerB))
                        || ((dropR >= playerL
                                && dropR <= playerR
                                && dropT >= playerT
                                && dropT <= playerB))
                        || ((dropL >= playerL
                                && dropL <= playerR
                                && dropB >= playerT
                                && dropB <= playerB))
                        || ((dropR >= playerL
                                && dropR <= playerR
                                && dropB >= playerT
                                && dropB <= playerB))) {
                    // hit
                    dropX[i] = -1000000;
                    // A hit removes the drop, starts the wobble and an 80-step loss; later drops
                    // are still tested.
                    wobbleTimer = 50;
                    state = 3;
                    stateTimer = 80;
                }

            }// check each
             // drop for
             // collision

            // drop update
            for (i = 0; i < dropCount; ++i) {
                if (dropX[i] == -1000000) {
                    continue;
                }

                // Past 180, the arc restarts from the bottom of the screen.
                if (dropAngle[i] > 180) {

                    // start a new arc
                    dropY[i] = ((game.height + 1)
                            - (targetSpanY
                                    >> 8)) << 8;
                    dropAngle[i] = 0;
                }
                dropX[i] += dropVelocity[i];
                // The drop's base (screen bottom minus the drop height) is lifted by sine * reach
                // >> 8, where reach is dropScale tenths of the space between the HUD and that
                // base. Example with height 208, hudHeight 15, a 10 px drop and scale 5: reach =
                // (192 - 10) * 5 / 10 = 91.
                dropY[i] = ((game.height
                        - (targetSpanY >> 8))
                        - (AdManager.sine(
                                dropAngle[i]) *
                                ((((game.height
                                        - 1
                                        - hudHeight) -
                                        (targetSpanY
                                                >> 8)) *
                                        dropScale[i])
                                        / 10)
                                        >> 8))
                        << 8;// arc
                dropAngle[i] += 5;

                // drop off screen horizontal
                if (dropX[i] > maxX) {
                    dropX[i] = (-1000000);
                }

            }// drop update

            // player update
            boolean isMoving = false;
            if (game.leftKey | game.key4
                    | game.key1) {
                // 192 is 0.75 px per step. Acceleration and braking use the same step, so a
                // released player stops in as many steps as it took to speed up.
                dodgerVelocity -= 192;
                isMoving = true;
            }
            if (game.rightKey | game.key6
                    | game.key3) {
                dodgerVelocity += 192;
                isMoving = true;
            }
            // deceleration
            if (dodgerVelocity != 0 && !isMoving) {
                // if
                // keys
                // released
                dodgerVelocity =
                        dodgerVelocity > 0
                                ? dodgerVelocity - 192 :
                                dodgerVelocity +
                                        192;
            }
            // After a wall bounce halves the speed, values under 192 are rounded to zero.
            if (dodgerVelocity < 192
                    && dodgerVelocity > -192) {
                dodgerVelocity = 0;
            }
            // Player position
            // update
            dodgerX += dodgerVelocity;
            // check bounds
            if (dodgerX < 0) {
                // Shakes on walls hit faster than 4 px (1024) per step, which takes six steps of
                // acceleration to reach.
                if (dodgerVelocity > 4 << 8
                        || dodgerVelocity <
                                -(4 << 8)) {
                    shake = 4;
                }
                dodgerX = 0;
                dodgerVelocity =
                        -(dodgerVelocity >> 1);
            }
            if (dodgerX + playerSpanX > maxX) {
                if (dodgerVelocity > 4 << 8
                        || dodgerVelocity <
                                -(4 << 8)) {
                    shake = 4;
                }
                dodgerX = maxX - playerSpanX;
                dodgerVelocity =
                        -(dodgerVelocity >> 1);
            }

            // The jump keys include the move keys 1 and 3, so those keys jump and move at the same
            // time.
            if ((game.fireKey | game.key1
                    | game.key3 | game.key2) && !jumping) {
                jumping = true;
            }
            if (jumping) {
                // Each jump step rebuilds y from the resting height, so the arc does not build up
                // over steps.
                dodgerY = (-playerSpanY + (game.height << 8)); // touch
                                                               // bottom
                if (jumpPhase >= 180) {
                    // After 23 raised steps (phases 0 to 176) the jump ends and the bob restarts
                    // at phase 0; on this step y stays at the resting height set above.
                    jumping = false;
                    jumpPhase = 0;
                    animPhase = 0;
                } else {
                    dodgerY -=
                            (AdManager.sine(
                                    jumpPhase) *
                            (game.height >> 1)); // 0..180
                                                 // degrees
                    jumpPhase += 8;
                }
            } else {
                // The sine term is added to dodgerY on each step rather than to a fixed base.
                dodgerY += AdManager.sine(animPhase) >> 2;
                animPhase += 4;
            }

            // survived the time
            if (timeLeft < 0) {
                // Surviving until timeLeft drops below zero wins.
                state = 1;
                stateTimer = 30;
            }
        }

        return true;
    }

    // draws digit
    // at given
    // position
    private void drawDigit(Graphics g, int digit,
            int x, int y) {
        // Draws digit 0..9, or 10 for a slash, at x, y. Example with the strip and digitHeight 12:
        // digit 7 clips a 12 px cell at y + 1 and draws the strip 84 px higher, so only cell 7
        // shows. The clip stays set afterwards.
        if (digitImage == null) {
            // draw with
            // font (all
            // digits +
            // '/'
            // sign)
            game.drawText(g,
                    digit == 10 ? "/"
                            : digit + "",
                    x, y,
                    0, 16, 0,
                    0);
        } else {
            // Cells are nudged 1 px down, the slash 1 px right and the 1 digit 2 px right.
            y++;
            if (digit == 10) { // '/'
                               // character
                x++;
            } else if (digit == 1) { // digit
                                     // '1'
                x += 2;
            }
            g.setClip(x, y, digitWidth,
                    digitHeight);
            g.drawImage(digitImage, x, y
                    - (digitHeight * digit),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    // draws
    // heads-up-display (HUD)
    private void drawHud(Graphics g) {
        // Every mode except 1 shows a time bar; mode 1 has no totalTime and gets only the counter.
        if (mode != 1) {
            g.setColor(bgColor);
            // background bar
            g.fillRect(0, 0, game.width,
                    hudHeight);
            // time
            // progress bar
            int width = (game.width
                    * timeLeft)
                    / totalTime;
            // Example: width 240 with timeLeft 700 of 1400 gives a 120 px bar. Mode 6 uses half
            // the HUD height.
            int height = mode == 6 ? hudHeight >> 1
                    : hudHeight - 1;
            g.setColor(fillColor);
            g.fillRect(0, 0, width, height);
            // border in two colors
            width--;
            height--;
            g.setColor(frameColor);
            g.drawRect(0, 0, width, height);
            // The second outline is clipped to width by height, which cuts off its right and
            // bottom edges. borderColor therefore shows only on the top and left, while frameColor
            // stays on the other two.
            g.setClip(0, 0, width, height);
            g.setColor(borderColor);
            g.drawRect(0, 0, width, height);

        }
        // Modes 1, 2 and 5 also draw "hits/target" centred in the HUD; mode 1 fills the bar first,
        // since it skipped the block above.
        if (mode == 2 || mode == 1 || mode == 5) {
            if (mode == 1) {
                g.setColor(bgColor);
                g.fillRect(0, 0, game.width,
                        hudHeight);
            }
            // x position
            int x, y;
            int length = 3; // for "hits / target"
            if (hits > 9) {
                length += 1;
            }
            if (targetCount > 9) {
                length += 1;
            }

            // Example: hits 7 and target 12 give length 4, so on a 240 px screen with 10 px digits
            // the text starts at x = 100.
            x = (game.width - length * digitWidth)
                    >> 1;
            y = 0;

            if (hits > 9) {
                drawDigit(g, hits / 10, x, y);
                x += digitWidth;
            }
            // n
            drawDigit(g, hits % 10, x, y);
            // / sign
            x += digitWidth;
            drawDigit(g, 10, x, y);
            // max
            x += digitWidth;
            if (targetCount > 9) {
                drawDigit(g, targetCount / 10, x,
                        y);
                x += digitWidth;
            }
            drawDigit(g, targetCount % 10, x, y);
        }
    }

    // draws the character
    // with the given pose row;
    // returns the x shift or
    // -100000 when hidden
    private int drawSprite(Graphics g, int x, int y,
            int dx, int pose, boolean showFrame,
            int frameDx, int frameDy,
            int maxClipY) {
        // Draws the top quarter of the player image, then the next quarter-height band taken from
        // quarter pose + 1 of the image, optionally the frame image below, and the effect image at
        // x + 5, y + 10. When maxClipY is not -1, everything is cut off at that y. Returns the x
        // shift used, or -100000 when the blink hides the sprite.
        boolean visible = true;
        // The wobble only advances while game.status is 50, once per drawSprite call.
        if (game.status == 50) {
            // wobble and blink while
            // wobble timer active
            if (wobbleTimer != -1) {
                wobbleTimer--;
                // Timeline from 50: steps 49..39 shake by 2 px, 38..11 by 5 px, 10..0 blink, and
                // -1 stops it.
                if (wobbleTimer > 38) {
                    // x
                    // oscillation
                    dx = ((wobbleTimer & 7) < 4)
                            ? -2 : 2;
                } else if (wobbleTimer > 10) {
                    dx = (wobbleTimer & 3) < 2
                            ? -5 : 5;
                } else if ((wobbleTimer & 3) < 2) {
                    // visibility
                    // flickering at end
                    visible = false;
                }
            }
        }
        if (!visible) {
            return -100000;
        }
        // In a loss transition, every mode except 2 forces pose 0.
        if (state == 3 && mode != 2) {
            pose = 0;
        }
        // The frame is placed before dx is added, so it does not shake with the sprite. Its y lies
        // (image height >> 5) * 13 below the sprite, plus frameDy.
        if (showFrame) {
            g.drawImage(frameImage,
                    (x - ((frameImage.getWidth()
                            - playerImage
                                    .getWidth())
                            >> 1))
                            + frameDx,
                    y
                            + ((playerImage
                                    .getHeight() >> 5)
                                    * 13) +
                            frameDy,
                    Graphics.LEFT | Graphics.TOP);
        }
        // draw
        // upper part
        x += dx;
        // Upper band: the top quarter of the image, shortened when maxClipY cuts into it.
        int clip2 =
                playerImage.getHeight() >> 2;
        if (maxClipY != -1
                && clip2 + y > maxClipY) {
            clip2 = maxClipY - y;
        }
        if (clip2 > 0) {
            g.setClip(x, y, playerImage.getWidth(),
                    clip2);
            g.drawImage(playerImage, x, y, Graphics.LEFT | Graphics.TOP);
            // draw
            // lower part
            // in the pose
            clip2 = playerImage.getHeight() >> 2;
            // Lower band: when maxClipY falls inside it, its height becomes maxClipY - y -
            // quarter, and a value of zero or less skips it.
            if (maxClipY != -1
                    && (clip2 << 1) + y > maxClipY) {
                clip2 = maxClipY - y - clip2;
            }
            if (clip2 > 0) {
                g.setClip(x, y
                        + (playerImage
                                .getHeight() >> 2),
                        playerImage.getWidth(),
                        clip2);
                g.drawImage(playerImage, x, y
                        - (pose
                                * (playerImage
                                        .getHeight()
                                        >> 2)),
                        Graphics.LEFT | Graphics.TOP);
            }
        }

        // effect animation
        // at position
        // (x+5,y+10)
        if (shake >= -1
                && effectImage != null) {
            // The clip shows half the effect image. Shake 4 or 3 shows the upper half and 2 or 1
            // the lower half; 0 or -1 moves the image a full height up, so none of it lands in the
            // clip.
            int effectX = x + 5;
            int effectY = y + 10;
            clip2 = effectImage.getHeight() >> 1;
            if (maxClipY != -1
                    && clip2 + effectY > maxClipY) {
                clip2 = maxClipY - effectY;
            }
            if (clip2 > 0) {
                g.setClip(effectX, effectY,
                        effectImage.getWidth(),
                        clip2);
                g.drawImage(effectImage, effectX,
                        effectY
                                - ((effectImage
                                        .getHeight()
                                        >> 1)
                                        * ((4
                                                - shake)
                                                >> 1)),
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        return dx;
    }

    // draws main
    // mini-game graphics
    public final void paint(Graphics g) {
        // Draws one frame for the current mode over the shared background. While game.status is 50
        // it also steps the penalty flash, flashTimer and shake, and through the drawing code
        // wobbleTimer, laneTimer and the mode 0 reveal, so these animations pause when the status
        // differs.
        byte i;

        g.setClip(0, 0, game.width, game.height);
        game.drawBackground(g, "");

        if (game.status == 50) {
            // A running penalty replaces the whole frame with a grey fill plus the HUD. Starting
            // from 4, the frames show grey 120, 120, 240 and 240 as penaltyState goes 3, 2, 1, 0.
            if (penaltyState > 0) {
                --penaltyState;
                // penalty flash
                int grey = 240 / (1
                        + (penaltyState >> 1));

                g.setColor((grey << 16) + (grey << 8)
                        + grey);
                g.fillRect(0, 0, game.width,
                        game.height);
                drawHud(g);
                return;
            }
            // countdown for success animation
            if (flashTimer >= 0) {
                flashTimer--;
            }
            // effect timer, once a frame however many sprites show it
            if (shake >= 0) {
                shake--;
            }
        }

        // catch mode
        if (mode == 2) {
            // pose after a catch
            int hitPose = 0;
            // Poses by hitTimer: 6 or 5 show pose 0, 4 or 3 pose 1, and 2 or 1 pose 2.
            if (game.status == 50 && hitTimer > 0) {
                if (hitTimer < 3) {
                    hitPose = 2;
                } else if (hitTimer < 5) {
                    hitPose = 1;
                }
            }

            // draw player
            // at bottom
            drawSprite(g, playerX >> 2, playerY >> 2,
                    0, hitPose, true,
                    playerVelocity >> 2,
                    -(swayOffset >> 2) / 3 + 4, -1);
            // draw items
            g.setClip(0, hudHeight, game.width,
                    game.height - hudHeight);
            for (i = 0; i < itemSlots; ++i) {
                if (itemX[i] == -1000) {
                    continue;
                }
                int x, y, w, h;
                x = itemX[i] >> 2;
                y = itemY[i] >> 2;
                w = itemW >> 2;
                h = itemH >> 2;

                // shape
                if ((itemKind[i] & 2) == 0) {
                    // box
                    g.setColor(
                            itemColors[itemKind[i]
                                    >> 3]);
                    g.fillRect(x, y, w, h);
                    // black border
                    g.setColor(0);
                    // Outline drawn 1 px outside the box.
                    g.drawRect(x - 1, y - 1, w + 1,
                            h + 1);
                } else {

                    // X shape
                    w--;
                    h--;
                    // black outline X
                    g.setColor(0);
                    // Each stroke of the X is two adjacent 1 px coloured lines over a black
                    // outline shifted 1 px outward, plus short caps at the four tips.
                    g.drawLine(x - 1, y, (x + w) - 2,
                            y + h);
                    g.drawLine(x + 2, y, (x + w) + 1,
                            y + h);
                    g.drawLine(x + 2, y + h,
                            (x + w) + 1, y);
                    g.drawLine(x - 1, y + h,
                            (x + w) - 2, y);
                    // short ends of the
                    // X shape (outline)
                    g.drawLine(x, y - 1, x + 1,
                            y - 1);
                    g.drawLine(x + w - 1, y - 1,
                            x + w, y - 1);
                    g.drawLine(x, y + h + 1, x + 1,
                            y + h + 1);
                    g.drawLine(x + w - 1, y + h + 1,
                            x + w, y + h + 1);
                    // color X shape
                    g.setColor(
                            itemColors[itemKind[i]
                                    >> 3]);
                    g.drawLine(x + 1, y, x + w, y + h);
                    g.drawLine(x, y, (x + w) - 1,
                            y + h);
                    g.drawLine(x + 1, y + h, x + w, y);
                    g.drawLine(x, y + h, (x + w) - 1,
                            y);
                }
            }

            // show hint between patterns
            if (hintPhase == 1) {
                String hintString;
                // The hint is built from game.text entries: 35 first, then 36..38 for the colour
                // index when bit 2 is set, then 39 for the box or 40 for the X when bit 0 is set.
                // Entry 34 goes on the second line.
                hintString = game.text(35);
                // color requirement
                if ((requiredKind & 4) != 0) {
                    hintString += " ";
                    switch (requiredKind >> 3) {
                    case 0: {
                        hintString += game.text(36);
                        break;
                    }
                    case 1: {
                        hintString += game.text(37);
                        break;
                    }
                    case 2: {
                        hintString += game.text(38);
                        break;
                    }
                    }
                }
                // shape requirement
                if ((requiredKind & 1) != 0) {
                    hintString += " " + game.text(((requiredKind & 2) == 0)
                            ? 39 : 40);
                }

                // a two-line
                // box
                g.setColor(bgColor);
                // The box is centred vertically and holds two lines of font height plus 10 px
                // each; the last drawText argument is the width left over beside the text.
                int y =
                        (game.height >> 1) - (10 + game.fontHeight);
                g.fillRect(2, y, game.width - 4,
                        (10 + game.fontHeight) << 1);
                y += 5;
                game.drawText(g, hintString, 0, y,
                        0, 12, 1,
                        game.width - game.textWidth(hintString, 0, false));
                y += (10 + game.fontHeight);
                hintString = game.text(34);
                game.drawText(g, hintString, 0, y,
                        0, 12, 1,
                        game.width - game.textWidth(hintString, 0, false));
            }
            // Resets the clip that the item loop narrowed to below the HUD before the HUD is
            // drawn.
            g.setClip(0, 0, game.width, game.height);
            drawHud(g);

        }

        // Mode 5
        if (mode == 5) {
            // draw the lanes
            g.setColor(laneColor);
            // Holes are drawn as every second pixel row, tapered in their top and bottom fifths.
            // Example with laneHeight 47: the fifth is 9, row 0 is inset 18 px on each side, and
            // row 40 is inset 2 * (-47 + 9 + 40) = 4 px.
            for (int y = 0; y < laneHeight; y += 2) {
                int xOffset = 0;
                if (y < laneHeight / 5) {
                    // narrow
                    // near
                    // top
                    // of lane
                    xOffset = 2 * (laneHeight / 5 - y);
                } else if (y > laneHeight - laneHeight / 5) {
                    // narrow
                    // near
                    // bottom
                    // of lane
                    xOffset = 2 * (-laneHeight + laneHeight / 5 + y);
                }
                for (i = 0; i < 9; ++i) {
                    g.fillRect(laneX[i] + xOffset, laneY[i] + y, laneWidth - (xOffset << 1),
                            1);
                }
            }
            // draw sprites in each lane
            for (i = 0; i < 9; ++i) {
                if (laneOccupied[i]) {
                    int k = 0;
                    boolean visible = true;
                    // hit effect
                    if (game.status == 50 && laneTimer[i] != -1) {
                        // The hit animation runs in paint over 50 frames: shaking by 2 px, then by
                        // 5 px, then blinking. Reaching -1 frees the hole.
                        --laneTimer[i];
                        if (laneTimer[i] == -1) {
                            laneOccupied[i] = false;
                            visible = false;
                        }
                        if (laneTimer[i] > 38) {
                            // x oscillation
                            k = ((laneTimer[i] & 7) < 4) ? -2 : 2;
                        } else if (laneTimer[i] > 10) {
                            k = ((laneTimer[i] & 3) < 2) ? -5 : 5;
                        } else if ((laneTimer[i] & 3) < 2) {
                            // visibility flickering
                            // at end
                            visible = false;
                        }
                    }
                    // keep sprite inside its lane
                    g.setClip(laneX[i], laneY[i] - laneHeight, laneWidth, (laneHeight << 1) - laneHeight / 5);
                    // The clip spans one hole height above the hole down to its lower taper, and
                    // maxClipY at that same bottom hides the sprite's lower part as it sinks. Pose
                    // 0 shows for a sprite that was hit, 1 in normal play and 2 during the runs
                    // after a miss.
                    if (visible) {
                        drawSprite(g, laneX[i] + (laneWidth - spriteWidth >> 1), laneY[i] + laneHeight - laneOffset[i], k,
                                laneTimer[i] != -1 ? 0 : lanePhase == 0 ? 1 : 2, true, 0, -(laneVelocity[i] / 3), laneY[i] + laneHeight - laneHeight / 5);
                    }

                }
            }
            g.setClip(0, 0, game.width, game.height);
            drawHud(g);

        }
        // Mode 1
        if (mode == 1) {
            // Bells are stacked from just below the HUD, last index first, each 2 px below the one
            // before.
            int y = hudHeight + (hudHeight >> 1);
            // x of the bell numbers
            int offsetX = sideX + sideWidth + 2;
            int offsetY = digitHeight;
            for (i = (byte) (bellCount - 1);; --i) {
                if (i < 0) {
                    break;
                }
                // oy centres the digit on the bell.
                int oy = y + (sideHeights[i] >> 1) - (offsetY >> 1);
                if (sideStates[i] == 3 || sideStates[i] == 4) {
                    int barX = 0;

                    // Example with digitHeight 12: the bar slides in while sideTimer is 0..2,
                    // slides out over the final steps, and rests at offsetX + 6 in between.
                    if (sideTimer < (offsetY >> 2)) {
                        // bar slides in
                        barX = -digitWidth
                                + (((digitWidth
                                        + offsetX)
                                        * sideTimer) /
                                        (offsetY
                                                >> 2));
                    } else if (sideTimer > sideHeights[i]
                            - (offsetY >> 2)) {
                        // bar slides out
                        barX = -digitWidth
                                + (((digitWidth
                                        + offsetX)
                                        * (sideHeights[i]
                                                - sideTimer)) /
                                        (offsetY
                                                >> 2));

                    } else {
                        barX = offsetX + 6;
                    }

                    // draw bar
                    int barY = oy + ((offsetY - 10) >> 1);
                    // Two outlined strips with a filled centre line form a double bar reaching
                    // from the left edge toward the active bell's digit.
                    g.setColor(0);
                    g.drawRect(-4, barY, barX + digitWidth + 3,
                            4);
                    g.drawRect(-7, barY + 5, barX + digitWidth + 3,
                            4);
                    g.setColor(0);
                    barY++;
                    g.drawRect(-3, barY, barX + digitWidth + 1,
                            2);
                    g.drawRect(-6, barY + 5, barX + digitWidth + 1,
                            2);
                    g.setColor(0xf8f800);
                    barY++;
                    g.fillRect(-2, barY, barX + digitWidth,
                            1);
                    g.fillRect(-5, barY + 5, barX + digitWidth,
                            1);

                    // remaining
                    // part of the bell
                    g.setColor(sideColor);
                    // The unplayed part on top shrinks as sideTimer grows. The played part below
                    // uses okColor once the bell is answered and badColor until then.
                    g.fillRect(sideX, y, sideWidth, sideHeights[i] - sideTimer);

                    // elapsed part
                    g.setColor(sideStates[i] == 3 ? badColor : okColor);
                    g.fillRect(sideX, y + sideHeights[i] - sideTimer, sideWidth, sideTimer);

                } else {
                    // waiting or
                    // finished bell
                    g.setColor(
                            sideStates[i] == 0 ? sideColor
                                    : sideStates[i] == 1
                                            ? okColor : badColor);
                    g.fillRect(sideX, y, sideWidth, sideHeights[i]);
                }

                // bell border
                g.setColor(lineColor);
                g.drawRect(sideX, y, sideWidth - 1, sideHeights[i] - 1);

                // draw bell value(number)
                drawDigit(g, sideValues[i], offsetX, oy);
                // drawDigit leaves a clip set, so it is reset before the next bell.
                g.setClip(0, 0, game.width, game.height);

                // next bell
                y += sideHeights[i] + 2;

            }

            // draw character on the right
            // side
            if (frameImage != null) {

                // The character sits at the bottom right: the frame ends 1 px from the right edge,
                // with the sprite centred over it.
                int spriteX = game.width - frameImage.getWidth() - 1 + ((frameImage.getWidth()
                        - playerImage.getWidth())
                        >> 1);
                int spriteY = (game.height - frameImage.getHeight());
                spriteY -= (playerImage.getHeight() >> 5) * 13;
                spriteY -= 4;

                // After a success (flashTimer above 0), the sway phase moves 36 per frame instead
                // of 4 and is shifted by 5 instead of 6, so the swing is twice as tall.
                int speedShift = 6, speedStep = 4;
                if (flashTimer > 0) {
                    // faster, taller swing
                    // after a success
                    speedShift = 5;
                    speedStep = 360 / 10;
                }
                if (game.status == 50) {
                    if (state == 0) {
                        animPhase += speedStep;
                    }
                    // add sine sway
                    swayOffset = AdManager.sine(animPhase) >> speedShift;
                    spriteY += swayOffset;
                }

                // speech bubble while a bell
                // is active or before the first key
                boolean ringing = false;
                // The bubble shows while a bell is active, or before the first key, and asks for
                // the active bell's digit. The activeSide check keeps the index inside the arrays
                // after the last bell.
                if (activeSide < bellCount
                        && (sideStates[activeSide] == 3
                                || sideStates[0] == 0)) {
                    ringing = true;
                    // bubble tile size
                    int tile = bellImage.getHeight() >> 2;
                    int dingWidth = game.textWidth(
                            "DING-DING!", 0, false);
                    int middleTiles = (dingWidth / tile) + 1; // number
                                               // of
                                               // middle
                                               // tiles
                    int y1, x1, x2;
                    x1 = game.width - ((2 + middleTiles) * tile) - 1;
                    y1 = spriteY - bellImage.getHeight();

                    // left edge
                    g.setClip(x1, y1, tile, tile << 1);
                    g.drawImage(bellImage, x1, y1,
                            Graphics.LEFT
                                    | Graphics.TOP);
                    g.setClip(x1, y1 + (tile << 1),
                            tile, tile << 1);
                    g.drawImage(bellImage, x1,
                            y1 + tile, Graphics.LEFT
                                    | Graphics.TOP);
                    // right edge
                    x2 = x1 + (1 + middleTiles) * tile;
                    g.setClip(x2, y1, tile, tile << 1);
                    g.drawImage(bellImage,
                            x2 - (tile << 1), y1,
                            Graphics.LEFT
                                    | Graphics.TOP);
                    g.setClip(x2, y1 + (tile << 1),
                            tile, tile << 1);
                    g.drawImage(bellImage,
                            x2 - (tile << 1),
                            y1 + tile, Graphics.LEFT
                                    | Graphics.TOP);
                    // middle tiles
                    int x = x2 - middleTiles * tile;
                    for (i = 0;; ++i) {
                        if (i >= middleTiles) {
                            break;
                        }
                        g.setClip(x + i * tile, y1,
                                tile, tile << 1);
                        g.drawImage(bellImage,
                                x + i * tile -
                                        tile,
                                y1,
                                Graphics.LEFT
                                        | Graphics.TOP);
                        g.setClip(x + i * tile,
                                y1 +
                                        (tile << 1),
                                tile, tile << 1);
                        g.drawImage(bellImage,
                                x + i * tile -
                                        tile,
                                y1 + tile,
                                Graphics.LEFT
                                        | Graphics.TOP);

                    }
                    // pointer towards the character
                    g.setClip(spriteX - tile,
                            y1 + (tile << 2), tile,
                            tile);
                    g.drawImage(bellImage, spriteX -
                            (tile << 1),
                            y1 + tile,
                            Graphics.LEFT
                                    | Graphics.TOP);

                    int ty = y1 + tile;
                    // DING-DING!
                    game.drawText(g, "DING-DING!", x,
                            ty + ((tile -
                                    game.fontHeight)
                                    >> 1),
                            0, 12, 1,
                            (middleTiles * tile) - dingWidth);
                    // number
                    // with
                    // "!"
                    game.drawText(g,
                            sideValues[activeSide]
                                    + "!",
                            x, ty + tile + ((tile -
                                    game.fontHeight)
                                    >> 1),
                            0, 12, 1,
                            (middleTiles * tile) - game.textWidth(
                                    sideValues[activeSide]
                                            + "!", 0, false));
                }

                g.setClip(0, 0, game.width, game.height);
                // During the success flash the sprite sways sideways in a triangle wave: phase 0
                // gives -6, 90 gives 0 and 179 gives 5, then it comes back down from 6.
                int swayDx = flashTimer > 0
                        ? ((animPhase % 360) < 180)
                                ? -6
                                        + (animPhase
                                                % 180) / 15
                                : 6
                                        - (animPhase
                                                % 180) / 15
                        : 0;
                // Pose 0 while the bubble is up, 1 otherwise.
                drawSprite(g, spriteX, spriteY, swayDx, ringing ? 0 : 1, true, 0, -(swayOffset >> 1) + 3,
                        -1);
            }

            g.setClip(0, 0, game.width, game.height);
            drawHud(g);
        }

        // Mode 0
        if (mode == 0) {
            // Lines are drawn first, so the boxes cover their ends.
            int x, y; // temporary variables

            // lines of matched
            // pairs first, underneath
            // the pair boxes
            for (i = 0; i < pairCount; ++i) {

                if (pairMatched[i]) {
                    // The newest match grows: the clip width is the gap between the boxes times
                    // (15 - spawnCountdown) / 10, and the line is grey that brightens while the
                    // countdown is above 1. Example: spawnCountdown 10 gives half the gap and grey
                    // 51.
                    if (revealedPair == i) {
                        // line growing
                        // towards the
                        // right box
                        g.setClip(pairLeft[i]
                                + pairWidth,
                                0, ((pairRight[i]
                                        - pairLeft[i]
                                        - pairWidth)
                                        * (15 - spawnCountdown)) / 10,
                                game.height);
                        if (spawnCountdown > 1) {
                            int shade = 255
                                    / (spawnCountdown >> 1);
                            g.setColor(shade + (shade << 8)
                                    + (shade << 16));
                        } else {
                            g.setColor(pairColors[i]);
                        }
                    } else {
                        g.setColor(pairColors[i]);
                    }
                    g.drawLine(
                            pairLeft[i] +
                                    pairWidth,
                            pairTop[i] +
                                    (pairHeight >> 1),
                            pairRight[i],
                            pairBottom[i] +
                                    (pairHeight
                                            >> 1));
                    if (revealedPair == i) {

                        // The reveal countdown only runs while game.status is 50; at 0, input
                        // resumes.
                        if (game.status == 50) {
                            spawnCountdown--;

                        }
                        if (spawnCountdown == 0) {
                            revealedPair = -1;
                        }
                        g.setClip(0, 0, game.width, game.height);
                    }
                }

            }

            for (i = 0; i < pairCount; ++i) {
                g.setColor(pairColors[i]);
                g.fillRect(pairLeft[i], pairTop[i],
                        pairWidth, pairHeight);
                g.fillRect(pairRight[i],
                        pairBottom[i], pairWidth,
                        pairHeight);
                g.setColor(0);
                g.drawRect(pairLeft[i], pairTop[i],
                        pairWidth - 1,
                        pairHeight - 1);
                g.drawRect(pairRight[i],
                        pairBottom[i], pairWidth - 1,
                        pairHeight - 1);
                // number only on
                // right side
                y = (pairHeight - digitHeight >> 1);
                x = pairRight[i] + pairWidth + 1;
                // The label is the pair index, which is the digit the player presses, centred on
                // the height of the right box.
                drawDigit(g, i, x, pairBottom[i]
                        + y);
                g.setClip(0, 0, game.width, game.height);

                // The selection outline blinks with timeLeft: of every 8 steps, 6 show the inner
                // outline and 3 of those also show the outer one.
                if (i == selectedPair
                        && revealedPair == -1) {
                    // blinking selection outline
                    int blink = (timeLeft % 8);
                    if (blink < (3 << 1)) {
                        g.setColor(0x404040);
                        g.drawRect(pairLeft[i] - 1,
                                pairTop[i] - 1,
                                pairWidth + 1,
                                pairHeight + 1);
                    }
                    if (blink < 3) {
                        g.setColor(0xffffff);
                        g.drawRect(pairLeft[i] - 2,
                                pairTop[i] - 2,
                                pairWidth + 3,
                                pairHeight + 3);
                    }
                }
            }
            drawHud(g);
        }

        // Mode 3: draw
        // character and
        // drops
        if (mode == 3) {
            // Mode 3 draws no frame image and uses pose 1 (pose 0 in a loss), converting the
            // fixed-point position to pixels.
            drawSprite(g, dodgerX >> 8, dodgerY >> 8, 0, 1, false, 0, 0, -1);
            g.setClip(0, 0, game.width, game.height);
            // Without the drop image, as init allows, no drop is drawn.
            for (i = 0; i < dropCount && targetImage != null; ++i) {
                // Free slots are drawn too, at x = -1000000 >> 8, far off screen.
                g.drawImage(targetImage, dropX[i]
                        >> 8, dropY[i] >> 8,
                        Graphics.LEFT | Graphics.TOP);

            }
            drawHud(g);
        }
    }
}
