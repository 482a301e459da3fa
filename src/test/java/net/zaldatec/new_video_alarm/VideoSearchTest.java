package net.zaldatec.new_video_alarm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import core.ApiClient;
import model.VideoEntry;
import net.zaldatec.new_video_alarm.ui.ActivityAlarmEdit;
import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;
import net.zaldatec.new_video_alarm.ui.VideoParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoSearchTest {
    static ActivityAlarmEdit edit;
    static Intent request;

    @Before
    public void setUp() throws Exception {
        prepare();
    }

    static void prepare() throws Exception {
        Screen.resetDatabase();
        Screen.useStubServer();
        // Android creates the manifest's providers at start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        key("my-key");
    }

    static void key(String key) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("api_key", key).commit();
    }

    /** From the alarm list: a new alarm, its mode chosen, and the search screen the edit screen starts for it. */
    static <T extends Activity> T open(Class<T> screen, int mode) throws Exception {
        Activity main = Screen.launch();
        for (Dialog dialog : Screen.dialogs()) dialog.dismiss();
        main.findViewById(R.id.B_ADD).performClick();
        edit = Robolectric.buildActivity(ActivityAlarmEdit.class, shadowOf(main).getNextStartedActivity()).setup().get();
        edit.modeButton.performClick();
        pick(mode);
        request = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), request.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, request).setup().get();
        Screen.settle();
        return activity;
    }

    static AlertDialog dialog() {
        return (AlertDialog) Screen.dialogs().get(Screen.dialogs().size() - 1);
    }

    /** Taps an item of the newest dialog's list. */
    static void pick(int position) {
        ListView items = dialog().getListView();
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        Screen.settle();
    }

    /** Types the query into the screen's search view and submits it. */
    static void search(Activity activity, String query) {
        searchView(activity.getWindow().getDecorView()).setQuery(query, true);
        Screen.settle();
    }

    static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Screen.settle();
    }

    /** Drags the list up, a screen at a time, until its last row shows. */
    static void scrollToEnd(ListView list) {
        for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) list.scrollListBy(list.getHeight());
        Screen.settle();
    }

    /** Hands the finished search screen's answer to the edit screen, as Android does. */
    static void answer(Activity search) {
        assertTrue(search.isFinishing());
        shadowOf(edit).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Screen.settle();
    }

    /** A search answer of the YouTube Data API: count items named prefix0.., and the next page's token if any. */
    static String page(String idKey, String prefix, int count, String next) {
        StringBuilder json = new StringBuilder(next == null ? "{" : "{\"nextPageToken\":\"" + next + "\",").append("\"items\":[");
        for (int i = 0; i < count; i++) {
            json.append(i > 0 ? "," : "").append("{\"id\":{\"").append(idKey).append("\":\"").append(prefix).append(i)
                    .append("\"},\"snippet\":{\"title\":\"").append(prefix).append(i)
                    .append("\",\"thumbnails\":{\"default\":{\"url\":\"https://i.ytimg.com/vi/x/default.jpg\"}}}}");
        }
        return json.append("]}").toString();
    }

    @Test
    public void aLongPressOpensYouTubeAndATapReturnsTheVideoToTheEditScreen() throws Exception {
        ActivityVideoSearch screen = open(ActivityVideoSearch.class, 1);
        search(screen, "猫");
        assertEquals(5, screen.videoList.getCount());
        String text = Screen.text(screen);
        assertTrue(text, text.contains("Lo-fi Music with 猫\nMorning Music Channel\n2026-04-01T03:00:00Z\n箱に入る猫\nねこ動画チャンネル\n"));

        screen.videoList.getChildAt(1).performLongClick();
        Intent youtube = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=nEko-Box_01", youtube.getDataString());
        assertFalse(screen.isFinishing());

        tap(screen.videoList, 0);
        answer(screen);
        assertEquals(1, edit.alarmData.mode);
        assertEquals("lofiCat_Mix", edit.alarmData.videoId);
        assertEquals("Lo-fi Music with 猫", edit.videoButton.getText().toString());
        assertArrayEquals(ApiClient.download("https://i.ytimg.com/vi/lofiCat_Mix/default.jpg"), edit.alarmData.thumbnail);
    }

    @Test
    public void descriptionsSortAndRefreshShowTheListAgain() throws Exception {
        ActivityVideoSearch screen = open(ActivityVideoSearch.class, 1);
        search(screen, "ニュース");
        assertFalse(Screen.text(screen).contains("寒波に注意してください。"));
        screen.findViewById(R.id.IB_DESCRIPTION).performClick();
        Screen.settle();
        assertTrue(Screen.text(screen).contains("今日のニュースと天気。\n寒波に注意してください。"));

        screen.sortButton.performClick();
        Screen.settle();
        assertEquals(4, dialog().getListView().getCount());
        pick(1);
        assertEquals("新しい順", screen.sortButton.getText().toString());
        assertEquals("朝のニュース 3月2日 今週のまとめ", screen.resultsAdapter.items.get(0).title);

        Object shown = screen.resultsAdapter;
        screen.findViewById(R.id.IB_REFRESH).performClick();
        Screen.settle();
        assertNotSame(shown, screen.resultsAdapter);
        assertEquals(5, screen.resultsAdapter.getCount());
    }

    @Test
    public void noResultIsToldAndAServerErrorShowsItsMessageAndClosesOnOk() throws Exception {
        ActivityVideoSearch screen = open(ActivityVideoSearch.class, 1);
        search(screen, "存在しない言葉");
        assertEquals("「存在しない言葉」の動画は見つかりませんでした", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        key("");
        search(screen, "猫");
        assertTrue(Screen.text(screen), Screen.text(screen).contains("The request is missing a valid API key."));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theLongPressHintShowsOnTheFirstThreeSearchesOnly() throws Exception {
        StringBuilder hints = new StringBuilder();
        for (int opened = 0; opened < 4; opened++) {
            ActivityVideoSearch screen = Robolectric.buildActivity(ActivityVideoSearch.class).setup().get();
            for (String query : asList("猫", "箱")) {
                ShadowToast.reset();
                search(screen, query);
                hints.append("長押しで YouTube を開きます".equals(ShadowToast.getTextOfLatestToast()) ? 1 : 0);
            }
        }
        assertEquals("10101000", hints.toString());
    }

    @Test
    public void pagesUntilTheLastAndDropsAPageThatComesBackTheSame() throws Exception {
        for (String afterSecond : new String[] {null, "P2"}) { // the second page is the last one / the same page again
            ActivityVideoSearch screen = Robolectric.buildActivity(ActivityVideoSearch.class).setup().get();
            List<String> asked = new ArrayList<>();
            screen.appPreferences = new ApiClient(screen.getApplicationContext()) {
                @Override
                public String searchVideo(String query, int sort, String pageToken) {
                    asked.add(pageToken);
                    return pageToken.isEmpty() ? page("videoId", "a", 30, "P2") : page("videoId", "b", 30, afterSecond);
                }
            };
            search(screen, "猫");
            assertEquals(31, screen.videoList.getCount()); // 30 and the loading row
            scrollToEnd(screen.videoList);
            scrollToEnd(screen.videoList);
            assertEquals(asList("", "P2"), asked);
            assertEquals(afterSecond == null ? 60 : 30, screen.videoList.getCount());
            assertEquals(afterSecond == null ? "b29" : "a29", screen.resultsAdapter.items.get(screen.resultsAdapter.getCount() - 1).videoId);
        }
    }

    @Test
    public void aNewSearchDropsThePageStillLoadingForTheOldOne() throws Exception {
        ActivityVideoSearch screen = Robolectric.buildActivity(ActivityVideoSearch.class).setup().get();
        CountDownLatch oldAsked = new CountDownLatch(1), newSubmitted = new CountDownLatch(1);
        screen.appPreferences = new ApiClient(screen.getApplicationContext()) {
            @Override
            public String searchVideo(String query, int sort, String pageToken) throws IOException {
                if (query.equals("old")) {  // answers only after the new search was submitted
                    oldAsked.countDown();
                    try { newSubmitted.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IOException(e); }
                }
                return page("videoId", query, 30, query + "2");
            }
        };
        searchView(screen.getWindow().getDecorView()).setQuery("old", true);
        assertTrue(oldAsked.await(5, TimeUnit.SECONDS));
        searchView(screen.getWindow().getDecorView()).setQuery("new", true);
        newSubmitted.countDown();
        Screen.settle();
        assertEquals(30, screen.resultsAdapter.getCount());
        assertEquals("new0", screen.resultsAdapter.items.get(0).videoId);
        assertEquals("new2", screen.nextPageToken);
    }

    @Test
    public void parserReadsVideoAndChannelAnswersAndRefusesOtherBodies() throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        List<VideoEntry> videos = VideoParser.parseVideoResponse(api.searchVideo("箱", 0, ""), "箱");
        VideoEntry v = videos.get(0);
        assertEquals(asList(1, null, "nEko-Box_01", "UCnekoDouga5hG2cN7yPw4Xe", "箱に入る猫", "猫が箱に入るだけの動画です。",
                        "2025-05-05T05:05:00Z", "ねこ動画チャンネル", "https://i.ytimg.com/vi/nEko-Box_01/default.jpg", "箱"),
                asList(videos.size(), v.id, v.videoId, v.channelId, v.title, v.description, v.uploaded, v.uploader, v.thumbnailUrl, v.query));
        assertEquals("P2", VideoParser.parseVideoResponse(page("videoId", "a", 2, "P2"), "q").get(1).id);

        List<VideoEntry> channels = VideoParser.parseChannelResponse(api.searchChannelVideo("ねこ", ""));
        VideoEntry c = channels.get(0);
        assertEquals(asList(1, null, "UCnekoDouga5hG2cN7yPw4Xe", "ねこ動画チャンネル", "https://yt3.ggpht.com/UCnekoDouga5hG2cN7yPw4Xe.jpg"),
                asList(channels.size(), c.id, c.videoId, c.title, c.thumbnailUrl));
        assertEquals("C2", VideoParser.parseChannelResponse(page("channelId", "c", 1, "C2")).get(0).id);

        assertNull(VideoParser.parseVideoResponse("<html><body>503</body></html>", "q"));
        assertNull(VideoParser.parseChannelResponse("{\"error\":{\"code\":403}}"));
    }
}
