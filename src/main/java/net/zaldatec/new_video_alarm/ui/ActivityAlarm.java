/*
 * Shows the stored alarms as rows in a ListView and routes user actions to listener, callback and
 * task classes. onCreate builds the views and registers click handlers and the activity-result
 * launchers. It then shows two tagged progress dialogs while a UiUpdateTask and a DeferredTask,
 * each given this activity, run on the shared executor. AlarmAdapter binds each AlarmData to a
 * recycled row through a ViewHolder, colouring day labels and text by the enable flag. Editing
 * goes through editLauncher to ActivityAlarmEdit, with the result handled by EditResultCallback,
 * and the options menu opens the about dialog, a developer item list or external links.
 */
package net.zaldatec.new_video_alarm.ui;

import helper.DialogHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import app.alarm.AlarmUtils;

import app.listeners.AboutDialogFragment;
import app.listeners.AlarmCheckChangeListener;
import app.listeners.AlarmDialogListener;
import app.listeners.AlarmTouchListener;
import app.listeners.AlarmToolbarClickListener;
import app.listeners.ItemClickListener;
import app.listeners.ListItemClickListener;
import app.listeners.ProgressDialogFragment;

import results.EditResultCallback;

import callbacks.ActivityResultCallbackImpl;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AppCompatActivity;
import app.task.DeferredTask;
import app.task.UiUpdateTask;

import core.ApiClient;
import core.AppExecutors;

import model.AlarmData;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import handlers.ConfirmClickListener;

import java.util.List;

import net.zaldatec.new_video_alarm.R;

/**
 * Its fields are public, and the listener, callback and task objects are each constructed with
 * this activity; apiClient, listView and both launchers stay null until onCreate assigns them.
 */
public class ActivityAlarm extends AppCompatActivity {
    public static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    public ActivityResultLauncher<Intent> editLauncher;
    public ApiClient apiClient;
    public ListView listView;
    /**
     * Starts null and is not assigned in onCreate, so any reader must allow for null until an
     * AlarmAdapter is set.
     */
    public AlarmAdapter adapter = null;
    public int selectedIndex = -1;
	public ActivityResultLauncher<String[]> permissionLauncher;

	/**
	 * Shows a progress dialog under the tag DIALOG_PROGRESS, then queues a UiUpdateTask with code
	 * 7 and alarmData on the shared executor; onCreate passes null here for the first load.
	 */
	public final void updateAlarm(AlarmData alarmData)
    {
		DialogHelper.show(getSupportFragmentManager(),
			ProgressDialogFragment.newInstance(getString(R.string.msg_wait_get_list), false),
			"DIALOG_PROGRESS", null, null);
		AppExecutors.Holder.INSTANCE.executor.execute(new UiUpdateTask(this, 7, alarmData));

    }

	/**
	 * Starts ActivityAlarmEdit for record recno with an empty share extra; the result arrives at
	 * the EditResultCallback registered in onCreate, so this only works after onCreate has run.
	 */
	public final void openAlarmEdit(int recno)
    {
		Intent intent = new Intent(getApplicationContext(), ActivityAlarmEdit.class);
		// 編集画面に渡す値をセット
		intent.putExtra("recno", recno);
		intent.putExtra("share", "");

		editLauncher.launch(intent);

		// Passing 0 for both animations makes the switch to the edit screen happen without a
		// transition.
		overridePendingTransition(0, 0);
	}

	@Override
    public final void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		apiClient = new ApiClient(getApplicationContext());
		listView = findViewById(R.id.LV_MAIN);
		// ListView shows this empty view whenever the adapter is absent or has no rows, which
		// covers the time before any adapter is set.
		listView.setEmptyView(findViewById(R.id.TV_EMPTY));
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(new ListItemClickListener(this, 0));

		// 操作ボタンイベント登録
		findViewById(R.id.IB_SETTINGS).setOnClickListener(new AlarmToolbarClickListener(this, 0));
		// The add button goes through ConfirmClickListener with code 3, while the settings and
		// sort buttons share AlarmToolbarClickListener and differ only by code 0 or 1.
		findViewById(R.id.B_ADD).setOnClickListener(new ConfirmClickListener(3, this));
		findViewById(R.id.IB_SORT).setOnClickListener(new AlarmToolbarClickListener(this, 1));

		updateAlarm(null);

		// registerForActivityResult must be called before the activity is started, which is why
		// both launchers are created here in onCreate rather than when first needed.
		ActivityResultContracts.StartActivityForResult editContract = new ActivityResultContracts.StartActivityForResult();
		editLauncher = registerForActivityResult(editContract, new EditResultCallback(this));

		ActivityResultContracts.RequestMultiplePermissions requestContract = new ActivityResultContracts.RequestMultiplePermissions();
		// Permission results go to ActivityResultCallbackImpl with code 1.
		permissionLauncher = registerForActivityResult(requestContract, new ActivityResultCallbackImpl(1, this));

