/*
 * Shows a list screen with three tabs chosen by radio buttons: tab 0 offers two fixed rows that
 * start a new SJA or QRA, tab 1 lists SJA records whose upload field is -1, and tab 2 lists those
 * whose upload field is 0 or 1. Each time the fragment becomes visible, it rebuilds the current
 * tab. When the device is online and both sync flags are on, it also posts the completed records
 * with upload 0 to the server on a background thread and reports the outcome through a Handler on
 * the main thread. The index field picks the tab, isEdit switches rows between opening a record
 * and offering a delete button, and sjaList holds the records behind tab 1 or 2 in row order.
 */
package com.melnebex.hseq.sja;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.views.ASImageButton;

public class SJAMainFragment extends HSEQFragment {

	private ASImageButton buttonMenu;
	private RadioButton button1;
	private RadioButton button2;
	private RadioButton button3;
	private Button editButton;
	private ReportDragSortCursorAdapter adapter;
	private DragSortListView dslv;
	/**
	 * Selected tab: 0 for the create rows, 1 for records with upload -1, 2 for records with upload
	 * 0 or 1; it starts at 0, so the first build shows the create rows.
	 */
	private int index = 0;
	/**
	 * True while record rows show their delete button; switching tabs does not reset it, only
	 * tapping a tab 0 row does.
	 */
	private boolean isEdit;
	/**
	 * Shown while LoadThread runs and dismissed by mHandler once the thread reports back.
	 */
	protected AlertDialog mProgressDialog;
	/**
	 * Records queued by onHiddenChanged and then read by LoadThread on its own thread.
	 */
	private List<SJA> offLineReports;
	/**
	 * Records behind the rows of tab 1 or 2 in cursor order, so row position n maps to
	 * sjaList.get(n); a delete removes from both the adapter and this list to keep them aligned.
	 */
	private List<SJA> sjaList;

