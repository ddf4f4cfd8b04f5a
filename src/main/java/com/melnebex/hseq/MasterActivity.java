/*
 * Hosts the sidebar in menu_frame and one module fragment at a time in content_frame. onCreate
 * registers the broadcast receiver, makes sure DataManager holds a Sidebar (parsing the modules
 * first if it does not), and then calls showStart. showStart attaches the SidebarFragment and
 * queues openStartScreen, which picks Settings, the push target, or the default module. Module
 * fragments are hidden rather than removed, and the single field current is what switchToFragment
 * hides on the next switch. The receiver lives from onCreate to onDestroy.
 */
package com.melnebex.hseq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melnebex.hseq.infopages.InfopagesFragment;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.news.NewsDetailsActivity;
import com.melnebex.hseq.news.NewsFragment;
import com.melnebex.hseq.setting.SettingsFragment;
import com.melnebex.hseq.sidebar.SidebarFragment;
import com.melnebex.hseq.sidebar.SidebarParser;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Main screen: the sidebar as a menu over a content area that shows one module fragment at a
 * time. Opens the user's default module (or the first visible one), Settings when started with
 * "forceSettings", or the news item / info page named by the "id" and "type" extras of a push.
 */
public class MasterActivity extends BaseHSEQActivity {

	/**
	 * The fragment last passed to switchToFragment, and the one that call hides on the next
	 * switch; null until the first switch.
	 */
	private Fragment current;

	/**
	 * Handles the three actions registered in onCreate. OPEN_SETTINGS and toggle go through the
	 * same switchToFragment and toggle methods that the screen itself uses.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("OPEN_SETTINGS".equals(action)) {
				switchToFragment(new SettingsFragment(), false);
			} else if ("toggle".equals(action)) {
				toggle();
			} else if ("CHANGE_USERNAME".equals(action)) {
				// The user's data (logo, names) came again from the server: the sidebar is drawn anew.
				getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SidebarFragment())
						.commitAllowingStateLoss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master);
		// These action strings must match the ones compared in onReceive, or the receiver never
		// sees the broadcast.
		IntentFilter filter = new IntentFilter("OPEN_SETTINGS");
		filter.addAction("toggle");
		filter.addAction("CHANGE_USERNAME");
		registerReceiver(receiver, filter);
		// Whether DataManager already holds a Sidebar decides between opening the start screen now
		// and parsing the modules first.
		if (DataManager.getInstance().getSidebar() != null) {
			showStart();
		} else {
			// Started without the splash (e.g. after the process was restored): parse the modules first.
			new SidebarParser(this, new SidebarParser.SidebarParserListener() {
				@Override
				public void parsingCompleted(List<SidebarModule> modules) {
					// The sidebar is stored before showStart, so both branches reach showStart
					// with DataManager filled.
					DataManager.getInstance().setSidebar(new Sidebar(MasterActivity.this, modules));
					showStart();
				}

				@Override
				public void parsingFailed() {
				}
			}).execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; without it Android reports the receiver as
		// leaked when the activity is destroyed.
		unregisterReceiver(receiver);
	}

	private void showStart() {
		// commitNow attaches the fragment synchronously, before the Runnable below is queued, so
		// it is in place when openStartScreen runs on a later main-thread message.
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new SidebarFragment()).commitNow();
		// The sidebar fills its list once the activity is created: the first screen opens after.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				openStartScreen();
			}
		});
	}

	private void openStartScreen() {
		Intent intent = getIntent();
		// Precedence: forceSettings wins over the push extras, which win over the default module.
		// An intent with forceSettings=true and also id/type opens only Settings.
		if (intent.getBooleanExtra("forceSettings", false)) {
			switchToFragment(new SettingsFragment(), false);
		} else if (intent.hasExtra("id") && intent.hasExtra("type")) {
			String id = intent.getStringExtra("id");
			// A type of "news" puts NewsFragment in the content area and opens NewsDetailsActivity
			// over it with the id as eventId. Any other type is treated as an info page id.
			if ("news".equals(intent.getStringExtra("type"))) {
				switchToFragment(new NewsFragment(), false);
				startActivity(new Intent(this, NewsDetailsActivity.class).putExtra("eventId", id));
			} else {
				InfopagesFragment infopages = new InfopagesFragment();
				infopages.setInfopageId(id);
				switchToFragment(infopages, false);
			}
		} else {
			openDefaultModule();
		}
	}

	/** Taps the sidebar row of the default module, or of the first visible module with a screen. */
	private void openDefaultModule() {
		// The list belongs to the SidebarFragment attached in showStart, and its adapter items are
		// SidebarModule rows.
		ListView list = (ListView) findViewById(R.id.listView);
		String defaultModule = sph.getValue(SharedPreferencesHelper.DEFAULT_MODULE);
		int position = -1;
		// Rows without a class name are skipped. The first usable row is kept as the fallback, and
		// a case-insensitive id match ends the loop. Example: rows [A(no class), B, C(id "news")]
		// with default "NEWS" give 2, and with no match they give 1. If no row is usable, position
		// stays -1 and nothing opens.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			SidebarModule module = (SidebarModule) list.getAdapter().getItem(i);
			if (module.getClassName() == null) {
				continue;
			}
			if (module.getId().equalsIgnoreCase(defaultModule)) {
				position = i;
				break;
			}
			if (position < 0) {
				position = i;
			}
		}
		if (position >= 0) {
			// With a null view and id -1 this runs the list's item-click listener just as a tap
			// would, so the sidebar's own handler opens the module.
			list.performItemClick(null, position, -1);
		}
	}

	/**
	 * Shows the fragment in the content area and hides the one shown before. A module shown
	 * before stays attached and is shown again as it was left: its onHiddenChanged(false) runs.
	 */
	public void switchToFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// When the same fragment is passed again it is not hidden, so the show below stands alone.
		if (current != null && current != fragment) {
			transaction.hide(current);
		}
		// A fragment that was shown before is still added and is only shown again. A new instance
		// is added to content_frame.
		if (fragment.isAdded()) {
			transaction.show(fragment);
		} else {
			transaction.add(R.id.content_frame, fragment);
		}
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		// Allows the commit after onSaveInstanceState, because the broadcasts and posted runnables
		// can arrive then and commit would throw IllegalStateException.
		transaction.commitAllowingStateLoss();
		// Set right away although the transaction runs later, so a switch that follows at once
		// hides this fragment.
		current = fragment;
		// Opening any fragment closes the sidebar menu.
		findViewById(R.id.menu_frame).setVisibility(View.GONE);
	}

	/** Opens or closes the sidebar menu. */
	public void toggle() {
		View menu = findViewById(R.id.menu_frame);
		// Only VISIBLE counts as open. GONE or INVISIBLE becomes VISIBLE.
		menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
