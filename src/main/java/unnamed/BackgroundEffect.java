package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The play field, plus the program's static helpers (16.16 fixed point, the PNG chunk access of
 * ScaledImage, the locale and the stored flags).
 * <p>
 * The field: coloured items (Animation) roll in a chain along the path of the level's background
 * (the {@code p x y} points of /bg&lt;N&gt;.dat, start first). The rearmost part of the chain is
 * pushed forward at the level's speed and pushes whatever it touches; a part cut off in front
 * waits until it is caught up, or rolls back while the items on both sides of the gap share a
 * colour. A shot of the launcher (InputOverlay) joins the chain beside the item it meets, and three
 * or more touching items of one colour then vanish and score (GameScreen.addScore). GameScreen
 * spawns the level's chains one at a time whenever the field is empty (busyCount 0, stepBack); an
 * item reaching the end of the path loses the level (mode 7, then mode 8 once the rest has rolled
 * into the end).
 */
public final class BackgroundEffect implements EventHandler {
    /** Marker styles for Sprite.init: the intro run along the path, and the run after a cleared level. */
    public static int defaultStyle = 0;
    public static int startStyle = 1;
    /** How far above the screen a shot is still on the board, 16.16 px (GameScreen's boundsY[1]). */
    public static int topMargin = 8 << 16;
    /** Locale code of the language applied last, or the device's own. */
    public static String locale;

    /** Item colours. */
    static final int[] PALETTE = {0xE02020, 0x2060F0, 0x20B020, 0xF0D020, 0xC040C0, 0x20C0C0};
    /** Item size and spacing along the path: 8 px, 16.16. */
    static final int D = 8 << 16;
    /** Items per chain unit of spawn, and the fewest colours a chain has. */
    private static final int CHAIN = 20;
    private static final int MIN_COLOURS = 3;
    /** Items clearRows takes from the front; frames a freeze lasts. */
    private static final int CLEAR = 5;
    private static final int FREEZE = 40;
    /** 16.16 px per frame: a cut-off part rolling back, a chain rolling onto the path, the field draining. */
    private static final int MAGNET = 3 << 16;
    private static final int ENTRY = 4 << 16;
    private static final int DRAIN = 8 << 16;

    private final GameScreen screen;
    /** The live items (itemCount, from the rearmost to the leading one), then the unused ones. */
    public Animation[] items;
    public int itemCount;
    /** Kind per colour; every colour is a plain one (0). */
    public int[] types;
    /** The leading item of each part of the chain, listed when step() finds the field settled. */
    public Animation[] chains;
    public int chainCount;
    /** Items on the field; at 0 GameScreen spawns the next chain. */
    public int busyCount;
    /** Items were removed since the last flush. */
    public boolean dirty;
    /** Colour of the leading item of the chain spawned last (GameScreen writes it). */
    public int leadColor;
    /** Per path: its end point while items are in its danger zone, else -1. */
    public int[] rowMarkers = {-1};
    /** Path points for the intro markers: the path's start and its end. */
    public int[] startColumns = new int[1];
    public int[] startRows = new int[1];

    /** The path: its points on the background image and each point's 16.16 distance from the start. */
    int[] px;
    int[] py;
    int length;
    private int[] dist;
    /** Result of locate. */
    private int lx;
    private int ly;
    /** Frame time already moved, 16.16. */
    private int clock;
    private int frozen;
    private boolean draining;
    /** Groups removed since a shot last joined the chain, and whether one joined this frame. */
    private int combo;
    private boolean joined;

    public BackgroundEffect(GameScreen screen, int capacity) {
        this.screen = screen;
        items = new Animation[capacity];
        chains = new Animation[capacity];
    }

    public final void init() {
        for (int i = 0; i < items.length; i++) {
            items[i] = new Animation();
        }
        types = new int[PALETTE.length];
    }

    /** Takes the path of the background sheet that GameScreen has just loaded for background bg. */
    public final void setBackground(int bg) {
        Sprite sheet = screen.backgroundSprite;
        px = sheet.pathX;
        py = sheet.pathY;
        dist = new int[px.length];
        length = 0;
        for (int k = 1; k < px.length; k++) {
            int dx = px[k] - px[k - 1];
            int dy = py[k] - py[k - 1];
            length += (int) (Math.sqrt(dx * dx + dy * dy) * 65536);
            dist[k] = length;
        }
        startRows[0] = px.length - 1;
    }

