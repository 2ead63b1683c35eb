package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One class with ten roles; the constructor's count of boolean arguments chooses the role:
 * R1 animated sheet {@code (GameScreen, boolean, boolean)}, R2 animation player {@code (Sprite)},
 * R3 frame sheet {@code (GameScreen, boolean, boolean, boolean)}, R4 arena rectangle {@code ()},
 * R5 level set {@code (boolean)} holding R5b level records, R6 number input
 * {@code (GameScreen, boolean)}, R7 marker {@code (GameScreen, boolean x4)}, R8 special object
 * {@code (GameScreen, boolean x5)}, R9 event record {@code (GameScreen)} and R10 score table
 * {@code (boolean, boolean)}. Fields such as x, y, width, count and index mean different things in
 * different roles. The statics are the 13 millisecond timers of a round.
 * <p>
 * Sheets read a frame table {@code /x.dat} (one frame a line: {@code x y w h offX offY}; a
 * background adds {@code p x y} lines, the points of its path, start first) and an animation table
 * {@code /x.ani} (one animation a line: {@code name firstFrame length}). Blank lines and lines
 * starting with '#' are skipped.
 */
public final class Sprite {
	/** Path points a marker runs per frame (R7), 16.16. */
	private static final int MARKER_SPEED = 4 << 16;
	/** Frames before the number input counts as entered (R6). */
	private static final int INTRO_TICKS = 12;
	/** Frames the special object stays shown after a trigger (R8). */
	private static final int HINT_TICKS = 25;

	private static long[] timerStart;
	/** Time a timer was stopped at, 0 while it runs. */
	private static long[] timerStop;

	// R1/R3 sheets, shared by their R2 players
	private GraphicsWrapper sheet;
	private int[] frameX;
	private int[] frameY;
	private int[] frameW;
	private int[] frameH;
	private String[] animNames;
	private int[] animFirst;
	private int[] animLengths;
	/** Per-frame offsets; a frame is drawn at (x - offX, y - offY). */
	public int[] frameOffsetX;
	public int[] frameOffsetY;
	/**
	 * Sheet: one past the first still frame, i.e. 1 + the end of the last animation's frames
	 * (1 without animations). Frame count - 1 + stage is the pyramid of a stage; stone's frame
	 * count is the picker panel. Arena: height between the bars. Marker: path points still to run.
	 */
	public int count;
	/** The frame drawAt shows; a sheet starts at count, a player at -1 (nothing). */
	public int currentFrame;
	/** Size of frame 0 of a sheet; 0 on a level set. */
	public int frameWidth;
	public int frameHeight;
	/** Background: the first of the three depth frames (= count) and the base of point indexes. */
	public int baseFrame;
	/** Background: the path points in background coordinates, start first. */
	public int[] pathX;
	public int[] pathY;

	// R2 player
	/** Player: first frame of the animation. Level record: speed, 16.16. */
	public int baseValue;
	private int animLength;
	private boolean finished;

	// R4 arena
	/** Arena: left edge. Level record: time limit in ms (0 = not timed). */
	public int x;
	/** Arena: top, under the top bar. Level record: background number. */
	public int y;
	/** Arena: width. Level record: bonus popup id. Number input: the digit entered, -1 none. */
	public int width;
	/** Arena: x + width. */
	public int right;
	/** Arena: how far the background is left of x (getPanelLeft = x - startX). */
	public int startX;
	/** Arena: how far the background is taller than the area. Level set: current level. Record: stage. */
	public int index;

	// R5 level set, R5b level record
	/** Level set: the current level's record. */
	public Sprite current;
	/** Level set: current level, shown one-based in the intro. Event: time until due, 16.16. */
	public int counter;
	/** Level set: the current level. */
	public int selectedIndex;
	/** Level record: intro text 135 + textIndex. */
	public int textIndex;
	/** Level record: id of the extra the level unlocks, 0 none. */
	public int goalId;
	/** Level record: number of item colours (startX is the number of chains). */
	public int colorCount;
	private Sprite[] records;
	private boolean versus;
	/** Level record: bit n set when power-up n is allowed. */
	private int items;

