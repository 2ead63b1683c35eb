/*
 * Set of results RequestQueue reports, each tied to the id returned or counted at enqueue. Most
 * kinds pair a success method with a failure method, but fixed-score results have only a success
 * method. onNickname carries no id because it comes as a side effect of other requests.
 */
package unnamed;

/**
 * Called on the RequestQueue worker thread. requestId is the request id counted up at enqueue time.
 */
public interface ResponseListener {
	void onLoadFailed(int requestId);
	void onRouteFailed(int requestId);
	void onStatusLoaded(int requestId, int rating);
	void onStatusFailed(int requestId);
	void onRecommendFailed(int requestId);
	void onNickname(String nickName);
	void onNicknameLoaded(int requestId, String nickName);
	void onRouteLoaded(int requestId, int code, String message);
	void onFixedLoaded(int requestId, int code, String message);
	void onLoadSucceeded(int requestId, Sprite scoreTable, String board, int mode);
	void onRecommendLoaded(int requestId, String[] gameNames);
	void onNamedLoaded(int requestId, String name, String message);
	void onNamedFailed(int requestId, String message, int code);
	void onNicknameFailed(int requestId, int code);
}
