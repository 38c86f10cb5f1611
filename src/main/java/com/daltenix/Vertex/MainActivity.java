/*
 * Hosts the command-list fragment and turns broadcast messages into screen feedback. A progress
 * text shows a non-cancelable progress dialog. A pop message closes the progress dialog and shows
 * a toast, and a display message closes it and shows an alert. Any other action sets the title.
 * Each received message also broadcasts ACTION_UPDATELIST so the list refreshes. The fragment
 * calls back into the activity for the Bluetooth permission check and the connect step.
 */
package com.daltenix.Vertex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.IXRENO.BLEUtility.BLEUtility;
import com.UI.Utility.MyLog;

/**
 * Hosts the command list, shows the messages it broadcasts and connects to the device.
 */
public class MainActivity extends FragmentActivity {
	private final String mTag = "MainActivity";
	private static final int C_RequestBT = 1;
	private ExpandaListActivity mListFragment;
	private ProgressDialog mProgressDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first so the settings store is ready before the layout and fragment are built.
		DalteNixSetting.init(this);
		setContentView(R.layout.activity_main);

		// On recreation the fragment manager restores the fragment itself. Adding a new one here
		// would stack a second copy, so the existing one is looked up instead.
		if (savedInstanceState == null) {
			mListFragment = ExpandaListActivity.newInstance();
			// commitNow adds the fragment before onCreate returns, so mListFragment is attached
			// from the start.
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mListFragment).commitNow();
		} else {
			mListFragment = (ExpandaListActivity) getSupportFragmentManager().findFragmentById(R.id.content_frame);
		}
		ContextCompat.registerReceiver(this, mMsgReceiver, makeMsgIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(mMsgReceiver);
		dismissProgress();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_darkTheme) {
			// Flips the fragment's darkTheme flag and relabels the item to offer the opposite
			// theme next.
			mListFragment.darkTheme = !mListFragment.darkTheme;
			item.setTitle(mListFragment.darkTheme ? R.string.menustr_normalTheme : R.string.menustr_darkTheme);
			mListFragment.changeTheme();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true, after asking for them, while the Bluetooth permissions are missing.
	 */
	public boolean f_NeedRequestBT() {
		// Runtime Bluetooth scan and connect permissions exist only from Android 12 (S). Below
		// that the method reports that nothing is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
		String[] perms = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		for (String perm : perms) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				// Asks for both permissions as soon as one of them is missing.
				requestPermissions(perms, C_RequestBT);
				return true;
			}
		}
		return false;
	}

	/**
	 * Connects to the device; once connected, syncs its clock and reads all settings.
	 */
	public void f_ConnectDalteNix() {
		MyLog.d(mTag, "f_ConnectDalteNix begin");
		showProgress(getString(R.string.popConnting));
		// On success the clock sync runs before the work after connecting, and in that order.
		if (BLEUtility.getInstance().connect()) {
			dismissProgress();
			mListFragment.f_CheckSyncRTC(true);
			mListFragment.doThingsAfterConnted();
		} else {
			// The display-message path also closes the progress dialog shown above.
			showMessage("ACTION_DSP_MSG", getString(R.string.popNoDevice));
		}
	}

	private void showProgress(String msg) {
		// A single dialog is made once and reused, so repeated progress messages only change its
		// text.
		if (mProgressDlg == null) {
			mProgressDlg = new ProgressDialog(this);
			mProgressDlg.setCancelable(false);
		}
		mProgressDlg.setMessage(msg);
		mProgressDlg.show();
	}

	private void dismissProgress() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
	}

	private void showMessage(String action, String msg) {
		if ("ACTION_PROGRESS_MSG".equals(action)) {
			showProgress(msg);
		} else if ("ACTION_POP_MSG".equals(action)) {
			dismissProgress();
			// An empty message still closes the progress dialog but shows no toast.
			if (!msg.isEmpty()) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		} else if ("ACTION_DSP_MSG".equals(action)) {
			dismissProgress();
			new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.InputDlgOK, null).show();
		} else {
			// ACTION_TITLE_MSG, ACTION_RATE_MSG and any unknown action all end here.
			setTitle(msg);
		}
	}

	private static IntentFilter makeMsgIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_PROGRESS_MSG");
		intentFilter.addAction("ACTION_POP_MSG");
		intentFilter.addAction("ACTION_DSP_MSG");
		intentFilter.addAction("ACTION_TITLE_MSG");
		intentFilter.addAction("ACTION_RATE_MSG");
		return intentFilter;
	}

	private final BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("ACTION_MSG_STRING_KEY");
			if (msg == null) {
				// Without a string extra, the int extra is taken as a string resource id.
				msg = getString(intent.getIntExtra("ACTION_MSG_INT_KEY", 0));
			}
			showMessage(intent.getAction(), msg);
			// Sent after every message, so the list redraws once per result.
			sendBroadcast(new Intent(ExpandaListActivity.ACTION_UPDATELIST));
		}
	};
}