    /** Level start: an empty field; the level's chains (at least one) wait in GameScreen.chainsLeft. */
    public final void reset() {
        clear();
        dirty = false;
        frozen = 0;
        combo = 0;
        joined = false;
        clock = 0;
        screen.chainsLeft = Math.max(1, screen.dataSource.current.startX);
    }

    /** Empties the field (mode 6, cheat #3993). */
    public final void clear() {
        itemCount = 0;
        chainCount = 0;
        busyCount = 0;
        draining = false;
        rowMarkers[0] = -1;
    }

    public final Animation[] getAnimations() {
        return items;
    }

    /**
     * Rolls a new chain of count * 20 items in colours 0 .. colours-1 (at least 3) onto path
     * {@code path} (a background has one, 0), behind everything on the field. No three neighbours
     * share a colour. Returns its leading item.
     */
    public final Animation spawn(int colours, int path, int count) {
        colours = Math.max(MIN_COLOURS, Math.min(colours, PALETTE.length));
        Animation[] a = items;
        int n = Math.min(CHAIN * count, a.length - itemCount);
        // the live items move up by n, which brings n unused ones to the front
        for (int k = itemCount - 1; k >= 0; k--) {
            Animation t = a[k + n];
            a[k + n] = a[k];
            a[k] = t;
        }
        int head = itemCount > 0 ? Math.min(a[n].position - D, 0) : 0;
        for (int k = n - 1; k >= 0; k--) {
            int c = screen.random.nextInt(colours);
            if (k + 2 < n && a[k + 1].color == c && a[k + 2].color == c) {
                c = (c + 1) % colours;
            }
            Animation t = a[k];
            t.color = c;
            t.position = head - (n - 1 - k) * D;
            t.fresh = false;
            t.flash = 0;
        }
        itemCount += n;
        busyCount = itemCount;
        place();
        return a[n - 1];
    }

    // ---- moving ----

    public final void advance(int slice) {
        sync(65536 - slice);
    }

    /** Moves the items up to frame time t (16.16 of the frame). */
    private void sync(int t) {
        if (t > clock) {
            move(t - clock);
            clock = t;
        }
    }

    private void move(int dt) {
        Animation[] a = items;
        int n = itemCount;
        if (n == 0 || frozen > 0) {
            return;
        }
        int v = draining ? DRAIN : screen.gameSpeed;
        if (a[0].position < 0 && v < ENTRY) {
            v = ENTRY;
        }
        if (screen.overlay.isRunning()) {
            v >>= 1;
        }
        push(0, fixedMul(v, dt));
        // a part cut off in front rolls back while the colours at its gap agree
        for (int i = 1; i < n && !draining; i++) {
            int gap = a[i].position - a[i - 1].position - D;
            if (gap > 0 && a[i].color == a[i - 1].color) {
                int back = Math.min(gap, fixedMul(MAGNET, dt));
                int j = i;
                while (j + 1 < n && a[j + 1].position - a[j].position <= D) {
                    j++;
                }
                for (int k = i; k <= j; k++) {
                    a[k].position -= back;
                }
                if (back == gap) {
                    a[i - 1].fresh = true;
                    a[i].fresh = true;
                }
                i = j;
            }
        }
        place();
    }

    /**
     * Moves item i forward by amount, pushing the items in front that it reaches; two parts that
     * come to touch are marked for the group check.
     */
    private void push(int i, int amount) {
        Animation[] a = items;
        int old = a[i].position;
        a[i].position += amount;
        for (int k = i + 1; k < itemCount; k++) {
            int next = a[k].position;
            int need = a[k - 1].position + D;
            if (next >= need) {
                break;
            }
            if (next - old > D) {
                a[k - 1].fresh = true;
                a[k].fresh = true;
            }
            a[k].position = need;
            old = next;
        }
    }

    /** Sets every item's x and y from its position. */
    private void place() {
        for (int i = 0; i < itemCount; i++) {
            Animation t = items[i];
            locate(t.position);
            t.x = lx;
            t.y = ly;
        }
    }