	public SJAMainFragment() {
		isEdit = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.sja_main_fragment, container, false);
		super.setTopColor(v);
		buttonMenu = (ASImageButton) v.findViewById(R.id.buttonMenu);
		button1 = (RadioButton) v.findViewById(R.id.buttonIndex1);
		button2 = (RadioButton) v.findViewById(R.id.buttonIndex2);
		button3 = (RadioButton) v.findViewById(R.id.buttonIndex3);
		HSEQReportsUtils.setRadioButtonAsMainColor(button1, getActivity());
		HSEQReportsUtils.setRadioButtonAsMainColor(button2, getActivity());
		HSEQReportsUtils.setRadioButtonAsMainColor(button3, getActivity());
		editButton = (Button) v.findViewById(R.id.buttonEdit);
		dslv = (DragSortListView) v.findViewById(android.R.id.list);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		buttonMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MasterActivity) getActivity()).toggle();
			}
		});
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds only when the tab actually changes; tab 0 hides the edit button because
				// its rows cannot be deleted.
				if (index != 0) {
					index = 0;
					editButton.setVisibility(View.INVISIBLE);
					setList();
				}
			}
		});
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index != 1) {
					index = 1;
					editButton.setVisibility(View.VISIBLE);
					setList();
				}
			}
		});
		button3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index != 2) {
					index = 2;
					editButton.setVisibility(View.VISIBLE);
					setList();
				}
			}
		});
		// notifyDataSetChanged runs before isEdit flips, but the list rebinds rows on its next
		// layout pass, after this handler returns, so getView sees the new value.
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEdit) {
					editButton.setText(R.string.Edit);
				} else {
					editButton.setText(R.string.Done);
				}
				adapter.notifyDataSetChanged();
				isEdit = !isEdit;
			}
		});

		// Runs the first load here, since onHiddenChanged is not called when the fragment is first
		// shown.
		onHiddenChanged(false);

	}

	/**
	 * Posts the records in list order and marks each one upload=1 only after its post succeeds;
	 * the first failure ends the loop, so records already sent stay marked and the rest keep
	 * upload 0 for the next attempt.
	 */
	private class LoadThread implements Runnable {
		@Override
		public void run() {
			SJA sja;
			Message message = new Message();
			try {
				for (int i = 0; i < offLineReports.size(); i++) {
					sja = offLineReports.get(i);
					// uploadReport passes a failed post on as an unchecked exception, so it reaches
					// the catch below before the report is marked upload=1.
					uploadReport(sja);
					sja.setUpload(1);
					sja.save();
				}
				// 1 tells mHandler that every queued record was posted; 0 means one of them
				// failed.
				message.what = 1;
			} catch (Exception e) {
				message.what = 0;
			}

			// Going through mHandler moves the toast and the dialog dismiss back onto the main
			// thread.
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Built without a looper argument, so it runs on the thread that creates the fragment, and
	 * turns LoadThread's result into a toast.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.successToDatabase));
			} else if (msg.what == 0) {
				CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.failToDatabase));
			}
			// Dismisses on both outcomes; the dialog always exists here, because LoadThread only
			// starts after it is shown.
			mProgressDialog.dismiss();
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On each return to view: reload the tab, then start a sync if anything is pending.
		if (!hidden) {
			super.setLanguage();
			onCreate(null);
			setList();
			if (CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
				// Only records with complete=1 and upload=0 are sent; tab 2 shows them with the
				// un_sync icon until LoadThread sets upload=1.
				offLineReports = Entity.query(SJA.class).where(Query.and(Query.eql("upload", 0), Query.eql("complete", 1))).execute200OrderByIdDesc();
				// With nothing pending, no dialog or thread starts.
				if (offLineReports != null && offLineReports.size() > 0) {
					mProgressDialog = CommonUtil.loadProgressDialog(getActivity(),
							getResources().getString(no.melnebex.mellorautils.R.string.sentingToDatabase));
					mProgressDialog.show();
					new Thread(new LoadThread()).start();
				}
			}
		}

	}

	/**
	 * Posts one record as JSON to the add_qra or add_sja endpoint, reads the server id from the
	 * reply, then uploads each non-empty signature image under a name built from that id. For
	 * example, a QRA given id 42 with only signature1 set sends qra_42_sign1.jpg.
	 */
	private void uploadReport(SJA sja) {
		// Stays -1 until the reply parses; the catch uses it to tell a failed report post from a
		// failed signature upload.
		int orderNo = -1;
		try {
			HttpsURLConnectionHelper httpsUtil = new HttpsURLConnectionHelper();
			String result = httpsUtil.getPostData(sja.isQRA() ? AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_qra" : AppConfiguration.BASE_DOMAIN
					+ "sja/api/index.php?do=add_sja", HSEQReportsUtils.getSJAJson(sja, getActivity()));
			Log.d("submit", result);

			if (result != null && result.contains("id")) {
				// Takes the text after the last ':' up to the final character, so a reply like
				// {"id":42} yields "42". Any reply whose last field is not a bare integer makes
				// parseInt throw, and the post counts as failed.
				String tmp = result.substring(result.lastIndexOf(":") + 1, result.length() - 1);
				orderNo = Integer.parseInt(tmp);
			} else {
				throw new IllegalStateException("No report id returned");
			}
			// Both signature uploads share these form fields, and id ties the images to the record
			// the server just created.
			if ((sja.getSignature1() != null && sja.getSignature1().length() > 0) || (sja.getSignature2() != null && sja.getSignature2().length() > 0)) {
				List<String[]> entityParams = new ArrayList<String[]>();
				entityParams.add(new String[] { "uid", AppConfiguration.getUserId(getActivity()) });
				entityParams.add(new String[] { "id", orderNo + "" });
				entityParams.add(new String[] { "report", "sja" });
				entityParams.add(new String[] { "sub_report", "sign" });

				// Each signature file is read from this folder under the file name stored on the
				// record.
				String imageFilePath = CommonUtil.getDefaultCaremaPath(getActivity()) + ".hseq" + File.separator;
				if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
					String filename = (sja.isQRA() ? "qra_" : "sja_") + orderNo + "_sign1.jpg";
					String filepath = imageFilePath + sja.getSignature1();
					byte[] imageByte = CommonUtil.inputStream2Byte(new FileInputStream(new File(filepath)));
					HttpsURLConnectionHelper httpsUtil1 = new HttpsURLConnectionHelper();
					String signResult = httpsUtil1.uploadFile(imageByte, filename, entityParams, "filename");
					Log.d("submit", signResult);

				}

				if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
					String filename = (!sja.isQRA() ? "sja_" : "qra_") + orderNo + "_sign2.jpg";
					String filepath = imageFilePath + sja.getSignature2();
					byte[] imageByte = CommonUtil.inputStream2Byte(new FileInputStream(new File(filepath)));
					HttpsURLConnectionHelper httpsUtil1 = new HttpsURLConnectionHelper();
					String signResult = httpsUtil1.uploadFile(imageByte, filename, entityParams, "filename");
					Log.d("submit", signResult);
				}
			}
		} catch (Exception e) {
			// A failed report post is passed on to LoadThread, so the report is not marked
			// uploaded; a failed signature upload after it is only dropped.
			if (orderNo == -1) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Replaces the adapter and builds a fresh MatrixCursor for the current tab; record rows use
	 * the record id as _id, and QRA rows leave location and mainTask empty.
	 */
	private void setList() {
		// index ==0,create new sja
		if (index == 0) {
			editButton.setVisibility(View.INVISIBLE);
		} else if (index == 1) {
			editButton.setVisibility(View.VISIBLE);
		} else if (index == 2) {
			editButton.setVisibility(View.VISIBLE);
		}

		// Tab 0 always holds two rows, with _id 1 for a new SJA and 2 for a new QRA.
		if (index == 0) {
			String[] from = new String[] { "name" };
			int[] to = new int[] { R.id.text };
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);
			dslv.setAdapter(adapter);
			MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "name" });
			matrixCursor.newRow().add(1).add(getString(R.string.CreateNewSJA));
			matrixCursor.newRow().add(2).add(getString(R.string.CreateNewQRA));
			adapter.changeCursor(matrixCursor);
		} else if (index == 1) {
			String[] from = new String[] { "projectName", "date", "location", "mainTask" };
			int[] to = new int[] { R.id.title, R.id.subtitle };
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);
			dslv.setAdapter(adapter);
			MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "projectName", "date", "location", "mainTask" });
			sjaList = Entity.query(SJA.class).where(Query.eql("upload", -1)).execute200OrderByIdDesc();
			for (SJA sja : sjaList) {
				if (sja.isQRA()) {
					matrixCursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add("").add("");
				} else {
					matrixCursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add(sja.getLocation()).add(sja.getMainTask());
				}
			}
			adapter.changeCursor(matrixCursor);
		} else if (index == 2) {
			String[] from = new String[] { "projectName", "date", "location", "mainTask" };
			int[] to = new int[] { R.id.title, R.id.subtitle };
			adapter = new MAdapter(getActivity(), R.layout.list_item_click_ia_sja, null, from, to, 0);
			dslv.setAdapter(adapter);
			MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "projectName", "date", "location", "mainTask" });
			// Records with upload 0 are waiting to sync and those with 1 are sent; getView picks
			// the icon from this value.
			sjaList = Entity.query(SJA.class).where(Query.or(Query.eql("upload", 0), Query.eql("upload", 1))).execute200OrderByIdDesc();
			for (SJA sja : sjaList) {
				if (sja.isQRA()) {
					matrixCursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add("").add("");
				} else {
					matrixCursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add(sja.getLocation()).add(sja.getMainTask());
				}
			}
			adapter.changeCursor(matrixCursor);
		}

	}

	/**
	 * Opens an empty SJA or QRA form, or shows the settings dialog instead while sph reports that
	 * setup is not done.
	 */
	private void open(boolean isSja) {
		if (!sph.alreadySetup()) {
			showSettingsDialog();
		} else {
			Intent intent = new Intent(getActivity(), isSja ? SJAActivity.class : QRAActivity.class);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Serves all three tabs; getView reads index and isEdit on every bind, so changing either and
	 * then calling notifyDataSetChanged or setList redraws the rows.
	 */
	private class MAdapter extends ReportDragSortCursorAdapter {

		public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);

		}

		@Override
		public View getView(int grid, View convertView, ViewGroup parent) {
			// Final copy so the click listeners below can use the row position.
			final int position = grid;
			View view = super.getView(grid, convertView, parent);
			View customButton = (view.findViewById(R.id.click_remove));
			View chevron = (view.findViewById(R.id.chevron));
			TextView title = (TextView) (view.findViewById(R.id.title));
			View date = (view.findViewById(R.id.subtitle));
			ImageView sent = (ImageView) (view.findViewById(R.id.sent));
			// Tab 0 rows have no subtitle and take their text from position: 0 for a new SJA, 1
			// for a new QRA.
			if (index == 0) {
				date.setVisibility(View.GONE);
				title.setTextSize(20);
				title.setPadding(16, 16, 16, 16);
				if (position == 0) {
					title.setText(R.string.CreateNewSJA);
				} else {
					title.setText(R.string.CreateNewQRA);

				}
			} else if (isEdit) {
				customButton.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.GONE);
				view.setClickable(false);
			} else {
				customButton.setVisibility(View.GONE);
				chevron.setVisibility(View.VISIBLE);
				view.setClickable(true);
			}
			if (index == 2 && AppConfiguration.SYNC && sjaList != null) {
				ImageView sync = (ImageView) (view.findViewById(R.id.sync));
				sync.setVisibility(View.VISIBLE);
				// Tab 0 skips this and the branch below, since sjaList may still hold the list
				// that tab 1 or 2 loaded earlier.
				SJA report = sjaList.get(position);
				if (report.getUpload() == 1) {
					sync.setImageResource(R.drawable.sync);
				} else if (report.getUpload() == 0) {
					sync.setImageResource(R.drawable.un_sync);
				} else {
					sync.setImageResource(R.drawable.report_unsent);
				}
			} else if (index != 0 && sent != null && sjaList != null) {
				SJA report = sjaList.get(position);
				if (report.getComplete() == 2) {
					sent.setVisibility(View.VISIBLE);
				} else {
					sent.setVisibility(View.INVISIBLE);
				}
			}
			customButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The negative button deletes and the positive one cancels; the delete
					// rechecks isEdit because edit mode can be switched off while the dialog is
					// open.
					new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isEdit) {
								adapter.remove(position);
								adapter.notifyDataSetChanged();
								// sjaList still holds the record at this position, since it is
								// removed from the list only at the end.
								SJA report = sjaList.get(position);
								// The Risk rows this query returns for the record id are deleted
								// first.
								List<Risk> list = Entity.query(Risk.class).executeOrderBySort(report.getId());
								for (Risk risk : list) {
									risk.delete();
								}
								// remove sign
								String filePath = CommonUtil.getFilesPath(getActivity());
								if (report.getSignature1() != null && report.getSignature1().length() > 0) {
									String signName = filePath + report.getSignature1();
									File delFile = new File(signName);
									try {
										delFile.delete();
									} catch (Exception ex) {
										Log.d("delete signature", ex.getMessage());
									}
								}
								if (report.getSignature2() != null && report.getSignature2().length() > 0) {
									String signName = filePath + report.getSignature2();
									File delFile = new File(signName);
									try {
										delFile.delete();
									} catch (Exception ex) {
										Log.d("delete signature", ex.getMessage());
									}
								}

								// The record goes after its risks and signature files; removing it
								// from sjaList at the position the adapter dropped keeps both
								// aligned.
								report.delete();
								sjaList.remove(position);
							}

						}
					}).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			});
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In edit mode, taps on record rows are ignored, leaving only the delete
					// button active.
					if (isEdit && index != 0) {
						return;
					}
					// Tapping a create row also leaves edit mode and resets the button label.
					if (index == 0) {
						editButton.setText(R.string.Edit);
						isEdit = false;
						boolean isSja = (position == 0) ? true : false;
						open(isSja);
					} else {
						SJA report = sjaList.get(position);
						Intent intent = new Intent(getActivity(), report.isQRA() ? QRAActivity.class : SJAActivity.class);
						// The chosen record goes to the form under the extra "sja", and its isQRA
						// flag picks the form.
						intent.putExtra("sja", report);
						startActivity(intent);
					}
				}
			});
			return view;
		}
	}
}
