/*
 * Small screen helpers: one reduces a watch URL to its video ID, and one shows an exception as a
 * toast from any thread.
 */
package net.zaldatec.new_video_alarm.ui;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 画面共通の小物
 */
public final class Utils {

    private Utils() {
    }

    /**
     * YouTube の視聴 URL（https://www.youtube.com/watch?v=ID）から動画 ID を取り出す。それ以外はそのまま返す
     */
    public static String extractVideoId(String url) {
        if (TextUtils.isEmpty(url)) return url;
        Uri uri = Uri.parse(url);
        // Anything that is not hierarchical, not on a host ending in youtube.com, or not on path
        // exactly /watch comes back unchanged. For example, a /watch URL with v=abc yields abc,
        // while a missing or empty v returns the input.
        if (!uri.isHierarchical() || uri.getHost() == null || !uri.getHost().endsWith("youtube.com")
                || !"/watch".equals(uri.getPath())) return url;
        String id = uri.getQueryParameter("v");
        return TextUtils.isEmpty(id) ? url : id;
    }

    /**
     * 例外を UI スレッドで Toast 表示する（resId の文言、0 なら例外そのもの。message があれば後ろに付ける）
     */
    public static void showException(final Activity activity, Exception e, String message, int resId) {
        String text = resId != 0 ? activity.getString(resId) : String.valueOf(e);
        if (!TextUtils.isEmpty(message) && !text.contains(message)) text += "\n" + message;
        final String toast = text;
        // runOnUiThread lets background tasks call this directly; the application context keeps
        // the toast independent of the activity.
        activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), toast, Toast.LENGTH_LONG).show());
    }
}
