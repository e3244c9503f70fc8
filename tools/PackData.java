/*
 * Build-time packer: java tools/PackData.java data <outDir>
 * Writes <outDir>/data.pak and <outDir>/bg.mid from the readable sources under data/.
 *
 * data/<name>.pak/ is one nested pack, entry "<name>.pak" of data.pak. Inside a pack folder:
 *   images.txt   one placeholder PNG per line:  name width height cell colour...
 *                the image is cut into cells `cell` px wide, filled with the colours in turn
 *                (RRGGBB, repeated as needed). "digits RRGGBB" instead draws '0'..'9' and ':'
 *                in the cells on a transparent ground (num.i).
 *   *.s          scripts, copied as UTF-8 with a BOM and CR LF line ends (enforced here too).
 *   x.spr.txt    actor table -> x.spr: one line per type, in order from 0, 19 columns:
 *                id mode hp maxhp atk maxpow fw fh dirs fpd speed mark bx by bw bh
 *                sprite alt destroy   ('-' = blank name, names without '/', at most 8 chars).
 *                Output: u16 record count, then 44-byte records.
 *   sk.g.txt     weapon stats -> sk.g: one line per type: id and ten values. Output: u16
 *                count, then ten big-endian 16-bit values per type.
 *   *.b.txt      stage map -> *.b. Header lines: "tile C ground upper" (legend: a negative
 *                number is solid), "floor N" (spawn floor tile), "trigger X Y script"; then
 *                "grid" and one text row per map row. Output: width, height, 16, 16, cells
 *                (ground, upper), trigger count, per trigger u16 cell index + length + name,
 *                floor tile.
 * In every text source, "//" starts a comment.
 *
 * Pack: three big-endian ints (total size, name-table size, entry count), the name table (per
 * entry a 4-byte size, the name, 0x0D), then the entries back to back in table order. An entry
 * whose size holds a 0x0D byte gets trailing zero bytes; entries must stay below 32 KB.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class PackData {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Map<String, byte[]> top = new LinkedHashMap<>();
        for (Path dir : list(src)) {
            if (Files.isDirectory(dir) && name(dir).endsWith(".pak")) {
                top.put(name(dir), pack(packFolder(dir)));
            }
        }
        Files.createDirectories(out);
        Files.write(out.resolve("data.pak"), pack(top));
        Files.write(out.resolve("bg.mid"), midi());
        System.out.println("PackData: " + top.keySet() + " -> " + out);
    }

    static Map<String, byte[]> packFolder(Path dir) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Path f : list(dir)) {
            String n = name(f);
            try {
                if (n.equals("images.txt")) {
                    for (String[] c : rows(f)) {
                        entries.put(c[0], png(c));
                    }
                } else if (n.endsWith(".s")) {
                    entries.put(n, script(f));
                } else if (n.endsWith(".spr.txt")) {
                    entries.put(strip(n), actors(f));
                } else if (n.endsWith(".g.txt")) {
                    entries.put(strip(n), stats(f));
                } else if (n.endsWith(".b.txt")) {
                    entries.put(strip(n), map(f, dir));
                } else {
                    throw new IllegalArgumentException("unknown source kind");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(f + ": " + e.getMessage(), e);
            }
        }
        return entries;
    }

    /** A pack: header, name table, entries. */
    static byte[] pack(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] data = e.getValue();
            while (hasCr(data.length)) {
                data = java.util.Arrays.copyOf(data, data.length + 1);
            }
            if (data.length > Short.MAX_VALUE) {
                throw new IllegalArgumentException(e.getKey() + " is " + data.length + " bytes");
            }
            new DataOutputStream(table).writeInt(data.length);
            table.write(e.getKey().getBytes(StandardCharsets.US_ASCII));
            table.write(0x0D);
            body.write(data);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(all);
        d.writeInt(12 + table.size() + body.size());
        d.writeInt(table.size());
        d.writeInt(entries.size());
        table.writeTo(all);
        body.writeTo(all);
        return all.toByteArray();
    }

    static boolean hasCr(int size) {
        for (int s = 0; s < 32; s += 8) {
            if (((size >> s) & 0xFF) == 0x0D) {
                return true;
            }
        }
        return false;
    }

    static final String GLYPHS = "75557 26227 71747 71717 55711 74717 74757 71111 75757 75717 02020";

    /** images.txt row: name width height cell colour... */
    static byte[] png(String[] c) throws IOException {
        int w = Integer.parseInt(c[1]), h = Integer.parseInt(c[2]), cell = Integer.parseInt(c[3]);
        boolean digits = c[4].equals("digits");
        BufferedImage img = new BufferedImage(w, h,
                digits ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            int k = x / cell;
            for (int y = 0; y < h; y++) {
                if (!digits) {
                    img.setRGB(x, y, Integer.parseInt(c[4 + k % (c.length - 4)], 16));
                } else if (k < 11) {
                    // a 3 x 5 glyph, drawn at twice the size, one px in from the cell's left
                    int gx = (x % cell - 1) / 2, gy = y / 2;
                    int row = gy < 5 ? GLYPHS.split(" ")[k].charAt(gy) - '0' : 0;
                    if (x % cell >= 1 && gx < 3 && ((row >> (2 - gx)) & 1) == 1) {
                        img.setRGB(x, y, 0xFF000000 | Integer.parseInt(c[5], 16));
                    }
                }
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** A script: UTF-8, BOM first (getString drops the first char), lines split on CR. */
    static byte[] script(Path f) throws IOException {
        String s = Files.readString(f, StandardCharsets.UTF_8);
        s = s.replace("\uFEFF", "").replace("\r\n", "\n").replace("\n", "\r\n");
        return ("\uFEFF" + s).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] actors(Path f) throws IOException {
        List<String[]> rows = rows(f);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            String[] c = rows.get(i);
            if (c.length != 19 || Integer.parseInt(c[0]) != i) {
                throw new IllegalArgumentException("row " + i + " needs id " + i + " and 19 columns");
            }
            d.writeByte(0);
            d.writeByte(num(c[1]));
            for (int k = 2; k <= 5; k++) {
                d.writeShort(num(c[k]));
            }
            for (int k = 6; k <= 15; k++) {
                d.writeByte(num(c[k]));
            }
            for (int k = 16; k <= 18; k++) {
                String n = c[k].equals("-") ? "" : c[k];
                if (n.length() > 8) {
                    throw new IllegalArgumentException("name over 8 chars: " + n);
                }
                d.writeBytes(String.format("%-8s", n));
            }
        }
        if (b.size() != 2 + 44 * rows.size()) {
            throw new IllegalStateException("record size");
        }
        return b.toByteArray();
    }

    static byte[] stats(Path f) throws IOException {
        List<String[]> rows = rows(f);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(rows.size());
        for (String[] c : rows) {
            if (c.length != 11) {
                throw new IllegalArgumentException("a stats row needs id and ten values");
            }
            for (int k = 1; k <= 10; k++) {
                d.writeShort(num(c[k]));
            }
        }
        return b.toByteArray();
    }

    static byte[] map(Path f, Path dir) throws IOException {
        Map<Character, int[]> legend = new LinkedHashMap<>();
        List<String[]> triggers = new ArrayList<>();
        List<String> grid = new ArrayList<>();
        int floor = -1;
        boolean inGrid = false;
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            if (inGrid) {
                if (!line.isBlank()) {
                    grid.add(line.stripTrailing());
                }
                continue;
            }
            String[] c = cols(line);
            if (c.length == 0) {
                continue;
            }
            switch (c[0]) {
                case "tile" -> legend.put(c[1].charAt(0), new int[] {num(c[2]), num(c[3])});
                case "floor" -> floor = num(c[1]);
                case "trigger" -> triggers.add(c);
                case "grid" -> inGrid = true;
                default -> throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        int w = grid.get(0).length(), h = grid.size();
        if (w < 17 || h < 19 || w > 127 || h > 127 || floor < 1) {
            throw new IllegalArgumentException("map must be 17..127 x 19..127 with a floor tile");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] {(byte) w, (byte) h, 16, 16});
        for (String row : grid) {
            if (row.length() != w) {
                throw new IllegalArgumentException("ragged row: " + row);
            }
            for (char ch : row.toCharArray()) {
                int[] t = legend.get(ch);
                if (t == null) {
                    throw new IllegalArgumentException("no tile for '" + ch + "'");
                }
                d.writeByte(t[0]);
                d.writeByte(t[1]);
            }
        }
        d.writeByte(triggers.size());
        for (String[] t : triggers) {
            int x = num(t[1]), y = num(t[2]);
            if (x >= w || y >= h || !Files.exists(dir.resolve(t[3]))) {
                throw new IllegalArgumentException("bad trigger " + String.join(" ", t));
            }
            d.writeShort(y * w + x);
            d.writeByte(t[3].length());
            d.writeBytes(t[3]);
        }
        d.writeByte(floor);
        return b.toByteArray();
    }

    /** A short looping tune: one track, a few notes. */
    static byte[] midi() throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 80, 0), 0));
        int[] notes = {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65};
        for (int i = 0; i < notes.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 2));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, b);
        return b.toByteArray();
    }

    static List<String[]> rows(Path f) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            String[] c = cols(line);
            if (c.length > 0) {
                rows.add(c);
            }
        }
        return rows;
    }

    static String[] cols(String line) {
        int k = line.indexOf("//");
        String s = (k >= 0 ? line.substring(0, k) : line).trim();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static String strip(String n) {
        return n.substring(0, n.length() - 4);
    }

    static String name(Path p) {
        return p.getFileName().toString();
    }

    static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        }
    }
}
