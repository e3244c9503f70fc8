/*
 * Plays the game through the phone's keys and checks screens, menus and the record stores: loading
 * and title, the main menu, help and about, exit, character creation, mission locks, the in-game
 * system and mission menus, and what a restart keeps. Each test starts the MIDlet through
 * GameHost, mostly on a wiped phone. The persistence tests restart with the stores kept, so their
 * second half depends on what their first half saved. Every test must end with GameHost's error
 * list empty; game state is read by reflection and stored records with RecordStore.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Title, menus, characters, system and mission menus, what the phone keeps. */
public class MenuTest {
    /**
     * Key code of the digit 1, used as the any key on the title.
     */
    static final int KEY_1 = 49;
    /**
     * Values of the game's gameState byte for each screen, compared with GameHost.state().
     */
    static final byte TITLE = 101, HELP = 102, MENU = 104, PLAY = 11, MISSIONS = 15, RESULT = 16, OPTIONS = 18,
            CHARS = 38, BRIEF = 39;

    @Before
    public void clear() { GameHost.errors().clear(); }

    /**
     * Any exception the game logged or let escape during the test fails it.
     */
    @After
    public void noErrors() { assertEquals("exceptions in the game", Arrays.asList(), GameHost.errors()); }

    /**
     * Ends the last MIDlet so its threads stop before another test class starts one.
     */
    @AfterClass
    public static void stop() throws Exception { GameHost.stop(); }

    @Test
    public void startShowsWhiteLoadingThenBlinkingTitleWithMusic() throws Exception {
        GameHost.start(true);
        // start() has synced past startApp(), and the game is still loading (100).
        assertEquals("loading state", 100, GameHost.state());
        // The sampled pixel is read with alpha masked off and must be white while the state is
        // still 100.
        GameHost.waitUntil("white loading screen", 2000, () -> {
            BufferedImage s = GameHost.screen();
            return GameHost.state() == 100 && s != null && (s.getRGB(88, 104) & 0xffffff) == 0xffffff;
        });
        // Keeps the phone that start() just wiped; this waits for the title and its music player.
        Object c = GameHost.toTitle(false);
        assertNotNull("menu picture", GameHost.get(c, "menuImage"));
        // blinkFrame above 1 is when the prompt shows and 1 or below when it is hidden; both must
        // occur.
        GameHost.waitUntil("blink shows 按任意键开始", 2000, () -> (Integer) GameHost.get(c, "blinkFrame") > 1);
        GameHost.waitUntil("blink hides it", 2000, () -> (Integer) GameHost.get(c, "blinkFrame") <= 1);
        GameHost.waitUntil("music started", 2000, () -> musicState() == Player.STARTED);
        // Record 1 of ST holds one byte for sound and one for vibration, both 1 on a fresh phone.
        assertArrayEquals("fresh settings: sound and vibration on", new byte[] {1, 1}, record("ST", 1));
    }

