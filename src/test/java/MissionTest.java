import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mission end and script opcodes, played on the running MIDlet. */
public class MissionTest extends MissionSupport {
    @Test public void missionOneEndsByKillingItsRobotsThenNextMissionSavesAndUnlocks() throws Exception {
        Object c = GameHost.startMission(0);
        killAll(1);  // var.s counts the 4 robots of type 1 in m; the last kill runs k.s: message, then p
        assertEquals("敌人已被消灭！", message());
        waitState(16, 3000);
        int score = ((int[]) g(c, "missionScores"))[0];
        assertEquals("robots killed", 4, ((int[]) g(c, "killStats"))[0]);
        assertEquals("5 a kill + 200 + time bonus", 4 * 5 + 200 + 400 - i(c, "minutes") * 60 - i(c, "seconds"), score);
        for (String s : new String[] { "消灭机器人:4", "摧毁建筑物:0", "完成时间:0:0:" + i(c, "seconds"), "本任务得分:" + score,
                "任务总得分:" + score, "目前排名:1" })
            assertTrue(s + " in " + resultText(), resultText().contains(s));
        assertArrayEquals(new String[] { "下一关", "退出游戏" }, (String[]) g(g(c, "resultMenu"), "labels"));
        tap(GameHost.FIRE);  // 下一关
        waitState(15, 3000);
        assertEquals("mission 2 unlocked", 1, i(c, "unlockedLevel"));
        assertEquals("cursor on 任务二", 1, call(g(c, "missionSelectMenu"), "getCursor"));
        DataInputStream in = save(1);
        assertArrayEquals("saved unlock, total, rank, score", new int[] { 1, score, 1, score },
                new int[] { in.readByte(), in.readInt(), in.readInt(), in.readInt() });
    }

    @Test public void missionTwoAsksForTheSmsAndUnpaidRunsTheEndScript() throws Exception {
        Object c = GameHost.startMission(1);
        killAll(5);  // its three buildings: b.s counts b down, the last runs p
        assertEquals("建筑物已全部摧毁！", message());
        GameHost.waitUntil("SMS prompt", 3000, () -> i(c, "smsState") == 4);
        tap(STAR);  // tries to pay: unpaid, so endM.s runs (message, then m)
        assertEquals("任务失败！", message());
        waitState(15, 3000);
        assertEquals("prompt closed", 0, i(c, "smsState"));
        assertNull("no result screen", g(c, "resultMenu"));
        assertEquals("nothing unlocked", 1, i(c, "unlockedLevel"));
        assertEquals("no mission 2 score", 0, ((int[]) g(c, "missionScores"))[1]);
    }

    @Test public void missionFiveShowsTheResultAndMissionSixEndsTheGame() throws Exception {
        Object c = GameHost.startMission(4);
        killAll(6);  // the boss: bs.s, message, p
        assertEquals("首领机甲已被击毁！", message());
        waitState(16, 3000);
        assertTrue(resultText().contains("本任务得分:" + ((int[]) g(c, "missionScores"))[4]));
        tap(GameHost.RIGHT, GameHost.FIRE);  // 退出游戏
        waitState(101, 3000);
        assertEquals("退出游戏 unlocks nothing", 4, i(c, "unlockedLevel"));
        tap(GameHost.FIRE, GameHost.FIRE, GameHost.DOWN, GameHost.FIRE);  // 开始游戏, the character abc
        set(c, "unlockedLevel", (byte) 5);
        Object menu = g(c, "missionSelectMenu");
        for (int k = 0; k < 6 && (Integer) call(menu, "getCursor") != 5; k++) tap(GameHost.DOWN);
        tap(GameHost.FIRE);  // 任务六
        GameHost.waitForPlay();
        killAll(7);  // the final boss: b6.s, message, p ends the game
        assertEquals("敌方总指挥已被击毁！", message());
        waitState(101, 3000);
        assertEquals("游戏结束...", ((String[]) g(GameHost.game(), "messageLines"))[0]);
        assertNull("no result screen", g(c, "resultMenu"));
    }