    /** The point at distance pos along the path (clamped to its ends) into lx, ly. */
    private void locate(int pos) {
        pos = Math.max(0, Math.min(pos, length));
        int k = 1;
        while (k < px.length - 1 && dist[k] < pos) {
            k++;
        }
        int segment = dist[k] - dist[k - 1];
        int f = segment > 0 ? fixedDiv(pos - dist[k - 1], segment) : 0;
        lx = px[k - 1] + (fixedMul(px[k] - px[k - 1] << 16, f) >> 16);
        ly = py[k - 1] + (fixedMul(py[k] - py[k - 1] << 16, f) >> 16);
    }

    /** Index of the first path point at or beyond distance pos. */
    int pointAt(int pos) {
        int k = 0;
        while (k < px.length - 1 && dist[k] < pos) {
            k++;
        }
        return k;
    }

    // ---- shots and groups ----

    /** Event 4 of the launcher: its shot joins the chain. */
    public final void onEvent(Sprite e) {
        if (e.state == InputOverlay.HIT) {
            InputOverlay launcher = screen.inputOverlay;
            join(launcher.hit, launcher.shotColour, launcher.shotX);
        }
    }

    /** An item of colour c joins the chain beside hit, on the side nearer to shotX (16.16 screen x). */
    private void join(Animation hit, int c, int shotX) {
        Animation[] a = items;
        int h = 0;
        while (h < itemCount && a[h] != hit) {
            h++;
        }
        if (h == itemCount || itemCount == a.length) {
            return;
        }
        int sx = (shotX >> 16) - screen.getPanelLeft();
        locate(hit.position + D);
        int aheadDistance = Math.abs(lx - sx);
        locate(hit.position - D);
        int i = aheadDistance < Math.abs(lx - sx) ? h + 1 : h;
        int pos = i > h ? hit.position + D : hit.position;
        Animation t = a[itemCount];
        System.arraycopy(a, i, a, i + 1, itemCount - i);
        a[i] = t;
        itemCount++;
        t.color = c;
        t.position = pos;
        t.fresh = true;
        t.flash = 0;
        push(i, 0);
        place();
        combo = 0;
        joined = true;
    }

    /**
     * Removes one group of three or more touching items of one colour that a change has formed,
     * and scores it. False once the field is settled; the chain parts are then listed.
     */
    public final boolean step() {
        Animation[] a = items;
        for (int i = 0; i < itemCount; i++) {
            if (!a[i].fresh) {
                continue;
            }
            a[i].fresh = false;
            int c = a[i].color;
            int s = i;
            int e = i;
            while (s > 0 && a[s - 1].color == c && a[s].position - a[s - 1].position <= D) {
                s--;
            }
            while (e + 1 < itemCount && a[e + 1].color == c && a[e + 1].position - a[e].position <= D) {
                e++;
            }
            if (e - s >= 2) {
                score(s, e);
                for (int k = e; k >= s; k--) {
                    removeAt(k);
                }
                return true;
            }
        }
        chainCount = 0;
        for (int i = 0; i < itemCount; i++) {
            if (i == itemCount - 1 || a[i + 1].position - a[i].position > D) {
                chains[chainCount++] = a[i];
            }
        }
        return false;
    }

    /**
     * Group s..e: (size x groups since the last shot) points with a popup (stat 0 counts the items),
     * stat 6 counts chain reactions; a sparkle and ring 1 mark the place, where a bonus run starts.
     */
    private void score(int s, int e) {
        Animation mid = items[(s + e) >> 1];
        combo++;
        if (combo == 2) {
            screen.addStat(6, 1);
        }
        screen.addScore(e - s + 1, combo, 0, 0, mid.x << 16, (mid.y + screen.getPanelTop()) << 16, true, 0);
        screen.hudRenderer.spark(mid.x, mid.y, PALETTE[mid.color]);
        RingView ring = screen.animations[1];
        ring.x = mid.x;
        ring.y = mid.y;
        ring.pulse();
        screen.spawnPosition = pointAt(mid.position);
        screen.spawnDirection = 1;
    }

    private void removeAt(int i) {
        Animation t = items[i];
        System.arraycopy(items, i + 1, items, i, itemCount - i - 1);
        items[--itemCount] = t;
        dirty = true;
    }

