/*
 * Settings screen that hosts a preference fragment and runs every screen change with no transition
 * animation. The activity adds SettingsFragment only on first creation, turns on the action-bar up
 * arrow, and handles two menu items: back navigation, and opening a URL taken from a string
 * resource. The fragment inflates pref_setting, hooks up the ringtone and holiday entries and two
 * text entries, and keeps the ringtone and API key summaries current. While the fragment is
 * resumed, it listens for shared-preference changes. Ringtone picker results come back through a
 * launcher that is registered during fragment creation.
 */
package net.zaldatec.new_video_alarm.ui;

import helper.DialogHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import callbacks.ActivityResultCallbackImpl;

import core.ApiClient;

import holiday.HolidayRepository;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import app.listeners.HolidayListDialogFragment;

import listeners.HolidayDialogCallback;

import net.zaldatec.new_video_alarm.R;

import settings.KeywordDefaultListener;


/**
 * 設定画面のActivity
 */
public class ActivitySetting extends AppCompatActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // レイアウトを反映する
        setContentView(R.layout.activity_setting);

        // activityの初回生成時のみ
        if (savedInstanceState == null) {

            // フラグメントマネージャを取得する
            FragmentManager manager = getSupportFragmentManager();

            // フラグメント上に表示する
            manager.beginTransaction().replace(R.id.FL_SETTING, new SettingsFragment()).commit();
        }

        // ActionBarを取得しupボタンを有効化する
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // Both the mask and the value are 4, the ActionBar DISPLAY_HOME_AS_UP bit, so only the
            // up arrow is switched on and other display options are left unchanged; the null check
            // covers themes without an action bar.
            actionBar.setDisplayOptions(4, 4);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // android.R.id.home is the id the action bar gives the up arrow, so tapping it behaves
        // like the back key.
        if (itemId == android.R.id.home) {
            // upボタンタップ時
            onBackPressed();
            return true;
        } else if (itemId == R.id.M_GCP) {
            // The URL comes from a string resource and the flags start the viewer in a new,
            // cleared task. Any failure to start it, such as no app handling the URI, is printed
            // and swallowed, so the item still reports as handled.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(this.getString(R.string.url_gcp)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.startActivity(intent);
                this.overridePendingTransition(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        }
        // Items other than these two fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public final void finish() {

        super.finish();
        // Called after super.finish so the closing transition is suppressed, matching the zero
        // animations used when resuming.
        overridePendingTransition(0, 0);
    }

    /**
     * オプションメニュー生成
     *
     * @param menu メニュー
     * @return true = メニュー表示
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        // オプションメニューを生成する
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResume() {

        super.onResume();
        // Suppresses the enter animation each time the activity comes back to the foreground.
        this.overridePendingTransition(0, 0);
    }

    /**
     * 設定画面フラグメントクラス
     */
    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        public static final int DEFAULT_FLAG = 0;

        // アクティビティ
        public FragmentActivity hostActivity;

        // アプリ共通設定オブジェクト
        public ApiClient appPreferences;

        // アラーム音設定
        public Preference ringtonePreference;
        /**
         * Registered in onCreatePreferences and launched from the ringtone click; the picker's
         * result goes to the ActivityResultCallbackImpl passed at registration.
         */
        public ActivityResultLauncher<Intent> ringtonePickerLauncher;

        // API Key
        public EditTextPreference apiKeyPreference;

        // 休日設定
        public Preference holidayPreference;
        /**
         * Built with this fragment and handed to DialogHelper together with the holiday list
         * dialog.
         */
        public final HolidayDialogCallback holidayDialogCallback = new HolidayDialogCallback(this);

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onPause() {

            super.onPause();
            SharedPreferences manager = getPreferenceScreen().getSharedPreferences();
            SharedPreferences preferences = null;
            if ( manager != null ){
                preferences = manager;
            }
            // Undoes the registration made in onResume, so summary updates only run while the
            // fragment is resumed; requireNonNull throws NullPointerException if the screen has no
            // SharedPreferences.
            Objects.requireNonNull( preferences ).unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onResume() {

            super.onResume();
            SharedPreferences manager = getPreferenceScreen().getSharedPreferences();
            SharedPreferences preferences = null;
            if ( manager != null ){
                preferences = manager;
            }
            // Pairs with onPause so the listener is registered once per resume and never left
            // attached after pausing.
            Objects.requireNonNull( preferences ).registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // 画面生成
            setPreferencesFromResource(R.xml.pref_setting, rootKey);

            // アクティビティを取得する
            this.hostActivity = this.requireActivity();

            // アプリ共通設定オブジェクトを生成
            this.appPreferences = new ApiClient(this.hostActivity);

            // アラーム音
            this.ringtonePreference = this.findPreference("pick_alarm_ringtone");
            // hostActivity and appPreferences must be set above before updateRingtoneSummary and
            // updateApiKeySummary run, since both read them; each requireNonNull fails fast if a
            // key is missing from pref_setting.
            Objects.requireNonNull(this.ringtonePreference).setOnPreferenceClickListener(new RingtoneClickListener());
            this.updateRingtoneSummary();

            // API Key
            this.apiKeyPreference = (EditTextPreference) this.findPreference("api_key");
            // The API key and keyword default fields are given the same kind of bind listener.
            Objects.requireNonNull(this.apiKeyPreference).setOnBindEditTextListener(new KeywordDefaultListener());
            this.updateApiKeySummary();

            // キーワード初期値
            EditTextPreference keywordPreference = (EditTextPreference) this.findPreference("keywordDefault");
            Objects.requireNonNull(keywordPreference).setOnBindEditTextListener(new KeywordDefaultListener());

            // 休日
            this.holidayPreference = this.findPreference("holiday");
            Preference pref = this.holidayPreference;
            // The holiday entry reuses RingtoneClickListener, whose onPreferenceClick tells the
            // entries apart by identity; its summary is computed once here from HolidayRepository
            // and not refreshed by onSharedPreferenceChanged.
            Objects.requireNonNull(pref).setOnPreferenceClickListener(new RingtoneClickListener());
            pref.setSummary(HolidayRepository.getHolidaySummary(this.hostActivity));

            // アラーム音ピッカーの結果受け取りを登録する
            ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
            ActivityResultCallbackImpl callback = new ActivityResultCallbackImpl(2, this);
            // registerForActivityResult runs during fragment creation, which AndroidX requires
            // before the fragment is started; the launcher is only used later from a click.
            this.ringtonePickerLauncher = registerForActivityResult(contract, callback);
        }

        /**
         * アラーム音の表示を更新する。
         */
        public final void updateRingtoneSummary() {

            // TextUtils.isEmpty treats null and "" alike, so both show the silent label. Otherwise
            // the stored URI is resolved through RingtoneManager and its title is shown; if no
            // Ringtone can be built, the summary is cleared to null.
            String ringtoneString = this.appPreferences.getRingtoneUri();

            if (TextUtils.isEmpty(ringtoneString)) {

                // 設定なし
                this.ringtonePreference.setSummary(this.ringtonePreference.getContext()
                        .getString(R.string.pref_ringtone_silent));
            } else {
                Uri ringtoneUri = Uri.parse(ringtoneString);
                Ringtone ringtone = RingtoneManager.getRingtone(this.hostActivity, ringtoneUri);
                if (ringtone == null) {
                    this.ringtonePreference.setSummary(null);
                } else {
                    this.ringtonePreference.setSummary(ringtone.getTitle(this.hostActivity));
                }
            }
        }

        /**
         * API Keyの表示を更新する。
         */
        public final void updateApiKeySummary() {

            // The key is read with "" as fallback; when blank, the summary shows the shared-key
            // label, otherwise the key text itself.
            if (TextUtils.isEmpty(this.appPreferences.getString("api_key", ""))) {

                // 設定なし
                this.apiKeyPreference.setSummary(this.apiKeyPreference.getContext()
                        .getString(R.string.str_shared_api_key));
            } else {

                // 設定あり
                this.apiKeyPreference.setSummary(this.appPreferences.getString("api_key", ""));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Only api_key changes refresh a summary; every other key is ignored here.
            if (key.equals("api_key")) {

                this.updateApiKeySummary();
            }
        }

        /**
         * 設定項目タップリスナークラス
         */
        public final class RingtoneClickListener implements Preference.OnPreferenceClickListener {

            /**
             * {@inheritDoc}
             */
            @Override
            public final boolean onPreferenceClick(Preference preference) {

                // Reference equality with the fields set in onCreatePreferences decides which of
                // the two entries was tapped.
                if ( preference == ringtonePreference){

                    Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                    // ピッカーのオプション設定
                    ringtonePickerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_ALARM);    // アラームのみ表示
                    ringtonePickerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
                            true);							// "デフォルト"項目表示
                    ringtonePickerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
                            true);							// "サイレント"項目表示
                    ringtonePickerIntent.putExtra( RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                            Settings.System.DEFAULT_ALARM_ALERT_URI);							// デフォルト選択

                    // Maps the stored value to the picker's preselection: null selects the default
                    // alarm sound, "" selects silent through a null existing URI, and anything
                    // else is parsed. updateRingtoneSummary, by contrast, shows the silent label
                    // for both null and "".
                    String uriString = appPreferences.getRingtoneUri();
                    Uri uri = null;
                    if (uriString == null){
                        uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                    } else {
                        if (uriString.length() == 0){
                            uri = null;         // サイレント選択中
                        } else {
                            uri = Uri.parse(uriString);
                        }
                    }

                    // 現在の選択
                    ringtonePickerIntent.putExtra(
                            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);

                    ringtonePickerLauncher.launch(ringtonePickerIntent);
                    // Suppresses the transition into the picker, as the activity does elsewhere.
                    hostActivity.overridePendingTransition(0, 0);

                } else if ( preference == holidayPreference ) {

                    // 休日一覧を表示する
                    final FragmentManager fragmentManager = getParentFragmentManager();

                    HolidayListDialogFragment dialog = new HolidayListDialogFragment();
                    // The dialog gets an empty argument bundle and is shown under the tag
                    // DIALOG_HOLIDAY, with this fragment and the shared callback.
                    Bundle bundle = new Bundle();
                    dialog.setArguments( bundle );
                    DialogHelper.show(fragmentManager, dialog, "DIALOG_HOLIDAY",
                            SettingsFragment.this, holidayDialogCallback);
                }
                // Returning true marks the click as handled for either entry and for any other
                // preference this listener is set on.
                return true;
            }
        }

    }
}
