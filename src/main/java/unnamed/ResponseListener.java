package unnamed;

/**
 * Called on the RequestQueue worker thread. id0 is the request id counted up at enqueue time.
 */
public interface ResponseListener {
	void onLoadFailed(int id0);
	void onRouteFailed(int id0);
	void onStatusLoaded(int id0, int gameId);
	void onStatusFailed(int id0);
	void onRecommendFailed(int id0);
	void onNickname(String nickName);
	void onNicknameLoaded(int id0, String nickName);
	void onRouteLoaded(int id0, int result, String resource);
	void onFixedLoaded(int id0, int result, String encoding);
	void onLoadSucceeded(int id0, Sprite sprite, String resourceName, int encoding);
	void onRecommendLoaded(int id0, String[] gameNames);
	void onNamedLoaded(int id0, String resourceName, String resourceFile);
	void onNamedFailed(int id0, String str, int code);
	void onNicknameFailed(int id0, int nickId);
}