    @Test
    public void mainMenuOpensOnAnyKeyMovesAndGoesBack() throws Exception {
        Object c = GameHost.toTitle(true);
        // Any key leaves the title; the digit 1 shows it need not be fire.
        GameHost.tap(KEY_1);
        assertEquals(MENU, GameHost.state());
        Object menu = GameHost.get(c, "mainMenu");
        assertArrayEquals(new String[] {"开始游戏", "游戏帮助", "关于游戏", "退出游戏"}, labels(menu));
        assertEquals(0, cursor(menu));
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.DOWN);
        assertEquals(2, cursor(menu));
        GameHost.tap(GameHost.UP);
        assertEquals(1, cursor(menu));
        GameHost.tap(GameHost.UP);
        GameHost.tap(GameHost.UP);
        assertEquals("up from the top wraps to the bottom", 3, cursor(menu));
        GameHost.tap(GameHost.DOWN);
        assertEquals("down from the bottom wraps to the top", 0, cursor(menu));
        GameHost.tap(GameHost.SOFT_LEFT);
        assertEquals("soft-left back to the title", TITLE, GameHost.state());
    }

    @Test
    public void helpAndAboutScrollAndReturnByFireOrSoftLeft() throws Exception {
        Object c = GameHost.toTitle(true);
        // Fire opens the main menu, down selects 游戏帮助, and fire opens it.
        GameHost.tap(GameHost.FIRE);
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertEquals(HELP, GameHost.state());
        Object help = GameHost.get(c, "helpMenu");
        assertTrue("help text", String.join("", labels(help)).contains("按键说明"));
        // The help text scrolls by itself, with no key pressed.
        GameHost.waitUntil("help scrolls", 3000, () -> (Integer) GameHost.get(help, "scrollRow") > 0);
        GameHost.tap(GameHost.FIRE);
        assertEquals("fire back to the menu", MENU, GameHost.state());
        // Down from 游戏帮助 reaches 关于游戏, which fills the same helpMenu field with the about text.
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertEquals(HELP, GameHost.state());
        assertTrue("about text", String.join("", labels(GameHost.get(c, "helpMenu"))).contains("版本号"));
        GameHost.tap(GameHost.SOFT_LEFT);
        assertEquals("soft-left back to the menu", MENU, GameHost.state());
        assertEquals("menu keeps its cursor", 2, cursor(GameHost.get(c, "mainMenu")));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameHost.toTitle(true);
        GameHost.tap(GameHost.FIRE);
        // Up from the top wraps to 退出游戏, the last row.
        GameHost.tap(GameHost.UP);
        GameHost.press(GameHost.FIRE);  // no release or sync: the MIDlet's display goes away
        // Both the emulator's context for the MIDlet and GameMidlet's static instance must be
        // gone.
        GameHost.waitUntil("MIDlet destroyed", 3000, () -> MIDletBridge.getMIDletContext(GameHost.midlet()) == null
                && GameHost.get(GameHost.cls("GameMidlet"), "instance") == null);
    }

    @Test
    public void newCharacterFormStoresTheNameOnlyOnOk() throws Exception {
        Object c = GameHost.toTitle(true);
        GameHost.tap(GameHost.FIRE);
        // Fire on 开始游戏 opens the character list, which on a fresh phone holds only 新建角色.
        GameHost.tap(GameHost.FIRE);
        assertEquals(CHARS, GameHost.state());
        assertArrayEquals(new String[] {"新建角色"}, labels(GameHost.get(c, "charSelectMenu")));
        Form form = openNameForm(c);
        TextField name = (TextField) GameHost.get(c, "nameField");
        assertEquals("name length", 5, name.getMaxSize());
        assertEquals("OK and Back", "[确定, 返回]", commandLabels(form));
        // The form's commands go to the canvas, which is why commandAction is called on it below.
        assertSame(c, GameHost.call(form, "getCommandListener"));
        // A name of only spaces is refused, and the form stays.
        name.setString("   ");
        GameHost.call(c, "commandAction", GameHost.get(c, "cmd_ok"), form);
        GameHost.sync();
        assertSame("blank name stays on the form", form, GameHost.current());
        name.setString("zz");
        // Back leaves with the typed zz discarded, and no RLS record is written.
        GameHost.call(c, "commandAction", GameHost.get(c, "cmd_back"), form);
        GameHost.sync();
        assertSame("back returns to the game", c, GameHost.current());
        assertNull("back stores nothing", record("RLS", 1));
        form = openNameForm(c);
        ((TextField) GameHost.get(c, "nameField")).setString("abc");
        GameHost.call(c, "commandAction", GameHost.get(c, "cmd_ok"), form);
        GameHost.sync();
        assertSame(c, GameHost.current());
        // Record 1 of RLS starts with the name as written by writeUTF.
        assertEquals("abc", new DataInputStream(new ByteArrayInputStream(record("RLS", 1))).readUTF());
        assertArrayEquals(new String[] {"新建角色", "abc"}, labels(GameHost.get(c, "charSelectMenu")));
    }

    @Test
    public void choosingACharacterShowsMissionsAndLocksHigherOnes() throws Exception {
        Object c = GameHost.toTitle(true);
        GameHost.newCharacter("abc");
        // Row 0 is 新建角色, so down moves to abc.
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertEquals(MISSIONS, GameHost.state());
        Object missions = GameHost.get(c, "missionSelectMenu");
        assertArrayEquals(new String[] {"任务一", "任务二", "任务三", "任务四", "任务五", "任务六"}, labels(missions));
        // enabledCount 0 leaves only the first mission open.
        assertEquals("fresh character: only mission 1 open", 0, GameHost.get(missions, "enabledCount"));
        // Fire on the locked mission 2 keeps the same screen and the same menu object.
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertEquals("mission 2 is locked", MISSIONS, GameHost.state());
        assertSame(missions, GameHost.get(c, "missionSelectMenu"));
        GameHost.tap(GameHost.SOFT_LEFT);
        assertEquals("soft-left back to the characters", CHARS, GameHost.state());
    }

    @Test
    public void systemMenuTogglesSoundAndVibrationAndLeaves() throws Exception {
        Object c = GameHost.startMission(0);
        // The left soft key in play opens the system menu at 退出游戏.
        GameHost.tap(GameHost.SOFT_LEFT);
        assertEquals(OPTIONS, GameHost.state());
        assertArrayEquals(new String[] {"退出游戏", "音效：开", "振动：开", "返回游戏"}, labels(GameHost.get(c, "optionsMenu")));
        // Down to the sound row, then fire turns sound off: the music stops and ST becomes 0, 1.
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertEquals("音效：关", labels(GameHost.get(c, "optionsMenu"))[1]);
        assertNotEquals("music stops", Player.STARTED, musicState());
        assertArrayEquals(new byte[] {0, 1}, record("ST", 1));
        // Fire on the same row turns sound back on, and the music starts again.
        GameHost.tap(GameHost.FIRE);
        assertEquals("音效：开", labels(GameHost.get(c, "optionsMenu"))[1]);
        GameHost.waitUntil("music starts", 2000, () -> musicState() == Player.STARTED);
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertEquals("振动：关", labels(GameHost.get(c, "optionsMenu"))[2]);
        assertArrayEquals(new byte[] {1, 0}, record("ST", 1));
        // 返回游戏 returns to play and drops the menu; opening it again below rebuilds it with
        // vibration still off.
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertEquals("返回游戏", PLAY, GameHost.state());
        assertNull(GameHost.get(c, "optionsMenu"));
        GameHost.tap(GameHost.SOFT_LEFT);
        assertEquals("振动：关", labels(GameHost.get(c, "optionsMenu"))[2]);
        GameHost.tap(GameHost.SOFT_LEFT);
        assertEquals("soft-left back to play", PLAY, GameHost.state());
        // The rebuilt menu starts at 退出游戏, so fire there leads back to the title.
        GameHost.tap(GameHost.SOFT_LEFT);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitUntil("退出游戏 to the title", 3000, () -> GameHost.state() == TITLE);
    }

    @Test
    public void missionMenuShowsTheMissionTextAndReturns() throws Exception {
        Object c = GameHost.startMission(0);
        GameHost.tap(GameHost.SOFT_RIGHT);
        assertEquals(BRIEF, GameHost.state());
        String text = String.join("", labels(GameHost.get(c, "missionBriefMenu")));
        assertTrue(text, text.startsWith("当前任务："));
        assertTrue(text, text.contains("消灭全部甲型机器人"));
        GameHost.tap(GameHost.SOFT_LEFT);
        assertEquals(PLAY, GameHost.state());
    }

    @Test
    public void progressIsKeptForTheSameCharacterOnly() throws Exception {
        Object m = GameHost.startMission(0);
        Display display = (Display) GameHost.get(GameHost.cls("GameMidlet"), "display");
        // Runs mission 1's end script on the event thread, in order with key and paint work; an
        // exception goes into the errors so the test fails.
        display.callSerially(() -> {  // mission 1's end script, as its last kill runs it
            try { GameHost.call(m, "runScript", GameHost.get(GameHost.game(), "pakArchive"), "/k.s"); }
            catch (Exception e) { GameHost.errors().add(e); }
        });
        GameHost.waitUntil("result screen", 5000, () -> GameHost.state() == RESULT);
        int score = ((int[]) GameHost.get(m, "missionScores"))[0];
        assertTrue("mission score", score >= 200);
        GameHost.tap(GameHost.FIRE);  // 下一关
        assertEquals(MISSIONS, GameHost.state());
        // enabledCount 1 means mission 2 is now open.
        assertEquals(1, GameHost.get(GameHost.get(m, "missionSelectMenu"), "enabledCount"));

        // Restarts with the stores kept, then adds a second character.
        Object c = GameHost.toTitle(false);
        GameHost.newCharacter("def");
        assertArrayEquals(new String[] {"新建角色", "abc", "def"}, labels(GameHost.get(c, "charSelectMenu")));
        // Row 1 is abc, whose unlock and score come back from the store.
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertEquals("unlocked after restart", 1, GameHost.get(GameHost.get(c, "missionSelectMenu"), "enabledCount"));
        assertEquals(score, ((int[]) GameHost.get(c, "missionScores"))[0]);
        assertEquals("total", score, ((int[]) GameHost.get(c, "scoreTotals"))[0]);
        // Back to the characters, where the cursor is still on abc; down reaches def, which has
        // nothing unlocked or scored.
        GameHost.tap(GameHost.SOFT_LEFT);
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertEquals("another character starts fresh", 0, GameHost.get(GameHost.get(c, "missionSelectMenu"), "enabledCount"));
        assertEquals(0, ((int[]) GameHost.get(c, "missionScores"))[0]);
    }

    @Test
    public void soundAndVibrationSurviveARestart() throws Exception {
        Object c = GameHost.startMission(0);
        // Opens the system menu and turns off sound, then vibration.
        GameHost.tap(GameHost.SOFT_LEFT);
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertArrayEquals(new String[] {"退出游戏", "音效：关", "振动：关", "返回游戏"}, labels(GameHost.get(c, "optionsMenu")));
        // After the restart the settings bytes read back as 0, 0 before any menu is opened.
        c = GameHost.toTitle(false);
        assertArrayEquals(new byte[] {0, 0}, (byte[]) GameHost.get(GameHost.game(), "settingsBytes"));
        // Row 1 is abc from startMission; fire then starts mission 1.
        chooseCharacter(1);
        GameHost.tap(GameHost.FIRE);
        GameHost.waitForPlay();
        assertNotEquals("music stays off", Player.STARTED, musicState());
        GameHost.tap(GameHost.SOFT_LEFT);
        assertArrayEquals(new String[] {"退出游戏", "音效：关", "振动：关", "返回游戏"}, labels(GameHost.get(c, "optionsMenu")));
    }

    /** From the title: 开始游戏, the character in this row of the list; ends on mission select. */
    private static void chooseCharacter(int row) throws Exception {
        GameHost.tap(GameHost.FIRE);
        GameHost.tap(GameHost.FIRE);
        // Row 0 is 新建角色, so each press of down reaches the next saved character.
        for (int i = 0; i < row; i++) GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.FIRE);
        assertEquals(MISSIONS, GameHost.state());
    }

    private static Form openNameForm(Object c) throws Exception {
        GameHost.tap(GameHost.FIRE);
        // A second sync waits for whatever the first key's handler queued, such as showing the
        // form.
        GameHost.sync();
        assertTrue("name form", GameHost.current() instanceof Form);
        Form form = (Form) GameHost.current();
        assertEquals("新建角色", form.getTitle());
        return form;
    }

    private static String commandLabels(Form form) throws Exception {
        java.util.List<String> l = new java.util.ArrayList<>();
        // getCommands is called by reflection and returns a Vector of the form's Command objects.
        for (Object cmd : (java.util.Vector<?>) GameHost.call(form, "getCommands")) l.add(((Command) cmd).getLabel());
        return l.toString();
    }

    private static String[] labels(Object menu) throws Exception { return (String[]) GameHost.get(menu, "labels"); }

    private static int cursor(Object menu) throws Exception { return (Integer) GameHost.call(menu, "getCursor"); }

    /**
     * State of the music Player held inside the game's soundPlayer.
     */
    private static int musicState() throws Exception {
        return ((Player) GameHost.get(GameHost.game(), "soundPlayer.player")).getState();
    }

    /** A record of the phone's store, or null when the store or record is missing. */
    private static byte[] record(String store, int id) throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // Ids above getNumRecords give null instead of an exception, and the store is closed
            // either way.
            try { return id <= rs.getNumRecords() ? rs.getRecord(id) : null; } finally { rs.closeRecordStore(); }
        } catch (RecordStoreNotFoundException e) { return null; }
    }
}
