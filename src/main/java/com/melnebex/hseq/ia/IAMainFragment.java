/*
 * Shows the main screen of the IA module as three tabs chosen by radio buttons. Tab 0 lists report
 * templates (IAEditor entries), either flat or grouped into categories when
 * AppConfiguration.IA_CATEGORY is set. Tab 1 lists stored reports with upload -1, and tab 2 lists
 * reports with upload 0 or 1. Tapping a template or report starts IAActivity with the matching
 * IAEditor and, for stored reports, the IA entity. Each time the fragment is shown, refresh
 * rebuilds the current list, and when online with sync and sending enabled, a background
 * LoadThread posts finished unsent reports with their images and reports back through mHandler. If
 * the stored IA editor version is "v2", showing the fragment swaps in another fragment loaded by
 * class name instead.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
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
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IACategory;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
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

/**
 * Fragment for the IA tab list. The fields index and isEdit are shared by the tab buttons, setList
 * and MAdapter, and they decide both which rows exist and how each row behaves when tapped.
 */
public class IAMainFragment extends BaseHSEQFragment {
    /**
     * Selected tab: 0 is templates, 1 is reports with upload -1, and 2 is reports with upload 0 or
     * 1. A tab handler only rebuilds its list when this value changes.
     */
    private int index = 0;
    private ASImageButton buttonMenu;
    private RadioButton button1;
    private RadioButton button2;
    private RadioButton button3;
    private Button editButton;
    private SearchView searchView;

    /**
     * The MAdapter that setList created most recently. The edit button and the delete dialog act
     * on whichever list it currently backs.
     */
    private ReportDragSortCursorAdapter adapter;
    /**
     * Found at android.R.id.list, the same view that setList fetches again through getView() and
     * fills, so toggling its visibility hides or shows the cursor-backed list.
     */
    private DragSortListView dslv;
    private DragSortListView dslv2;
    private String[] emails;
    private String[] emailNames;
    private String emailJson;

    /**
     * Overlay that is opened elsewhere in the layout. While it is visible, tapping a report row on
     * tab 1 or 2 starts a new report seeded from that row instead of opening it, and template rows
     * skip their compact styling.
     */
    private RelativeLayout rl_pop;
    private TextView tv_close;

    /**
     * Every template read from the "HSEQIAEditor" preference. The search handler reloads it on
     * each keystroke so earlier filtering never carries over.
     */
    private List<IAEditor> iaEditorList = new ArrayList<>();
    /**
     * Templates shown on tab 0. Row position in setList equals the index here, which is why click
     * handlers can call get(position) directly.
     */
    private List<IAEditor> queryIaEditorList = new ArrayList<>();

    /**
     * Template categories for the grouped view. After any load, this list and queryGroupList hold
     * the same IACategory objects.
     */
    private List<IACategory> groupList = new ArrayList<>();
    /**
     * Categories read by ExpandableListAdapter. Filtering trims the children of the shared
     * IACategory objects, not the group list itself.
     */
    private List<IACategory> queryGroupList = new ArrayList<>();

    private ExpandableListView expandablelistview;
    /**
     * Entities behind the rows of tab 1 or 2, in the same order as the cursor rows. MAdapter maps
     * a row position straight to an element here.
     */
    private List<IA> aiList;
    /**
     * Reports with upload 0 and complete 1, selected by refresh and walked by LoadThread on a
     * background thread.
     */
    private List<IA> offLineReports;

    private String[] settingIds;
    /**
     * Titles for tab 0 rows, read by position in MAdapter. Its leading entries must line up with
     * queryIaEditorList.
     */
    private List<String> titleList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        sph.getValue(SharedPreferencesHelper.DEFAULT_MODULE);
        view = inflater.inflate(R.layout.ai_main_fragment, container, false);
        super.setTopColor(view);
        buttonMenu = (ASImageButton) view.findViewById(R.id.menu);


