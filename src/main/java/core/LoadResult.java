/*
 * Carries the outcome of background work: data on success, or failed set with a message. A success
 * may also be given a message afterwards.
 */
package core;

/**
 * バックグラウンド処理の結果
 */
public class LoadResult {
    public boolean failed;
    public String message;
    public Object data;

    public static LoadResult success(Object data) {
        LoadResult result = new LoadResult();
        result.data = data;
        return result;
    }

    public static LoadResult failure(String message) {
        LoadResult result = new LoadResult();
        result.failed = true;
        result.message = message;
        return result;
    }
}