	// R6 number input, R7 marker, R8 special object
	private GameScreen screen;
	/** Number input: digit keys are taken while true. */
	public boolean active;
	/** Number input: one group per item type. */
	public Sprite[] groups;
	private int ticks;
	private int start;
	private int end;
	private int progress;

	// R9 event record
	/** Event: kind; 4 and 16 also go to the target. */
	public int state;
	public EventHandler owner;
	public EventHandler target;

	// R10 score table
	public int entryCount;
	public String[] names;
	public int[] scores;
	/** The player's rank, 0 = not ranked. */
	public int rank;

	/** R4 arena rectangle (also the level records and number-input groups). */
	public Sprite() {
	}

	/** R5 level set. */
	public Sprite(boolean unused) {
	}

	/** R10 score table. */
	public Sprite(boolean unused1, boolean unused2) {
	}

	/** R2 animation player over the frames and animations of {@code source}. */
	public Sprite(Sprite source) {
		sheet = source.sheet;
		frameX = source.frameX;
		frameY = source.frameY;
		frameW = source.frameW;
		frameH = source.frameH;
		frameOffsetX = source.frameOffsetX;
		frameOffsetY = source.frameOffsetY;
		animNames = source.animNames;
		animFirst = source.animFirst;
		animLengths = source.animLengths;
		setAnimation(null);
	}

	/** R9 event record. */
	public Sprite(GameScreen screen) {
	}

	/** R6 number input. */
	public Sprite(GameScreen screen, boolean unused) {
		this.screen = screen;
	}

	/** R1 animated sheet: load with loadAnimated. */
	public Sprite(GameScreen screen, boolean unused1, boolean unused2) {
	}

	/** R3 frame sheet: load with load. */
	public Sprite(GameScreen screen, boolean unused1, boolean unused2, boolean unused3) {
	}

	/** R7 marker. */
	public Sprite(GameScreen screen, boolean unused1, boolean unused2, boolean unused3, boolean unused4) {
		this.screen = screen;
	}

	/** R8 special object. */
	public Sprite(GameScreen screen, boolean unused1, boolean unused2, boolean unused3, boolean unused4, boolean unused5) {
		this.screen = screen;
	}

	// ---- timers ----

	/** Creates {@code n} timers, all running from now. Must run before the others. */
	public static void initTimers(int n) {
		timerStart = new long[n];
		timerStop = new long[n];
		long now = System.currentTimeMillis();
		for (int i = 0; i < n; i++) {
			timerStart[i] = now;
		}
	}

	/** Restarts timer i from 0, running. */
	public static void resetTimer(int i) {
		timerStart[i] = System.currentTimeMillis();
		timerStop[i] = 0;
	}

	/** Milliseconds since timer i was reset, without the time it was stopped. */
	public static long getElapsed(int i) {
		long now = timerStop[i] != 0 ? timerStop[i] : System.currentTimeMillis();
		return now - timerStart[i];
	}

	/** Freezes timer i until resumeTimer. */
	public static void stopTimer(int i) {
		if (timerStop[i] == 0) {
			timerStop[i] = System.currentTimeMillis();
		}
	}

	/** Lets a stopped timer run on; the stopped time is not counted. */
	public static void resumeTimer(int i) {
		if (timerStop[i] != 0) {
			timerStart[i] += System.currentTimeMillis() - timerStop[i];
			timerStop[i] = 0;
		}
	}

	/** The pause menu's call for timers 0-12: stops timer i (resumeTimer undoes it). */
	public static void pauseTimer(int i) {
		stopTimer(i);
	}

	/** The app was hidden from {@code start} to {@code end}: running timers leave that time out. */
	public static void setTiming(long start, long end) {
		if (timerStart == null) {
			return;
		}
		for (int i = 0; i < timerStart.length; i++) {
			if (timerStop[i] == 0) {
				timerStart[i] += end - start;
			}
		}
	}

