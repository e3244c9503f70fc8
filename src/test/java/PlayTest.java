/*
 * Plays missions through the real game loop by pressing keys on the emulated device, then checks
 * movement, walls, firing, ammo, drops, enemy attacks, purchase prompts and clocks by reading the
 * canvas `c`, game class `g`, player `p` and the `sprites` and `effects` lists by reflection. Each
 * test first calls `play`, which starts a mission and caches those references. To stage a scene, a
 * test calls `only` or `pause` to freeze the game thread, edits actors, then calls `go` to resume.
 * `seen` and `painted` repaint the canvas into a recording `Screen`, so assertions can read
 * on-screen text and digits. After each test, `stop` fails on logged game errors and always shuts
 * the host down.
 */
import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.*;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** A mission played with the keys. */
public class PlayTest extends MissionSupport {
    /**
     * `FIVE` and `POUND` are the key codes of '5' and '#', while `PLAY`, `MESSAGE` and
     * `MISSION_SELECT` are `gameState` values compared against `GameHost.state()`.
     */
    static final int FIVE = 53, POUND = 35, PLAY = 11, MESSAGE = 14, MISSION_SELECT = 15;
    /**
     * All four, plus `g`, are only valid after `play()`; `p` must be refreshed whenever a new
     * mission replaces the player object.
     */
    Object c, p, sprites, effects;
    Class<?> g;

    @After public void stop() throws Exception {
        // Paying opens sms://, which MicroEmulator lacks: it logs these, and the purchase answers unpaid.
        GameHost.errors().removeIf(e -> e instanceof ClassNotFoundException && e.getMessage().contains(".sms."));
        // The finally block stops the host even when the assertion fails, so the next test never
        // inherits a running game.
        try { assertEquals(Collections.emptyList(), GameHost.errors()); } finally { GameHost.stop(); }
    }

    @Test public void startingAMissionLoadsItsLevelRunsItsScriptsAndPlays() throws Exception {
        // The expected strings are read back from one repaint: mission name, health, actors-left
        // counter, clock and the weapon-purchase hint.
        play(0);
        List<String> s = seen();
        assertTrue(s.toString(), s.containsAll(Arrays.asList("任务一", " 100", "7", ":2", "#购买武器")));
        assertEquals("var.s declares m", 4, call(c, "getVarValue", "m"));
        assertEquals("消灭全部甲型机器人或全部乙型机器人。", GameHost.get(c, "missionText"));
        assertEquals(24, i(c, "mapWidth"));
    }

    @Test public void keysMoveEightWaysScrollTheViewAndWallsAndActorsBlock() throws Exception {
        play(0);
        // Setting `moveStep` to 0 keeps the kept robot still; count 1 hides it while it stays in
        // `items[1]`, so a later count of 2 brings it back.
        fixRandom(0);
        Object foe = only(1, 1).get(0);
        set(foe, "moveStep", 0);
        set(sprites, "count", 1);
        call(c, "spawnBlocks", 8, 6);
        go();
        // Each row is {key, expected sign of dx, expected sign of dy}; the digit keys map '8' to
        // +y and '2' to -y, e.g. '9' moves right and down.
        int[][] moves = { { '6', 1, 0 }, { GameHost.RIGHT, 1, 0 }, { '8', 0, 1 }, { GameHost.DOWN, 0, 1 }, { '4', -1, 0 },
                { GameHost.LEFT, -1, 0 }, { '2', 0, -1 }, { GameHost.UP, 0, -1 }, { '9', 1, 1 }, { '3', 1, -1 },
                { '7', -1, 1 }, { '1', -1, -1 } };
        for (int[] m : moves) {
            int x = i(p, "posX"), y = i(p, "posY");
            // Only the signs of the movement are compared, so the test does not depend on the
            // player's step size.
            hold(m[0], () -> i(p, "posX") != x || i(p, "posY") != y);
            assertEquals("key " + m[0], m[1] + "," + m[2],
                    Integer.signum(i(p, "posX") - x) + "," + Integer.signum(i(p, "posY") - y));
        }
        int view = i(c, "viewX");
        // Holding right lowers `viewX`, so the view offset runs opposite to the player's motion.
        hold(GameHost.RIGHT, () -> i(c, "viewX") < view);
        GameHost.press('2');
        until("the top wall", () -> i(p, "posY") == 16);
        // Holding '2' for three more frames checks that `posY` stays 16, one 16-pixel tile below
        // the top wall row 0.
        frames(3);
        GameHost.release('2');
        assertEquals("the wall row 0 stops the player", 16, i(p, "posY"));
        pause();
        // The foe is placed 16 px to the right while paused, then count 2 re-adds it to the list
        // before play resumes.
        put(foe, 16, 0);
        set(sprites, "count", 2);
        go();
        int x = i(p, "posX");
        GameHost.press(GameHost.RIGHT);
        frames(3);
        GameHost.release(GameHost.RIGHT);
        assertEquals("an actor blocks the way", x, i(p, "posX"));
    }