    @Test public void scriptOpcodesBuildTheLevelAndPlaceActors() throws Exception {
        Object c = GameHost.startMission(0), p = player();
        int n = count();
        run("<1,l,20,20");  // type 1 facing left at tile (20,20), off screen so it stays put
        Object a = sprite(n);
        assertArrayEquals(new int[] { n + 1, 1, 2, 320, 320 }, new int[] { count(), i(a, "actorId"), i(a, "facing"), i(a, "posX"), i(a, "posY") });
        run("C" + i(a, "uid") + ",false");
        assertFalse("C hides", b(a, "visible"));
        run("C" + i(a, "uid") + ",true");
        assertTrue("C shows", b(a, "visible"));
        run("@" + i(a, "uid"));
        assertFalse("@ removes", alive(a));
        run("d4,2", "7q,1", "d1,q", "o4,2,14,14,5,5");  // groups; a count from a variable; an area off screen
        assertEquals(n + 5, count());
        for (int k = n; k < n + 5; k++) {
            Object s = sprite(k);
            int col = (i(s, "posX") + i(s, "hitOffsetX")) / 16, row = (i(s, "posY") + i(s, "hitOffsetY")) / 16;
            assertEquals("type", k == n + 2 ? 1 : 4, i(s, "actorId"));
            // the area is 5 x 5 tiles from (14,14); the hit box offset can carry its last pixels into the next tile
            assertTrue("o: in the area, not " + col + "," + row, k < n + 3 || col >= 14 && col <= 19 && row >= 14 && row <= 19);
        }
        Object e = sprite(n + 4);
        set(c, "blockerUid", i(e, "uid"));
        run("E", ">u", "q1,2,20,21");  // E removes the actor last recorded as blocking
        assertFalse("E removes", alive(e));
        assertEquals("> faces up", 3, i(p, "facing"));
        assertArrayEquals(new int[] { 1, 2, 20, 21 }, new int[] { i(c, "boundMinX"), i(c, "boundMinY"), i(c, "boundMaxX"), i(c, "boundMaxY") });

        run("M/l3.pak", "3/s3.b,/t.i", "012,14", "I");  // another pack, its level, the player walked 12 right and 14 down
        assertEquals(11, GameHost.state());
        assertArrayEquals("only the player, at its tile", new int[] { 1, 192, 224, 24 }, new int[] { count(), i(p, "posX"), i(p, "posY"), i(c, "boundMaxX") });
        assertTrue("view scrolled", i(c, "viewX") < 0 && i(c, "viewY") < 0);
        int t = (Integer) call(c, "findMessageIndex", 21 * 24 + 21);
        assertEquals("ex.s", ((String[]) g(c, "tileNames"))[t]);
        run("S21,21");
        assertNull("S clears the trigger", ((String[]) g(c, "tileNames"))[t]);
    }

    @Test public void scriptOpcodesDriveTheScreenTimersAndSaves() throws Exception {
        Object c = GameHost.startMission(0), p = player();
        Class<?> gc = GameHost.game();
        run("eHello", "ktrue", "ntrue", "i2,true");
        assertEquals("Hello", g(c, "missionText"));
        assertTrue(b(c, "showKillCounter") && b(gc, "fastMode") && b(c, "countdownMode") && b(c, "timerShown"));
        int left = i(c, "timerMinutes") * 60 + i(c, "timerSeconds");
        assertTrue("2:00 counting down: " + left, left > 100 && left <= 120);
        run("j", "kfalse", "nfalse", "1", "Zz", "lab:");  // 1, unknown opcodes and labels do nothing
        assertFalse(b(c, "timerShown") || b(c, "showKillCounter") || b(gc, "fastMode"));
        run("ktrue", ";", "kfalse");
        assertTrue("; stops the script", b(c, "showKillCounter"));
        set(p, "healthCurrent", 5);
        set(p, "power", 0);
        run("V");
        assertArrayEquals(new int[] { i(p, "healthMax"), i(p, "maxPower") }, new int[] { i(p, "healthCurrent"), i(p, "power") });
        run("H横幅");
        assertEquals(13, GameHost.state());
        assertEquals("横幅", g(c, "banner"));
        tap(STAR);
        assertEquals("keys blocked under the banner", 0, i(p, "targetLane"));
        run("I");
        tap(STAR);
        assertEquals("I resumes play", 1, i(p, "targetLane"));
        start("4Hi,1000");
        assertEquals("Hi", message());

        ((int[]) g(c, "missionScores"))[0] = 77;
        start("U");
        assertEquals("正在保存数据...", message());
        DataInputStream in = save(1);
        assertEquals("U saves, unlocks nothing", 0, in.readByte());
        in.skip(8);
        assertEquals(77, in.readInt());
        start("l");
        message();
        assertEquals("l unlocks the next mission", 1, save(1).readByte());
        start("6/endM.s");  // another script: its message, then m to mission select
        assertEquals("任务失败！", message());
        waitState(15, 3000);
        run("2");
        assertEquals("2 goes to the title", 101, GameHost.state());
    }
}

