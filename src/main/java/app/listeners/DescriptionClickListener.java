/*
 * Click handler for the video search screen, with two behaviours chosen by mode. Mode 0 flips the
 * saved showDescription preference and redraws the results list. Any other mode restarts the
 * current search from its first page.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import net.zaldatec.new_video_alarm.ui.ActivityVideoSearch;

public final class DescriptionClickListener implements View.OnClickListener {

    public final ActivityVideoSearch search;
    public final int mode;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                final ActivityVideoSearch activity = this.search;
                // 結果リスト未作成の場合は更新しない
                if (activity.resultsAdapter == null) {
                    break;
                }
                // The new value inverts the stored preference rather than the field, so the field
                // and the preference are brought back in sync on every toggle.
                activity.showDescription = !activity.appPreferences.prefs.getBoolean("showDescription", false);
                final SharedPreferences.Editor editor = activity.appPreferences.prefs.edit();
                editor.putBoolean("showDescription", activity.showDescription);
                editor.apply();
                // Redraws the existing rows so they pick up the new flag without reloading
                // results.
                activity.resultsAdapter.notifyDataSetChanged();
                break;
            }
            default: {
                final ActivityVideoSearch activity = this.search;
                // 検索キーワードなしの場合
                if (TextUtils.isEmpty(activity.query)) {
                    break;
                }
                // 初期表示用データ設定
                activity.resetSearch();
                // 次ページを取得
                activity.loadNextPage();
                break;
            }
        }
    }

    public DescriptionClickListener(@NonNull ActivityVideoSearch search, int mode) {
        this.mode = mode;
        this.search = search;
    }
}