	/** Feedback for a finished task; the only effect asked for (11) is the screen's vibration. */
	public static void playEffect(int id) {
		BaseCanvas canvas = GameMidlet.getScreen();
		if (canvas != null) {
			canvas.notifyFeedback(id);
		}
	}

	// ---- R1/R3 sheets ----

	/** Loads the image {@code png} and the frame table {@code dat}. */
	public final void load(String png, String dat) {
		sheet = new GraphicsWrapper(png);
		Vector rows = readTable(dat);
		int frames = 0;
		int points = 0;
		for (int i = 0; i < rows.size(); i++) {
			if (((String[]) rows.elementAt(i))[0].equals("p")) {
				points++;
			} else {
				frames++;
			}
		}
		frameX = new int[frames];
		frameY = new int[frames];
		frameW = new int[frames];
		frameH = new int[frames];
		frameOffsetX = new int[frames];
		frameOffsetY = new int[frames];
		pathX = new int[points];
		pathY = new int[points];
		frames = 0;
		points = 0;
		for (int i = 0; i < rows.size(); i++) {
			String[] row = (String[]) rows.elementAt(i);
			if (row[0].equals("p")) {
				pathX[points] = Integer.parseInt(row[1]);
				pathY[points] = Integer.parseInt(row[2]);
				points++;
			} else {
				frameX[frames] = Integer.parseInt(row[0]);
				frameY[frames] = Integer.parseInt(row[1]);
				frameW[frames] = Integer.parseInt(row[2]);
				frameH[frames] = Integer.parseInt(row[3]);
				frameOffsetX[frames] = Integer.parseInt(row[4]);
				frameOffsetY[frames] = Integer.parseInt(row[5]);
				frames++;
			}
		}
		frameWidth = frameW[0];
		frameHeight = frameH[0];
		setCount(0);
	}

	/** Like load, plus the named animations of {@code ani} for the players made from this sheet. */
	public final void loadAnimated(String png, String dat, String ani) {
		load(png, dat);
		Vector rows = readTable(ani);
		int n = rows.size();
		animNames = new String[n];
		animFirst = new int[n];
		animLengths = new int[n];
		int animEnd = 0;
		for (int i = 0; i < n; i++) {
			String[] row = (String[]) rows.elementAt(i);
			animNames[i] = row[0];
			animFirst[i] = Integer.parseInt(row[1]);
			animLengths[i] = Integer.parseInt(row[2]);
			animEnd = Math.max(animEnd, animFirst[i] + animLengths[i]);
		}
		setCount(animEnd);
	}

	private void setCount(int animEnd) {
		count = animEnd + 1;
		currentFrame = count;
		baseFrame = count;
	}

	public final int getFrameWidth(int f) {
		return frameW[f];
	}

	public final int getFrameHeight(int f) {
		return frameH[f];
	}

	/** Draws frame f at (x, y); {@code flip} is always false in the callers and is not used. */
	public final void drawFrame(GraphicsWrapper g, int f, int x, int y, boolean flip) {
		sheet.drawRegion(g, x - frameOffsetX[f], y - frameOffsetY[f], frameX[f], frameY[f], frameW[f], frameH[f]);
	}

	/** Draws the top-left w x h of frame f (the cut edge tiles of a tiled fill). */
	public final void drawFrameRegion(GraphicsWrapper g, int f, int x, int y, int w, int h, boolean flip) {
		sheet.drawRegion(g, x - frameOffsetX[f], y - frameOffsetY[f], frameX[f], frameY[f], Math.min(w, frameW[f]), Math.min(h, frameH[f]));
	}

	/**
	 * Screen x of path point {@code point} with the background drawn at x {@code scroll}. Point
	 * indexes count back from baseFrame: baseFrame - 1 is the path's end, baseFrame - 2 the point
	 * before it, and so on; an index past either end gives that end. {@code flag} is not used.
	 */
	public final int screenX(int scroll, int point, boolean flag) {
		return scroll + pathX[pathIndex(point)];
	}

