import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Every id the code names, literal or in Palette, loads through the game's own loaders.
 * The ids come from the sources (literal ids and id arrays), Palette, the scene script's menus and
 * the soft-key command table (as DCWall2 reads them), and the more-games layout 983042.
 */
public class ResourcesTest {
    /**
     * Decimal or hex, optionally negative; Integer.decode reads both.
     */
    private static final String N = "(-?0x[0-9A-Fa-f]+|-?\\d+)";
    /** The bitmap-font images and metrics: absent on purpose (BitmapFont falls back to a system font). */
    private static final List<Integer> FONTS = Arrays.asList(131072, 196608, 262144, 327680, 393216, 458752);

    private final TreeSet<Integer> anims = new TreeSet<>();
    private final TreeSet<Integer> images = new TreeSet<>();
    private final TreeSet<Integer> data = new TreeSet<>();
    private final TreeSet<Integer> texts = new TreeSet<>();

    private static void find(String src, String regex, TreeSet<Integer> out) {
        Matcher m = Pattern.compile(regex).matcher(src);
        while (m.find()) {
            // Group 1 may be a comma-separated list of ids.
            for (String id : m.group(1).split(",")) {
                out.add(Integer.decode(id.trim()));
            }
        }
    }

    /** Adds the ints of an int[] or of nested arrays of them. */
    private static void add(TreeSet<Integer> out, Object ids) {
        if (ids instanceof int[]) {
            for (int id : (int[]) ids) {
                out.add(id);
            }
        } else {
            // Anything that is neither int[] nor Object[] fails the cast.
            for (Object o : (Object[]) ids) {
                add(out, o);
            }
        }
    }

    /** GFX(n) of a script menu record (ScriptRunner's class comment); returns the position after it. */
    private int gfx(byte[] d, int p, int n) {
        int kind = d[p++];
        // Kind 1 is one animation id, kind 2 is n image ids, and any other kind has no ids; each
        // id takes 4 bytes.
        for (int i = 0; i < (kind == 1 ? 1 : kind == 2 ? n : 0); i++, p += 4) {
            (kind == 1 ? anims : images).add(ScriptRunner.readInt(d, p));
        }
        return p;
    }

