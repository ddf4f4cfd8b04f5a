/*
 * Shows a paged, filterable list of documents fetched through NetworkService, with a collapsible
 * filter panel (title and content text plus category and document-type radio rows) and
 * pull-to-refresh with load-more. Every filter control writes into the shared documentFilter field
 * and then calls srl_refresh.autoRefresh(). The refresh listener set in onActivityCreated resets
 * page and calls getList, while load-more advances page. getList appends each result page to
 * entityLists, hands it to DocumentAdapter and switches between the list and the no-data text.
 * onCreateView must run before onActivityCreated, since the listeners registered there use the
 * views it looks up. onCreateView also re-sends the push player id whenever the stored one no
 * longer matches.
 */
package com.melnebex.hseq.document;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.models.setting.HRSetting;
import com.melnebex.hseq.util.HSEQReportsUtils;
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
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class DocumentMainFragment extends HSEQFragment {
    private IconButton ib_filter;
    private LinearLayout ll_filter;
    private IconButton ib_search;
    private IconButton ib_clear;
    private ASImageButton buttonMenu;
    private RadioGroup rg_category;
    private RadioGroup rg_type;
    private Spinner sp_category;
    private Spinner sp_doctype;
    private Spinner sp_type;
    private EditText et_title;
    private EditText et_content;
    private Handler handler = new Handler();
    private SmartRefreshLayout srl_refresh;
    /**
     * Documents accumulated across loaded pages; a refresh, a search, a clear or a successful
     * page-0 load replaces it with a new list.
     */
    private List<Document> entityLists = new ArrayList<>();
    private ListView mListView;
    /**
     * Zero-based page index passed to getDocumentList: reset to 0 on refresh, incremented on
     * load-more and decremented again when a load-more request fails.
     */
    private int page = 0;
    private DocumentAdapter documentAdapter;
    private TextView tv_nodata;
    /**
     * Current filter; an empty or null field means no constraint on it. The listeners read this
     * field at click time rather than capturing it, so the object that ib_clear swaps in is picked
     * up by later loads.
     */
    private Document documentFilter = new Document();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.document_main_fragment, container, false);
        super.setTopColor(v);
        buttonMenu = v.findViewById(R.id.buttonMenu);
        // Every new view starts unfiltered, matching the "All" buttons checked below.
        documentFilter = new Document();
        //region Filter
        {

            ib_filter = v.findViewById(R.id.ib_filter);
            ll_filter = v.findViewById(R.id.ll_filter);
            ib_filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the filter panel between shown and gone.
                    ll_filter.setVisibility(ll_filter.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });
            ib_search = v.findViewById(R.id.ib_search);
            ib_search.setText(" {fa-search} " + getResources().getString(R.string.search));
            ib_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entityLists = new ArrayList<>();
                    // et_title and the other views used in these click listeners are assigned
                    // further down; that works because clicks only arrive after onCreateView has
                    // returned.
                    documentFilter.setTitle(et_title.getText().toString());
                    documentFilter.setContent(et_content.getText().toString());
                    ll_filter.setVisibility(View.GONE);
                    // autoRefresh runs the refresh listener, which resets page to 0 and calls
                    // getList with the updated filter.
                    srl_refresh.autoRefresh();
                    setFilterIcon();
                }
            });

            ib_clear = v.findViewById(R.id.ib_clear);
            ib_clear.setText(" {fa-eraser} " + getResources().getString(no.melnebex.mellorautils.R.string.clear));
            ib_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entityLists = new ArrayList<>();
                    documentFilter = new Document();

                    et_content.setText("");
                    et_title.setText("");
                    // Checking child 0 fires the change listener with id 0, which clears the
                    // category. Child 0 is always a RadioButton because dividers are only added
                    // after a button.
                    ((RadioButton) rg_category.getChildAt(0)).setChecked(true);
                    ((RadioButton) rg_type.getChildAt(0)).setChecked(true);
                    ll_filter.setVisibility(View.GONE);
                    srl_refresh.autoRefresh();
                    setFilterIcon();
                }
            });
        }
        //endregion

        float dp = Utils.dpFromPx(getActivity(), 1);
        rg_category = v.findViewById(R.id.rg_category);
        rg_type = v.findViewById(R.id.rg_type);

        // The radio rows are built entirely in code, so any children from the layout are removed
        // first.
        rg_category.removeAllViews();
        rg_type.removeAllViews();
        int color = Color.parseColor(AppConfiguration.getMainColor(getActivity()));
        HorizontalScrollView horizontalscrollview1 = v.findViewById(R.id.horizontalscrollview1);
        HorizontalScrollView horizontalscrollview2 = v.findViewById(R.id.horizontalscrollview2);
        horizontalscrollview1.setBackgroundColor(color);
        horizontalscrollview2.setBackgroundColor(color);

        sp_category = v.findViewById(R.id.sp_category);
        // getTitleList must return at least one entry here, or remove(0) throws
        // IndexOutOfBoundsException. The first title is replaced by the "All" label and the rest
        // keep their positions, so title index i and optionList index i describe the same option.
        List<String> title_category = HSEQReportsUtils.getTitleList("category", sph);
        title_category.remove(0);
        title_category.add(0, getResources().getString(R.string.doc_All));
        List<HSEQOption> optionList = HSEQReportsUtils.getOptionList("category", sph);

        sp_doctype = v.findViewById(R.id.sp_doctype);
        List<String> title_types = HSEQReportsUtils.getTitleList("document_type", sph);
        List<HSEQOption> optionListTypes = HSEQReportsUtils.getOptionList("document_type", sph);
        title_types.remove(0);
        title_types.add(0, getResources().getString(R.string.doc_All));

        for (int i = 0; i < title_category.size(); i++) {
            RadioButton rb = (RadioButton) LayoutInflater.from(rg_category.getContext()).inflate(R.layout.view_doc_type, rg_category, false);
            HSEQReportsUtils.setRadioButtonAsMainColor(rb, getActivity());
            // Button ids are list indexes, so the change listener can index optionList directly;
            // id 0 is the "All" button.
            rb.setId(i);
            if (i == 0) {
                rb.setChecked(true);
            }
            rb.setText(title_category.get(i));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rg_category.addView(rb, layoutParams);
            // A divider goes after every button except the last, so children alternate button and
            // divider and child 0 is always a button.
            if (i != title_category.size() - 1) {
                View view = LayoutInflater.from(rg_type.getContext()).inflate(R.layout.view_doc_type_line, rg_category, false);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((int) (1 / dp), ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams2.topMargin = layoutParams2.bottomMargin = (int) (6 / dp);
                rg_category.addView(view, layoutParams2);
            }
        }
        // With fewer than four titles, a block half the screen wide in the main color is appended
        // after the buttons.
        if (title_category.size() < 4) {
            View view = new View(getActivity());
            view.setBackgroundColor(color);
            int width = getResources().getDisplayMetrics().widthPixels / 2;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            rg_category.addView(view, layoutParams);
        }
        // The document-type row is built the same way from title_types, and its ids likewise index
        // optionListTypes.
        for (int i = 0; i < title_types.size(); i++) {
            RadioButton rb = (RadioButton) LayoutInflater.from(rg_type.getContext()).inflate(R.layout.view_doc_type, rg_type, false);
            HSEQReportsUtils.setRadioButtonAsMainColor(rb, getActivity());
            rb.setId(i);
            if (i == 0) {
                rb.setChecked(true);
            }
            rb.setText(title_types.get(i));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rg_type.addView(rb, layoutParams);
            if (i != title_types.size() - 1) {
                View view = LayoutInflater.from(rg_type.getContext()).inflate(R.layout.view_doc_type_line, rg_type, false);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((int) (1 / dp), ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams2.topMargin = layoutParams2.bottomMargin = (int) (6 / dp);
                rg_type.addView(view, layoutParams2);
            }
        }
        if (title_types.size() < 4) {
            View view = new View(getActivity());
            view.setBackgroundColor(color);
            int width = getResources().getDisplayMetrics().widthPixels / 2;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            rg_type.addView(view, layoutParams);
        }

        rg_category.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Covers id 0 ("All") and -1, which RadioGroup reports when no button is checked;
                // both clear the category. Any other id looks up the option, so checking the
                // button with id 3 sets the category to optionList.get(3).getId().
                if (checkedId < 1) {
                    documentFilter.setCategory("");
                } else {
                    documentFilter.setCategory(optionList.get(checkedId).getId());
                }
                // The icon is updated before the reload so it reflects the new category at once.
                setFilterIcon();
                srl_refresh.autoRefresh();
            }
        });
        rg_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same rule as the category row: ids below 1 clear the document type and other ids
                // index optionListTypes.
                if (checkedId < 1) {
                    documentFilter.setDocument_type("");
                } else {
                    documentFilter.setDocument_type(optionListTypes.get(checkedId).getId());
                }
                setFilterIcon();
                srl_refresh.autoRefresh();
            }
        });


        et_title = v.findViewById(R.id.et_title);
        et_content = v.findViewById(R.id.et_content);

        srl_refresh = v.findViewById(R.id.srl_refresh);
        // Load-more stays off until the first refresh turns it on, so no page beyond 0 is
        // requested before the first page.
        srl_refresh.setEnableRefresh(true);
        srl_refresh.setEnableLoadmore(false);
        srl_refresh.setRefreshFooter(new BallPulseFooter(getActivity()).setSpinnerStyle(SpinnerStyle.Scale));
        mListView = v.findViewById(R.id.lv_checks);

        tv_nodata = v.findViewById(R.id.tv_nodata);
        mListView = v.findViewById(R.id.lv_checks);
        documentAdapter = new DocumentAdapter(this);
        mListView.setAdapter(documentAdapter);

        //Save PlayerID for this user
        if (OneSignal.getDeviceState() != null && OneSignal.getDeviceState().getUserId() != null) {
            String oldPlayerId = sph.getValue(SharedPreferencesHelper.PLAYER_ID);
            if (StringUtils.isEmpty(oldPlayerId) || !oldPlayerId.equals(OneSignal.getDeviceState().getUserId() + "_" + AppConfiguration.getUserId(getActivity()))) {
                NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
                    @Override
                    public void onSuccess(HRSetting setting) {
                        sph.putValue(SharedPreferencesHelper.PLAYER_ID, OneSignal.getDeviceState().getUserId() + "_" + AppConfiguration.getUserId(getActivity()));
                        sph.commit();
                    }

                    @Override
                    public void onError(String message) {
                        // A failed send is only logged, and the stored player id keeps its old
                        // value.
                        Log.d("", message);
                    }
                }, getContext(), null, "Push", oldPlayerId);
            }
        }

        return v;
    }

    /**
     * Shows the plain search icon only when title, content, category and document type are all
     * empty. Any one value, such as a title of "abc", switches it to the search-plus icon, which
     * marks an active filter.
     */
    private void setFilterIcon() {
        if ((StringUtils.isEmpty(documentFilter.getTitle()) &&
                (StringUtils.isEmpty(documentFilter.getContent())) &&
                (StringUtils.isEmpty(documentFilter.getCategory())) &&
                (StringUtils.isEmpty(documentFilter.getDocument_type())))) {
            ib_filter.setText(" {fa-search} ");
        } else {
            ib_filter.setText(" {fa-search-plus} ");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here rather than in onCreateView, after srl_refresh has been assigned; a
        // refresh always restarts from page 0 with an empty list and re-enables load-more.
        srl_refresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                page = 0;
                srl_refresh.setEnableLoadmore(true);
                entityLists = new ArrayList<>();
                getList(documentFilter);
            }
        });

        srl_refresh.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(final RefreshLayout refreshlayout) {
                // Advances to the next page; onError moves it back if this request fails.
                page++;
                getList(documentFilter);
            }
        });

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).toggle();
            }
        });

        // Runs the visible branch of onHiddenChanged, which triggers the first automatic load.
        onHiddenChanged(false);
    }

    /**
     * The parameter shadows the documentFilter field; a null argument is replaced with an empty,
     * unconstrained Document. When checkNetwork returns false, both spinners are stopped and no
     * request is sent.
     */
    public void getList(Document documentFilter) {
        if (!checkNetwork()) {
            srl_refresh.finishRefresh(true);
            srl_refresh.finishLoadmore(true);
            return;
        }
        if (documentFilter == null) {
            documentFilter = new Document();
        }
        NetworkService.getInstance().getDocumentList(new NetworkService.OnDocumentListListener() {
            @Override
            public void onSuccess(List<Document> documentList) {
                srl_refresh.finishRefresh(true);
                srl_refresh.finishLoadmore(true);
                // A page-0 result always replaces the accumulated list, so a refresh never shows
                // documents from an earlier filter.
                if (page == 0) {
                    entityLists = new ArrayList<>();
                }
                entityLists.addAll(documentList);
                documentAdapter.setData(entityLists, true);
                // The code treats a full page as 20 items: a total that is not a multiple of 20
                // ends paging. For example, 20 + 20 + 7 = 47 turns load-more off, while a total of
                // 40 leaves it on for another request.
                if (entityLists != null && entityLists.size() % 20 != 0) {
                    srl_refresh.setEnableLoadmore(false);
                }
                // An empty result after filtering shows the no-data text instead of the list.
                if (entityLists.size() == 0) {
                    tv_nodata.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    tv_nodata.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String message) {
                // A failed load-more keeps the documents already shown and retries that page on
                // the next load-more; a failed first page hides the list and shows the no-data text.
                srl_refresh.finishRefresh(true);
                srl_refresh.finishLoadmore(true);
                if (page > 0) {
                    page--;
                    return;
                }
                tv_nodata.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        }, getActivity(), page, documentFilter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible, the language is reapplied and the list reloads
        // from page 0 with the current filter.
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
     * Passes the whole document and its id separately to DocumentActivity; putExtra accepting
     * Document means it is Serializable or Parcelable. A null content throws at getId.
     */
    public void open(Document content) {
        Intent intent = new Intent(getActivity(), DocumentActivity.class);
        intent.putExtra("document", content);
        intent.putExtra("documentId", content.getId());
        getActivity().startActivity(intent);
    }
}
