/*
 * Drives the FutureForce MIDlet end to end on MicroEmulator's headless phone. Class setup starts
 * the phone, waits for the GameCanvas and pauses its loop thread, so each test steps frames itself
 * through canvas.update() and sends keys through keyPressed and keyReleased. Tests read and write
 * GameCanvas's static fields through reflection, so they all share one running game. Most tests
 * begin by forcing a known state through toMainMenu, startCareer or toStarbase rather than relying
 * on what an earlier test left behind. Name ordering runs the job tests in number order before the
 * rule tests, and the after-class hook quits through the Quit soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts FutureForce once on MicroEmulator's headless phone, stops its loop thread and steps
 * frames with update(), delivering keys to the canvas as the phone does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FutureForceTest {
    /**
     * Named because nearly every test presses it: it confirms menu items and, in flight, fires the
     * lasers.
     */
    private static final int FIVE = Canvas.KEY_NUM5;
    /**
     * Static because JUnit builds a new instance for each test, and this one canvas is captured
     * once and used by all of them.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void startThePhone() throws Exception {
        // An in-memory record store keeps saves from outliving the run. The system class loader
        // makes the MIDlet's classes the ones on the test classpath, so the static fields reached
        // by reflection here are the ones the game itself uses.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "FutureForce" });
        // Polls up to 500 times, 10 ms apart (about five seconds), for the MIDlet to put its
        // canvas on screen.
        for (int wait = 0; wait < 500 && !(current() instanceof GameCanvas); wait++) {
            Thread.sleep(10);
        }
        canvas = (GameCanvas) current();
        // initStars sets logoX to 50 on the loop thread before its first frame.
        for (int wait = 0; wait < 500 && num("logoX") != 50; wait++) {
            Thread.sleep(10);
        }
        // From here on only the test thread advances the game, so frame counts in the tests are
        // exact.
        pauseTheLoop();
    }

    @AfterClass
    public static void quitEndsTheMidlet() throws Exception {
        // Kept before Quit so the assertion can see that the bridge no longer reports this MIDlet
        // as the current one.
        Object game = MIDletBridge.getCurrentMIDlet();
        display().commandAction(command("Quit"), canvas);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    // ====== helpers ======

    private static Displayable current() {
        // Asks for the Display of whichever MIDlet the bridge reports as running, so it follows
        // the game after a pause and resume.
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private static DisplayAccess display() {
        // The emulator's display access lets tests fire soft-key commands on a screen as if the
        // user pressed them.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Command command(String label) {
        // Scans the commands attached to the current screen's UI and returns the first whose label
        // matches. Throwing AssertionError makes a missing soft key fail the test instead of
        // returning null.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Waits for the phone to show another screen than d, and returns it. */
    private static Displayable waitForOther(Displayable d) throws Exception {
        // Gives up after 200 polls of 10 ms and returns whatever is current, even the same screen,
        // so callers assert on the result.
        for (int wait = 0; wait < 200 && current() == d; wait++) {
            Thread.sleep(10);
        }
        return current();
    }

    /** Stops the loop thread's updates and lets a frame it has begun finish. */
    private static void pauseTheLoop() throws Exception {
        // The flag is static and shared with the loop thread. The sleep gives a frame already in
        // progress time to finish before the test touches state. Tests that unpause call this in a
        // finally block, so later tests start paused again.
        GameCanvas.paused = true;
        Thread.sleep(200);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField only finds fields declared on GameCanvas itself, and a misspelt name
        // throws NoSuchFieldException. setAccessible opens private fields, and the null receiver
        // in the accessors below works because every field read here is static.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    private static int num(String name) throws Exception {
        // getInt throws IllegalArgumentException if the named field cannot widen to int.
        return field(name).getInt(null);
    }

    private static boolean flag(String name) throws Exception {
        return field(name).getBoolean(null);
    }

    private static void set(String name, Object value) throws Exception {
        // Field.set unboxes an Integer or Boolean argument into a primitive int or boolean field.
        field(name).set(null, value);
    }

    private static SpriteManager fleet() throws Exception {
        return (SpriteManager) get("fleet");
    }

    private static Sprite ship() throws Exception {
        // Slot 0 of the fleet holds the player's ship, and spawns never take it (see the debris
        // rule test).
        return fleet().sprites[0];
    }

    private static int state() throws Exception {
        return num("state");
    }

    private static void press(int... keys) {
        // Each key is released right after it is pressed. Held-key effects therefore last only as
        // long as the game keeps them after release: velocity persists in realistic controls and
        // is cleared in arcade controls (job07).
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
        }
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Runs one game frame on the test thread per call. A count of 0 steps nothing.
            canvas.update();
        }
    }

    /** Steps frames until the state changes, at most limit frames. */
    private static void framesWhileState(int state, int limit) throws Exception {
        // Stops as soon as the state differs or the limit is reached. Callers assert the state
        // afterwards, so a run that times out shows up as a failure.
        for (int i = 0; i < limit && state() == state; i++) {
            canvas.update();
        }
    }

    /** Steps a wrapping menu with 6 to the item, then chooses it with 5. */
    private static void choose(String items, String index, String item) throws Exception {
        // Presses 6 at most names.length times, enough to visit each item of a wrapping menu once.
        // For example, with four items, index 0 and the target at 3, it presses three times. If
        // the item is absent, the assertEquals below fails rather than choosing the wrong entry.
        String[] names = (String[]) get(items);
        for (int i = 0; i < names.length && !names[num(index)].equals(item); i++) {
            press(Canvas.KEY_NUM6);
        }
        assertEquals(item, names[num(index)]);
        press(FIVE);
    }

    /** The title's key rebuilds the ship and opens the main menu. */
    private static void toMainMenu() throws Exception {
        set("state", 3);
        // The state is forced to 3 just above, so whatever screen a previous test left is
        // abandoned before the key is pressed.
        press(FIVE);
        assertEquals(1, state());
    }

    private static void startCareer(boolean arcadeControls) throws Exception {
        toMainMenu();
        // From state 9, pressing 6 moves to the arcade-controls choice. The four presses of 5 then
        // choose controls (9 to 10), Career (10 to 12), a callsign (12 to 13) and a squadron motto
        // (13 to 2, flight).
        choose("mainMenuItems", "selectionIndex", "New Game");
        if (arcadeControls) {
            press(Canvas.KEY_NUM6);
        }
        press(FIVE, FIVE, FIVE, FIVE);
        assertEquals(2, state());
    }

    private static void toStarbase() throws Exception {
        startCareer(false);
        set("missionTimer", num("missionLength"));
        framesWhileState(2, 80);
        assertEquals(5, state());
    }

    /** Spawns a template through the fleet and places it. */
    private static Sprite spawn(int template, int x, int y) throws Exception {
        // spawnTemplate fills the first free slot from 1 up, so finding that slot first lets this
        // helper return the sprite just created.
        int slot = 1;
        while (fleet().sprites[slot].alive) {
            slot++;
        }
        // The screen size is passed as the spawn area; the position the template chooses is then
        // overwritten so the test places the sprite itself.
        assertTrue(fleet().spawnTemplate(template, canvas.getWidth(), canvas.getHeight()));
        Sprite s = fleet().sprites[slot];
        s.x = x;
        s.y = y;
        return s;
    }

    private static int countImage(String path) throws Exception {
        // Counts alive sprites with the given image across every slot, slot 0 included.
        int count = 0;
        for (int i = 0; i < fleet().sprites.length; i++) {
            if (fleet().sprites[i].alive && path.equals(fleet().sprites[i].imagePath)) {
                count++;
            }
        }
        return count;
    }

    // ====== one test a job ======

    @Test
    public void job01StartSplashTitleAndMenu() throws Exception {
        // At launch the canvas is shown with its soft keys and state 8. After 200 frames the
        // splash images have settled: two at a third of the height and one 10 pixels left of
        // centre.
        assertSame(canvas, current());
        command("Quit"); // the soft keys are shown, or command() fails
        command("Help");
        assertEquals(8, state());
        frames(200);
        assertEquals(canvas.getHeight() / 3, num("lostImageY"));
        assertEquals(canvas.getWidth() / 2 - 10, num("inImageX"));
        assertEquals(canvas.getHeight() / 3, num("codeImageY"));

        // 7 skips the splash to state 3. After 24 frames the logo is still sliding in. By 84
        // frames it rests at 0, the flash level has reached 250 and the line is within 24 pixels
        // of the full width.
        press(Canvas.KEY_NUM7);
        assertEquals(3, state());
        frames(24);
        assertTrue(num("logoX") > 0);
        frames(60);
        assertEquals(0, num("logoX"));
        assertEquals(250, num("flashLevel"));
        assertTrue(num("lineProgress") >= canvas.getWidth() - 24);

        // On the title, # opens the menu as 5 does and rebuilds the ship with 15 health and the
        // first hull image.
        press(Canvas.KEY_POUND);
        assertEquals(1, state());
        assertTrue(ship().alive);
        assertEquals(15, ship().health);
        assertEquals("/shipA.png", ship().imagePath);

        // waitForOther returns the canvas at once if the screen never changed, so this checks that
        // the canvas is current after a pause and resume cycle.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp(); // the phone resumes the MIDlet
        assertSame(canvas, waitForOther(canvas));
    }

    @Test
    public void job02MainMenuStepsWrapsAndChooses() throws Exception {
        toMainMenu();
        set("selectionIndex", 0);
        // The menu has four items and wraps. Trace: 8 takes 0 to 1, 6 to 2, -4 to 3; 6 wraps to 0;
        // 2 wraps back to 3; 4 gives 2, -1 gives 1, -3 gives 0. So 8, 6 and -4 step forward, while
        // 2, 4, -1 and -3 step back.
        press(Canvas.KEY_NUM8);
        assertEquals(1, num("selectionIndex"));
        press(Canvas.KEY_NUM6, -4);
        assertEquals(3, num("selectionIndex"));
        press(Canvas.KEY_NUM6);
        assertEquals(0, num("selectionIndex"));
        press(Canvas.KEY_NUM2);
        assertEquals(3, num("selectionIndex"));
        press(Canvas.KEY_NUM4, -1, -3);
        assertEquals(0, num("selectionIndex"));
        // -5 confirms like 5: index 0 is New Game, which opens the control choice, state 9.
        press(-5);
        assertEquals(9, state());
    }

    @Test
    public void job03IntroPagesReturnToMenu() throws Exception {
        toMainMenu();
        choose("mainMenuItems", "selectionIndex", "Intro");
        // The intro is states 14 to 17. Key 1 advances each page, and the last page returns to the
        // menu.
        for (int page = 14; page <= 17; page++) {
            assertEquals(page, state());
            press(Canvas.KEY_NUM1);
        }
        assertEquals(1, state());
    }

    @Test
    public void job04HelpPagesAndDrainingGauges() throws Exception {
        toMainMenu();
        choose("mainMenuItems", "selectionIndex", "Help");
        // Help runs over states 18, 19 and 20; 5 turns each page.
        assertEquals(18, state());
        press(FIVE);
        assertEquals(19, state());
        press(FIVE);
        assertEquals(20, state());

        // The last help page runs a demo on the player's own gauges. Shield and missiles each drop
        // by one in the first 4 frames, shields then empty and health drains, and once health hits
        // 0 both refill.
        frames(4);
        assertEquals(5, ship().shield);
        assertEquals(5, ship().ammo);
        frames(24); // shields are gone, health drains, missiles refilled once
        assertEquals(0, ship().shield);
        assertEquals(14, ship().health);
        assertEquals(5, ship().ammo);
        frames(60); // health reaches 0, then both refill
        assertEquals(15, ship().health);
        assertEquals(6, ship().shield);

        // Leaving help must restore all three gauges to the ship's starting values, since the demo
        // drained the real ship.
        press(FIVE);
        assertEquals(1, state());
        assertEquals(ship().initialHealth, ship().health);
        assertEquals(ship().maxShield, ship().shield);
        assertEquals(ship().initialAmmo, ship().ammo);
    }

    @Test
    public void job05NewCareerGame() throws Exception {
        toMainMenu();
        choose("mainMenuItems", "selectionIndex", "New Game");
        assertEquals(9, state());
        press(FIVE); // Realistic
        assertEquals(10, state());
        assertFalse(flag("arcadeControls"));
        press(FIVE); // Career
        assertEquals(12, state());
        assertFalse(flag("arcadeMode"));
        String[] callsigns = (String[]) get("callsigns");
        int pick = num("selectionIndex");
        press(Canvas.KEY_NUM6);
        // The callsign choice wraps modulo the list length, as the main menu does.
        assertEquals((pick + 1) % callsigns.length, num("selectionIndex"));
        pick = num("selectionIndex");
        press(FIVE);
        assertEquals(pick, num("callsignIndex"));
        assertEquals(13, state());
        String[] mottos = (String[]) get("squadronMottos");
        assertTrue(num("selectionIndex") < mottos.length);
        press(Canvas.KEY_NUM8);
        pick = num("selectionIndex");
        press(FIVE);
        assertEquals(pick, num("squadronIndex"));
        assertEquals(2, state());
        // Career mode starts with no spare ships.
        assertEquals(0, num("lives"));
    }

    @Test
    public void job06ArcadeGameTypeSpareShips() throws Exception {
        toMainMenu();
        choose("mainMenuItems", "selectionIndex", "New Game");
        // At state 10, 6 moves to the arcade game type. Arcade skips the callsign and motto
        // screens, going straight to flight with 3 spare ships.
        press(FIVE, Canvas.KEY_NUM6, FIVE);
        assertEquals(2, state());
        assertTrue(flag("arcadeMode"));
        assertEquals(3, num("lives"));

        // The frames let the death burst run out. x is moved to 90 to check that respawning with 5
        // puts the ship back at x 15 and mid-height, at full health, with one spare ship used.
        ship().takeDamage(1000);
        frames(20);
        ship().x = 90;
        press(Canvas.KEY_NUM5);
        assertEquals(2, state());
        assertEquals(2, num("lives"));
        assertTrue(ship().alive);
        assertEquals(ship().initialHealth, ship().health);
        assertEquals(15, ship().x);
        assertEquals(canvas.getHeight() / 2, ship().y);

        // With the field cleared and no missiles left, ending the mission in arcade mode is
        // expected to start no jump. Instead it refills missiles and restarts the timer.
        for (int i = 1; i < fleet().sprites.length; i++) {
            fleet().sprites[i].alive = false;
        }
        ship().ammo = 0;
        set("missionTimer", num("missionLength"));
        canvas.update();
        assertEquals(0, num("jumpProgress"));
        assertEquals(ship().initialAmmo, ship().ammo);
        assertTrue(num("missionTimer") < num("missionLength"));
    }

    @Test
    public void job07FlyingRealisticArcadeDiagonalsAndEdges() throws Exception {
        startCareer(false);
        // In realistic controls each tap adds to velocity: two taps of 6 give velX 2, and 9 adds 1
        // on both axes.
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        assertEquals(2, ship().velX);
        press(Canvas.KEY_NUM9);
        assertEquals(3, ship().velX);
        assertEquals(1, ship().velY);
        press(Canvas.KEY_NUM6); // kept, and capped at the ship's limit of 3
        int x = ship().x;
        canvas.update();
        assertEquals(x + 3, ship().x);
        // Edge case: the ship can sit at x equal to the width but no further, and moving up at y 0
        // leaves it at 0.
        ship().x = canvas.getWidth() - 1;
        ship().y = 0;
        ship().velY = -3;
        canvas.update();
        assertEquals(canvas.getWidth(), ship().x);
        assertEquals(0, ship().y);

        startCareer(true);
        assertTrue(flag("arcadeControls"));
        // Arcade controls set a fixed velocity while a key is held. Pressing 7 twice does not
        // stack, and releasing it zeroes both axes.
        canvas.keyPressed(Canvas.KEY_NUM7);
        assertEquals(-2, ship().velX);
        assertEquals(2, ship().velY);
        canvas.keyPressed(Canvas.KEY_NUM7);
        assertEquals(-2, ship().velX);
        canvas.keyReleased(Canvas.KEY_NUM7);
        assertEquals(0, ship().velX);
        assertEquals(0, ship().velY);
    }

    @Test
    public void job08LasersHitEveryEnemyAheadInBand() throws Exception {
        startCareer(false);
        int y = ship().y;
        // Template 6 carries 5 shield and 4 health (see the takeDamage rule). The other targets
        // sit behind the ship, 20 pixels above its row, and 16 pixels ahead of its x.
        Sprite weak = spawn(0, 60, y);
        Sprite shielded = spawn(6, 90, y + 5);
        Sprite behind = spawn(0, -5, y);
        Sprite above = spawn(0, 60, y - 20);
        Sprite touching = spawn(0, ship().x + 16, y);

        // Lasers hit on the key press itself, before any frame. Every enemy ahead in the band
        // takes 1 point, while the behind, above and touching ones are left at full health.
        press(FIVE);
        assertTrue(ship().firing);
        assertEquals(0, weak.health);
        assertEquals(4, shielded.shield);
        assertEquals(4, shielded.health);
        assertEquals(1, behind.health);
        assertEquals(1, above.health);
        assertEquals(1, touching.health);

        // The kill is only counted on the next frame: 1 kill, 10 credits, and health pushed to -1
        // as the debris burst starts.
        canvas.update();
        assertEquals(1, num("kills"));
        assertEquals(10, ship().credits);
        assertEquals(-1, weak.health); // the debris burst has begun
        assertEquals(200, weak.deathDebrisPosition[0][4]);
    }

    @Test
    public void job09MissilesSpendAndFly() throws Exception {
        startCareer(false);
        // Both * and # launch a missile, costing one each (6 to 5 to 4). The missile takes the
        // first free slot at the ship's position, friendly, with health equal to the ship's
        // missile damage.
        assertEquals(6, ship().ammo);
        press(Canvas.KEY_STAR);
        assertEquals(5, ship().ammo);
        Sprite missile = fleet().sprites[1];
        assertTrue(missile.alive);
        assertEquals("Missile", missile.name);
        assertEquals(ship().x, missile.x);
        assertEquals(ship().y, missile.y);
        assertEquals(ship().missileDamage, missile.health);
        assertFalse(missile.hostile);
        press(Canvas.KEY_POUND);
        assertEquals(4, ship().ammo);
        assertEquals(2, countImage("/missile1.png"));

        // With no missiles left, * neither goes negative nor launches.
        ship().ammo = 0;
        press(Canvas.KEY_STAR);
        assertEquals(0, ship().ammo);
        assertEquals(2, countImage("/missile1.png"));
    }

    @Test
    public void job10PauseStopsAndResumes() throws Exception {
        startCareer(false);
        // Uses the real loop thread. While paused by 0, distance stays frozen across 300 ms; after
        // a second 0 it grows again.
        GameCanvas.paused = false; // the loop thread plays
        try {
            press(Canvas.KEY_NUM0);
            assertTrue(GameCanvas.paused);
            Thread.sleep(200);
            int distance = num("distance");
            Thread.sleep(300);
            assertEquals(distance, num("distance"));
            press(Canvas.KEY_NUM0);
            assertFalse(GameCanvas.paused);
            Thread.sleep(300);
            assertTrue(num("distance") > distance);
        } finally {
            pauseTheLoop();
        }
    }

    @Test
    public void job11EnemiesSpawnMoveFireCollideAndRegenerate() throws Exception {
        startCareer(false);
        // The huge health keeps the ship alive through hundreds of frames of enemy fire. Enemies
        // appear beyond the right edge with the first enemy image, hostile.
        ship().health = 100000;
        int width = canvas.getWidth();
        for (int i = 0; i < 400 && fleet().countActive() == 1; i++) {
            canvas.update();
        }
        assertEquals(2, fleet().countActive());
        Sprite first = fleet().sprites[1];
        assertTrue(first.x > width);
        assertEquals("/enemyA.png", first.imagePath);
        assertTrue(first.hostile);

        // at distance 0 at most 4 sprites fly at once, at distance 500 five
        spawn(0, width, 10);
        spawn(0, width, 20);
        set("missionTimer", 0);
        frames(60);
        assertEquals(4, fleet().countActive());
        set("distance", 500);
        for (int i = 0; i < 400 && fleet().countActive() < 5; i++) {
            canvas.update();
        }
        assertEquals(5, fleet().countActive());

        // more kinds once kills grow
        set("kills", 50);
        set("distance", 5000);
        set("missionTimer", 0);
        // countImage includes the player's hull, so equality with active minus one means all
        // enemies are still the first kind. The loop waits for any other kind to appear.
        for (int i = 0; i < 500 && countImage("/enemyA.png") == fleet().countActive() - 1; i++) {
            canvas.update();
        }
        assertTrue(countImage("/enemyA.png") < fleet().countActive() - 1);

        // moving by AI, beams, collisions, wingmen and shields, with no spawning in between
        startCareer(false);
        int y = ship().y;
        // With its fire delay raised, the gunner moves 1 pixel left and fires on the first update;
        // its beam costs the ship a shield point on the next.
        Sprite gunner = spawn(0, 120, y);
        gunner.fireDelay = 100;
        fleet().updateAll();
        assertEquals(119, gunner.x);
        assertTrue(gunner.firing);
        fleet().updateAll();
        assertEquals(4, ship().shield);

        // An enemy spawned on top of the ship collides: it costs one more shield and is marked
        // dead.
        Sprite rammer = spawn(0, ship().x, ship().y);
        fleet().updateAll();
        assertEquals(3, ship().shield);
        assertTrue(rammer.dead);

        // Template 4 is a friendly wingman. Within two updates it destroys the enemy in its row
        // without losing any of its 10 health.
        Sprite wingman = spawn(4, 40, 20);
        Sprite enemy = spawn(0, 140, 20);
        wingman.fireDelay = 100;
        fleet().updateAll();
        fleet().updateAll();
        assertTrue(enemy.health <= 0);
        assertEquals(10, wingman.health);

        ship().shield = 0;
        ship().shieldTimer = 0;
        // From an empty shield and timer, 81 ship updates regenerate exactly one point.
        for (int i = 0; i < 81; i++) {
            ship().update();
        }
        assertEquals(1, ship().shield);

        // freed and wrecked slots neither beam nor draw fire
        startCareer(false);
        // Three widths off screen with firing forced, the drifter's beam still lands in the first
        // update before the sprite is freed for being off screen. The second update adds no
        // further hit.
        Sprite drifter = spawn(0, 3 * width, ship().y);
        drifter.firing = true;
        fleet().updateAll(); // its beam hits, then it has left the screen
        assertFalse(drifter.alive);
        fleet().updateAll();
        assertEquals(4, ship().shield);
        Sprite gone = spawn(4, 40, 20);
        Sprite wreck = spawn(4, 60, 30);
        Sprite shooter = spawn(0, 140, 25);
        // One wingman is freed and the other is a wreck with negative health. The shooter must
        // find neither as a target, so it does not fire.
        gone.alive = false;
        wreck.health = -5;
        shooter.fireDelay = 100;
        fleet().updateAll();
        assertFalse(shooter.firing);
    }

    @Test
    public void job12MissionEndJumpsToStarbaseOrPromotion() throws Exception {
        startCareer(false);
        set("kills", 21);
        ship().velX = 2;
        set("missionTimer", num("missionLength"));
        canvas.update();
        // Ending the mission starts the jump at progress 5 and stops the ship's horizontal motion.
        assertEquals(5, num("jumpProgress"));
        assertEquals(0, ship().velX);
        framesWhileState(2, 80);
        // At 21 kills the jump lands on state 6. One update later the rank is still the first, and
        // 5 moves on to the starbase.
        assertEquals(6, state());
        canvas.update();
        assertEquals("Private", ((String[]) get("rankNames"))[num("rankIndex")]);
        press(FIVE);
        assertEquals(5, state());

        choose("spaceMenuItems", "spaceMenuIndex", "Depart");
        assertEquals(2, state());
        set("kills", 24);
        set("missionTimer", num("missionLength"));
        framesWhileState(2, 80);
        assertEquals(5, state());
        // At 24 kills the next jump reaches the starbase with the rank raised to 1.
        assertEquals(1, num("rankIndex"));

        choose("spaceMenuItems", "spaceMenuIndex", "Depart");
        set("rankIndex", 19); // Skymarshall, the last rank
        set("kills", 5000);
        set("missionTimer", num("missionLength"));
        framesWhileState(2, 80);
        // At the last rank, even huge kill counts take the jump straight to the starbase.
        assertEquals(5, state());
    }

    @Test
    public void job13CareerDeathGameOverAndBack() throws Exception {
        startCareer(false);
        set("kills", 7);
        // After 5 frames the burst is still running and 5 is ignored. After 20 frames in all, 5
        // opens the game-over screen, state 4.
        ship().takeDamage(1000);
        frames(5);
        press(FIVE); // the burst is still going
        assertEquals(2, state());
        frames(15);
        press(FIVE);
        assertEquals(4, state());

        // On game over, 5 is ignored until the kill line finishes, 90 frames in at 46 pixels short
        // of the width. It then returns to the menu with kills cleared.
        frames(30);
        press(FIVE); // the kill line is not drawn yet
        assertEquals(4, state());
        frames(60);
        assertEquals(canvas.getWidth() - 46, num("lineProgress"));
        press(FIVE);
        assertEquals(1, state());
        assertEquals(0, num("kills"));
    }

    @Test
    public void job14StarbaseRepairUpgradesStatsAndDepart() throws Exception {
        toStarbase();
        set("spaceMenuIndex", 0);
        // The station menu wraps: 2 from index 0 lands on Depart, the last item. 6 and 8 step
        // forward and 4 steps back, so the three presses end at 0.
        press(Canvas.KEY_NUM2);
        assertEquals("Depart", ((String[]) get("spaceMenuItems"))[num("spaceMenuIndex")]);
        press(Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM4);
        assertEquals(0, num("spaceMenuIndex"));

        // Repair costs 60. With 59 credits nothing changes; with 75, health returns to 15 and 15
        // credits remain.
        ship().health = 9;
        ship().credits = 59;
        press(FIVE); // Repair ship: 60 credits needed
        assertEquals(9, ship().health);
        assertEquals(59, ship().credits);
        ship().credits = 75;
        press(FIVE);
        assertEquals(15, ship().health);
        assertEquals(15, ship().credits);

        // choose presses 5 on arrival, so the first upgrade attempt with 149 credits fails. 150
        // buys level 1, raising health and maximum health to 20.
        ship().credits = 149;
        choose("spaceMenuItems", "spaceMenuIndex", "Upgrade ship");
        assertEquals(0, num("shipUpgradeLevel"));
        assertEquals(149, ship().credits);
        ship().credits = 150;
        press(FIVE);
        assertEquals(1, num("shipUpgradeLevel"));
        assertEquals(0, ship().credits);
        assertEquals(20, ship().initialHealth);
        assertEquals(20, ship().health);
        ship().credits = 300;
        press(FIVE); // Starhopper: 7 missiles
        assertEquals(2, num("shipUpgradeLevel"));

        // Each choose buys immediately. Lasers raise collision damage to 2, shields raise the
        // maximum and the current shield to 8, and missiles cost the last 300 credits for damage
        // 3.
        ship().credits = 200;
        choose("spaceMenuItems", "spaceMenuIndex", "Upgrade lasers");
        assertEquals(1, num("laserLevel"));
        assertEquals(2, ship().collisionDamage);
        ship().credits = 500;
        choose("spaceMenuItems", "spaceMenuIndex", "Upgrade shields");
        assertEquals(1, num("shieldLevel"));
        assertEquals(8, ship().maxShield);
        assertEquals(8, ship().shield);
        ship().credits = 300;
        choose("spaceMenuItems", "spaceMenuIndex", "Upgrade missiles");
        assertEquals(1, num("missileLevel"));
        assertEquals(3, ship().missileDamage);
        assertEquals(0, ship().credits);

        choose("spaceMenuItems", "spaceMenuIndex", "View stats");
        assertEquals(7, state());
        press(FIVE);
        assertEquals(5, state());

        // Departing resets the timer and tops up shield and missiles to the upgraded maximums (8
        // and 7). It also returns the ship to x 15.
        ship().shield = 1;
        ship().ammo = 0;
        ship().x = 100;
        choose("spaceMenuItems", "spaceMenuIndex", "Depart");
        assertEquals(2, state());
        assertEquals(0, num("missionTimer"));
        assertEquals(8, ship().shield);
        assertEquals(7, ship().ammo);
        assertEquals(15, ship().x);
    }

    @Test
    public void job15SaveGameHoldsOneRecord() throws Exception {
        toStarbase();
        // State 11 confirms the save, and 5 returns to the station. The index still points at Save
        // game, so a second 5 saves again. The store then holding one record shows that a save
        // replaces the old one rather than adding to it.
        choose("spaceMenuItems", "spaceMenuIndex", "Save game");
        assertEquals(11, state());
        press(FIVE);
        assertEquals(5, state());
        press(FIVE); // saved again
        assertEquals(11, state());
        RecordStore store = RecordStore.openRecordStore("SAVEGAME", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void job16LoadGameRestoresOrStartsAtStarbase() throws Exception {
        toStarbase();
        set("kills", 33);
        set("distance", 1234);
        set("rankIndex", 2);
        set("shipUpgradeLevel", 4);
        set("laserLevel", 3);
        set("shieldLevel", 2);
        set("missileLevel", 1);
        set("arcadeControls", true);
        set("callsignIndex", 5);
        set("squadronIndex", 6);
        // The setup covers every value the save is expected to round-trip, including values
        // derived from levels rather than stored directly.
        ship().health = 12;
        ship().credits = 777;
        choose("spaceMenuItems", "spaceMenuIndex", "Save game");
        assertEquals(11, state());

        toMainMenu();
        assertEquals(0, num("kills"));
        choose("mainMenuItems", "selectionIndex", "Load Game");
        assertEquals(5, state());
        assertEquals(33, num("kills"));
        assertEquals(1234, num("distance"));
        assertEquals(2, num("rankIndex"));
        assertEquals(4, num("shipUpgradeLevel"));
        assertEquals(3, num("laserLevel"));
        assertEquals(2, num("shieldLevel"));
        assertEquals(1, num("missileLevel"));
        assertTrue(flag("arcadeControls"));
        assertEquals(5, num("callsignIndex"));
        assertEquals(6, num("squadronIndex"));
        assertEquals(12, ship().health);
        assertEquals(777, ship().credits);
        // Ship stats are rebuilt from the loaded levels: hull level 4 gives 50 health and the
        // third hull image, shield level 2 gives 12, laser level 3 gives collision damage 4, and
        // departing then loads 9 missiles.
        assertEquals(50, ship().initialHealth);
        assertEquals(12, ship().maxShield);
        assertEquals(4, ship().collisionDamage);
        assertEquals("/shipC.png", ship().imagePath);
        choose("spaceMenuItems", "spaceMenuIndex", "Depart");
        assertEquals(9, ship().ammo);

        // With the store deleted, Load Game still goes to the starbase, but with a fresh ship and
        // zeroed progress.
        RecordStore.deleteRecordStore("SAVEGAME");
        toMainMenu();
        choose("mainMenuItems", "selectionIndex", "Load Game");
        assertEquals(5, state());
        assertEquals(0, num("kills"));
        assertEquals(0, num("shipUpgradeLevel"));
        assertEquals(15, ship().health);
    }

    @Test
    public void job17FinalBossOutroAndTitle() throws Exception {
        startCareer(false);
        set("kills", 19);
        set("distance", num("missionLength") * (fleet().templates.length + 3) + 1);
        canvas.update();
        Sprite boss = null;
        for (int i = 1; i < fleet().sprites.length; i++) {
            if (fleet().sprites[i].alive && "FINAL BOSS".equals(fleet().sprites[i].name)) {
                boss = fleet().sprites[i];
            } else {
                fleet().sprites[i].alive = false; // a fighter it may have launched
            }
        }
        assertEquals(5, boss.ai);
        // The boss kill is worth the twentieth kill and 1000 credits; the mission then ends on
        // state 6 with the rank raised to 1.
        boss.takeDamage(1000);
        canvas.update();
        assertEquals(20, num("kills"));
        assertEquals(1000, ship().credits);
        framesWhileState(2, 120);
        assertEquals(6, state());
        canvas.update();
        assertEquals(1, num("rankIndex"));
        press(FIVE);
        // 5 then walks the outro pages, states 21 to 28, and ends on the title with the boss flag
        // cleared for a new game.
        for (int page = 21; page <= 28; page++) {
            assertEquals(page, state());
            press(FIVE);
        }
        assertEquals(3, state());
        assertFalse(flag("bossDefeated"));
    }

    @Test
    public void job18SoftKeysHelpAndBack() throws Exception {
        startCareer(false);
        GameCanvas.paused = false; // the game is running
        try {
            // The Help soft key pauses the game and shows a Form titled Help. Its Back command
            // unpauses and shows the canvas again.
            display().commandAction(command("Help"), canvas);
            assertTrue(GameCanvas.paused);
            Form help = (Form) waitForOther(canvas);
            assertEquals("Help", help.getTitle());
            display().commandAction(command("Back"), help);
            assertFalse(GameCanvas.paused);
            assertSame(canvas, waitForOther(help));

            GameCanvas.paused = true; // paused with 0, it stays paused under help
            display().commandAction(command("Help"), canvas);
            assertTrue(GameCanvas.paused);
            help = (Form) waitForOther(canvas);
            display().commandAction(command("Back"), help);
            assertSame(canvas, waitForOther(help));
        } finally {
            pauseTheLoop();
        }
    }

    // ====== the rules the jobs rest on ======

    @Test
    public void ruleTakeDamageShieldsFirstDeadOnlyForHostile() throws Exception {
        startCareer(false);
        Sprite scorpo = spawn(6, 150, 20); // 4 health, 5 shield
        // Damage drains the shield first. 3 leaves 2 shield; negative damage changes nothing; 5
        // empties the shield and the remaining 3 leave health at 1.
        scorpo.takeDamage(3);
        assertEquals(2, scorpo.shield);
        assertEquals(4, scorpo.health);
        scorpo.takeDamage(-5);
        assertEquals(2, scorpo.shield);
        scorpo.takeDamage(5);
        assertEquals(0, scorpo.shield);
        assertEquals(1, scorpo.health);
        assertFalse(scorpo.dead);
        // Overflowing damage clamps health at 0 and marks a hostile sprite dead. Once health is
        // already 0, further damage does not set the flag again.
        scorpo.takeDamage(7);
        assertEquals(0, scorpo.health);
        assertTrue(scorpo.dead);
        scorpo.dead = false;
        scorpo.takeDamage(1);
        assertEquals(0, scorpo.health);
        assertFalse(scorpo.dead);

        // The player's ship drops to 0 health but is never marked dead by takeDamage.
        ship().takeDamage(1000);
        assertEquals(0, ship().health);
        assertFalse(ship().dead);
    }

    @Test
    public void ruleDebrisFreesTheSlotAndSpawnFillsTheFirstFree() throws Exception {
        startCareer(false);
        Sprite player = ship();
        // The ship's slot is freed, yet spawns still start at slot 1, and slot 0 keeps holding the
        // player.
        player.alive = false;
        Sprite first = spawn(0, 100, 20);
        Sprite second = spawn(0, 120, 40);
        assertSame(first, fleet().sprites[1]);
        assertSame(player, fleet().sprites[0]);

        // A destroyed sprite stays alive for 20 debris updates and frees its slot on the 21st.
        first.takeDamage(1);
        for (int tick = 0; tick < 20; tick++) {
            first.update();
        }
        assertTrue(first.alive);
        first.update();
        assertFalse(first.alive);

        // The freed slot 1 is refilled first, ahead of later free slots. 22 more spawns then fill
        // every free slot, after which spawnTemplate returns false without taking slot 0.
        assertTrue(fleet().spawnTemplate(2, canvas.getWidth(), canvas.getHeight()));
        assertEquals("Vorton Magus", fleet().sprites[1].name);
        assertSame(second, fleet().sprites[2]);
        int spawned = 0;
        while (spawned < 30 && fleet().spawnTemplate(0, canvas.getWidth(), canvas.getHeight())) {
            spawned++;
        }
        assertEquals(22, spawned);
        assertSame(player, fleet().sprites[0]);
    }

    @Test
    public void ruleFindTargetLooksAheadForTheNearestRow() throws Exception {
        startCareer(false);
        int y = ship().y;
        spawn(0, 100, y + 30);
        spawn(0, 120, y + 10);
        Sprite behind = spawn(0, 5, y);
        spawn(0, 130, y - 10); // as near as slot 2: the lower slot stays
        // From the ship, direction 1 picks the nearest row ahead (slot 2, 10 away), -1 picks the
        // one behind (slot 3), and 0 takes the same-row sprite behind. Once slot 3 is gone, the
        // tie between slots 2 and 4 keeps the lower slot.
        assertEquals(2, fleet().findTarget(0, 1));
        assertEquals(3, fleet().findTarget(0, -1));
        assertEquals(3, fleet().findTarget(0, 0));
        behind.alive = false;
        assertEquals(2, fleet().findTarget(0, 0));
        // From slot 1, an enemy, the enemies ahead of it are not returned. Only the ship behind it
        // is found.
        assertEquals(-1, fleet().findTarget(1, 1));
        assertEquals(0, fleet().findTarget(1, -1));
    }

    @Test
    public void rulePromotionClimbsToTheLastRankTheKillsMeet() throws Exception {
        set("rankIndex", 0);
        set("kills", 30);
        set("state", 6);
        canvas.update();
        assertEquals("Private 1st Class", ((String[]) get("rankNames"))[num("rankIndex")]);
        set("kills", 1000000);
        canvas.update();
        assertEquals(19, num("rankIndex"));
        press(FIVE);
        assertEquals(5, state());
    }

    @Test
    public void ruleEnemyMissilesFlyAtTheirOwnSpeed() throws Exception {
        startCareer(false);
        // Template 16 carries two missiles of speed 1. The loop is bounded by 15 seconds of
        // wall-clock time and sleeps 1 ms between fleet updates while waiting for a launch.
        Sprite veeLux = spawn(16, 150, 20); // two missiles of speed 1
        assertEquals(2, ship().shotSpeed);
        Sprite missile = null;
        long end = System.currentTimeMillis() + 15000;
        while (missile == null && System.currentTimeMillis() < end) {
            fleet().updateAll();
            for (int i = 1; i < fleet().sprites.length; i++) {
                if (fleet().sprites[i].alive && "Missile".equals(fleet().sprites[i].name)) {
                    missile = fleet().sprites[i];
                }
            }
            Thread.sleep(1);
        }
        // The launched missile is hostile, uses up one of the two missiles, and moves with limits
        // of 1 on both axes rather than the ship's shot speed of 2.
        assertTrue(missile.hostile);
        assertEquals(1, veeLux.ammo);
        assertEquals(1, missile.velLimit);
        assertEquals(1, missile.velYLimit);
    }

    @Test
    public void ruleTheLastShipCanBeBought() throws Exception {
        toStarbase();
        set("shipUpgradeLevel", 12);
        ship().credits = 6500;
        choose("spaceMenuItems", "spaceMenuIndex", "Upgrade ship");
        assertEquals(13, num("shipUpgradeLevel"));
        assertEquals(0, ship().credits);
        assertEquals(120, ship().initialHealth);
        assertEquals("/shipJ.png", ship().imagePath);
        ship().credits = 100000;
        press(FIVE);
        assertEquals(13, num("shipUpgradeLevel"));
        assertEquals(100000, ship().credits);
    }
}