	/** Screen y of the same point, with the background drawn at y {@code scroll}. */
	public final int screenY(int scroll, int point) {
		return scroll + pathY[pathIndex(point)];
	}

	private int pathIndex(int point) {
		int i = pathX.length - baseFrame + point;
		return Math.max(0, Math.min(i, pathX.length - 1));
	}

	// ---- R2 animation player ----

	/** Starts the named animation at its first frame; null (or an unknown name) shows nothing. */
	public final void setAnimation(String name) {
		baseValue = 0;
		animLength = 0;
		currentFrame = -1;
		finished = true;
		if (name == null || animNames == null) {
			return;
		}
		for (int i = 0; i < animNames.length; i++) {
			if (animNames[i].equals(name)) {
				baseValue = animFirst[i];
				animLength = animLengths[i];
				currentFrame = baseValue;
				finished = false;
				return;
			}
		}
	}

	/** Jumps to frame f; baseValue + getAnimationLength() or later is the finished end state. */
	public final void setFrame(int f) {
		if (animLength == 0) {
			return;
		}
		if (f >= baseValue + animLength) {
			currentFrame = baseValue + animLength - 1;
			finished = true;
		} else {
			currentFrame = f;
			finished = false;
		}
	}

	public final int getAnimationLength() {
		return animLength;
	}

	/** One tick; at the end the animation starts over when {@code loop}, else it holds its last frame. */
	public final void animate(boolean loop) {
		if (animLength == 0 || finished && !loop) {
			return;
		}
		currentFrame++;
		if (currentFrame >= baseValue + animLength) {
			if (loop) {
				currentFrame = baseValue;
			} else {
				currentFrame = baseValue + animLength - 1;
				finished = true;
			}
		}
	}

	/** True once the animation has finished (or there is none), so the finished frame may show. */
	public final boolean isFinished() {
		return finished;
	}

	/** Draws the current frame at (x, y). */
	public final void drawAt(GraphicsWrapper g, int x, int y) {
		if (currentFrame >= 0) {
			drawFrame(g, currentFrame, x, y, false);
		}
	}

	// ---- R4 arena ----

	/**
	 * Sets x, width, right and startX from the background's width: a narrower background is
	 * centred, a wider one is cut to 176 around its middle. The caller sets y, count and index.
	 */
	public final void layout(GameScreen s) {
		int backgroundWidth = s.getPanelFrameWidth();
		if (backgroundWidth < 176) {
			width = backgroundWidth;
			x = 176 - backgroundWidth >> 1;
			startX = 0;
		} else {
			width = 176;
			x = 0;
			startX = backgroundWidth - 176 >> 1;
		}
		right = x + width;
	}

	public final int centerX() {
		return x + (width >> 1);
	}

	// ---- R5 level set ----

	/**
	 * Reads the level table {@code /levels.txt}: plain text, one level a line in play order,
	 * '#' lines are comments. Each line holds ten fields separated by spaces:
	 * <pre>
	 * stage bg time speed versus items goal text colours chains
	 * </pre>
	 * stage = pyramid stage (0-based; a stage's levels are consecutive), bg = background number
	 * ({@code /bg<bg>.png}), time = time limit in ms (above 0 makes the level timed), speed = game
	 * speed in 16.16 (used when time is 0), versus = 1 for a versus (number-input) level, items =
	 * the allowed power-ups as the digits 1-5 or "-" for none, goal = id of the extra the level
	 * unlocks (0 none; also the bonus popup id), text = intro text index (text 135 + text),
	 * colours = number of item colours, chains = number of chains that roll in.
	 * The first level becomes current.
	 */
	public final void loadLevelData() {
		Vector rows = readTable("/levels.txt");
		records = new Sprite[rows.size()];
		for (int i = 0; i < records.length; i++) {
			String[] row = (String[]) rows.elementAt(i);
			Sprite r = new Sprite();
			r.index = Integer.parseInt(row[0]);
			r.y = Integer.parseInt(row[1]);
			r.x = Integer.parseInt(row[2]);
			r.baseValue = Integer.parseInt(row[3]);
			r.versus = Integer.parseInt(row[4]) != 0;
			for (int k = 0; k < row[5].length(); k++) {
				char c = row[5].charAt(k);
				if (c >= '0' && c <= '9') {
					r.items |= 1 << (c - '0');
				}
			}
			r.goalId = Integer.parseInt(row[6]);
			r.width = r.goalId;
			r.textIndex = Integer.parseInt(row[7]);
			r.colorCount = Integer.parseInt(row[8]);
			r.startX = Integer.parseInt(row[9]);
			records[i] = r;
		}
		getLevel(0);
	}