		// This dialog has its own tag, DIALOG_PROGRESS_INIT, so it can be found apart from the
		// DIALOG_PROGRESS one that updateAlarm showed just above; both can be up at once.
		DialogHelper.show(getSupportFragmentManager(),
			ProgressDialogFragment.newInstance("Loading...", false),
			"DIALOG_PROGRESS_INIT", null, null);
		// DeferredTask runs with code 12 on the same shared executor as the list load.
		AppExecutors.Holder.INSTANCE.executor.execute(new DeferredTask(12, this));
    }

	/**
	 * Handled items reach the final return true so the menu stops dispatching; any other id goes
	 * to the superclass and its result is returned unchanged.
	 */
	@Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId()) {
			case R.id.M_ABOUT:
				FragmentManager fragmentManager = getSupportFragmentManager();
				AboutDialogFragment aboutDialog = new AboutDialogFragment();
				aboutDialog.setArguments(new Bundle());
				DialogHelper.show(fragmentManager, aboutDialog, "DIALOG_ABOUT", null, null);
				break;
			case R.id.M_DEVELOPER:
				// entries supplies the labels shown in the list, and values is handed to
				// AlarmDialogListener with code 0 and this activity.
				String[] entries = getResources().getStringArray(R.array.developer_entries);
				String[] values = getResources().getStringArray(R.array.developer_values);

				MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(
					this, R.style.MyAlertDialogTheme_Monospace);
				alertDialogBuilder.setTitle(R.string.menu_developer);
				// With a null listener the cancel button only dismisses the dialog.
				alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
				AlarmDialogListener dialogListener = new AlarmDialogListener(this, 0, values);
				alertDialogBuilder.setItems(entries, dialogListener);

				alertDialogBuilder.show();
				break;
			case R.id.M_FOLLOW:
				try {
					// The profile URL resource is a format string whose placeholder is filled with
					// the account name.
					Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(String.format(getString(R.string.url_twitter_profile),
							"example_user")));
					// NEW_TASK with CLEAR_TASK opens the link in a fresh task instead of on top of
					// this activity's stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);

					overridePendingTransition(0, 0);
				} catch (Exception e) {
					// startActivity throws ActivityNotFoundException when nothing can open the
					// URI; catching it here only logs the trace and keeps the activity running.
					e.printStackTrace();
				}
				break;
			case R.id.M_PRIVACY:
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.url_privacy_policy)));
					// Uses the same launch flags, no-animation switch and error handling as the
					// follow link.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);

					overridePendingTransition(0, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alarm, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

	@Override
	public final void onBackPressed() {
		// Back closes this activity directly with finish() instead of the default back handling.
		finish();
	}

	/**
	 * As an inner class, the adapter calls the activity's getString and getResources directly
	 * while building rows.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public final class AlarmAdapter extends ArrayAdapter<AlarmData>
    {
        public boolean touched;
        public final Context context;
        public final LayoutInflater inflater;
        public final int layoutResId;

        public List<AlarmData> alarms;

        /**
         * The list goes both to ArrayAdapter and to the alarms field; getItem and getCount read
         * the field, so the field's list is what the rows show.
         */
        public AlarmAdapter(ActivityAlarm context, List<AlarmData> alarms) {
            super(context, R.layout.row_alarm, alarms);

            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.layoutResId = R.layout.row_alarm;
            this.alarms = alarms;
        }

        @Override
        public final AlarmData getItem(int i) {
            // Reads the alarms field directly, so an index outside the list throws
            // IndexOutOfBoundsException.
            return alarms.get(i);
        }

        @Override
        public final int getCount() {
            // The row count follows the alarms field, so after replacing or changing that list
            // notifyDataSetChanged is needed for the ListView to redraw.
            return alarms.size();
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent)
        {
            ViewHolder holder;
            View rowView = convertView;

            // A null convertView means there is no recycled row, so one is inflated and its
            // ViewHolder is stored in the tag; otherwise the holder cached on the recycled view is
            // reused, which avoids repeat findViewById calls.
            if (rowView == null) {
                rowView = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder)rowView.getTag();
            }

            final AlarmData alarm = getItem(position);
            if(alarm != null) {
                holder.enableSwitch.setChecked(alarm.enable == 1);
                // New listeners are made on each bind with the current position, so a recycled row
                // reports this row and not the one it showed before.
                holder.enableSwitch.setOnTouchListener(new AlarmTouchListener(this));
                holder.enableSwitch.setOnCheckedChangeListener(new AlarmCheckChangeListener(this, parent, position));

                // skip and enable are ints where only the value 1 counts as set.
                boolean skipped = alarm.skip == 1;
                holder.skipCheckBox.setChecked(skipped);
                holder.skipCheckBox.setOnClickListener(new ItemClickListener(parent, position));

                holder.titleView.setText(alarm.title);
                holder.timeView.setText(AlarmUtils.formatTime(context, alarm.hour, alarm.minute));

                // Day labels get faded colours when enable is 0 and strong ones otherwise; week1
                // and week7 each have their own colour, while the other days share day2Color.
                String  day1Color, day2Color, day7Color;
                String weekText = "";
                if(alarm.enable == 0) {
                    day1Color = "#FFCCE5";
                    day2Color = "#CCCCCC";
                    day7Color = "#CCE9FF";
                }else {
                    day1Color = "#FF69B4";
                    day2Color = "#000000";
                    day7Color = "#0094FF";
                }

                // With no week flag set, the row shows the once label. Otherwise each set day is
                // appended after a space. For example, enable 1 with week1 and week3 set gives "
                // <font color=#FF69B4>…</font> <font color=#000000>…</font>", and trim drops the
                // leading space before Html.fromHtml renders it.
                if(alarm.week1 == 0 && alarm.week2 == 0 && alarm.week3 == 0 &&
                        alarm.week4 == 0 && alarm.week5 == 0 && alarm.week6 == 0 && alarm.week7 == 0){
                    weekText += "<font color=" + day2Color + ">" + getString(R.string.str_once) + "</font>" ;
                }else {
                    if (alarm.week1 == 1)
                        weekText += " <font color=" + day1Color + ">" + getString(R.string.str_week1) + "</font>" ;
                    if (alarm.week2 == 1)
                        weekText += " <font color=" + day2Color + ">" + getString(R.string.str_week2) + "</font>" ;
                    if (alarm.week3 == 1)
                        weekText += " <font color=" + day2Color + ">" + getString(R.string.str_week3) + "</font>" ;
                    if (alarm.week4 == 1)
                        weekText += " <font color=" + day2Color + ">" + getString(R.string.str_week4) + "</font>" ;
                    if (alarm.week5 == 1)
                        weekText += " <font color=" + day2Color + ">" + getString(R.string.str_week5) + "</font>" ;
                    if (alarm.week6 == 1)
                        weekText += " <font color=" + day2Color + ">" + getString(R.string.str_week6) + "</font>" ;
                    if (alarm.week7 == 1)
                        weekText += " <font color=" + day7Color + ">" + getString(R.string.str_week7) + "</font>" ;
                }
                holder.weekView.setText(Html.fromHtml(weekText.trim()));

                // mode indexes arr_mode directly, so it must lie within that array or an
                // ArrayIndexOutOfBoundsException is thrown.
                holder.modeView.setText(getResources().getStringArray(R.array.arr_mode)[alarm.mode]);

                // The info line shows the keyword for mode 0, the video title for modes 1 and 2,
                // and the file name for mode 3.
                if(alarm.mode == 0)
                    holder.infoView.setText(alarm.keyword);
                else if(alarm.mode == 1)
                    holder.infoView.setText(alarm.videoTitle);
                else if(alarm.mode == 2)
                    holder.infoView.setText(alarm.videoTitle);
                else if(alarm.mode == 3)
                    holder.infoView.setText(alarm.fileName);

                // Enabled rows use black text and an active skip box; otherwise the text is light
                // grey and the skip box cannot be toggled.
                if(alarm.enable == 1) {
                    holder.titleView.setTextColor(Color.BLACK);
                    holder.timeView.setTextColor(Color.BLACK);
                    holder.modeView.setTextColor(Color.BLACK);
                    holder.infoView.setTextColor(Color.BLACK);

                    holder.skipCheckBox.setTextColor(Color.BLACK);
                    holder.skipCheckBox.setEnabled(true);
                }else {
                    holder.titleView.setTextColor(Color.LTGRAY);
                    holder.timeView.setTextColor(Color.LTGRAY);
                    holder.modeView.setTextColor(Color.LTGRAY);
                    holder.infoView.setTextColor(Color.LTGRAY);

                    holder.skipCheckBox.setTextColor(Color.LTGRAY);
                    holder.skipCheckBox.setEnabled(false);
                }
            }
            return rowView;
        }

        /**
         * Looks up each child view once when a row is inflated; the casts assume row_alarm holds
         * these ids with these widget types.
         */
        public final class ViewHolder
        {
            public final SwitchCompat enableSwitch;
            public final CheckBox skipCheckBox;

            public final TextView titleView, timeView, weekView, modeView, infoView;

            public ViewHolder(View view)
            {
                enableSwitch = (SwitchCompat)view.findViewById(R.id.S_ENABLE);
                skipCheckBox = (CheckBox)view.findViewById(R.id.CB_SKIP);

                titleView = (TextView)view.findViewById(R.id.TV_TITLE);
                timeView = (TextView)view.findViewById(R.id.TV_TIME);
                weekView = (TextView)view.findViewById(R.id.TV_WEEK);
                modeView = (TextView)view.findViewById(R.id.TV_MODE);
                infoView = (TextView)view.findViewById(R.id.TV_INFO);
            }
        }
    }

}
