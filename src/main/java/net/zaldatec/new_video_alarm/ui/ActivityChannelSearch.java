/*
 * Searches channel videos for a typed query and shows the hits in a list that loads more results
 * as the user scrolls to the bottom. Submitting a query calls reset and then loadNextPage.
 * loadNextPage fetches and parses one page on the network executor and hands it to the UI thread,
 * which either creates the adapter or appends to it. The token for the next request is the id of
 * the first entry in the last page, and an empty or repeated page ends paging. A generation
 * counter shared by reset and loadNextPage drops the results of an older query that arrive after a
 * new search has started.
 */
package net.zaldatec.new_video_alarm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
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

import androidx.appcompat.app.AppCompatActivity;

import core.ApiClient;
import core.AppExecutors;

import java.util.ArrayList;
import java.util.List;

import model.VideoEntry;

import app.listeners.ChannelClickListener;
import app.listeners.ChannelItemClickListener;
import app.listeners.ChannelItemLongClickListener;

import net.zaldatec.new_video_alarm.R;

import com.squareup.picasso.Picasso;

import handlers.ConfirmClickListener;

public class ActivityChannelSearch extends AppCompatActivity {
	public ApiClient settings;
	public Intent resultIntent;

	public static final int initialValue = 0;

	public View footerView = null;
	public ProgressBar progressBar;
	public ListView listView;
	public Button sortButton;

	public SearchResultAdapter adapter;
	/**
	 * Cleared once a page comes back empty or repeats the requested token. While false,
	 * loadNextPage returns at once, so scrolling sends no more requests until reset.
	 */
	public boolean canLoadMore = true;
	/**
	 * pageToken is sent with the next request and becomes null when paging ends. searchTerm keeps
	 * the last non-null token and is sent instead whenever pageToken is null. reset sets both back
	 * to the empty string for the first page.
	 */
	public String pageToken = "", searchTerm = "";
	/**
	 * Item count at which the last load was triggered. A new load starts only once the list holds
	 * more items than this, so repeated scroll callbacks at the same bottom do not request the
	 * same page twice.
	 */
	public int lastScrollPosition = initialValue;
	public boolean showDescription;

	public String searchQuery;
	public boolean showInfoHint = true;
	// 新しい検索ごとに増やし、前の検索の読み込み結果を捨てる
	public int searchGeneration = 0;

