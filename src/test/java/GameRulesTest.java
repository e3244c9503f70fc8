/*
 * Checks the game's rules on the running MIDlet by calling into live game objects: a wiped phone
 * with mission 1 in play is set up once for the class, and a test gets a fresh mission only if the
 * last one left play state 11 or has no map. Game classes are reached only through GameHost's
 * reflection and the inherited helpers; make builds new game objects, while exec and var drive and
 * read script variables. All tests share one running game, so some put back the fields they change
 * (a map cell, boundMaxX, the menu listener).
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** The game's rules, checked on the running game (mission 1 in play); helpers in MissionSupport (MissionTest.java). */
public class GameRulesTest extends MissionSupport {
    /**
     * The running GameCanvas, fetched again before each test; it is a static field rather than a
     * local so the waitUntil lambdas can still read it after smsPromptsAnswerUnpaid reassigns it.
     */
    static Object c;

    @BeforeClass public static void fresh() throws Exception { GameHost.startMission(0); }

    @Before public void play() throws Exception {
        // A test that left play (state 11) or ended with no map gets a fresh mission 1; otherwise
        // the game is reused as the last test left it.
        if (GameHost.state() != 11 || g(GameHost.canvas(), "mapData") == null) GameHost.startMission(0);
        c = GameHost.canvas();
        GameHost.errors().clear();
    }

