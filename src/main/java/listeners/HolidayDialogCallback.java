/*
 * Refreshes the holiday preference summary from the database whenever a fragment result arrives.
 * The request key and bundle are not read.
 */
package listeners;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;

import holiday.HolidayRepository;
import net.zaldatec.new_video_alarm.ui.ActivitySetting;

/**
 * 休日一覧ダイアログを閉じたとき、休日設定の表示を更新する
 */
public final class HolidayDialogCallback implements FragmentResultListener {

    public final ActivitySetting.SettingsFragment fragment;

    public HolidayDialogCallback(ActivitySetting.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // Uses requireContext, so the settings fragment must still be attached when the result is
        // delivered.
        this.fragment.holidayPreference.setSummary(
                HolidayRepository.getHolidaySummary(this.fragment.requireContext()));
    }
}
