/*
 * Shows a quick-report home screen of five form buttons, a dismissable panel of unread broadcasts,
 * and background syncing with the server. When the fragment is shown to a logged-in user and no
 * form definitions are stored, LoadEditorThread downloads them into shared preferences, and
 * mHandlerEditor then calls updateUI to title the buttons from them. When the fragment becomes
 * visible online with sync enabled, reports stored with upload state 2 are posted one after
 * another on UploadOfflineReportsThread, which builds each form body through postString and
 * signals mHandler to close the progress dialog. A tapped button records its number in index
 * before open starts QuickReportActivity with it.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.broadcasting.Broadcasting;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASButton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportsFragment extends HSEQFragment {

    //UI
    private ASButton button1;
    private ASButton button2;
    private ASButton button3;
    private ASButton button4;
    private ASButton button5;
    private ASButton button6;

    private TextView tv_broadcasting;
    private LinearLayout ll_broadcasting;
    private WebView webView;
    private ImageButton archiveButton;
    private ImageButton menuButton;

    /**
     * Number (1 to 5) of the last tapped form button; the click listener sets it just before
     * open() reads it for the intent extra.
     */
    private int index;
    /**
     * Reports awaiting upload, filled on the main thread in onHiddenChanged and then read by
     * UploadOfflineReportsThread through this field.
     */
    private List<Report> offLineReports;

    /**
     * Progress dialog for the upload; mHandler dismisses it when the upload thread ends, and
     * LoadEditorThread also passes it to dismissProgressDialog.
     */
    private AlertDialog mProgressDialog;

    //network
    Handler mHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){

                case 1:

                    break;
            }

            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    };

    /**
     * Main-thread handler for LoadEditorThread: only code 1 (every request succeeded) retitles the
     * buttons, and on 0 they keep their current text.
     */
    private Handler mHandlerEditor = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1: updateUI();break;
            }
        }
    };

    /**
     * Runs the on-show work each time the fragment becomes visible, and once at start-up through
     * onActivityCreated: it fetches form definitions if none are stored, uploads pending reports,
     * and re-tints the buttons.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            String uid = AppConfiguration.getUserId(getActivity());
            // An empty stored editor definition means nothing has been downloaded yet; a null uid
            // or "0" counts as not logged in, so no request is made.
            if(sph.getValue("HSEQEditor").length() == 0
                    && uid != null
                    && !uid.equals("0")){
                loadProgress();
            }

            // Uploads need a logged-in user, a network connection and both sync flags; otherwise
            // pending reports stay in the database for a later visit.
            if(uid != null
                    && !uid.equals("0")
                    && CommonUtil.isConnecting(getActivity())
                    && AppConfiguration.SYNC
                    && AppConfiguration.SEND_TO_DB){
                // Upload state 2 marks reports saved for later sending; uploadReport sets it to 1
                // once the server accepts a report.
                offLineReports =  Entity.query(Report.class).
                        where(Query.eql("upload", 2)).execute200OrderByIdDesc();
                if(offLineReports != null
                        && offLineReports.size() > 0){
                    // The dialog is created and shown before the thread starts, so mHandler always
                    // has one to dismiss.
                    mProgressDialog = CommonUtil.loadProgressDialog(
                            getActivity(),
                            getResources().getString(R.string.sentingToDatabase));
                    mProgressDialog.show();
                    Thread thread = new Thread(new UploadOfflineReportsThread());
                    thread.start();
                }
            }

            setButtonColor();
        }
    }

    /**
     * Starts the definition download off the main thread, since it makes several blocking network
     * calls in a row.
     */
    protected void loadProgress(){
        new Thread(new LoadEditorThread()).start();
    }

    /**
     * Tints the icons and text of buttons 1 to 5 with the configured main colour; button 6 is left
     * alone because onCreateView blanks it.
     */
    private void setButtonColor(){
        int color = Color.parseColor(AppConfiguration.getMainColor(getActivity()));
        Drawable dr = getResources().getDrawable(no.melnebex.hseq.steconfer.R.drawable.i1);
        dr.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);// Indicate the color which you want.
        button1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr, null, null);
        button1.setTextColor(color);

        Drawable dr2 = getResources().getDrawable(no.melnebex.hseq.steconfer.R.drawable.i2);
        dr2.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);// Indicate the color which you want.
        button2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr2, null, null);
        button2.setTextColor(color);

        Drawable dr3 = getResources().getDrawable(no.melnebex.hseq.steconfer.R.drawable.i3);
        dr3.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);// Indicate the color which you want.
        button3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr3, null, null);
        button3.setTextColor(color);

        Drawable dr4 = getResources().getDrawable(no.melnebex.hseq.steconfer.R.drawable.i4);
        dr4.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);// Indicate the color which you want.
        button4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr4, null, null);
        button4.setTextColor(color);

        Drawable dr5 = getResources().getDrawable(no.melnebex.hseq.steconfer.R.drawable.i5);
        dr5.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);// Indicate the color which you want.
        button5.setCompoundDrawablesRelativeWithIntrinsicBounds(null, dr5, null, null);
        button5.setTextColor(color);
    }

    //upload
    private class UploadOfflineReportsThread implements Runnable{

        /**
         * Posts each pending report in list order. The first failure ends the loop, so reports
         * before it stay marked as uploaded and the rest keep state 2 for the next try; either way
         * mHandler gets a message so the dialog closes.
         */
        @Override
        public void run() {

            Message m = new Message();
            try{
                for(int i=0; i<offLineReports.size(); i++){
                    Report r = offLineReports.get(i);
                    uploadReport(r);
                }
                m.what = 1;
            }catch (Exception e){
                m.what = 0;
            }

            mHandler.sendMessage(m);
        }
    }

    /**
     * Posts one report. It is marked uploaded (1) and saved as soon as the server returns an id,
     * before its images are sent, so an image upload that fails is not retried; it is shown.
     */
    private void uploadReport(Report daoObject) throws Exception {

        try{
            // The body is URL-encoded form data built by postString, sent by POST to the report
            // add endpoint.
            String data = postString(daoObject);
            HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
            String strURL = AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/add";
            String json = helper.getPostData(strURL, data);
            Gson gson = new Gson();// Java object to JSON, and vice versa.

            // The server's JSON reply must carry a numeric id; a missing or non-numeric id makes
            // parseInt throw, so the report keeps its pending state.
            int id = Integer.parseInt(gson.fromJson(json, ReturnModel.class).getId());

            //update status.
            daoObject.setUpload(1);
            daoObject.save();

            //upload attachment
            if(!StringUtils.isEmpty(daoObject.getImagePath1())){

                List<String> imagePathList = new ArrayList<String>();
                //image attachment
                if(!StringUtils.isEmpty(daoObject.getImagePath1())){
                    // Image paths are stored as one string joined by "###"; for example
                    // "a.jpg###b.jpg" becomes two entries.
                    List<String> imagePathArray = Arrays.asList(daoObject.getImagePath1().split("###"));
                    imagePathList.addAll(imagePathArray);
                }

                // This is sent with the server's report id so the files attach to the record just
                // created. A failed file upload is shown, as the report itself is already sent.
                NetworkService.getInstance().uploadFiles(imagePathList,
                        getActivity(),
                        ""+id, "quick", "enclosure", new NetworkService.OnUploadFilesListener() {
                            @Override
                            public void onSuccess(String responseString) {

                            }

                            @Override
                            public void onError(String error) {
                                CommonUtil.showToast(getActivity(), getString(R.string.failToDatabase));
                            }
                        });
            }
        }catch (Exception e){
            // Any failure is rethrown wrapped, which ends UploadOfflineReportsThread's loop.
            throw new Exception(e);
        }

    }

    /**
     * Builds an application/x-www-form-urlencoded body: fixed user and report fields first, then
     * the optional mail fields, then one HrReport entry per text item or chosen spinner item from
     * the report's saved JSON. Spinner positions are turned into option ids through the field map
     * built from the stored editor definitions.
     */
    private String postString(Report daoObject){

        StringBuffer postData = new StringBuffer();
        String uid = AppConfiguration.getUserId(getActivity());

        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        nameValuePairList.add(new BasicNameValuePair("uid",uid));
        nameValuePairList.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey(getActivity())));
        nameValuePairList.add(new BasicNameValuePair("os","Android"));
        nameValuePairList.add(new BasicNameValuePair("HrReport[uid]", uid));
        nameValuePairList.add(new BasicNameValuePair("HrReport[type_id]", daoObject.getType_id() + ""));
        nameValuePairList.add(new BasicNameValuePair("HrReport[status]", "Open"));
        // The reporter entry joins the two settings with a space, which formEncode sends as "+".
        nameValuePairList.add(new BasicNameValuePair("HrReport["+AppConfiguration.REPORTBY_ID+"]", sph.getValue(SharedPreferencesHelper.SETTING1)+' '+sph.getValue(SharedPreferencesHelper.SETTING2)));

        if (AppConfiguration.AUTOMAIL_ENABLED) {
            nameValuePairList.add(new BasicNameValuePair("HrReport[receiver_mail]", daoObject.getReceiverMailAddress()));
            nameValuePairList.add(new BasicNameValuePair("HrReport[setting_id]", daoObject.getReceiverMailSettingId()));
            nameValuePairList.add(new BasicNameValuePair("HrReport[your_mail]", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
        }

        List<ReportItem> itemList = new ArrayList<ReportItem>();
        Gson gson = new Gson();// Java object to JSON, and vice versa.

        JsonParser jsonParser = new JsonParser();//from gson
        // The saved JSON is read as an array of ReportItem objects; any other shape leaves
        // itemList empty, so only the fixed fields are sent.
        JsonElement jsonElement = jsonParser.parse(daoObject.getJson());

        if (jsonElement.isJsonArray()) {

            JsonArray jsonArray = jsonElement.getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonElement temp = jsonArray.get(i);
                ReportItem item = gson.fromJson(temp, ReportItem.class);
                itemList.add(item);
            }
        }

        // Maps each field's db id to its HSEQField from the stored "HSEQEditor" JSON, which gives
        // access to the spinner option lists.
        Map<String, HSEQField> map = HSEQEditorUtils.getHSEQFieldMap(daoObject, sph.getValue("HSEQEditor"), daoObject.getIndexOfReport());
        for(int i = 0; i < itemList.size(); i++){

            ReportItem reportItem = itemList.get(i);
            // Only text, large-text and spinner items are sent; items of any other field type are
            // skipped.
            if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.textfield
                    || reportItem.getFieldType() == ReportItem.FieldTypeEnum.largetext){

                nameValuePairList.add(new BasicNameValuePair("HrReport["+reportItem.getDbId()+"]", reportItem.getValue()));
            }else if(reportItem.getFieldType() == ReportItem.FieldTypeEnum.spinner){

                HSEQField field = map.get(reportItem.getDbId());
                // Spinner positions start at 1; position 1 maps to options[0]; 0 is no choice.
                int index = reportItem.getIndex();

                if(field != null){
                    ArrayList<HSEQOption> optionList = field.getOptions();
                    // Example: with 3 options, index 3 passes (3+1 > 3) and sends the id of
                    // options[2]; index 4 fails the check, and the item is left out, as it is for
                    // index 0.
                    if(optionList != null && index > 0
                            && optionList.size()+1 > index){
                        HSEQOption option = optionList.get(index-1);
                        nameValuePairList.add(
                                new BasicNameValuePair("HrReport["+reportItem.getDbId()+"]", option.getId()));
                    }
                }
            }
        }

        for(int i=0; i<nameValuePairList.size(); i++){

            NameValuePair pair = nameValuePairList.get(i);

            // Pairs are joined with "&", and names and values are each encoded, so "HrReport[uid]"
            // is sent as "HrReport%5Buid%5D".
            if(i != 0){
                postData.append("&");
            }

            postData.append(formEncode(pair.getName()));
            postData.append("=");
            // String.valueOf turns a null value into the text "null" rather than failing.
            postData.append(formEncode(String.valueOf(pair.getValue())));
        }

        return postData.toString();

    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception is rethrown
     * unchecked instead of being declared.
     */
    private static String formEncode(String s){
        try{
            return URLEncoder.encode(s, "UTF-8");
        }catch (UnsupportedEncodingException e){
            throw new IllegalStateException(e);
        }
    }

    /**
     * Inflates the layout, binds the views, tints the buttons, and either starts the definition
     * download or titles the buttons from stored data; the form button click handlers are attached
     * later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(no.melnebex.hseq.steconfer.R.layout.quick_reports_fragment, container, false);

        super.setTopColor(view);

        String uid = AppConfiguration.getUserId(getActivity());

        button1 = (ASButton) view.findViewById(no.melnebex.hseq.steconfer.R.id.form1);
        button2 = (ASButton) view.findViewById(no.melnebex.hseq.steconfer.R.id.form2);
        button3 = (ASButton) view.findViewById(no.melnebex.hseq.steconfer.R.id.form3);
        button4 = (ASButton) view.findViewById(no.melnebex.hseq.steconfer.R.id.form4);
        button5 = (ASButton) view.findViewById(no.melnebex.hseq.steconfer.R.id.form5);
        button6 = (ASButton) view.findViewById(no.melnebex.hseq.steconfer.R.id.form6);

        // The sixth slot has no form: it is made unclickable and blank, and neither updateUI nor
        // onActivityCreated touches it.
        button6.setClickable(false);
        button6.setText("");

        ll_broadcasting = (LinearLayout)view.findViewById(no.melnebex.hseq.steconfer.R.id.ll_broadcasting);
        tv_broadcasting = (TextView)view.findViewById(no.melnebex.hseq.steconfer.R.id.tv_broadcasting);
        archiveButton = (ImageButton)view.findViewById(no.melnebex.hseq.steconfer.R.id.archiveButton);
        menuButton = (ImageButton)view.findViewById(no.melnebex.hseq.steconfer.R.id.buttonMenu);

        setButtonColor();
        // Titles come from stored definitions; if none are stored for a logged-in user, they are
        // fetched first and updateUI runs when the download ends.
        if(sph.getValue("HSEQEditor").length() == 0
                && uid != null
                && !uid.equals("0")){
            loadProgress();
        }else{
            updateUI();
        }

        if(Utils.getAppVersionInt(getActivity()) == 46){

            QRHelpDialog.showIfNeeded(getActivity());
        }

        webView = (WebView)view.findViewById(no.melnebex.hseq.steconfer.R.id.webView);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Links tapped inside the broadcast content load in this same WebView instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);
                return true;
            }
        });

        bt_broadcasting = (Button)view.findViewById(no.melnebex.hseq.steconfer.R.id.bt_broadcasting);
        // Steps through the unread broadcasts; at the last one the button reads OK, and a tap
        // hides the panel.
        bt_broadcasting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(broadcastingIndex >= broadcastingList.size() - 1){
                    ll_broadcasting.setVisibility(View.GONE);
                }else{
                    broadcastingIndex ++;
                    currentBroadcasting = broadcastingList.get(broadcastingIndex);
                    updateBroadcastingUI();
                }
            }
        });

        // The panel stays hidden until getUnreadBroadcasting finds at least one unread item.
        ll_broadcasting.setVisibility(View.GONE);
        getUnreadBroadcasting();


        return view;
    }

    /**
     * Reads the titles for form numbers 1 to 5 from the stored editor definitions; it touches
     * views, so LoadEditorThread reaches it through mHandlerEditor on the main thread.
     */
    public void updateUI(){
        button1.setText(HSEQEditorUtils.getReportTitleByIndex(getActivity(), 1));
        button2.setText(HSEQEditorUtils.getReportTitleByIndex(getActivity(), 2));
        button3.setText(HSEQEditorUtils.getReportTitleByIndex(getActivity(), 3));
        button4.setText(HSEQEditorUtils.getReportTitleByIndex(getActivity(), 4));
        button5.setText(HSEQEditorUtils.getReportTitleByIndex(getActivity(), 5));
    }

    /**
     * Wires the buttons once the views exist, then calls onHiddenChanged(false) so the first
     * display does the same sync work as later re-shows.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onButtonClickListener(button1, 1);
        onButtonClickListener(button2, 2);
        onButtonClickListener(button3, 3);
        onButtonClickListener(button4, 4);
        onButtonClickListener(button5, 5);

        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),ReportsArchiveActivity.class);
                getActivity().startActivity(intent);
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MasterActivity)getActivity()).toggle();            }
        });

        onHiddenChanged(false);
    }

    /**
     * Each listener captures its own form number and stores it in the shared index field just
     * before open() uses it.
     */
    private void onButtonClickListener(ASButton button, int index){

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuickReportsFragment.this.index = index;
                open();
            }
        });
    }

    private void open(){

        // Without completed settings, the user gets the settings dialog and no report opens.
        if(!sph.alreadySetup()){
            showSettingsDialog();
        }else{
            Intent intent = new Intent(getActivity(), QuickReportActivity.class);
            intent.putExtra("index", index);
            getActivity().startActivity(intent);
        }
    }

    /**
     * After a change to landscape or portrait, re-applies the saved language code when one is
     * stored; both branches do the same thing, and other orientations change nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            String lanCode = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            if (lanCode != null && lanCode.length() >= 1) {

                LanguageUtil.setDefaultLocale(getActivity(), lanCode);
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            String lanCode = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            if (lanCode != null && lanCode.length() >= 1) {

                LanguageUtil.setDefaultLocale(getActivity(), lanCode);
            }
        }
    }

    /**
     * Broadcasting
     */
    private List<Broadcasting> broadcastingList;
    /**
     * Button under the broadcast text, labelled "n/total  >>" or OK.
     */
    private Button bt_broadcasting;
    /**
     * Position of currentBroadcasting in broadcastingList.
     */
    private int broadcastingIndex;
    private Broadcasting currentBroadcasting;

    /**
     * Starts each call with an empty list, so an offline device shows no panel. On success it
     * keeps the items whose has_read is missing or is not "yes" in any letter case, then shows the
     * first one.
     */
    private void getUnreadBroadcasting(){

        broadcastingList = new ArrayList<>();
        if(!CommonUtil.isConnecting(getActivity())) return;

        NetworkService.getInstance().getBroadcastingList(new NetworkService.OnBroadcastingListener() {
            @Override
            public void onSuccess(List<Broadcasting> list) {

                for(int i = 0; i<list.size(); i++){

                    Broadcasting broadcasting = list.get(i);
                    if(broadcasting.getHas_read() == null
                            || !broadcasting.getHas_read().toLowerCase().equals("yes")){

                        broadcastingList.add(broadcasting);
                    }
                }

                if(broadcastingList.size() > 0){

                    broadcastingIndex = 0;
                    currentBroadcasting = broadcastingList.get(broadcastingIndex);
                    updateBroadcastingUI();
                    ll_broadcasting.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error) {

            }
        }, getActivity(), 0, 100);
    }

    /**
     * Shows currentBroadcasting's title and its HTML-encoded content after the shared header,
     * labels the button, and reports the item as read to the server as soon as it is displayed.
     */
    private void updateBroadcastingUI(){

        tv_broadcasting.setText(currentBroadcasting.getTitle());

        try{

            WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            String lanCode = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            String data = HSEQReportsUtils.getHTMLHeader()+HSEQReportsUtils.htmlEncode(currentBroadcasting.getContent());
            webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "utf-8", null);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Example: with 3 unread items, index 0 shows "1/3  >>", index 1 shows "2/3  >>", and
        // index 2 shows OK.
        if(broadcastingIndex >= broadcastingList.size() - 1){
            bt_broadcasting.setText(getResources().getString(no.melnebex.hseq.steconfer.R.string.OK));
        }else{
            bt_broadcasting.setText((broadcastingIndex+1)+"/"+broadcastingList.size()+"  >>");
        }

        read(currentBroadcasting.getId());
    }

    /**
     * Both callbacks ignore the result, so a failed mark only means the item may be listed as
     * unread again on a later fetch.
     */
    private void read(String id){

        NetworkService.getInstance().setBroadcastingRead(new NetworkService.OnDocumentListListener(){
            @Override
            public void onSuccess(List<Document> list) {

            }

            @Override
            public void onError(String error) {

            }
        }, getActivity(), id);
    }
    /**
     * Broadcasting end
     */



    //Internet
    protected class LoadEditorThread implements Runnable{

        /**
         * Downloads the form definitions one after another and stores each reply in shared
         * preferences: the IA categories or types, the report types, the link fields, and, when
         * enabled, the check field and receiver emails. sph.commit runs only when every request
         * succeeded; message code 1 then makes mHandlerEditor retitle the buttons, while any
         * exception yields 0.
         */
        @Override
        public void run() {

            Message m = new Message();
            try {
                String uid = AppConfiguration.getUserId(getActivity());
                String json;
                String strURL;

                no.melnebex.utils.HttpsURLConnectionHelper httpsURLConnectionHelper =
                        new no.melnebex.utils.HttpsURLConnectionHelper();

                /*______________________load i.a categories______________________*/
                if(AppConfiguration.IA_CATEGORY){
                    //1.Get the all i a categories
                    strURL = AppConfiguration.BASE_DOMAIN
                            + (HSEQReportsUtils.isIAEditorV2(sph) ? "backend.php?r=report/api/readIaCategories2&uid=" : "backend.php?r=report/api/readIaCategories&uid=") + uid;
                }else{
                    //2.Get the all i a types.
                    strURL = AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/readIaTypes&uid="+uid;
                }


                json = httpsURLConnectionHelper.getPostData(strURL,"");
                sph.putValue("HSEQIAEditor", json);

                strURL = AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/readTypes&uid="+uid;
                json = httpsURLConnectionHelper.getPostData(strURL,"");
                // The empty check on this key decides whether this download runs, and updateUI and
                // postString read what is stored under it.
                sph.putValue("HSEQEditor", json);

                //save various
                strURL = AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/getLinkFields&uid="+uid;
                json = httpsURLConnectionHelper.getPostData(strURL,"");
                sph.putValue("HSEQVariousEditor", json);

                if(AppConfiguration.CHECK_ENABLED){

                    strURL = AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/readField&uid="+uid+"&id="+AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID;
                    json = httpsURLConnectionHelper.getPostData(strURL,"");
                    sph.putValue("HSEQCHECKEditor", json);
                }

                //save my emails
                if(AppConfiguration.AUTOMAIL_ENABLED){

                    strURL = AppConfiguration.BASE_DOMAIN+"sja/api/index.php?do=get_emails&send_type=Receiver&uid="+uid;
                    json = httpsURLConnectionHelper.getPostData(strURL,"");
                    sph.putValue(SharedPreferencesHelper.EMAILS_JSON, json);
                }

                sph.commit();

                m.what = 1;
            } catch (Exception e) {

                m.what = 0;
                e.printStackTrace();
            }

            CommonUtil.dismissProgressDialog(mProgressDialog);
            mHandlerEditor.sendMessage(m);
        }
    }

}