	@Override
	public final void onCreate(Bundle savedInstanstState) {
		super.onCreate(savedInstanstState);
		setContentView(R.layout.activity_video_search);
		settings = new ApiClient(getApplicationContext());

		resultIntent = new Intent();
		// Sets a cancelled result up front, so the caller gets it unless a later setResult
		// replaces it.
		setResult(RESULT_CANCELED, resultIntent);

		// プログレスバー
		progressBar = findViewById(R.id.PB_YOUTUBE);
		footerView = View.inflate(getApplicationContext(), R.layout.row_youtube_footer, null);
		// Read once here; each row's description visibility follows this field.
		showDescription = settings.prefs.getBoolean("showDescription", false);
		// リスト
		listView = findViewById(R.id.LV_YOUTUBE);
		listView.setScrollingCacheEnabled(false);
		listView.setFastScrollEnabled(true);
		listView.setDivider(new ColorDrawable(0x80696969));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new ChannelItemClickListener(this));
		listView.setOnItemLongClickListener(new ChannelItemLongClickListener(this));
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}


			@Override
			public void onScroll(AbsListView view, int first,
								 int visibleCount, int totalCount) {
				// 後続読み込み
				if (totalCount - visibleCount == first && totalCount > lastScrollPosition) {
					lastScrollPosition = totalCount;
					loadNextPage();
				}
			}

		});

		// 説明
		findViewById(R.id.IB_DESCRIPTION).setOnClickListener(new ChannelClickListener(this, 0));
		// ソート
		sortButton = findViewById(R.id.B_SORT);
		// The button caption is the entry of arr_sort at the stored sort index, which defaults to
		// 0.
		sortButton.setText(getResources().getStringArray(R.array.arr_sort)[settings.prefs.getInt("sort", 0)]);
		sortButton.setOnClickListener(new ConfirmClickListener(4, this));
		// リフレッシュ
		findViewById(R.id.IB_REFRESH).setOnClickListener(new ChannelClickListener(this, 1));
	}


	/**
	 * メニュー作成
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		final MenuItem item = menu.findItem(R.id.M_SEARCH);
		SearchView searchView = (SearchView) item.getActionView();
		// Lets the search field take the full action bar width.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public final boolean onQueryTextSubmit(String query) {
				// reset clears the list and bumps the generation before the new query is stored
				// and its first page is requested.
				query = query.trim();
				reset();
				searchQuery = query;
				loadNextPage();
				// The long-press hint shows at most three times in total across launches, counted
				// in the infoCount preference. It shows at most once per activity instance,
				// because showInfoHint is then cleared.
				if (showInfoHint) {
					if (settings.prefs.getInt("infoCount", 0) < 3) {
						Toast.makeText(getApplicationContext(), R.string.msg_long_press_info, Toast.LENGTH_LONG).show();
						final int infoCount = settings.prefs.getInt("infoCount", 0) + 1;
						final SharedPreferences.Editor editor = settings.prefs.edit();
						editor.putInt("infoCount", infoCount);
						editor.apply();
					}
					showInfoHint = false;
				}
				return true;
			}


			@Override
			public final boolean onQueryTextChange(String newText) {
				return false;
			}

		});
		// Opens the search field as soon as the menu is built. Collapsing it finishes the
		// activity.
		item.expandActionView();
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				return false;
			}


			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				finish();
				return false;
			}

		});
		return true;
	}


	/**
	 * Returns paging to the first page and hides the list behind the progress bar until the next
	 * page arrives. Incrementing searchGeneration makes any load still in flight discard its
	 * result. The adapter's list is emptied and the adapter dropped, so the next page creates a
	 * fresh adapter and sets it on the list.
	 */
	public final void reset() {
		canLoadMore = true;
		pageToken = "";
		searchTerm = "";
		lastScrollPosition = initialValue;
		searchGeneration++;
		listView.removeFooterView(footerView);
		listView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		if (adapter != null) {
			adapter.items = new ArrayList<>();
			adapter.notifyDataSetChanged();
			adapter = null;
		}
	}


	/**
	 * Does nothing once paging has ended. The generation is captured now so the UI-thread callback
	 * can tell whether reset ran while the request was in flight.
	 */
	public final void loadNextPage() {
		if (!canLoadMore) return;
		final int generation = searchGeneration;
		AppExecutors.Holder.INSTANCE.networkIO.execute(() -> {
			String response;
			List<VideoEntry> results;
			// Remembers which token this request used, for the repeated-page check below.
			String requested = pageToken != null ? pageToken : searchTerm;
			try {
				if (pageToken != null) {
					response = settings.searchChannelVideo(searchQuery, pageToken);
				} else {
					response = settings.searchChannelVideo(searchQuery, searchTerm);
				}
				if (settings.isDebug()) Log.d(settings.TAG, response);
				results = VideoParser.parseChannelResponse(response);
				// 同じページが返ってきたら追加せずに終える
				if (results != null && !results.isEmpty() && requested.equals(results.get(0).id)) results.clear();
				// A null parse result shows a JSON error toast, and the UI callback then leaves
				// the list, progress bar and paging state as they are.
				if (results == null) runOnUiThread(() -> Toast.makeText(ActivityChannelSearch.this, R.string.msg_json_error, Toast.LENGTH_SHORT).show());
			} catch (Exception e) {
				if (settings.isDebug()) e.printStackTrace();
				Utils.showException(ActivityChannelSearch.this, e, e.getMessage(), R.string.msg_http_error);
				// A failed request also yields null, so nothing is added and paging does not
				// advance.
				results = null;
			}
			List<VideoEntry> finalResults = results;
			runOnUiThread(() -> {
				// Drops the results of an older search.
				if (generation != searchGeneration) return;
				if (finalResults != null) {
					// The first entry's id becomes the next token; an empty page makes it null.
					pageToken = finalResults.isEmpty() ? null : finalResults.get(0).id;
					if (adapter == null) {
						adapter = new SearchResultAdapter(ActivityChannelSearch.this, finalResults);
						listView.setAdapter(adapter);
					}else {
						adapter.items.addAll(finalResults);
						adapter.notifyDataSetChanged();
					}
					// With no token, the footer is removed and further loads are blocked.
					// Otherwise the token is also kept in searchTerm.
					if (pageToken == null) {
						listView.removeFooterView(footerView);
						canLoadMore = false;
					} else {
						searchTerm = pageToken;
					}
					listView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			});
		});
	}


	@Override
	public final void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}


	@Override
	public final void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);
	}


	/**
	 * Row views are reused through a ResultViewHolder stored as the view tag, so the findViewById
	 * lookups run only when a row is first inflated.
	 */
	public final class SearchResultAdapter extends ArrayAdapter {

		public final LayoutInflater inflater;
		public final int layoutResId;
		/**
		 * Backing list for getCount and getItem. reset swaps in a new empty list before dropping
		 * the adapter.
		 */
		public List<VideoEntry> items;

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ResultViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(layoutResId, parent, false);
				holder = new ResultViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ResultViewHolder) convertView.getTag();
			}
			VideoEntry item = items.get(position);
			if (item != null) {
				// Loads the thumbnail asynchronously behind a placeholder, decoded as RGB_565 (2
				// bytes per pixel instead of 4) and scaled to fit the image view.
				Picasso.get().load(ApiClient.serverUrl(item.thumbnailUrl)).placeholder(R.drawable.noimage).config(Bitmap.Config.RGB_565).fit().into(holder.thumbnailView);
				String title = item.title;
				holder.titleView.setText(title);
				String description = item.description;
				holder.descriptionView.setText(description);
				String uploaded = item.uploaded;
				holder.uploadedView.setText(uploaded);
				String uploader = item.uploader;
				holder.uploaderView.setText(uploader);
				// Set on every bind, because a recycled row may come from any earlier item.
				holder.descriptionView.setVisibility(showDescription ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}


		@Override
		public final int getCount() {
			return items.size();
		}


		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}


		public SearchResultAdapter(Context context, List items) {
			super(context, R.layout.row_youtube, items);
			inflater = LayoutInflater.from(context);
			layoutResId = R.layout.row_youtube;
			this.items = items;
		}


		public final class ResultViewHolder {

			public final ImageView thumbnailView;
			public final TextView titleView;
			public final TextView descriptionView;
			public final TextView uploadedView;
			public final TextView uploaderView;


			public ResultViewHolder(View view) {
				thumbnailView = view.findViewById(R.id.IV_THUMBNAIL);
				titleView = view.findViewById(R.id.TV_TITLE);
				descriptionView = view.findViewById(R.id.TV_DESCRIPTION);
				uploadedView = view.findViewById(R.id.TV_UPLOADED);
				uploaderView = view.findViewById(R.id.TV_UPLOADER);
			}

		}

	}

}
