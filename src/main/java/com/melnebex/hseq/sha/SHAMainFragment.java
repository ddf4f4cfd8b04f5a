/*
 * Lists SHA records with pull-to-refresh and paged load-more. Refresh resets page to 0 and turns
 * load-more on. Each load-more raises page. getList asks NetworkService for the current page and
 * either replaces or extends entityLists before handing it to the adapter. Load-more is switched
 * off once the total stops being a multiple of 20. While creating the view, it also re-sends the
 * OneSignal push id when the stored id differs.
 */
package com.melnebex.hseq.sha;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.SHA;
import com.melnebex.hseq.models.setting.HRSetting;
import com.onesignal.OneSignal;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.BallPulseFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASImageButton;

public class SHAMainFragment extends HSEQFragment {

    private SmartRefreshLayout srl_refresh;
    private SHAAdapter shaAdapter;
    private ASImageButton buttonMenu;
    private TextView tv_nodata;
    private ListView mListView;
    private Handler handler = new Handler();
    /**
     * Every record loaded so far across pages, passed whole to the adapter after each response.
     */
    private List<SHA> entityLists = new ArrayList<SHA>();
    /**
     * Zero-based page index sent with each list request; it is moved back by one when a load-more
     * request fails.
     */
    private int page = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.sha_main_fragment, container, false);
        super.setTopColor(v);

        buttonMenu = (ASImageButton)v.findViewById(R.id.buttonMenu);

        srl_refresh = (SmartRefreshLayout)v.findViewById(R.id.srl_refresh);
        srl_refresh.setEnableRefresh(true);//Enable refresh
        // Load-more stays off until the first refresh turns it on.
        srl_refresh.setEnableLoadmore(false);//Disable loadmore
        srl_refresh.setRefreshFooter(new BallPulseFooter(getActivity()).setSpinnerStyle(SpinnerStyle.Scale));

        mListView = (ListView) v.findViewById(R.id.lv_checks);
        tv_nodata = (TextView) v.findViewById(R.id.tv_nodata);
        mListView = (ListView) v.findViewById(R.id.lv_checks);

        shaAdapter = new SHAAdapter(this);
        mListView.setAdapter(shaAdapter);

        if (OneSignal.getDeviceState() != null && OneSignal.getDeviceState().getUserId() != null){
            // The stored value has the form "<push id>_<app user id>". A missing or different
            // value triggers sendCustomerInfo, and the new value is saved only after that
            // succeeds.
            String playerid = sph.getValue(SharedPreferencesHelper.PLAYER_ID);
            if (StringUtils.isEmpty(playerid) || !playerid.equals(OneSignal.getDeviceState().getUserId() + "_" + AppConfiguration.getUserId(getActivity()))) {
                NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
                    @Override
                    public void onSuccess(HRSetting setting) {
                        sph.putValue(SharedPreferencesHelper.PLAYER_ID, OneSignal.getDeviceState().getUserId() + "_" + AppConfiguration.getUserId(getActivity()));
                        sph.commit();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Log.d("", errorMsg);
                    }
                }, getContext(), null, "Push", playerid);
            }
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        srl_refresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Resetting page before getList makes the response replace the list rather than
                // append to it.
                page = 0;
                srl_refresh.setEnableLoadmore(true);
                // Reset entityLists
                entityLists = new ArrayList<SHA>();
                getList();
            }
        });
        srl_refresh.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                page++;
                getList();
            }
        });

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MasterActivity) getActivity()).toggle();
            }
        });

        onHiddenChanged(false);
    }

    public void getList(){
        if (!checkNetwork()){
            srl_refresh.finishRefresh(true);
            srl_refresh.finishLoadmore(true);
            return;
        }

        NetworkService.getInstance().getSHAList(new NetworkService.OnSHAListListener() {
            @Override
            public void onSuccess(List<SHA> list) {
                srl_refresh.finishRefresh(true);
                srl_refresh.finishLoadmore(true);
                // Page 0 starts a fresh list, so a refresh never keeps stale rows.
                if (page == 0) {
                    entityLists = new ArrayList<>();
                }
                entityLists.addAll(list);
                shaAdapter.setData(entityLists, true);

                // A partial page means there is nothing more to load
                if (entityLists != null && entityLists.size() % 20 != 0) {
                    srl_refresh.setEnableLoadmore(false);
                }

                if (entityLists.size() == 0) {
                    tv_nodata.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    tv_nodata.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String errorMessage) {
                srl_refresh.finishRefresh(true);
                srl_refresh.finishLoadmore(true);
                // A failed load-more keeps what is shown and moves page back, so the next
                // load-more asks for the same page. A failed first page shows the empty message.
                if (page > 0) {
                    // Keep the records already shown and retry this page on the next load-more
                    page--;
                    return;
                }
                tv_nodata.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        }, getActivity(), page);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Becoming visible, including the call from onActivityCreated, re-applies the language and
        // starts a refresh, which runs getList through the refresh listener.
        if (!hidden) {
            super.setLanguage();
            srl_refresh.autoRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the record and its id. SHAActivity reads "sha" last, so the record's own id is the one
     * it uses.
     */
    public void open(SHA sha){
        Intent intent = new Intent(getActivity(), SHAActivity.class);
        intent.putExtra("sha", sha);
        intent.putExtra("shaid", sha.getId());
        getActivity().startActivity(intent);

    }

    /**
     * Returns true, so getList always goes on to the network request.
     */
    private boolean checkNetwork(){
        return true;
    }
}
