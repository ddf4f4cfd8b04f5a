/*
 * Builds the sidebar panel: a tinted container, a logo, the module list, and Settings and About
 * buttons. Views are looked up in onCreateView and wired in onActivityCreated, which depends on
 * those fields already being set. A module click either switches MasterActivity to a fragment
 * created by reflection from the module's class name and cached per name, or, for the documents
 * entry, opens one or two configured links in a browser. A "VISIBLE_TABS" broadcast makes the list
 * reload by rebuilding the adapter. The receiver is registered in onActivityCreated and
 * unregistered in onDestroy.
 */
package com.melnebex.hseq.sidebar;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.info.InfoFragment;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.setting.SettingsFragment;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASButton;

public class SidebarFragment extends Fragment {

    private ListView listView;
    private ASButton buttonSettings, buttonInfo;
    private ImageView iv_logo;
    private ChangedTabsReceiver changedTabsReceiver;
    /**
     * Holds one fragment per class name, so reopening a module shows the same fragment instance
     * with its state.
     */
    private Map<String, Fragment> fragmentStringMap = new HashMap<String, Fragment>();

    private SidebarAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sidebar, container, false);

        LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll_contain);
        // The main colour comes from app configuration as a colour string that Color.parseColor
        // must accept, or inflation fails.
        ll.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));

        listView = (ListView) v.findViewById(R.id.listView);
        buttonSettings = (ASButton) v.findViewById(R.id.buttonSettings);
        buttonInfo = (ASButton) v.findViewById(R.id.buttonInfo);
        iv_logo = (ImageView) v.findViewById(R.id.iv_logo);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AQuery aQuery = new AQuery(getActivity());
        final SharedPreferencesHelper sph = new SharedPreferencesHelper(getActivity());
        // The logo is loaded only when a URL is stored, and otherwise the layout's own image stays
        // in place.
        String logoUrl = sph.getValue(SharedPreferencesHelper.USER_LOGO);
        if(!StringUtils.isEmpty(logoUrl)){
            // Because this callback is overridden, it has to set the bitmap on the view itself.
            aQuery.id(R.id.iv_logo).image(logoUrl, true, true, 0, -1, new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    iv.setImageBitmap(bm);
                    // On a failed load bm is null, which clears the view, and nothing is cached.
                    if (bm == null) {
                        return;
                    }
                    // Cache the loaded logo as a Base64-encoded PNG
                    ByteArrayOutputStream baos=new  ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    // The PNG bytes are stored as text so that the preferences helper, which
                    // stores strings, can keep them under SETTING_LOGO.
                    String encodedImage=Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    sph.putValue(SharedPreferencesHelper.SETTING_LOGO, encodedImage);
                    sph.commit();
                }
            });
        }

        adapter = new SidebarAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

                try {
                    // Modules are found by position, since getItemId gives no useful id.
                    SidebarModule module = (SidebarModule) adapter.getItem(i);
                    if(module.getClassName() != null) {
                        // A cached fragment is reused for every class except SettingsFragment,
                        // which is created again on each click and replaces its map entry.
                        if (fragmentStringMap.containsKey(module.getClassName()) && !module.getClassName().equals("com.melnebex.hseq.setting.SettingsFragment")) {
                            ((MasterActivity) getActivity()).switchToFragment(fragmentStringMap.get(module.getClassName()), false);
                        } else {
                            // Reflection needs a public no-argument constructor, and a bad name or
                            // failed cast ends in the catch below, which logs it and ignores the
                            // click.
                            Fragment fragment = (Fragment) Class.forName(module.getClassName()).newInstance();
                            fragmentStringMap.put(module.getClassName(), fragment);
                            ((MasterActivity) getActivity()).switchToFragment(fragment, false);
                        }
                    }else{
                        // Entries without a class name do something only when their id is
                        // DOCUMENTS_DRIVE, and any other such entry is ignored.
                        if(module.getId().equals("DOCUMENTS_DRIVE")){
                            SharedPreferencesHelper sph = new SharedPreferencesHelper(getActivity());
                            String cdLink = sph.getValue(SharedPreferencesHelper.CD_LINK);
                            String cdLink2 = sph.getValue(SharedPreferencesHelper.CD_LINK2);
                            // Both links are non-empty here, so a dialog lets the user pick
                            // between them.
                            if(!(StringUtils.isEmpty(cdLink) || StringUtils.isEmpty(cdLink2))){
                                // Both links set: let the user choose one
                                LayoutInflater inflater= getActivity().getLayoutInflater();
                                View dialoglayout = inflater.inflate(R.layout.cd_list, null);
                                Button bt1 = (Button) dialoglayout.findViewById(R.id.bt1);
                                Button bt2 = (Button) dialoglayout.findViewById(R.id.bt2);

                                bt1.setText(getResources().getString(R.string.Controlled_documents));
                                bt2.setText(getResources().getString(R.string.Other_documents));

                                // The listener below needs a final variable, so the link is copied
                                // into one.
                                final String cdLinkFinal = cdLink;

                                bt1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((cdLinkFinal == null) ? "" : cdLinkFinal));
                                        startActivity(browserIntent);
                                    }
                                });
                                bt2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((cdLink2 == null) ? "" : cdLink2));
                                        startActivity(browserIntent);
                                    }
                                });
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getActivity().getResources().getString(R.string.documents_activity_title));
                                builder.setView(dialoglayout);
                                builder.create().show();
                            }else if (!(StringUtils.isEmpty(cdLink) && StringUtils.isEmpty(cdLink2))){

                                String cdLinkFinal = (StringUtils.isEmpty(cdLink)) ? cdLink2 : cdLink;

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cdLinkFinal));
                                startActivity(browserIntent);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure in handling a click is only printed, so the sidebar stays
                    // usable.
                    e.printStackTrace();
                }
            }
        });
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MasterActivity) getActivity()).switchToFragment(new SettingsFragment(), false);
            }
        });

        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MasterActivity) getActivity()).switchToFragment(new InfoFragment(), false);
            }
        });
        buttonSettings.setText(getResources().getText(R.string.Settings));
        buttonInfo.setText(getResources().getText(R.string.about));

        changedTabsReceiver = new ChangedTabsReceiver();
        // The filter matches only the "VISIBLE_TABS" action, so other broadcasts never reach this
        // receiver.
        getActivity().registerReceiver(changedTabsReceiver, new IntentFilter("VISIBLE_TABS"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the registration in onActivityCreated, and it needs the
        // activity to still be attached.
        getActivity().unregisterReceiver(changedTabsReceiver);
    }

    class ChangedTabsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new adapter is needed because SidebarAdapter copies the visible module
                    // list only when it is constructed.
                    adapter = new SidebarAdapter(getActivity());
                    listView.setAdapter(adapter);
                }
            });
        }
    }
}