    /**
     * Takes the first declared constructor whose parameter count matches. With one argument, a
     * constructor whose only parameter is int is skipped, so make("Actor", player) cannot land on
     * it. Reflection unwraps arguments but never narrows them, so a byte parameter needs a Byte,
     * as the (byte) casts below give.
     */
    static Object make(String cls, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> k : GameHost.cls(cls).getDeclaredConstructors())
            if (k.getParameterCount() == args.length && (args.length != 1 || k.getParameterTypes()[0] != int.class)) return k.newInstance(args);
        throw new NoSuchMethodException(cls);
    }

    static int var(String name) throws Exception { return (Integer) call(c, "getVarValue", name); }

    /**
     * Runs each line on its own through executeCommand; the first character is the opcode and the
     * rest are its arguments.
     */
    static void exec(String... lines) throws Exception { for (String l : lines) call(c, "executeCommand", l); }

    /**
     * top is ResourcePak's static instance, co the game's common pack, and oe a nested pack opened
     * here. Names must match exactly, leading slash included, so a dropped slash, a cut or
     * lengthened name and null all give -1.
     */
    @Test public void resourcePakLooksNamesUpWithTheLeadingSlashInNestedPacks() throws Exception {
        Object top = g(GameHost.cls("ResourcePak"), "instance"), co = g(GameHost.game(), "commonPak");
        Object oe = make("ResourcePak", "/oe.pak", true);
        assertTrue((Integer) call(top, "indexOf", "/co.pak") >= 0);
        for (String miss : new String[] { "co.pak", "/co.pa", "/co.pakk", "/1.s", null })
            assertEquals("data.pak has no " + miss, -1, call(top, "indexOf", miss));
        assertEquals(-1, call(oe, "indexOf", "/endM.s"));
        assertEquals(-1, call(co, "indexOf", "/x.spr"));
        // getString drops the byte-order mark at the start and keeps the text as stored, CRLF line
        // ends included.
        assertEquals("BOM dropped, nothing added", "4任务失败！,3000\r\nm\r\n", call(co, "getString", "/endM.s"));
        byte[] sk = (byte[]) call(oe, "loadBytes", "/sk.g"), spr = (byte[]) call(oe, "loadBytes", "/x.spr");
        // sk.g opens with a big-endian 16-bit count followed by 20 bytes per entry; a count of 3
        // would give 2 + 60 = 62 bytes.
        assertEquals("sk.g: count, ten u16 each", 2 + 20 * (sk[0] << 8 | sk[1]), sk.length);
        assertEquals("x.spr: 21 records of 44", 2 + 44 * 21, spr.length);
    }

    /**
     * Only an entry whose four header bytes match the marker exactly is decompressed; each near
     * miss comes back raw, header included.
     */
    @Test public void resourcePakDecompressesOnlyBehindTheLzssMarker() throws Exception {
        Object pak = make("ResourcePak", "/ma.pak", true);
        byte[] body = { 3, 'a', 'b', (byte) 0xEE, (byte) 0xF1 };  // literals a, b; then 4 bytes from window position 4078
        // The first header is the marker; the second differs in its last byte, the third in its
        // third byte.
        byte[][] marks = { { 10, 11, 12, 0x21 }, { 10, 11, 12, 0x2E }, { 10, 11, 13, 0x21 } };
        // Three 9-byte entries at offsets 0, 9 and 18, each made of its 4-byte header followed by
        // the same 5-byte body.
        byte[] data = new byte[27];
        for (int k = 0; k < 3; k++) {
            System.arraycopy(marks[k], 0, data, 9 * k, 4);
            System.arraycopy(body, 0, data, 9 * k + 4, 5);
        }
        set(pak, "entries", new byte[][] { { 'z' }, { 'r' }, { 'q' } });
        set(pak, "offsets", new int[] { 0, 9, 18 });
        set(pak, "sizes", new short[] { 9, 9, 9 });
        set(pak, "data", data);
        // Once the pack's table holds the names z, r and q, flag byte 3 makes the first two items
        // literals. The reference then copies 4 bytes from 4078, where a and b were just written,
        // so the copy repeats them and abab follows ab.
        assertEquals("ababab", new String((byte[]) call(pak, "loadBytes", "/z")));
        // A header that is off only in its last byte: all 9 bytes come back unchanged.
        assertArrayEquals(Arrays.copyOfRange(data, 9, 18), (byte[]) call(pak, "loadBytes", "/r"));
        assertArrayEquals(Arrays.copyOfRange(data, 18, 27), (byte[]) call(pak, "loadBytes", "/q"));
    }

    /**
     * Argument 1 is what follows the opcode character, and later arguments split on commas with
     * their spaces kept. One past the last argument reads "" and any further one reads null.
     * getIntArg gives 0 for a missing or non-numeric argument and parses a leading minus.
     */
    @Test public void scriptArgumentsSplitOnCommasAfterTheOpcode() throws Exception {
        Object[][] cases = { { "getArg", "3map.b,tile.i", 1, "map.b" }, { "getArg", "3map.b,tile.i", 2, "tile.i" },
                { "getArg", "3map.b,tile.i", 3, "" }, { "getArg", "3map.b,tile.i", 4, null }, { "getArg", "4 a , b ", 2, " b" },
                { "getIntArg", "4hi,2000", 2, 2000 }, { "getIntArg", "0-3,4", 1, -3 }, { "getIntArg", "4hi", 2, 0 },
                { "getIntArg", "4hi,x", 2, 0 }, { "getIntArg", "4hi", 7, 0 }, { "getBoolArg", "kTRUE", 1, true },
                { "getBoolArg", "kyes", 1, false }, { "getBoolArg", "k1", 1, false }, { "getBoolArg", "ktrue", 3, false } };
        for (Object[] k : cases) assertEquals(Arrays.toString(k), k[3], call(c, (String) k[0], k[1], k[2]));
    }

    @Test public void variablesAreDeclaredBy7AndChangedBy8() throws Exception {
        // Traced: 10; +5 on HP gives 15; *3 gives 45; -5 gives 40; /4 gives 10. Then 7 and 9 are
        // set outright, and the second 7 leaves 9.
        String[] ops = { "7hp,10", "8HP,5,+", "8hp,3,*", "8hp,5,-", "8hp,4,/", "8hp,7", "8hp,9,?", "7hp,100" };
        int[] expect = { 10, 15, 45, 40, 10, 7, 9, 9 };  // names ignore case; no or an unknown operator sets; the first 7 wins
        for (int k = 0; k < ops.length; k++) {
            exec(ops[k]);
            assertEquals(ops[k], expect[k], var("hp"));
        }
        assertEquals("unknown reads 0", 0, var("nosuch"));
    }

    @Test public void conditionsCompareAVariableWithANumber() throws Exception {
        exec("7cv,7");
        // cv is 7. ! tests inequality, an undeclared name reads 0 so nosuch=0 holds, and a
        // non-numeric right side counts as 0, so cv>x holds.
        String[] yes = { "cv<8", "cv=7", "CV=7", "cv>6", "cv!3", "nosuch=0", "cv>x" };
        // != is not an operator, so cv!=3 fails even though 7 differs from 3; a bare name with no
        // operator is false.
        String[] no = { "cv<7", "cv>7", "cv!7", "cv!=3", "cv", "cv=8" };
        for (String s : yes) assertTrue(s, (Boolean) call(c, "evalCondition", s));
        for (String s : no) assertFalse(s, (Boolean) call(c, "evalCondition", s));
    }

    @Test public void jumpsGoToLabelsAndAFalseTestSkipsToA() throws Exception {
        run("7j,0", "9j=0,L1", "8j,1,+", "l1:", "8j,10,+",  // true: jump (label case ignored)
                "7k,0", "9k=5,L2", "8k,1,+", "L2:", "8k,10,+",  // false with a label: next line
                "7s,0", "9s=5", "8s,1,+", "A", "8s,2,+", "a", "8s,10,+",  // false without one: past "a"
                ":L3", "8s,100,+", "L3:", "9s=10,nowhere", "8s,1,+");  // ':' jumps; an unknown label stays
        // Traced: j jumps over its +1 and ends at 10. k's false test with a label falls through,
        // so +1 then +10 gives 11. s skips from its false test past a to +10, then :L3 jumps over
        // +100. s=10 is true but names an unknown label, so the last +1 still runs, giving 11.
        assertEquals(10, var("j"));
        assertEquals(11, var("k"));
        assertEquals(11, var("s"));
    }

    @Test public void wrapTextBreaksAtNewlinesAndWidth() throws Exception {
        Class<?> gc = GameHost.game();
        // A newline ends a line; empty text gives one empty line, and a trailing newline gives an
        // empty last line.
        assertArrayEquals(new String[] { "ab", "cd" }, (String[]) call(gc, "wrapText", "ab\ncd", 100));
        assertArrayEquals(new String[] { "" }, (String[]) call(gc, "wrapText", "", 100));
        assertArrayEquals(new String[] { "ab", "" }, (String[]) call(gc, "wrapText", "ab\n", 100));
        String text = "特勤机甲队消灭外星机器人保卫家园是你光荣的使命WWWiii";
        Font f = (Font) g(gc, "smallFont");
        int width = f.stringWidth(text) / 4;  // from the font, whose metrics differ between machines
        String[] lines = (String[]) call(gc, "wrapText", text, width);
        assertTrue(lines.length > 3);
        assertEquals("nothing lost", text, String.join("", lines));
        // The first line fits outright. Any line may overflow only by the character carried onto
        // its start, so dropping that character must bring it under the width.
        assertTrue(f.stringWidth(lines[0]) < width);
        for (String l : lines) assertTrue(l + " overflows by more than the carried character", f.stringWidth(l.substring(1)) < width);
    }

    @Test public void gridMenuKeysMoveWrapAndFire() throws Exception {
        List<Object[]> events = new ArrayList<>();
        Class<?> gl = GameHost.cls("GridListener"), gm = GameHost.cls("GridMenu");
        // The static listener is kept here and put back in finally, while a GridListener proxy
        // made in the game's class loader records each event's arguments.
        Object old = g(gm, "listener");
        set(gm, "listener", Proxy.newProxyInstance(gl.getClassLoader(), new Class<?>[] { gl }, (p, m, a) -> events.add(a)));
        try {
            Object menu = make("GridMenu", null, new String[] { "a", "b", "c", "d", "e" }, 0, 0, 3, 1, 80);
            call(menu, "wrapTitle");
            // Traced: down, the digit 8 (56) and down again bring the cursor to 3, which scrolls
            // one row. Down to 4 scrolls to 2, down from the last item wraps to 0, and up from 0
            // wraps back to 4. The digit 2 (50) moves up, and left does nothing in one column.
            keys(menu, new int[][] { { -6, 1, 0 }, { 56, 2, 0 }, { -6, 3, 1 }, { -6, 4, 2 }, { -6, 0, 0 }, { -1, 4, 2 }, { 50, 3, 2 }, { -2, 3, 2 } });
            assertTrue("moves fire nothing", events.isEmpty());
            // Fire, the digit 5 (53) and the right soft key each report the menu, action 0 and the
            // cursor's item 3.
            for (int k : new int[] { GameHost.FIRE, 53, GameHost.SOFT_RIGHT }) call(menu, "onKey", k);
            assertEquals(3, events.size());
            for (Object[] e : events) assertArrayEquals(new Object[] { menu, 0, 3 }, e);
            set(menu, "wrapAround", true);
            // With wrapAround set, four presses of up from item 3 stop at 0 instead of wrapping.
            for (int k = 0; k < 4; k++) call(menu, "onKey", -1);
            assertEquals("wrapAround stops at the top", 0, i(menu, "cursor"));
            set(menu, "enabled", false);
            call(menu, "onKey", -6);
            call(menu, "onKey", GameHost.FIRE);
            assertEquals("disabled: no move", 0, i(menu, "cursor"));
            assertEquals("disabled: no fire", 3, events.size());

            Object wide = make("GridMenu", null, new String[] { "a", "b", "c", "d", "e" }, 0, 0, 4, 2, 40);  // 3 rows, 4 shown
            call(wide, "wrapTitle");
            keys(wide, new int[][] { { -1, 4, 0 }, { -6, 0, 0 }, { -2, 4, 0 }, { -5, 5, 0 } });  // up, down, left, right past the last
            // The cursor sits on index 5, an empty sixth cell, so fire reports nothing.
            call(wide, "onKey", GameHost.FIRE);
            assertEquals("no item, no fire", 3, events.size());

            Image icon = Image.createImage(4, 4);
            // Two icons are drawn through a Screen that records the x of every drawImage of this
            // icon.
            Object icons = make("GridMenu", new Image[] { icon, icon }, 0, 0, 1, 2);
            call(icons, "setCellBounds", new int[] { 10, 50 }, new int[] { 5, 5 }, new int[] { 8, 8 }, new int[] { 8, 8 });
            call(icons, "setVisible", true);
            List<Integer> xs = new ArrayList<>();
            call(icons, "draw", new PlayTest.Screen(new J2SEMutableImage(176, 220), null) {
                public void drawImage(Image img, int x, int y, int a) { if (img == icon) xs.add(x); }
            });
            // Each 4-pixel icon is centred in its 8-pixel cell: 10 + (8 - 4) / 2 = 12, and 50 + 2
            // = 52.
            assertEquals("each icon in its own bounds", Arrays.asList(12, 52), xs);
        } finally {
            set(gm, "listener", old);
        }
    }

    /** Each step: a key, then the cursor and scroll row it leaves. */
    static void keys(Object menu, int[][] steps) throws Exception {
        for (int[] s : steps) {
            call(menu, "onKey", s[0]);
            assertArrayEquals("key " + s[0] + ": cursor, scroll", new int[] { s[1], s[2] }, new int[] { i(menu, "cursor"), i(menu, "scrollRow") });
        }
    }

    /**
     * A content type no player accepts leaves the inner player null, and release must still return
     * normally for both player classes.
     */
    @Test public void playersOfAnUnsupportedTypeStaySilentAndRelease() throws Exception {
        for (String player : new String[] { "SoundPlayer", "MusicPlayer" }) {
            Object s = make(player, "/bg.mid", "audio/x-none");
            assertNull(player, g(s, "player"));
            call(s, "release");
        }
    }

    /**
     * Effect type 0 at a position: its first part sits there, and the effect finishes after two
     * updates per frame plus one, for example 11 updates for 5 frames.
     */
    @Test public void aPositionEffectShowsEachFrameThereThenFinishes() throws Exception {
        Object e = make("SpriteEffect", (byte) 0, c, 40, 50);
        Object part = ((Object[]) g(e, "parts"))[0];
        assertArrayEquals(new int[] { 40, 50 }, new int[] { i(part, "x"), i(part, "y") });
        int frames = ((Object[]) g(e, "frames")).length, ticks = 0;
        for (; ticks < 100 && !b(e, "finished"); ticks++) call(e, "update");
        assertEquals("two ticks a frame, then done", 2 * frames + 1, ticks);
    }

    @Test public void tilesAndActorsBlockMoves() throws Exception {
        byte[] map = (byte[]) g(c, "mapData");
        // Four header bytes, then two bytes per cell in rows of 24: cell 24 + 10 is column 10 of
        // row 1, at byte 72.
        int cell = 4 + 2 * (24 + 10);  // (10, 1): floor
        byte[][] cells = { { 1, 0 }, { 0, 0 }, { 1, -3 }, { -2, 0 } };  // ground, upper
        // Only ground 1 with upper 0 is walkable; changing either byte blocks the cell.
        for (byte[] k : cells) {
            map[cell] = k[0];
            map[cell + 1] = k[1];
            assertEquals(Arrays.toString(k), k == cells[0], call(c, "isWalkable", 24 + 10));
        }
        map[cell] = 1;
        map[cell + 1] = 0;
        // Index 576 is one past the last of the 24 * 24 cells.
        assertEquals("past the map", false, call(c, "isWalkable", 24 * 24));

        // probe is an Actor built from the player, so it can be moved without moving the player.
        Object player = g(GameHost.game(), "player"), probe = make("Actor", player);
        Object[] actors = (Object[]) g(g(GameHost.game(), "sprites"), "items");
        for (int k = 1; actors[k] != null; k++) set(actors[k], "posX", 330);  // off screen: they stay there
        set(probe, "frameWidth", 16);
        // Only (16,16) is refused by a tile; (368,16) is refused with blockedByTile false, and
        // (80,16) is free.
        int[][] cases = { { 80, 16, 4, 1 }, { 16, 16, 2, 0 }, { 368, 16, 4, 0 } };  // x, y, facing, free
        for (int[] k : cases) {
            set(probe, "posX", k[0]);
            set(probe, "posY", k[1]);
            set(probe, "facing", (byte) k[2]);
            assertEquals(Arrays.toString(k), k[3] == 1, call(c, "canMove", probe));
            assertEquals("tile blocks " + Arrays.toString(k), k[0] == 16, g(c, "blockedByTile"));
        }
        // The first actor after the player is held still by moveStep 0 and placed 8 pixels from
        // the probe along x.
        Object enemy = actors[1];
        set(enemy, "moveStep", 0);
        set(enemy, "posX", 88);
        set(enemy, "posY", 16);
        set(probe, "posX", 80);
        set(probe, "facing", (byte) 4);
        assertEquals("an actor blocks", false, call(c, "canMove", probe));
        assertEquals(false, g(c, "blockedByTile"));
        assertEquals("the blocker is named", i(enemy, "uid"), i(c, "blockerUid"));

        set(probe, "posX", i(player, "posX"));
        set(probe, "posY", i(player, "posY"));
        set(player, "facing", (byte) 4);
        set(c, "boundMaxX", 3);
        try {
            assertEquals("q bounds hold the player", false, call(c, "canMove", player));
            assertEquals("but no other actor", true, call(c, "canMove", probe));
        } finally {
            set(c, "boundMaxX", 24);
        }
    }

    @Test public void scoresUnlocksAndTheSavedRecord() throws Exception {
        set(c, "timerShown", false);  // stops the mission clock so the time stays as set
        int[] scores = (int[]) g(c, "missionScores");
        // Slot 3 holds 100, so the total shows that it sums all missions.
        scores[3] = 100;
        set(c, "killStats", new int[] { 3, 2 });
        int[][] times = { { 0, 1, 40, 555 }, { 0, 6, 40, 255 }, { 0, 6, 39, 256 }, { 1, 0, 0, 255 } };  // h, m, s, score
        for (int[] t : times) {
            set(c, "hours", (byte) t[0]);
            set(c, "minutes", (byte) t[1]);
            set(c, "seconds", (byte) t[2]);
            // With these kills each second under 6:40 adds a point: 100 s gives 255 + 300 = 555,
            // 399 s gives 256, and both 400 s and an hour give 255.
            call(c, "computeScore");
            assertEquals(Arrays.toString(t), t[3], scores[0]);
            assertEquals("total of all missions", t[3] + 100, ((int[]) g(c, "scoreTotals"))[0]);
        }
        int[][] unlocks = { { 0, 0, 1 }, { 1, 0, 1 }, { 2, 2, 3 }, { 5, 5, 5 } };  // unlocked, mission, then
        for (int[] u : unlocks) {
            set(c, "unlockedLevel", (byte) u[0]);
            set(c, "missionIndex", u[1]);
            // Finishing the mission at the unlocked level opens the next one, an earlier mission
            // changes nothing, and 5 is never passed.
            call(c, "recordScore");
            assertEquals(Arrays.toString(u), u[2], i(c, "unlockedLevel"));
        }
        set(c, "missionIndex", 0);
        DataInputStream in = save(1);
        // The total of 355 is mission 1's last score of 255 plus the 100 in slot 3.
        assertArrayEquals("saved unlock, total, rank (a fresh character's 1, kept), mission 1", new int[] { 5, 355, 1, 255 },
                new int[] { in.readByte(), in.readInt(), in.readInt(), in.readInt() });
        set(c, "messageTimeout", 0);
        GameHost.waitUntil("back to play", 3000, () -> GameHost.state() == 11);
    }

    @Test public void smsPromptsAnswerUnpaid() throws Exception {
        int[] ammo = (int[]) g(GameHost.game(), "ammoCounts");
        // sendSms returns false here, so each prompt below takes its unpaid path.
        assertEquals(false, call(c, "sendSms", "10086", "x"));
        ammo[1] = 2;
        ammo[2] = 1;
        tap(35);  // # : buy weapons
        GameHost.waitUntil("prompt 3", 2000, () -> i(c, "smsState") == 3);
        tap(42);  // * : try to pay
        GameHost.waitUntil("prompt closed", 2000, () -> i(c, "smsState") == 0);
        // The refused purchase leaves both ammo counts and play as they were.
        assertArrayEquals("ammo unchanged", new int[] { 2, 1 }, new int[] { ammo[1], ammo[2] });
        assertEquals(11, GameHost.state());

        int unlocked = i(c, "unlockedLevel"), score = ((int[]) g(c, "missionScores"))[1];
        set(c, "missionIndex", 1);  // as in mission 2: p asks before the result
        // With missionIndex 1, the script command p opens prompt 4.
        run("p");
        assertEquals(4, i(c, "smsState"));
        tap(42);
        assertEquals("任务失败！", message());
        // Refusing fails the mission: the game goes back to mission select with no result menu,
        // and its score, unlock and prompt stay unchanged.
        waitState(15, 3000);
        assertNull("no result", g(c, "resultMenu"));
        assertArrayEquals("score, unlock, prompt", new int[] { score, unlocked, 0 },
                new int[] { ((int[]) g(c, "missionScores"))[1], i(c, "unlockedLevel"), i(c, "smsState") });

        // A fresh mission for the revive prompt; c is reassigned so the lambdas below read the new
        // canvas.
        c = GameHost.startMission(0);
        Object player = g(GameHost.game(), "player");
        set(player, "healthCurrent", 0);
        GameHost.waitUntil("revive prompt", 2000, () -> i(c, "smsState") == 1);
        tap(42);
        assertEquals("任务失败！", message());
        assertEquals("not revived", 0, i(player, "healthCurrent"));
        waitState(15, 3000);
        assertEquals("the prompt is gone at mission select", 0, i(c, "smsState"));
    }
}
