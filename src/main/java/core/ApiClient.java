/*
 * Wraps the app's default shared preferences and plain HTTP GET access to the YouTube Data API v3.
 * Settings getters read preferences or system settings with fallbacks. search and getVideo build
 * query URLs with the API key from AlarmUtils and send them through get and download. Every
 * request URL passes through serverUrl first, so a system property can send all traffic to another
 * server with the same path and query. getStreamUrl turns a stored source into a video ID and runs
 * a search only when the source is a URL.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import app.alarm.AlarmUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import model.VideoEntry;

import net.zaldatec.new_video_alarm.ui.VideoParser;

import net.zaldatec.new_video_alarm.R;

/**
 * 設定値と YouTube Data API へのアクセス
 */
public class ApiClient {
    public static final String TAG = "NewVideoAlarm";
    public final Context context;
    public final SharedPreferences prefs;

    public ApiClient(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /** アラーム音（未選択は端末のデフォルトのアラーム音、サイレントは ""） */
    public String getRingtoneUri() {
        // The default, the device's default alarm URI as a string, applies only when the key was
        // never stored.
        return prefs.getString("pick_alarm_ringtone", Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
    }

    public String getKeyword() {
        return prefs.getString("keywordDefault", context.getString(R.string.str_keyword_default));
    }

    /** 端末のタッチ操作バイブ設定 */
    public boolean isVibrationEnabled() {
        // A missing setting counts as enabled because the default is 1; any other stored value
        // means off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
    }

    public boolean isDebug() {
        // True only when the installed application carries the debuggable flag.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static final String API = "https://www.googleapis.com/youtube/v3/";
    /**
     * Indexed by the sort preference, so a stored value must be 0 to 3; 3 selects viewCount, and
     * anything outside that range throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] ORDERS = {"relevance", "date", "rating", "viewCount"};

    /**
     * 接続先 URL（システムプロパティ net.zaldatec.new_video_alarm.server があれば、パスはそのままでそのサーバーへ）
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("net.zaldatec.new_video_alarm.server");
        // An unset or empty property returns the URL unchanged.
        if (TextUtils.isEmpty(server)) return url;
        Uri uri = Uri.parse(url);
        // Trailing slashes are stripped from the server before the encoded path is appended, so a
        // server ending in two slashes is followed by exactly one slash before youtube/v3/search;
        // the query stays encoded, and no question mark is added when the URL has none.
        return server.replaceAll("/+$", "") + uri.getEncodedPath()
                + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
    }

    /** GET してレスポンスのバイト列を返す（200 以外は IOException） */
    public static byte[] download(String url) throws IOException {
        // The 15-second connect and read timeouts surface as IOException from the calls below.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            // Status 400 and above reads the error stream so the body can go into the exception
            // message; a null stream leaves the body empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                in.close();
            }
            // Only 200 counts as success, so other codes below 400, such as 204 or 304, also
            // throw, with the body decoded as UTF-8 in the message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + out.toString("UTF-8"));
            }
            return out.toByteArray();
        } finally {
            // Runs even when reading or the status check throws.
            connection.disconnect();
        }
    }

    public static String get(String url) throws IOException {
        // Decodes the whole response body as UTF-8.
        return new String(download(url), "UTF-8");
    }

    private String search(String type, String query, String channelId, String order, String pageToken) throws IOException {
        // Every search asks for snippet parts and up to 30 results of the given type, and looks
        // the key up again on each call.
        Uri.Builder builder = Uri.parse(API + "search").buildUpon()
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("type", type)
                .appendQueryParameter("maxResults", "30")
                .appendQueryParameter("key", AlarmUtils.getApiKey(context, "youtube"));
        // Null or empty optional arguments are left out of the query instead of being sent empty.
        if (!TextUtils.isEmpty(order)) builder.appendQueryParameter("order", order);
        if (!TextUtils.isEmpty(query)) builder.appendQueryParameter("q", query);
        if (!TextUtils.isEmpty(channelId)) builder.appendQueryParameter("channelId", channelId);
        if (!TextUtils.isEmpty(pageToken)) builder.appendQueryParameter("pageToken", pageToken);
        return get(builder.build().toString());
    }

    /** 動画検索（JSON） */
    public String searchVideo(String query, int sort, String pageToken) throws IOException {
        // sort indexes ORDERS, so 1 sends order=date.
        return search("video", query, null, ORDERS[sort], pageToken);
    }

    /** チャンネル検索（JSON）。並び順は設定 sort */
    public String searchChannelVideo(String query, String pageToken) throws IOException {
        // Searches with type channel; order comes from the sort preference and is relevance when
        // that preference is unset.
        return search("channel", query, null, ORDERS[prefs.getInt("sort", 0)], pageToken);
    }

    /** 動画の情報（見つからなければ null） */
    public VideoEntry getVideo(String videoId) throws Exception {
        List<VideoEntry> items = VideoParser.parseVideoResponse(get(Uri.parse(API + "videos").buildUpon()
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("id", videoId)
                .appendQueryParameter("key", AlarmUtils.getApiKey(context, "youtube"))
                .build().toString()), null);
        // A parse failure (null) and an empty item list both give null.
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    /**
     * 再生する動画 ID
     * <p>
     * ID はそのまま、チャンネル・検索の URL は API が返す index 番目の動画の ID
     */
    public String getStreamUrl(String source, int index) throws IOException {
        // Anything not starting with http is taken to be a video ID already and returned as is.
        if (!source.startsWith("http")) return source;
        Uri uri = Uri.parse(source);
        String order = uri.getQueryParameter("order");
        String json;
        // A path under /channel/ searches that channel's videos by its last path segment; any
        // other URL searches the search_query text, and a missing order parameter is simply
        // omitted.
        if (uri.getPath().startsWith("/channel/")) {
            json = search("video", null, uri.getLastPathSegment(), order, null);
        } else {
            json = search("video", uri.getQueryParameter("search_query"), null, order, null);
        }
        List<VideoEntry> items = VideoParser.parseVideoResponse(json, null);
        // index is zero-based, so with 30 results per request, index 30, or a response that fails
        // to parse, throws IOException.
        if (items == null || items.size() <= index) throw new IOException("no video: " + source);
        return items.get(index).videoId;
    }
}
