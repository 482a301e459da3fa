/*
 * Holds one search result and carries it between screens as a Parcelable. The Parcel constructor
 * reads the nine strings in exactly the order writeToParcel writes them.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * YouTube の検索結果（動画またはチャンネル）1件
 */
public class VideoEntry implements Parcelable {
    /** 次に取得するページのトークン */
    public String id;
    /** アラームに保存する ID（動画、チャンネル検索ではチャンネル） */
    public String videoId;
    /**
     * VideoParser fills these fields: uploaded from publishedAt, uploader from channelTitle, and
     * query with the search text, which stays null for channel results.
     */
    public String channelId, title, description, uploaded, uploader, thumbnailUrl, query;

    public VideoEntry() {
    }

    protected VideoEntry(Parcel in) {
        // Reordering either list without the other shifts every later field.
        id = in.readString(); videoId = in.readString(); channelId = in.readString();
        title = in.readString(); description = in.readString(); uploaded = in.readString();
        uploader = in.readString(); thumbnailUrl = in.readString(); query = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id); dest.writeString(videoId); dest.writeString(channelId);
        dest.writeString(title); dest.writeString(description); dest.writeString(uploaded);
        dest.writeString(uploader); dest.writeString(thumbnailUrl); dest.writeString(query);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoEntry> CREATOR = new Creator<VideoEntry>() {
        @Override
        public VideoEntry createFromParcel(Parcel in) {
            return new VideoEntry(in);
        }

        @Override
        public VideoEntry[] newArray(int size) {
            return new VideoEntry[size];
        }
    };
}