        rl_pop = (RelativeLayout) view.findViewById(R.id.rl_pop);
        tv_close = (TextView) view.findViewById(R.id.tv_close);
        // Closing the overlay returns row taps to their normal open-report behaviour.
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_pop.setVisibility(View.GONE);
            }
        });

        // In flat mode, titles are resolved once in list order so titleList[i] belongs to
        // iaEditorList[i]. queryIaEditorList then refers to the same list object.
        if (!AppConfiguration.IA_CATEGORY) {
            iaEditorList = HSEQEditorUtils.getIAEditorChecklists(sph.getValue("HSEQIAEditor"));
            for (int i = 0; i < iaEditorList.size(); i++) {
                IAEditor iaEditor = iaEditorList.get(i);
                titleList.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue());
            }
            queryIaEditorList = iaEditorList;
        } else {
            // In grouped mode, queryGroupList becomes a separate ArrayList holding the same
            // category objects, so a child position resolves identically through either list.
            groupList = HSEQEditorUtils.getIACategoryList(sph);
            queryGroupList.clear();
            queryGroupList.addAll(groupList);
        }


        button1 = (RadioButton) view.findViewById(R.id.buttonIndex1);
        button2 = (RadioButton) view.findViewById(R.id.buttonIndex2);
        button3 = (RadioButton) view.findViewById(R.id.buttonIndex3);
        HSEQReportsUtils.setRadioButtonAsMainColor(button1,getActivity());
        HSEQReportsUtils.setRadioButtonAsMainColor(button2,getActivity());
        HSEQReportsUtils.setRadioButtonAsMainColor(button3,getActivity());

        editButton = (Button) view.findViewById(R.id.buttonEdit);

        dslv = (DragSortListView) view.findViewById(android.R.id.list);
        dslv2 = (DragSortListView) view.findViewById(R.id.list);

        expandablelistview = (ExpandableListView) view.findViewById(R.id.expandablelistview);


        // The local adapter here is an ExpandableListAdapter and is separate from the adapter
        // field used by the cursor list.
        if (AppConfiguration.IA_CATEGORY) {
            expandablelistview.setVisibility(View.VISIBLE);
            ExpandableListAdapter adapter = new ExpandableListAdapter();
            expandablelistview.setAdapter(adapter);
            dslv.setVisibility(View.GONE);
            // Child positions come from queryGroupList. Filtering never removes whole groups, and
            // it trims the children of category objects shared with groupList, so
            // groupList.get(groupPosition) resolves to the same row the user sees.
            expandablelistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Dropping the keyboard and search focus before leaving keeps it from staying
                    // open over the next screen.
                    hideSoftInput();
                    // Without a completed setup the settings dialog is shown and no report starts.
                    // Returning true marks the click as handled either way.
                    if (!sph.alreadySetup()) {
                        showSettingsDialog();
                    } else {
                        rl_pop.setVisibility(View.GONE);
                        IACategory category = groupList.get(groupPosition);
                        IAEditor iaEditor = category.getIaTypes().get(childPosition);
                        Intent intent = new Intent(getActivity(), IAActivity.class);
                        intent.putExtra("iaEditor", (Serializable) iaEditor);
                        getActivity().startActivity(intent);
                    }
                    return true;
                }
            });
        }


        searchView = (SearchView) view.findViewById(R.id.searchview);
        // Keeps the search field expanded rather than collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Both the query and each title are lowercased, so the match is a case-insensitive
                // substring test.
                String query = newText.toLowerCase();

                if (AppConfiguration.IA_CATEGORY) {
                    try {
                        // Each keystroke rebuilds the categories from the stored JSON, so children
                        // removed for an earlier query come back. For example, going from "fi"
                        // back to "f" starts again from the full set.
                        groupList = HSEQEditorUtils.getIACategoryList(sph.getValue("HSEQIAEditor"));
                        queryGroupList = new ArrayList<>(groupList.size());
                        queryGroupList.addAll(groupList);
                        // An empty query shows the full, freshly loaded categories without
                        // expanding them.
                        if (StringUtils.isEmpty(query)) {
                            ExpandableListAdapter adapter = new ExpandableListAdapter();
                            expandablelistview.setAdapter(adapter);
                            return true;
                        }
                        for (int i = 0; i < queryGroupList.size(); i++) {
                            IACategory category = queryGroupList.get(i);
                            // Walking backwards lets remove(j) shift only entries that were
                            // already checked. With children [A, B, C], removing C at j=2 leaves A
                            // and B at their indexes for j=1 and j=0.
                            for (int j = category.getIaTypes().size() - 1; j >= 0; j--) {
                                IAEditor iaEditor = category.getIaTypes().get(j);
                                String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue();
                                if (title.toLowerCase().indexOf(query) == -1) {
                                    category.getIaTypes().remove(j);
                                }
                            }
                        }
                        // A fresh adapter picks up the trimmed children. Every group is then
                        // expanded so matches are visible, and a group with no matches still shows
                        // its header with "(0)".
                        ExpandableListAdapter adapter = new ExpandableListAdapter();
                        expandablelistview.setAdapter(adapter);
                        for (int i = 0; i < queryGroupList.size(); i++) {
                            expandablelistview.expandGroup(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // In flat mode, queryIaEditorList ends up pointing at the freshly loaded
                    // iaEditorList, so the removals below shrink that list too until the next
                    // reload.
                    iaEditorList = HSEQEditorUtils.getIAEditorChecklists(sph.getValue("HSEQIAEditor"));
                    queryIaEditorList = new ArrayList<>(iaEditorList.size());
                    queryIaEditorList.addAll(iaEditorList);
                    queryIaEditorList = iaEditorList;
                    titleList = new ArrayList<>();

                    // Walking from the end, matching titles go to the front and the rest go to the
                    // back. For "f" over [Fire, Road, Fuel]: Fuel gives [Fuel], then Road is
                    // appended and removed from the list, then Fire is inserted first, giving
                    // [Fire, Fuel, Road]. queryIaEditorList becomes [Fire, Fuel], so rows 0 and 1
                    // line up with the titles.
                    for (int i = queryIaEditorList.size() - 1; i >= 0; i--) {
                        IAEditor iaEditor = queryIaEditorList.get(i);
                        String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue();
                        if (title.toLowerCase().indexOf(query) == -1) {
                            titleList.add(title);
                            queryIaEditorList.remove(iaEditor);
                        } else {
                            titleList.add(0, title);
                        }
                    }

                    // Rebuilds the tab 0 cursor from the filtered list. The search field is hidden
                    // on the other tabs, so this normally runs with index 0.
                    setList();
                }

                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).toggle();
            }
        });
        // Tab 0 shows the expandable list in grouped mode, whose adapter is already set, and
        // otherwise rebuilds the flat cursor. Search becomes visible on every tap, even if the tab
        // was already selected.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (index != 0) {
                    index = 0;
                    editButton.setVisibility(View.INVISIBLE);
                    if (AppConfiguration.IA_CATEGORY) {
                        expandablelistview.setVisibility(View.VISIBLE);
                        dslv.setVisibility(View.GONE);
                    } else {
                        setList();
                        expandablelistview.setVisibility(View.GONE);
                        dslv.setVisibility(View.VISIBLE);
                    }
                }
                searchView.setVisibility(View.VISIBLE);
            }
        });


        // Tab 1 hides search because filtering only applies to templates. The edit button appears
        // so stored reports can be deleted.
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


        // Tab 2 behaves like tab 1 but builds rows with sync and sent indicators in setList.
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

        // The label names the action of the next tap: "Done" while editing, "Edit" otherwise. The
        // redraw requested by notifyDataSetChanged runs after this handler returns, so rows are
        // drawn with the flipped isEdit.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (isEdit) {
                    editButton.setText(R.string.Edit);
                } else {
                    editButton.setText(R.string.Done);
                }

                if (adapter != null) adapter.notifyDataSetChanged();

                isEdit = !isEdit;
            }
        });

        // Running the shown-again path here gives the first display the same version check and
        // refresh as later re-shows.
        onHiddenChanged(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // StringUtils.isEmpty screens out a missing value before equals is called. Only the
            // exact value "v2" switches fragments.
            String version = sph.getValue(SharedPreferencesHelper.IA_EDITOR_VERSION);
            if (!StringUtils.isEmpty(version) && version.equals("v2")) {
                Class<?> newMainClass = null;
                Fragment fragment = null;
                try {
                    // The replacement fragment is loaded by name and built with its no-argument
                    // constructor. If loading fails, the error is printed and this fragment stays
                    // without refreshing.
                    newMainClass = Class.forName("com.melnebex.hseq.ianew.IANewMainFragment");
                    fragment = (Fragment) newMainClass.newInstance();
                    ((MasterActivity) getActivity()).switchToFragment(fragment, false);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                }
            } else {
                refresh();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hosts that report visibility through this hint get the same refresh as the
        // onHiddenChanged path.
        if (isVisibleToUser) {
            refresh();
        }
    }

    private void refresh() {
        super.setLanguage();
        onCreate(null);
        // Tab 0 in grouped mode keeps the expandable list. Every other case rebuilds the cursor
        // list for the current tab.
        if (index == 0 && AppConfiguration.IA_CATEGORY) {
            setExpandList();
            expandablelistview.setVisibility(View.VISIBLE);
            dslv.setVisibility(View.GONE);
        } else {
            setList();
            expandablelistview.setVisibility(View.GONE);
            dslv.setVisibility(View.VISIBLE);
        }

        // Sending needs a connection plus both SYNC and SEND_TO_DB. It only starts when at least
        // one finished report still has upload 0.
        if (CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
            offLineReports = Entity.query(IA.class).where(Query.and(Query.eql("upload", 0), Query.eql("complete", 1))).execute200OrderByIdDesc();
            if (offLineReports != null && offLineReports.size() > 0) {
                // The progress dialog stays up until mHandler receives the thread's result message
                // and dismisses it.
                mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getActivity().getResources().getString(no.melnebex.mellorautils.R.string.sentingToDatabase));
                mProgressDialog.show();
                // The network posts run off the main thread. The result comes back only through
                // mHandler.
                Thread t = (new Thread(new LoadThread()));
                t.start();
            }
        }
    }

    /**
     * Built with the no-argument constructor while the fragment is created, so messages are
     * handled on that thread's Looper. what 1 shows the success toast, what 0 shows the failure
     * toast, and the dialog is dismissed in both cases.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.successToDatabase));
            } else if (msg.what == 0) {
                CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.failToDatabase));
            }
            mProgressDialog.dismiss();
        }
    };

    /**
     * Shown by refresh and dismissed by mHandler once the upload batch ends.
     */
    protected AlertDialog mProgressDialog;

    /**
     * Walks offLineReports in order and always sends exactly one result message, whether the batch
     * finishes or stops early.
     */
    private class LoadThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // A failed report post is rethrown from uploadReport, which stops the batch before
                // that report is marked, so it stays at upload = 0 and is sent again later. An
                // image problem is recorded in attr2 ("failed") instead. msg.what is 0 when an
                // exception escapes here, for example from save().
                for (int i = 0; i < offLineReports.size(); i++) {
                    IA iaReport = offLineReports.get(i);
                    uploadReport(iaReport);
                    // Setting upload to 1 also moves the report to the synced icon on tab 2. The
                    // same save persists the attr2 value that uploadReport set on this object.
                    iaReport.setUpload(1);
                    iaReport.save();
                }
                // Set only when every report in the batch was posted and saved.
                msg.what = 1;
            } catch (Exception ex) {
                msg.what = 0;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts one report as JSON to the add_ia endpoint and reads back its server id. If the report
     * has a signature, it then uploads the signature images and checkpoint photos tagged with that
     * id. Failures before the image stage are rethrown to stop the batch. Image failures only set
     * attr2 to "failed" and let the report count as sent.
     */
    private void uploadReport(IA ia) {

        try {
            // The same checkpoints, ordered by sort, feed both the JSON body and the photo loop
            // below.
            List<Checkpoint> checkpoints = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
            HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
            String url = AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_ia";
            String data = HSEQReportsUtils.getIAJson(ia, checkpoints, getActivity());
            String res = helper.getPostData(url, data);
            Log.d("submit", res);
            int reportId = -1;
            if (res != null && res.contains("id")) {
                // The server id is taken as everything after the last ':' up to the final
                // character. For example, {"id":42} gives "42". A response without "id" is
                // treated as a failed post.
                String id = res.substring(res.lastIndexOf(":") + 1, res.length() - 1);
                // If the text between the last ':' and the final character is not a plain integer,
                // parseInt throws. The outer catch then rethrows, and the report stays at upload
                // 0.
                reportId = Integer.parseInt(id);
            } else {
                throw new IllegalStateException("No report id returned");
            }

            // This local helper shadows the sph field and is used only to read the sub-user id.
            SharedPreferencesHelper sph = new SharedPreferencesHelper(getActivity());
            String subuid = sph.getValue(SharedPreferencesHelper.USER_SUBUID);
            // Set in memory only. It is persisted by the save calls below or by LoadThread after
            // this method returns.
            ia.setAttr2("success");

            String uploadUid = AppConfiguration.getUserId(getActivity());

            // Pictures are only uploaded when the report has at least one signature
            if ((ia.getSignature1() != null && ia.getSignature1().length() > 0) ||
                    (ia.getSignature2() != null && ia.getSignature2().length() > 0)) {
                // Both signature uploads share these form fields: user ids, the server report id,
                // report "ia" and sub_report "sign".
                List<String[]> signatureParameters = new ArrayList<>();
                signatureParameters.add(new String[]{"uid", uploadUid});
                signatureParameters.add(new String[]{"subuid", subuid});
                signatureParameters.add(new String[]{"id", reportId + ""});
                signatureParameters.add(new String[]{"report", "ia"});
                signatureParameters.add(new String[]{"sub_report", "sign"});
                String path = CommonUtil.getFilesPath(getActivity());
                try {
                    // A "$$$" suffix marks a signature as already uploaded, so later batches skip
                    // it. The stored name is joined to the app files path. After an "ok" reply,
                    // "sig.jpg" is saved as "sig.jpg$$$".
                    if (ia.getSignature1() != null && ia.getSignature1().length() > 0 && ia.getSignature1().indexOf("$$$") == -1) {
                        String fileName = "ia_" + reportId + "_sign1.jpg";
                        File mFile = new File(path + ia.getSignature1());
                        FileInputStream fis = new FileInputStream(mFile);
                        byte[] file = CommonUtil.inputStream2Byte(fis);
                        // The reply is trimmed and parsed as CheckReturn. Only a ret of "ok"
                        // counts as success.
                        String result = helper.uploadFile(file, fileName, signatureParameters, "filename");
                        Gson gson = new Gson();
                        result = result.trim();
                        CheckReturn checkReturn = gson.fromJson(result, CheckReturn.class);
                        // A rejected image marks the report as failed but does not stop the
                        // remaining uploads. Tab 2 then shows the failed-image icon for the
                        // report.
                        if (checkReturn.getRet() == null || !checkReturn.getRet().equals("ok")) {
                            ia.setAttr2("failed");
                            ia.save();
                        } else {
                            ia.setSignature1(ia.getSignature1() + "$$$");
                            ia.save();
                        }
                    }

                    // The second signature follows the same skip, upload and mark steps as the
                    // first.
                    if (ia.getSignature2() != null && ia.getSignature2().length() > 0 && ia.getSignature2().indexOf("$$$") == -1) {
                        String fileName = "ia_" + reportId + "_sign2.jpg";
                        File mFile = new File(path + ia.getSignature2());
                        FileInputStream fis = new FileInputStream(mFile);
                        byte[] file = CommonUtil.inputStream2Byte(fis);
                        String result = helper.uploadFile(file, fileName, signatureParameters, "filename");
                        Gson gson = new Gson();
                        result = result.trim();
                        CheckReturn checkReturn = gson.fromJson(result, CheckReturn.class);
                        if (checkReturn.getRet() == null || !checkReturn.getRet().equals("ok")) {
                            ia.setAttr2("failed");
                            ia.save();
                        } else {
                            ia.setSignature2(ia.getSignature2() + "$$$");
                            ia.save();
                        }
                    }

                    // Checkpoint photos share one field set that differs from the signature set
                    // only in sub_report "checkpoint".
                    List<String[]> parameters = new ArrayList<>();
                    parameters.add(new String[]{"uid", uploadUid});
                    parameters.add(new String[]{"subuid", subuid});
                    parameters.add(new String[]{"id", reportId + ""});
                    parameters.add(new String[]{"report", "ia"});
                    parameters.add(new String[]{"sub_report", "checkpoint"});

                    for (int i = 0; i < checkpoints.size(); i++) {
                        Checkpoint checkpoint = checkpoints.get(i);
                        if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
                            String imagePath = checkpoint.getImagePath().replaceAll("$$$", "");//$$$ means this photo has been uploaded
                            // One checkpoint can hold several photo paths joined by "###". Each
                            // part is uploaded on its own.
                            String[] imagePathArr = imagePath.split("###");
                            for (int j = 0; j < imagePathArr.length; j++) {
                                String c = imagePathArr[j];
                                if (c != null && c.indexOf("$$$") == -1) {
                                    // The first photo is named ia_<id>_checkpoint_<dbId>.jpg, and
                                    // later ones get a 1-based suffix. For report 42 and
                                    // checkpoint 7 the names are ia_42_checkpoint_7.jpg, then
                                    // ia_42_checkpoint_7_2.jpg, then ia_42_checkpoint_7_3.jpg.
                                    String fileName = "ia_" + reportId + "_checkpoint_" + checkpoint.getDbId() + ".jpg";
                                    if (j > 0) {
                                        fileName = fileName.replace(".jpg", "_" + (j + 1) + ".jpg");
                                    }
                                    // Checkpoint paths are opened as stored, while signature names
                                    // above are prefixed with the files path.
                                    File mFile = new File(c);
                                    FileInputStream fis = new FileInputStream(mFile);
                                    byte[] file = CommonUtil.inputStream2Byte(fis);
                                    String result = helper.uploadFile(file, fileName, parameters, "filename");
                                    Gson gson = new Gson();
                                    result = result.trim();
                                    CheckReturn checkReturn = gson.fromJson(result, CheckReturn.class);
                                    if (checkReturn.getRet() == null || !checkReturn.getRet().equals("ok")) {
                                        ia.setAttr2("failed");
                                        ia.save();
                                    } else {
                                        checkpoint.getImagePath().replaceAll(c, Matcher.quoteReplacement(c + "$$$"));
                                        checkpoint.save();
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception x) {
                    Log.d("upload picture", x.getMessage());
                    ia.setAttr2("failed");
                    ia.save();
                }
            }

        } catch (Exception ex) {
            Log.d("upload reports", String.valueOf(ex.getMessage()));
            throw new RuntimeException(ex);
        }


    }

    /**
     * Uses the same upload 0 or 1 filter as tab 2.
     */
    private List<IA> getCompletedList() {
        List<IA> reports = Entity.query(IA.class).where(Query.or(Query.eql("upload", 0), Query.eql("upload", 1))).execute200OrderByIdDesc();
        return reports;
    }


    /**
     * Builds a new MAdapter and MatrixCursor for the current tab on each call, using getView(). It
     * therefore needs the fragment's view to exist.
     */
    private void setList() {
        if (index == 0) {
            editButton.setVisibility(View.INVISIBLE);
        } else if (index == 1) {
            editButton.setVisibility(View.VISIBLE);
        } else if (index == 2) {
            editButton.setVisibility(View.VISIBLE);
        }

        if (index == 0) {
            // Tab 0 rows get a 1-based _ID and the localized title, in queryIaEditorList order, so
            // row i is template i.
            String[] from = new String[]{"name"};
            int[] to = new int[]{com.onesignal.R.id.text};

            adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);

            DragSortListView listView = (DragSortListView) getView().findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, "name"});
            for (int i = 0; i < queryIaEditorList.size(); i++) {
                IAEditor iaEditor = queryIaEditorList.get(i);
                String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue();
                c.newRow().add(i + 1).add(title);
            }
            adapter.changeCursor(c);

        } else if (index == 1) {

            // Values go in column order, so the column named date carries the report title and
            // projectName carries the date. Through the from/to mapping, the title view shows the
            // title and the subtitle view shows the date.
            String[] from = new String[]{"date", "projectName", "location", "mainTask"};
            int[] to = new int[]{com.onesignal.R.id.title, R.id.subtitle, R.id.ssubtitle};
            adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);

            DragSortListView listView = (DragSortListView) getView().findViewById(android.R.id.list);
            listView.setAdapter(adapter);

            MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, "date", "projectName", "location", "mainTask", "name"});
            // Tab 1 shows only reports stored with upload -1.
            aiList = Entity.query(IA.class).where(Query.eql("upload", -1)).execute200OrderByIdDesc();
            for (IA ia : aiList) {
                c.newRow().add(ia.getId()).add(ia.getTitle()).add(ia.getDate()).add(ia.getLocation()).add("").add("");
            }
            adapter.changeCursor(c);

        } else if (index == 2) {

            String[] from = new String[]{"date", "projectName", "location", "mainTask"};
            int[] to = new int[]{com.onesignal.R.id.title, R.id.subtitle, R.id.ssubtitle};
            // Tab 2 uses a layout whose sync view MAdapter looks up to show the upload state.
            adapter = new MAdapter(getActivity(), R.layout.list_item_click_ia_sja, null, from, to, 0);

            DragSortListView listView = (DragSortListView) getView().findViewById(android.R.id.list);
            listView.setAdapter(adapter);

            MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, "date", "projectName", "location", "mainTask", "name"});
            // upload 0 is finished but not yet sent, and 1 is sent. Both appear on tab 2.
            Query query2 = Query.or(Query.eql("upload", 0), Query.eql("upload", 1));
            aiList = Entity.query(IA.class).where(query2).execute200OrderByIdDesc();
            for (IA ia : aiList) {
                c.newRow().add(ia.getId()).add(ia.getTitle()).add(ia.getDate()).add(ia.getLocation()).add("").add("");
            }
            adapter.changeCursor(c);

        }

    }
    /**
     * Returns early when there is no input manager or no focused view. Otherwise it hides the
     * keyboard and clears the search field's focus.
     */
    private void hideSoftInput() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) return;

        View view =  getActivity().getCurrentFocus();
        if (view == null) return; inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        searchView.clearFocus();
    }

    private void setExpandList() {


    }

    /**
     * Customises each cursor row by tab and edit state, and attaches the delete and open handlers.
     * The row position it receives also indexes titleList, queryIaEditorList or aiList.
     */
    private class MAdapter extends ReportDragSortCursorAdapter {

        public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The superclass inflates the row and binds the from/to columns. Everything below
            // adjusts that result.
            View v = super.getView(position, convertView, parent);

            View removeLayout = v.findViewById(R.id.click_remove);
            View chevronLayout = v.findViewById(R.id.chevron);
            TextView title = (TextView) v.findViewById(com.onesignal.R.id.title);
            View date = v.findViewById(R.id.subtitle);
            View ssubtitle = v.findViewById(R.id.ssubtitle);
            ssubtitle.setVisibility(View.GONE);
            ImageView sent = (ImageView) v.findViewById(R.id.sent);
            // Template rows take their text from titleList instead of the cursor and hide the
            // subtitle. While the overlay is visible, they use the edit-state branch instead.
            if (index == 0 && rl_pop.getVisibility() != View.VISIBLE) {
                date.setVisibility(View.GONE);
                title.setTextSize(16);
                title.setMaxLines(2);
                title.setPadding(16, 3, 16, 3);
                title.setText(titleList.get(position));
            } else {
                // In edit mode the remove control replaces the chevron. Row taps are also filtered
                // by isEdit in the click handler below.
                if (isEdit) {
                    removeLayout.setVisibility(View.VISIBLE);
                    chevronLayout.setVisibility(View.GONE);
                    v.setClickable(false);
                } else {
                    removeLayout.setVisibility(View.GONE);
                    chevronLayout.setVisibility(View.VISIBLE);
                    v.setClickable(true);
                }
            }

            // With SYNC on, upload 1 shows the synced icon, 0 shows the pending icon, and any
            // other value shows the unsent icon. With SYNC off, each row on this tab shows the
            // sent icon.
            if (index == 2 && aiList != null) {
                IA ia = aiList.get(position);
                if (AppConfiguration.SYNC) {
                    ImageView sync = (ImageView) v.findViewById(R.id.sync);
                    sync.setVisibility(View.VISIBLE);
                    if (ia.getUpload() == 1) {
                        sync.setImageResource(R.drawable.sync);
                    } else if (ia.getUpload() == 0 && AppConfiguration.SYNC) {
                        sync.setImageResource(R.drawable.un_sync);
                    } else {
                        sync.setImageResource(R.drawable.report_unsent);
                    }
                } else {
                    sent.setVisibility(View.VISIBLE);
                    sent.setImageResource(R.drawable.report_sent);
                }

                //failed report
                if (ia.getUpload() == 1 && ia.getAttr2() != null && ia.getAttr2().equals("failed")) {
                    sent.setVisibility(View.VISIBLE);
                    sent.setImageResource(R.drawable.image_failed);
                }
            }

            // Asks before deleting. Delete is the negative button and Cancel the positive one.
            removeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    new AlertDialog.Builder(getActivity())

                            .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // isEdit is checked again because edit mode may have been
                                    // switched off while the dialog was open.
                                    if (isEdit) {
                                        // The row leaves the adapter first. The entity is then
                                        // read from aiList at the same position and removed from
                                        // aiList last, which keeps aiList aligned with the
                                        // remaining rows.
                                        adapter.remove(position);
                                        adapter.notifyDataSetChanged();

                                        IA iaEntity = aiList.get(position);
                                        List<Checkpoint> checkpoints = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(iaEntity.getId());
                                        // Each checkpoint record is deleted along with its image
                                        // file under the app files path. A failed file delete is
                                        // only logged.
                                        for (Checkpoint checkpoint : checkpoints) {
                                            checkpoint.delete();
                                            String filesPath = CommonUtil.getFilesPath(getActivity());
                                            if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
                                                String imagePath = filesPath + checkpoint.getImagePath();
                                                File file = new File(imagePath);
                                                try {
                                                    file.delete();
                                                } catch (Exception c) {
                                                    Log.d("delete image", c.getMessage());
                                                }
                                            }
                                        }
                                        String filesPath = CommonUtil.getFilesPath(getActivity());
                                        // Signature files are removed before the report entity so
                                        // their names are still readable from it.
                                        if (iaEntity.getSignature1() != null && iaEntity.getSignature1().length() > 0) {
                                            String signaturePath = filesPath + iaEntity.getSignature1();
                                            File file = new File(signaturePath);
                                            try {
                                                file.delete();
                                            } catch (Exception c) {
                                                Log.d("delete signature", c.getMessage());
                                            }
                                        }
                                        if (iaEntity.getSignature2() != null && iaEntity.getSignature2().length() > 0) {
                                            String signaturePath = filesPath + iaEntity.getSignature2();
                                            File file = new File(signaturePath);
                                            try {
                                                file.delete();
                                            } catch (Exception c) {
                                                Log.d("delete signature", c.getMessage());
                                            }
                                        }
                                        // The report record is deleted after its checkpoints and
                                        // files.
                                        iaEntity.delete();
                                        aiList.remove(position);
                                    }
                                }
                            }).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            }).show();
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // On tabs 1 and 2, edit mode ignores taps so that only the remove control
                    // acts. Template rows stay tappable.
                    if (isEdit && index != 0) {
                        return;
                    }

                    hideSoftInput();

                    // With the overlay open, the tapped report seeds a new one. copyIa refers to
                    // the same object as the aiList entry, and it is given id -1, complete 0 and
                    // upload -1 before being passed on.
                    if (rl_pop.getVisibility() == View.VISIBLE) {
                        IA mIa = aiList.get(position);
                        IA copyIa = mIa;
                        copyIa.setId(-1);
                        copyIa.setComplete(0);
                        copyIa.setUpload(-1);
                        rl_pop.setVisibility(View.GONE);
                        final Intent intent = new Intent(getActivity(), IAActivity.class);
                        intent.putExtra("ia", copyIa);

                        // The template is found by IAEditor id equal to the report's dbId. In flat
                        // mode only the possibly filtered queryIaEditorList is searched. A match
                        // starts IAActivity and returns.
                        if (!AppConfiguration.IA_CATEGORY) {
                            for (int i = 0; i < queryIaEditorList.size(); i++) {
                                IAEditor iaEditor = queryIaEditorList.get(i);
                                if (iaEditor.getId().equals(copyIa.getDbId())) {
                                    intent.putExtra("iaEditor", iaEditor);
                                    getActivity().startActivity(intent);
                                    return;
                                }
                            }
                        } else {
                            // In grouped mode every category's children in groupList are searched.
                            for (int i = 0; i < groupList.size(); i++) {
                                IACategory category = groupList.get(i);
                                for (int j = 0; j < category.getIaTypes().size(); j++) {
                                    IAEditor iaEditor = category.getIaTypes().get(j);
                                    if (iaEditor.getId().equals(copyIa.getDbId())) {
                                        intent.putExtra("iaEditor", iaEditor);
                                        getActivity().startActivity(intent);
                                        return;
                                    }
                                }
                            }
                        }

                        // Reached only when no template matched the report's dbId, in which case
                        // the user is told the template is no longer available.
                        new AlertDialog.Builder(getActivity()).setTitle("The IAEditor already be deleted/deactived at portal.example")
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create().show();
                    } else {
                        if (index == 0) {     //open a new ia report

                            // A new report needs a completed setup. Otherwise only the settings
                            // dialog appears.
                            if (!sph.alreadySetup()) {
                                showSettingsDialog();
                            } else {
                                rl_pop.setVisibility(View.GONE);
                                Intent intent = new Intent(getActivity(), IAActivity.class);
                                // Valid because setList built tab 0 rows in queryIaEditorList
                                // order.
                                IAEditor iaEditor = queryIaEditorList.get(position);
                                intent.putExtra("iaEditor", iaEditor);
                                getActivity().startActivity(intent);
                            }
                        } else {                  //open an existed ia report
                            // Opens the stored report with its matching template, using the same
                            // lookup and fallback dialog as the overlay path.
                            rl_pop.setVisibility(View.GONE);
                            IA mIa = aiList.get(position);
                            Intent intent = new Intent(getActivity(), IAActivity.class);
                            intent.putExtra("ia", mIa);
                            if (!AppConfiguration.IA_CATEGORY) {
                                for (int i = 0; i < queryIaEditorList.size(); i++) {
                                    IAEditor iaEditor = queryIaEditorList.get(i);
                                    if (iaEditor.getId().equals(mIa.getDbId())) {
                                        intent.putExtra("iaEditor", iaEditor);
                                        getActivity().startActivity(intent);
                                        return;
                                    }
                                }
                            } else {
                                for (int i = 0; i < groupList.size(); i++) {
                                    IACategory category = groupList.get(i);
                                    for (int j = 0; j < category.getIaTypes().size(); j++) {
                                        IAEditor iaEditor = category.getIaTypes().get(j);
                                        if (iaEditor.getId().equals(mIa.getDbId())) {
                                            intent.putExtra("iaEditor", iaEditor);
                                            getActivity().startActivity(intent);
                                            return;
                                        }
                                    }
                                }
                            }
                            new AlertDialog.Builder(getActivity()).setTitle("The IAEditor already be deleted/deactived at portal.example")
                                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).create().show();

                        }
                    }
                }
            });
            return v;
        }
    }

    /**
     * Edit mode shared by the edit button, MAdapter row layout, the delete dialog and row clicks.
     */
    private boolean isEdit = false;


    /**
     * Reads queryGroupList each time a view is drawn, so a fresh instance set after filtering
     * shows the trimmed children. Group and child ids are simply their positions.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {


        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Reuses a recycled child view through the holder stored in its tag, and inflates
            // item_ia_child only when nothing can be reused.
            ChildHolder holder;
            if (convertView != null) {
                holder = (ChildHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getActivity(), R.layout.item_ia_child, null);
                holder = new ChildHolder();
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            }

            IACategory category = queryGroupList.get(groupPosition);
            IAEditor iaEditor = category.getIaTypes().get(childPosition);
            String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue();
            holder.tv_title.setText(title);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts the children currently left in the category, which filtering may have reduced
            // to zero.
            return queryGroupList.get(groupPosition).getIaTypes().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return queryGroupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return queryGroupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder holder;
            if (convertView != null) {
                holder = (GroupHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getActivity(), R.layout.item_ia_group, null);
                holder = new GroupHolder();
                holder.tv_group = (TextView) convertView.findViewById(R.id.tv_group);
                holder.tv_arrow = (TextView) convertView.findViewById(R.id.tv_arrow);
                convertView.setTag(holder);
            }
            IACategory category = queryGroupList.get(groupPosition);
            String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), category.getLabels()).getValue();
            // The header shows the localized name with its child count, for example "Fire(3)". A
            // category with null types shows "(0)".
            holder.tv_group.setText(title+"("+(category.getIaTypes()==null?0:category.getIaTypes().size())+")");
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Caches the group header views in the view's tag so recycled headers skip findViewById.
     */
    static class GroupHolder {
        TextView tv_group;
        TextView tv_arrow;
    }

    /**
     * Caches the child title view for recycled child rows.
     */
    static class ChildHolder {
        TextView tv_title;
    }
}
