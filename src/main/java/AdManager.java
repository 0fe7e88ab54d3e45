import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: it loads the resources, keeps the key states, draws text and plays the rounds,
 * each a race and then a mini-game.
 */
public class AdManager extends MainCanvas implements CommandListener {

    // The mini-game modes that the rounds play in turn.
    private static final int[] MINI_GAMES = { 0, 1, 2, 3, 5 };
    // Key state bits past the number keys 0-9.
    private static final int LEFT_BIT = 1 << 10, RIGHT_BIT = 1 << 11, CONFIRM_BIT = 1 << 12,
            FIRE_BIT = 1 << 13, ANY_BIT = 1 << 14;
    private static final int SELECT_KEY = -5;
    // Status while a race loads and while it runs.
    private static final int LOADING = 10, RACING = 20;
    // The pilots of the four cars; the player drives the first.
    private static final int[] CARS = { 0, 1, 2, 3 };
    private static final int LAPS = 3, RIVAL_SKILL = 96;

    // These hide Displayable's own package-private width and height.
    public int width;
    public int height;
    public int fontHeight;
    // 50 while a mini-game plays.
    public int status;
    public boolean key0, key1, key2, key3, key4, key5, key6, key7, key8, key9;
    public boolean leftKey, rightKey, confirmKey, fireKey, keyDown;

    private int keysHeld;
    // Keys pressed since the last tick, so a press released between two ticks is still seen.
    private int keysPressed;
    private final Random random = new Random();
    private String[] texts;
    final MiniGame miniGame;
    final RaceRenderer race;
    // The race's tune and the mini-games' tune.
    final MidiPlayer raceTune, miniGameTune;
    int round;

    public AdManager() {
        width = getWidth();
        height = getHeight();
        fontHeight = font(0, true).getHeight();
        VthResource table = openResource("TEXT");
        texts = new String[table.readShort()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = table.readString();
        }
        addCommand(new Command(text(0), Command.EXIT, 1));
        setCommandListener(this);
        miniGame = new MiniGame(this);
        race = new RaceRenderer(this);
        raceTune = new MidiPlayer(this, "TUNE1");
        miniGameTune = new MidiPlayer(this, "TUNE2");
        status = LOADING;
    }

    public void commandAction(Command c, Displayable d) {
        started = false;
        ((start) midlet).VSERV_BCI_orgApp_Start_001();
    }

    void startMiniGame() {
        miniGame.init(MINI_GAMES[round % MINI_GAMES.length], (round / MINI_GAMES.length) % 2);
        status = 50;
        miniGameTune.play(-1);
    }

    /** The tune pauses while the game is hidden. */
    protected synchronized void hideNotify() {
        if (currentMidi != null) {
            currentMidi.release();
        }
    }

    protected synchronized void showNotify() {
        // A tune that a new round started while hidden is already playing.
        if (currentMidi != null && currentMidi.player == null) {
            currentMidi.restart();
        }
    }

    /**
     * Round r races on track (r / 2) % 4, a time attack on odd rounds; its mini-game follows when
     * the race is finished or out of time.
     */
    protected void tick() {
        readKeys();
        if (status == LOADING) {
            int track = (round / 2) % 4;
            if (race.loadStep(false, track, false, LAPS, RIVAL_SKILL, 0, CARS.length, 0, CARS, track,
                    round % 2 == 1 ? 9 : 0, width, height)) {
                status = RACING;
                raceTune.play(-1);
            }
        } else if (status == RACING) {
            race.tick();
            int stage = race.getReadout(21, 0);
            if (stage == 3 || stage == 4) {
                race.release();
                startMiniGame();
            }
        } else if (status == 50) {
            miniGame.update();
            if (miniGame.state == 2 || miniGame.state == 4) {
                round++;
                status = LOADING;
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        if (status == RACING) {
            race.render(g);
        } else if (status == 50) {
            miniGame.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this) {
            keysHeld |= bits;
            keysPressed |= bits;
        }
    }

    protected void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this) {
            keysHeld &= ~bits;
        }
    }

    private int keyBits(int keyCode) {
        int bits = ANY_BIT;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bits |= 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == SELECT_KEY) {
            bits |= CONFIRM_BIT;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
        }
        if (action == LEFT) {
            bits |= LEFT_BIT;
        } else if (action == RIGHT) {
            bits |= RIGHT_BIT;
        } else if (action == FIRE) {
            bits |= FIRE_BIT;
        }
        return bits;
    }

    private synchronized void readKeys() {
        setKeys(keysHeld | keysPressed);
        keysPressed = 0;
    }

    public synchronized void clearKeys() {
        keysHeld = 0;
        keysPressed = 0;
        setKeys(0);
    }

    private void setKeys(int bits) {
        key0 = (bits & 1) != 0;
        key1 = (bits & 1 << 1) != 0;
        key2 = (bits & 1 << 2) != 0;
        key3 = (bits & 1 << 3) != 0;
        key4 = (bits & 1 << 4) != 0;
        key5 = (bits & 1 << 5) != 0;
        key6 = (bits & 1 << 6) != 0;
        key7 = (bits & 1 << 7) != 0;
        key8 = (bits & 1 << 8) != 0;
        key9 = (bits & 1 << 9) != 0;
        leftKey = (bits & LEFT_BIT) != 0;
        rightKey = (bits & RIGHT_BIT) != 0;
        confirmKey = (bits & CONFIRM_BIT) != 0;
        fireKey = (bits & FIRE_BIT) != 0;
        keyDown = (bits & ANY_BIT) != 0;
    }

    /** Reads /name.png; null when there is none. */
    public Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    /** Reads /name.vth. */
    public VthResource openResource(String name) {
        return new VthResource(name, 0, 0);
    }

    /** Reads /name.vth; null when there is none. */
    public VthResource findResource(String name) {
        try {
            return openResource(name);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    public String text(int index) {
        return texts[index];
    }

    public int nextInt(int bound) {
        return bound > 0 ? random.nextInt(bound) : 0;
    }

    /** The sine of a whole number of degrees, times 256. */
    public static int sine(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
    }

    public void drawBackground(Graphics g, String title) {
        g.setColor(0x102030);
        g.fillRect(0, 0, width, height);
    }

    /**
     * Font sizes below 8 are the small font; sizes with bit 4 set are drawn yellow, the others
     * white. Align 0 puts the text at x, 1 centres it in the space after x. The clip is left on the
     * whole screen.
     */
    public void drawText(Graphics g, String s, int x, int y, int fontStyle, int fontSize,
            int align, int space) {
        g.setClip(0, 0, width, height);
        g.setFont(font(fontStyle, fontSize < 8));
        g.setColor((fontSize & 4) != 0 ? 0xffff00 : 0xffffff);
        g.drawString(s, x + (align * space >> 1), y, Graphics.TOP | Graphics.LEFT);
    }

    public int textWidth(String s, int fontStyle, boolean small) {
        return font(fontStyle, small).stringWidth(s);
    }

    private static Font font(int style, boolean small) {
        return Font.getFont(Font.FACE_SYSTEM, Math.max(style, 0),
                small ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }
}
