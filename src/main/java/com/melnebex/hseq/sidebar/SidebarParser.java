/*
 * Reads the sidebar module definitions from the bundled SidebarModules.plist asset on a background
 * thread and turns each entry into a SidebarModule. Visibility comes from the plist and, when the
 * user's module list is stored in preferences, is overridden for six known module ids.
 * onPostExecute passes the result to the listener on the main thread, calling parsingFailed when
 * parsing threw and returned null.
 */
package com.melnebex.hseq.sidebar;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.melnebex.hseq.models.SidebarModule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class SidebarParser extends AsyncTask<Void, Void, List<SidebarModule>> {

    private Context context;

    private SidebarParserListener listener;

    public SidebarParser(Context context, SidebarParserListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected List<SidebarModule> doInBackground(Void... none) {
        try {
            List<SidebarModule> sidebarModules = new ArrayList<>();
            NSArray itemArray;
            long startTime = System.currentTimeMillis();

            // With a null context the parse is skipped and an empty list is returned, which the
            // listener receives as a successful result.
            if (context != null) {
                InputStream inputStream = context.getAssets().open("SidebarModules.plist");

                NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(inputStream);

                itemArray = (NSArray) rootDict.get("modules");

                for (NSObject obj : itemArray.getArray()) {
                    NSDictionary dict = (NSDictionary) obj;
                    SidebarModule sidebarModule = new SidebarModule();

                    // The id, title and icon keys are required; a missing one makes get return
                    // null, and the resulting exception fails the whole parse.
                    sidebarModule.setId(dict.get("id").toString());
                    sidebarModule.setTitleKey(dict.get("title").toString());
                    sidebarModule.setIconKey(dict.get("icon").toString());

                    // The class entry is optional, and without it getClassName stays as
                    // SidebarModule leaves it, which the sidebar treats as a link-type entry.
                    if (dict.containsKey("class")) {
                        sidebarModule.setClassName(dict.get("class").toString());
                    }
                    // The visible value must be a plist boolean, or the cast throws and the parse
                    // fails.
                    sidebarModule.setVisible((((Boolean)dict.get("visible").toJavaObject())));

                    // Module visibility follows the user's enabled modules, when known
                    SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
                    String userPrivileges = prefs.getValue(SharedPreferencesHelper.MODULES);
                    // With no stored module list, the plist visibility is kept as it is.
                    if(!StringUtils.isEmpty(userPrivileges)){
                        // Matching uses comma-wrapped tokens, so for example a stored
                        // ",sja,check," shows SJA and CHECK and hides SI, and "sja" on its own
                        // without commas would match nothing.
                        if(sidebarModule.getId().equals("SI")){
                            sidebarModule.setVisible(userPrivileges.contains(",ia,"));
                        }
                        if(sidebarModule.getId().equals("SJA")){
                            sidebarModule.setVisible(userPrivileges.contains(",sja,"));
                        }
                        if(sidebarModule.getId().equals("CHECK")){
                            sidebarModule.setVisible(userPrivileges.contains(",check,"));
                        }
                        if(sidebarModule.getId().equals("TIMESHEETS")){
                            sidebarModule.setVisible(userPrivileges.contains(",timesheet,"));
                        }
                        if(sidebarModule.getId().equals("NEWS")){
                            sidebarModule.setVisible(userPrivileges.contains(",broadcasting,"));
                        }
                        if(sidebarModule.getId().equals("INFOPAGES")){
                            sidebarModule.setVisible(userPrivileges.contains(",doc,"));
                        }

                    }
                    if (dict.containsKey("visiblePrefKey")) {
                        sidebarModule.setVisiblePrefKey(dict.get("visiblePrefKey").toString());
                    }

                    sidebarModules.add(sidebarModule);
                }

                // The stream is closed only on success, since an exception skips straight to the
                // catch.
                inputStream.close();
                Log.i("SidebarParser", "Parsing time: " + (System.currentTimeMillis() - startTime) + " ms");
            }
            return sidebarModules;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null signals failure to onPostExecute, which turns it into parsingFailed.
        return null;
    }

    @Override
    protected void onPostExecute(List<SidebarModule> sidebarModules) {
        super.onPostExecute(sidebarModules);
        // Without a listener the result is silently dropped.
        if(listener != null) {
            if (sidebarModules != null) {
                listener.parsingCompleted(sidebarModules);
            } else {
                listener.parsingFailed();
            }
        }
    }

    public interface SidebarParserListener {
        public void parsingCompleted(List<SidebarModule> sidebarModules);
        public void parsingFailed();
    }
}
