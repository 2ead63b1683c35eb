/*
 * Callers on any thread append a request to four parallel Vectors under the object lock and call
 * notify. The single worker thread started by the constructor waits for work and takes requests in
 * FIFO order. It handles each one outside the lock, so enqueuing never waits for a network call.
 * Arguments are packed into '|'-joined strings that run() splits again for each kind. Once stop()
 * sets the flag, the thread exits at its next check and callbacks are skipped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

// Background worker that processes queued requests and reports results to their listeners.
public final class RequestQueue implements Runnable {
    /**
     * Read by the worker without the lock, so it is volatile. Once true, no further callbacks are
     * made.
     */
    private volatile boolean stopped;

	/**
	 * run() compares kinds with ==, so a queued kind must be one of these exact instances.
	 */
	private static final Integer KIND_LOAD = new Integer(-1);
	private static final Integer KIND_NICKNAME = new Integer(-2);
	private static final Integer KIND_STATUS = new Integer(-4);
	private static final Integer KIND_RECOMMEND = new Integer(-5);
	private static final Integer KIND_NAMED = new Integer(-6);
	private static final Integer KIND_ROUTE = new Integer(-7);
	private static final Integer KIND_FIXED = new Integer(-8);

	/**
	 * Static, so it is shared by all queues. It becomes true after onNickname or onNicknameLoaded
	 * has delivered a nickname, and after that loadNickname makes no further fetch.
	 */
	private static boolean nicknameSent;

	/**
	 * The argument is null because this kind needs none. No id is returned, so the caller can only
	 * tell callbacks apart by kind.
	 */
	public final synchronized void enqueueRecommend(ResponseListener responseListener) {
		kinds.addElement(KIND_RECOMMEND);
		listeners.addElement(responseListener);
		arguments.addElement(null);
		requestIds.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * Index i in all four Vectors describes one request. Appends and removals of the head both
	 * happen under the lock, which keeps the four lengths equal.
	 */
	private Vector kinds = new Vector();
	private Vector listeners = new Vector();
	private Vector arguments = new Vector();
	private Vector requestIds = new Vector();
	/**
	 * Runs on the worker before most kinds. A fetch that fails, or one made after stop, leaves the
	 * flag false, so the next request tries again.
	 */
	private void loadNickname(ResponseListener responseListener) {
		if (!nicknameSent) {
			StringBuffer dstBuf = new StringBuffer();
			int code = BackgroundEffect.fetchValue("nickname", dstBuf);
			if (!stopped && code > 0) {
				responseListener.onNickname(dstBuf.toString());
				nicknameSent = true;
			}
		}
	}

	/**
	 * Stores the rating, and "|extra" after it when extra is given, which run() hands on
	 * as the extra.
	 */
	public final synchronized void enqueueStatus(int rating, String extra, ResponseListener listener) {
		kinds.addElement(KIND_STATUS);
		listeners.addElement(listener);
		// Example: rating 4 with extra "x" is stored as "4|x". run() splits at the first '|', so
		// extra may itself contain '|'.
		arguments.addElement(extra != null ? rating + "|" + extra : Integer.toString(rating));
		requestIds.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * Returns the id passed as requestId to the callbacks. If board contains '|', run() reads the text
	 * after it as the extra.
	 */
	public final synchronized int enqueueFixed(int score, String board, ResponseListener listener) {
		kinds.addElement(KIND_FIXED);
		listeners.addElement(listener);
		arguments.addElement(String.valueOf(score) + ("|") + board);
		requestIds.addElement(new Integer(++requestCounter));
		notify();
		// This is the value the counter reached with this request's increment.
		return requestCounter;
	}

	/**
	 * Stores "score|board", and "|extra" after it when one is given. A '|' inside board would
	 * be split off as extra in run().
	 */
	public final synchronized int enqueueRoute(int score, String board, String extra, ResponseListener responseListener) {
		kinds.addElement(KIND_ROUTE);
		listeners.addElement(responseListener);
		// Example: score 50, board "B", extra "e" gives "50|B|e". A null extra gives "50|B".
		arguments.addElement(String.valueOf(score) + ("|") + board + (extra != null ? "|" + extra : ""));
		requestIds.addElement(new Integer(++requestCounter));
		notify();
		return requestCounter;
	}

	/**
	 * run() splits at the last '|'. A name containing '|' with a null password is therefore
	 * split as if a password had been given.
	 */
	public final synchronized void enqueueNamed(String name, String password, ResponseListener responseListener) {
		kinds.addElement(KIND_NAMED);
		listeners.addElement(responseListener);
		if (password != null) {
			name = name + "|" + password;
		}
		arguments.addElement(name);
		requestIds.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * run() splits at the first '|', so board must not contain one. Example: "ADVANCED" with
	 * mode 0 is stored as "ADVANCED|0".
	 */
	public final synchronized void enqueueLoad(String board, int mode, ResponseListener listener) {
		kinds.addElement(KIND_LOAD);
		listeners.addElement(listener);
		arguments.addElement(board + "|" + String.valueOf(mode));
		requestIds.addElement(new Integer(++requestCounter));
		notify();
	}

	public final synchronized void enqueueNickname(ResponseListener listener) {
		kinds.addElement(KIND_NICKNAME);
		listeners.addElement(listener);
		arguments.addElement(null);
		requestIds.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * Pre-incremented, so the first id is 1. It is never reset.
	 */
	private static int requestCounter = 0;

	/**
	 * Loops until stopped. The head is taken inside the synchronized block, and the
	 * BackgroundEffect calls and callbacks run outside it.
	 */
	public final void run() {
		while (true) {
			if (stopped) { return; }
			Integer kind;
			ResponseListener listener;
			String arg;
			int reqId;
			synchronized (this) {
				// Runs once. The inner loop waits while the queue is empty and checks stopped
				// before and after wait(), so the notify from stop() ends the thread. An interrupt
				// just loops again.
				do {
					while (true) {
						if (kinds.size() != 0)
							break;
						if (stopped) {
							return;
						}
						try {
							wait();
						} catch (InterruptedException e) {}
						if (stopped) {
							return;
						}
					}
					// Removes index 0 from every Vector, which gives FIFO order.
					kind = (Integer) kinds.elementAt(0);
					listener = (ResponseListener) listeners.elementAt(0);
					arg = (String) arguments.elementAt(0);
					reqId = ((Integer) requestIds.elementAt(0)).intValue();
					kinds.removeElementAt(0);
					listeners.removeElementAt(0);
					arguments.removeElementAt(0);
					requestIds.removeElementAt(0);
				} while (false);
			}
			if (kind == KIND_LOAD) {
				loadNickname(listener);
				// Example: "ADVANCED|0" gives board "ADVANCED" and mode 0.
				int delimIdx = arg.indexOf("|");
				String board = arg.substring(0, delimIdx);
				int mode = Integer.parseInt(arg.substring(delimIdx + 1));
				DataInputStream dis = BackgroundEffect.fetchScores(mode, 10, board);
				Sprite sprite = null;
				if (dis != null) {
					sprite = new Sprite(false, false);
					// continue skips the failure callback. A null stream or a negative load()
					// result falls through to onLoadFailed.
					if (sprite.load(dis) > -1 && !stopped) {
						listener.onLoadSucceeded(reqId, sprite, board, mode);
						continue;
					}
				}
				if (!stopped) {
					listener.onLoadFailed(reqId);
				}
			} else if (kind == KIND_NICKNAME) {
				// This kind skips loadNickname and fetches directly. A code of 0 or less is passed
				// on to onNicknameFailed.
				StringBuffer dstBuf = new StringBuffer();
				int code = BackgroundEffect.fetchValue("nickname", dstBuf);
				if (!stopped) {
					if (code > 0) {
						listener.onNicknameLoaded(reqId, dstBuf.toString());
						nicknameSent = true;
					} else {
						listener.onNicknameFailed(reqId, code);
					}
				}
			} else if (kind == KIND_ROUTE) {
				loadNickname(listener);
				StringBuffer dstBuf = new StringBuffer();
				// Example: for "50|B|e", delim is 2 and secondDelim is 4, giving score 50, board
				// "B" and extra "e". Text after the second '|' stays whole, including any further
				// '|'.
				int delim = arg.indexOf("|");
				int secondDelim = arg.indexOf("|", delim + 1);
				int score = Integer.parseInt(arg.substring(0, delim));
				String board, extra;
				if (secondDelim != -1) {
					board = arg.substring(delim + 1, secondDelim);
					extra = arg.substring(secondDelim + 1);
				} else {
					board = arg.substring(delim + 1);
					extra = null;
				}
				int code = BackgroundEffect.submitScore(score, board, extra, dstBuf);
				if (!stopped) {
					// A code of 0 counts as success here, while the status, named and nickname
					// kinds need a code above 0.
					if (code >= 0) {
						listener.onRouteLoaded(reqId, code, dstBuf.toString());
					} else {
						listener.onRouteFailed(reqId);
					}
				}
			} else if (kind == KIND_RECOMMEND) {
				loadNickname(listener);
				String[] recommendedGames = null;

				Connection conn = null;
				HttpConnection hc = null;
				DataOutputStream dos = null;
				DataInputStream dis = null;

				try {
					hc = BackgroundEffect.openConnection();
					conn = hc;
					dos = BackgroundEffect.openOutput(hc, 1);
					// The reply is an int code and, when that code is above 0, a count followed by
					// that many UTF strings. A code of 0 or less, or any exception, leaves the
					// array null and leads to onRecommendFailed.
					dos.writeUTF("M7RecommendGame");
					dis = BackgroundEffect.openInput(hc);
					int code = dis.readInt();

					if (code > 0) {
						int gameCount = dis.readInt();
						recommendedGames = new String[gameCount];
						for (int i = 0; i < gameCount; i++) {
							recommendedGames[i] = dis.readUTF();
						}
					}
				} catch (Exception e) {
					recommendedGames = null;
				} finally {
					// Each close has its own try, so a failure closing one resource does not skip
					// the others.
					try {
						if (dos != null) { dos.close(); }
					} catch (IOException e) {}

					try {
						if (dis != null) { dis.close(); }
					} catch (IOException e) {}

					try {
						if (conn != null) { conn.close(); }
					} catch (IOException e) {}
				}

				if (!stopped) {
					if (recommendedGames != null) {
						listener.onRecommendLoaded(reqId, recommendedGames);
					} else {
						listener.onRecommendFailed(reqId);
					}
				}
			} else if (kind == KIND_NAMED) {
				// Without a '|' the whole argument is the name and password stays null.
				String password = null;
				// Example: "a|b|pw" gives the name "a|b" and the password "pw".
				int delimIdx = arg.lastIndexOf('|');
				if (delimIdx >= 0) {
					password = arg.substring(delimIdx + 1);
					arg = arg.substring(0, delimIdx);
				}
				StringBuffer dstBuf = new StringBuffer();
				int code = BackgroundEffect.registerAccount(arg, password, dstBuf);
				if (!stopped) {
					String value = dstBuf.toString();
					if (code > 0) {
						listener.onNamedLoaded(reqId, arg, value);
					} else {
						// The failure callback still receives whatever registerAccount wrote into the
						// buffer.
						listener.onNamedFailed(reqId, value, code);
					}
				}
			} else if (kind == KIND_STATUS) {
				loadNickname(listener);
				String extra = null;
				int rating;
				// Example: "4|x" gives rating 4 and extra "x". "4" gives extra null.
				int delim = arg.indexOf("|");
				if (delim != -1) {
					rating = Integer.parseInt(arg.substring(0, delim));
					extra = arg.substring(delim + 1);
				} else {
					rating = Integer.parseInt(arg);
				}
				int code = BackgroundEffect.rateGame(rating, extra);
				if (!stopped) {
					if (code > 0) {
						listener.onStatusLoaded(reqId, rating);
					} else {
						listener.onStatusFailed(reqId);
					}
				}
			} else if (kind == KIND_FIXED) {
				loadNickname(listener);
				StringBuffer dstBuf = new StringBuffer();
				String extra = null;
				int delim = arg.indexOf("|");
				int secondDelim = arg.indexOf("|", delim + 1);
				// Parsed the same way as KIND_ROUTE.
				int score = Integer.parseInt(arg.substring(0, delim));
				String board = null;
				if (secondDelim != -1) {
					board = arg.substring(delim + 1, secondDelim);
					extra = arg.substring(secondDelim + 1);
				} else {
					board = arg.substring(delim + 1);
				}
				// Uses submitScore. A negative code produces no callback at all.
				int code = BackgroundEffect.submitScore(score, board, extra, dstBuf);
				if (!stopped && code >= 0) {
					listener.onFixedLoaded(reqId, code, dstBuf.toString());
				}
			}
		}
	}

	/**
	 * Field initializers run before this body, so the Vectors already exist when the thread
	 * starts.
	 */
	public RequestQueue() {
        stopped = false;
		new Thread(this).start();
	}

	/**
	 * The notify is sent under the lock so a waiting worker wakes and returns. A request already
	 * in progress finishes its call without a callback, and queued requests are never handled.
	 */
	public final void stop() {
        stopped = true;
        synchronized(this) { notify(); }
	}
}