    private void collect() throws Exception {
        StringBuilder src = new StringBuilder();
        // Only top-level files are read, not subdirectories.
        for (File f : new File("src/main/java").listFiles()) {
            src.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        String s = src.toString();
        find(s, "ImageCache\\.loadAnimation\\(" + N, anims);
        find(s, "ImageCache\\.loadAnimations\\(new int\\[\\]\\s*\\{([^}]*)\\}", anims);
        find(s, "int\\[\\] ids = \\{([^}]*)\\}", anims);
        find(s, "Platform\\.loadImage\\(" + N, images);
        find(s, "(?:Platform\\.loadBytes|Platform\\.openStream|new ScriptRunner)\\(" + N, data);
        // music and jingles
        find(s, "Platform\\.playSound\\(" + N, data);
        // Matches lowercase hex only.
        find(s, "music = (0x[0-9a-f]+);", data);
        find(s, "Platform\\.getString\\(" + N + "\\)", texts);
        find(s, "Platform\\.defineCommand\\(\\d+, " + N, texts);
        // GameScreen.getLabel's substitute and format; HelpScreen's title and pages 1 to 9
        add(texts, new int[] {20, 43, 393216, 393217, 393218, 393219, 393220, 393221, 393222, 393223, 393224, 393225});
        add(anims, new Object[] {Palette.specialCellIds, Palette.hitFlashIds, Palette.brickIds});
        add(data, new Object[] {Palette.levels, Palette.colors});
        for (int[] bonus : Palette.bonusLevels) {
            // Bonus kind 3 has no data id in slot 1.
            if (bonus[0] != 3) {
                data.add(bonus[1]);
            }
        }
        add(texts, new Object[] {Palette.hintTextIds, Palette.levelNameIds});
        // Starts at 1: index 0 is not a text id here.
        for (int i = 1; i < Palette.itemTextIds.length; i++) {
            texts.add(Palette.itemTextIds[i]);
        }
        // the script's menu records: title, items (type 0 and 4 texts, type 1 text and options)
        ScriptRunner runner = Emulator.runner();
        byte[] d = runner.script;
        for (int off : runner.menuOffsets) {
            if (off == -1) {
                continue;
            }
            // Record: item count at off, title text at off + 4, a GFX(1) at off + 8, then 5 bytes
            // before the items.
            int count = d[off];
            texts.add(ScriptRunner.readInt(d, off + 4));
            int p = gfx(d, off + 8, 1) + 5;
            for (int i = 0; i < count; i++) {
                int type = d[p++];
                if (type == 2 || type == 3) {
                    // Types 2 and 3 carry no text: skip 4 or 9 bytes, a GFX of 4 or 3, then 3 or 2
                    // trailing bytes.
                    p = gfx(d, p + (type == 2 ? 4 : 9), type == 2 ? 4 : 3) + (type == 2 ? 3 : 2);
                    continue;
                }
                texts.add(ScriptRunner.readInt(d, p));
                p = gfx(d, p + 4, type == 0 ? 3 : type == 1 ? 4 : 1);
                if (type == 1) {
                    int options = d[p++];
                    for (int o = 0; o < options; o++, p += 4) {
                        texts.add(ScriptRunner.readInt(d, p));
                    }
                    p = gfx(d, p, options);
                }
                // Type 4 has no trailing byte.
                p += type == 4 ? 0 : 1;
            }
        }
        // soft-key commands: s8 command, s32 label, u8 icon is an animation, s32 icon, s8 kind
        byte[] commands = Platform.loadBytes(13434882);
        // 11-byte records: 1 + 4 + 1 + 4 + 1.
        for (int p = 0; p < commands.length; p += 11) {
            texts.add(ScriptRunner.readInt(commands, p + 1));
            (commands[p + 5] == 1 ? anims : images).add(ScriptRunner.readInt(commands, p + 6));
        }
        // more games: per entry body text, title text, body image, title image
        byte[] ads = Platform.loadBytes(983042);
        // ads[0] entries with four ints each, starting at byte 1.
        for (int i = 0; i < ads[0] * 4; i++) {
            (i % 4 < 2 ? texts : images).add(ScriptRunner.readInt(ads, 1 + 4 * i));
        }
        for (TreeSet<Integer> ids : Arrays.asList(anims, images, data, texts)) {
            // -1 means no resource and is never loaded.
            ids.remove(-1);
        }
        images.removeAll(FONTS);
        data.removeAll(FONTS);
    }

    @Test
    public void everyIdTheCodeNamesLoads() throws Exception {
        Emulator.start();
        Emulator.waitForSlot(8);
        collect();
        // Lower bounds catch patterns that silently stop matching the sources.
        assertTrue(anims.size() > 200 && images.size() >= 6 && data.size() > 15 && texts.size() > 100);
        List<String> missing = new ArrayList<>();
        for (int id : anims) {
            boolean ok;
            try {
                // An animation only counts if its first frame is there; an exception counts as
                // missing.
                ok = new AnimationPlayer(ImageCache.loadAnimation(id), true).getCurrentFrame() != null;
            } catch (RuntimeException e) {
                ok = false;
            }
            if (!ok) {
                missing.add("animation " + id);
            }
        }
        for (int id : images) {
            if (Platform.loadImage(id) == null) {
                missing.add("image " + id);
            }
        }
        for (int id : data) {
            if (Platform.loadBytes(id) == null) {
                missing.add("data " + id);
            }
        }
        for (String[] language : Platform.getLanguages()) {
            Platform.loadTexts(language[1]);
            for (int id : texts) {
                String text = Platform.getString(id);
                // 43, 53 and 54 are passed to format, so every language must keep "%0".
                if (text == null || text.isEmpty() || (id == 43 || id == 53 || id == 54) && !text.contains("%0")) {
                    missing.add("text " + language[1] + " " + id);
                }
            }
        }
        assertEquals(2, Platform.getLanguages().length);
        // Compared with an empty list so a failure lists every missing id at once.
        assertEquals(new ArrayList<String>(), missing);
    }
}
