/*
 * Search screen that lets the user type a query into the action-bar search view and shows matching
 * videos in a list that loads more rows as the user scrolls. Submitting a query clears the paging
 * state through resetSearch, stores the trimmed text in query and calls loadNextPage. Scrolling to
 * the bottom calls loadNextPage again, which queues a DeferredTask on the shared executor while
 * hasMore is true. The paging state is kept in public fields (query, nextPageToken, hasMore,
 * resultsAdapter, footerView, searchGeneration), and the task and click listeners receive this
 * activity, so they can reach those fields. The nested adapter binds each VideoEntry to a row
 * through a ViewHolder and loads the thumbnail with Picasso.
 */
package net.zaldatec.new_video_alarm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import actions.DismissClickListener;

import androidx.appcompat.app.AppCompatActivity;

import core.ApiClient;
import core.AppExecutors;

import java.util.ArrayList;
import java.util.List;

import model.VideoEntry;

import app.listeners.DescriptionClickListener;
import app.listeners.ListItemClickListener;
import app.listeners.VideoItemLongClickListener;
import app.task.DeferredTask;

import net.zaldatec.new_video_alarm.R;

import com.squareup.picasso.Picasso;

/**
 * 動画選択画面のActivity
 */
public class ActivityVideoSearch extends AppCompatActivity {

    // デフォルト状態
    public static final int DEFAULT_INDEX = 0;

    // 設定値
    public ApiClient appPreferences;

    // 検索文字列
    public String query;

    // アイテムリスト
    public ListView videoList;

    // アイテムリストアダプタ
    public ResultsAdapter resultsAdapter;

    // フッタービュー
    public View footerView = null;

    // スクロールフラグ
    public boolean hasMore = true;

    // 読み込み中画像
    public ProgressBar loadingBar;

    // 最終検索文字列
    public String currentQuery = "";

    // 結果インテント
    public Intent resultIntent;

    // 次のページトークン
    public String nextPageToken = "";

    // スクロールチェックフラグ
    public int lastScrollPosition = 0;

    // 概要表示フラグ
    public boolean showDescription;

    /**
     * Shows the label of the current sort choice; its click handler is a DismissClickListener
     * given this activity.
     */
    public Button sortButton;

    // 長押しメッセージ表示フラグ
    public boolean showInfoHint = true;

    // 検索の世代（新しい検索ごとに増やし、前の検索の読み込み結果を捨てる）
    public int searchGeneration = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // レイアウトを反映する
        setContentView(R.layout.activity_video_search);

        // 設定値を取得する
        this.appPreferences = new ApiClient(this.getApplicationContext());

        // 開始結果を生成する
        this.resultIntent = new Intent();
        // A CANCELED result is set before the user does anything, so leaving the screen without a
        // choice returns canceled; the intent is kept in a field so it can be filled later.
        this.setResult(Activity.RESULT_CANCELED, this.resultIntent);

        // 表示コントロールを取得する
        this.loadingBar = (ProgressBar) this.findViewById(R.id.PB_YOUTUBE);

        // フッタービューを生成する
        this.footerView = View.inflate(this.getApplicationContext(),
                R.layout.row_youtube_footer, null);

        // 概要表示フラグ
        this.showDescription = this.appPreferences.prefs.getBoolean(
                "showDescription", false);

        // アイテムリストを構成する
        this.videoList = (ListView) this.findViewById(R.id.LV_YOUTUBE);
        this.videoList.setScrollingCacheEnabled(false);
        this.videoList.setFastScrollEnabled(true);
        // ColorDrawable takes an ARGB int, so the 0x80 alpha byte gives a half-transparent
        // divider, drawn 1 pixel high by the next line.
        this.videoList.setDivider(new ColorDrawable(0x80696969));
        this.videoList.setDividerHeight(1);
        this.videoList.setOnItemClickListener(
                new ListItemClickListener(this, 1));
        this.videoList.setOnItemLongClickListener(
                new VideoItemLongClickListener(this));
        this.videoList.setOnScrollListener(
                new AbsListView.OnScrollListener() {

                    @Override
                    public final void onScroll(
                            final AbsListView view,
                            final int firstVisibleItem,
                            final int visibleItemCount,
                            final int totalItemCount) {

                        // Example: first visible 10, 8 visible, 18 rows in total, so lastInScreen
                        // is 18, equal to the total and above lastScrollPosition 0.
                        // lastScrollPosition becomes 18 and one page load is queued. Later
                        // callbacks with the total still at 18 queue nothing until new rows raise
                        // it. With an empty list all values are 0, and 0 > 0 fails, so layout
                        // alone triggers no load.
                        final int lastInScreen = firstVisibleItem + visibleItemCount;
                        if (lastInScreen == totalItemCount && totalItemCount > lastScrollPosition) {
                            lastScrollPosition = totalItemCount;
                            loadNextPage();
                        }
                    }

                    // Required by the interface; scroll state changes are ignored because loading
                    // is driven only by onScroll.
                    @Override
                    public final void onScrollStateChanged(
                            final AbsListView listView,
                            final int scrollState) {
                    }
                });

