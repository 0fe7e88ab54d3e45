/*
 * Loads the race's images in seven separate calls, advances a small race-stage machine once per
 * tick, and draws the road backdrop, the RaceModel scene and the heads-up display on top. loadStep
 * must return true before tick or render is used; it gathers sprites and hands them to
 * RaceModel.init, which later supplies every per-car value through getReadout. tick and render
 * share the flash counters: render notices a changed rank, gear or rpm and starts a counter, and
 * tick counts it down during stage 2. The stage value drives both the countdown timing in tick and
 * the scaled countdown frames drawn in render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceRenderer
{

    public AdManager canvas;

	private int viewWidth;
	private int viewHeight;



	public RaceModel raceModel;



	private int carCount;
	private int playerIndex;
	/**
	 * Id of each car in the race; ids 8 and up reuse the pilot graphics of id % 8.
	 */
	private int[] carIndices;
	private int totalCars;

	private Sprite powerupSprites;
	private Image roadTile;
	private Image ebarImage;
	private Image pupBorderImage;
	private Sprite[][] pilotSprites;
	private Image pilotPortrait;
	private Image digitFont;
	private int digitWidth;
	private int digitHeight;
	private boolean timerActive;
	public int minutes;
	public int seconds;
	public int centiseconds;
	private int lastGear;
	/**
	 * gearFlashTicks, rpmFlashTicks and rankFlashTicks are set by render when a readout changes
	 * and decremented by tick only in stage 2.
	 */
	private int gearFlashTicks;
	private int lastRpm;
	private int rpmFlashTicks;
	private boolean rpmRising;
	private int lastRank;
	private int rankFlashTicks;
	/**
	 * Ticks the powerup border stays out after the player loses a powerup; refreshed to 16 while
	 * one is held.
	 */
	private int borderHold;
	private boolean raceOver;
	/**
	 * Runs from 0 (border fully shown) to 8 (border fully above the screen and not drawn).
	 */
	private int borderSlide;
	private int colorScheme;
	private int gameMode;

	/**
	 * 0 waits for a key, 1 is the countdown, 2 is racing, 3 is time up and 4 is a finish; tick and
	 * render both branch on it.
	 */
	protected int stage;
	/**
	 * Ticks since the current stage began; reset on each stage change and also used as a blink
	 * clock.
	 */
	protected int stageTicks;
	private Sprite countdownSprites;
	/**
	 * While positive, render draws countdown frame 6 slightly enlarged; tick counts it down.
	 */
	protected int shakeTicks;
	/**
	 * Which of the seven loading steps the next loadStep call performs.
	 */
	private int initStep;



	private Image atgImage;



	private Sprite[] explosionSprites;

	private Sprite itemsSprites;


	private Image starsImage;
	private Image positionImage;

	private Sprite missileSprites;
	private Sprite brockSprites;
	private Sprite spikeSprites;

	public RaceRenderer(AdManager gameCanvas)
	{
		// A fresh RaceModel and countdown sprite are created here, but no images load until
		// loadStep runs.
		canvas = gameCanvas;
		raceModel = new RaceModel(canvas);
		countdownSprites = new Sprite(canvas);
        initStep = 0;
	}




	/**
	 * Call repeatedly until it returns true: each call performs step initStep (0 to 6), increments
	 * it, and on the seventh call resets it to 0 and returns true. With notLive set, all image
	 * loading is skipped and only the model setup and HUD state reset run.
	 */
	public boolean loadStep(boolean notLive,int track,boolean reverse,int laps,int skill,int startMode,int total,int player,int cars[],int scheme,int mode,int width,int height)
	{
		if(initStep == 0)
		{
			stage = 0;
			gameMode = mode;
			stageTicks = 0;
			shakeTicks = 0;
            viewWidth = width;
			viewHeight = height;
            playerIndex = player;
			carIndices = cars;
			colorScheme = scheme;
			carCount = carIndices.length;
			totalCars = total;
			if(!notLive)
			{
				explosionSprites = new Sprite[2];
				Image exp1Image = canvas.loadImage("EXP_1");
				Image exp2Image = canvas.loadImage("EXP_2");
				// If EXP_1 cannot be loaded, both explosion slots point at the same EXP_2 sprite,
				// so later code can index either slot.
				if(exp1Image == null)
				{
					explosionSprites[1] = new Sprite(canvas);
					explosionSprites[1].load("EXP_2", exp2Image);
					explosionSprites[0] = explosionSprites[1];
				} else
				{
					explosionSprites[0] = new Sprite(canvas);
					explosionSprites[1] = new Sprite(canvas);
					explosionSprites[0].load("EXP_1", exp1Image);
					explosionSprites[1].load("EXP_2", exp2Image);
				}
			}
		}
		if(initStep == 1 && !notLive) //load the first pilot frames
		{
			pilotSprites = new Sprite[carCount][4];
			for(int car = 0; car < carCount; car++)
			{
				int carId = carIndices[car];
				// Only ids below 8 load their own first frame here; the second loop needs these
				// loaded first so it can share them.
				if(carId < 8)
				{
					pilotSprites[car][0] = new Sprite(canvas);
					pilotSprites[car][0].load("P" + (carId + 1) + "_LOW1", canvas.loadImage("P" + (carId + 1) + "_LOW1"));
				}
			}
			//ids from 8 up share the frames of id % 8
			for(int car = 0; car < carCount; car++)
			{
				int carId = carIndices[car];
				if(carId >= 8)
				{
					int baseId = carId % 8;
					// Searches for a car in this race whose id equals the base id; if none is
					// found, slot 0 for this car is left as it was.
					for(int other = 0; other < carCount; other++)
					{
						if(carIndices[other] == baseId)
						{
							pilotSprites[car][0] = pilotSprites[other][0];
							break;
						}
					}

				}
			}

		}
		if(initStep == 2 && !notLive) //load the remaining pilot frames, reusing the previous one where missing
		{
			for(int car = 0; car < carCount; car++)
			{
				int frameCount = 4;
				int baseId = carIndices[car] % 8;
				// Frames 2 to 4 fill slots 1 to 3; a missing resource reuses the previous slot, so
				// every slot ends up with a sprite as long as slot 0 has one.
				for(int frame = 2; frame <= frameCount; frame++)
					if(canvas.findResource("P" + (baseId + 1) + "_LOW" + frame) == null)
					{
						pilotSprites[car][frame - 1] = pilotSprites[car][frame - 2];
					} else
					{
						pilotSprites[car][frame - 1] = new Sprite(canvas);
						pilotSprites[car][frame - 1].load("P" + (baseId + 1) + "_LOW" + frame, canvas.loadImage("P" + (baseId + 1) + "_LOW" + frame));
					}

			}

		}
		if(initStep == 3 && !notLive) //load pilot portrait
		{
			// The portrait uses the player's car id, so playerIndex must index carIndices.
			pilotPortrait = canvas.loadImage("PI0" + (carIndices[playerIndex] + 1));

			atgImage = canvas.loadImage("ATG");

		}
		if(initStep == 4 && !notLive) //load items
		{
			itemsSprites = new Sprite(canvas);
			itemsSprites.load("ITEMS", canvas.loadImage("ITEMS"));
            spikeSprites = new Sprite(canvas);
            spikeSprites.load("SPIKE", canvas.loadImage("SPIKE"));
            brockSprites = new Sprite(canvas);
			brockSprites.load("BROCK", canvas.loadImage("BROCK"));
            starsImage = canvas.loadImage("STARS");
			positionImage = canvas.loadImage("PPOS");
            missileSprites = new Sprite(canvas);
			missileSprites.load("HMISSLE", canvas.loadImage("HMISSLE"));

		}
		if(initStep == 5) //set up the race model
		{
            // Model setup runs even when notLive, receiving whatever sprites the earlier steps did
            // or did not load.
            raceModel.init(notLive,mode,colorScheme,track,reverse,viewWidth,viewHeight,laps,skill,startMode,playerIndex,carIndices,
					totalCars,
					itemsSprites,
					pilotSprites,
					
					starsImage,
					spikeSprites,
					explosionSprites,
					brockSprites,
					missileSprites,
					positionImage,
					atgImage
					);

		}
		if(initStep == 6) //load rest and let's go
		{
			if(!notLive)
			{
				ebarImage = canvas.loadImage("EBAR");
				roadTile = canvas.loadImage("B" + (colorScheme + 1));
                pupBorderImage = canvas.loadImage("PUPBORDER");
                powerupSprites = new Sprite(canvas);
				powerupSprites.load("POWERUPS", canvas.loadImage("POWERUPS"));
				digitFont = canvas.loadImage("FIB");
			}
            digitWidth = digitFont.getWidth();
            // The digit strip holds 11 glyphs stacked vertically, so one glyph is an eleventh of
            // the image height; a 110-pixel strip gives 10-pixel glyphs.
            digitHeight = digitFont.getHeight() / 11;
            minutes = 0;
            seconds = 0;
            centiseconds = 0;
            // In mode 9 the clock starts from a per-track allowance that tick counts down; in
            // other modes it starts at 0:00:00 and counts up.
            if(mode == 9)
                switch(raceModel.trackIndex)
                {
                case 0:
					minutes = 2;
					seconds = 40;
					break;
                case 1:
					minutes = 2;
					seconds = 25;
					break;
                case 2:
					minutes = 2;
					seconds = 45;
					break;
                case 3:
					minutes = 3;
					seconds = 10;
					break;
                default:
					minutes = 2;
					seconds = 40;
					break;
                }
            timerActive = true;
			borderHold = 0;
			raceOver = false;
            // borderSlide 8 keeps the powerup border hidden at the start.
            borderSlide = 8;
			lastGear = 0;
			gearFlashTicks = 0;
			// The last-seen values start at rpm 100 and rank 1, so the first frame flashes only if
			// the readout differs from these.
			lastRpm = 100;
			rpmFlashTicks = 0;
			lastRank = 1;
			rankFlashTicks = 0;
			if(!notLive)
            {
				countdownSprites.load("321GO", null);
            }
        }
        initStep++;
		if(initStep >= 7)
		{
			initStep = 0;
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Drops every image and sprite reference and releases the model and countdown sprite; loadStep
	 * must run again before the next render.
	 */
	public void release()
	{
		raceModel.release();
        countdownSprites.release();
        atgImage = null;
        ebarImage = null;
		pupBorderImage = null;
		roadTile = null;
		powerupSprites = null;
		pilotSprites = null;
		 itemsSprites = null;
		explosionSprites = null;
		missileSprites = null;
		spikeSprites = null;
		brockSprites = null;
		pilotPortrait = null;
        digitFont = null;
		starsImage = null;
		positionImage = null;
		carIndices = null;
	}

	/**
	 * Readout 21 is the race stage as seen outside; all other readouts pass through to RaceModel.
	 */
	public int getReadout(int what, int car)
	{
		if(what == 21) //report the race stage
		{
			// Stage 4 is reported as 2 for its first 56 ticks and stage 3 for its first 14, so
			// callers see the change only after those animations.
			if(stage == 4)
			{
				if(stageTicks > 56)
				{
					return 4;
                } else
                {
					return 2;
				}
            } else if(stage == 3)
			{
                if(stageTicks > 14)
				{
					return 3;
                } else
                {
					return 2;
				}
            } else
			{
				return stage;
            }
        } else
		{
			return raceModel.getReadout(what, car);
		}
	}

	public void tick()
	{
        stageTicks++;
		if(stage == 0) //wait for first keypress
		{
			// The key state is cleared so the press that starts the race does not also act in the
			// race.
			if(canvas.keyDown || canvas.fireKey)
			{
				canvas.clearKeys();
				stage = 1;
                stageTicks = 0;
				raceModel.start(raceModel.startMode);
			}
		} else
		if(stage == 1) //do 3-2-1 countdown
		{
            // 56 ticks is four 14-tick steps, matching the four countdown frames render draws in
            // stage 1.
            if(stageTicks >= 56)
			{
                stage = 2;
                stageTicks = 0;
			}
		} else
		if(stage == 2) //main loop
		{
            if(gameMode == 9) //in this mode the clock counts the remaining time down
			{
                // The clock moves 5 centiseconds per tick, so 20 ticks make one displayed second.
                // From 2:40:00 the first tick wraps centiseconds to 99 and gives 2:39:99.
                centiseconds -= 5;
                if(centiseconds < 0)
				{
					centiseconds = 99;
					seconds--;
					if(seconds < 0)
					{
                        seconds = 59;
						minutes--;
						if(minutes < 0)
						{
							// Going below 0:00:00 pins the clock at zero and switches to stage 3.
							minutes = 0;
							centiseconds = 0;
                            seconds = 0;
                            stage = 3;
                            stageTicks = 0;
                        }
                    }
                }
            } else
			{
                centiseconds += 5;
                if(centiseconds >= 100)
				{
					centiseconds = 0;
					seconds++;
					if(seconds >= 60)
					{
						seconds = 0;
                        minutes++;
                    }
				}
			}
            if(shakeTicks > 0)
			{
				shakeTicks--;
            }
            if(gearFlashTicks > 0)
			{
				gearFlashTicks--;
            }
            if(rpmFlashTicks > 0)
			{
                rpmFlashTicks--;
            }
            if(rankFlashTicks > 0)
			{
				rankFlashTicks--;
            }
            // Readout 7 is -1 when the player holds no powerup; holding one keeps borderHold at
            // 16, and after losing it the border stays out for 16 more ticks before sliding away.
            if(raceModel.getReadout(7, raceModel.getReadout(0, 0)) == -1)
			{
				// Never lets borderHold go below 0, so the slide-away check below can test for
				// exactly 0.
				borderHold--;
				if(borderHold < 0)
				{
					borderHold = 0;
				}
			} else
			{
                borderHold = 16;
			}
			// borderSlide moves one step per tick toward 0 while borderHold runs and back toward 8
			// once it reaches 0, so a full slide takes 8 ticks.
			if(borderHold == 0)
			{
                borderSlide++;
                if(borderSlide > 8)
                {
                    borderSlide = 8;
                }
            } else
            {
                borderSlide--;
                if(borderSlide < 0)
				{
					borderSlide = 0;
				}
			}
			// The model only advances in stages 2 to 4, so nothing moves before the countdown
			// ends.
			raceModel.tick();
        } else
		if(stage == 3) //we're out of time
		{
			// Stages 3 and 4 hide the powerup border at once but keep the model running.
			borderSlide = 8;
            raceModel.tick();
        } else
		if(stage == 4)
		{
			borderSlide = 8;
            raceModel.tick();
        }
    }

    /**
     * Draws the backdrop, the model, then the HUD; each HUD piece sets its own clip, and the
     * countdown and prompt graphics go on top last.
     */
    public void render(Graphics graphics)
	{
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // Without a road tile, the whole view is filled with a flat colour chosen by the colour
        // scheme.
        if(roadTile == null)
        {
            if(colorScheme == 0)
            {
                graphics.setColor(0x76aad3);
            }
            if(colorScheme == 1)
            {
                graphics.setColor(0x77bf7);
            }
            if(colorScheme == 2)
            {
                graphics.setColor(0x424151);
            }
            if(colorScheme == 3)
            {
                graphics.setColor(0x7bf7);
            }
            graphics.fillRect(0, 0, viewWidth, viewHeight);
        } else
        {
            int offset;
            // Reduces the doubled scroll position modulo the tile width and steps it to zero or
            // below, so tiling starts at or left of the screen edge. Width 64 and scrollX 40 give
            // 80 % 64 = 16, then -48, with tiles drawn at -48, 16, 80 and so on.
            for(offset = (raceModel.scrollX * 2) % roadTile.getWidth(); offset > 0; offset -= roadTile.getWidth());
            int y;
            for(y = -raceModel.scrollY; offset < viewWidth; offset += roadTile.getWidth())
            {
				graphics.drawImage(roadTile, offset, y, Graphics.TOP | Graphics.LEFT);
			}
            // When the tile row starts below the top, the gap above it is filled with the scheme's
            // colour.
            if(y > 0)
            {
                if(colorScheme == 0)
	            {
                    graphics.setColor(0x76aad3);
	            }
                if(colorScheme == 1)
                {
                    graphics.setColor(0x77bf7);
                }
                if(colorScheme == 2)
                {
                    graphics.setColor(0x424151);
                }
                if(colorScheme == 3)
                {
                    graphics.setColor(0x7bf7);
                }
                graphics.fillRect(0, 0, viewWidth, y);
            }
            int y2;
            // Any space under the tile row is filled with a second colour per scheme, 0x2c2c2c if
            // the scheme matches none of the four.
            if((y2 = y + roadTile.getHeight()) < viewHeight)
            {
                graphics.setColor(0x2c2c2c);
                if(colorScheme == 0)
                {
                    graphics.setColor(0x2c2c2b);
                }
                if(colorScheme == 1)
                {
                    graphics.setColor(0xffffff);
                }
                if(colorScheme == 2)
                {
                    graphics.setColor(0x050505);
                }
                if(colorScheme == 3)
                {
                    graphics.setColor(0x3938);
                }
                graphics.fillRect(0, y2, viewWidth, viewHeight - y2);
            }
        }
        raceModel.render(graphics);
        int margin = 4;
        int playerCar = raceModel.getReadout(0, 0);
        int textOffsetX = -7;
        int textOffsetY = 9;
        String totalCarsText = Integer.toString(totalCars);
        // Right-aligns the two-glyph rank field plus the total cars text against the margin, then
        // shifts 7 pixels right.
        int xpos = viewWidth - margin - (digitWidth << 1) - canvas.textWidth(totalCarsText, 0, true);
        xpos += 7;
        graphics.setClip(xpos, margin, digitWidth << 1, digitHeight);
        int rank = raceModel.getReadout(1, playerCar);
        if(rank != lastRank)
		{
            // 23 ticks of flashing give about three blinks, as the digit shows only while the low
            // three bits of the counter are below 3.
            rankFlashTicks = 23;
			lastRank = rank;
        }
        //the digit strip holds 11 glyphs stacked vertically; glyph 10 follows each digit
        if(rankFlashTicks == 0 || (rankFlashTicks & 7) < 3)
		{
            // Each glyph is digitHeight tall, so shifting the strip up by rank glyphs puts glyph
            // rank inside the clip; rank must stay 0..10 or the clip shows nothing.
            int digitY = margin - rank * digitHeight;
            graphics.drawImage(digitFont, xpos, digitY, Graphics.TOP | Graphics.LEFT);
        }
        int glyphX = xpos + digitWidth;
        // Glyph 10 is drawn in the second clip cell, right after the digit.
        int glyphY = margin - 10 * digitHeight;
        graphics.drawImage(digitFont, glyphX, glyphY, Graphics.TOP | Graphics.LEFT);
        canvas.drawText(graphics, totalCarsText, xpos + (digitWidth << 1) + textOffsetX, margin + textOffsetY, 0, 0, 0, 0);
        int lap = raceModel.getReadout(2, playerCar);
        graphics.setClip(margin, margin, digitWidth << 1, digitHeight);
        // Same glyph trick for the lap number on the left, followed by glyph 10 and the lap count
        // text from readout 20.
        int lapDigitY = margin - lap * digitHeight;
        graphics.drawImage(digitFont, margin, lapDigitY, Graphics.TOP | Graphics.LEFT);
        int leftGlyphX = margin + digitWidth;
        int leftGlyphY = margin - 10 * digitHeight;
        graphics.drawImage(digitFont, leftGlyphX, leftGlyphY, Graphics.TOP | Graphics.LEFT);
        String lapsText = Integer.toString(raceModel.getReadout(20, playerCar));
        canvas.drawText(graphics, lapsText, margin + (digitWidth << 1) + textOffsetX, margin + textOffsetY, 0, 0, 0, 0);
        margin += 4;
        // Uses the wider of the time pattern and the speed pattern plus one, so speed and time
        // share one right edge.
        int timeRight = canvas.textWidth("9:99:99", 0, true);
        if(timeRight < canvas.textWidth("299 KM/H", 0, true) + 1)
        {
            timeRight = canvas.textWidth("299 KM/H", 0, true) + 1;
        }
        int textY = margin + textOffsetY;
        int hudX = 0;
        int borderY;
        if(pupBorderImage != null)
        {
            //the powerup border slides in from above as borderSlide drops
            borderY = -(borderSlide * pupBorderImage.getHeight()) / 8;
            // Pushes the text down so its top stays no more than 5 pixels above the border's
            // bottom edge.
            if(textY < (borderY + pupBorderImage.getHeight()) - 5)
            {
                textY += ((borderY + pupBorderImage.getHeight()) - textY) - 5;
            }
        } else
        {
            borderY = 2;
        }
        int timeY = textY + (canvas.fontHeight * 2);
        int speedValue = raceModel.getReadout(3, playerCar);
        String speedText = speedValue + " KM/H";
        int speedStyle = 0;
        // While readout 12 is 1, the speed is drawn in style 4 for four out of every eight ticks.
        if(raceModel.getReadout(12, playerCar) == 1 && (stageTicks & 7) < 4)
        {
            speedStyle = 4;
        }
        canvas.drawText(graphics, speedText, timeRight - canvas.textWidth(speedText, 0, true), timeY - canvas.fontHeight, 0, speedStyle, 0, 0);
        String minuteText = Integer.toString(minutes);
        String timeText = minuteText + ":";
        // Seconds and centiseconds are zero-padded to two digits, so 2:05:05 rather than 2:5:5.
        if(seconds <= 9)
        {
            timeText += "0";
        }
        timeText += seconds;
        timeText += ":";
        if(centiseconds <= 9)
        {
            timeText += "0";
        }
        timeText += centiseconds;
        int timeFlash = raceModel.getReadout(5, playerCar);
        // A non-zero readout 5 makes the time blink; it is shown only while its low three bits are
        // below 4.
        if(timeFlash == 0 || (timeFlash & 7) < 4)
        {
            canvas.drawText(graphics, timeText, timeRight - canvas.textWidth(timeText, 0, true), timeY + 1, 0, 0, 0, 0);
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        int barX = 0;
        int barY;
        if(ebarImage != null)
        {
            barY = viewHeight - ebarImage.getHeight();
            graphics.drawImage(ebarImage, barX, barY, Graphics.TOP | Graphics.LEFT);
        } else
        {
            // Without the bar image, the bar's base height is taken from twice the portrait height
            // instead.
            barY = viewHeight - pilotPortrait.getHeight() * 2;
        }
        int portraitX = 2;
        int portraitY = viewHeight - pilotPortrait.getHeight() - 5;
        graphics.drawImage(pilotPortrait, portraitX, portraitY, Graphics.TOP | Graphics.LEFT);
        barX += 34;
        barY += 32;
        int barWidth = 58;
        int barHeight = 4;
        if(ebarImage == null)
        {
            graphics.setColor(0);
            graphics.fillRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);
        }
        int rpm = raceModel.getReadout(6, playerCar);
        // Fill scales rpm percent to the 58-pixel bar: rpm 50 gives 29 pixels, and rpm 1 gives 0,
        // which is raised to 1 below so any non-zero rpm stays visible.
        int fill = (barWidth * rpm) / 100;
        graphics.setColor(0xffff00);
        if(rpm != lastRpm)
        {
            // A change starts a 20-tick flash in green if rpm rose and red if it fell, drawn in
            // three of every eight ticks.
            rpmFlashTicks = 20;
            if(rpm - lastRpm < 0)
            {
                rpmRising = false;
            } else
            {
                rpmRising = true;
            }
            lastRpm = rpm;
        }
        if(rpmFlashTicks > 0 && (rpmFlashTicks & 7) < 3)
        {
            if(rpmRising)
            {
                graphics.setColor(0xff00);
            } else
            {
                graphics.setColor(0xff0000);
            }
        }
        if(rpm > 0 && fill < 1)
        {
            fill = 1;
        }
        graphics.fillRect(barX, barY, fill, barHeight);
        barX += 8;
        barY -= 19;
        int gear;
        // Modes 15, 3 and 11 show readout 8 in the gear slot; all other modes show readout 4.
        if(gameMode != 15 && gameMode != 3 && gameMode != 11)
        {
            gear = raceModel.getReadout(4, playerCar);
        } else
        {
            gear = raceModel.getReadout(8, playerCar);
        }
        if(gear != lastGear)
        {
            gearFlashTicks = 23;
            lastGear = gear;
        }
        if(gearFlashTicks == 0 || (gearFlashTicks & 7) < 3)
        {
            String gearText = Integer.toString(gear);
            canvas.drawText(graphics, gearText, barX, barY, 0, 0, 0, 0);
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        if(pupBorderImage != null && borderSlide != 8)
        {
            // Subtraction binds tighter than the shift, so this centres the border horizontally.
            graphics.drawImage(pupBorderImage, viewWidth - pupBorderImage.getWidth() >> 1, borderY, Graphics.TOP | Graphics.LEFT);
        }
        int powerup = raceModel.getReadout(7, playerCar);
        if(powerup != -1)
        {
            int iconWidth = powerupSprites.getScaledWidth(0);
            int iconHeight = powerupSprites.getScaledHeight(0);
            int iconX = (viewWidth - iconWidth) >> 1;
            // The icon is centred within the border's height and then offset by borderY, so it
            // slides in and out with the border.
            int iconY = pupBorderImage == null ? 0 : (pupBorderImage.getHeight() - iconHeight) >> 1;
            iconY += borderY;
            graphics.setClip(iconX, iconY, iconWidth, iconHeight);
            powerupSprites.drawFrameImage(graphics, iconX, iconY, powerup);
        }
        if(stage == 2)
        {
            // While the model is in raceState 8, countdown frames 2, 1 and 0 grow across
            // consecutive 14-tick steps; the first 14 ticks use frame 5. At stateTicks 21 this
            // draws frame 2 at scale 7 * 400 / 14 = 200.
            if(raceModel.raceState == 8)
            {
                int step = 14;
                if(raceModel.stateTicks < step * 4)
                {
                    int frame = 5;
                    if(raceModel.stateTicks >= step * 3)
                    {
                        frame = 0;
                    } else
                    if(raceModel.stateTicks >= step * 2)
                    {
                        frame = 1;
                    } else
                    if(raceModel.stateTicks >= step * 1)
                    {
                        frame = 2;
                    }
                    if(frame >= 0)
                    {
                        int scale = (raceModel.stateTicks % step) * 400 / step;
                        graphics.setClip(0, 0, viewWidth, viewHeight);
                        countdownSprites.setScale(frame, scale);
                        int spriteX = (viewWidth - countdownSprites.getScaledWidth(frame)) >> 1;
                        int spriteY = (viewHeight - countdownSprites.getScaledHeight(frame)) >> 1;
                        countdownSprites.drawFrame(graphics, spriteX, spriteY, frame, 0);
                    }
                }
            }
            if(shakeTicks > 0)
            {
                countdownSprites.setScale(6, 100);
                // The width is measured at scale 100 to pick a base scale; a 176-pixel view with
                // an 88-pixel frame gives 80, plus two per remaining shake tick, drawn at a
                // quarter of the spare height.
                int baseScale = (viewWidth * 40) / countdownSprites.getScaledWidth(6);
                graphics.setClip(0, 0, viewWidth, viewHeight);
                int scale = baseScale + (shakeTicks << 1);
                countdownSprites.setScale(6, scale);
                int spriteX = (viewWidth - countdownSprites.getScaledWidth(6)) >> 1;
                int spriteY = (viewHeight - countdownSprites.getScaledHeight(6)) >> 2;
                countdownSprites.drawFrame(graphics, spriteX, spriteY, 6, 0);
            }
        } else
        if(stage == 0)
        {
            // Masking with 0x15 gives a value below 8 exactly when bit 4 is clear, so the prompt
            // shows for 16 ticks and hides for 16.
            if((stageTicks & 0x15) < 8)
            {
                String prompt = canvas.text(34);
                int promptY = (viewHeight - canvas.fontHeight - 2) >> 1;
                canvas.drawText(graphics, prompt, 0, promptY, -1, 0, 1, viewWidth - canvas.textWidth(canvas.text(34), -1, true));
            }
        } else
        if(stage == 1)
        {
            int frame = 0;
            int step = 14;
            // Frames 0 to 3 each last 14 ticks and shrink from scale 440 toward 69; at stageTicks
            // 7 the scale is 440 - 200 = 240.
            if(stageTicks >= step * 3)
            {
                frame = 3;
            } else
            if(stageTicks >= step * 2)
            {
                frame = 2;
            } else
            if(stageTicks >= step * 1)
            {
                frame = 1;
            }
            int scale = 440 - ((stageTicks % step) * 400 / step);
            graphics.setClip(0, 0, viewWidth, viewHeight);
            countdownSprites.setScale(frame, scale);
            int spriteX = (viewWidth - countdownSprites.getScaledWidth(frame)) >> 1;
            int spriteY = (viewHeight - countdownSprites.getScaledHeight(frame)) >> 1;
            countdownSprites.drawFrame(graphics, spriteX, spriteY, frame, 0);
        } else
        if(stage == 4)
        {
            int step = 14;
            // Halving stageTicks makes frame 4 last 28 ticks, shrinking from 420 toward about 20,
            // after which nothing is drawn.
            if((stageTicks >> 1) < step)
            {
                int frame = 4;
                int scale = 420 - (((stageTicks >> 1) * 400) / step);
                graphics.setClip(0, 0, viewWidth, viewHeight);
                countdownSprites.setScale(frame, scale);
                int spriteX = (viewWidth - countdownSprites.getScaledWidth(frame)) >> 1;
                int spriteY = (viewHeight - countdownSprites.getScaledHeight(frame)) >> 1;
                countdownSprites.drawFrame(graphics, spriteX, spriteY, frame, 0);
            }
        }
    }

}