    /** End of frame: the rest of the move, the timers, losing and draining, the danger marks. */
    public final void finishFrame() {
        sync(65536);
        clock = 0;
        Animation[] a = items;
        for (int i = 0; i < itemCount; i++) {
            if (a[i].flash > 0) {
                a[i].flash--;
            }
        }
        if (frozen > 0) {
            frozen--;
        }
        // a shot that formed no group counts as missed (stat 3)
        if (joined && combo == 0) {
            screen.addStat(3, 1);
        }
        joined = false;
        if (itemCount > 0 && a[itemCount - 1].position >= length) {
            if (draining) {
                while (itemCount > 0 && a[itemCount - 1].position >= length) {
                    itemCount--;
                }
                if (itemCount == 0) {
                    draining = false;
                    screen.enterMode(8);
                }
            } else if (screen.mode == 2) {
                // an item reached the end of the path: the level is lost
                screen.enterMode(7);
            }
        }
        busyCount = itemCount;
        rowMarkers[0] = isRowFilled(1) ? px.length - 1 : -1;
    }

    /** A chain was cleared: it counts in stat 5 before GameScreen spawns the next. */
    public final void flush() {
        dirty = false;
        screen.addStat(5, 1);
    }

    /** Mode 7: the level is lost, and the rest of the chain rolls into the end. */
    public final void finish() {
        draining = true;
    }

    /** Versus levels: the chain part led by the item at position is pushed too, not only the rearmost. */
    public final void release(int position) {
        Animation[] a = items;
        for (int h = itemCount - 1; h > 0 && frozen == 0; h--) {
            if (a[h].position == position) {
                int s = h;
                while (s > 0 && a[s].position - a[s - 1].position <= D) {
                    s--;
                }
                if (s > 0) {
                    push(s, screen.gameSpeed);
                    place();
                }
                return;
            }
        }
    }

    // ---- danger and path points ----

    /** Path path1 (1-based; a background has one) has an item in its danger zone, the last fifth. */
    public final boolean isRowFilled(int path1) {
        return path1 == 1 && itemCount > 0 && items[itemCount - 1].position >= length - length / 5;
    }

    /**
     * The number of paths: background point baseFrame - rowOffset() + k is the end of path k
     * (Sprite.screenX counts point indexes back from baseFrame).
     */
    public final int rowOffset() {
        return rowMarkers.length;
    }

    /** No item covers path point pos. */
    public final boolean isOpen(int pos) {
        for (int i = 0; i < itemCount; i++) {
            int d = items[i].position - dist[pos];
            if (d < D && d > -D) {
                return false;
            }
        }
        return true;
    }

    /** The path point one step dir from pos (against dir when back); wrap goes round the ends, else stops at them. */
    public final int next(int pos, int dir, boolean wrap, boolean back) {
        pos += back ? -dir : dir;
        if (wrap) {
            return (pos % px.length + px.length) % px.length;
        }
        return Math.max(0, Math.min(pos, px.length - 1));
    }

    // ---- power-ups ----

    public final boolean isFrozen() {
        return frozen > 0;
    }

    /** Cheat #1771: the chain stands still for 40 frames. */
    public final void freeze() {
        frozen = FREEZE;
    }

    /** Item 4: every item of colour c vanishes. */
    public final void removeColor(int c) {
        for (int i = itemCount - 1; i >= 0; i--) {
            if (items[i].color == c) {
                removeAt(i);
            }
        }
    }

    /** Item 3: the five leading items vanish. */
    public final void clearRows() {
        for (int k = 0; k < CLEAR && itemCount > 0; k++) {
            removeAt(itemCount - 1);
        }
    }

    /** Item 1 (not in versus levels): the colours are shuffled; groups this forms vanish. */
    public final void shuffle() {
        Animation[] a = items;
        for (int i = itemCount - 1; i > 0; i--) {
            int j = screen.random.nextInt(i + 1);
            int c = a[i].color;
            a[i].color = a[j].color;
            a[j].color = c;
        }
        for (int i = 0; i < itemCount; i++) {
            a[i].fresh = true;
        }
        combo = 0;
    }

    /** The items on the path within r px of (x, y) on the background vanish (rings, cursor). */
    void removeNear(int x, int y, int r) {
        for (int i = itemCount - 1; i >= 0; i--) {
            Animation t = items[i];
            int dx = t.x - x;
            int dy = t.y - y;
            if (t.position >= 0 && dx * dx + dy * dy <= r * r) {
                removeAt(i);
            }
        }
    }

