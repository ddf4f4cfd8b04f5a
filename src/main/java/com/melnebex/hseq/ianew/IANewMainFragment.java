/*
 * Shows the IA screen as three tabs driven by the `index` field: 0 lists the IA templates that can
 * be started, 1 lists local reports with upload 0, and 2 lists reports with upload 1 or 2.
 * Templates come from the "HSEQIAEditor" preference as a flat list, or as categories in an
 * expandable list when `AppConfiguration.IA_CATEGORY` is set, and the search box filters them.
 * Each time the fragment becomes visible, `refresh()` rebinds the current tab and may start a
 * worker thread that posts every upload-2 report with `uploadReport`. The worker reports back
 * through `mHandler`, which closes the progress dialog. Rows open `IANewActivity` with the chosen
 * template, and in edit mode rows can delete a report with its checkpoints.
 */
package com.melnebex.hseq.ianew;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IACategory;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASImageButton;
import no.melnebex.views.HSEQExpandableListView;

public class IANewMainFragment extends BaseHSEQFragment{
	private ASImageButton buttonMenu;
	private RadioButton button1, button2, button3;
	private Button editButton;
	/**
	 * Current tab: 0 templates, 1 upload-0 reports, 2 upload-1/2 reports. `setList`, `refresh` and
	 * `MAdapter.getView` all branch on it, so any new value needs a case in each.
	 */
	private int index = 0;
	/**
	 * Edit mode, toggled by `editButton`. When true, report rows show their remove control and
	 * ignore row clicks.
	 */
	private boolean isEdit = false;
	private DragSortListView dslv;
	private ReportDragSortCursorAdapter adapter;
	/**
	 * Reports behind tabs 1 and 2, in cursor-row order, so adapter positions index straight into
	 * it. The delete dialog removes entries from it by position.
	 */
	private List<Report> aiList;
	/**
	 * Flat template list parsed from the "HSEQIAEditor" preference. `queryIaEditorList` is the
	 * filtered view whose positions match the tab-0 cursor rows.
	 */
	private List<IAEditor> iaEditorList = new ArrayList<IAEditor>();
	private List<IAEditor> queryIaEditorList = new ArrayList<IAEditor>();
	/**
	 * Category mode: `groupList` holds the categories as loaded, and `queryGroupList` holds the
	 * same category objects in a separate list, which the expandable adapter reads.
	 */
	private List<IACategory> groupList = new ArrayList<IACategory>();
	private List<IACategory> queryGroupList = new ArrayList<IACategory>();
	/**
	 * Localized template titles read by position on tab 0. After a search the matching titles come
	 * first, in the same order as `queryIaEditorList`.
	 */
	private List<String> titleList = new ArrayList<String>();
	private HSEQExpandableListView expandablelistview;
	private SearchView searchView;
	
