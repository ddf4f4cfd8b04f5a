/*
 * Lists news events stored in the local ActiveAndroid table, newest startDate first, with a
 * placeholder view when there are none. A download through NetworkService starts when the activity
 * is created, on each resume and on each swipe. When it finishes, the list is reloaded from the
 * database instead of from the callback's event list. Tapping a row opens NewsDetailsActivity with
 * that event's eventId, and the menu button toggles the MasterActivity menu.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;

import java.util.List;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.views.ASImageButton;

public class NewsFragment extends HSEQFragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private View placeholder;
    private NewsAdapter adapter;
    private ASImageButton buttonMenu;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.news_fragment, container, false);
        super.setTopColor(rootView);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        listView = (ListView) rootView.findViewById(R.id.listView);
        placeholder = rootView.findViewById(R.id.placeholder);
        buttonMenu = (ASImageButton) rootView.findViewById(R.id.buttonMenu);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again on every return, e.g. back from NewsDetailsActivity, so new items and read
        // markers are reloaded.
        refreshListView();
        downloadNews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MasterActivity) getActivity()).toggle();
            }
        });

        swipeRefreshLayout.setColorSchemeColors(
                getActivity().getResources().getColor(no.melnebex.mellorautils.R.color.refresh_color_1),
                getActivity().getResources().getColor(no.melnebex.mellorautils.R.color.refresh_color_2),
                getActivity().getResources().getColor(no.melnebex.mellorautils.R.color.refresh_color_3),
                getActivity().getResources().getColor(no.melnebex.mellorautils.R.color.refresh_color_4));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                downloadNews();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), NewsDetailsActivity.class);
                // The clicked position indexes the adapter's own list, which is the one shown.
                Event event = (Event) adapter.getItem(i);
                intent.putExtra("eventId", event.eventId);
                startActivity(intent);
            }
        });

        refreshListView();
        downloadNews();
    }

    private void downloadNews() {
        // The spinner is turned on before the request, and each of the two callbacks turns it off.
        swipeRefreshLayout.setRefreshing(true);
        NetworkService.getInstance().downloadEvents(null, Integer.MAX_VALUE, new NetworkService.OnEventsDownloadedListener() {

            @Override
            public void onSuccess(List<Event> events) {
                // The callback can arrive after the fragment has left its activity, when getString
                // or view calls may throw. Such exceptions are swallowed, so a late result is
                // dropped without effect.
                try {
                    swipeRefreshLayout.setRefreshing(false);
                    refreshListView();
                } catch (Exception e) {}
            }

            @Override
            public void onError(String error) {
                try {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.news_error), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {}
            }
        }, getActivity());
    }

    private void refreshListView() {
        // Each refresh reads the whole table, newest startDate first.
        List<Event> events = new Select().from(Event.class).orderBy("startDate DESC").execute();
        if (events.size() > 0) {
            placeholder.setVisibility(View.GONE);
            // Rebuild the adapter when events were removed, otherwise merge new ones in
            if (adapter == null || adapter.getCount() > events.size()) {
                adapter = new NewsAdapter(getActivity(), events);
                listView.setAdapter(adapter);
            } else {
                adapter.updateEverything(events);
                adapter.notifyDataSetChanged();
            }
        } else {
            // When the table is empty only the placeholder is shown. An existing adapter stays
            // attached to the list.
            placeholder.setVisibility(View.VISIBLE);
        }
    }
}
