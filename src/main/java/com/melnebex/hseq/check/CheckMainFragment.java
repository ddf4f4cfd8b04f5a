/*
 * Lists the user's checks: a cached copy from preferences is shown at once and then replaced with
 * the list fetched from the server. Pulling down, returning from CheckActivity and the fragment
 * becoming visible all lead back to that fetch, and the pull-to-refresh path waits half a second
 * before it requests. The checkLists field is shared: refresh and getList replace it, and open
 * scans it to refuse a new check-in while a check is still in. New or tapped checks open
 * CheckActivity, once the check settings are set up.
 */
package com.melnebex.hseq.check;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASImageButton;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckMainFragment extends HSEQFragment {

    private ASImageButton buttonMenu;
    private ASImageButton newButton;
    private SwipeRefreshLayout.OnRefreshListener listener;
    private CheckAdapter checkAdapter;
    private ListView mListView;
    private SwipeRefreshLayout srl_list;
    private Handler handler = new Handler();
    /**
     * Starts empty, so open can scan it before any load has finished.
     */
    private List<CheckList> checkLists = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.check_main_fragment, container, false);

        super.setTopColor(root);
        buttonMenu = root.findViewById(R.id.buttonMenu);
        newButton = root.findViewById(R.id.buttonNew);

        srl_list = (SwipeRefreshLayout) root.findViewById(R.id.srl_list);
        srl_list.setProgressBackgroundColorSchemeResource(android.R.color.white);
        srl_list.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // The spinner's end offset is 24 dp converted to pixels for this screen. At a density of
        // 2.0 this gives 48 px, and the cast drops any fraction.
        srl_list.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
                        .getDisplayMetrics()));

        mListView = root.findViewById(R.id.lv_checks);
        checkAdapter = new CheckAdapter(this);
        mListView.setAdapter(checkAdapter);

        // False selects the main-screen help text and its own never-show flag.
        CheckHelpDialog.showIfNeeded(getActivity(), false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is created here, before the first refresh runs below, because refresh may
        // post a runnable that calls it.
        listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A Handler made on the calling thread delays getList by 500 ms. The spinner keeps
                // turning until getList's callback stops it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getList();
                    }
                }, 500);
            }
        };
        srl_list.setOnRefreshListener(listener);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).toggle();
            }
        });
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(null);
            }
        });


        // The framework calls onHiddenChanged only when visibility changes, so it is called here
        // by hand to set the language and run the first load.
        onHiddenChanged(false);
    }

    private void refresh() {
        String checklistJson = new SharedPreferencesHelper(getActivity()).getValue(SharedPreferencesHelper.SETTING_CHECKLIST);
        // With a cached JSON array, each element is read as a string and parsed by Gson into a
        // CheckList, and the result is shown at once. getList then fetches the fresh list either
        // way.
        if (checklistJson != null) {
            try {
                JSONArray ja = new JSONArray(checklistJson);
                Gson g = new Gson();
                checkLists = new ArrayList<>();
                for ( int i = 0; i < ja.length(); i++ ) {
                    CheckList cl = g.fromJson(ja.getString(i), CheckList.class);
                    // Builds a fresh list from the cache each time the fragment becomes visible
                    // again, until the server reply replaces the list.
                    checkLists.add(cl);
                }
                checkAdapter.setData(checkLists, true);
            } catch (JSONException e) {
                // If parsing fails partway, the exception is only printed and the adapter keeps
                // what it already showed. getList below still runs.
                e.printStackTrace();
            }
            getList();
        } else {
            // With no cache there is nothing to show, so the spinner is started and the normal
            // pull-to-refresh path loads the list. Posting queues this on the view until it can
            // run.
            srl_list.post(new Runnable() {
                @Override
                public void run() {
                    srl_list.setRefreshing(true);
                    listener.onRefresh();
                }
            });

        }
    }

    public void getList() {
        if (!checkNetwork()) return;

        NetworkService.getInstance().getCheckList(new NetworkService.OnCheckListListener() {
            @Override
            public void onSuccess(List<CheckList> checkLists) {

                // Clearing first empties the old list object for any other holder of a reference
                // to it.
                CheckMainFragment.this.checkLists.clear();
                // The field now points to the list from the server callback, and later cache loads
                // replace it with a new list.
                CheckMainFragment.this.checkLists = checkLists;

                srl_list.setRefreshing(false);
                checkAdapter.setData(CheckMainFragment.this.checkLists, true);

            }

            // On error the spinner is stopped, the error is shown and the shown list stays as it was.
            @Override
            public void onError(String error) {
                srl_list.setRefreshing(false);
                Toast.makeText(srl_list.getContext(), error, Toast.LENGTH_SHORT).show();
            }
        }, getActivity());
    }

    // Connectivity is not checked; the request is always attempted.
    private boolean checkNetwork() {
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            super.setLanguage();
            refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every return from CheckActivity triggers a fresh load, whatever the request or result
        // code.
        srl_list.post(new Runnable() {
            @Override
            public void run() {
                srl_list.setRefreshing(true);
                listener.onRefresh();
            }
        });

    }

    /**
     * A null item means a new check. A non-null item skips the check-in guard and goes to
     * CheckActivity as the "CheckList" extra.
     */
    public void open(CheckList item) {
        // Until the check settings are set up, the settings dialog is shown instead of opening
        // anything.
        if (!sph.alreadySetupCheck()) {
            showSettingsDialog();
        } else {
            // A new check-in is refused while another check is still checked in.
            if(item == null && checkLists != null && checkLists.size() > 0) {
                for(int i=0; i<checkLists.size(); i++) {
                    Check check = checkLists.get(i).getCheck();
                    // Only the exact status "in" blocks. The loop returns at the first such check,
                    // so a single dialog names a single site.
                    if (check.getStatus() != null && check.getStatus().equals("in")) {
                        String message = getResources().getString(R.string.check_cannot_checkin);
                        String constructionSite = check.getConstruction_site();
                        // With connected dropdowns, the stored site value is looked up through the
                        // project reference before it is shown.
                        if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
                            constructionSite = HSEQReportsUtils.getSiteByDbId(check.getProject_reference(), check.getConstruction_site(), sph);
                        }
                        // The "%@" placeholder in the message text is replaced by the site name.
                        message = message.replace("%@", constructionSite);
                        new AlertDialog.Builder(getActivity())
                                .setMessage(message).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

                        return;
                    }
                }
            }

            Intent intent = new Intent(getActivity(), CheckActivity.class);
            if (item != null)
                intent.putExtra("CheckList", item);

            startActivityForResult(intent, 1);
        }
    }
}
