/*
 * Lists broadcasts in a SmartRefreshLayout, 20 per page. Pull-to-refresh restarts at page 0 and
 * load-more asks for the next page. getList merges each response into entityLists, hands it to
 * BroadcastingAdapter, and toggles between the list and the no-data text. Load-more stays enabled
 * while the total is a multiple of 20. When the view is created, the fragment also registers the
 * OneSignal device with the server if the stored player/user pair has changed. Tapping a row opens
 * BroadcastingActivity with the selected broadcast.
 */
package com.melnebex.hseq.broadcasting;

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

public class BroadcastingMainFragment extends HSEQFragment {
	private Handler handler = new Handler();
	/**
	 * The accumulated items across pages; it is replaced on refresh and on a successful page-0
	 * response.
	 */
	private List<Broadcasting> entityLists = new ArrayList<>();
	private BroadcastingAdapter broadcastingAdapter;
	private ListView mListView;
	private ASImageButton buttonMenu;
	private SmartRefreshLayout srl_refresh;
	private TextView tv_nodata;
	/**
	 * Zero-based page index sent with a fixed page size of 20; it is decremented again when a
	 * later page fails.
	 */
	private int page = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.broadcasting_main_fragment, container, false);
		super.setTopColor(rootView);

		buttonMenu = (ASImageButton) rootView.findViewById(R.id.buttonMenu);

		srl_refresh = (SmartRefreshLayout) rootView.findViewById(R.id.srl_refresh);
		srl_refresh.setEnableRefresh(true);// 启用下拉刷新功能
		srl_refresh.setEnableLoadmore(false);// 禁用上拉加载功能
		srl_refresh.setRefreshFooter(new BallPulseFooter(getActivity()).setSpinnerStyle(SpinnerStyle.Scale));
		mListView = (ListView) rootView.findViewById(R.id.lv_checks);
		tv_nodata = (TextView) rootView.findViewById(R.id.tv_nodata);

		mListView = (ListView) rootView.findViewById(R.id.lv_checks);
		broadcastingAdapter = new BroadcastingAdapter(this);
		mListView.setAdapter(broadcastingAdapter);

		// The stored value combines the OneSignal user id and the app user id, e.g. "abc" and 7
		// give "abc_7"; any mismatch re-sends customer info with the previously stored value.
		if (OneSignal.getDeviceState() != null
				&& (OneSignal.getDeviceState().getUserId() != null)) {
			String sph_player_id = sph.getValue(SharedPreferencesHelper.PLAYER_ID);
			if (StringUtils.isEmpty(sph_player_id) || !sph_player_id.equals(OneSignal.getDeviceState().getUserId() + "_" + AppConfiguration.getUserId(getActivity()))) {
				NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
					@Override
					public void onSuccess(HRSetting car) {
						// The pair is stored only after the server accepts it, so a failed send is
						// retried the next time the view is created.
						sph.putValue(SharedPreferencesHelper.PLAYER_ID, OneSignal.getDeviceState().getUserId() + "_" + AppConfiguration.getUserId(getActivity()));
						sph.commit();
					}

					@Override
					public void onError(String error) {
						Log.d("", error);
					}
				}, getContext(), null, "Push", sph_player_id);
			}
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		srl_refresh.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				// Refresh clears the list and re-enables load-more, which an earlier short page
				// may have disabled.
				page = 0;
				srl_refresh.setEnableLoadmore(true);
				entityLists = new ArrayList<Broadcasting>();
				getList();
			}
		});
		srl_refresh.setOnLoadmoreListener(new OnLoadmoreListener() {
			@Override
			public void onLoadmore(RefreshLayout refreshLayout) {
				page += 1;
				getList();
			}
		});

		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MasterActivity) getActivity()).toggle();
			}
		});

		// Reuses the visibility handler to apply the language and start the first auto-refresh,
		// which in turn calls getList through the refresh listener.
		onHiddenChanged(false);
	}

	public void getList() {
		// checkNetwork always returns true, so the request is always made; this branch would only
		// end the refresh and load animations.
		if (!checkNetwork()) {
			srl_refresh.finishRefresh(true);
			srl_refresh.finishLoadmore(true);
			return;
		}

		NetworkService.getInstance().getBroadcastingList(new NetworkService.OnBroadcastingListener() {
			@Override
			public void onSuccess(List<Broadcasting> car) {
				srl_refresh.finishRefresh(true);
				srl_refresh.finishLoadmore(true);
				// A page-0 response replaces the list, so a refresh never shows stale rows next to
				// new ones.
				if (page == 0) {
					entityLists = new ArrayList<Broadcasting>();
				}
				entityLists.addAll(car);

				broadcastingAdapter.setData(entityLists, true);
				// Any total that is not a multiple of 20 means the last page was short, e.g. 20 +
				// 13 = 33 items turns load-more off; a total of 0, 20 or 40 leaves it enabled.
				if (entityLists != null && (entityLists.size() % 20 != 0)) {
					srl_refresh.setEnableLoadmore(false);
				}

				// With no items the list is hidden and the no-data text shown; a failed first page
				// shows the same state.
				if (entityLists.size() == 0) {
					tv_nodata.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				} else {
					tv_nodata.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onError(String error) {
				srl_refresh.finishRefresh(true);
				srl_refresh.finishLoadmore(true);
				if (page > 0) {
					// Keep the broadcasts already shown and retry this page on the next load-more
					page--;
					return;
				}
				tv_nodata.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		}, getActivity(), page, 20);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (!hidden) {
			super.setLanguage();
			srl_refresh.autoRefresh();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean checkNetwork() {
		return true;
	}

	/**
	 * Passing the whole broadcast lets BroadcastingActivity render it without fetching it by id.
	 */
	public void open(Broadcasting broadcasting) {
		Intent intent = new Intent(getActivity(), BroadcastingActivity.class);
		intent.putExtra("broadcasting", broadcasting);
		getActivity().startActivity(intent);
	}
}
