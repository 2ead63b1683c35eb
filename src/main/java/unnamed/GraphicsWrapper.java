package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One class with six roles; the constructor picks the role. All coordinates are in the logical
 * 176x208 space, and the device canvas is twice that size.
 * <ul>
 * <li>drawing surface over a lcdui Graphics: {@link #GraphicsWrapper(Graphics)}</li>
 * <li>font, drawn with a lcdui Font: {@link #GraphicsWrapper(int, boolean)}</li>
 * <li>image, a 2x ScaledImage: {@link #GraphicsWrapper(String)}</li>
 * <li>menu/screen model built by GameScreen.setPrompt/addEntry/finishBuild:
 * {@link #GraphicsWrapper(boolean)}</li>
 * <li>response proxy that hands the worker thread's callbacks to the game thread:
 * {@link #GraphicsWrapper()}</li>
 * <li>in-game layer: {@link #GraphicsWrapper(GameScreen, int, boolean)}</li>
 * </ul>
 * The statics hold the texts and languages of /text_.utf8 (format at {@link #loadTextBank}).
 */
public final class GraphicsWrapper implements ResponseListener {

    private static final String TEXT_FILE = "/text_.utf8";
    /** Soft-key label k is text LABELS + k of bank 0. */
    private static final int LABELS = 1000;

    /** Sign characters formatNumber keeps outside the digit run when the value is >= 0. */
    public static char[] positiveSignChars = { '+' };
    /** Sign characters formatNumber keeps outside the digit run when the value is < 0. */
    public static char[] negativeSignChars = { '-' };

    private static final char[][] CHECK_MARKS = { "[x]".toCharArray(), "[ ]".toCharArray() };

    /** Integer(language << 24 | id) -> char[] for every bank loaded so far. */
    private static Hashtable texts = new Hashtable();
    /** Code and name of each language in file order: [2i] code, [2i+1] name. */
    private static char[][] languageTable;
    /** Selected language, -1 while none is chosen (texts then come from the first one). */
    private static int language = -1;
    /** Font id -> resource name, as registered by GameScreen. */
    private static Hashtable fontNames = new Hashtable();

    // drawing surface
    private Graphics g;
    // font
    private Font font;
    /** A font's own colour; -1 draws in the caller's. */
    private int fontColour = -1;
    // image
    private ScaledImage image;
    // menu/screen model
    private int[] properties;
    private char[][] messageLines;
    private char[][] detailLines;
    private char[][][] pages;
    private int[] positions;
    private int[] targets;
    private int selected;
    private char[] leftLabel;
    private char[] rightLabel;
    private int leftAction;
    private int rightAction;
    // response proxy
    private Vector calls;

    /** Drawing surface: logical coordinates are doubled onto g. */
    public GraphicsWrapper(Graphics g) {
        this.g = g;
    }

    /**
     * Font registered under id. Every id gets the plain system font in its large size, which on
     * the 2x canvas comes out about 8 logical pixels high. 72 draws in the caller's colour; the
     * others, drawn with no colour set, have their own: 73 light grey (locked days), 80 white (HUD),
     * 65 red (the timer's warning), 64 yellow (score popups).
     */
    public GraphicsWrapper(int id, boolean fontRole) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fontColour = id == 73 ? 0xC0C0C0 : id == 80 ? 0xFFFFFF : id == 65 ? 0xFF0000 : id == 64 ? 0xFFFF00 : -1;
    }

    /** Image: the PNG loaded at twice its size by ScaledImage. */
    public GraphicsWrapper(String png) {
        image = ScaledImage.load(png);
    }

    /** Empty menu/screen model; GameScreen.setPrompt fills it. */
    public GraphicsWrapper(boolean menuRole) {
        properties = new int[7];
    }

    /** Response proxy: queues the callbacks until {@link #process} runs. */
    public GraphicsWrapper() {
        calls = new Vector();
    }

    /** In-game layer between the special sprite and the Animator. It holds and draws nothing. */
    public GraphicsWrapper(GameScreen screen, int count, boolean layerRole) {
    }

    // ---- texts and languages -------------------------------------------------------------

    /** Text id = bank << 16 | index, in the selected language; null if its bank is not loaded. */
    public static char[] getText(int id) {
        return (char[]) texts.get(new Integer(Math.max(language, 0) << 24 | id));
    }

    /** Soft-key label k, a table of its own beside the texts; null if it has none. */
    public static char[] getLabel(int k) {
        return getText(LABELS + k);
    }

    /**
     * Loads the texts of one bank, in every language, from a UTF-8 text file with one record per
     * line. Empty lines and lines starting with '#' are skipped. A line "{@code @<code> <name>}",
     * such as "{@code @en English}", starts a language; the first one is the default. A line
     * "{@code <id> <text>}" is a text of the language above it, with {@code id = bank << 16 | index}
     * in decimal. In a text, a backslash followed by 'n' is a line break, and %0 to %9 mark where
     * {@link #splitLines} puts its arguments.
     */
    public static void loadTextBank(int bank, String path) {
        String file;
        try {
            file = new String(readResource(path), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        Vector table = new Vector();
        int lang = -1;
        for (int start = 0, end; start < file.length(); start = end + 1) {
            end = file.indexOf('\n', start);
            if (end < 0) {
                end = file.length();
            }
            String line = file.substring(start, end).trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int space = line.indexOf(' ');
            if (line.charAt(0) == '@') {
                table.addElement(line.substring(1, space).toCharArray());
                table.addElement(line.substring(space + 1).toCharArray());
                lang++;
            } else {
                int id = Integer.parseInt(line.substring(0, space));
                if (id >>> 16 == bank) {
                    StringBuffer text = new StringBuffer();
                    for (int i = space + 1; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                            c = '\n';
                            i++;
                        }
                        text.append(c);
                    }
                    texts.put(new Integer(lang << 24 | id), text.toString().toCharArray());
                }
            }
        }
        languageTable = new char[table.size()][];
        table.copyInto(languageTable);
    }

    /** Loads text bank group (0 always, 1 menus, 2 in game) from /text_.utf8. */
    public static void loadGroup(int group) {
        loadTextBank(group, TEXT_FILE);
    }

    private static char[][] languages() {
        if (languageTable == null) {
            loadGroup(0);
        }
        return languageTable;
    }

    public static int getLanguage() {
        return language;
    }

    /** -1 means none chosen. */
    public static void setLanguage(int i) {
        language = i;
    }

    public static int getLanguageCount() {
        return languages().length / 2;
    }

    public static char[] getLanguageName(int i) {
        return languages()[2 * i + 1];
    }

    /** The code written after '@' in the text file, such as "en". */
    public static char[] getLanguageCode(int i) {
        return languages()[2 * i];
    }

    /** 0 for an unlocked award, 1 for one not unlocked yet. */
    public static char[] getCheckMark(int state) {
        return CHECK_MARKS[state];
    }

    /**
     * Puts args[d] in place of each %d of text and splits the result at the line breaks. A
     * placeholder without an argument is left out.
     */
    public static char[][] splitLines(char[] text, char[][] args) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '%' && i + 1 < text.length && text[i + 1] >= '0' && text[i + 1] <= '9') {
                int arg = text[++i] - '0';
                if (args != null && arg < args.length) {
                    b.append(args[arg]);
                }
            } else {
                b.append(text[i]);
            }
        }
        Vector lines = new Vector();
        for (int start = 0, i = 0; i <= b.length(); i++) {
            if (i == b.length() || b.charAt(i) == '\n') {
                char[] line = new char[i - start];
                b.getChars(start, i, line, 0);
                lines.addElement(line);
                start = i + 1;
            }
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Breaks every line into lines no wider than width in font, at spaces where it can and inside
     * a word that is wider than width. The spaces at a break are dropped.
     */
    public static char[][] wrapLines(GraphicsWrapper font, char[][] lines, int width) {
        Vector out = new Vector();
        for (int k = 0; k < lines.length; k++) {
            char[] line = lines[k];
            int start = 0;
            do {
                int end = line.length;
                while (end > start + 1 && font.charsWidth(line, start, end - start) > width) {
                    int space = end - 1;
                    while (space > start && line[space] != ' ') {
                        space--;
                    }
                    end = space > start ? space : end - 1;
                }
                char[] part = new char[end - start];
                System.arraycopy(line, start, part, 0, part.length);
                out.addElement(part);
                start = end;
                while (start < line.length && line[start] == ' ') {
                    start++;
                }
            } while (start < line.length);
        }
        char[][] result = new char[out.size()][];
        out.copyInto(result);
        return result;
    }

    /** The whole resource as bytes. */
    public static byte[] readResource(String name) {
        InputStream in = GraphicsWrapper.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    /** Forgets the font registrations. */
    public static void clearResources() {
        fontNames.clear();
    }

    /** Registers the fonts with these ids under basePath. */
    public static void registerResources(int[] ids, String basePath) {
        for (int i = 0; i < ids.length; i++) {
            fontNames.put(new Integer(ids[i]), basePath);
        }
    }

    // ---- drawing surface -----------------------------------------------------------------

    public final void setColor(int rgb) {
        g.setColor(rgb);
    }

    public final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x << 1, y << 1, w << 1, h << 1);
    }

    /** Outline covering (w+1)x(h+1) logical pixels, as in MIDP. */
    public final void drawRect(int x, int y, int w, int h) {
        fillRect(x, y, w + 1, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y, 1, h + 1);
        fillRect(x + w, y, 1, h + 1);
    }

    public final void setClip(int x, int y, int w, int h) {
        g.setClip(x << 1, y << 1, w << 1, h << 1);
    }

    /** MIDP anchor (0 = TOP|LEFT). */
    public final void drawImage(ScaledImage img, int x, int y, int anchor) {
        g.drawImage(img.image, x << 1, y << 1, anchor);
    }

    // ---- font ----------------------------------------------------------------------------

    /** Draws in the font's own colour, else in g's. MIDP anchor bits; VCENTER is allowed and 0 is TOP|LEFT. */
    public final void drawChars(GraphicsWrapper g, char[] s, int off, int len, int x, int y, int anchor) {
        int w = font.charsWidth(s, off, len);
        int h = font.getHeight();
        x <<= 1;
        y <<= 1;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        int callerColour = g.g.getColor();
        if (fontColour >= 0) {
            g.g.setColor(fontColour);
        }
        g.g.setFont(font);
        g.g.drawChars(s, off, len, x, y, Graphics.TOP | Graphics.LEFT);
        g.g.setColor(callerColour);
    }

    public final int charsWidth(char[] s, int off, int len) {
        return font.charsWidth(s, off, len) + 1 >> 1;
    }

    /** Line height of a font, or height of an image. */
    public final int getHeight() {
        return font != null ? font.getHeight() + 1 >> 1 : image.height;
    }

    // ---- image ---------------------------------------------------------------------------

    public final void drawAt(GraphicsWrapper g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /** Draws the w x h part of the image at (srcX, srcY) with its top left corner at (x, y). */
    public final void drawRegion(GraphicsWrapper g, int x, int y, int srcX, int srcY, int w, int h) {
        // transform 0 = Sprite.TRANS_NONE
        g.g.drawRegion(image.image, srcX << 1, srcY << 1, w << 1, h << 1, 0, x << 1, y << 1,
                Graphics.TOP | Graphics.LEFT);
    }

    // ---- menu/screen model ---------------------------------------------------------------

    /**
     * Live array: [0] screen id, [1] type (low 11 bits) plus flags, [5] timeout ms, [6] interval
     * ms (-1 = none).
     */
    public final int[] getProperties() {
        return properties;
    }

    /** The properties are read live, so there is nothing to apply. */
    public final void initialize() {
    }

    public final int getId() {
        return properties[0];
    }

    public final void setScreenId(int id) {
        properties[0] = id;
    }

    /**
     * 1 list, 2 message, 4 text entry, 8 digit entry, 16/32 image, 64 background image, 128 score
     * list, 256 text page, 512 caption, 1024 multi-line list.
     */
    public final int getType() {
        return properties[1] & 2047;
    }

    /** 16384 footer, 65536 no board underneath, 131072 detail lines. */
    public final int getFlags() {
        return properties[1] & ~2047;
    }

    public final int getTimeout() {
        return properties[5];
    }

    public final void setTimeout(int ms) {
        properties[5] = ms;
    }

    public final int getInterval() {
        return properties[6];
    }

    public final void setInterval(int ms) {
        properties[6] = ms;
    }

    /** Title lines. */
    public final char[][] getMessageLines() {
        return messageLines;
    }

    public final void setMessageLines(char[][] lines) {
        messageLines = lines;
    }

    /** Lines shown under the title when flag 131072 is set. */
    public final char[][] getDescriptionLines() {
        return detailLines;
    }

    public final void setDetailLines(char[][] lines) {
        detailLines = lines;
    }

    /** Nothing reads it back. */
    public final void setData(Object data) {
    }

    public final void setLeftCommand(char[] label, int action) {
        leftLabel = label;
        leftAction = action;
    }

    public final void setRightCommand(char[] label, int action) {
        rightLabel = label;
        rightAction = action;
    }

    public final char[] getLeftCommand() {
        return leftLabel;
    }

    public final char[] getRightCommand() {
        return rightLabel;
    }

    /** Action of the soft key showing this very label (compared by reference), else -3. */
    public final int getCommandFor(char[] label) {
        return label == leftLabel ? leftAction : label == rightLabel ? rightAction : -3;
    }

    public final void setItemCount(int n) {
        pages = new char[n][][];
        positions = new int[n];
        targets = new int[n];
    }

    public final void setItem(int i, char[][] labelLines, int position) {
        pages[i] = labelLines;
        positions[i] = position;
    }

    public final void setItemValue(int i, int value) {
        targets[i] = value;
    }

    public final int getItemCount() {
        return pages == null ? 0 : pages.length;
    }

    /** Action of each item. */
    public final int[] getItemTargets() {
        return targets;
    }

    /** Label lines of each item; null when the screen has no items. */
    public final char[][][] getPages() {
        return pages;
    }

    public final int getSelectedIndex() {
        return selected;
    }

    public final void setSelectedIndex(int i) {
        selected = i;
    }

    /** Position given to the selected item by addEntry. */
    public final int getSelection() {
        return positions[selected];
    }

    public final void selectNext() {
        selected = (selected + 1) % pages.length;
    }

    public final void selectPrevious() {
        selected = (selected + pages.length - 1) % pages.length;
    }

    /** Row of the first label line of the selected item. */
    public final int getSelectedLine() {
        int line = 0;
        for (int i = 0; i < selected; i++) {
            line += pages[i].length;
        }
        return line;
    }

    /** Label lines of all items. */
    public final int getLineCount() {
        int lines = 0;
        for (int i = 0; i < pages.length; i++) {
            lines += pages[i].length;
        }
        return lines;
    }

    /** paintScreen scrolls by itself, so the model keeps nothing. */
    public final void setVisibleRows(int rows) {
    }

    /** paintScreen scrolls by itself, so the model keeps nothing. */
    public final void setScrollOffset(int offset) {
    }

    /** paintScreen lays out by itself, so the model keeps nothing. */
    public final void resetLayout() {
    }

    // ---- response proxy ------------------------------------------------------------------

    private void post(int kind, int id, int value, Object a, Object b) {
        synchronized (calls) {
            calls.addElement(new Object[] { new int[] { kind, id, value }, a, b });
        }
    }

    /** On the game thread: hands every queued callback, in order, to the same method of screen. */
    public final void process(ResponseListener screen) {
        Object[] due;
        synchronized (calls) {
            due = new Object[calls.size()];
            calls.copyInto(due);
            calls.removeAllElements();
        }
        for (int i = 0; i < due.length; i++) {
            Object[] call = (Object[]) due[i];
            int[] n = (int[]) call[0];
            switch (n[0]) {
            case 0: screen.onLoadFailed(n[1]); break;
            case 1: screen.onRouteFailed(n[1]); break;
            case 2: screen.onStatusLoaded(n[1], n[2]); break;
            case 3: screen.onStatusFailed(n[1]); break;
            case 4: screen.onRecommendFailed(n[1]); break;
            case 5: screen.onNickname((String) call[1]); break;
            case 6: screen.onNicknameLoaded(n[1], (String) call[1]); break;
            case 7: screen.onRouteLoaded(n[1], n[2], (String) call[1]); break;
            case 8: screen.onFixedLoaded(n[1], n[2], (String) call[1]); break;
            case 9: screen.onLoadSucceeded(n[1], (Sprite) call[1], (String) call[2], n[2]); break;
            case 10: screen.onRecommendLoaded(n[1], (String[]) call[1]); break;
            case 11: screen.onNamedLoaded(n[1], (String) call[1], (String) call[2]); break;
            case 12: screen.onNamedFailed(n[1], (String) call[1], n[2]); break;
            default: screen.onNicknameFailed(n[1], n[2]); break;
            }
        }
    }

    public final void onLoadFailed(int requestId) {
        post(0, requestId, 0, null, null);
    }

    public final void onRouteFailed(int requestId) {
        post(1, requestId, 0, null, null);
    }

    public final void onStatusLoaded(int requestId, int rating) {
        post(2, requestId, rating, null, null);
    }

    public final void onStatusFailed(int requestId) {
        post(3, requestId, 0, null, null);
    }

    public final void onRecommendFailed(int requestId) {
        post(4, requestId, 0, null, null);
    }

    public final void onNickname(String nickName) {
        post(5, 0, 0, nickName, null);
    }

    public final void onNicknameLoaded(int requestId, String nickName) {
        post(6, requestId, 0, nickName, null);
    }

    public final void onRouteLoaded(int requestId, int code, String message) {
        post(7, requestId, code, message, null);
    }

    public final void onFixedLoaded(int requestId, int code, String message) {
        post(8, requestId, code, message, null);
    }

    public final void onLoadSucceeded(int requestId, Sprite scoreTable, String board, int mode) {
        post(9, requestId, mode, scoreTable, board);
    }

    public final void onRecommendLoaded(int requestId, String[] gameNames) {
        post(10, requestId, 0, gameNames, null);
    }

    public final void onNamedLoaded(int requestId, String name, String message) {
        post(11, requestId, 0, name, message);
    }

    public final void onNamedFailed(int requestId, String message, int code) {
        post(12, requestId, code, message, null);
    }

    public final void onNicknameFailed(int requestId, int code) {
        post(13, requestId, code, null, null);
    }

    // ---- in-game layer -------------------------------------------------------------------

    public final void init() {
    }

    /** Called at the end of each play update. */
    public final void flush() {
    }

    public final void drawTo(GraphicsWrapper g) {
    }
}