/** Helpers of MissionTest, PlayTest and GameRulesTest: errors checked after each test, reflection, keys, scripts. */
abstract class MissionSupport {
    static final int KEY_5 = 53, STAR = 42;

    @Before public void clearErrors() { GameHost.errors().clear(); }

    @After public void noErrors() {
        GameHost.errors().removeIf(e -> e instanceof ClassNotFoundException && e.getMessage().contains("sms"));  // no sms:// in the host
        assertTrue("game errors: " + GameHost.errors(), GameHost.errors().isEmpty());
    }

    static Object call(Object target, String name, Object... args) throws Exception { return GameHost.call(target, name, args); }

    static Object g(Object o, String f) throws Exception { return GameHost.get(o, f); }

    static int i(Object o, String f) throws Exception { return ((Number) GameHost.get(o, f)).intValue(); }

    static boolean b(Object o, String f) throws Exception { return (Boolean) GameHost.get(o, f); }

    static void set(Object o, String f, Object v) throws Exception { GameHost.set(o, f, v); }

    static void tap(int... keys) throws Exception { for (int k : keys) GameHost.tap(k); }

    static Object player() throws Exception { return g(GameHost.game(), "player"); }

    static int count() throws Exception { return i(g(GameHost.game(), "sprites"), "count"); }

    static Object sprite(int k) throws Exception { return ((Object[]) g(g(GameHost.game(), "sprites"), "items"))[k]; }

    static boolean alive(Object a) throws Exception { return (Integer) call(GameHost.canvas(), "findSpriteIndex", i(a, "uid")) >= 0; }

    static int scriptState() throws Exception { return i(GameHost.game(), "scriptState"); }

    /** Puts the actor right under the player, facing down (where its move probe looks), at 1 health; presses 5. */
    static void meleeKill(Object a) throws Exception {
        Object p = player();
        for (int t = 0; t < 20 && alive(a); t++) {
            set(p, "facing", (byte) 1);
            set(a, "posX", i(p, "posX") + i(p, "hitOffsetX") - i(a, "hitOffsetX"));
            set(a, "posY", i(p, "posY") + i(p, "hitOffsetY") + 8 + i(p, "hitH") - i(a, "hitOffsetY") - 1);
            set(a, "healthCurrent", 1);
            tap(KEY_5);
        }
        assertFalse("type " + i(a, "actorId") + " not killed", alive(a));
        GameHost.waitUntil("its destroy script", 8000, () -> scriptState() != 3);
    }

    static void killAll(int type) throws Exception {
        for (int k = count() - 1; k > 0; k--) if (i(sprite(k), "actorId") == type) meleeKill(sprite(k));
    }

    /** Hands the lines to the game's script machinery (the game thread runs one a frame) and waits until they ran. */
    static void run(String... lines) throws Exception {
        start(lines);
        GameHost.waitUntil("script " + String.join("|", lines), 8000, () -> scriptState() == 5);
    }

    static void start(String... lines) throws Exception {
        GameHost.waitUntil("no script running", 8000, () -> scriptState() == 5);
        int f = i(GameHost.canvas(), "frameCounter");  // let the frame that ended the last script clear its lines
        GameHost.waitUntil("next frame", 2000, () -> i(GameHost.canvas(), "frameCounter") != f);
        Object list = g(GameHost.game(), "scriptLines");
        call(list, "clearAll");
        for (String l : lines) call(list, "add", l);
        set(GameHost.game(), "scriptLine", 0);
        set(GameHost.game(), "scriptState", 3);
    }

    /** Waits for a message and returns its first line; it then closes at once (only the wait is cut). */
    static String message() throws Exception {
        waitState(14, 5000);
        set(GameHost.canvas(), "messageTimeout", 0);
        return ((String[]) g(GameHost.game(), "messageLines"))[0];
    }

    static void waitState(int s, long ms) throws Exception { GameHost.waitUntil("state " + s, ms, () -> GameHost.state() == s); }

    /** Record 1 of store "S" + slot: unlocked byte, total int, rank int, six mission ints. */
    static DataInputStream save(int slot) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("S" + slot, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static String resultText() throws Exception { return (String) g(g(GameHost.canvas(), "resultMenu"), "title"); }
}