    /** Colour of a random item on the field, -1 when it is empty. */
    int randomColour() {
        return itemCount == 0 ? -1 : items[screen.random.nextInt(itemCount)].color;
    }

    boolean hasColour(int c) {
        for (int i = 0; i < itemCount; i++) {
            if (items[i].color == c) {
                return true;
            }
        }
        return false;
    }

    // ---- drawing ----

    /** Items at the very start or end of the path lie under the background's middle frame (1), the rest above it (2). */
    int layerOf(Animation t) {
        return t.position < D || t.position > length - D ? 1 : 2;
    }

    public final void drawLayer(GraphicsWrapper g, int layer) {
        int ox = screen.getPanelLeft() - 4;
        int oy = screen.getPanelTop() - 4;
        for (int i = 0; i < itemCount; i++) {
            Animation t = items[i];
            if (t.position < 0 || layerOf(t) != layer) {
                continue;
            }
            g.setColor(PALETTE[t.color]);
            g.fillRect(t.x + ox, t.y + oy, 8, 8);
            g.setColor((t.flash & 2) != 0 ? 0xFFFFFF : 0);
            g.drawRect(t.x + ox, t.y + oy, 7, 7);
        }
    }

    // ---- static helpers ----

    /** 16.16 multiply. */
    public static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /** 16.16 divide. */
    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static boolean hasFlag(int flag, int value) {
        return (value & flag) != 0;
    }

    /** Offset (of the length field) of the first PNG chunk of type type, walking the chunks from from; -1 if none. */
    public static int findTag(byte[] png, int from, int type) {
        for (int off = from; off + 8 <= png.length; off += 12 + readTagValue(png, off)) {
            if (readTagValue(png, off + 4) == type) {
                return off;
            }
        }
        return -1;
    }

    /** Big-endian int at off (a chunk's length). */
    public static int readTagValue(byte[] d, int off) {
        return (d[off] & 0xFF) << 24 | (d[off + 1] & 0xFF) << 16 | (d[off + 2] & 0xFF) << 8 | d[off + 3] & 0xFF;
    }

    /** The four bytes at off as one int: a palette entry's red, green and blue are its top three bytes. */
    public static int readColor(byte[] d, int off) {
        return readTagValue(d, off);
    }