	/** Makes level i current and returns its record. */
	public final Sprite getLevel(int i) {
		index = i;
		counter = i;
		selectedIndex = i;
		current = records[i];
		return current;
	}

	/** Number of pyramid stages reached with {@code unlocked} levels passed: finished stages + 1. */
	public final int getStageCount(int unlocked) {
		int stages = 1;
		for (int i = 0; i < records.length && i < unlocked; i++) {
			if (i == records.length - 1 || records[i + 1].index != records[i].index) {
				stages++;
			}
		}
		return stages;
	}

	/** Finished stages once the current level is passed. */
	public final int getStage() {
		return getStageCount(index + 1) - 1;
	}

	/** Level i is the last of its stage: winning it adds a pyramid stage (GameScreen.markAdvanced). */
	public final boolean isLastOfStage(int i) {
		return i >= 0 && i < records.length && (i == records.length - 1 || records[i + 1].index != records[i].index);
	}

	/** Label of level i: stage and place in the stage, one-based ("2-3"). */
	public final char[] getLabel(int i) {
		int first = i;
		while (first > 0 && records[first - 1].index == records[i].index) {
			first--;
		}
		return new StringBuffer().append(records[i].index + 1).append('-').append(i - first + 1).toString().toCharArray();
	}

	// ---- R5b level record ----

	/** The level has a time limit (x) and runs at speed 1.0. */
	public final boolean isTimed() {
		return x > 0;
	}

	/** The level uses the number input and bottom overlay instead of the markers. */
	public final boolean isVersus() {
		return versus;
	}

	/** Power-up {@code item} (1-5) is allowed. */
	public final boolean isItemEnabled(int item) {
		return (items & 1 << item) != 0;
	}

	public final boolean hasGoal() {
		return goalId > 0;
	}

	// ---- R6 number input ----

	public final void initNumberInput() {
		width = -1;
		active = false;
		ticks = 0;
	}

	/** One frame of the round's opening (phase 1). */
	public final void updateNumberInput() {
		ticks++;
	}

	/** True once the opening has run; digits are then taken for the new round. */
	public final boolean isNumberEntered() {
		if (ticks < INTRO_TICKS) {
			return false;
		}
		ticks = 0;
		width = -1;
		active = true;
		return true;
	}

	/** The round was started early: no number this round. */
	public final void cancelNumberInput() {
		ticks = 0;
		width = -1;
		active = false;
	}

	/** A strip along the arena's bottom, filled to the entered digit. */
	public final void drawOverlay(GraphicsWrapper g) {
		Sprite arena = screen.arenaSprite;
		int top = arena.y + arena.count - 6;
		g.setColor(0x202060);
		g.fillRect(arena.x, top, arena.width, 6);
		if (width >= 0) {
			g.setColor(0x8080FF);
			g.fillRect(arena.x, top, arena.width * (width + 1) / 10, 6);
		}
	}

	/** One group per item type of the play field. */
	public final int getGroupCount() {
		int n = screen.backgroundEffect.types.length;
		if (groups == null || groups.length != n) {
			groups = new Sprite[n];
			for (int i = 0; i < n; i++) {
				groups[i] = new Sprite();
			}
		}
		return n;
	}

	public final int getGroupIndex(int slot) {
		return slot;
	}

	/** Number input locks no item type. */
	public final boolean isUnlocked(int slot) {
		return true;
	}

	/** A group is never complete in number input. */
	public final boolean isComplete() {
		return false;
	}