        // 概要表示ボタン
        this.findViewById(R.id.IB_DESCRIPTION).setOnClickListener(
                new DescriptionClickListener(this, 0));

        // ソートボタン
        this.sortButton = (Button) this.findViewById(R.id.B_SORT);
        // The button text is the arr_sort entry at the index saved under "sort", or index 0 when
        // nothing is saved.
        String[] items = this.getResources().getStringArray(R.array.arr_sort);
        sortButton.setText(items[this.appPreferences.prefs.getInt("sort", DEFAULT_INDEX)]);
        sortButton.setOnClickListener(new DismissClickListener(1,ActivityVideoSearch.this));

        // リトライボタン
        this.findViewById(R.id.IB_REFRESH).setOnClickListener(
                new DescriptionClickListener(this, 1));

	}

    /**
     * {@inheritDoc}
     */
    @Override
    public final void finish() {

        // Passing 0 for both animations turns off the exit transition; onResume does the same when
        // the screen comes back.
        super.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * オプションメニュー生成
     *
     * @param menu メニュー
     * @return true = メニュー表示
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {

        // オプションメニューを生成する
        this.getMenuInflater().inflate(R.menu.menu_search, menu);

        // 検索ボタン
        final MenuItem searchItem = menu.findItem(R.id.M_SEARCH);
        final SearchView searchView = (SearchView) searchItem
                .getActionView();

        // Integer.MAX_VALUE lets the search field stretch across the whole toolbar instead of its
        // default width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextSubmit(String query) {
                // resetSearch runs before the new query is stored, so the next load starts from an
                // empty page token and a fresh search generation rather than continuing the
                // previous search.
                String trimmed = query.trim();
                resetSearch();
                ActivityVideoSearch.this.query = trimmed;
                loadNextPage();
                // The long-press hint is checked once per activity instance, and at most three
                // times in total through the saved infoCount. Counts 0, 1 and 2 show the toast and
                // save 1, 2 and 3; at 3 nothing is shown. showInfoHint is cleared either way, so
                // later searches skip the preference read.
                if (showInfoHint) {
                    int count = appPreferences.prefs.getInt("infoCount", 0);
                    if (count < 3) {
                        Toast.makeText(getApplicationContext(), R.string.msg_long_press_info,
                                Toast.LENGTH_LONG).show();

                        appPreferences.prefs.edit().putInt("infoCount", count + 1).apply();
                    }
                    showInfoHint = false;
                }
                // Returning true tells SearchView the submit was handled, so it does not run its
                // default search action.
                return true;
            }

            @Override
            public final boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to SearchView's default handling; no search starts
                // until the query is submitted.
                return false;
            }
        });

        // 検索ボタンの状態を維持する
        searchItem.expandActionView();
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            /**
             * 検索ボタンが展開された時の処理
             * {@inheritDoc}
             */
            @Override
            public final boolean onMenuItemActionExpand(MenuItem menuItem) {
                return false;
            }

            /**
             * 検索ボタンが閉じられた時の処理<br>
             * アクティビティーを終了する。
             * {@inheritDoc}
             */
            @Override
            public final boolean onMenuItemActionCollapse(MenuItem menuItem) {

                // finish() also applies the no-animation override, so closing the search field
                // leaves the screen without a transition.
                finish();
                return false;
            }
        });

        // true makes the menu visible.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResume() {

        super.onResume();
        this.overridePendingTransition(0, 0);
    }

    /**
     * 次のページを読み込む
     */
    public final void loadNextPage() {

        // Once hasMore is false, no more tasks are queued until resetSearch sets it back to true.
        if (!this.hasMore) {
            return;
        }

        // The work runs as a DeferredTask handed this activity, so it can read query and
        // nextPageToken and update the list.
        AppExecutors.Holder.INSTANCE.executor.execute(new DeferredTask(15,this));
    }

    /**
     * 検索を新規開始する
     */
    public final void resetSearch() {

        // 実行フラグ
        this.hasMore = true;

        // 最終検索クエリ
        this.currentQuery = "";

        // 次のページトークン
        this.nextPageToken = "";

        // スクロールチェックフラグ
        this.lastScrollPosition = 0;

        // 検索の世代
        this.searchGeneration++;

        // フッターを消す
        this.videoList.removeFooterView(this.footerView);

        // リストを非表示にする
        this.videoList.setVisibility(View.INVISIBLE);

        // 読み込み中を表示にする
        this.loadingBar.setVisibility(View.VISIBLE);

        // リストをクリア
        if (this.resultsAdapter != null) {
            // The adapter's own items list is replaced and redrawn empty, then the field is
            // cleared. A reset before any results arrive finds null and skips this block.
            this.resultsAdapter.items = new ArrayList<>();
            this.resultsAdapter.notifyDataSetChanged();
            this.resultsAdapter = null;
        }
    }

    /**
     * リストの項目表示アダプタ
     */
    public final class ResultsAdapter extends ArrayAdapter {

        /**
         * アダプターで使用するインフレータ
         */
        public final LayoutInflater inflater;

        /**
         * 行のレイアウトリソースID
         */
        public final int rowLayoutId;

        /**
         * リストに表示するデータ
         */
        public List<VideoEntry> items;

        /**
         * コンストラクタ
         *
         * @param context
         *            呼び出し元Activity
         * @param itemList
         *            対象リスト
         */
        public ResultsAdapter(
                final Context context,
                final List itemList) {

            // ArrayAdapter keeps its own reference to itemList, but getCount and getItem read the
            // items field instead. Replacing items therefore changes what the list shows.
            super(context, R.layout.row_youtube, itemList);

            this.inflater = LayoutInflater.from(context);
            this.rowLayoutId = R.layout.row_youtube;
            this.items = itemList;
        }

        /**
         * アイテム表示実装メソッド
         * 
         * @see ArrayAdapter#getView(int, View, ViewGroup)
         */
        @Override
        public final View getView( final int position, View convertView, final ViewGroup parent ) {

            ViewHolder holder;
            // ListView passes null only when no row can be recycled; only then is a layout
            // inflated and a holder attached as its tag.
            if (convertView == null) {

                // インフレータでXMLレイアウトファイルから、指定のviewを生成する
                convertView = this.inflater.inflate(rowLayoutId, parent, false);

                // 生成したviewをホルダーに登録する
                holder = new ViewHolder(convertView);

                // ホルダーを紐づける
                convertView.setTag(holder);
            } else {

                // A recycled row already carries the holder created when it was inflated, so the
                // child views are not looked up again.
                holder = (ViewHolder) convertView.getTag();
            }

            // 対象位置からデータを取得
            final VideoEntry entry = this.items.get(position);

            // Rows are filled only for non-null entries. Description visibility follows
            // showDescription each time a row is bound, so redrawing the list applies a changed
            // setting.
            if (entry != null) {

                // サムネイル
                Picasso.get().load(ApiClient.serverUrl(entry.thumbnailUrl)).placeholder(R.drawable.noimage).config(Bitmap.Config.RGB_565).fit().into(holder.thumbnail);

                // タイトル
                holder.title.setText(entry.title);
                
                // 紹介文
                holder.description.setText(entry.description);
                
                // 登録日
                holder.uploaded.setText(entry.uploaded);
                
                // 投稿者表示
                holder.uploader.setText(entry.uploader);
                
                // 概要表示
                holder.description.setVisibility(showDescription ? View.VISIBLE
                        : View.GONE);

            }

            // The same view object is returned whether it was newly inflated or recycled.
            return convertView;

        }

        /**
         * ListViewで表示するデータの個数
         * 
         * @see Adapter#getCount()
         */
        @Override
        public final int getCount() {

            // The count comes from items, so after resetSearch swaps in an empty list the adapter
            // reports 0 rows.
            return this.items.size();
        }

        /**
         * 指定位置のアイテムを返す
         * 
         * @see Adapter#getItem(int)
         */
        @Override
        public final Object getItem(final int position) {

            // Reads from items for the same reason as getCount, so item clicks see the list that
            // is currently bound.
            return this.items.get(position);
        }

        /**
         * アイテム表示用ビューを保持するホルダークラス
         */
        public final class ViewHolder {

            /**
             * サムネイル表示用画像コントロール
             */
            public final ImageView thumbnail;

            /**
             * タイトル表示用ラベル
             */
            public final TextView title;
            
            /**
             * 紹介文表示用ラベル
             */
            public final TextView description;
            
            /**
             * 登録日表示用ラベル
             */
            public final TextView uploaded;
            
            /**
             * 投稿者表示用ラベル
             */
            public final TextView uploader;

            /**
             * コンストラクタ
             * 
             * @param baseView
             *            ホルダーの元になるview
             */
            public ViewHolder(View baseView) {

                // Each child view is looked up once per inflated row and then reused from the
                // holder for every later bind.
                this.thumbnail = baseView.findViewById(R.id.IV_THUMBNAIL);
                this.title = baseView.findViewById(R.id.TV_TITLE);
                this.description = baseView.findViewById(R.id.TV_DESCRIPTION);
                this.uploaded = baseView.findViewById(R.id.TV_UPLOADED);
                this.uploader = baseView.findViewById(R.id.TV_UPLOADER);
            }
        }

    }
}
