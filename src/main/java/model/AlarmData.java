/*
 * Holds one alarm row in memory and passes it between components as a Parcelable. The parcel holds
 * all int fields as one int array, then the six strings, then the two byte arrays. The Parcel
 * constructor reads them back in that same order. clone makes a shallow copy, and getVideoPath
 * builds the media location from mode.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import core.ApiClient;

/**
 * アラーム情報（T_ALARM の1レコード）
 */
public class AlarmData implements Parcelable, Cloneable {
    public int recno, hour, minute, week1, week2, week3, week4, week5, week6, week7;
    public int volume, vibrator, snoozeInterval, autoSnooze, snoozeCnt, manner, mode, keywordOrderby;
    public int enable, skip, snoozeState, holiday;
    public String title, keyword, videoTitle, videoId, fileName, filePath;
    public byte[] thumbnail, fileIcon;

    public AlarmData() {
    }

    protected AlarmData(Parcel in) {
        // Each index must match the array position used in writeToParcel. Adding a field means
        // changing both, or every later value shifts.
        int[] ints = in.createIntArray();
        recno = ints[0]; hour = ints[1]; minute = ints[2];
        week1 = ints[3]; week2 = ints[4]; week3 = ints[5]; week4 = ints[6];
        week5 = ints[7]; week6 = ints[8]; week7 = ints[9];
        volume = ints[10]; vibrator = ints[11]; snoozeInterval = ints[12]; autoSnooze = ints[13];
        snoozeCnt = ints[14]; manner = ints[15]; mode = ints[16]; keywordOrderby = ints[17];
        enable = ints[18]; skip = ints[19]; snoozeState = ints[20]; holiday = ints[21];
        title = in.readString(); keyword = in.readString(); videoTitle = in.readString();
        videoId = in.readString(); fileName = in.readString(); filePath = in.readString();
        // createByteArray returns null where writeByteArray wrote null, so a missing image stays
        // null after the round trip.
        thumbnail = in.createByteArray(); fileIcon = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[]{recno, hour, minute, week1, week2, week3, week4, week5, week6, week7,
                volume, vibrator, snoozeInterval, autoSnooze, snoozeCnt, manner, mode, keywordOrderby,
                enable, skip, snoozeState, holiday});
        dest.writeString(title); dest.writeString(keyword); dest.writeString(videoTitle);
        dest.writeString(videoId); dest.writeString(fileName); dest.writeString(filePath);
        dest.writeByteArray(thumbnail); dest.writeByteArray(fileIcon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlarmData> CREATOR = new Creator<AlarmData>() {
        @Override
        public AlarmData createFromParcel(Parcel in) {
            return new AlarmData(in);
        }

        @Override
        public AlarmData[] newArray(int size) {
            return new AlarmData[size];
        }
    };

    @Override
    public AlarmData clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the thumbnail and fileIcon
            // arrays with the original.
            return (AlarmData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * 再生するメディアのパス
     * <p>
     * ファイルはその URI、YouTube は動画・チャンネル・検索の URL（並び順つき）
     */
    public String getVideoPath() {
        // In mode 2, videoId holds a channel ID, matching VideoEntry, where a channel search
        // stores the channel in videoId.
        switch (mode) {
            case 3:
                return filePath;
            case 1:
                return "https://www.youtube.com/watch?v=" + videoId;
            case 2:
                return "https://www.youtube.com/channel/" + videoId + "?order="
                        + ApiClient.ORDERS[keywordOrderby + 1];
            default:
                // Uri.encode percent-encodes the keyword so spaces and symbols stay inside the
                // query parameter.
                return "https://www.youtube.com/results?search_query=" + android.net.Uri.encode(keyword)
                        + "&order=" + ApiClient.ORDERS[keywordOrderby];
        }
    }
}
