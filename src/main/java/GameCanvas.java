/*
 * Runs a side-scrolling space shooter on one MIDP canvas, using an integer state that picks the
 * screen paint draws, the logic update runs and the way key presses are handled. A thread started
 * by the constructor calls update about every 66 ms. Each update scrolls the star field, advances
 * the current state and then repaints synchronously. keyPressed and keyReleased move between
 * screens, steer the player's ship, buy upgrades from parallel lookup tables indexed by level, and
 * reach saveGame and loadGame, which keep progress as one pipe-delimited string in a RecordStore.
 * All game data lives in static fields shared by the game thread and the key handlers, and
 * fleet.sprites[0] is the player's ship throughout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//
// This class represents the main game/drawing canvas.
//
class GameCanvas extends Canvas implements Runnable {
    //
    // ====== CLASS VARIABLES ======
    //
    private static Display display;
    /**
     * paint draws into this image's graphics when it is non-null. Otherwise it draws straight onto
     * the Graphics it is handed.
     */
    private static Image backBuffer;
    /**
     * Picks what paint draws, what update runs and how keys act. Starting at 8 opens the splash
     * animation; a key there goes to 3 (title logo), and a key on the title calls resetGame, which
     * lands on 1 (main menu). Other values: 2 play, 4 game over, 5 starbase, 6 promotion, 7
     * statistics, 9 to 13 new-game choices, 11 saved notice, 14 to 17 intro, 18 to 20 help, 21 to
     * 28 outro.
     */
    private static int state = 8;
    /**
     * Shared generator that is replaced by a freshly seeded instance at almost every use. Seeds
     * mix the current time with a loop index, so entries filled in the same millisecond still get
     * different values.
     */
    private static Random random;
    /**
     * Six far stars as {x, y}, drawn grey and moved one pixel left per frame. starsNear holds six
     * more, drawn white and moved two pixels, which gives a parallax effect.
     */
    private static int starsFar[][] = new int[6][2];
    private static int starsNear[][] = new int[6][2];
    /**
     * Three background blobs, one row each: [0] size 12 to 19, [1] x, [2] y, [3] to [5] red, green
     * and blue taken from palette. Only state 2 moves them and draws them.
     */
    private static int particles[][] = new int[3][6];
    /**
     * Offset of the title and game-over logos. Both start at 50 and drop by 2 per frame to exactly
     * 0, so the logo slides up and left over 25 frames.
     */
    private static int logoX;
    private static int logoY;
    /**
     * Logo brightness, raised by 10 per frame while the logo slides, so it reaches 250 when logoX
     * hits 0.
     */
    private static int flashLevel;
    /**
     * Length of the underline drawn once the logo has settled. It grows 5 per frame up to width -
     * 24 on the title and width - 46 on game over, and reaching that length gates both the prompt
     * text and, on game over, the restart key.
     */
    private static int lineProgress;
    /**
     * Confirmed kills over the whole game. They drive promotion, widen the enemy template range
     * and earn extra lives.
     */
    private static int kills;
    /**
     * Holds every sprite. Index 0 is the player's ship, which resetGame and loadGame build, and
     * which the HUD, the starbase and the stats screen read for health, shield, missiles and
     * credits.
     */
    private static SpriteManager fleet = new SpriteManager();
    /**
     * Frames flown in the current mission while the ship has health. Once it passes missionLength,
     * spawning stops and the jump (or the arcade refill) can start. Depart resets it to 0.
     */
    private static int missionTimer;
    /**
     * Frames flown with health over the whole game; Depart does not reset it. It raises the enemy
     * cap, decides when ordinary spawning ends and the final boss may appear, and divided by 50
     * gives the light years on the stats screen.
     */
    private static int distance;
    /**
     * Pixels the drawn ship has slid right during the end-of-mission jump. Any value above 0
     * blocks the flight keys and hides the other sprites and the HUD.
     */
    private static int jumpProgress;
    /**
     * Index shared by rankNames, rankThresholds and rankImages.
     */
    private static int rankIndex;
    /**
     * One image per rank, twenty in all. Index 0 has its own image and index n for n of 1 or more
     * loads ranks/rank(n-1).
     */
    private static Image rankImages[] = new Image[20];
    private static final String rankNames[] = { "Cadet", "Private", "Private 1st Class", "Lance Corporal", "Corporal", "Sergeant", "Master Sergeant", "1st Sergeant", "Sgt. Major", "2nd Lieutenant", "1st Lieutenant", "Captain", "Major", "Lt. Colonel", "Colonel", "Brigadier General", "Major General", "Lt. General", "General", "Skymarshall" };
    /**
     * Kills needed for the rank at the same index. Rank n+1 is due once kills reach
     * rankThresholds[n+1]; for example 110 kills at rank 4 earn rank 5, Sergeant.
     */
    private static final int rankThresholds[] = { 0, 20, 25, 40, 70, 110, 150, 200, 250, 350, 500, 700, 950, 1300, 1600, 2000, 2500, 3100, 3900, 4800 };
    /**
     * The ship tables are parallel and indexed by shipUpgradeLevel: name, price to buy that level,
     * hull (which becomes initialHealth), missile capacity and image path.
     */
    private static final String shipNames[] = { "Harelequin I", "Harelquin II", "Starhopper", "Harlequin III", "Drake I", "Drake II", "Javelin", "Valkyrie", "Harlequin Excel", "Hydra", "Phantom I", "Phantom II", "Panther", "Phantom III" };
    private static final int shipPrices[] = { 0, 150, 300, 600, 1000, 1500, 2200, 2600, 3000, 3500, 4500, 5200, 5800, 6500 };
    private static final int shipHull[] = { 15, 20, 30, 45, 50, 60, 70, 75, 80, 85, 90, 95, 100, 120 };
    private static final int shipMissiles[] = { 6, 6, 7, 8, 9, 9, 10, 10, 11, 11, 12, 13, 14, 18 };
    private static final String shipImagePaths[] = { "/shipA.png", "/shipA.png", "/shipB.png", "/shipA.png", "/shipC.png", "/shipC.png", "/shipD.png", "/shipE.png", "/shipF.png", "/shipG.png", "/shipH.png", "/shipH.png", "/shipI.png", "/shipJ.png" };
    /**
     * Laser tables indexed by laserLevel. Damage becomes the ship's collisionDamage, which the
     * laser key applies to each target it hits, and rate becomes fireDelay.
     */
    private static final String laserNames[] = { "Lance I", "Lance II", "Talons I", "Talons II", "Spectra", "Judgement", "Scythe", "Prototype X" };
    private static final int laserPrices[] = { 0, 200, 500, 900, 1400, 2000, 5000, 10000 };
    private static final int laserDamage[] = { 1, 2, 3, 4, 5, 7, 10, 20 };
    private static final int laserRate[] = { 4, 4, 2, 2, 1, 3, 4, 3 };
    /**
     * Shield tables indexed by shieldLevel. Capacity becomes both shield and maxShield when a
     * level is bought or loaded.
     */
    private static final String shieldNames[] = { "Duke MK 1", "Duke MK 2", "Baron MK 1", "Baron  MK 2", "Baron  MK 3", "Marquis MK 1", "Marquis MK 2", "Overlord" };
    private static final int shieldPrices[] = { 0, 500, 1000, 1500, 2000, 2500, 3000, 4000 };
    private static final int shieldCapacity[] = { 6, 8, 12, 18, 25, 38, 45, 60 };
    /**
     * shieldColour indexes Sprite.colourSet for the shield rings, held in the sprite's colour.
     */
    private static final int shieldColour[] = { 1, 1, 0, 0, 0, 2, 2, 3 };
    /**
     * Missile tables indexed by missileLevel. Damage becomes the ship's missileDamage, which each
     * fired missile carries.
     */
    private static final String missileNames[] = { "Locusts", "Needles", "IMPs", "Havoks", "Venoms", "Hatchets" };
    private static final int missilePrices[] = { 0, 300, 500, 900, 1400, 2100 };
    /**
     * missileSpeed is held in the sprite's shotSpeed.
     */
    private static final int missileSpeed[] = { 2, 2, 3, 3, 4, 4 };
    private static final int missileDamage[] = { 1, 3, 6, 9, 12, 15 };
    /**
     * squadronNames and squadronMottos are parallel; the squadron screen shows the motto for the
     * highlighted name.
     */
    private static final String squadronNames[] = { "13th Chancers", "21st Redeemers", "30th Barbarians", "39th Guardians", "53rd Hawks", "60th Spartans", "79th Saxons", "88th Lucky Devils", "91st Trojans", "103rd Jackals", "114th Lost Boys", "123rd Swifts", "140th Sentinels", "153rd Cosmics", "159th Reptiles" };
    private static final String squadronMottos[] = { "Lucky for Some", "First and Foremost", "Take No Prisoners", "No Further", "We'll Get Em", "Vengance is Sweet", "Suck On This", "Burn Baby Burn", "Honour and Duty", "We're Coming For You", "Kill All Aliens", "We Don't Miss", "Ever Vigilant", "Make Way", "We Don't Like You" };
    /**
     * The pick from the callsign screen is kept as callsignIndex. loadGame turns it back into the
     * ship's name.
     */
    private static String callsigns[] = { "Adder", "Amadeus", "Axeman", "Bandit", "Blaze", "Bruiser", "Brutus", "Bull", "Bulldog", "Bunny", "Butch", "Carnivore", "Cutter", "Dead Eye", "Doc", "Duck", "Dusty", "Dutch", "Edgy", "Einstein", "Fish", "Fox", "Foxhound", "Frosty", "Ginger", "Ghost", "Hacker", "Hercules", "Hunter", "Itchy", "Jester", "Jitters", "Lucky", "Mad Dog", "Maestro", "Merlin", "Moses", "Mozart", "Nelson", "Newt", "Paladin", "Pokey", "Porky", "Preacher", "Prof", "Python", "Red", "Reverand", "Rottweiler", "Sabre", "Saracen", "Scooter", "Sentinel", "Shadow", "Slash", "Slinker", "Slug", "Smasher", "Smokey", "Snakebite", "Sparky", "Speedy", "Spooky", "Stinky", "Taurus", "Trigger", "Wildfire", "Wizard", "Wolfhound", "Zombie" };
    private static int callsignIndex;
    private static int squadronIndex;
    /**
     * Current upgrade levels, each indexing its own group of tables. All four are saved with the
     * game and reset to 0 by resetGame.
     */
    private static int shipUpgradeLevel;
    private static int laserLevel;
    private static int shieldLevel;
    private static int reserve;
    private static int missileLevel;
    /**
     * Frames per mission. At the 66 ms frame time in run, 600 frames is about 40 seconds of flight
     * with health.
     */
    private static int missionLength = 600;
    /**
     * Starbase menu. paint and keyPressed match entries by their exact text, so a renamed entry
     * must be renamed in both places too.
     */
    private static final String spaceMenuItems[] = { "Repair ship", "Upgrade ship", "Upgrade lasers", "Upgrade shields", "Upgrade missiles", "View stats", "Save game", "Depart" };
    private static int spaceMenuIndex = 0;
    /**
     * Main menu, also matched by text in keyPressed.
     */
    private static final String mainMenuItems[] = { "New Game", "Load Game", "Help", "Intro" };
    private static final String controlNames[] = { "Realistic", "Arcade" };
    private static final String gameTypeNames[] = { "Career", "Arcade" };
    /**
     * Counts frames on the third help screen so the demo HUD changes on every fourth frame.
     */
    private static int frameCounter;
    /**
     * Cursor shared by the main menu and the control, game-type, callsign and squadron screens.
     * Each screen wraps it within its own list and sets it to 0, or to a random pick, when moving
     * on.
     */
    private static int selectionIndex;
    /**
     * When true, a key sets a fixed speed and any key release stops the ship. When false, each
     * press adds 1 to the velocity.
     */
    private static boolean arcadeControls;
    /**
     * Chosen on the game-type screen. It decides whether a finished mission refills missiles or
     * ends in a jump, and whether lives start at 3.
     */
    private static boolean arcadeMode;
    private static int loadedExtra;
    /**
     * The constant 1, used throughout for unit steps and index offsets, and as the expected
     * countActive() value when only the player should remain.
     */
    final int flagOne = 1;
    /**
     * Five RGB triples. Blobs take each channel from an independently drawn row, so colours mix:
     * red from row 2, green from row 0 and blue from row 1 give (0xff, 0x00, 0x00).
     */
    final int palette[][] = { { 0x00, 0x00, 0xff }, { 0x00, 0xff, 0x00 }, { 0xff, 0x00, 0x00 }, { 0xff, 0xff, 0xff }, { 0xff, 0xff, 0x00 } };
    /**
     * While true, run skips update, so nothing moves or repaints. keyPressed still runs, which
     * lets the 0 key resume play.
     */
    static boolean paused = false;
    /**
     * Splash slide positions: lostImageY and codeImageY grow to height / 3, and inImageX grows to
     * width / 2 - 10, one pixel per frame each.
     */
    private static int lostImageY = 0;
    private static int inImageX = 0;
    private static int codeImageY = 0;
    /**
     * x positions of four grey vertical lines on the splash. They are re-randomised every third
     * frame through gridTick, which starts at 10 so that the first frame fills them at once.
     */
    private static int[] gridX = new int[4];
    private static int gridTick = 10;
    /**
     * Vertical jolt of 0 to 19 pixels subtracted from all three splash images' y. It is cleared at
     * each grid refresh and set again on about one refresh in ten.
     */
    private static int shakeOffset = 0;
    /**
     * Four single grey pixels {x, y}, re-randomised together with the grid lines.
     */
    private static int[][] sparkles = new int[4][2];
    private static Image lostImage;
    private static Image inImage;
    private static Image codeImage;
    /**
     * Lives left: set to 3 for "Arcade", spent on each death, and the game ends below 1. Kills
     * also raise it during play.
     */
    private static int lives;
    /**
     * Kills counted toward the next extra life.
     */
    private static int extraLifeKills;
    /**
     * Set when an AI_HUNT sprite dies. It sends the promotion screen on to the outro instead of
     * the starbase, and the last outro page clears it.
     */
    private static boolean bossDefeated;

    //
    // ====== CONSTRUCTORS ======
    //
    GameCanvas(Display screen) {
        display = screen;

        if (!isDoubleBuffered()) {
        }
        new Thread(this).start();

        // All images load in one try block, so a failed load skips every load after it and leaves
        // those array slots or fields null.
        try {
            rankImages[0] = Image.createImage("/null.png");
            rankImages[1] = Image.createImage("/ranks/rank0.png");
            rankImages[2] = Image.createImage("/ranks/rank1.png");
            rankImages[3] = Image.createImage("/ranks/rank2.png");
            rankImages[4] = Image.createImage("/ranks/rank3.png");
            rankImages[5] = Image.createImage("/ranks/rank4.png");
            rankImages[6] = Image.createImage("/ranks/rank5.png");
            rankImages[7] = Image.createImage("/ranks/rank6.png");
            rankImages[8] = Image.createImage("/ranks/rank7.png");
            rankImages[9] = Image.createImage("/ranks/rank8.png");
            rankImages[10] = Image.createImage("/ranks/rank9.png");
            rankImages[11] = Image.createImage("/ranks/rank10.png");
            rankImages[12] = Image.createImage("/ranks/rank11.png");
            rankImages[13] = Image.createImage("/ranks/rank12.png");
            rankImages[14] = Image.createImage("/ranks/rank13.png");
            rankImages[15] = Image.createImage("/ranks/rank14.png");
            rankImages[16] = Image.createImage("/ranks/rank15.png");
            rankImages[17] = Image.createImage("/ranks/rank16.png");
            rankImages[18] = Image.createImage("/ranks/rank17.png");
            rankImages[19] = Image.createImage("/ranks/rank18.png");
            lostImage = Image.createImage("/lost.png");
            inImage = Image.createImage("/in.png");
            codeImage = Image.createImage("/code.png");
        } catch (IOException e) {
        }
    }

    //
    // ====== PUBLIC METHODS ======
    //
    // Paint the screen.
    //
    public void paint(Graphics g) {
        // Initialize screen buffer:
        Graphics buffer = (backBuffer == null) ? g : backBuffer.getGraphics();

        // Paint buffer here:
        buffer.setColor(0x00, 0x00, 0x00);
        // Clears the whole frame to black; every screen is redrawn from scratch each frame.
        buffer.fillRect(0, 0, getWidth(), getHeight());

        buffer.setColor(0x78, 0x78, 0x78);
        // Stars are single-pixel lines drawn in every state, behind each screen's own content.
        for (int loop = 0; loop < starsFar.length; loop++) {
            buffer.drawLine(starsFar[loop][0], starsFar[loop][1],
                    starsFar[loop][0], starsFar[loop][1]);
        }

        buffer.setColor(0xff, 0xff, 0xff);
        for (int loop = 0; loop < starsNear.length; loop++) {
            buffer.drawLine(starsNear[loop][0], starsNear[loop][1],
                    starsNear[loop][0], starsNear[loop][1]);
        }

        // Small system font for all text. Most screens place their lines at multiples of height /
        // 6 and centre them on width / 2.
        buffer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (state) {
            case 1:
                buffer.setColor(0xff, 0xff, 0x00);
                drawYellowText("Future Force", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText("<<  " + mainMenuItems[selectionIndex] + "  >>",
                        getWidth() / 2, (getHeight() / 6) * 3, buffer);
                break;
            case 2:
                // Each blob is six nested rounded squares, from the outer black one in to the
                // brightest. Blobs with x at or below -size are skipped. For size 18 and red 255,
                // the sides are 18, 15, 12, 9, 6 and 3, each shifted one more pixel right and down
                // (18 * 1000 / 12 / 1000 = 1), and the red values are 0, 42, 84, 126, 168 and 210.
                for (int loop = 0; loop < particles.length; loop++) {
                    if (particles[loop][1] < getHeight() + (particles[loop][0] * 2)
                            && particles[loop][1] > 0 - particles[loop][0]) {
                        for (int wobble = 0; wobble < 6; wobble++) {
                            buffer.setColor(
                                    particles[loop][3] / 6 * wobble,
                                    particles[loop][4] / 6 * wobble,
                                    particles[loop][5] / 6 * wobble);
                            buffer.fillRoundRect(
                                    particles[loop][1] + particles[loop][0] * 1000 / 12 / 1000 * wobble,
                                    particles[loop][2] + particles[loop][0] * 1000 / 12 / 1000 * wobble,
                                    particles[loop][0] - particles[loop][0] / 6 * wobble,
                                    particles[loop][0] - particles[loop][0] / 6 * wobble,
                                    particles[loop][0] - particles[loop][0] / 6 * wobble,
                                    particles[loop][0] - particles[loop][0] / 6 * wobble);
                        }
                    }
                }
                // Before the jump every sprite is drawn. During the jump only the player's image
                // is drawn, shifted right by jumpProgress.
                if (jumpProgress <= 0) {
                    fleet.drawAll(buffer);
                }
                if (jumpProgress > 0) {
                    buffer.drawImage(fleet.sprites[0].image,
                            fleet.sprites[0].x + jumpProgress,
                            fleet.sprites[0].y, Graphics.HCENTER | Graphics.VCENTER);
                    buffer.setColor(0xff, 0xff, 0x00);
                }

                // The HUD shows only while the ship is alive, has health and is not jumping.
                if (fleet.sprites[0].alive && fleet.sprites[0].health > 0
                        && jumpProgress < 1) {
                    // Shield ring: a dark copy one pixel down and right, then the bright arc on
                    // top. The sweep is the shield fraction in thousandths scaled to 360 degrees,
                    // so shield 6 of 12 gives 500 and then 180 degrees. Scaling by 1000 first
                    // keeps integer division from turning every partial fraction into 0.
                    if (fleet.sprites[0].shield > 0) {
                        buffer.setColor(0x00, 0x37, 0x00);
                        buffer.fillArc(6, getHeight() - 19, 15, 15, 0,
                                (fleet.sprites[0].shield * 1000 / fleet.sprites[0].maxShield)
                                        * 360 / 1000);
                        buffer.setColor(0x00, 0xff, 0x00);
                        buffer.fillArc(5, getHeight() - 20, 15, 15, 0,
                                (fleet.sprites[0].shield * 1000 / fleet.sprites[0].maxShield)
                                        * 360 / 1000);
                    }
                    // Health disc drawn the same way inside the shield ring. Health 10 of 15 gives
                    // 666 thousandths and 239 degrees.
                    if (fleet.sprites[0].health > 0) {
                        buffer.setColor(0x37, 0x00, 0x00);
                        buffer.fillArc(9, getHeight() - 16, 9, 9, 0,
                                (fleet.sprites[0].health * 1000 / fleet.sprites[0].initialHealth)
                                        * 360 / 1000);
                        buffer.setColor(0xff, 0x00, 0x00);
                        buffer.fillArc(8, getHeight() - 17, 9, 9, 0,
                                (fleet.sprites[0].health * 1000 / fleet.sprites[0].initialHealth)
                                        * 360 / 1000);
                    }
                    if (fleet.sprites[0].ammo > 0) {
                        // One 5-pixel tick per missile, spaced 3 pixels apart from x = 25, each
                        // with a dark twin one pixel to the right and lower. Six missiles span x =
                        // 25 to 41.
                        for (int loop = 0; loop < fleet.sprites[0].ammo; loop++) {
                            buffer.setColor(0x00, 0xff, 0x00);
                            buffer.drawLine(25 + (loop * 3), getHeight() - 15,
                                    25 + (loop * 3), getHeight() - 10);
                            buffer.setColor(0x00, 0x37, 0x00);
                            buffer.drawLine(25 + (loop * 3) + 1,
                                    getHeight() - 14, 25 + (loop * 3) + 1,
                                    getHeight() - 9);
                        }
                    }
                    if (lives > 0) {
                        // The badge is six nested rounded squares brightening from black to grey
                        // 210 in steps of 42, with lives printed in black on top.
                        for (int loop = 0; loop < 6; loop++) {
                            buffer.setColor(42 * loop, 42 * loop, 42 * loop);
                            buffer.fillRoundRect(getWidth() - 22 + (loop * 1),
                                    getHeight() - 22 + (loop * 1), 22 - (loop * 3),
                                    22 - (loop * 3), 22 - (loop * 3),
                                    22 - (loop * 3));
                        }
                        buffer.setColor(0x00, 0x00, 0x00);
                        buffer.drawString("" + lives,
                                getWidth() - 12, getHeight() - 16, Graphics.TOP
                                        | Graphics.HCENTER);
                    }
                }
                break;
            case 3:
                // The logo is drawn twice. Pass 1 is offset one pixel down and right as a shadow
                // at flashLevel - 200, clamped at 0, and pass 0 is drawn on top at full
                // flashLevel. At the final 250 the shadow is (50, 50, 0) and the face is (250,
                // 250, 0).
                for (int loop = 1; loop > -1; loop--) {
                    int fade;
                    if (loop == 1) {
                        fade = flashLevel - 200;
                    } else {
                        fade = flashLevel;
                    }
                    if (fade < 0) {
                        fade = 0;
                    }
                    buffer.setColor(fade, fade, 0x00);
                    // Each call is one straight stroke of the logo, with both ends relative to
                    // (logoX, logoY).
                    buffer.drawLine(10 + logoX + loop, 5 + logoY + loop,
                            5 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(10 + logoX + loop, 5 + logoY + loop,
                            20 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(8 + logoX + loop, 10 + logoY + loop,
                            18 + logoX + loop, 10 + logoY + loop);
                    buffer.drawLine(25 + logoX + loop, 5 + logoY + loop,
                            21 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(21 + logoX + loop, 15 + logoY + loop,
                            26 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(26 + logoX + loop, 15 + logoY + loop,
                            30 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(35 + logoX + loop, 5 + logoY + loop,
                            41 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(38 + logoX + loop, 5 + logoY + loop,
                            34 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(45 + logoX + loop, 5 + logoY + loop,
                            41 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(41 + logoX + loop, 15 + logoY + loop,
                            46 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(46 + logoX + loop, 15 + logoY + loop,
                            50 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(55 + logoX + loop, 5 + logoY + loop,
                            51 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(55 + logoX + loop, 5 + logoY + loop,
                            60 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(60 + logoX + loop, 5 + logoY + loop,
                            58 + logoX + loop, 10 + logoY + loop);
                    buffer.drawLine(58 + logoX + loop, 10 + logoY + loop,
                            53 + logoX + loop, 10 + logoY + loop);
                    buffer.drawLine(53 + logoX + loop, 10 + logoY + loop,
                            57 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(65 + logoX + loop, 5 + logoY + loop,
                            61 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(65 + logoX + loop, 5 + logoY + loop,
                            70 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(63 + logoX + loop, 10 + logoY + loop,
                            68 + logoX + loop, 10 + logoY + loop);
                    buffer.drawLine(61 + logoX + loop, 15 + logoY + loop,
                            66 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(14 + logoX + loop, 20 + logoY + loop,
                            9 + logoX + loop, 35 + logoY + loop);
                    buffer.drawLine(14 + logoX + loop, 20 + logoY + loop,
                            24 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(12 + logoX + loop, 25 + logoY + loop,
                            22 + logoX + loop, 25 + logoY + loop);
                    buffer.drawLine(29 + logoX + loop, 20 + logoY + loop,
                            25 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(25 + logoX + loop, 30 + logoY + loop,
                            30 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(30 + logoX + loop, 30 + logoY + loop,
                            34 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(29 + logoX + loop, 20 + logoY + loop,
                            34 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(39 + logoX + loop, 20 + logoY + loop,
                            35 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(39 + logoX + loop, 20 + logoY + loop,
                            44 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(44 + logoX + loop, 20 + logoY + loop,
                            42 + logoX + loop, 25 + logoY + loop);
                    buffer.drawLine(42 + logoX + loop, 25 + logoY + loop,
                            37 + logoX + loop, 25 + logoY + loop);
                    buffer.drawLine(37 + logoX + loop, 25 + logoY + loop,
                            41 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(49 + logoX + loop, 20 + logoY + loop,
                            45 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(45 + logoX + loop, 30 + logoY + loop,
                            50 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(49 + logoX + loop, 20 + logoY + loop,
                            54 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(59 + logoX + loop, 20 + logoY + loop,
                            54 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(59 + logoX + loop, 20 + logoY + loop,
                            64 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(57 + logoX + loop, 25 + logoY + loop,
                            62 + logoX + loop, 25 + logoY + loop);
                    buffer.drawLine(54 + logoX + loop, 30 + logoY + loop,
                            59 + logoX + loop, 30 + logoY + loop);
                    // The underline sits at a fixed x = 14, y = 34 and ignores logoX, which is
                    // already 0 by the time lineProgress grows.
                    if (lineProgress > 0) {
                        buffer.drawLine(14 + (loop), 34 + (loop), 14
                                + lineProgress + (loop), 34 + (loop));
                    }
                }
                // Shown once the underline has reached width - 24, the length at which update
                // stops growing it. With width 176 it stops at 155 after 31 frames.
                if (lineProgress >= getWidth() - 24) {
                    drawYellowText("Press any key to start", getWidth() / 2,
                            ((getHeight() - 34) / 2) + 34, buffer);
                }
                break;
            case 4:
                // Same two-pass shadow drawing as the title, with a different set of strokes.
                for (int loop = 1; loop > -1; loop--) {
                    int fade;
                    if (loop == 1) {
                        fade = flashLevel - 200;
                    } else {
                        fade = flashLevel;
                    }
                    if (fade < 0) {
                        fade = 0;
                    }
                    buffer.setColor(fade, fade, 0x00);
                    buffer.drawLine(10 + logoX + loop, 5 + logoY + loop,
                            5 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(10 + logoX + loop, 5 + logoY + loop,
                            20 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(5 + logoX + loop, 20 + logoY + loop,
                            15 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(15 + logoX + loop, 20 + logoY + loop,
                            17 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(25 + logoX + loop, 5 + logoY + loop,
                            21 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(25 + logoX + loop, 5 + logoY + loop,
                            30 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(26 + logoX + loop, 15 + logoY + loop,
                            30 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(23 + logoX + loop, 10 + logoY + loop,
                            28 + logoX + loop, 10 + logoY + loop);
                    buffer.drawLine(35 + logoX + loop, 5 + logoY + loop,
                            31 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(40 + logoX + loop, 5 + logoY + loop,
                            36 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(35 + logoX + loop, 5 + logoY + loop,
                            36 + logoX + loop, 10 + logoY + loop);
                    buffer.drawLine(36 + logoX + loop, 10 + logoY + loop,
                            40 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(45 + logoX + loop, 5 + logoY + loop,
                            41 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(45 + logoX + loop, 5 + logoY + loop,
                            50 + logoX + loop, 5 + logoY + loop);
                    buffer.drawLine(43 + logoX + loop, 10 + logoY + loop,
                            48 + logoX + loop, 10 + logoY + loop);
                    buffer.drawLine(41 + logoX + loop, 15 + logoY + loop,
                            46 + logoX + loop, 15 + logoY + loop);
                    buffer.drawLine(24 + logoX + loop, 20 + logoY + loop,
                            18 + logoX + loop, 35 + logoY + loop);
                    buffer.drawLine(18 + logoX + loop, 35 + logoY + loop,
                            28 + logoX + loop, 35 + logoY + loop);
                    buffer.drawLine(28 + logoX + loop, 35 + logoY + loop,
                            34 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(24 + logoX + loop, 20 + logoY + loop,
                            34 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(39 + logoX + loop, 20 + logoY + loop,
                            38 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(38 + logoX + loop, 30 + logoY + loop,
                            44 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(49 + logoX + loop, 20 + logoY + loop,
                            44 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(49 + logoX + loop, 20 + logoY + loop,
                            54 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(47 + logoX + loop, 25 + logoY + loop,
                            52 + logoX + loop, 25 + logoY + loop);
                    buffer.drawLine(44 + logoX + loop, 30 + logoY + loop,
                            49 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(59 + logoX + loop, 20 + logoY + loop,
                            55 + logoX + loop, 30 + logoY + loop);
                    buffer.drawLine(59 + logoX + loop, 20 + logoY + loop,
                            64 + logoX + loop, 20 + logoY + loop);
                    buffer.drawLine(64 + logoX + loop, 20 + logoY + loop,
                            62 + logoX + loop, 25 + logoY + loop);
                    buffer.drawLine(62 + logoX + loop, 25 + logoY + loop,
                            57 + logoX + loop, 25 + logoY + loop);
                    buffer.drawLine(57 + logoX + loop, 25 + logoY + loop,
                            61 + logoX + loop, 30 + logoY + loop);
                    // This underline starts at x = 36 and stops growing at width - 46.
                    if (lineProgress > 0) {
                        buffer.drawLine(36 + (loop), 34 + (loop), 36
                                + lineProgress + (loop), 34 + (loop));
                    }
                }

                // Exactly 1 kill takes the singular wording; 0 and every other count take the
                // plural.
                if (lineProgress >= getWidth() - 46) {
                    if (kills == 1) {
                        drawYellowText(kills + " confirmed kill.",
                                getWidth() / 2, ((getHeight() - 34) / 2) + 34,
                                buffer);
                    } else {
                        drawYellowText(kills + " confirmed kills.",
                                getWidth() / 2, ((getHeight() - 34) / 2) + 34,
                                buffer);
                    }
                }
                break;
            case 5:
                buffer.setColor(0xff, 0xff, 0x00);
                buffer.drawRect(5, 5, getWidth() - 10, getHeight() - 10);
                drawYellowText("-= Starbase =-", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText(
                        "<<  " + spaceMenuItems[spaceMenuIndex] + "  >>",
                        getWidth() / 2, (getHeight() / 6) * 3, buffer);

                // Repair costs 10 credits per missing hull point, so hull 20 at health 14 costs
                // 60. The price is shown red when credits fall short, which matches the check
                // keyPressed makes before repairing.
                if (spaceMenuItems[spaceMenuIndex].equals("Repair ship")) {
                    if (fleet.sprites[0].credits < ((fleet.sprites[0].initialHealth - fleet.sprites[0].health) * 10)) {
                        drawRedText(
                                ((fleet.sprites[0].initialHealth - fleet.sprites[0].health) * 10)
                                        + " / " + fleet.sprites[0].credits
                                        + " credits", getWidth() / 2,
                                (getHeight() / 6) * 4, buffer);
                    } else {
                        drawYellowText(
                                ((fleet.sprites[0].initialHealth - fleet.sprites[0].health) * 10)
                                        + " / " + fleet.sprites[0].credits
                                        + " credits", getWidth() / 2,
                                (getHeight() / 6) * 4, buffer);
                    }
                }
                // Each upgrade line shows the next level's name and price only while its level is
                // below the bound tested here. keyPressed tests the same bound before buying, so
                // nothing is offered that cannot be bought.
                if (spaceMenuItems[spaceMenuIndex].equals("Upgrade ship")) {
                    if (shipUpgradeLevel < shipNames.length - 1) {
                        drawYellowText(shipNames[shipUpgradeLevel + 1],
                                getWidth() / 2, (getHeight() / 6) * 4, buffer);

                        if (fleet.sprites[0].credits < shipPrices[shipUpgradeLevel + 1]) {
                            drawRedText(shipPrices[shipUpgradeLevel + 1]
                                    + " / " + fleet.sprites[0].credits
                                    + " credits", getWidth() / 2,
                                    (getHeight() / 6) * 5, buffer);
                        } else {
                            drawYellowText(shipPrices[shipUpgradeLevel + 1]
                                    + " / " + fleet.sprites[0].credits
                                    + " credits", getWidth() / 2,
                                    (getHeight() / 6) * 5, buffer);
                        }

                    }
                }
                if (spaceMenuItems[spaceMenuIndex].equals("Upgrade shields")) {
                    if (shieldLevel < shieldNames.length - 2) {
                        drawYellowText(shieldNames[shieldLevel + 1],
                                getWidth() / 2, (getHeight() / 6) * 4, buffer);

                        if (fleet.sprites[0].credits < shieldPrices[shieldLevel + 1]) {
                            drawRedText(shieldPrices[shieldLevel + 1]
                                    + " / " + fleet.sprites[0].credits
                                    + " credits", getWidth() / 2,
                                    (getHeight() / 6) * 5, buffer);
                        } else {
                            drawYellowText(shieldPrices[shieldLevel + 1]
                                    + " / " + fleet.sprites[0].credits
                                    + " credits", getWidth() / 2,
                                    (getHeight() / 6) * 5, buffer);
                        }
                    }
                }
                if (spaceMenuItems[spaceMenuIndex].equals("Upgrade lasers")) {
                    if (laserLevel < laserNames.length - 2) {
                        drawYellowText(laserNames[laserLevel + 1], getWidth() / 2,
                                (getHeight() / 6) * 4, buffer);

                        if (fleet.sprites[0].credits < laserPrices[laserLevel + 1]) {
                            drawRedText(laserPrices[laserLevel + 1] + " / "
                                    + fleet.sprites[0].credits + " credits",
                                    getWidth() / 2, (getHeight() / 6) * 5,
                                    buffer);
                        } else {
                            drawYellowText(laserPrices[laserLevel + 1] + " / "
                                    + fleet.sprites[0].credits + " credits",
                                    getWidth() / 2, (getHeight() / 6) * 5,
                                    buffer);
                        }
                    }
                }
                if (spaceMenuItems[spaceMenuIndex].equals("Upgrade missiles")) {
                    if (missileLevel < missileNames.length - 2) {
                        drawYellowText(missileNames[missileLevel + 1],
                                getWidth() / 2, (getHeight() / 6) * 4, buffer);

                        if (fleet.sprites[0].credits < missilePrices[missileLevel + 1]) {
                            drawRedText(missilePrices[missileLevel + 1] + " / "
                                    + fleet.sprites[0].credits + " credits",
                                    getWidth() / 2, (getHeight() / 6) * 5,
                                    buffer);
                        } else {
                            drawYellowText(missilePrices[missileLevel + 1] + " / "
                                    + fleet.sprites[0].credits + " credits",
                                    getWidth() / 2, (getHeight() / 6) * 5,
                                    buffer);
                        }
                    }
                }
                break;
            case 6:
                buffer.setColor(0xff, 0xff, 0x00);
                buffer.drawRect(5, 5, getWidth() - 10, getHeight() - 10);
                drawYellowText("Congratulations! You", getWidth() / 2,
                        getHeight() / 6, buffer);
                drawYellowText("have been promoted", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("to the rank of:", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText(rankNames[rankIndex], getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);

                buffer.drawImage(rankImages[rankIndex], getWidth() / 2,
                        ((getHeight() / 6) * 5) - 1, Graphics.VCENTER
                                | Graphics.HCENTER);
                break;
            case 7:
                buffer.setColor(0xff, 0xff, 0x00);
                buffer.drawRect(5, 5, getWidth() - 10, getHeight() - 10);
                drawYellowText("-= Statistics =-", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText(kills + " confirmed kills.", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                // distance counts frames, so 50 frames make one light year; 1200 frames shows 24.
                drawYellowText((distance / 50) + " light years flown.",
                        getWidth() / 2, (getHeight() / 6) * 3, buffer);
                drawYellowText(fleet.sprites[0].credits + " credits.", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("Rank: " + rankNames[rankIndex], getWidth() / 2,
                        (getHeight() / 6) * 5, buffer);
                break;
            case 8:

                // White background with the three images sliding into place. shakeOffset lifts all
                // three by the same amount.
                buffer.setColor(255, 255, 255);
                buffer.fillRect(0, 0, getWidth(), getHeight());
                buffer.drawImage(lostImage, getWidth() / 2 + 10, lostImageY
                        - shakeOffset, Graphics.BOTTOM | Graphics.HCENTER);
                buffer.drawImage(inImage, inImageX,
                        (getHeight() / 2) - shakeOffset, Graphics.RIGHT | Graphics.VCENTER);
                buffer.drawImage(codeImage, getWidth() / 2 + 5, getHeight()
                        - codeImageY - shakeOffset, Graphics.TOP
                        | Graphics.HCENTER);
                // This grey also colours the sparkles drawn after the grid lines.
                buffer.setColor(100, 100, 100);
                for (int loop = 0; loop < gridX.length; loop++) {
                    buffer.drawLine(gridX[loop], 0, gridX[loop], getHeight());
                }

                for (int loop = 0; loop < sparkles.length; loop++) {
                    buffer.drawLine(sparkles[loop][0], sparkles[loop][1],
                            sparkles[loop][0], sparkles[loop][1]);
                }
                break;
            case 9: // choose control type
                buffer.setColor(0xff, 0xff, 0x00);
                drawYellowText("CONTROL TYPE", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText("<<  " + controlNames[selectionIndex] + "  >>",
                        getWidth() / 2, (getHeight() / 6) * 3, buffer);
                break;
            case 10: // choose game type
                buffer.setColor(0xff, 0xff, 0x00);
                drawYellowText("GAME TYPE", getWidth() / 2, getHeight() / 6, buffer);
                drawYellowText("<<  " + gameTypeNames[selectionIndex] + "  >>",
                        getWidth() / 2, (getHeight() / 6) * 3, buffer);
                break;
            case 11: // game saved
                buffer.setColor(0xff, 0xff, 0x00);
                buffer.drawRect(5, 5, getWidth() - 10, getHeight() - 10);
                drawYellowText("Game saved.", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                break;
            case 12:
                buffer.setColor(0xff, 0xff, 0x00);
                drawYellowText("Select Callsign", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText("<<  " + callsigns[selectionIndex] + "  >>",
                        getWidth() / 2, (getHeight() / 6) * 3, buffer);
                break;
            case 13:
                buffer.setColor(0xff, 0xff, 0x00);
                drawYellowText("Select Squadron", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText("<<  " + squadronNames[selectionIndex] + "  >>",
                        getWidth() / 2, (getHeight() / 6) * 3, buffer);
                drawYellowText("'" + squadronMottos[selectionIndex] + "'",
                        getWidth() / 2, (getHeight() / 6) * 5, buffer);
                break;
            case 14:
                drawYellowText("2064: It has now been", getWidth() / 2,
                        getHeight() / 6, buffer);
                drawYellowText("over a decade since the", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("solar system's sun", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("collapsed, opening a", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("massive worm hole", getWidth() / 2,
                        (getHeight() / 6) * 5, buffer);
                break;
            case 15:
                drawYellowText("allowing through the", getWidth() / 2,
                        getHeight() / 6, buffer);
                drawYellowText("ruthless invading army", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("of The Fallen. You are a", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("fresh recruit out of the", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("academy, you have spent", getWidth() / 2,
                        (getHeight() / 6) * 5, buffer);
                break;
            case 16:
                drawYellowText("most of your life", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText("knowing nothing but war", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("- now it is your chance", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("to get payback for all", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("the friends and family", getWidth() / 2,
                        (getHeight() / 6) * 5, buffer);
                break;
            case 17:
                drawYellowText("you've lost to The", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText("Fallen and to show them", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("once and for all that", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("they are not welcome", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("in this galaxy.", getWidth() / 2,
                        (getHeight() / 6) * 5, buffer);
                break;
            case 18:
                drawYellowText("2 = Up", getWidth() / 2, (getHeight() / 5) * 1,
                        buffer);
                drawYellowText("8 = Down", getWidth() / 2, (getHeight() / 5) * 2,
                        buffer);
                drawYellowText("4 = Left", getWidth() / 2, (getHeight() / 5) * 3,
                        buffer);
                drawYellowText("6 = Right", getWidth() / 2, (getHeight() / 5) * 4,
                        buffer);
                break;
            case 19:
                drawYellowText("5 = Fire lasers", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("* # = Fire missile", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("0 = Pause game", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                break;
            case 20:
                // Same rings and ticks as the play HUD, placed on fixed rows at height / 6 * 2 and
                // height / 6 * 4 and driven by update's demo in state 20.
                if (fleet.sprites[0].shield > 0) {
                    buffer.setColor(0x00, 0x37, 0x00);
                    buffer.fillArc(6, (getHeight() / 6) * 2 - 9, 15, 15, 0,
                            (fleet.sprites[0].shield * 1000 / fleet.sprites[0].maxShield)
                                    * 360 / 1000);
                    buffer.setColor(0x00, 0xff, 0x00);
                    buffer.fillArc(5, (getHeight() / 6) * 2 - 10, 15, 15, 0,
                            (fleet.sprites[0].shield * 1000 / fleet.sprites[0].maxShield)
                                    * 360 / 1000);
                }
                if (fleet.sprites[0].health > 0) {
                    buffer.setColor(0x37, 0x00, 0x00);
                    buffer.fillArc(9, ((getHeight() / 6) * 2) - 6, 9, 9, 0,
                            (fleet.sprites[0].health * 1000 / fleet.sprites[0].initialHealth)
                                    * 360 / 1000);
                    buffer.setColor(0xff, 0x00, 0x00);
                    buffer.fillArc(8, ((getHeight() / 6) * 2) - 7, 9, 9, 0,
                            (fleet.sprites[0].health * 1000 / fleet.sprites[0].initialHealth)
                                    * 360 / 1000);
                }
                if (fleet.sprites[0].ammo > 0) {
                    for (int loop = 0; loop < fleet.sprites[0].ammo; loop++) {
                        buffer.setColor(0x00, 0xff, 0x00);
                        buffer.drawLine(6 + (loop * 3), ((getHeight() / 6) * 4),
                                6 + (loop * 3),
                                ((getHeight() / 6) * 4) - 5);
                        buffer.setColor(0x00, 0x37, 0x00);
                        buffer.drawLine(7 + (loop * 3),
                                ((getHeight() / 6) * 4) + 1, 7 + (loop * 3),
                                ((getHeight() / 6) * 4) - 5);
                    }
                }
                drawYellowText("= health & shields", getWidth() / 3 * 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("= no. of missiles", getWidth() / 3 * 2,
                        (getHeight() / 6) * 4, buffer);
                break;
            case 21:
                drawYellowText("As the Fallen", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText("mothership erupts into", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("flames before you,", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("every other ship in", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("the Fallen's fleet", getWidth() / 2,
                        (getHeight() / 6) * 5, buffer);
                break;
            case 22:
                drawYellowText("begins to self-destruct", getWidth() / 2,
                        getHeight() / 6, buffer);
                drawYellowText("and within minutes there", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("is not a single alien", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("fighter left.  Finally", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("the Fallen have been", getWidth() / 2,
                        (getHeight() / 6) * 5, buffer);
                break;
            case 23:
                drawYellowText("defeated and the", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText("humam race is safe", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("again - all thanks", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("to you!", getWidth() / 2, (getHeight() / 6) * 4,
                        buffer);
                break;
            case 24:
                drawYellowText("As you land at Terran", getWidth() / 2,
                        getHeight() / 6, buffer);
                drawYellowText("HQ to join the", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("celebrations your", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("superior officer takes", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("you aside and tells you", getWidth() / 2,
                        (getHeight() / 6) * 5, buffer);
                break;
            case 25:
                drawYellowText("he has a very important", getWidth() / 2,
                        getHeight() / 6, buffer);
                drawYellowText("mission for you. The", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("worm hole through which", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("the aliens came is still", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("open and there is", getWidth() / 2,
                        (getHeight() / 6) * 5, buffer);
                break;
            case 26:
                drawYellowText("nothing to stop more", getWidth() / 2,
                        getHeight() / 6, buffer);
                drawYellowText("coming through in the", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("future - the only", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("solution is to take the", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("fight to the Fallen", getWidth() / 2,
                        (getHeight() / 6) * 5, buffer);
                break;
            case 27:
                drawYellowText("homeworld and ensure", getWidth() / 2,
                        getHeight() / 6, buffer);
                drawYellowText("they never return again.", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("You have been chosen", getWidth() / 2,
                        (getHeight() / 6) * 3, buffer);
                drawYellowText("to lead this dangerous", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("operation", getWidth() / 2, (getHeight() / 6) * 5,
                        buffer);
                break;
            case 28:
                drawYellowText("- but that is", getWidth() / 2, getHeight() / 6,
                        buffer);
                drawYellowText("another story...", getWidth() / 2,
                        (getHeight() / 6) * 2, buffer);
                drawYellowText("CONGRATULATIONS!", getWidth() / 2,
                        (getHeight() / 6) * 4, buffer);
                drawYellowText("THE END", getWidth() / 2, (getHeight() / 6) * 5,
                        buffer);
                break;
        }

        // Flush buffer to screen:
        if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    //
    // Runs the game loop.
    //
    public void run() {
        // Fixed-step loop: each pass updates and repaints, then sleeps for whatever is left of 66
        // ms, about 15 frames a second. A pass that takes longer than 66 ms starts the next one at
        // once with no catch-up, so the game slows down rather than skipping frames.
        long startTime;
        int duration;

        // Stars and intro fields are set once, from this thread, before the first update.
        initStars();

        for (;;) {
            startTime = System.currentTimeMillis();
            if (!paused) {
                update();
            }
            duration = (int) (System.currentTimeMillis() - startTime);
            if (duration < 66) {
                try {
                    Thread.sleep(66 - duration);
                } catch (Exception e) {
                }
            }
        }
    }

    public void initStars() {
        // some intro screen initialisation stuff:
        logoX = 50;
        logoY = 50;
        flashLevel = 0;
        lineProgress = 0;
        frameCounter = 0;
        arcadeControls = false;
        arcadeMode = false;
        selectionIndex = 0;

        for (int loop = 0; loop < starsFar.length; loop++) {
            // Each star gets a generator seeded with the time plus its index, so stars placed in
            // the same millisecond land in different places.
            random = new Random(System.currentTimeMillis() + loop);
            starsFar[loop][0] = Math.abs(random.nextInt() % getWidth());
            starsFar[loop][1] = Math.abs(random.nextInt() % getHeight());
        }
        for (int loop = 0; loop < starsNear.length; loop++) {
            random = new Random(System.currentTimeMillis() + loop);
            starsNear[loop][0] = Math.abs(random.nextInt() % getWidth());
            starsNear[loop][1] = Math.abs(random.nextInt() % getHeight());
        }
        for (int loop = 0; loop < particles.length; loop++) {
            random = new Random(System.currentTimeMillis() + loop);
            // abs of nextInt() % 8 gives 0 to 7, so sizes run from 12 to 19.
            particles[loop][0] = (Math.abs(random.nextInt() % 8) + 12);
            // (nextInt() % width) * 3 under abs spreads the starting x over up to three screen
            // widths, so the blobs drift in at staggered times.
            particles[loop][1] = Math.abs(random.nextInt() % getWidth() * 3);
            particles[loop][2] = Math.abs(random.nextInt() % getHeight());
            particles[loop][3] = palette[Math.abs(random.nextInt() % 5)][0];
            particles[loop][4] = palette[Math.abs(random.nextInt() % 5)][1];
            particles[loop][5] = palette[Math.abs(random.nextInt() % 5)][2];
        }
    }

    /**
     * Replaces every sprite with a blank one and builds the player's ship at index 0 from the
     * level-0 tables. It then zeroes progress and ends on the main menu. arcadeMode and
     * arcadeControls keep their values; loadGame clears arcadeMode itself before calling this.
     */
    public void resetGame() {
        // Every slot, 0 included, first gets a blank Sprite, so nothing from the previous game
        // survives before the ship is rebuilt.
        for (int loop = 0; loop < fleet.sprites.length; loop++) {
            fleet.sprites[loop] = new Sprite();
        }
        kills = 0;
        missionTimer = 0;
        distance = 0;
        rankIndex = 0;
        jumpProgress = 0;
        shipUpgradeLevel = 0;
        laserLevel = 0;
        shieldLevel = 0;
        reserve = 0;
        missileLevel = 0;
        loadedExtra = 0;
        callsignIndex = 0;
        squadronIndex = 0;

        // The player's ship takes the level-0 entry of every ship, shield, laser and missile table
        // and the first callsign, since callsignIndex was just zeroed.
        fleet.sprites[0] = new Sprite(callsigns[callsignIndex],
                shipImagePaths[shipUpgradeLevel], (getHeight() / 2),
                flagOne, shipHull[shipUpgradeLevel],
                shieldCapacity[shieldLevel],
                80, shieldColour[shieldLevel], 3, 3,
                laserDamage[laserLevel], laserRate[laserLevel], 8,
                shipMissiles[shipUpgradeLevel],
                missileDamage[missileLevel],
                missileSpeed[missileLevel], 0, 0, false, getWidth(),
                getHeight());

        // A new game starts with lives at 0; the game-type menu sets 3 for "Arcade".
        lives = 0;
        extraLifeKills = 0;
        bossDefeated = false;
        // Ends on the main menu, so a key on the title or the game-over screen leads there with a
        // fresh ship.
        state = 1;
    }

    //
    // Updates the game.
    //
    public void update() {
        System.gc();

        // scroll background stars:
        for (int loop = 0; loop < starsFar.length; loop++) {
            // Far stars move one pixel per frame. A star at x of 0 or less jumps back to the right
            // edge at a new random y.
            if (starsFar[loop][0] > 0) {
                starsFar[loop][0]--;
            } else {
                random = new Random(System.currentTimeMillis() + loop);
                starsFar[loop][0] = getWidth();
                starsFar[loop][1] = Math.abs(random.nextInt() % getHeight());
            }
        }
        for (int loop = 0; loop < starsNear.length; loop++) {
            if (starsNear[loop][0] > 0) {
                // Near stars move two pixels, so one can sit at -1 for a frame before it wraps.
                starsNear[loop][0] -= 2;
            } else {
                random = new Random(System.currentTimeMillis() + loop);
                starsNear[loop][0] = getWidth();
                starsNear[loop][1] = Math.abs(random.nextInt() % getHeight());
            }
        }

        // state dependent updates:
        switch (state) {
            case 2:
                // Blobs drift two pixels left. Once fully off the left edge, each one has about a
                // one-in-sixty chance per frame to come back at the right edge with a new size, y
                // and colour, which staggers their return.
                for (int loop = 0; loop < particles.length; loop++) {
                    particles[loop][1] -= 2;
                    random = new Random(System.currentTimeMillis() + loop);
                    if (particles[loop][1] < 0 - particles[loop][0]) {
                        if (Math.abs(random.nextInt() % 60) == 1) {
                            particles[loop][0] = (Math.abs(random.nextInt() % 8) + 12);
                            particles[loop][1] = getWidth();
                            particles[loop][2] = Math
                                    .abs(random.nextInt() % getHeight());
                            particles[loop][3] = palette[Math
                                    .abs(random.nextInt() % 5)][0];
                            particles[loop][4] = palette[Math
                                    .abs(random.nextInt() % 5)][1];
                            particles[loop][5] = palette[Math
                                    .abs(random.nextInt() % 5)][2];
                        }
                    }
                }

                // Sprites move first, so the scoring pass below reads dead flags from the same
                // frame.
                fleet.updateAll();

                // score the player when a baddie dies:
                for (int loop = 0; loop < fleet.sprites.length; loop++) {
                    // Sprite 0 is never scored, because its hostile flag always equals its own.
                    // Clearing dead after scoring makes each death count only once.
                    if (fleet.sprites[loop].dead
                            && fleet.sprites[loop].hostile != fleet.sprites[0].hostile) {
                        kills++;

                        // Every kill advances extraLifeKills, so each 31st kill raises lives
                        // by one, up to 9. It grows only when it is already above 0.
                        extraLifeKills++;
                        if (extraLifeKills > 30) {
                            if (lives > 0) {
                                lives++;
                                extraLifeKills = 0;
                                if (lives > 9) {
                                    lives = 9;
                                }
                            }
                        }

                        // The dead sprite's credits are added to the player's, which the starbase
                        // shows and spends.
                        fleet.sprites[0].credits += fleet.sprites[loop].credits;
                        fleet.sprites[loop].dead = false;

                        // Killing an AI_HUNT sprite ends the mission at once. missionTimer is set
                        // to missionLength, and the next frame's increment (while the ship has
                        // health) puts it past the limit.
                        if (fleet.sprites[loop].ai == fleet.AI_HUNT) {
                            bossDefeated = true;
                            missionTimer = missionLength;
                        }
                    }

                }
                // Timer and distance stop while health is 0 or less, so a destroyed ship neither
                // ends the mission nor moves the game on.
                if (fleet.sprites[0].health > 0) {
                    missionTimer++;
                    distance++;
                }
                if (missionTimer > missionLength
                        && fleet.countActive() == flagOne
                        && fleet.sprites[0].health > 0) {
                    // arcadeMode is set by choosing "Arcade". There the mission never ends in
                    // a jump: missiles are refilled and the timer starts over. Otherwise the ship
                    // stops and jumpProgress grows 5 pixels a frame, sliding the drawn ship to the
                    // right.
                    if (arcadeMode) {
                        fleet.sprites[0].ammo = fleet.sprites[0].initialAmmo;
                        missionTimer = 0;
                    } else {
                        fleet.sprites[0].velX = 0;
                        fleet.sprites[0].velY = 0;
                        jumpProgress += 5;
                        fleet.sprites[0].shield = -100;
                    }
                }

                // depart with a jump:
                if (missionTimer > missionLength
                        && fleet.countActive() == flagOne
                        && jumpProgress > getWidth()) {
                    // The jump must carry the ship more than one screen width before either screen
                    // appears. Promotion is due once kills reach the next rank's threshold; for
                    // example, 20 kills at rank 0 reach "Private". The last rank has none.
                    if (rankIndex < rankNames.length - flagOne
                            && kills >= rankThresholds[rankIndex + flagOne]) {
                        state = 6;
                    } else {
                        state = 5;
                    }
                }

                // fill the galaxy with enemies:
                random = new Random(System.currentTimeMillis());
                // Enemy templates unlock with kills: 0 to 24 kills allow only template 0, and 60
                // kills allow templates 0 to 2. The range is capped at the number of templates.
                int templateRange = kills / 25 + flagOne;
                if (templateRange > fleet.templates.length) {
                    templateRange = fleet.templates.length;
                }
                // The enemy cap grows by one per 500 frames of distance, from 4 up to 9; distance
                // 1500 allows 7.
                int foeMax = distance / 500 + 4;
                if (foeMax > 9) { // max enemies allowed
                    foeMax = 9;
                }
                // A new enemy is tried only below the cap, while mission time remains, and on
                // about one frame in eight, since abs of nextInt() % 8 is 1 with odds near one in
                // eight.
                if (fleet.countActive() < foeMax
                        && missionTimer < missionLength
                        && Math.abs(random.nextInt() % 8) == flagOne) {
                    // Ordinary spawning stops once distance reaches missionLength *
                    // (templates.length + 3) frames. The boss check below starts just past that
                    // same distance.
                    if (distance < missionLength
                            * (fleet.templates.length + 3)) {
                        int templateID;
                        do {
                            // The draw repeats while the template has templateHostile false and
                            // either fails a 1-in-4 roll or countAllies() is above one. A
                            // template with templateHostile true is accepted on its first draw.
                            // While countAllies() is above one, only such a template ends the
                            // loop.
                            templateID = Math.abs(random.nextInt() % templateRange);
                        } while (!fleet.templateHostile[templateID]
                                && Math.abs(random.nextInt() % 4) != flagOne
                                || !fleet.templateHostile[templateID]
                                && fleet.countAllies() > flagOne);
                        fleet.spawnTemplate(templateID, getWidth(),
                                getHeight());
                    }
                }

                // spawn final boss:
                if (distance > missionLength * (fleet.templates.length + 3)
                        && fleet.countActive() == flagOne
                        && jumpProgress < 1) {
                    // The boss is spawned only past that distance, while countActive() reports one
                    // and before any jump has started.
                    fleet.spawnCustom("FINAL BOSS", "/boss.png", getWidth() + 50,
                            (getHeight() / 2), -flagOne, 80, 40, 100, 3,
                            flagOne, flagOne, 6, 2, 12, 0, 0, 0, 5,
                            1000, true, getWidth(), getHeight());
                }

                // once the mission time is up, switch the remaining wingmen to ai mode 1:
                if (missionTimer > missionLength) {
                    // Once time is up, remaining non-hostile sprites with a non-zero ai switch to
                    // ai 1 while countAllies() is above one. Sprites with ai 0 are left as they
                    // are.
                    if (fleet.countAllies() > flagOne) {
                        for (int loop = 0; loop < fleet.sprites.length; loop++) {
                            if (!fleet.sprites[loop].hostile) {
                                if (fleet.sprites[loop].ai != fleet.AI_NONE) {
                                    fleet.sprites[loop].ai = fleet.AI_FOLLOW;
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                // animate title logo:
                if (logoX > 0) {
                    logoX -= 2;
                    logoY -= 2;
                    flashLevel += 10;
                } else {
                    if (lineProgress < getWidth() - 24) {
                        lineProgress += 5;
                    }
                }
                break;
            case 4:
                // animate game over logo:
                if (logoX > 0) {
                    logoX -= 2;
                    logoY -= 2;
                    flashLevel += 10;
                } else {
                    if (lineProgress < getWidth() - 46) {
                        lineProgress += 5;
                    }
                }
                break;
            case 6:
                // update pilot rank:
                while (rankIndex < rankNames.length - flagOne
                        && kills >= rankThresholds[rankIndex + flagOne]) {
                    // This runs every frame on the promotion screen. rankIndex climbs while kills
                    // meet the next rank's threshold and stops at the last rank. For example, 30
                    // kills from rank 0 climb through 1 and 2, then stop because 30 is below 40.
                    rankIndex++;
                }
                break;
            case 8:
                // splash screen animation:
                if (lostImageY < getHeight() / 3) {
                    lostImageY += flagOne;
                }
                if (inImageX < getWidth() / 2 - 10) {
                    inImageX += flagOne;
                }
                if (codeImageY < getHeight() / 3) {
                    codeImageY += flagOne;
                }
                gridTick++;
                // gridTick runs 1, 2, 3 and then resets to 0, so the lines and sparkles refresh
                // every third frame.
                if (gridTick > 2) {
                    gridTick = 0;
                    for (int loop = 0; loop < gridX.length; loop++) {
                        random = new Random(System.currentTimeMillis()
                                * (loop + flagOne)); // vary the seed per line
                        gridX[loop] = Math.abs(random.nextInt() % getWidth());
                    }

                    for (int loop = 0; loop < sparkles.length; loop++) {
                        random = new Random(System.currentTimeMillis()
                                * (loop + flagOne));
                        sparkles[loop][0] = Math.abs(random.nextInt()
                                % getWidth());
                        sparkles[loop][1] = Math.abs(random.nextInt()
                                % getHeight());
                    }

                    if (shakeOffset > 0) {
                        shakeOffset = 0;
                    }
                    // random here is the generator made for the last sparkle. The shake is cleared
                    // at each refresh and set to 0 to 19 on about one refresh in ten.
                    if (Math.abs(random.nextInt() % 10) == 1) {
                        shakeOffset = Math.abs(random.nextInt() % 20);
                    }
                }
                break;
            case 20:
                // Every fourth frame the demo drains one shield point, or one health point once
                // the shield is gone, and refills both when health reaches 0. Missiles count down
                // and refill at 0, so the screen loops on its own.
                frameCounter++;
                if (frameCounter > 3) {
                    frameCounter = 0;
                    if (fleet.sprites[0].shield > 0) {
                        fleet.sprites[0].shield = fleet.sprites[0].shield
                                - flagOne;
                    } else if (fleet.sprites[0].health > 0) {
                        fleet.sprites[0].health = fleet.sprites[0].health
                                - flagOne;
                    } else {
                        fleet.sprites[0].health = fleet.sprites[0].initialHealth;
                        fleet.sprites[0].shield = fleet.sprites[0].maxShield;
                    }
                    fleet.sprites[0].ammo--;
                    if (fleet.sprites[0].ammo == 0) {
                        fleet.sprites[0].ammo = fleet.sprites[0].initialAmmo;
                    }
                }
                break;
        }

        // call paint()
        repaint();
        // serviceRepaints blocks until paint has run, so each frame is drawn before run measures
        // the time taken and sleeps.
        serviceRepaints();
    }

    //
    // Called when a key has been pressed.
    //
    public void keyPressed(int keyCode) {
        int loop;
        switch (state) {
            case 1:
                // choose main menu item
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    selectionIndex--;
                }
                if (keyCode == -2 || keyCode == KEY_NUM8) {
                    selectionIndex++;
                }
                if (keyCode == -3 || keyCode == KEY_NUM4) {
                    selectionIndex--;
                }
                if (keyCode == -4 || keyCode == KEY_NUM6) {
                    selectionIndex++;
                }
                // Wraps the cursor: up from "New Game" lands on "Intro", and down from "Intro"
                // returns to "New Game".
                if (selectionIndex < 0) {
                    selectionIndex = mainMenuItems.length - flagOne;
                }
                if (selectionIndex > mainMenuItems.length - flagOne) {
                    selectionIndex = 0;
                }
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    // select new game
                    if (mainMenuItems[selectionIndex].equals("New Game")) {
                        selectionIndex = 0;
                        state = 9;
                    }
                    // select load game
                    if (mainMenuItems[selectionIndex].equals("Load Game")) {
                        // loadGame ends on the starbase whether or not a save was found.
                        loadGame();
                    }
                    // select intro animation
                    if (mainMenuItems[selectionIndex].equals("Intro")) {
                        state = 14;
                    }
                    // select help
                    if (mainMenuItems[selectionIndex].equals("Help")) {
                        state = 18;
                    }
                }
                break;
            case 2:
                // play game:
                if (fleet.sprites[0].alive && fleet.sprites[0].health > 0
                        && jumpProgress == 0) {
                    // arcadeControls is false after choosing "Realistic". In that case each
                    // press adds one to the velocity, so speed keeps building with repeated
                    // presses. Otherwise a press sets a fixed speed of 2, and keyReleased zeroes
                    // it.
                    if (!arcadeControls) {
                        if (keyCode == -1 || keyCode == KEY_NUM2) {
                            fleet.sprites[0].velY -= flagOne;
                        }
                        if (keyCode == -2
                                || keyCode == KEY_NUM8) {
                            fleet.sprites[0].velY += flagOne;
                        }
                        if (keyCode == -3 || keyCode == KEY_NUM4) {
                            fleet.sprites[0].velX -= flagOne;
                        }
                        if (keyCode == -4
                                || keyCode == KEY_NUM6) {
                            fleet.sprites[0].velX += flagOne;
                        }
                        // Keys 1, 3, 7 and 9 change both axes at once for diagonal flight.
                        if (keyCode == KEY_NUM1) {
                            fleet.sprites[0].velY -= flagOne;
                            fleet.sprites[0].velX -= flagOne;
                        }
                        if (keyCode == KEY_NUM3) {
                            fleet.sprites[0].velY -= flagOne;
                            fleet.sprites[0].velX += flagOne;
                        }
                        if (keyCode == KEY_NUM7) {
                            fleet.sprites[0].velY += flagOne;
                            fleet.sprites[0].velX -= flagOne;
                        }
                        if (keyCode == KEY_NUM9) {
                            fleet.sprites[0].velY += flagOne;
                            fleet.sprites[0].velX += flagOne;
                        }
                    } else {
                        if (keyCode == -1 || keyCode == KEY_NUM2) {
                            fleet.sprites[0].velY = -flagOne * 2;
                        }
                        if (keyCode == -2
                                || keyCode == KEY_NUM8) {
                            fleet.sprites[0].velY = flagOne * 2;
                        }
                        if (keyCode == -3 || keyCode == KEY_NUM4) {
                            fleet.sprites[0].velX = -flagOne * 2;
                        }
                        if (keyCode == -4
                                || keyCode == KEY_NUM6) {
                            fleet.sprites[0].velX = flagOne * 2;
                        }
                        if (keyCode == KEY_NUM1) {
                            fleet.sprites[0].velY = -flagOne * 2;
                            fleet.sprites[0].velX = -flagOne * 2;
                        }
                        if (keyCode == KEY_NUM3) {
                            fleet.sprites[0].velY = -flagOne * 2;
                            fleet.sprites[0].velX = flagOne * 2;
                        }
                        if (keyCode == KEY_NUM7) {
                            fleet.sprites[0].velY = flagOne * 2;
                            fleet.sprites[0].velX = -flagOne * 2;
                        }
                        if (keyCode == KEY_NUM9) {
                            fleet.sprites[0].velY = flagOne * 2;
                            fleet.sprites[0].velX = flagOne * 2;
                        }
                    }

                    // missle!
                    if ((keyCode == KEY_STAR || keyCode == KEY_POUND)
                            && fleet.sprites[0].ammo > 0) {
                        // The missile takes the ship's missileDamage and shotSpeed, which the
                        // starbase sets from missileDamage and missileSpeed.
                        fleet.sprites[0].ammo--;
                        // Each missile uses one from ammo; with none left the key does nothing. It
                        // starts at the ship's position and direction.
                        fleet.spawnCustom("Missile", "/missile1.png",
                                fleet.sprites[0].x,
                                fleet.sprites[0].y,
                                fleet.sprites[0].direction,
                                fleet.sprites[0].missileDamage, 0, 0, 0,
                                fleet.sprites[0].shotSpeed,
                                fleet.sprites[0].shotSpeed, 0, 0, 0, 0, 0,
                                0, 4, flagOne, false, getWidth(),
                                getHeight());
                    }
                    if (keyCode == -5 || keyCode == KEY_NUM5) {
                        // The laser hits at once. Every sprite from index 1 with hostile set
                        // takes the laser damage if it lies wholly to the right of the ship and
                        // the ship's centre y falls strictly within its half-height. All such
                        // sprites are hit, not only the nearest, and each needs a non-null image
                        // for the size checks.
                        fleet.sprites[0].firing = true;
                        // hit every target ahead of the ship within its vertical range:
                        for (loop = flagOne; loop < fleet.sprites.length; loop++) {
                            if (fleet.sprites[0].x + fleet.sprites[0].image.getWidth() / 2
                                    < fleet.sprites[loop].x - fleet.sprites[loop].image.getWidth() / 2
                                    && fleet.sprites[0].y < fleet.sprites[loop].y
                                            + fleet.sprites[loop].image.getHeight() / 2
                                    && fleet.sprites[0].y > fleet.sprites[loop].y
                                            - fleet.sprites[loop].image.getHeight() / 2
                                    && fleet.sprites[loop].hostile) {
                                fleet.sprites[loop]
                                        .takeDamage(fleet.sprites[0].collisionDamage);
                            }
                        }
                    }

                    // pause:
                    if (keyCode == KEY_NUM0) {
                        togglePause();
                    }
                } else if (fleet.sprites[0].health < -15) {
                    // Reached only once health is below -15. Each such key press spends one
                    // life. Below 1 the game-over logo starts; otherwise the ship is
                    // restored at the left edge. "Arcade" starts the count at 3 and "Career"
                    // leaves it at 0, so in a career game a death goes straight to game over.
                    lives--;
                    if (lives < 1) {
                        // Resets the four logo fields so the game-over animation starts from its
                        // beginning.
                        logoX = 50;
                        logoY = 50;
                        flashLevel = 0;
                        lineProgress = 0;
                        state = 4;
                    } else {
                        // The respawned ship gets full health and shield and stands still at x =
                        // 15, mid-height. Missiles, credits and mission time carry on as they
                        // were.
                        fleet.sprites[0].health = fleet.sprites[0].initialHealth;
                        fleet.sprites[0].shield = fleet.sprites[0].maxShield;
                        fleet.sprites[0].velX = 0;
                        fleet.sprites[0].velY = 0;
                        fleet.sprites[0].x = 15;
                        fleet.sprites[0].y = (getHeight() / 2);
                        fleet.sprites[0].alive = true;
                    }
                }
                break;
            case 3:
                // Any key on the title starts a fresh game, even before the prompt appears.
                resetGame();
                break;
            case 4:
                // The restart key only works once the underline has reached width - 46, the same
                // test that shows the kills line.
                if (lineProgress >= getWidth() - 46) {
                    resetGame();
                }
                break;
            case 5:
                // choose menu item at space base
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    spaceMenuIndex--;
                }
                if (keyCode == -2 || keyCode == KEY_NUM8) {
                    spaceMenuIndex++;
                }
                if (keyCode == -3 || keyCode == KEY_NUM4) {
                    spaceMenuIndex--;
                }
                if (keyCode == -4 || keyCode == KEY_NUM6) {
                    spaceMenuIndex++;
                }
                if (spaceMenuIndex < 0) {
                    spaceMenuIndex = spaceMenuItems.length - flagOne;
                }
                if (spaceMenuIndex > spaceMenuItems.length - flagOne) {
                    spaceMenuIndex = 0;
                }
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    // select view stats
                    if (spaceMenuItems[spaceMenuIndex].equals("View stats")) {
                        // Like the main menu, these checks run in turn. Depart sets spaceMenuIndex
                        // back to 0 ("Repair ship"), which no later check matches.
                        state = 7;
                    }
                    // select repair ship
                    if (spaceMenuItems[spaceMenuIndex].equals("Repair ship")) {
                        // Repair is all or nothing: with fewer credits than the full cost, nothing
                        // happens.
                        if (fleet.sprites[0].credits >= ((fleet.sprites[0].initialHealth - fleet.sprites[0].health) * 10)) {
                            fleet.sprites[0].credits -= ((fleet.sprites[0].initialHealth - fleet.sprites[0].health) * 10);
                            fleet.sprites[0].health = fleet.sprites[0].initialHealth;
                        }
                    }
                    // select depart
                    if (spaceMenuItems[spaceMenuIndex].equals("Depart")) {
                        // Depart refills shield and missiles for free and places the ship at x =
                        // 15, mid-height. Hull damage stays until repaired, and kills and distance
                        // carry over.
                        spaceMenuIndex = 0;
                        missionTimer = 0;
                        jumpProgress = 0;
                        fleet.sprites[0].velX = 0;
                        fleet.sprites[0].velY = 0;
                        fleet.sprites[0].x = 15;
                        fleet.sprites[0].y = getHeight()
                                / 2;
                        fleet.sprites[0].shield = fleet.sprites[0].maxShield;
                        fleet.sprites[0].ammo = fleet.sprites[0].initialAmmo;
                        state = 2;
                    }

                    // select save game
                    if (spaceMenuItems[spaceMenuIndex].equals("Save game")) {
                        // The saved screen (state 11) appears only when the write succeeds;
                        // otherwise the starbase stays on screen.
                        saveGame();
                    }

                    // select upgrade ship
                    if (spaceMenuItems[spaceMenuIndex].equals("Upgrade ship")) {
                        if (shipUpgradeLevel < shipNames.length - 1) {
                            // Buying a hull sets both health and initialHealth to the new hull
                            // value, so it also repairs the ship, and it refills missiles to the
                            // new capacity.
                            if (fleet.sprites[0].credits >= shipPrices[shipUpgradeLevel + 1]) {
                                fleet.sprites[0].credits -= shipPrices[shipUpgradeLevel + 1];
                                shipUpgradeLevel++;
                                fleet.sprites[0].initialHealth = shipHull[shipUpgradeLevel];
                                fleet.sprites[0].health = shipHull[shipUpgradeLevel];
                                fleet.sprites[0].ammo = shipMissiles[shipUpgradeLevel];
                                fleet.sprites[0].initialAmmo = shipMissiles[shipUpgradeLevel];
                                fleet.sprites[0].imagePath = shipImagePaths[shipUpgradeLevel];
                                // If the new image fails to load, the ship keeps its previous
                                // image.
                                try {
                                    fleet.sprites[0].image = Image
                                            .createImage(fleet.sprites[0].imagePath);
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                    // select upgrade shields
                    if (spaceMenuItems[spaceMenuIndex].equals("Upgrade shields")) {
                        if (shieldLevel < shieldNames.length - 2) {
                            if (fleet.sprites[0].credits >= shieldPrices[shieldLevel + 1]) {
                                fleet.sprites[0].credits -= shieldPrices[shieldLevel + 1];
                                shieldLevel++;
                                fleet.sprites[0].maxShield = shieldCapacity[shieldLevel];
                                fleet.sprites[0].shield = shieldCapacity[shieldLevel];
                                // shieldColour is held in colour, as in loadGame. Shields
                                // fill to the new capacity.
                                fleet.sprites[0].colour = shieldColour[shieldLevel];
                            }
                        }
                    }
                    // select upgrade lasers
                    if (spaceMenuItems[spaceMenuIndex].equals("Upgrade lasers")) {
                        if (laserLevel < laserNames.length - 2) {
                            if (fleet.sprites[0].credits >= laserPrices[laserLevel + 1]) {
                                fleet.sprites[0].credits -= laserPrices[laserLevel + 1];
                                laserLevel++;
                                // The laser key deals collisionDamage, so this raises the damage
                                // of every laser hit.
                                fleet.sprites[0].collisionDamage = laserDamage[laserLevel];
                                fleet.sprites[0].fireDelay = laserRate[laserLevel];
                            }
                        }
                    }
                    // select upgrade missiles
                    if (spaceMenuItems[spaceMenuIndex].equals("Upgrade missiles")) {
                        if (missileLevel < missileNames.length - 2) {
                            if (fleet.sprites[0].credits >= missilePrices[missileLevel + 1]) {
                                fleet.sprites[0].credits -= missilePrices[missileLevel + 1];
                                missileLevel++;
                                fleet.sprites[0].missileDamage = missileDamage[missileLevel];
                                // missileSpeed is held in shotSpeed, which is passed to each
                                // missile spawned.
                                fleet.sprites[0].shotSpeed = missileSpeed[missileLevel];
                            }
                        }
                    }
                }
                break;
            case 6:
                // progress from promotion
                if (bossDefeated) {
                    state = 21;
                } else {
                    state = 5;
                }
                break;
            case 7:
                // progress from stats
                state = 5;
                break;
            case 8:
                // progress from splash screen
                state = 3;
                break;
            case 9:
                // choose control type:
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    selectionIndex--;
                }
                if (keyCode == -2 || keyCode == KEY_NUM8) {
                    selectionIndex++;
                }
                if (keyCode == -3 || keyCode == KEY_NUM4) {
                    selectionIndex--;
                }
                if (keyCode == -4 || keyCode == KEY_NUM6) {
                    selectionIndex++;
                }
                if (selectionIndex < 0) {
                    selectionIndex = controlNames.length - flagOne;
                }
                if (selectionIndex > controlNames.length - flagOne) {
                    selectionIndex = 0;
                }
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    // Choosing "Realistic" clears arcadeControls and choosing "Arcade" sets it.
                    // The flag selects the fixed-speed scheme in keyPressed.
                    if (controlNames[selectionIndex].equals("Realistic")) {
                        arcadeControls = false;
                    } else {
                        arcadeControls = true;
                    }
                    selectionIndex = 0;
                    state = 10;
                }
                break;
            case 10:
                // choose game type:
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    selectionIndex--;
                }
                if (keyCode == -2 || keyCode == KEY_NUM8) {
                    selectionIndex++;
                }
                if (keyCode == -3 || keyCode == KEY_NUM4) {
                    selectionIndex--;
                }
                if (keyCode == -4 || keyCode == KEY_NUM6) {
                    selectionIndex++;
                }
                if (selectionIndex < 0) {
                    selectionIndex = gameTypeNames.length - flagOne;
                }
                if (selectionIndex > gameTypeNames.length - flagOne) {
                    selectionIndex = 0;
                }
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    // Choosing "Career" clears arcadeMode and "Arcade" sets it. With arcadeMode
                    // true, play starts at once with lives at 3. With it false, callsign
                    // and squadron selection follow, each with a random preselection.
                    if (gameTypeNames[selectionIndex].equals("Career")) {
                        arcadeMode = false;
                    } else {
                        arcadeMode = true;
                    }
                    selectionIndex = 0;
                    if (arcadeMode) {
                        lives = 3;
                        state = 2;
                    } else {
                        // Career mode preselects a random callsign, so the starting pick varies
                        // from game to game.
                        random = new Random(System.currentTimeMillis());
                        selectionIndex = Math.abs(random.nextInt()
                                % callsigns.length);
                        state = 12;
                    }
                }
                break;
            case 11:
                state = 5;
                break;
            case 12:
                // select callsign
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    selectionIndex--;
                }
                if (keyCode == -2 || keyCode == KEY_NUM8) {
                    selectionIndex++;
                }
                if (keyCode == -3 || keyCode == KEY_NUM4) {
                    selectionIndex--;
                }
                if (keyCode == -4 || keyCode == KEY_NUM6) {
                    selectionIndex++;
                }
                if (selectionIndex < 0) {
                    selectionIndex = callsigns.length - flagOne;
                }
                if (selectionIndex > callsigns.length - flagOne) {
                    selectionIndex = 0;
                }
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    // Only the index is stored. saveGame writes it out, and loadGame turns it back
                    // into the ship's name.
                    callsignIndex = selectionIndex;
                    random = new Random(System.currentTimeMillis());
                    selectionIndex = Math.abs(random.nextInt()
                            % squadronNames.length);
                    state = 13;
                }
                break;
            case 13:
                // select squadron
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    selectionIndex--;
                }
                if (keyCode == -2 || keyCode == KEY_NUM8) {
                    selectionIndex++;
                }
                if (keyCode == -3 || keyCode == KEY_NUM4) {
                    selectionIndex--;
                }
                if (keyCode == -4 || keyCode == KEY_NUM6) {
                    selectionIndex++;
                }
                if (selectionIndex < 0) {
                    selectionIndex = squadronNames.length - flagOne;
                }
                if (selectionIndex > squadronNames.length - flagOne) {
                    selectionIndex = 0;
                }
                if (keyCode == -5 || keyCode == KEY_NUM5) {
                    // Play begins straight from here with the ship resetGame built; the menu's
                    // "New Game" path never rebuilds it.
                    squadronIndex = selectionIndex;
                    selectionIndex = 0;
                    state = 2;
                }
                break;
            case 14:
                // progress from first part of intro
                state = 15;
                break;
            case 15:
                // progress from second part of intro
                state = 16;
                break;
            case 16:
                // progress from third part of intro
                state = 17;
                break;
            case 17:
                // progress from fourth part of intro
                state = 1;
                break;
            case 18:
                // progress from first part of help
                state = 19;
                break;
            case 19:
                // progress from second part of help
                frameCounter = 0;
                state = 20;
                break;
            case 20:
                // progress from third part of help
                fleet.sprites[0].ammo = fleet.sprites[0].initialAmmo;
                fleet.sprites[0].health = fleet.sprites[0].initialHealth;
                fleet.sprites[0].shield = fleet.sprites[0].maxShield;
                state = 1;
                break;
            case 21:
                // progress from first part of outro
                state = 22;
                break;
            case 22:
                // progress from second part of outro
                state = 23;
                break;
            case 23:
                // progress from third part of outro
                state = 24;
                break;
            case 24:
                // progress from fourth part of outro
                state = 25;
                break;
            case 25:
                // progress from fifth part of outro
                state = 26;
                break;
            case 26:
                // progress from sixth part of outro
                state = 27;
                break;
            case 27:
                // progress from seventh part of outro
                state = 28;
                break;
            case 28:
                // progress from eighth part of outro
                bossDefeated = false;
                state = 3;
                break;
        }
    }

    //
    // Called by the system when user releases a key.
    //
    public void keyReleased(int keyCode) {
        switch (state) {
            case 2:
                // With arcade controls, releasing any key stops both axes, including releasing 5
                // or a missile key.
                if (arcadeControls) {
                    fleet.sprites[0].velX = 0;
                    fleet.sprites[0].velY = 0;
                }
                break;
        }
    }

    //
    // Draws an outlined, coloured string on a graphics context.
    //
    public void drawYellowText(String text, int x, int y, Graphics g) {
        // A dark copy one pixel down and right is drawn first, then the bright copy on top. y is
        // the text baseline and x its horizontal centre.
        g.setColor(0x37, 0x37, 0x00);
        g.drawString(text, x + flagOne, y + flagOne,
                Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(0xff, 0xff, 0x00);
        g.drawString(text, x, y, Graphics.BASELINE | Graphics.HCENTER);
    }

    //
    // Draws an outlined, coloured string on a graphics context.
    //
    public void drawRedText(String text, int x, int y, Graphics g) {
        // Same shadowed text in red, used for prices the player cannot afford.
        g.setColor(0x37, 0x00, 0x00);
        g.drawString(text, x + flagOne, y + flagOne,
                Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(0xff, 0x00, 0x00);
        g.drawString(text, x, y, Graphics.BASELINE | Graphics.HCENTER);
    }

    //
    // Toggles the paused boolean.
    //
    public void togglePause() {
        // Flips paused. The only caller is the 0 key during play.
        if (paused == true) {
            paused = false;
        } else {
            paused = true;
        }
    }

    //
    // Saves game data to the record store as '|' delimited fields:
    // kills|distance|rankIndex|shipUpgradeLevel|ship.health|laserLevel|shieldLevel|missileLevel|
    // arcadeControls|callsignIndex|squadronIndex|ship.credits|loadedExtra|
    //
    public void saveGame() {
        // delete any older game record:
        try {
            System.out.println("SAVE");
            // Dropping the whole store first leaves exactly one record after the add below, and
            // loadGame reads it as ID 1. A store that does not exist makes this throw, which is
            // ignored.
            RecordStore.deleteRecordStore("SAVEGAME");
        } catch (Exception e) {
        }

        // create new record store and fill it with game data:
        try {
            RecordStore rs = RecordStore.openRecordStore("SAVEGAME", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] outputStrings = null;

            // One UTF string with every field followed by '|', the last one included. loadGame
            // splits on each '|' and needs that final delimiter to capture field 12. The boolean
            // is written as true or false.
            dos.writeUTF(kills + "|" // bank 0 (statistics)
                    + distance + "|" // bank 1 (statistics)
                    + rankIndex + "|" // bank 2 (statistics)
                    + shipUpgradeLevel + "|" // bank 3 (items)
                    + fleet.sprites[0].health + "|" // bank 4 (items)
                    + laserLevel + "|" // bank 5 (items)
                    + shieldLevel + "|" // bank 6 (items)
                    + missileLevel + "|" // bank 7 (items)
                    + arcadeControls + "|" // bank 8 (settings)
                    + callsignIndex + "|" // bank 9 (settings)
                    + squadronIndex + "|" // bank 10 (settings)
                    + fleet.sprites[0].credits + "|" // bank 11 (statistics)
                    + loadedExtra + "|" // bank 12 (other)
            );

            outputStrings = baos.toByteArray();
            // Any exception from here on lands in the empty catch and skips setting state 11.
            rs.addRecord(outputStrings, 0, outputStrings.length);
            baos.reset();
            baos.close();
            dos.close();
            rs.closeRecordStore();
            state = 11;
        } catch (Exception e) {
        }
    }

    //
    // Loads game data from the record store.
    //
    public void loadGame() {
        // arcadeMode is not stored in the save. Clearing it before resetGame means a loaded game
        // ends its missions with a jump.
        arcadeMode = false;
        resetGame();
        RecordStore rs = null;
        try {
            System.out.println("LOAD");
            rs = RecordStore.openRecordStore("SAVEGAME", true);
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            byte[] outputStrings = null;

            String str;
            int lastPos;
            int fieldCount;

            // The record is always read as ID 1. saveGame deletes the whole store before adding
            // its single record, and a freshly created store hands out IDs from 1. If no save
            // exists, opening with create set to true makes an empty store, this call throws, and
            // the catch below closes the store and keeps the values resetGame set.
            outputStrings = rs.getRecord(1);
            bais = new ByteArrayInputStream(outputStrings);
            dis = new DataInputStream(bais);
            str = dis.readUTF();
            lastPos = 0;
            fieldCount = 0;
            String loadedData[] = new String[13];

            // Each '|' closes one field, so the 13 delimited fields fill loadedData in order; for
            // example "12|600|0|..." gives "12", then "600", then "0". Any text after the last '|'
            // is ignored.
            for (int loop = 0; loop < str.length(); loop++) {
                if (str.charAt(loop) == '|') {
                    loadedData[fieldCount] = str.substring(lastPos, loop);
                    System.out.println("> " + loadedData[fieldCount]);
                    fieldCount++;
                    lastPos = loop + 1;
                }
            }
            // A parse failure jumps to the catch. Fields already read keep their loaded values,
            // and the rest keep what resetGame set.
            kills = Integer.parseInt(loadedData[0]); // statistics
            distance = Integer.parseInt(loadedData[1]); // statistics
            rankIndex = Integer.parseInt(loadedData[2]); // statistics
            shipUpgradeLevel = Integer.parseInt(loadedData[3]); // items
            // Health comes from the save, while initialHealth below comes from the hull table, so
            // a damaged ship stays damaged after loading.
            fleet.sprites[0].health = Integer.parseInt(loadedData[4]); // items
            laserLevel = Integer.parseInt(loadedData[5]); // items
            shieldLevel = Integer.parseInt(loadedData[6]); // items
            missileLevel = Integer.parseInt(loadedData[7]); // items
            if (loadedData[8].equals("true")) { // settings
                arcadeControls = true;
            } else {
                arcadeControls = false;
            }
            callsignIndex = Integer.parseInt(loadedData[9]); // settings
            squadronIndex = Integer.parseInt(loadedData[10]); // settings
            fleet.sprites[0].credits = Integer.parseInt(loadedData[11]); // statistics
            loadedExtra = Integer.parseInt(loadedData[12]); // other

            // Derived ship stats are rebuilt from the loaded levels rather than stored, so a
            // change to a table also changes ships in existing saves.
            fleet.sprites[0].name = callsigns[callsignIndex];
            fleet.sprites[0].imagePath = shipImagePaths[shipUpgradeLevel];
            fleet.sprites[0].initialHealth = shipHull[shipUpgradeLevel];
            fleet.sprites[0].shield = shieldCapacity[shieldLevel];
            fleet.sprites[0].maxShield = shieldCapacity[shieldLevel];
            fleet.sprites[0].colour = shieldColour[shieldLevel];
            fleet.sprites[0].collisionDamage = laserDamage[laserLevel];
            fleet.sprites[0].fireDelay = laserRate[laserLevel];
            fleet.sprites[0].ammo = shipMissiles[shipUpgradeLevel];
            fleet.sprites[0].initialAmmo = shipMissiles[shipUpgradeLevel];
            fleet.sprites[0].missileDamage = missileDamage[missileLevel];
            fleet.sprites[0].shotSpeed = missileSpeed[missileLevel];

            try {
                fleet.sprites[0].image = Image
                        .createImage(fleet.sprites[0].imagePath);
            } catch (IOException e) {
            }

            rs.closeRecordStore();
            dis.close();
            bais.close();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception closed) {
            }
        }
        // Shields always start full after loading, including when loading failed.
        fleet.sprites[0].shield = fleet.sprites[0].maxShield;
        // A negative hull level rebuilds a fresh game. The assignment after it still opens the
        // starbase, overriding the main menu state that resetGame sets.
        if (shipUpgradeLevel < 0) {
            resetGame();
        }
        state = 5;
    }
}
