/*
 * Shows the info pages stored in the local database in a ViewPager with a circle indicator. Each
 * resume rebuilds the pager from the database. Unless a particular page was requested through
 * setInfopageId, it also downloads fresh pages and rebuilds again when they arrive. Selecting a
 * page marks it read locally. The read is reported to the server once, and a sent flag records
 * that the report went through. A requested page is scrolled to once and then forgotten.
 */
package com.melnebex.hseq.infopages;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Infopage;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class InfopagesFragment extends HSEQFragment {

    private View placeholder;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private ASImageButton buttonMenu;
    private InfopagesAdapter adapter;

    private String infopageId;

    /**
     * Must be set before the fragment resumes. While it is set, resumes skip the download, and the
     * pager opens at this page when it is found.
     */
    public void setInfopageId(String infopageId) {
        this.infopageId = infopageId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.infopages_fragment, container, false);

        super.setTopColor(view);

        buttonMenu = (ASImageButton) view.findViewById(R.id.buttonMenu);
        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        placeholder = view.findViewById(R.id.placeholder);

        TextView label = (TextView) placeholder.findViewById(R.id.label1);

        label.setText(getString(R.string.infopages_unavailable));

        // The main color string from the configuration is parsed into the dot fill color. The
        // radius is 3 dp converted to pixels.
        pageIndicator.setFillColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
        pageIndicator.setRadius(Utils.pxFromDp(getActivity(), 3.0f));

        // The listener goes on the indicator, which forwards page changes from the pager it is
        // attached to.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                trackRead(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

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
                ((MasterActivity)getActivity()).toggle();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // The network download is skipped while a specific page is requested; that page is looked
        // up in locally stored data only.
        if(infopageId == null) {
            downloadInfopages();
        }

        // Shows stored pages at once. The download's success callback rebuilds the pager again
        // with the new data.
        refreshViewpager();
    }

    private void downloadInfopages() {
        NetworkService.getInstance().downloadInfopages(null, Integer.MAX_VALUE, new NetworkService.OnInfopagesDownloadedListener() {
            @Override
            public void onSuccess(List<Infopage> infopages) {
                refreshViewpager();
            }

            @Override
            public void onError(String message) {
                // getString throws once the fragment is detached, so any exception here is
                // swallowed and the toast is dropped.
                try {
                    Toast.makeText(getActivity(), getString(R.string.infopages_error), Toast.LENGTH_SHORT).show();
                } catch(Exception e) {}
            }
        }, getActivity());
    }

    private void refreshViewpager() {
        try {
            // Pages are read sorted by their sort column. A new adapter is set each time, so the
            // pager returns to the first page.
            List<Infopage> infopages = new Select().from(Infopage.class).orderBy("sort ASC").execute();
            if(infopages.size() > 0) {
                placeholder.setVisibility(View.GONE);
                adapter = new InfopagesAdapter(getActivity(), infopages);
                viewPager.setAdapter(adapter);
                pageIndicator.setViewPager(viewPager);

                // Setting an adapter shows page 0 without a page-selected callback, so the first
                // page is marked read here.
                if(this.adapter.getCount() > 0) {
                    trackRead(0);
                }

                if(infopageId != null) {
                    int position = adapter.getItemPosition(infopageId);
                    if (position >= 0) {
                        // Scrolling to another page also fires onPageSelected, which tracks that
                        // page through trackRead.
                        viewPager.setCurrentItem(position, true);
                        Infopage ip = adapter.getItem(position);
                        ip.read = 1;
                        ip.save();

                        // Clearing the id stops later refreshes from jumping again and lets the
                        // next resume download. If the id is not found, it stays set.
                        infopageId = null;
                    }
                }
            }
            else {
                placeholder.setVisibility(View.VISIBLE);
            }
        } catch(Exception e) {
        }
    }

    /**
     * Marks the page read locally. If the stored row shows no successful report yet, it reports
     * the read and sets sent only when the server call succeeds. Positions past the adapter's end
     * yield null and do nothing.
     */
    private void trackRead(int position) {
        final Infopage ip = adapter.getItem(position);
        if (ip != null) {
            ip.read = 1;
            ip.save();

            // sent is taken from a fresh query rather than the adapter's copy, which was loaded
            // when the pager was last built.
            Infopage ip2 = new Select().from(Infopage.class).where("infopageId = ?", ip.infopageId).executeSingle();

            boolean sent = ip2.sent != 0;

            if (!sent) {
                NetworkService.getInstance().trackInfopageRead(getActivity(), ip.infopageId, new NetworkService.TrackReadListener() {
                    @Override
                    public void onSuccess() {
                        // Setting sent on the adapter's object and saving it stops later
                        // selections from reporting this page again.
                        ip.sent = 1;
                        ip.save();
                    }
                });
            }
        }
    }

}