    @Test public void walkingOntoATriggerCellRunsItsScript() throws Exception {
        play(2);
        // `only(-1, 0)` leaves just the player, so no actor can block the walk to the trigger.
        only(-1, 0);
        call(c, "spawnBlocks", 21, 20);
        go();
        hold(GameHost.DOWN, () -> GameHost.state() == MESSAGE);
        assertEquals(Arrays.asList("已到达撤离点！"), seen());
        assertNull("ex.s clears its trigger", ((String[]) GameHost.get(c, "tileNames"))[0]);
    }

    @Test public void fiveFiresTheWeaponWithItsCooldownAmmoAndHeldRepeat() throws Exception {
        play(0);
        fixRandom(0);
        only(-1, 0);
        go();
        // Snapshot of the effects list, so `stagesSince` reports only effects this shot created.
        List<Object> before = list(effects);
        fire();
        assertEquals("flash and shot", new HashSet<>(Arrays.asList(3, 0)), stagesSince(before));
        assertEquals("cooldown: sk.g stat 9 of lane 0", 250, i(p, "stateDuration"));
        before = list(effects);
        fire();
        assertEquals("no shot within the cooldown", Collections.emptySet(), stagesSince(before));
        int[] ammo = (int[]) GameHost.get(g, "ammoCounts");
        ammo[1] = 5;
        ammo[2] = 2;
        // With 5 and 2 shots loaded, one shot each leaves 4 in lane 1 and 1 in lane 2, the values
        // looked up by lane in {0, 4, 1}.
        for (int lane = 1; lane <= 2; lane++) {  // each shot takes one of its lane's ammo
            GameHost.tap(STAR);
            cooled();
            before = list(effects);
            fire();
            assertEquals(new int[] { 0, 4, 1 }[lane], ammo[lane]);
            assertTrue(stagesSince(before).contains(lane));
        }
        // Two STAR taps cycle from lane 2 through 0 back to lane 1.
        GameHost.tap(STAR);
        GameHost.tap(STAR);
        cooled();
        GameHost.press(FIVE);
        // Starting at 4, reaching 2 needs at least two shots from one held press.
        until("held fire to repeat", () -> ammo[1] <= 2);
        GameHost.release(FIVE);
        // `sync` lets any frame in flight finish, so the ammo read next is the settled value.
        GameHost.sync();
        int left = ammo[1];
        frames(3);
        assertEquals("release stops the repeat", left, ammo[1]);
        // Lane 0 ends at the 10 it started with, even after all the shots above.
        assertEquals(10, ammo[0]);
    }

    @Test public void meleeAndShotsHurtEnemiesThatShowTheirBarAndDie() throws Exception {
        play(0);
        fixRandom(0);
        List<Object> foes = only(1, 2);
        Object near = foes.get(0), far = foes.get(1);
        for (Object f : foes) set(f, "moveStep", 0);
        // The near robot sits 16 px right, in melee reach once the player faces right; the far one
        // sits out of the way at (64, 48).
        put(near, 16, 0);
        put(far, 64, 48);
        go();
        GameHost.press(GameHost.RIGHT);
        frames(2);
        GameHost.release(GameHost.RIGHT);
        List<Object> before = list(effects);
        fire();
        assertEquals("melee: half the player's attack", 30, i(near, "healthCurrent"));
        assertEquals("melee fires nothing", Collections.emptySet(), stagesSince(before));
        assertTrue("health bar shown", i(near, "healthBarTimer") < 1000);
        // Moved to 32 px away, the next press of 5 fires a shot instead of striking.
        put(near, 32, 0);
        before = list(effects);
        fire();
        until("the kill", () -> !list(sprites).contains(near));
        assertTrue("explosion", stagesSince(before).contains(-4));
        assertEquals(1, ((int[]) GameHost.get(c, "killStats"))[0]);
        assertEquals("mission 1 counts type 1 kills in m", 3, call(c, "getVarValue", "m"));
        until("its drop", () -> i(g, "slotCount") == 1);
        // Setting `m` to 1 makes the next kill drop it to 0, which runs k.s.
        call(c, "setVarValue", "m", 1);
        put(far, 32, 0);
        cooled();
        fire();
        until("k.s, run when m reaches 0", () -> GameHost.state() == MESSAGE);
        assertEquals(Arrays.asList("敌人已被消灭！"), seen());
    }