    /** CRC-32 of d[from .. to), as PNG chunks carry it. */
    public static int crc32(byte[] d, int from, int to) {
        int c = -1;
        for (int i = from; i < to; i++) {
            c ^= d[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        return ~c;
    }

    /** Writes value big-endian at off. */
    public static void writeTagValue(int value, byte[] d, int off) {
        d[off] = (byte) (value >> 24);
        d[off + 1] = (byte) (value >> 16);
        d[off + 2] = (byte) (value >> 8);
        d[off + 3] = (byte) value;
    }

    /** The PNG starting at off has a transparency chunk (tRNS), so its image needs alpha. */
    public static boolean hasAlphaFlag(byte[] png, int off) {
        return findTag(png, off + 8, 0x74524E53) != -1;
    }

    /** Applies the locale of the chosen language (its code). */
    public static void applyLocale(MIDlet m, String code) {
        locale = code;
    }

    /** Applies the device's own locale. */
    public static void applyLocale(MIDlet m) {
        locale = System.getProperty("microedition.locale");
    }

    /**
     * A flag stored in the record store named key: set when its first record starts with a non-zero
     * byte. The game never writes one, so it stays unset unless something else has stored it.
     */
    public static boolean getFlag(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, false);
            try {
                byte[] record = store.getRecord(1);
                return record != null && record.length > 0 && record[0] != 0;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    // ---- online helpers behind RequestQueue
    // Wire layout (one request per HTTP POST to the URL in the JAD property GAME-Server-URL):
    //   request: int kind (1), UTF login, UTF password (the stored account, "" when none), UTF request name,
    //            then for every request except "M7RecommendGame": int number, UTF text1, UTF text2 (null -> "")
    //   reply:   int code, then UTF message; "M7GetScores" with code > 0 has the score table instead;
    //            "M7RecommendGame" with code > 0 has int count, count x UTF game name.

	/** JAD property holding the online server's URL. */
	private static final String SERVER_PROPERTY = "GAME-Server-URL";
	/** RecordStore holding the account (UTF login, UTF password) that every request carries. */
	private static final String LOGIN_STORE = "netlogin";

	public static HttpConnection openConnection() throws IOException {
		String url = GameMidlet.getInstance().getAppProperty(SERVER_PROPERTY);
		if (url == null) {
			throw new IOException(SERVER_PROPERTY);
		}
		return (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
	}

	/** Starts a POST and writes the header: kind, then the stored login and password. */
	public static DataOutputStream openOutput(HttpConnection c, int kind) throws IOException {
		c.setRequestMethod(HttpConnection.POST);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		String[] login = readLogin();
		DataOutputStream out = c.openDataOutputStream();
		out.writeInt(kind);
		out.writeUTF(login[0]);
		out.writeUTF(login[1]);
		return out;
	}

	/** Sends the request; the reply starts with an int code. */
	public static DataInputStream openInput(HttpConnection c) throws IOException {
		if (c.getResponseCode() != HttpConnection.HTTP_OK) {
			throw new IOException("HTTP " + c.getResponseCode());
		}
		return c.openDataInputStream();
	}

	/** key "nickname": the stored account's name (code > 0), or -40 when the server knows no account. */
	public static int fetchValue(String key, StringBuffer out) {
		return readReply(call("M7GetValue", 0, key, null), out);
	}

	/** Registers or logs in; on success the account is stored for later requests. */
	public static int registerAccount(String name, String password, StringBuffer out) {
		int code = readReply(call("M7Register", 0, name, password), out);
		if (code > 0) {
			writeLogin(name, password == null ? "" : password);
		}
		return code;
	}

	/** Submits score to board ("" or "ADVANCED"); code >= 0 (the rank) on success, message in out. */
	public static int submitScore(int score, String board, String extra, StringBuffer out) {
		return readReply(call("M7SubmitScore", score, board, extra), out);
	}

	/** Sends a rating (1-10); code > 0 on success. */
	public static int rateGame(int rating, String extra) {
		return readReply(call("M7RateGame", rating, extra, null), null);
	}

	/**
	 * The top count entries of board as the stream Sprite.load reads (int n, n x (UTF name, int score),
	 * int rank); null on failure. mode is not sent.
	 */
	public static DataInputStream fetchScores(int mode, int count, String board) {
		DataInputStream in = call("M7GetScores", count, board, null);
		try {
			if (in != null && in.readInt() > 0) {
				return in;
			}
		} catch (IOException e) {}
		return null;
	}

	/** Sends one request and returns the whole reply as a stream over memory, or null on failure. */
	private static DataInputStream call(String request, int number, String text1, String text2) {
		HttpConnection c = null;
		DataOutputStream out = null;
		InputStream in = null;
		try {
			c = openConnection();
			out = openOutput(c, 1);
			out.writeUTF(request);
			out.writeInt(number);
			out.writeUTF(text1 == null ? "" : text1);
			out.writeUTF(text2 == null ? "" : text2);
			in = openInput(c);
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) > 0) {
				reply.write(buf, 0, n);
			}
			return new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
		} catch (Exception e) {
			return null;
		} finally {
			try { if (out != null) { out.close(); } } catch (IOException e) {}
			try { if (in != null) { in.close(); } } catch (IOException e) {}
			try { if (c != null) { c.close(); } } catch (IOException e) {}
		}
	}

	/** Reads code and message; -1 when there was no reply. */
	private static int readReply(DataInputStream in, StringBuffer out) {
		if (in == null) {
			return -1;
		}
		try {
			int code = in.readInt();
			String text = in.readUTF();
			if (out != null) {
				out.append(text);
			}
			return code;
		} catch (IOException e) {
			return -1;
		}
	}

	/** The stored account as {login, password}; "" for both when none is stored. */
	private static String[] readLogin() {
		String[] login = { "", "" };
		try {
			RecordStore rs = RecordStore.openRecordStore(LOGIN_STORE, true);
			try {
				if (rs.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
					login[0] = in.readUTF();
					login[1] = in.readUTF();
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {}
		return login;
	}

	private static void writeLogin(String login, String password) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(login);
			out.writeUTF(password);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(LOGIN_STORE, true);
			try {
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {}
	}
}
