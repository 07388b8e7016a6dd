/*
 * Pack: a stand-in for the original content tools, which cannot be had. It reads the plain-text
 * sources in stubs/packer/data and writes the game's resource files (placeholder art, sprites,
 * .wp archives, maps, event scripts, UTF-16 tables and texts, /dcn.bin, music) under
 * src/main/resources. Plain Java, no dependencies.
 *
 *   cd /work/main && java stubs/packer/Pack.java stubs/packer/data src/main/resources
 *
 * Sources (formats are those the game's loaders read):
 *   art.txt      png PATH W H RRGGBB         one-colour indexed PNG
 *                sprite PATH W H RRGGBB      .j10 (groups 0..99, two frames, boxes 0..2) + its PNG
 *                midi PATH                   a short looping MIDI tune
 *                PATH may be ARCHIVE.wp:ENTRY to put the file into a .wp archive instead.
 *   text/*.txt   "@file PATH" sections: UTF-16LE with BOM and CRLF rows (tables and tagged texts);
 *                "@entry ARCHIVE.wp:NAME" sections do the same into an archive entry.
 *                Lines starting with '#' are comments.
 *   maps/*.map   a character grid per map, packed into map/map.wp (entry = file name)
 *   events/*.evt event scripts, packed into event/event.wp (entry = file name without .evt)
 *   story/*.txt  story scenes, written to story/NAME
 *   dcn.txt      copied to dcn.bin (UTF-8, LF rows)
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Pack {
    static Path out;
    static final Map<String, LinkedHashMap<String, byte[]>> archives = new TreeMap<>();
    static int written;

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/packer/data");
        out = Paths.get(args.length > 1 ? args[1] : "src/main/resources");
        art(data.resolve("art.txt"));
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(data.resolve("text"), "*.txt")) {
            for (Path p : sorted(ds)) text(p);
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(data.resolve("maps"), "*.map")) {
            for (Path p : sorted(ds)) {
                String n = p.getFileName().toString();
                put("map/map.wp:" + n.substring(0, n.length() - 4), map(lines(p)));
            }
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(data.resolve("events"), "*.evt")) {
            for (Path p : sorted(ds)) {
                String n = p.getFileName().toString();
                put("event/event.wp:" + n.substring(0, n.length() - 4), Script.event(lines(p)));
            }
        }
        Path story = data.resolve("story");
        if (Files.isDirectory(story)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(story, "*.txt")) {
                for (Path p : sorted(ds)) {
                    String n = p.getFileName().toString();
                    put("story/" + n.substring(0, n.length() - 4), Script.story(lines(p)));
                }
            }
        }
        String dcn = new String(Files.readAllBytes(data.resolve("dcn.txt")), StandardCharsets.UTF_8);
        if (!dcn.endsWith("\n")) dcn += "\n";
        put("dcn.bin", dcn.getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, LinkedHashMap<String, byte[]>> a : archives.entrySet())
            write(a.getKey(), wp(a.getValue()));
        System.out.println(written + " files written under " + out);
    }

    static List<Path> sorted(DirectoryStream<Path> ds) {
        List<Path> l = new ArrayList<>();
        for (Path p : ds) l.add(p);
        Collections.sort(l);
        return l;
    }

    static List<String> lines(Path p) throws IOException {
        List<String> l = new ArrayList<>();
        for (String s : Files.readAllLines(p, StandardCharsets.UTF_8)) l.add(s);
        return l;
    }

    /** Writes a file, or stores it as an archive entry when the path is "A.wp:NAME". */
    static void put(String path, byte[] b) throws IOException {
        int c = path.indexOf(".wp:");
        if (c >= 0) {
            String a = path.substring(0, c + 3), e = path.substring(c + 4);
            if (b.length > 65535) throw new IllegalStateException(path + ": entry over 65535 bytes");
            archives.computeIfAbsent(a, k -> new LinkedHashMap<>()).put(e, b);
        } else {
            write(path, b);
        }
    }

    static void write(String path, byte[] b) throws IOException {
        Path p = out.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, b);
        written++;
    }

    // ---------------------------------------------------------------- art

    static void art(Path list) throws IOException {
        int n = 0;
        for (String line : lines(list)) {
            n++;
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            String[] t = s.split("\\s+");
            try {
                switch (t[0]) {
                    case "png":
                        put(t[1], png(i(t[2]), i(t[3]), Integer.parseInt(t[4], 16)));
                        break;
                    case "sprite": {
                        // The .j10 names its image by base name; the loader looks for it beside the
                        // .j10 (plain resource) or by bare name (inside an archive).
                        String base = t[1].substring(t[1].lastIndexOf('/') + 1);
                        int c = base.indexOf(':');
                        if (c >= 0) base = base.substring(c + 1);
                        put(t[1] + ".j10", j10(base, i(t[2]), i(t[3])));
                        put(t[1] + ".png", png(i(t[2]), i(t[3]), Integer.parseInt(t[4], 16)));
                        break;
                    }
                    case "midi":
                        put(t[1], midi());
                        break;
                    default:
                        throw new IllegalArgumentException("unknown kind " + t[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(list + ":" + n + ": " + e.getMessage(), e);
            }
        }
    }

    static int i(String s) {
        return Integer.parseInt(s);
    }

    /** An indexed (colour type 3) 8-bit PNG with a one-entry palette, so palette swaps work. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ih);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 3, 0, 0, 0});
        chunk(o, "IHDR", ih.toByteArray());
        chunk(o, "PLTE", new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        byte[] raw = new byte[(w + 1) * h];
        Deflater z = new Deflater(9);
        z.setInput(raw);
        z.finish();
        ByteArrayOutputStream zo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!z.finished()) zo.write(buf, 0, z.deflate(buf));
        chunk(o, "IDAT", zo.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] b) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(b.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(b);
        CRC32 c = new CRC32();
        c.update(t);
        c.update(b);
        d.writeInt((int) c.getValue());
    }

    /** Little-endian writer used by the .j10 and map formats. */
    static final class LE {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        LE b(int v) {
            o.write(v);
            return this;
        }

        LE s(int v) {
            o.write(v);
            o.write(v >> 8);
            return this;
        }

        LE chars(String s) {
            for (char c : s.toCharArray()) s(c);
            return this;
        }

        LE bytes(byte[] b) {
            o.write(b, 0, b.length);
            return this;
        }

        byte[] get() {
            return o.toByteArray();
        }
    }

    /**
     * A box sprite: one image, one cell, and groups 0..99 (group 0 has two 3-tick frames, the
     * others share them). The anchor is the middle of the bottom edge. Each frame carries three
     * boxes: 0 the body, 1 the attack reach (24 px to each side, 8 px up and down), 2 the body
     * again (where hits land).
     */
    static byte[] j10(String image, int w, int h) {
        LE o = new LE();
        o.bytes(new byte[9]);
        o.b(1).b(image.length()).bytes(new byte[6]).chars(image);
        int[][] pts = {{w / 2, h}, {0, 0}, {w, h}, {-24, -8}, {w + 48, h + 16}};
        o.s(pts.length);
        for (int[] p : pts) o.s(p[0]).s(p[1]);
        o.s(0).s(0);                                  // anchors: point 0
        o.s(1).b(1).b(0).b(0).s(1).s(2).s(1);         // one cell: image 0, src (0,0), size (w,h), offset (0,0)
        o.s(100);
        for (int id = 0; id < 100; id++) {
            o.b(0).s(id).s(id == 0 ? -1 : 0).s(2);
            if (id == 0) {
                for (int f = 0; f < 2; f++) {
                    o.b(0).b(3).b(3).s(1).s(0);       // flip 0, 3 ticks, 3 boxes, offset (0,0), cell 0
                    o.b(0).s(1).s(2);
                    o.b(1).s(3).s(4);
                    o.b(2).s(1).s(2);
                }
            }
        }
        return o.get();
    }

    /** Format 0 MIDI: one track, a few notes on a piano. */
    static byte[] midi() throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // 120 bpm
        t.write(new byte[]{0, (byte) 0xC0, 0});
        int[] notes = {60, 64, 67, 72};
        for (int n : notes) {
            t.write(new byte[]{0, (byte) 0x90, (byte) n, 80});
            t.write(new byte[]{0x60, (byte) 0x80, (byte) n, 0});
        }
        t.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        d.write(t.toByteArray());
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- texts and tables

    static void text(Path src) throws IOException {
        String target = null;
        StringBuilder sb = null;
        for (String line : lines(src)) {
            if (line.startsWith("@file ") || line.startsWith("@entry ")) {
                if (target != null) put(target, utf16(sb));
                target = line.substring(line.indexOf(' ') + 1).trim();
                sb = new StringBuilder();
            } else if (line.startsWith("#")) {
                continue;
            } else if (target != null) {
                sb.append(line).append("\r\n");
            } else if (!line.trim().isEmpty()) {
                throw new IllegalArgumentException(src + ": text before the first @file");
            }
        }
        if (target != null) put(target, utf16(sb));
    }

    /** UTF-16LE with a BOM: the tables skip two bytes, the texts check FF FE. */
    static byte[] utf16(CharSequence s) {
        byte[] b = s.toString().getBytes(StandardCharsets.UTF_16LE);
        byte[] r = new byte[b.length + 2];
        r[0] = (byte) 0xFF;
        r[1] = (byte) 0xFE;
        System.arraycopy(b, 0, r, 2, b.length);
        return r;
    }

    // ---------------------------------------------------------------- .wp archive

    /**
     * Version 0, plain PNGs, no labels: each entry keeps its full name (label 255), no palettes,
     * and the data follows in entry order. All numbers are big-endian.
     */
    static byte[] wp(LinkedHashMap<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeByte(0);
        d.writeByte(0);
        d.writeShort(0);
        d.writeShort(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            d.writeByte(e.getKey().length());
            d.writeBytes(e.getKey());
            d.writeShort(255);
            d.writeShort(e.getValue().length);
            d.writeShort(0);
        }
        d.writeShort(0);
        for (byte[] b : entries.values()) d.write(b);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- maps

    /**
     * Map source: "images NAME..." (tileset PNG entries in map.wp, 16x16 each, one per tile kind),
     * then "grid" and one text row per map row. Grid chars: '.' = image 0, walkable;
     * '#' = image 1, blocked; '+' = image 0, blocked. Written as: 10 header bytes, the image list,
     * the pair table, one group of 4 layers, 4 sections: layer 0 tiles (type 1), layers 1 and 2
     * empty object lists (type 2), layer 3 the blocking grid (type 3, byte cells).
     */
    static byte[] map(List<String> src) {
        List<String> images = new ArrayList<>();
        List<String> grid = new ArrayList<>();
        boolean inGrid = false;
        for (String line : src) {
            if (line.startsWith("#") && !inGrid) continue;
            if (inGrid) {
                if (!line.isEmpty()) grid.add(line);
            } else if (line.startsWith("images ")) {
                images.addAll(Arrays.asList(line.substring(7).trim().split("\\s+")));
            } else if (line.trim().equals("grid")) {
                inGrid = true;
            }
        }
        int rows = grid.size(), cols = grid.get(0).length();
        if (rows > 127 || cols > 127) throw new IllegalArgumentException("map over 127 tiles");
        LE o = new LE();
        o.bytes(new byte[10]);
        o.b(images.size());
        for (String im : images) o.b(0).b(im.length()).chars("png").chars(im);
        o.s(3).s(rows).s(cols).s(16).s(16).s(0).s(0);        // pairs: 0 dims, 1 tile size, 2 source (0,0)
        o.b(1).b(4);
        for (int k = 0; k < 4; k++) o.b(0).b(k).s(0).s(0);
        LE l0 = new LE().b(1).b(0).s(1).s(0).s(images.size());
        for (int k = 0; k < images.size(); k++) l0.b(1).b(0).b(k).s(2).s(1);
        LE l3 = new LE().b(3).b(0).b(1).s(0);
        for (String r : grid) {
            if (r.length() != cols) throw new IllegalArgumentException("ragged map row: " + r);
            for (char c : r.toCharArray()) {
                int img = c == '#' ? 1 : 0;
                if (img >= images.size()) throw new IllegalArgumentException("no image for " + c);
                l0.s(img);
                l3.b(c == '.' ? 0 : 1);
            }
        }
        byte[] empty = new LE().b(2).b(0).s(0).b(0).s(0).get();
        byte[][] sections = {l0.get(), empty, empty, l3.get()};
        o.b(sections.length);
        for (byte[] s : sections) o.s(s.length);
        for (byte[] s : sections) o.bytes(s);
        return o.get();
    }

    // ---------------------------------------------------------------- event scripts and story scenes

    /**
     * Event script source: "entry ID mode M" starts an entry (ids ascending; modes 0 at load,
     * 1 once, 2 repeatable, 3 once per load); each "when COND; COND..." line starts a condition list
     * (an empty "when" always passes; "!" before a condition negates it) and the "do CMD ARGS" lines
     * after it form the command list it runs. Condition and command names (or their numbers) and
     * their arguments are listed in CONDS and CMDS. Argument kinds: s = s16, t = string,
     * a = int[], b = int[][], c = int[][][], z = String[], written as numbers, "text" or
     * [..] lists. Strings are DataOutputStream.writeUTF, arrays an s16 count then s32 values
     * (or nested arrays / UTF strings), all big-endian.
     *
     * Story scene source: one GameScreen call per line, "METHOD ARGS", written as an s16 count
     * and then u8 op + arguments (int = s32, String = UTF, int[][] as above).
     */
    static final class Script {
        static final String[] CONDS = {
            "flag:ss", "stored:tss", "area:sssss", "has:ss", "talk:s", "chose:ss", "from:t", "npcstate:sss",
            "quest:ss", "skill:ss", "kills:ss", "room:s", "stat:ss", "chance:s", "restored:", "questupdated:s"};
        static final String[] CMDS = {
            "jump:t", "map:tts", "spawn:sst", "place:ssssss", "grid:sc", "scene:t", "anim:ssss", "text:t",
            "save:", "shop:sts", "choice:sa", "remove:s", "scatter:ssssss", "clear:", "put:sss", "actor:ssssst",
            "talk:b", "queststate:ss", "face:sss", "message:sss", "queststep:ssss", "questdrop:s", "music:s",
            "item:ss", "gain:ss", "timer:ss", "branch:z", "season:ss", "tint:s", "ending:", "buy:s"};
        static final String[] STORY = {
            "clearTint:", "loadDialog:t", "clearTarget:", "showTip:i", "isMessageDone:", "isFaceDone:i",
            "showFace:iii", "playAnimation:iiii", "scrollCameraTo:iii", "spawnRole:iit", "spawnRoleAt:iiiiit",
            "isFlashDone:", "removeUnit:i", "queueMove:iiiii", "expectKey:ii", "placeUnit:iii",
            "startDialog:b", "clearWeatherAndMoves:", "setTint:i", "isCameraIdle:", "isShakeDone:",
            "isDialogDone:", "isMoveDone:i", "countKeyPress:i", "isScrollTextDone:", "setWeather:iiii",
            "startFlash:iii", "showScrollText:iiiiiii", "showMessage:iii", "centerCameraOn:ii",
            "shakeScreen:i", "setTarget:i", "followUnit:i"};

        static int find(String[] table, String name) {
            for (int k = 0; k < table.length; k++)
                if (table[k].substring(0, table[k].indexOf(':')).equalsIgnoreCase(name)) return k;
            try {
                int k = Integer.parseInt(name);
                if (k >= 0 && k < table.length) return k;
            } catch (NumberFormatException e) {
                // not a number either
            }
            throw new IllegalArgumentException("unknown name " + name);
        }

        static byte[] event(List<String> src) throws IOException {
            TreeMap<Integer, Object[]> entries = new TreeMap<>();
            Object[] cur = null;
            int n = 0;
            for (String raw : src) {
                n++;
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                try {
                    List<String> t = tokens(line);
                    String kw = t.get(0);
                    if (kw.equals("entry")) {
                        int id = Integer.parseInt(t.get(1));
                        int mode = t.size() > 3 ? Integer.parseInt(t.get(3)) : 0;
                        cur = new Object[]{id, mode, new ArrayList<List<byte[]>>(), new ArrayList<List<byte[]>>()};
                        if (entries.put(id, cur) != null) throw new IllegalArgumentException("duplicate entry " + id);
                    } else if (kw.equals("when")) {
                        List<byte[]> conds = new ArrayList<>();
                        String rest = line.substring(4).trim();
                        for (String c : splitTop(rest, ';')) {
                            c = c.trim();
                            if (c.isEmpty()) continue;
                            boolean neg = c.startsWith("!");
                            if (neg) c = c.substring(1).trim();
                            List<String> ct = tokens(c);
                            int type = find(CONDS, ct.get(0));
                            byte[] params = params(CONDS[type], ct, 's');
                            ByteArrayOutputStream b = new ByteArrayOutputStream();
                            b.write(neg ? 1 : 0);
                            b.write(type);
                            b.write(params);
                            conds.add(b.toByteArray());
                        }
                        list(cur, 2).add(conds);
                        list(cur, 3).add(new ArrayList<>());
                    } else if (kw.equals("do")) {
                        List<List<byte[]>> cmds = list(cur, 3);
                        if (cmds.isEmpty()) throw new IllegalArgumentException("'do' before 'when'");
                        List<String> ct = t.subList(1, t.size());
                        int type = find(CMDS, ct.get(0));
                        byte[] params = params(CMDS[type], ct, 's');
                        byte[] b = new byte[params.length + 1];
                        b[0] = (byte) type;
                        System.arraycopy(params, 0, b, 1, params.length);
                        cmds.get(cmds.size() - 1).add(b);
                    } else {
                        throw new IllegalArgumentException("unknown line");
                    }
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("line " + n + ": " + e.getMessage() + ": " + raw, e);
                }
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(o);
            d.writeShort(entries.size());
            for (Object[] e : entries.values()) {
                List<List<byte[]>> conds = list(e, 2), cmds = list(e, 3);
                d.writeShort((Integer) e[0]);
                d.writeByte((Integer) e[1]);
                for (int part = 0; part < 3; part++) {
                    d.writeByte(conds.size());
                    for (List<byte[]> l : conds) {
                        d.writeByte(l.size());
                        for (byte[] c : l) {
                            if (part < 2) d.writeByte(c[part]);
                            else {
                                d.writeShort(c.length - 2);
                                d.write(c, 2, c.length - 2);
                            }
                        }
                    }
                }
                for (int part = 0; part < 2; part++) {
                    d.writeByte(cmds.size());
                    for (List<byte[]> l : cmds) {
                        d.writeByte(l.size());
                        for (byte[] c : l) {
                            if (part == 0) d.writeByte(c[0]);
                            else {
                                d.writeShort(c.length - 1);
                                d.write(c, 1, c.length - 1);
                            }
                        }
                    }
                }
            }
            return o.toByteArray();
        }

        @SuppressWarnings("unchecked")
        static List<List<byte[]>> list(Object[] e, int k) {
            if (e == null) throw new IllegalArgumentException("no entry yet");
            return (List<List<byte[]>>) e[k];
        }

        static byte[] story(List<String> src) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int count = 0, n = 0;
            for (String raw : src) {
                n++;
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                try {
                    List<String> t = tokens(line);
                    int op = find(STORY, t.get(0));
                    body.write(op);
                    body.write(params(STORY[op], t, 'i'));
                    count++;
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("line " + n + ": " + e.getMessage() + ": " + raw, e);
                }
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(o);
            d.writeShort(count);
            d.write(body.toByteArray());
            return o.toByteArray();
        }

        /** Encodes the arguments t[1..] by the signature after ':' ('s' s16 or 'i' s32 numbers). */
        static byte[] params(String sig, List<String> t, char num) throws IOException {
            String kinds = sig.substring(sig.indexOf(':') + 1);
            if (t.size() - 1 != kinds.length())
                throw new IllegalArgumentException(sig + " takes " + kinds.length() + " arguments, got " + (t.size() - 1));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(o);
            for (int k = 0; k < kinds.length(); k++) {
                String a = t.get(k + 1);
                switch (kinds.charAt(k)) {
                    case 's':
                        d.writeShort(Integer.parseInt(a));
                        break;
                    case 'i':
                        d.writeInt(Integer.parseInt(a));
                        break;
                    case 't':
                        d.writeUTF(unquote(a));
                        break;
                    case 'a': case 'b': case 'c':
                        array(d, a, kinds.charAt(k) - 'a' + 1);
                        break;
                    case 'z': {
                        List<String> items = splitTop(inner(a), ',');
                        d.writeShort(items.size());
                        for (String s : items) d.writeUTF(unquote(s.trim()));
                        break;
                    }
                    default:
                        throw new IllegalStateException(sig);
                }
            }
            return o.toByteArray();
        }

        /** An int array nested depth times: s16 count, then s32 values or deeper arrays. */
        static void array(DataOutputStream d, String a, int depth) throws IOException {
            List<String> items = splitTop(inner(a), ',');
            if (items.size() == 1 && items.get(0).trim().isEmpty()) items.clear();
            d.writeShort(items.size());
            for (String s : items) {
                if (depth == 1) d.writeInt(Integer.parseInt(s.trim()));
                else array(d, s.trim(), depth - 1);
            }
        }

        static String inner(String a) {
            a = a.trim();
            if (!a.startsWith("[") || !a.endsWith("]")) throw new IllegalArgumentException("expected [..]: " + a);
            return a.substring(1, a.length() - 1);
        }

        static String unquote(String a) {
            if (a.length() >= 2 && a.startsWith("\"") && a.endsWith("\"")) return a.substring(1, a.length() - 1);
            return a;
        }

        /** Splits at sep outside quotes and brackets. */
        static List<String> splitTop(String s, char sep) {
            List<String> r = new ArrayList<>();
            int depth = 0, start = 0;
            boolean q = false;
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == '"') q = !q;
                else if (!q && c == '[') depth++;
                else if (!q && c == ']') depth--;
                else if (!q && depth == 0 && c == sep) {
                    r.add(s.substring(start, k));
                    start = k + 1;
                }
            }
            r.add(s.substring(start));
            return r;
        }

        /** Whitespace-separated tokens; "quoted text" and [bracketed lists] stay whole. */
        static List<String> tokens(String s) {
            List<String> r = new ArrayList<>();
            int k = 0;
            while (k < s.length()) {
                char c = s.charAt(k);
                if (Character.isWhitespace(c)) { k++; continue; }
                int start = k;
                if (c == '"') {
                    k = s.indexOf('"', k + 1);
                    if (k < 0) throw new IllegalArgumentException("open quote");
                    k++;
                } else if (c == '[') {
                    int depth = 0;
                    for (; k < s.length(); k++) {
                        if (s.charAt(k) == '[') depth++;
                        else if (s.charAt(k) == ']' && --depth == 0) { k++; break; }
                    }
                } else {
                    while (k < s.length() && !Character.isWhitespace(s.charAt(k))) k++;
                }
                r.add(s.substring(start, k));
            }
            return r;
        }
    }
}