    @Test public void destroyedBuildingCountsAndRunsItsScript() throws Exception {
        play(1);
        // With `nextInt()` fixed at 10, only the building's own rubble drop is expected, so
        // `slotCount` of 1 identifies it.
        fixRandom(10);  // no chance drop: only the building's own
        Object b = only(5, 1).get(0);
        call(c, "spawnBlocks", i(b, "posX") / 16 - 3, i(b, "posY") / 16);
        go();
        // Right is held only until `facing` becomes 4; the robot test also reads 4 when facing
        // right toward the player.
        hold(GameHost.RIGHT, () -> i(p, "facing") == 4);
        cooled();
        fire();
        until("the building destroyed", () -> !list(sprites).contains(b));
        // Index 0 counts robots and index 1 counts buildings.
        assertArrayEquals(new int[] { 0, 1 }, (int[]) GameHost.get(c, "killStats"));
        until("b.s to count buildings down", () -> (Integer) call(c, "getVarValue", "b") == 2);
        until("its rubble", () -> i(g, "slotCount") == 1);
        assertEquals(4, ((byte[]) GameHost.get(g, "slotType"))[0]);
    }

    @Test public void starCyclesWeaponsWithIconAndAmmoAndAnEmptyLaneFallsBack() throws Exception {
        play(0);
        fixRandom(0);
        int[] ammo = (int[]) GameHost.get(g, "ammoCounts");
        ammo[1] = 3;
        ammo[2] = 4;
        // For each lane, `icons` holds the expected ARGB colour of the weapon icon and `shown` the
        // ammo text; lane 0 shows no ammo text.
        String[] icons = { "ffa0a0a0", "fff08000", "fff02080" }, shown = { null, "3", "4" };
        for (int lane : new int[] { 1, 2, 0 }) {
            GameHost.tap(STAR);
            assertEquals(lane, i(p, "targetLane"));
            until("icon of lane " + lane, () -> icons[lane].equals(iconPixel()));
            frames(2);
            List<String> s = seen();
            // A lane's ammo string must be visible exactly when that lane is selected.
            for (int k = 1; k < 3; k++) assertEquals(s.toString(), k == lane, s.contains(shown[k]));
        }
        // Two taps move from lane 0 to lane 2, whose ammo is then emptied before firing.
        GameHost.tap(STAR);
        GameHost.tap(STAR);
        ammo[2] = 0;
        fire();
        assertEquals("empty lane 2 falls back to 0", 0, i(p, "targetLane"));
        until("icon of lane 0", () -> icons[0].equals(iconPixel()));
    }

    @Test public void walkingOverDropsAddsAmmoAndHealthUpToTheCaps() throws Exception {
        play(0);
        Object carrier = only(1, 1).get(0);
        set(sprites, "count", 1);
        call(c, "spawnBlocks", 8, 6);
        // One carrier lays three drops, of kinds 2, 0 and 1, at 24, 56 and 88 px right of the
        // player; holding right until 112 px walks over all of them.
        for (int k = 0; k < 3; k++) {
            put(carrier, 24 + 32 * k, 0);
            call(c, "addDropItem", carrier, (byte) new int[] { 2, 0, 1 }[k]);
        }
        set(p, "healthCurrent", 97);
        int[] ammo = (int[]) GameHost.get(g, "ammoCounts");
        ammo[1] = 9;
        go();
        int x = i(p, "posX");
        hold(GameHost.RIGHT, () -> i(p, "posX") >= x + 112);
        // 97 plus 5 is capped at 100, and ammo 9 plus 3 is capped at 10.
        assertEquals("health +5, capped", 100, i(p, "healthCurrent"));
        assertEquals("lane 1 +3, capped", 10, ammo[1]);
        assertEquals("lane 2 +1", 1, ammo[2]);
    }

