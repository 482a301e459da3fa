/*
 * Drives ActivityChannelSearch through the static helpers it imports from VideoSearchTest. A query
 * is searched, matching channels are listed, and tapping one returns it to the alarm edit screen
 * with the thumbnail of its newest video. Further tests cover the description toggle, the sort
 * dialog, refresh, HTTP and non-JSON failures shown as toasts, paging, and dropping a late answer
 * to an old query. Several tests replace screen.settings with an ApiClient subclass whose
 * searchChannelVideo returns pages built by page(), which lets each test control exactly what
 * every request gets back.
 */
package net.zaldatec.new_video_alarm;

import static java.util.Arrays.asList;
import static net.zaldatec.new_video_alarm.VideoSearchTest.answer;
import static net.zaldatec.new_video_alarm.VideoSearchTest.dialog;
import static net.zaldatec.new_video_alarm.VideoSearchTest.edit;
import static net.zaldatec.new_video_alarm.VideoSearchTest.open;
import static net.zaldatec.new_video_alarm.VideoSearchTest.page;
import static net.zaldatec.new_video_alarm.VideoSearchTest.pick;
import static net.zaldatec.new_video_alarm.VideoSearchTest.scrollToEnd;
import static net.zaldatec.new_video_alarm.VideoSearchTest.search;
import static net.zaldatec.new_video_alarm.VideoSearchTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import core.ApiClient;
import net.zaldatec.new_video_alarm.ui.ActivityChannelSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelSearchTest {
    @Before
    public void setUp() throws Exception {
        // Uses the same preparation as VideoSearchTest, whose helpers and shared edit screen this
        // class relies on.
        VideoSearchTest.prepare();
    }

    @Test
    public void aTappedChannelGoesBackWithItsNewestThumbnailOrSaysItHasNoVideos() throws Exception {
        ActivityChannelSearch screen = open(ActivityChannelSearch.class, 2);
        search(screen, "music");
        String text = Screen.text(screen);
        // Each result is rendered as the channel name twice, then the published time, then the
        // description, one per line. That is why the expected text repeats the name.
        assertTrue(text, text.contains("Morning Music Channel\nMorning Music Channel\n2016-09-12T10:30:00Z\n静かなチャンネル\n"));

        // A long press opens the channel's YouTube page instead of choosing it. The next started
        // activity therefore carries the channel URL built from its id.
        screen.listView.getChildAt(0).performLongClick();
        Intent youtube = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://www.youtube.com/channel/UCmorningMusic3kT8vW1qRz", youtube.getDataString());

        // The second result is a channel with no videos. Tapping it only shows a toast, opens no
        // dialog and leaves the screen running.
        tap(screen.listView, 1);
        assertEquals("チャンネルに動画がありません", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.dialogs().isEmpty());
        assertFalse(screen.isFinishing());

        // Tapping the first result and answering the dialog sends the choice back. The edit screen
        // then holds mode 2, the channel id as videoId, the channel name on its button and the
        // newest video's thumbnail.
        tap(screen.listView, 0);
        answer(screen);
        assertEquals(2, edit.alarmData.mode);
        assertEquals("UCmorningMusic3kT8vW1qRz", edit.alarmData.videoId);
        assertEquals("Morning Music Channel", edit.channelButton.getText().toString());
        // The expected bytes are downloaded from the same image URL, so the comparison holds
        // whatever image the server returns.
        assertArrayEquals(ApiClient.download("https://i.ytimg.com/vi/lofiCat_Mix/hqdefault.jpg"), edit.alarmData.thumbnail);
    }

    @Test
    public void descriptionsSortAndRefreshShowTheListAgain() throws Exception {
        ActivityChannelSearch screen = open(ActivityChannelSearch.class, 2);
        // A one-character query that matches several channels, so there is more than one row to
        // sort.
        search(screen, "の");
        assertEquals("朝のニュース", screen.adapter.items.get(0).title);
        assertFalse(Screen.text(screen).contains("毎朝6時に最新のニュースと天気予報をお届けします。"));
        // Descriptions stay hidden until the description button is pressed. Screen.settle() lets
        // the list redraw before the text is read again.
        screen.findViewById(R.id.IB_DESCRIPTION).performClick();
        Screen.settle();
        assertTrue(Screen.text(screen).contains("毎朝6時に最新のニュースと天気予報をお届けします。"));

        screen.sortButton.performClick();
        Screen.settle();
        // The sort dialog offers four orders. pick(1) selects the second one, whose label replaces
        // the button text and puts a different channel first.
        assertEquals(4, dialog().getListView().getCount());
        pick(1);
        assertEquals("新しい順", screen.sortButton.getText().toString());
        assertEquals("ねこ動画チャンネル", screen.adapter.items.get(0).title);

        // Refresh must build a new adapter rather than reuse the old one. The identity check
        // catches a refresh that only redraws.
        Object shown = screen.adapter;
        screen.findViewById(R.id.IB_REFRESH).performClick();
        Screen.settle();
        assertNotSame(shown, screen.adapter);
        assertEquals(3, screen.adapter.getCount());
    }

    @Test
    public void httpErrorsAndBodiesThatAreNotJsonAreTold() throws Exception {
        ActivityChannelSearch screen = open(ActivityChannelSearch.class, 2);
        // With an empty key the request gets HTTP 403, and the toast starts with the
        // communication-error text followed by the status.
        VideoSearchTest.key("");
        search(screen, "music");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("通信エラーが発生しました\nHTTP 403"));

        // This ApiClient returns an HTML body for the channel search. Because the body is not
        // JSON, the screen reports an unreadable result rather than a network error.
        screen.settings = new ApiClient(screen.getApplicationContext()) {
            @Override
            public String searchChannelVideo(String query, String pageToken) {
                return "<html><body>Service Unavailable</body></html>";
            }
        };
        search(screen, "music");
        assertEquals("検索結果を読み取れませんでした", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesUntilTheLastAndDropsAPageThatComesBackTheSame() throws Exception {
        // Runs twice. In the first pass the second page carries no next token (null). In the
        // second pass it names P2 again, the token that was just used.
        for (String afterSecond : new String[] {null, "P2"}) { // the second page is the last one / the same page again
            ActivityChannelSearch screen = Robolectric.buildActivity(ActivityChannelSearch.class).setup().get();
            List<String> asked = new ArrayList<>();
            screen.settings = new ApiClient(screen.getApplicationContext()) {
                @Override
                public String searchChannelVideo(String query, String pageToken) {
                    asked.add(pageToken);
                    // The first request arrives with an empty token and gets page "a" with next
                    // token P2. Every later request gets page "b" with afterSecond as its next
                    // token.
                    return pageToken.isEmpty() ? page("channelId", "a", 30, "P2") : page("channelId", "b", 30, afterSecond);
                }
            };
            search(screen, "news");
            assertEquals(30, screen.listView.getCount());
            // Scrolls to the end twice, yet asked must hold only "" and P2, so the second scroll
            // must not send a request. With null the second page is appended (30 + 30 = 60). With
            // P2 repeated, the page is dropped and the list stays at 30. Either way canLoadMore
            // ends false.
            scrollToEnd(screen.listView);
            scrollToEnd(screen.listView);
            assertEquals(asList("", "P2"), asked);
            assertEquals(afterSecond == null ? 60 : 30, screen.listView.getCount());
            assertFalse(screen.canLoadMore);
        }
    }

    @Test
    public void aNewSearchDropsThePageStillLoadingForTheOldOne() throws Exception {
        ActivityChannelSearch screen = Robolectric.buildActivity(ActivityChannelSearch.class).setup().get();
        // Counted down when the request for "new" starts. The request for "old" waits on it for up
        // to five seconds, so its answer arrives only after the new search has asked.
        CountDownLatch newAsked = new CountDownLatch(1);
        screen.settings = new ApiClient(screen.getApplicationContext()) {
            @Override
            public String searchChannelVideo(String query, String pageToken) throws IOException {
                if (query.equals("old")) {  // answers only after the new search has asked
                    try { newAsked.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IOException(e); }
                } else newAsked.countDown();
                return page("channelId", query, 30, query + "2");
            }
        };
        // Submits "old" through the SearchView, starting its request, before search() submits
        // "new".
        VideoSearchTest.searchView(screen.getWindow().getDecorView()).setQuery("old", true);
        search(screen, "new");
        // Only the new query's page is kept: 30 rows starting with new0, and pageToken new2. The
        // late page for "old" neither replaced nor extended the list.
        assertEquals(30, screen.adapter.getCount());
        assertEquals("new0", screen.adapter.items.get(0).title);
        assertEquals("new2", screen.pageToken);
    }
}