	protected AlertDialog mProgressDialog;
	/**
	 * Reports with upload 2 found by `refresh()`. The upload thread reads this list, so it must be
	 * set before the thread starts.
	 */
	private List<Report> offLineReports;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.ai_main_fragment, container, false);
		super.setTopColor(rootView);
		buttonMenu = (ASImageButton) rootView.findViewById(R.id.menu);
		String iaEditor = "";
		// In flat mode the titles are built once here. In category mode the category list is
		// copied so the adapter has its own list to hold.
		if(!AppConfiguration.IA_CATEGORY) {
			iaEditor = sph.getValue("HSEQIAEditor");
			iaEditorList = HSEQEditorUtils.getIAEditorChecklists(iaEditor);
			for(int i = 0; i < iaEditorList.size(); i ++) {
				IAEditor item = iaEditorList.get(i);
				titleList.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), item.getLabels()).getValue());
			}
			// Both fields now refer to the same list object until a search replaces them.
			queryIaEditorList = iaEditorList;
		}else {
			groupList = HSEQEditorUtils.getIACategoryList(sph);
			queryGroupList.clear();
			queryGroupList.addAll(groupList);
		}
		
		button1 = (RadioButton) rootView.findViewById(R.id.buttonIndex1);
		button2 = (RadioButton) rootView.findViewById(R.id.buttonIndex2);
		button3 = (RadioButton) rootView.findViewById(R.id.buttonIndex3);

		HSEQReportsUtils.setRadioButtonAsMainColor(button1, getActivity());
		HSEQReportsUtils.setRadioButtonAsMainColor(button2, getActivity());
		HSEQReportsUtils.setRadioButtonAsMainColor(button3, getActivity());
		editButton = (Button) rootView.findViewById(R.id.buttonEdit);

		dslv = (DragSortListView) rootView.findViewById(android.R.id.list);
		expandablelistview = (HSEQExpandableListView) rootView.findViewById(R.id.expandablelistview);
		// Category mode shows the expandable list instead of the drag-sort list. Tab 0 of the flat
		// mode is filled later by `setList()` from `refresh()`.
		if(AppConfiguration.IA_CATEGORY) {
			expandablelistview.setVisibility(View.VISIBLE);
			ExpandableListAdapter expandableListAdapter = new ExpandableListAdapter();
			expandablelistview.setAdapter(expandableListAdapter);
			dslv.setVisibility(View.GONE);
			expandablelistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// Starting a template needs the app to be set up first; otherwise the settings
					// dialog opens instead. `groupList` and `queryGroupList` hold the same
					// category objects, so a filtered child position still finds the right
					// template here.
					hideSoftInput();
					if (!sph.alreadySetup()) {
						showSettingsDialog();
					} else {
						Intent intent = new Intent(getActivity(), IANewActivity.class);
						IAEditor iaEditor = groupList.get(groupPosition).getIaTypes().get(childPosition);
						intent.putExtra("iaEditor", iaEditor);
						getActivity().startActivity(intent);
					}
					return true;
				}
		    });
			
		}
		
		searchView = (SearchView) rootView.findViewById(R.id.searchview);
		// The query listener rebuilds everything from the preference on each change. It never
		// edits the lists in place across keystrokes, so removing characters brings filtered items
		// back.
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
			    return true;
			}
		    @Override
			public boolean onQueryTextChange(String newText) {
		    	// Matching is a case-insensitive substring test on the localized label, for
		    	// example "fall" matches "Fall protection".
		    	String text = newText.toLowerCase();
		    	if(AppConfiguration.IA_CATEGORY) {
		    		// Categories are reloaded so removals from the previous query are discarded.
		    		// `queryGroupList` copies only the references, so removing types below changes
		    		// the same category objects that `groupList` holds.
		    		groupList = HSEQEditorUtils.getIACategoryList(sph);
		    		queryGroupList = new ArrayList<IACategory>(groupList.size());
		    		queryGroupList.addAll(groupList);
		    		// An empty query shows the full reloaded categories without expanding any
		    		// group.
		    		if(StringUtils.isEmpty(text)) {
		    			expandablelistview.setAdapter(new ExpandableListAdapter());
		    			return true;
		    		}
		    		for(int i = 0; i < queryGroupList.size(); i ++) {
		    			IACategory category = queryGroupList.get(i);
		    			// Children are walked from the end so that `remove(j)` does not shift
		    			// items that are still to be checked.
		    			for(int j = category.getIaTypes().size() -1; j >= 0; j --){
		    				IAEditor iaEditor = category.getIaTypes().get(j);
		    				String value = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue();
		    				if (value.toLowerCase().indexOf(text) == -1){
		    					category.getIaTypes().remove(j);
		    				}
		    			}
		    		}
		    		// A new adapter is set so the list re-reads `queryGroupList`. Every group is
		    		// then expanded, including groups left with no matching child.
		    		expandablelistview.setAdapter(new ExpandableListAdapter());
		    		for(int i = 0; i < queryGroupList.size(); i ++) {
		    			expandablelistview.expandGroup(i);
		    		}
		    	} else {
		    		// Flat mode: the list is re-parsed on every change. Because
		    		// `queryIaEditorList` is assigned `iaEditorList` itself, the removals below
		    		// edit this freshly parsed list.
		    		String iaEditor = sph.getValue("HSEQIAEditor");
					iaEditorList = HSEQEditorUtils.getIAEditorChecklists(iaEditor);
		    		queryIaEditorList = new ArrayList<IAEditor>(iaEditorList.size());
		    		queryIaEditorList.addAll(iaEditorList);
		    		queryIaEditorList = iaEditorList;
		    		titleList = new ArrayList<String>();
		    		// The walk runs backwards, so inserting each match at index 0 leaves matches
		    		// in original order at the front of `titleList`. Non-matches are appended
		    		// after them. For example, A, Bx, C with "x" gives titles [Bx, C, A] and
		    		// `queryIaEditorList` [Bx].
		    		for(int i = queryIaEditorList.size() - 1; i >= 0; i --) {
		    			IAEditor item = queryIaEditorList.get(i);
		    			String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), item.getLabels()).getValue();
		    			if (title.toLowerCase().indexOf(text) == -1){
		    				titleList.add(title);
		    				queryIaEditorList.remove(item);
		    			} else {
		    				titleList.add(0, title);
		    			}
				    }
		    		// `setList()` rebuilds the cursor from `queryIaEditorList`. When `index` is
		    		// not 0 it shows a report tab instead.
		    		setList();
		    	}
	        	return true;
		    }
        });
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The menu button assumes the hosting activity is a `MasterActivity`.
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((MasterActivity) getActivity()).toggle();
			}
		});

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Switching tabs rebuilds the list only when the tab really changes. The search
				// box is visible only on tab 0.
				if (index != 0) {
					index = 0;
					editButton.setVisibility(View.INVISIBLE);
					if(AppConfiguration.IA_CATEGORY) {
						expandablelistview.setVisibility(View.VISIBLE);
						dslv.setVisibility(View.GONE);
					}else {
						setList();
						expandablelistview.setVisibility(View.GONE);
						dslv.setVisibility(View.VISIBLE);
					}
				}
				searchView.setVisibility(View.VISIBLE);
			}
		});

		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (index != 1) {
					index = 1;
					editButton.setVisibility(View.VISIBLE);
					setList();
					expandablelistview.setVisibility(View.GONE);
					dslv.setVisibility(View.VISIBLE);
				}
				searchView.setVisibility(View.GONE);
			}
		});

		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (index != 2) {
					index = 2;
					editButton.setVisibility(View.VISIBLE);
					setList();
					expandablelistview.setVisibility(View.GONE);
					dslv.setVisibility(View.VISIBLE);
				}
				searchView.setVisibility(View.GONE);
			}
		});

		// The label is chosen from the state before the flip: leaving edit mode shows "Edit",
		// entering it shows "Done". `notifyDataSetChanged` makes `MAdapter.getView` redraw rows
		// with the new remove and chevron visibility.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isEdit) {
					editButton.setText(R.string.Edit);
				} else {
					editButton.setText(R.string.Done);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				isEdit = !isEdit;
			}
		});

		// Calling `onHiddenChanged(false)` runs the first `refresh()` once the listeners are in
		// place.
		onHiddenChanged(false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refresh();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			refresh();
		}
	}

	/**
	 * Reapplies the language, re-runs `onCreate`, and redisplays the current tab. Tab 0 in
	 * category mode keeps the expandable list; every other case rebuilds the cursor list. It then
	 * optionally uploads queued reports.
	 */
	private void refresh() {
		super.setLanguage();
		onCreate(null);
		if(index == 0 && AppConfiguration.IA_CATEGORY) {
			expandablelistview.setVisibility(View.VISIBLE);
			dslv.setVisibility(View.GONE);
		}else {
			setList();
			expandablelistview.setVisibility(View.GONE);
			dslv.setVisibility(View.VISIBLE);
		}
		
		// The offline upload runs only when there is a connection and both the sync and
		// send-to-database flags are set.
		if (CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
			offLineReports = Entity
					.query(Report.class)
					.where(Query.and(
							Query.eql("upload", 2),
							Query.eql("module", "ia")))
					.execute200OrderByIdDesc();
			// With nothing queued it returns before the progress dialog is created, so no dialog
			// is left open.
			if (offLineReports == null || offLineReports.size() <= 0) {
				return;
			}
			// The dialog stays up until `mHandler` receives the worker's result message.
			mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getActivity()
					.getResources().getString(no.melnebex.mellorautils.R.string.sentingToDatabase));
			mProgressDialog.show();
			new Thread(new UploadOfflineReportsThread()).start();
		}
	}

	/**
	 * Created with the no-argument constructor, so it handles messages on the thread that created
	 * the fragment, normally the main thread. The worker thread posts its result here so the toast
	 * and the dialog change run on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				CommonUtil.showToast(getActivity(), getActivity()
						.getResources().getString(R.string.successToDatabase));
			} else if (msg.what == 0) {
				CommonUtil.showToast(getActivity(), getActivity()
						.getResources().getString(R.string.failToDatabase));
			}
			// The dialog is dismissed for every message, while only `what` 1 (success) and 0
			// (failure) show a toast.
			mProgressDialog.dismiss();
		}
	};

	/**
	 * Uploads the queued reports one by one on a background thread and sends one result message
	 * when done.
	 */
	private class UploadOfflineReportsThread implements Runnable {
		@Override
		public void run() {
			Message m = new Message();
			try {
				// A report is marked upload 1 only after `uploadReport` returns. Image failures
				// after the body was posted still count as returned, with attr2 set to "failed".
				for (int i = 0; i < offLineReports.size(); i++) {
					Report cr = offLineReports.get(i);
					uploadReport(cr);
					cr.setUpload(1);
					cr.save();
				}
				m.what = 1;
			} catch (Exception e) {
				// An exception stops the loop. Earlier reports are already saved as upload 1,
				// while this one and the ones after it keep upload 2 and are retried on the next
				// `refresh()`.
				m.what = 0;
			}
			mHandler.sendMessage(m);
		}
	}

	/**
	 * The report body and its checkpoint images are posted separately. Images are tied to the
	 * server id returned by the first post. A failure before the report body is posted is thrown
	 * to the caller. Later failures are caught here and recorded as attr2 "failed".
	 */
	private void uploadReport(Report cr) {
		// Set once the report body has been posted, so the catch block can tell a body failure
		// (rethrown) from an image failure (recorded).
		boolean posted = false;
		try {

			List<Checkpoint> ckList = Entity
					.query(Checkpoint.class)
					.executeCheckpointOrderBySort(cr.getId());

			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			List<ReportItem> reportItemList = new ArrayList<ReportItem>();
			
			// Both the report JSON and the `projectName` field hold JSON arrays of `ReportItem`,
			// and their items are merged into one list. A value that parses but is not an array
			// adds nothing.
			JsonElement el = parser.parse(cr.getJson());
			if (el.isJsonArray()) {
			   JsonArray arr = el.getAsJsonArray();
			   for(int i = 0;i<arr.size();i++){
				   ReportItem item = gson.fromJson(arr.get(i), ReportItem.class);
				   reportItemList.add(item);
			   }
			}
			
			el = parser.parse(cr.getProjectName());
			if (el.isJsonArray()) {
			   JsonArray arr = el.getAsJsonArray();
			   for(int i = 0;i<arr.size();i++){
				   ReportItem item = gson.fromJson(arr.get(i), ReportItem.class);
				   reportItemList.add(item);
			   }
			}
			// The payload is built from the report, its checkpoints in sort order, and the merged
			// items.
			String text = HSEQReportsUtils.getIANewJson(cr, ckList,
					getActivity(), reportItemList, null);

			String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/iaAdd";
			HttpsURLConnectionHelper httpsHelper = new HttpsURLConnectionHelper();
			String response = httpsHelper.getPostData(url, text);
			// A null response counts as a failure before posting, so it reaches the upload thread
			// and the report keeps its queued state.
			if (response == null) {
				throw new IllegalStateException("empty response");
			}
			posted = true;

			Log.d("submit", response);

			int id = -1;

			// The new report id is the value after the last ':' up to the closing character
			if (response != null && response.contains("id")) {
				// For example, the response {"id":42} gives "42": the text after the last ':' with
				// its final character dropped. If "id" does not appear, id stays -1 and the image
				// names use -1.
				id = Integer.parseInt(response.substring(response.lastIndexOf(":") + 1,
						response.length() - 1));
			}
			// These form parameters are sent with every image and tie it to the new server report
			// id and the checkpoint sub-report.
			String subuid = new SharedPreferencesHelper(getActivity()).getValue(SharedPreferencesHelper.USER_SUBUID);
			
			cr.setAttr2("success");
			String uid = AppConfiguration.getUserId(getActivity());
			List<String[]> params = new ArrayList<String[]>();
			params.add(new String[] { "uid", uid });
			params.add(new String[] { "subuid", subuid });
			params.add(new String[] { "id", id + "" });
			params.add(new String[] { "report", "ia" });
			params.add(new String[] { "sub_report", "checkpoint" });
			// Only checkpoints with a non-empty image path upload anything. One path field can
			// list several files separated by "###".
			for (int i = 0; i < ckList.size(); i++) {
				Checkpoint ck = ckList.get(i);
				if (ck.getImagePath() != null && ck.getImagePath().length() > 0) {
					String imagePath = ck.getImagePath().replaceAll("$$$", "");
					String[] list = imagePath.split("###");
					for (int j = 0; j < list.length; j++) {
						String path = list[j];
						// Paths that still contain "$$$" are skipped.
						if (path != null&& path.indexOf("$$$") == -1) {
							String name = "ia_" + id + "_checkpoint_"
									+ ck.getDbId() + ".jpg";
							// The first image keeps the base name; later ones get their 1-based
							// number. With id 42 and checkpoint dbId 7, j=0 gives
							// ia_42_checkpoint_7.jpg and j=2 gives ia_42_checkpoint_7_3.jpg.
							if (j > 0) {
								name = name.replace(".jpg", "_" + (j + 1)
										+ ".jpg");
							}

							InputStream is = new FileInputStream(new File(path));
							byte[] h = CommonUtil.inputStream2Byte(is);

							String string = new HttpsURLConnectionHelper().uploadFile(h, name,
									params, "filename");

							Gson gs = new Gson();
							String str = string.trim();
							CheckReturn cin = gs.fromJson(str, CheckReturn.class);
							// Each image reply is parsed as a `CheckReturn`. Any ret other than
							// "ok" marks the whole report failed but keeps going with the
							// remaining images.
							if (cin.getRet() != null&& cin.getRet().equals("ok")) {
								ck.getImagePath().replaceAll(path,Matcher.quoteReplacement(path + "$$$"));
								ck.save();
							} else {
								cr.setAttr2("failed");
								cr.save();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors before the body post are rethrown to the upload thread, which stops the
			// batch. Errors after it only mark this report as failed, so the thread still sets it
			// to upload 1.
			if (!posted) {
				throw new RuntimeException(e);
			}
			Log.d("upload picture", e.getMessage());
			cr.setAttr2("failed");
			cr.save();
		}
	}

	/**
	 * Rebuilds the drag-sort list for the current tab. Each call creates a new `MAdapter`, sets it
	 * on the list, and fills a `MatrixCursor`, so the adapter field always matches what is on
	 * screen.
	 */
	private void setList() {
		if (index == 0) {
			editButton.setVisibility(View.INVISIBLE);
		} else if (index == 1) {
			editButton.setVisibility(View.VISIBLE);
		} else if (index == 2) {
			editButton.setVisibility(View.VISIBLE);
		}

		// Tab 0 rows get a 1-based `_id` and the template label. `MAdapter` overwrites the title
		// from `titleList` by position.
		if (index == 0) {

			String[] from = { "name" };
			int[] to = { R.id.text };
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from,
					to, 0);
			((DragSortListView) getView().findViewById(android.R.id.list))
					.setAdapter(adapter);
			MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id",
					"name" });
			for (int i = 0; i < queryIaEditorList.size(); i++) {
				IAEditor item = queryIaEditorList.get(i);
				matrixCursor.newRow()
						.add(i + 1)
						.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(),
								item.getLabels()).getValue());
			}
			adapter.changeCursor(matrixCursor);
		} else if (index == 1) {

			// Report tabs put the date in one column and "desc - type" in `projectName`. The other
			// text columns are blank, so an empty description shows as " - type".
			String[] from = { "date", "projectName", "location", "mainTask" };
			int[] to = { R.id.title, R.id.subtitle, R.id.ssubtitle };
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from,
					to, 0);
			((DragSortListView) getView().findViewById(android.R.id.list))
					.setAdapter(adapter);
			MatrixCursor matrixCursor = new MatrixCursor(new String[] {
					"_id", "date", "projectName", "location", "mainTask",
					"name" });
			// Tab 1 shows reports with upload 0 in the ia module.
			aiList = Entity
					.query(Report.class)
					.where(Query.and(
							Query.eql("upload", 0),
							Query.eql("module", "ia"))).execute200OrderByIdDesc();

			for (int i = 0; i < aiList.size(); i++) {
				Report item = aiList.get(i);
				matrixCursor.newRow()
						.add(item.getId())
						.add(item.getDate())
						.add((StringUtils.isEmpty(item.getDesc()) ? "" : item.getDesc())
								+ " - " + item.getType()).add("").add("").add("");
			}
			adapter.changeCursor(matrixCursor);

		} else if (index == 2) {

			String[] from = { "date", "projectName", "location", "mainTask" };
			int[] to = { R.id.title, R.id.subtitle, R.id.ssubtitle };
			adapter = new MAdapter(getActivity(), R.layout.list_item_click_ia_sja,
					null, from, to, 0);
			((DragSortListView) getView().findViewById(android.R.id.list))
					.setAdapter(adapter);
			MatrixCursor matrixCursor = new MatrixCursor(new String[] {
					"_id", "date", "projectName", "location", "mainTask",
					"name" });
			// Tab 2 shows reports with upload 1 or 2 in the ia module.
			aiList = Entity
					.query(Report.class)
					.where(Query.and(
							Query.or(
									Query.eql("upload", 1),
									Query.eql("upload", 2)),
							Query.eql("module", "ia"))).execute200OrderByIdDesc();

			for (int i = 0; i < aiList.size(); i++) {
				Report item = aiList.get(i);
				matrixCursor.newRow()
						.add(item.getId())
						.add(item.getDate())
						.add((StringUtils.isEmpty(item.getDesc()) ? "" : item.getDesc())
								+ " - " + item.getType()).add("").add("").add("");
			}
			adapter.changeCursor(matrixCursor);
		}
	}

	/**
	 * Cursor adapter that styles rows by tab and edit mode, and wires the delete and open actions.
	 * It reads positions into `titleList`, `queryIaEditorList` and `aiList`, so those lists must
	 * match the cursor rows.
	 */
	private class MAdapter extends ReportDragSortCursorAdapter {

		public MAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			View removeView = view.findViewById(R.id.click_remove);
			View chevron = view.findViewById(R.id.chevron);
			TextView title = (TextView) view.findViewById(R.id.title);
			View subtitle = view.findViewById(R.id.subtitle);
			View ssubtitle = view.findViewById(R.id.ssubtitle);
			// The third subtitle line is always hidden, whatever the tab.
			ssubtitle.setVisibility(View.GONE);
			ImageView imgSent = (ImageView) view.findViewById(R.id.sent);
			// Template rows use the larger title from `titleList`. Report rows swap the chevron
			// for the remove control in edit mode.
			if (index == 0) {
				subtitle.setVisibility(View.GONE);
				title.setTextSize(16);
				title.setMaxLines(2);
				title.setPadding(16, 3, 16, 3);
				title.setText(titleList.get(position));
			}else {
				if (isEdit) {
					removeView.setVisibility(View.VISIBLE);
					chevron.setVisibility(View.GONE);
					view.setClickable(false);
				} else {
					removeView.setVisibility(View.GONE);
					chevron.setVisibility(View.VISIBLE);
					view.setClickable(true);
				}
			}
			// With sync on, tab 2 shows one status icon: upload 1 gives sync, 2 gives un_sync, and
			// any other value gives unsent. An upload-1 report whose attr2 is "failed" shows
			// image_failed instead, since `uploadReport` sets attr2 to "failed" when an image
			// upload fails.
			if (index == 2 && AppConfiguration.SYNC && aiList != null) {
				Report rd = aiList.get(position);
				ImageView imgSync = (ImageView) view.findViewById(R.id.sync);
				imgSync.setVisibility(View.VISIBLE);
				if (rd.getUpload() == 1) {
					imgSync.setImageResource(R.drawable.sync);
				} else if (rd.getUpload() == 2) {
					imgSync.setImageResource(R.drawable.un_sync);
				} else {
					imgSync.setImageResource(R.drawable.report_unsent);
				}
				if (rd.getUpload() == 1 && rd.getAttr2()!= null && rd.getAttr2().equals("failed")) {
					imgSync.setImageResource(R.drawable.image_failed);
				}
			} else if (imgSent != null && aiList != null) {
				if (aiList.get(position).getUpload() == 1) {
					imgSent.setVisibility(View.VISIBLE);
				} else {
					imgSent.setVisibility(View.INVISIBLE);
				}
			}

			// In the delete dialog the negative button is "delete" and the positive button is
			// "Cancel".
			removeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new AlertDialog.Builder(getActivity())
							.setNegativeButton(
									R.string.delete,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Edit mode is checked again because it may have been
											// turned off while the dialog was open.
											if (isEdit) {
												adapter.remove(position);
												adapter.notifyDataSetChanged();
												// The report is read at the same position before
												// `aiList.remove` at the end, so it is the row being
												// deleted.
												Report cr = aiList
														.get(position);

												List<Checkpoint> ckList = Entity
														.query(Checkpoint.class)
														.executeCheckpointOrderBySort(cr.getId());
												// Each checkpoint row is deleted, and its image
												// path, joined to the app files root, is deleted as
												// a file.
												for (Checkpoint ck : ckList) {
													ck.delete();
													String root = CommonUtil.getFilesPath(getActivity());
													if (ck.getImagePath() != null && ck.getImagePath().length() > 0) {
														String filePath = root+ ck.getImagePath();
														File f = new File(filePath);
														try {
															f.delete();
														} catch (Exception e) {
															Log.d("delete image", e.getMessage());
														}
													}
												}
												cr.delete();
												// Removing the report from `aiList` keeps its
												// positions in step with the adapter row removed
												// above.
												aiList.remove(position);
											}
										}
									})
							.setPositiveButton(
									R.string.Cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			});

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// In edit mode, clicks on report rows do nothing. Template rows still open.
					if (isEdit) {
						if(index != 0) {
							return;
						}
					}
					hideSoftInput();
					if (index == 0) {
						if (!sph.alreadySetup()) {
							showSettingsDialog();
						} else {
							Intent intent = new Intent(
									getActivity(),
									IANewActivity.class);
							// The template comes from the filtered list, whose positions match the
							// tab-0 cursor rows.
							IAEditor oldIAEditor = queryIaEditorList.get(position);
							intent.putExtra("iaEditor", oldIAEditor);
							getActivity().startActivity(intent);
						}
					} else {
						// A saved report is reopened together with its template, found by
						// comparing each template id with the report's dbid. The flat list or
						// every category is searched, depending on the mode.
						Report item = aiList.get(position);
						Intent intent = new Intent(
								getActivity(),
								IANewActivity.class);
						intent.putExtra("ia", item);
						if(!AppConfiguration.IA_CATEGORY) {
							List<IAEditor> allIaEditors = HSEQEditorUtils.getIAEditorChecklists(sph.getValue("HSEQIAEditor"));
							for(int i = 0; i < allIaEditors.size(); i ++) {
								IAEditor iaEditor = allIaEditors.get(i);
								if(iaEditor.getId().equals(item.getDbid())) {
									intent.putExtra("iaEditor", iaEditor);
									getActivity().startActivity(intent);
									return;
								}
							}
						} else {
							List<IACategory> allGroups = HSEQEditorUtils.getIACategoryList(sph);
							for(int i = 0; i < allGroups.size(); i ++) {
								IACategory category = allGroups.get(i);
								for(int j = 0; j < category.getIaTypes().size(); j ++) {
									IAEditor iaEditor = category.getIaTypes().get(j);
									if(iaEditor.getId().equals(item.getDbid())) {
										intent.putExtra("iaEditor", iaEditor);
										getActivity().startActivity(intent);
										return;
									}
								}
							}
						}
						// Reached only when no template matched the report's dbid, so the report
						// cannot be opened.
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("The IAEditor already be deleted/deactived at admin-portal.example").setPositiveButton(
								getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
								}
							}).create();
						alertDialog.show();
					}
				}
			});
			return view;
		}
	}
	
	/**
	 * Hides the keyboard from the focused view and clears search focus. With no focused view it
	 * returns early and leaves the search focus as it is.
	 */
	private void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != imm) {
		    View focusView = getActivity().getCurrentFocus();
		    if (null == focusView) {
				return;
			}
		    imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    searchView.clearFocus();
		}
	}

	/**
	 * Category adapter that reads `queryGroupList`, so a search must replace that list and set a
	 * new adapter to redraw. `getChild` returns null; views read the categories directly.
	 */
	class ExpandableListAdapter extends BaseExpandableListAdapter {

	    @Override
	    public int getGroupCount() {
	        return queryGroupList.size();
	    }

	    @Override
	    public int getChildrenCount(int groupPosition) {
	        return queryGroupList.get(groupPosition).getIaTypes().size();
	    }

	    @Override
	    public Object getGroup(int groupPosition) {
	        return queryGroupList.get(groupPosition);
	    }

	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	        return null;
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return true;
	    }

	    /**
	     * View holders are stored in the view tag, so recycled views skip the `findViewById`
	     * calls.
	     */
	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	                             ViewGroup parent) {
	        GroupHolder groupHolder = null;
	        if (convertView != null) {
	            groupHolder = (GroupHolder) convertView.getTag();
	        } else {
	            convertView = View.inflate(getActivity(), R.layout.item_ia_group, null);
	            groupHolder = new GroupHolder();
	            groupHolder.tv_group = (TextView) convertView.findViewById(R.id.tv_group);
	            groupHolder.tv_arrow = (TextView) convertView.findViewById(R.id.tv_arrow);
	            convertView.setTag(groupHolder);
	        }
	        IACategory category = queryGroupList.get(groupPosition);
	        String value = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), category.getLabels()).getValue();
	        // The group label shows the category name with its current, possibly filtered, type
	        // count, for example "Electrical(3)". A null type list counts as 0.
	        groupHolder.tv_group.setText(value + "(" + (category.getIaTypes() != null ? category.getIaTypes().size() : 0) + ")");
	        return convertView;
	    }

	    @Override
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	                             View convertView, ViewGroup parent) {
	        ChildHolder childHolder = null;
	        if (convertView != null) {
	            childHolder = (ChildHolder) convertView.getTag();
	        } else {
	        	convertView = View.inflate(getActivity(), R.layout.item_ia_child, null);
	        	childHolder = new ChildHolder();
	        	childHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
	            convertView.setTag(childHolder);
	        }
	        IACategory category = queryGroupList.get(groupPosition);
	        String value = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), category.getIaTypes().get(childPosition).getLabels()).getValue();
	        childHolder.tv_title.setText(value);
	        return convertView;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }
	}

	/**
	 * Holders cache the views found in the group and child layouts.
	 */
	static class GroupHolder {
		TextView tv_group;
		TextView tv_arrow;
	}
	
	static class ChildHolder {
		TextView tv_title;
	}

}
