package net.zaldatec.new_video_alarm.ui;

import dialogs.DialogHelper;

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
import androidx.fragment.app.b0_2;
import androidx.fragment.app.o_2;
import androidx.fragment.app.p;
import androidx.fragment.app.q_2;
import androidx.fragment.app.t_2;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import activityresult.StartActivityForResultContract;

import appcompat.ActionBar;
import appcompat.AppCompatBaseActivity;
import appcompat.ActionBarImpl;

import callbacks.ActivityResultCallbackImpl;

import common.ApiClient;

import holiday.HolidayRepository;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import app.listeners.HolidayListDialogFragment;

import listeners.HolidayDialogCallback;

import net.zaldatec.new_video_alarm.R;

import settings.KeywordDefaultListener;

import xmlinflate.PreferenceXmlInflater;

/**
 * 設定画面のActivity
 */
public class ActivitySetting extends AppCompatBaseActivity {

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
            b0_2 manager = A();

            // フラグメント上に表示する
            androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager);
            transaction.e(R.id.FL_SETTING, new SettingsFragment(), null, 2);
            transaction.d(false);
        }

        // ActionBarを取得しupボタンを有効化する
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ((ActionBarImpl) actionBar).setDisplayOptions(4, 4);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // upボタンタップ時
            onBackPressed();
            return true;
        } else if (itemId == R.id.M_GCP) {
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
        return super.onOptionsItemSelected(item);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public final void finish() {

        super.finish();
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
        this.overridePendingTransition(0, 0);
    }

    /**
     * 設定画面フラグメントクラス
     */
    public static class SettingsFragment extends androidx.preference.c implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        public static final int DEFAULT_FLAG = 0;

        // アクティビティ
        public t_2 hostActivity;

        // アプリ共通設定オブジェクト
        public ApiClient appPreferences;

        // アラーム音設定
        public Preference ringtonePreference;
        public q_2 ringtonePickerLauncher;

        // API Key
        public EditTextPreference apiKeyPreference;

        // 休日設定
        public Preference holidayPreference;
        public final HolidayDialogCallback holidayDialogCallback = new HolidayDialogCallback(this);

        /**
         * {@inheritDoc}
         */
        @Override
        public final void C() {

            D = true;
            androidx.preference.f_2 manager = V.g.c_3;
            SharedPreferences preferences = null;
            if ( manager != null ){
                preferences = manager.d();
            }
            Objects.requireNonNull( preferences ).unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void D() {

            D = true;
            androidx.preference.f_2 manager = V.g.c_3;
            SharedPreferences preferences = null;
            if ( manager != null ){
                preferences = manager.d();
            }
            Objects.requireNonNull( preferences ).registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void X(String rootKey) {

            // 画面生成
            androidx.preference.f_2 manager = this.V;
            if (manager == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            Context context = this.S();

            manager.e = true;
            PreferenceXmlInflater xmlInflater = new PreferenceXmlInflater(context, manager);
            XmlResourceParser parser = context.getResources().getXml( R.xml.pref_setting);
            PreferenceGroup screen;
            try {
                screen = xmlInflater.inflate(parser);
            } finally {
                parser.close();
            }

            PreferenceScreen preferenceScreen = (PreferenceScreen) screen;
            preferenceScreen.j(manager);

            SharedPreferences.Editor editor = manager.d;
            if (editor != null) {
                editor.apply();
            }
            manager.e = false;

            if (rootKey != null) {
                Preference found = preferenceScreen.x(rootKey);
                if (found instanceof PreferenceScreen) {
                    preferenceScreen = (PreferenceScreen) found;
                } else {
                    throw new IllegalArgumentException(androidx.activity.e_2.j("Preference object with key ", rootKey, " is not a PreferenceScreen"));
                }
            }
            PreferenceScreen preferenceScreen2 = preferenceScreen;
            boolean changed = true;

            androidx.preference.f_2 manager1 = this.V;
            PreferenceScreen preferenceScreen3 = preferenceScreen2;
            PreferenceGroup current = manager1.g;

            if (preferenceScreen3 == current) {
                changed = false;
            } else {
                if (current != null) {
                    current.m();
                }
                manager1.g = preferenceScreen3;
            }

            if (changed) {
                PreferenceScreen preferenceScreen4 = preferenceScreen2;
                if (preferenceScreen4 != null) {
                    this.X = true;
                    if (this.Y) {
                        Handler handler = this.a0;
                        if (!handler.hasMessages(1)) {
                            handler.obtainMessage(1).sendToTarget();
                        }
                    }
                }
            }

            // アクティビティを取得する
            this.hostActivity = this.Q();

            // アプリ共通設定オブジェクトを生成
            this.appPreferences = new ApiClient(this.hostActivity);

            // アラーム音
            this.ringtonePreference = this.d("pick_alarm_ringtone");
            Objects.requireNonNull(this.ringtonePreference).f = new RingtoneClickListener();
            this.updateRingtoneSummary();

            // API Key
            this.apiKeyPreference = (EditTextPreference) this.d("api_key");
            Objects.requireNonNull(this.apiKeyPreference).U = new androidx.activity.e_2();
            this.updateApiKeySummary();

            // キーワード初期値
            EditTextPreference keywordPreference = (EditTextPreference) this.d("keywordDefault");
            Objects.requireNonNull(keywordPreference).U = new KeywordDefaultListener();

            // 休日
            this.holidayPreference = this.d("holiday");
            Preference pref = this.holidayPreference;
            Objects.requireNonNull(pref).f = new RingtoneClickListener();
            pref.u(HolidayRepository.getHolidaySummary(this.hostActivity));

            // アラーム音ピッカーの結果受け取りを登録する
            StartActivityForResultContract contract = new StartActivityForResultContract();
            ActivityResultCallbackImpl callback = new ActivityResultCallbackImpl(2, this);
            o_2 registryProvider = new o_2(this);
            if (this.b > 1) {
                throw new IllegalStateException("Fragment " + this
                        + " is attempting to registerForActivityResult after being created. Fragments must call registerForActivityResult() before they are created (i.e. initialization, onAttach(), or onCreate()).");
            }
            AtomicReference reference = new AtomicReference<>();
            p preAttachedListener = new p(this, registryProvider, reference, contract, callback);
            if (this.b >= 0) {
                preAttachedListener.a();
            } else {
                this.S.add(preAttachedListener);
            }
            this.ringtonePickerLauncher = new q_2(reference);
        }

        /**
         * アラーム音の表示を更新する。
         */
        public final void updateRingtoneSummary() {

            String ringtoneString = this.appPreferences.getRingtoneUri();

            if (TextUtils.isEmpty(ringtoneString)) {

                // 設定なし
                this.ringtonePreference.u(this.ringtonePreference.b
                        .getString(R.string.pref_ringtone_silent));
            } else {
                Uri ringtoneUri = Uri.parse(ringtoneString);
                Ringtone ringtone = RingtoneManager.getRingtone(this.hostActivity, ringtoneUri);
                if (ringtone == null) {
                    this.ringtonePreference.u(null);
                } else {
                    this.ringtonePreference.u(ringtone.getTitle(this.hostActivity));
                }
            }
        }

        /**
         * API Keyの表示を更新する。
         */
        public final void updateApiKeySummary() {

            if (TextUtils.isEmpty(this.appPreferences.getString("api_key", ""))) {

                // 設定なし
                this.apiKeyPreference.u(this.apiKeyPreference.b
                        .getString(R.string.str_shared_api_key));
            } else {

                // 設定あり
                this.apiKeyPreference.u(this.appPreferences.getString("api_key", ""));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if (key.equals("api_key")) {

                this.updateApiKeySummary();
            }
        }

        /**
         * 設定項目タップリスナークラス
         */
        public final class RingtoneClickListener implements Preference.d_2 {

            /**
             * {@inheritDoc}
             */
            @Override
            public final void a(Preference preference) {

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

                    ringtonePickerLauncher.a(ringtonePickerIntent);
                    hostActivity.overridePendingTransition(0, 0);

                } else if ( preference == holidayPreference ) {

                    // 休日一覧を表示する
                    final FragmentManager fragmentManager = m();

                    HolidayListDialogFragment dialog = new HolidayListDialogFragment();
                    Bundle bundle = new Bundle();
                    dialog.V( bundle );
                    DialogHelper.show(fragmentManager, dialog, "DIALOG_HOLIDAY",
                            SettingsFragment.this, holidayDialogCallback);
                }
            }
        }

    }
}
