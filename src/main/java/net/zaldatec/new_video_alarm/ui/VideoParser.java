/*
 * Turns a Data API JSON response into VideoEntry objects with one shared parser. Channel and video
 * searches differ only in which key of the id object gives the entry ID and whether a query is
 * attached. Every entry from one response carries that response's next page token in id.
 */
package net.zaldatec.new_video_alarm.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.VideoEntry;

/**
 * YouTube Data API v3 の search・videos レスポンスを VideoEntry の一覧にする
 */
public final class VideoParser {

    private VideoParser() {
    }

    /**
     * チャンネル検索の結果（videoId = チャンネル ID、id = 次ページのトークン、最終ページは null）
     *
     * @return JSON でなければ null
     */
    public static List<VideoEntry> parseChannelResponse(String json) {
        return parse(json, "channelId", null);
    }

    /**
     * 動画検索の結果（id = 次ページのトークン、最終ページは null、query = 検索文字列）
     *
     * @return JSON でなければ null
     */
    public static List<VideoEntry> parseVideoResponse(String json, String query) {
        return parse(json, "videoId", query);
    }

    private static List<VideoEntry> parse(String json, String idKey, String query) {
        // A null input returns null, just like unparseable JSON.
        if (json == null) return null;
        try {
            JSONObject root = new JSONObject(json);
            // isNull is true both for a missing key and for JSON null, so the last page yields
            // null instead of throwing.
            String next = root.isNull("nextPageToken") ? null : root.getString("nextPageToken");
            JSONArray items = root.getJSONArray("items");
            List<VideoEntry> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject snippet = item.getJSONObject("snippet");
                VideoEntry entry = new VideoEntry();
                entry.id = next;
                Object id = item.get("id");
                // In a search response the id is an object keyed by kind, and idKey picks videoId
                // or channelId from it. A plain string id is used as it is.
                entry.videoId = id instanceof JSONObject ? ((JSONObject) id).getString(idKey) : (String) id;
                entry.channelId = snippet.optString("channelId");
                entry.title = snippet.optString("title");
                entry.description = snippet.optString("description");
                entry.uploaded = snippet.optString("publishedAt");
                entry.uploader = snippet.optString("channelTitle");
                // The default thumbnail URL is required: an item without it throws JSONException
                // and the whole response yields null. The other snippet fields fall back to empty
                // strings.
                entry.thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url");
                entry.query = query;
                list.add(entry);
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }
}