    @Test public void elevenDropsInViewAreAllDrawn() throws Exception {
        play(0);
        fixRandom(0);
        Object carrier = only(1, 1).get(0);
        call(c, "spawnBlocks", 8, 6);
        put(carrier, 40, 0);
        // Eleven drops of kind 2 on one spot; the painted-image count shows that none are skipped
        // when drawing.
        for (int k = 0; k < 11; k++) call(c, "addDropItem", carrier, (byte) 2);
        go();
        List<Image> drop = Arrays.asList(((Image[][]) GameHost.get(g, "dropImages"))[2]);
        assertEquals(11, painted().images.stream().filter(drop::contains).count());
    }

    @Test public void enemiesTurnWalkAndFireAndTheHitPlayerVibratesAndDies() throws Exception {
        play(0);
        fixRandom(1);  // every chance to fire taken
        Object foe = only(1, 1).get(0);
        call(c, "spawnBlocks", 8, 6);
        // The robot stands 32 px left, so turning toward the player sets `facing` to 4 and walking
        // raises `posX`.
        put(foe, -32, 0);
        set(p, "healthCurrent", 10);
        ((byte[]) GameHost.get(g, "settingsBytes"))[1] = 0;
        List<Integer> vibrations = new Vector<>();
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        Device real = DeviceFactory.getDevice();
        // The emulator's static device is swapped for a proxy that records each `vibrate` duration
        // and forwards every other call to the real device; the finally block restores it.
        device.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
                (proxy, m, a) -> m.getName().equals("vibrate") ? vibrations.add((Integer) a[0]) : m.invoke(real, a)));
        try {
            int x = i(foe, "posX");
            go();
            until("a hit", () -> i(p, "healthCurrent") < 10);
            assertEquals("half the robot's attack", 5, i(p, "healthCurrent"));
            assertEquals("turned to the player", 4, i(foe, "facing"));
            assertTrue("walked", i(foe, "posX") > x);
            assertEquals("vibration off", Collections.emptyList(), vibrations);
            ((byte[]) GameHost.get(g, "settingsBytes"))[1] = 1;
            set(foe, "stateDuration", 0);
            List<Object> before = list(effects);
            until("the last hit", () -> i(p, "healthCurrent") <= 0);
            until("the death effect on the player", () -> {
                for (Object e : list(effects))
                    if (!before.contains(e) && i(e, "stage") == -4 && GameHost.get(e, "host") == p) return true;
                return false;
            });
            // Exactly one 1000 ms vibration is expected, from the fatal hit once vibration is
            // enabled.
            assertEquals(Arrays.asList(1000), vibrations);
        } finally {
            device.set(null, real);
        }
    }

    @Test public void deathPromptPoundOrUnpaidStarRunsTheEndScriptAndEndsPlay() throws Exception {
        play(0);
        fixRandom(0);
        // POUND declines the revive, and STAR tries to pay but the purchase answers unpaid; both
        // must end in endM.s and mission select.
        for (int key : new int[] { POUND, STAR }) {
            set(p, "healthCurrent", 0);
            until("the revive prompt", () -> seen().equals(Arrays.asList("购买复活请发短信", "资费：1元，确认？", "*键确认，#键取消")));
            GameHost.tap(key);
            until("endM.s's message after key " + key, () -> seen().equals(Arrays.asList("任务失败！")));
            GameHost.waitUntil("mission select", 5000, () -> GameHost.state() == MISSION_SELECT);
            GameHost.sync();
            assertTrue(seen().contains("任务选择"));
            if (key == POUND) {
                set(g, "random", new Random());  // spawnGroup draws places until one fits
                GameHost.tap(GameHost.FIRE);
                GameHost.waitForPlay();
                p = GameHost.get(g, "player");
            }
        }
    }

    @Test public void poundOpensTheWeaponPromptUnpaidStarKeepsAmmoPoundCloses() throws Exception {
        play(0);
        fixRandom(0);
        int[] ammo = (int[]) GameHost.get(g, "ammoCounts");
        GameHost.tap(POUND);
        // The prompt text is captured while it is open and checked at the end, after POUND has
        // closed it a second time.
        List<String> prompt = seen();
        GameHost.tap(STAR);
        until("the prompt closed", () -> seen().contains("#购买武器"));
        assertArrayEquals("unpaid", new int[] { 10, 0, 0 }, ammo);
        GameHost.tap(POUND);
        assertEquals(prompt, seen());
        GameHost.tap(POUND);
        until("the prompt closed", () -> seen().contains("#购买武器"));
        assertEquals(Arrays.asList("要使用大火力武器请发短信！", "资费：1元，确认？", "*键确认，#键取消"), prompt);
    }

    @Test public void clockCountsUpInRealSecondsAndCounterShowsActorsLeft() throws Exception {
        play(0);
        fixRandom(0);
        assertTrue(seen().contains("7"));
        Object foe = only(1, 1).get(0);
        set(foe, "moveStep", 0);
        put(foe, 16, 0);
        set(foe, "healthCurrent", 10);
        set(c, "seconds", (byte) 0);
        long t0 = System.currentTimeMillis();
        set(c, "currentTimeMillis", t0);
        go();
        assertTrue(seen().contains("1"));
        GameHost.press(GameHost.RIGHT);
        frames(2);
        GameHost.release(GameHost.RIGHT);
        fire();
        // The counter drops from 1 to 0 after the single kept robot is killed by melee.
        assertTrue("the melee kill leaves none", seen().contains("0"));
        until("2 s on the clock", () -> i(c, "seconds") == 2);
        assertTrue("real seconds", System.currentTimeMillis() - t0 >= 1900);
    }

    @Test public void countdownTicksInRealSecondsAndRunsTheTimeUpScriptAtZero() throws Exception {
        play(3);
        assertTrue(seen().contains("3:00"));
        only(8, 1);
        set(c, "timerMinutes", (byte) 0);
        set(c, "timerSeconds", (byte) 2);
        long t0 = System.currentTimeMillis();
        set(c, "currentTimeMillis", t0);
        go();
        GameHost.waitUntil("0:01", 1500, () -> seen().contains("0:01"));
        assertTrue("a real second", System.currentTimeMillis() - t0 >= 950);
        GameHost.waitUntil("0:00", 1500, () -> seen().contains("0:00"));
        long zero = System.currentTimeMillis();
        until("miss31.s", () -> GameHost.state() == MESSAGE);
        assertTrue("time-up once 0:00 runs out, not " + (System.currentTimeMillis() - zero) + " ms later",
                System.currentTimeMillis() - zero < 2000);
        assertEquals(Arrays.asList("坚守成功！"), seen());
    }

    // --- helpers ---

    void play(int mission) throws Exception {
        c = GameHost.startMission(mission);
        g = GameHost.game();
        p = GameHost.get(g, "player");
        sprites = GameHost.get(g, "sprites");
        effects = GameHost.get(g, "effects");
    }

    /** Random.nextInt() always v: 0 = enemies never fire, kills always drop; 1 = enemies fire at every chance. */
    void fixRandom(int v) throws Exception {
        set(g, "random", new Random() { public int nextInt() { return v; } });
    }

    /** Pauses play (STATE_PAUSE: the game thread leaves actors and effects alone), keeping the player and n actors of this type. */
    List<Object> only(int type, int n) throws Exception {
        pause();
        List<Object> keep = new ArrayList<>();
        // The player is skipped, and only the first `n` actors of the type are kept.
        for (Object a : list(sprites)) if (a != p && i(a, "actorId") == type && keep.size() < n) keep.add(a);
        Object[] items = (Object[]) GameHost.get(sprites, "items");
        // Kept actors fill slots 1 and up; slot 0 is left untouched, and the new count assumes it
        // holds the player.
        for (int k = 0; k < keep.size(); k++) items[k + 1] = keep.get(k);
        set(sprites, "count", keep.size() + 1);
        // Actors past the new count stay in the array but the game no longer sees them, so a later
        // `count` change can bring them back.
        return keep;
    }

    void pause() throws Exception {
        set(g, "gameState", (byte) 12);
        // Waiting two frames ensures the game thread has seen the pause before the test edits
        // actors.
        frames(2);
    }

    void go() throws Exception { set(g, "gameState", (byte) PLAY); }

    /**
     * The offsets are in pixels from the player's current position, e.g. (16, 0) is one tile to
     * the right.
     */
    void put(Object actor, int dx, int dy) throws Exception {
        set(actor, "posX", i(p, "posX") + dx);
        set(actor, "posY", i(p, "posY") + dy);
    }

    void hold(int key, Callable<Boolean> until) throws Exception {
        GameHost.press(key);
        GameHost.waitUntil("key " + key + " held", 3000, until);
        GameHost.release(key);
        // `sync` makes the release take effect before the test reads positions.
        GameHost.sync();
    }

    /** A tap of 5; fireTimer 0 so a frame between press and release cannot add a held-fire shot. */
    void fire() throws Exception {
        set(c, "fireTimer", (byte) 0);
        GameHost.tap(FIVE);
    }

    /**
     * A `hurtFlag` of 0 is treated as the end of the weapon cooldown, after which 5 fires again.
     */
    void cooled() throws Exception { until("cooldown", () -> i(p, "hurtFlag") == 0); }

    static void until(String what, Callable<Boolean> cond) throws Exception { GameHost.waitUntil(what, 3000, cond); }

    void frames(int n) throws Exception {
        // `frameCounter` is the canvas's frame count; waiting for it to grow by `n` ensures that
        // many game frames have run.
        int f = i(c, "frameCounter");
        GameHost.waitUntil(n + " frames", 3000, () -> i(c, "frameCounter") >= f + n);
    }

    Set<Integer> stagesSince(List<Object> before) throws Exception {
        Set<Integer> s = new HashSet<>();
        // Membership uses `contains`, so an effect that existed before and only changed is not
        // reported.
        for (Object e : list(effects)) if (!before.contains(e)) s.add(i(e, "stage"));
        return s;
    }

    /**
     * The pixel at (12, 191) lies in the weapon icon; its ARGB colour in hex, e.g. "ffa0a0a0",
     * identifies the selected lane.
     */
    String iconPixel() { return Integer.toHexString(GameHost.screen().getRGB(12, 191)); }

    List<Object> list(Object objectList) throws Exception {
        Object[] items = (Object[]) GameHost.get(objectList, "items");
        // This is a copy of the first `count` entries, so later list changes do not alter a
        // snapshot taken for comparison.
        return new ArrayList<>(Arrays.asList(items).subList(0, i(objectList, "count")));
    }

    /** What the canvas paints now, as text: its strings, and its num.i digit strips read back. */
    List<String> seen() throws Exception { return painted().flush(); }

    Screen painted() throws Exception {
        // Each call paints into a fresh 176 x 220 image, so results never mix frames.
        Screen s = new Screen(new J2SEMutableImage(176, 220), GameHost.get(g, "numberFont"));
        assertTrue(GameHost.onEventThread((Display) GameHost.get(GameHost.cls("GameMidlet"), "display"), () -> {
            // Paint runs on the display's event thread; any exception is added to the host's
            // errors, so the `@After` check fails the test.
            try { call(c, "paint", s); } catch (Exception e) { GameHost.errors().add(e); }
        }));
        return s;
    }

    /**
     * Records what is painted: strings go straight into `out`, runs of digit-font draws become one
     * digit string, and other images go into `images`.
     */
    static class Screen extends J2SEDisplayGraphics {
        final List<String> out = new ArrayList<>();
        final List<Image> images = new ArrayList<>();
        final StringBuilder digits = new StringBuilder();
        final Object font;
        int clipX;

        Screen(J2SEMutableImage m, Object font) {
            super(clipped((Graphics2D) m.getImage().getGraphics()), m);
            this.font = font;
        }

        /**
         * The clip must cover the whole screen before the superclass takes this `Graphics2D`.
         */
        static Graphics2D clipped(Graphics2D g) { g.setClip(0, 0, 176, 220); return g; }

        List<String> flush() {
            // Pending digits are appended first; the same growing list is returned each time.
            if (digits.length() > 0) out.add(digits.toString());
            digits.setLength(0);
            return out;
        }

        /**
         * The clip's x position is remembered because digit draws are decoded relative to it.
         */
        public void setClip(int x, int y, int w, int h) { super.setClip(x, y, w, h); clipX = x; }

        // drawNumbers clips one 8-px cell and shifts num.i left by (char - '0') cells.
        public void drawImage(Image img, int x, int y, int a) {
            // The digit equals the font's leftward shift in 8-px cells: with the clip at x=100 and
            // the strip drawn at x=76, (100-76)/8 = 3, giving '3'.
            if (img == font) digits.append((char) ('0' + (clipX - x) / 8));
            else { flush(); images.add(img); super.drawImage(img, x, y, a); }
        }

        public void drawString(String str, int x, int y, int a) { flush(); out.add(str); }

        /**
         * Rounded boxes draw nothing here but end a digit run, so numbers in separate boxes stay
         * separate strings.
         */
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { flush(); }
    }
}