	// ---- R7 marker ----

	public final void initMarker() {
		count = 0;
	}

	public final void resetMarker() {
		count = 0;
	}

	/**
	 * Starts a run from path point {@code position} of the background to the path's end. The other
	 * arguments (direction, offsets, style, start slot, actor index) belong to the play field.
	 */
	public final void init(int kind, int position, int offset, int direction, int a, int b, int c, int style, int startPosition, int actor) {
		end = screen.backgroundSprite.pathX.length - 1;
		start = Math.max(0, Math.min(position, end));
		progress = 0;
		count = Math.max(end - start, 0);
	}

	/** Moves the marker by {@code delta} of a frame (65536 = one frame). */
	public final void advance(int delta) {
		progress += (int) ((long) delta * MARKER_SPEED >> 16);
	}

	/** Counts the points left; 0 ends the run. */
	public final void updateMarker() {
		if (count > 0) {
			count = Math.max(end - start - (progress >> 16), 0);
		}
	}

	/** A running marker is drawn on layer 1 as a square on its path point; {@code all} is not used. */
	public final void drawLayer(GraphicsWrapper g, int layer, boolean all) {
		if (count <= 0 || layer != 1) {
			return;
		}
		Sprite background = screen.backgroundSprite;
		int p = Math.min(start + (progress >> 16), end);
		g.setColor(0xFFFFFF);
		g.fillRect(background.pathX[p] + screen.getPanelLeft() - 3, background.pathY[p] + screen.getPanelTop() - 3, 6, 6);
	}

	// ---- R8 special object ----

	public final void prepare() {
		ticks = 0;
	}

	public final void reset() {
		ticks = 0;
	}

	/** Shows the object for a while (it blinks on the path's end). */
	public final void trigger() {
		ticks = HINT_TICKS;
	}

	public final void update() {
		if (ticks > 0) {
			ticks--;
		}
	}

	public final void draw(GraphicsWrapper g) {
		Sprite background = screen.backgroundSprite;
		if ((ticks & 2) == 0 || background.pathX.length == 0) {
			return;
		}
		int p = background.pathX.length - 1;
		g.setColor(0xFFFF00);
		g.fillRect(background.pathX[p] + screen.getPanelLeft() - 5, background.pathY[p] + screen.getPanelTop() - 5, 10, 10);
	}

	// ---- R10 score table ----

	/**
	 * Reads a downloaded score table: int count, then count times (UTF name, int score), then int
	 * rank (0 = not ranked). Returns the count, or -1 when the stream fails.
	 */
	public final int load(DataInputStream in) {
		try {
			int n = in.readInt();
			names = new String[n];
			scores = new int[n];
			for (int i = 0; i < n; i++) {
				names[i] = in.readUTF();
				scores[i] = in.readInt();
			}
			rank = in.readInt();
			entryCount = n;
			return n;
		} catch (IOException e) {
			return -1;
		}
	}

	/** The non-comment lines of a text resource (ASCII), each split at spaces and tabs. */
	private static Vector readTable(String name) {
		byte[] data = GraphicsWrapper.readResource(name);
		Vector rows = new Vector();
		Vector tokens = new Vector();
		StringBuffer token = new StringBuffer();
		boolean comment = false;
		for (int i = 0; i <= data.length; i++) {
			char c = i < data.length ? (char) (data[i] & 0xFF) : '\n';
			if (c == '\n' || c == '\r' || c == ' ' || c == '\t') {
				if (token.length() > 0) {
					tokens.addElement(token.toString());
					token.setLength(0);
				}
				if (c == '\n') {
					if (!tokens.isEmpty()) {
						String[] row = new String[tokens.size()];
						tokens.copyInto(row);
						rows.addElement(row);
						tokens.removeAllElements();
					}
					comment = false;
				}
			} else if (c == '#' && tokens.isEmpty() && token.length() == 0) {
				comment = true;
			} else if (!comment) {
				token.append(c);
			}
		}
		return rows;
	}
}
