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
     * Volatile so the worker sees stop() without taking the lock. It is checked before every
     * callback, so results of a stopped queue are dropped, not reported.
     */
    private volatile boolean stopped;

	/**
	 * run() compares kinds with ==, so a request must carry these exact shared instances. An equal
	 * but separately created Integer would match no branch.
	 */
	private static final Integer KIND_LOAD = new Integer(-1);
	private static final Integer KIND_NICKNAME = new Integer(-2);
	private static final Integer KIND_STATUS = new Integer(-4);
	private static final Integer KIND_RECOMMEND = new Integer(-5);
	private static final Integer KIND_NAMED = new Integer(-6);
	private static final Integer KIND_ROUTE = new Integer(-7);
	private static final Integer KIND_FIXED = new Integer(-8);

	/**
	 * Static: once any queue delivers a nickname, loadNickname skips the fetch in every queue.
	 */
	private static boolean nicknameSent;

	public final synchronized void enqueueRecommend(ResponseListener responseListener) {
		kinds.addElement(KIND_RECOMMEND);
		listeners.addElement(responseListener);
		arguments.addElement(null);
		requestIds.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * Parallel queues. Each enqueue appends one element to all four and run() removes index 0 from
	 * all four, so they must stay the same length or requests pair with the wrong listener.
	 */
	private Vector kinds = new Vector();
	private Vector listeners = new Vector();
	private Vector arguments = new Vector();
	private Vector requestIds = new Vector();
	/**
	 * Retries on every request until a fetch returns a positive code. The nickname goes to
	 * whichever listener the current request carries.
	 */
	private void loadNickname(ResponseListener responseListener) {
		if (!nicknameSent) {
			StringBuffer dstBuf = new StringBuffer();
			int errorCode = BackgroundEffect.fetchValue("nickname", dstBuf);
			if (!stopped && errorCode > 0) {
				responseListener.onNickname(dstBuf.toString());
				nicknameSent = true;
			}
		}
	}

	/**
	 * Stores the gameId, and "|resource" after it when a resource is given, which run() hands on
	 * as the flagType.
	 */
	public final synchronized void enqueueStatus(int gameId, String resource, ResponseListener listener) {
		kinds.addElement(KIND_STATUS);
		listeners.addElement(listener);
		arguments.addElement(resource != null ? gameId + "|" + resource : Integer.toString(gameId));
		requestIds.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * Returns the id passed as id0 to the callbacks. If fixedId contains '|', run() reads the text
	 * after it as the ensign.
	 */
	public final synchronized int enqueueFixed(int gameId, String fixedId, ResponseListener listener) {
		kinds.addElement(KIND_FIXED);
		listeners.addElement(listener);
		arguments.addElement(String.valueOf(gameId) + ("|") + fixedId);
		requestIds.addElement(new Integer(++requestCounter));
		notify();
		return requestCounter;
	}

	/**
	 * Stores "gameId|prefix", and "|flagType" after it when one is given. A '|' inside prefix would
	 * be split off as a flagType in run().
	 */
	public final synchronized int enqueueRoute(int gameId, String prefix, String flagType, ResponseListener responseListener) {
		kinds.addElement(KIND_ROUTE);
		listeners.addElement(responseListener);
		arguments.addElement(String.valueOf(gameId) + ("|") + prefix + (flagType != null ? "|" + flagType : ""));
		requestIds.addElement(new Integer(++requestCounter));
		notify();
		return requestCounter;
	}

	/**
	 * run() splits at the last '|'. A resourceName containing '|' with a null ensign is therefore
	 * split as if an ensign had been given.
	 */
	public final synchronized void enqueueNamed(String resourceName, String ensign, ResponseListener responseListener) {
		kinds.addElement(KIND_NAMED);
		listeners.addElement(responseListener);
		if (ensign != null) {
			resourceName = resourceName + "|" + ensign;
		}
		arguments.addElement(resourceName);
		requestIds.addElement(new Integer(++requestCounter));
		notify();
	}

	/**
	 * run() splits at the first '|', so resourceName must not contain one. Example: "a.png" with
	 * encoding 3 is stored as "a.png|3".
	 */
	public final synchronized void enqueueLoad(String resourceName, int encoding, ResponseListener listener) {
		kinds.addElement(KIND_LOAD);
		listeners.addElement(listener);
		arguments.addElement(resourceName + "|" + String.valueOf(encoding));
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
	 * Starts at 0, so the first request id is 1.
	 */
	private static int requestCounter = 0;

	public final void run() {
		while (true) {
			if (stopped) { return; }
			Integer kind;
			ResponseListener listener;
			String arg;
			int reqId;
			// Only dequeuing holds the lock. Fetches and network I/O run outside it, so enqueue
			// calls never wait on them.
			synchronized (this) {
				do {
					// Loops until a request is queued, so a wakeup with an empty queue waits
					// again.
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
				int delimIdx = arg.indexOf("|");
				String resourceName = arg.substring(0, delimIdx);
				int encoding = Integer.parseInt(arg.substring(delimIdx + 1));
				DataInputStream dis = BackgroundEffect.openResource(encoding, 10, resourceName);
				Sprite sprite = null;
				if (dis != null) {
					sprite = new Sprite(false, false);
					// load() returning above -1 counts as success. The continue skips the failure
					// callback.
					if (sprite.load(dis) > -1 && !stopped) {
						listener.onLoadSucceeded(reqId, sprite, resourceName, encoding);
						continue;
					}
				}
				// A missing stream and a failed load both report onLoadFailed.
				if (!stopped) {
					listener.onLoadFailed(reqId);
				}
			} else if (kind == KIND_NICKNAME) {
				StringBuffer dstBuf = new StringBuffer();
				int errorCode = BackgroundEffect.fetchValue("nickname", dstBuf);
				// Always fetches, even after a nickname was delivered. Success also stops later
				// loadNickname fetches.
				if (!stopped) {
					if (errorCode > 0) {
						listener.onNicknameLoaded(reqId, dstBuf.toString());
						nicknameSent = true;
					} else {
						listener.onNicknameFailed(reqId, errorCode);
					}
				}
			} else if (kind == KIND_ROUTE) {
				loadNickname(listener);
				StringBuffer dstBuf = new StringBuffer();
				int delim = arg.indexOf("|");
				int spaceIdx = arg.indexOf("|", delim + 1);
				int gameId = Integer.parseInt(arg.substring(0, delim));
				String prefix, flagType;
				if (spaceIdx != -1) {
					prefix = arg.substring(delim + 1, spaceIdx);
					flagType = arg.substring(spaceIdx + 1);
				} else {
					prefix = arg.substring(delim + 1);
					flagType = null;
				}
				int errorCode = BackgroundEffect.fetchRoute(gameId, prefix, flagType, dstBuf);
				if (!stopped) {
					// Zero counts as success here. Status and named requests need a code above
					// zero.
					if (errorCode >= 0) {
						listener.onRouteLoaded(reqId, errorCode, dstBuf.toString());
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
					// conn aliases hc so the finally block can close it.
					conn = hc;
					dos = BackgroundEffect.openOutput(hc, 1);
					dos.writeUTF("M7RecommendGame");
					dis = BackgroundEffect.openInput(hc);
					// The reply starts with a code; the count and names follow only when it is
					// positive. Example: 1, 2, "x", "y" gives a two-name array. A code of 0 or
					// less leaves the array null.
					int errorCode = dis.readInt();

					if (errorCode > 0) {
						int gameCount = dis.readInt();
						recommendedGames = new String[gameCount];
						for (int i = 0; i < gameCount; i++) {
							String gameName = dis.readUTF();
							recommendedGames[i] = gameName;
						}
					}
				} catch (Exception e) {
					// Any exception discards a partly read list, so the listener gets
					// onRecommendFailed.
					recommendedGames = null;
				} finally {
					// Each close has its own try, so one failing close does not skip the rest.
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
				// Without a '|' the whole argument is the name and lastArg stays null.
				String lastArg = null;
				int delimIdx = arg.lastIndexOf('|');
				if (delimIdx >= 0) {
					lastArg = arg.substring(delimIdx + 1);
					arg = arg.substring(0, delimIdx);
				}
				StringBuffer dstBuf = new StringBuffer();
				int result = BackgroundEffect.fetchNamed(arg, lastArg, dstBuf);
				if (!stopped) {
					String value = dstBuf.toString();
					if (result > 0) {
						listener.onNamedLoaded(reqId, arg, value);
					} else {
						// The failure callback still receives whatever fetchNamed wrote into the
						// buffer.
						listener.onNamedFailed(reqId, value, result);
					}
				}
			} else if (kind == KIND_STATUS) {
				loadNickname(listener);
				String flagType = null;
				int gameId;
				int delim = arg.indexOf("|");
				if (delim != -1) {
					gameId = Integer.parseInt(arg.substring(0, delim));
					flagType = arg.substring(delim + 1);
				} else {
					gameId = Integer.parseInt(arg);
				}
				int errorCode = BackgroundEffect.fetchStatus(gameId, flagType);
				if (!stopped) {
					if (errorCode > 0) {
						listener.onStatusLoaded(reqId, gameId);
					} else {
						listener.onStatusFailed(reqId);
					}
				}
			} else if (kind == KIND_FIXED) {
				loadNickname(listener);
				StringBuffer dstBuf = new StringBuffer();
				String ensign = null;
				int delim = arg.indexOf("|");
				int spaceIdx = arg.indexOf("|", delim + 1);
				int gameId = Integer.parseInt(arg.substring(0, delim));
				String fixedId = null;
				if (spaceIdx != -1) {
					fixedId = arg.substring(delim + 1, spaceIdx);
					ensign = arg.substring(spaceIdx + 1);
				} else {
					fixedId = arg.substring(delim + 1);
				}
				// Uses fetchRoute. A negative code produces no callback at all.
				int errorCode = BackgroundEffect.fetchRoute(gameId, fixedId, ensign, dstBuf);
				if (!stopped && errorCode >= 0) {
					listener.onFixedLoaded(reqId, errorCode, dstBuf.toString());
				}
			}
		}
	}

	public RequestQueue() {
        stopped = false;
		// The worker starts here and blocks in wait() until the first request.
		new Thread(this).start();
	}

	/**
	 * Wakes a waiting worker so it can return. Queued requests are never processed, and a request
	 * in progress finishes without a callback.
	 */
	public final void stop() {
        stopped = true;
        synchronized(this) { notify(); }
	}
}
