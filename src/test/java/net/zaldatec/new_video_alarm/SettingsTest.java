package net.zaldatec.new_video_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;
import net.zaldatec.new_video_alarm.ui.ActivitySetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final int YEAR = HolidayRepositoryTest.YEAR;
    Activity list;
    ActivitySetting activity;

    @Before
    public void setUp() throws Exception {
        Screen.resetDatabase();
        Screen.useStubServer();
    }

    /** The alarm list started, its notice closed, then its settings button tapped. */
    void open() throws Exception {
        list = Screen.launch();
        for (Dialog dialog : Screen.dialogs()) dialog.dismiss();
        list.findViewById(R.id.IB_SETTINGS).performClick();
        Screen.settle();
        activity = Robolectric.buildActivity(ActivitySetting.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Screen.settle();
    }

    /** The row of the preference with this title, scrolled into view. */
    View row(String title) {
        RecyclerView recycler = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            recycler.scrollToPosition(i);
            Screen.settle();
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(android.R.id.title)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    String summary(String title) {
        TextView summary = row(title).findViewById(android.R.id.summary);
        return summary.getVisibility() == View.VISIBLE ? summary.getText().toString() : "";
    }

    void tap(String title) {
        row(title).performClick();
        Screen.settle();
    }

    static AlertDialog top() {
        return (AlertDialog) Screen.dialogs().get(Screen.dialogs().size() - 1);
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Screen.settle();
    }

    /** Taps the alarm sound, checks the picker's preset, answers it with uri (null: silent). */
    void pick(Uri preset, Uri uri) {
        tap("アラーム音");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        assertTrue(picker.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false));
        assertTrue(picker.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false));
        assertEquals(preset, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
        Screen.settle();
    }

    @Test
    public void alarmSoundIsTheDefaultUntilPickedAndIsStoredAndShownOrSilent() throws Exception {
        Uri sound = Uri.parse("file:///system/media/audio/alarms/Argon.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Default (None)", summary("アラーム音"));  // the device's default alarm sound, unset here

        pick(Settings.System.DEFAULT_ALARM_ALERT_URI, sound);
        assertEquals(sound.toString(), prefs.getString("pick_alarm_ringtone", null));
        assertEquals("Argon.ogg", summary("アラーム音"));

        pick(sound, null);
        assertEquals("", prefs.getString("pick_alarm_ringtone", null));
        assertEquals("サイレント", summary("アラーム音"));
        pick(null, sound);
        assertEquals("Argon.ogg", summary("アラーム音"));
    }

    @Test
    public void apiKeyKeywordAndAutoStopAreStoredAndShown() throws Exception {
        open();
        assertEquals("共有キーを使用", summary("YouTube Data API キー"));
        tap("YouTube Data API キー");
        ((EditText) top().findViewById(android.R.id.edit)).setText("KEY-123");
        press(top(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("KEY-123", summary("YouTube Data API キー"));
        tap("YouTube Data API キー");
        ((EditText) top().findViewById(android.R.id.edit)).setText("");
        press(top(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("共有キーを使用", summary("YouTube Data API キー"));

        tap("自動停止までの時間");
        ListView items = top().getListView();
        items.performItemClick(items.getChildAt(2), 2, 2);
        Screen.settle();
        assertEquals("3分", summary("自動停止までの時間"));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("autoStop", null));

        assertEquals("ニュース", summary("キーワードの初期値"));
        tap("キーワードの初期値");
        ((EditText) top().findViewById(android.R.id.edit)).setText("天気");
        press(top(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("天気", summary("キーワードの初期値"));

        // a new alarm starts with the new keyword
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        list.findViewById(R.id.B_ADD).performClick();
        Screen.settle();
        ActivityAlarmEdit edit = Robolectric.buildActivity(ActivityAlarmEdit.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        Screen.settle();
        assertEquals("天気", edit.alarmData.keyword);
        assertTrue(edit.keywordButton.getText().toString().contains("天気"));
    }

    @Test
    public void menuOpensTheCloudConsole() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.M_GCP);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://console.cloud.google.com/apis/credentials", intent.getDataString());
        assertFalse(activity.isFinishing());
    }

    /** The texts of the holiday list's rows, as drawn. */
    static List<String> holidayList(AlertDialog dialog) {
        ListView view = dialog.findViewById(R.id.LV_MAIN);
        ListAdapter adapter = view.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, view);
            StringBuilder text = new StringBuilder();
            for (int id : new int[]{R.id.TV_HEADER, R.id.TV_DAY, R.id.TV_TITLE}) {
                TextView part = row.findViewById(id);
                if (part.getVisibility() == View.VISIBLE) text.append(text.length() > 0 ? " " : "").append(part.getText());
            }
            texts.add(text.toString());
        }
        return texts;
    }

    @Test
    public void holidaysAreListedAndUpdatedFromTheCalendar() throws Exception {
        HolidayRepositoryTest.calendarKey("TEST-KEY");
        HolidayRepositoryTest.insert(YEAR + 2, 4, 3, "憲法記念日");
        open();
        assertEquals((YEAR + 2) + "年", summary("祝日"));

        tap("祝日");
        AlertDialog dialog = top();
        String day = new SimpleDateFormat("yyyy年MM月dd日(E)", Locale.JAPAN).format(new Calendar.Builder().setDate(YEAR + 2, 4, 3).build().getTime());
        assertEquals(List.of((YEAR + 2) + "年", day + " 憲法記念日"), holidayList(dialog));

        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("祝日データを更新しますか？", ((TextView) top().findViewById(android.R.id.message)).getText().toString());
        press(top(), DialogInterface.BUTTON_POSITIVE);
        boolean progress = false;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(R.id.TV_MESSAGE);
            progress |= message != null && message.getText().toString().equals("しばらくお待ちください…");
        }
        assertTrue(progress);
        assertEquals("祝日を更新しました", ShadowToast.getTextOfLatestToast());
        assertEquals(dialog, top());

        List<String> expected = new ArrayList<>();
        int header = 0;
        for (String row : HolidayRepositoryTest.calendarRows()) {
            String[] f = row.split("[- ]", 4);
            int year = Integer.parseInt(f[0]);
            if (year != header) expected.add((header = year) + "年");
            Calendar date = new Calendar.Builder().setDate(year, Integer.parseInt(f[1]), Integer.parseInt(f[2])).build();
            expected.add(new SimpleDateFormat("yyyy年MM月dd日(E)", Locale.JAPAN).format(date.getTime()) + " " + f[3]);
        }
        expected.addAll(List.of((YEAR + 2) + "年", day + " 憲法記念日"));
        assertEquals(expected, holidayList(dialog));

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Screen.dialogs().isEmpty());
        StringBuilder years = new StringBuilder();
        for (String year : expected) if (year.matches("\\d+年")) years.append(years.length() > 0 ? ", " : "").append(year);
        assertEquals(years.toString(), summary("祝日"));
    }
}
