/*
 * Lists saved reports newest first, leaving out those whose module is "ia", in a drag-sort list
 * where a tap opens the report in QuickReportActivity. An Edit/Done button toggles an edit mode in
 * which each row shows a remove control that deletes the report after a confirmation dialog.
 * onResume rebuilds both the cursor and reportList in the same order, so one list position indexes
 * both, and MAdapter reads reportList by that position for click targets, sync icons and deletion.
 * A launched report that returns RES_CODE_FINISH also closes this activity.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class ReportsArchiveActivity extends BaseHSEQActivity {
    /**
     * Result code a launched report screen can return to make this archive close as well; checked
     * in onActivityResult.
     */
    public static final int RES_CODE_FINISH = 102;
    private final int REQ_CODE = 101;
    private ReportDragSortCursorAdapter adapter;
    private Button editButton;
    /**
     * Kept in the same order as the cursor rows so that an adapter position indexes both; refilled
     * on every onResume and shortened on each deletion.
     */
    private List<Report> reportList;
    public ReportsArchiveActivity() {
    }

    /**
     * Read by MAdapter when rows are built and when clicks happen, so a toggle affects both the
     * row layout and whether taps open a report.
     */
    private boolean isEdit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_archive_list);
        setTopColor();
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        editButton = (Button) findViewById(R.id.buttonEdit);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The label names the action the next tap performs. The redraw requested below
                // runs after this handler returns, so rebuilt rows already see the flipped isEdit.
                if (isEdit) {
                    editButton.setText(R.string.Edit);
                } else {
                    editButton.setText(R.string.Done);
                }
                adapter.notifyDataSetChanged();
                isEdit = !isEdit;

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();


        String[] from = new String[]{"name", "date", "locationStr"};
        int[] to = new int[]{R.id.title, R.id.subtitle};

        // A new adapter is created on each resume, so returning from an edited report shows
        // current data; it starts without a cursor and gets one at the end of this method.
        adapter = new MAdapter(this, R.layout.list_item_click_archive, null, from, to, 0);
        DragSortListView lv = (DragSortListView) findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        // The first column carries each report's id as the row id.
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "name", "date", "locationStr"});

        try {
            // The reverse loop below removes entries by index, so each removal only shifts
            // elements already visited.
            reportList = Entity.query(Report.class).execute200OrderByIdDesc();
            // Reports of the "ia" module are not shown in this archive
            for (int i = reportList.size() - 1; i >= 0; i--) {
                Report r = reportList.get(i);
                // Reports with no module are kept.
                if (r.getModule() != null && r.getModule().equals("ia")) {
                    reportList.remove(i);
                }
            }
            for (Report r : reportList) {

                // The "name" column is filled from the report type.
                c.newRow().add(r.getId()).add(r.getType()).add(r.getDate()).add(r.getLocationStr());
            }
        } catch (Exception e) {
            // On failure the cursor holds only the rows added before the exception, and reportList
            // keeps whatever it held at that point.
            e.printStackTrace();
        }


        adapter.changeCursor(c);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String lang = new SharedPreferencesHelper(this).getValue(SharedPreferencesHelper.LANGUAGE);
        // An unset or empty stored language falls back to English.
        if (lang == null || lang.length() < 1) lang = "en";

        LanguageUtil.setDefaultLocale(this, lang);
        // Rebuilds the layout and listeners so the new locale's strings take effect. The existing
        // adapter is attached to the new list.
        onCreate(null);
        ((DragSortListView) findViewById(android.R.id.list)).setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Closing here sends the user past the archive when the report screen asks for it.
        if (requestCode == REQ_CODE && resultCode == RES_CODE_FINISH) {
            finish();
        }
    }

    /**
     * Adds edit-mode visuals, sync or sent icons and tap/delete handlers to the rows the parent
     * adapter builds from the cursor.
     */
    private class MAdapter extends ReportDragSortCursorAdapter {

        public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // position indexes reportList as well as the cursor, which relies on onResume having
            // built them in the same order.
            View v = super.getView(position, convertView, parent);
            View click_remove = v.findViewById(R.id.click_remove);

            View chevron = v.findViewById(R.id.chevron);
            ImageView sentImage = (ImageView) v.findViewById(R.id.sentImageView);
            // setOnClickListener makes the view clickable, so the setClickable calls below must
            // come after it to switch taps off in edit mode.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEdit) {
                        Report report = reportList.get(position);
                        Intent intent = new Intent(ReportsArchiveActivity.this, QuickReportActivity.class);
                        intent.putExtra("report", report);
                        startActivityForResult(intent, REQ_CODE);
                    }
                }
            });
            if (isEdit) {
                click_remove.setVisibility(View.VISIBLE);
                chevron.setVisibility(View.GONE);
                v.setClickable(false);
            } else {
                click_remove.setVisibility(View.GONE);
                chevron.setVisibility(View.VISIBLE);
                v.setClickable(true);
            }

            ImageView sync = (ImageView) v.findViewById(R.id.sync);
            Report report = reportList.get(position);
            // With sync enabled, upload 1 shows the synced icon, 2 the unsynced icon and any other
            // value the in-progress icon, and the sent marker is hidden; otherwise the sent marker
            // reflects isSent().
            if (AppConfiguration.SYNC) {
                sync.setVisibility(View.VISIBLE);
                if (report.getUpload() == 1) {
                    sync.setImageResource(R.drawable.sync);
                } else if (report.getUpload() == 2) {
                    sync.setImageResource(R.drawable.un_sync);
                } else {
                    sync.setImageResource(R.drawable.inprogress);
                }
                sentImage.setVisibility(View.GONE);
            } else {
                if (reportList.get(position).isSent()) sentImage.setImageDrawable(getResources().getDrawable(R.drawable.report_sent));
                else sentImage.setImageDrawable(getResources().getDrawable(R.drawable.report_unsent));
            }

            click_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete is the dialog's negative button and Cancel its positive one; Cancel
                    // does nothing.
                    new AlertDialog.Builder(ReportsArchiveActivity.this).setNegativeButton(

                            R.string.delete, new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Checked again because edit mode may have been left while the
                                    // dialog was open.
                                    if (isEdit) {
                                        adapter.remove(position);
                                        adapter.notifyDataSetChanged();
                                        // The database entity is deleted before its list entry is
                                        // dropped, since both are found by the same position.
                                        reportList.get(position).delete();
                                        reportList.remove(position);
                                    }
                                }
                            }).setPositiveButton(

                            R.string.Cancel, new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            });
            return v;
        }
    }
}
