/*
 * Finds the newest video in a channel's public feed and downloads its thumbnail. A single
 * pull-parser pass keeps the best entry seen so far. Every outcome, including thrown errors, comes
 * back as a LoadResult.
 */
package core;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * チャンネルの最新動画のサムネイルを読み込む
 */
public final class VideoLoader {

    private VideoLoader() {
    }

    /**
     * チャンネルの公開フィードから最新の動画のサムネイルを取得する
     *
     * @return 成功時はサムネイルのバイト列、動画がない・エラーのときは失敗
     */
    public static LoadResult load(String channelId) {
        try {
            String xml = ApiClient.get("https://www.youtube.com/feeds/videos.xml?channel_id=" + Uri.encode(channelId));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            String newest = null, newestThumbnail = null, published = null, thumbnail = null;
            boolean inEntry = false;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                String name = parser.getName();
                if (type == XmlPullParser.START_TAG && "entry".equals(name)) {
                    inEntry = true;
                    // Both values are cleared at each entry start so nothing leaks from the
                    // previous entry. The inEntry checks ignore any published or thumbnail tag
                    // outside an entry.
                    published = thumbnail = null;
                } else if (type == XmlPullParser.START_TAG && inEntry && "published".equals(name)) {
                    published = parser.nextText().trim();
                } else if (type == XmlPullParser.START_TAG && inEntry && "thumbnail".equals(name)) { // media:thumbnail（名前空間を処理するのでローカル名で比較）
                    thumbnail = parser.getAttributeValue(null, "url");
                } else if (type == XmlPullParser.END_TAG && "entry".equals(name)) {
                    // The first entry with a thumbnail is always taken. A later one replaces it
                    // only when it has a published value and either the best has none or its text
                    // compares greater. Same-format ISO 8601 times compare chronologically as
                    // strings. An entry without a thumbnail is never chosen.
                    inEntry = false;
                    // 公開日時（ISO 8601）が最も新しいエントリ
                    if (thumbnail != null && (newestThumbnail == null
                            || (published != null && (newest == null || published.compareTo(newest) > 0)))) {
                        newest = published;
                        newestThumbnail = thumbnail;
                    }
                }
            }
            if (newestThumbnail == null) return LoadResult.failure("チャンネルに動画がありません");
            return LoadResult.success(ApiClient.download(newestThumbnail));
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so the failure text is
            // never null.
            return LoadResult.failure(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
}
