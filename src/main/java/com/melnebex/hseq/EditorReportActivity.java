/*
 * Builds a data-driven report form at run time and reads it back. setFieldsUI walks a list of
 * ReportItem objects, looks up each item's editor settings in editorMap by db id, inflates a
 * layout for the field type, fills it from saved values, intent extras or stored settings, and
 * records each input view in reportItemFieldMap. saveItems later walks that map to copy the
 * on-screen values into the items and the report, then checks mandatory fields before calling
 * selectSendType. A background thread fetches receiver e-mails, caches the JSON in shared
 * preferences and hands it to the main thread, where parseAutomailJson filters it into the
 * receiver spinner. A gps field adds a map fragment, location detection, reverse geocoding and a
 * map snapshot that are all stored on the report.
 */
package com.melnebex.hseq;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ihidea.multilinechooselib.MultiLineChooseLayout;
import com.ihidea.multilinechooselib.MultiLineChooseLayout.onItemClickListener;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.ia.WebActivity;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import com.melnebex.hseq.util.ReverseGeocodingTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

/**
 * Abstract base for report screens: subclasses implement saveReport and must set report, editorMap
 * and reportItemList before setFieldsUI runs, because every field type reads them. It is also the
 * map-ready callback for the map fragment that a gps field adds.
 */
public abstract class EditorReportActivity extends BaseReportActivity implements
        OnClickListener, OnMapReadyCallback {

    /**
     * Request codes for large text editors are (orderId + 1) * 1000 plus the field's list
     * position, so with orderId 0 the field at position 5 uses 1005.
     */
    protected static final int LARGE_TEXTFIELD_INDEX = 1000;//start index for large textfield
    /**
     * Request codes for signatures are (orderId + 1) * 100 plus the field's list position, so with
     * orderId 0 the field at position 3 uses 103.
     */
    protected static final int SIGN_INDEX = 100;//start index for signature

    /**
     * Three 10-point PDF fonts that take family and style from baseBoldFont or baseFont; no colour
     * is set on them here.
     */
    protected final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    protected final Font fontBlue = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    protected final Font fontRed = new Font(baseFont.getFamily(), 10, baseFont.getStyle());


    /**
     * Vertical scroll offset taken just before LargeTextActivity is opened, so the form's position
     * at that moment is still known after the text comes back; a t11 rebuild resets it to 0.
     */
    protected int scrollView_Y;
    protected ScrollView scrollView;

    /**
     * Signature image views keyed by the same number that is passed as the request code to
     * SignActivity, so a returned result can be matched to its ImageView; listSign holds the same
     * views in build order.
     */
    protected Map<Integer, ImageView> mapSign = new HashMap<Integer, ImageView>();
    protected List<ImageView> listSign = new ArrayList<>();

    /**
     * Receiver entries in exactly the order shown in the receiver spinner, with a blank
     * placeholder at index 0 added by parseAutomailJson, so a spinner position is also an index
     * into this list.
     */
    protected List<Mails> mailList = new ArrayList<Mails>();
    /**
     * Assigned when a receiver spinner is built; parseAutomailJson returns at once while it is
     * still null.
     */
    protected Spinner spinnerReceiverMail;

    /**
     * parseAutomailJson keeps only gdpr-sensitive receivers when both flags are true; gdprField
     * follows the yes answer of the gdpr_sensitive radio field, while gdprQRType is only read in
     * this class.
     */
    protected boolean gdprQRType = false, gdprField = false;

    /**stores mapping between large edit text object and its field id*/
    protected Map<Integer, EditText> mapLargeEditText = new HashMap<Integer, EditText>();

    /**
     * Container used by the t11 rebuild in initSpinner; that rebuild reads this field, not the
     * container passed to setFieldsUI, so it must hold the form's container.
     */
    protected LinearLayout ll_container;

    /**
     * GPS field state; there is only one set of these, so when a form has several gps fields the
     * views of the last one built are the ones used.
     */
    private MapFragment mapFragment;
    private GoogleMap map;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private FrameLayout frameLayoutMap;
    private EditText editTextAddress;
    private ImageButton buttonGPSDetect, buttonGPSClear;
    /**
     * 800 x 800 centre-cropped map image taken after a location is detected; set back to null by
     * the clear button.
     */
    protected Bitmap mapSnapshot;
    /**
     * Overlay inside the gps layout that is made visible once the map is ready.
     */
    private View overlayMap;

    /**
     * Report the form edits; most field types read or write it while building and saving, so it
     * must be non-null before setFieldsUI.
     */
    protected Report report;

    /**
     * Row of the as_anonym radio field, kept so that answering gdpr_sensitive can make it visible.
     */
    private LinearLayout ll_anonym;

    /**
     * Item to input view pairs filled by setFieldsUI; saveItems reads values from these views and
     * enableAllFields toggles them, and a radiobutton_largetext field adds both its own item and
     * its nested text item.
     */
    protected Map<ReportItem, View> reportItemFieldMap = new HashMap<ReportItem, View>();
    /**
     * Editor configuration keyed by item db id, supplying the mandatory flag, help text, localized
     * labels and option trees for each field.
     */
    protected Map<String, HSEQField> editorMap = new HashMap<String, HSEQField>();

    /**
     * Items that the t11 spinner passes back to setFieldsUI when it rebuilds the form.
     */
    protected List<ReportItem> reportItemList = new ArrayList<ReportItem>();

    /**
     * Raw receiver JSON, written by LoadEmailsThread on its own thread and read on the main thread
     * through automailHandler, or reloaded from the EMAILS_JSON preference during form building.
     */
    private String emailJson;

    /**
     * Set when the t11 spinner triggers a rebuild, so that the following selection callback clears
     * it instead of rebuilding again.
     */
    private boolean reloadUI = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With automail enabled, the receiver list is fetched off the main thread; its result
        // reaches the UI only through automailHandler.
        super.onCreate(savedInstanceState);

        if (AppConfiguration.AUTOMAIL_ENABLED) {
            Thread thread = new Thread(new LoadEmailsThread());
            thread.start();
        }
    }

    /**
     *
     * @return  0 - QR report
     *          1 - IA report
     *          -1 - no module -> works for module mailreport
     *          */
    protected int getAutoMailModuleType(){
        // A module other than qr or ia also falls through to -1, as does any module when
        // AUTO_MAIL_BY_MODULES is off.
        if (AppConfiguration.AUTO_MAIL_BY_MODULES){
            if (StringUtils.isEmpty(report.getModule())){
                return -1;
            } else if (report.getModule().equals("qr")){
                return 0;
            } else if (report.getModule().equals("ia")){
                return 1;
            }
        }

        return -1;
    }

    /**
     * Fetches the receiver list for the current user, stores the raw response in preferences under
     * EMAILS_JSON so later form builds can use it without waiting, then posts a message to
     * automailHandler: what 3 after success, 12 if any exception was thrown.
     */
    private class LoadEmailsThread implements Runnable {

        @Override
        public void run() {
            Message message = new Message();
            try {
                String url = AppConfiguration.BASE_DOMAIN;
                // Query asks for Receiver entries for this user's id; getPostData is called with
                // an empty body.
                url += "sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.getUserId(EditorReportActivity.this);

                HttpsURLConnectionHelper hcHelper = new HttpsURLConnectionHelper();
                // Stored in the shared field because the handler parses emailJson rather than the
                // message contents.
                emailJson = hcHelper.getPostData(url, "");

                // save to sph
                sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
                sph.commit();

                // Only what 3 is acted on by automailHandler; the failure value is posted but
                // ignored.
                message.what = 3;

            } catch (Exception e) {
                message.what = 12;
            }
            automailHandler.sendMessage(message);
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs on that thread and
     * parseAutomailJson may touch the spinner.
     */
    Handler automailHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 3) {

                // Refills the receiver spinner if one has already been built; if not,
                // parseAutomailJson does nothing and the cached preference copy is used when the
                // spinner is built.
                parseAutomailJson(emailJson);

            }
        }
    };

    // reusable method to dynamically populate the form
    protected void setFieldsUI(ScrollView mScrollView,
                               LinearLayout ll_container, List<ReportItem> items) {
        // Uses orderId 0 and module name quickreport, so signature codes start at 100, large text
        // codes at 1000 and signature file names begin with quickreport_.
        setFieldsUI(mScrollView,ll_container, items, 0, "quickreport");
    }

    // reusable method to dynamically populate the form
    protected void setFieldsUI(ScrollView mScrollView,
                               LinearLayout ll_container, List<ReportItem> items, int orderId, final String modulename) {
        // For each visible item, inflates a layout for its field type, fills and wires it,
        // registers the input view, adds mandatory stars and a title, and appends it to the
        // container; orderId shifts the request codes and modulename feeds signature file names
        // and t2/t3 defaults.
        try {
            final ScrollView scrollView = mScrollView;

            // i counts hidden items too, so request codes and signature names use the item's
            // position in the full list.
            for (int i = 0; i < items.size(); i++) {
                final ReportItem item = items.get(i);

                if (!item.isShowInForm()){
                    continue;
                }

                //determine if field is mandatory by examining editor config
                HSEQField HSEQField = editorMap.get(item.getDbId());
                // The editor's is_mandatory value overrides the item's flag only when it is
                // exactly "1" or "0"; with no config or another value the item's own flag stays.
                if (HSEQField != null && "1".equals(HSEQField.getIs_mandatory())) {
                    item.setMandatory(true);
                } else if (HSEQField != null && "0".equals(HSEQField.getIs_mandatory())) {
                    item.setMandatory(false);
                }

                //determine if help toggle icon should be visible
                if (HSEQField != null && HSEQField.getLabelHelps() != null) {

                    // Help text in the user's language; null becomes "" so the later length checks
                    // treat it as no hint and setHint is skipped.
                    String hint = HSEQEditorUtils.getLanguageLabelByLabels(this, HSEQField.getLabelHelps()).getValue();
                    if (hint == null) {
                        hint = "";
                    }
                    item.setHint(hint);

                }

                // Final copy of the position captured by the listeners below, since the loop
                // variable cannot be used inside them.
                final int indexOfField = i;
                LinearLayout view;
                if (item.getFieldType() == ReportItem.FieldTypeEnum.sign) {
                    view = (LinearLayout) LayoutInflater.from(
                            this).inflate(R.layout.view_sign, ll_container, false);

                    final ImageView iv_signature = (ImageView) view
                            .findViewById(R.id.signature);

                    // Unlike large text fields, a signature's request code is set here at build
                    // time, so the map entry exists before the button is ever tapped.
                    item.setLargeEditFieldId((orderId + 1) * SIGN_INDEX + i);
                    mapSign.put(item.getLargeEditFieldId(), iv_signature);
                    listSign.add(iv_signature);

                    // The stored value is a file name relative to CommonUtil's files path; if
                    // decoding fails the error is logged and the image stays empty.
                    if (item.getValue() != null
                            && item.getValue().length() > 0) {
                        String path = CommonUtil
                                .getFilesPath(this)
                                + item.getValue();
                        File file = new File(path);
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(file.toURL().openStream());
                            iv_signature.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            Log.d("getBitmap", e.getMessage());
                        }
                    }

                    ImageButton buttonAdd = (ImageButton) view
                            .findViewById(R.id.buttonAdd);

                    buttonAdd.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The report is saved before the file name is built from
                            // report.getId(); with module ia, position 4 and report id 27 the name
                            // is ia_4_27.jpg, and the result returns under the item's signature
                            // request code.
                            Intent oIntent = new Intent(EditorReportActivity.this,
                                    SignActivity.class);
                            //always save report instance
                            saveReport();

                            String name = "";
                            name += modulename + "_";
                            name += indexOfField + "_";
                            name += report.getId() + ".jpg";
                            oIntent.putExtra("signatureName", name);
                            oIntent.putExtra("fromQuickReport", true);
                            startActivityForResult(oIntent, item.getLargeEditFieldId());
                        }
                    });

                    ImageButton buttonClear = (ImageButton) view
                            .findViewById(R.id.buttonClear);
                    buttonClear.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Clearing sets the value to null, so a mandatory signature then fails
                            // the empty check in saveItems.
                            iv_signature.setImageBitmap(null);
                            item.setValue(null);
                        }
                    });

                    // saveItems has no branch for signatures, so the item's value changes only
                    // where code sets it directly, such as the clear button.
                    reportItemFieldMap.put(item, iv_signature);

                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.label
                        ) {

                    view = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_label, ll_container, false);

                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield
                        ) {

                    view = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_textfield, ll_container, false);

                    final EditText editText = (EditText) view.findViewById(R.id.EditText);

                    // Defaults are tried in order and the first match wins: saved value, then the
                    // intent's date extra for the field titled Date and time, then the current
                    // time for date types, then stored settings for t3 and t2 by module.
                    if (item.getValue() != null && item.getValue().length() > 0) {
                        editText.setText(item.getValue());

                    } else if (item.getValue() != null
                            && item.getValue().length() > 0) {
                        editText.setText(item.getValue());
                    } else if (item.getTitle().equals("Date and time") && this.getIntent().hasExtra("date")) {

                        editText.setText(this.getIntent().getStringExtra("date"));

                    } else if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date
                            || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {

                        // USA_DATEFORMAT selects MM/dd/yyyy, otherwise dd.MM.yyyy; datetime fields
                        // append 24-hour HH:mm.
                        SimpleDateFormat formatDate;
                        if (AppConfiguration.USA_DATEFORMAT) {
                            formatDate = item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date ? new SimpleDateFormat(
                                    "MM/dd/yyyy") : new SimpleDateFormat(
                                    "MM/dd/yyyy HH:mm");
                        } else {
                            formatDate = item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date ? new SimpleDateFormat(
                                    "dd.MM.yyyy") : new SimpleDateFormat(
                                    "dd.MM.yyyy HH:mm");
                        }

                        Calendar newCalendar = Calendar.getInstance();
                        Date date = new Date();
                        date.setTime(newCalendar.getTimeInMillis());

                        editText.setText(formatDate.format(date));
                    } else if (item.getDbId().equals("t3") && modulename.equals("quickreport")) {
                        editText.setText(sph.getValue(SharedPreferencesHelper.SETTING9));
                    } else if (item.getDbId().equals("t3") && modulename.equals("ia")){
                        editText.setText(sph.getValue(SharedPreferencesHelper.SETTING3));
                    } else if (item.getDbId().equals("t2") && modulename.equals("ia")){
                        editText.setText(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2));
                    }

                    if (item.getHint() != null && item.getHint().length() > 0) {
                        setHint(view, item, HSEQField);
                    }

                    // Date types get TYPE_NULL so no keyboard opens; the text is set only by the
                    // picker that the click listener shows.
                    if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.number) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date
                            || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
                        editText.setInputType(InputType.TYPE_NULL);
                        editText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog writes its result straight into this EditText.
                                showDateDialog(editText, item.getTextfieldType());
                            }
                        });
                    } else if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.phone) {
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    } else {
                        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }

                    reportItemFieldMap.put(item, editText);

                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {


                    view = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_largetext, ll_container, false);
                    final EditText editText = (EditText) view
                            .findViewById(R.id.EditText);
                    // Prefill order is the saved value, then the describe or actions intent extra,
                    // matched by the field's English title.
                    if (item.getValue() != null && item.getValue().length() > 0) {
                        editText.setText(item.getValue());
                    } else if (item.getTitle().equals("Describe the incident") && this.getIntent().hasExtra("describe")) {

                        editText.setText(this.getIntent().getStringExtra("describe"));

                    } else if (item.getTitle().equals("What did you do about it") && this.getIntent().hasExtra("actions")) {

                        editText.setText(this.getIntent().getStringExtra("actions"));

                    }


                    if (item.getHint() != null && item.getHint().length() > 0) {
                        setHint(view, item, HSEQField);
                    }

                    // TYPE_NULL keeps the keyboard away so a tap opens LargeTextActivity instead;
                    // setSingleLine(false) lets the returned text show on several rows.
                    editText.setInputType(InputType.TYPE_NULL);

                    // make sure that we don't display one row
                    editText.setSingleLine(false);

                    editText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Scroll offset recorded before leaving the form.
                            scrollView_Y = scrollView.getScrollY();
                            Intent oIntent = new Intent(EditorReportActivity.this,
                                    LargeTextActivity.class);

                            String title = "";
                            //title from HSEQ Field; else default field title
                            if (HSEQField != null && HSEQField.getLabels() != null && HSEQField.getLabels().size() > 0) {
                                // The editor label in the user's language is preferred for the
                                // editor screen title; the item title is used when the field has
                                // no labels.
                                title = HSEQEditorUtils.getLanguageLabelByLabels(EditorReportActivity.this, HSEQField.getLabels()).getValue();
                            } else {
                                title = item.getTitle();
                            }

                            oIntent.putExtra("title", title);

                            oIntent.putExtra("value", editText.getText().toString());

                            // The code is recomputed on every tap; with orderId 0 and position 2
                            // it is 1002, and mapLargeEditText links that code to this EditText so
                            // the returned text can be put back.
                            item.setLargeEditFieldId((orderId + 1) * LARGE_TEXTFIELD_INDEX + indexOfField);
                            mapLargeEditText.put(item.getLargeEditFieldId(), editText);

                            startActivityForResult(oIntent,
                                    item.getLargeEditFieldId());
                        }
                    });

                    reportItemFieldMap.put(item, editText);

                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton
                        ) {

                    view = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_radiobutton, ll_container, false);

                    // Yes/no field whose answer is written to the item by the group listener
                    // rather than read back in saveItems.
                    RadioGroup RadioGroup = (RadioGroup) view
                            .findViewById(R.id.RadioGroup);

                    final RadioButton rb_yes = (RadioButton) view.findViewById(R.id.rb_yes);
                    final RadioButton rb_no = (RadioButton) view.findViewById(R.id.rb_no);

                    RadioGroup
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(RadioGroup group,
                                                             int checkedId) {
                                    // Yes stores index 0 and no stores index 1, with the value set
                                    // to the button's displayed text, so the stored value follows
                                    // the layout's wording.
                                    switch (checkedId) {
                                        case R.id.rb_yes:
                                            item.setIndex(0);
                                            String value = rb_yes.getText().toString();
                                            item.setValue(value);
                                            break;
                                        case R.id.rb_no:
                                            item.setIndex(1);
                                            value = rb_no.getText().toString();
                                            item.setValue(value);
                                            break;
                                    }
                                    // Answering gdpr_sensitive updates gdprField and refilters the
                                    // receivers from the cached JSON, since the filter depends on
                                    // it; the as_anonym row is shown only if it was built earlier
                                    // in the list.
                                    if (item.getDbId().equals("gdpr_sensitive")) {
                                        gdprField = item.getIndex() == 0;
                                        emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
                                        if (emailJson != null && emailJson.length() > 0) {
                                            parseAutomailJson(emailJson);
                                        }

                                        if (ll_anonym != null) {
                                            ll_anonym.setVisibility(View.VISIBLE);
                                        }
                                    } else if (item.getDbId().equals("as_anonym")) {
                                        // Yes maps to 1 and no to 0; saveItems(false) copies the
                                        // values of all views registered so far without any
                                        // validation.
                                        report.setAs_anonym(item.getIndex() == 0 ? 1 : 0);
                                        saveItems(false);
                                    }
                                }
                            });

                    // The listener is attached first, so setChecked here also runs it; index 0
                    // checks yes, index 1 or an empty value checks no and stores its text, and any
                    // other index with a value leaves both unchecked.
                    if (item.getIndex() == 0) {
                        rb_yes.setChecked(true);
                        rb_no.setChecked(false);
                        item.setValue(rb_yes.getText().toString());
                    } else if (item.getIndex() == 1 || StringUtils.isEmpty(item.getValue())) {
                        rb_yes.setChecked(false);
                        rb_no.setChecked(true);
                        item.setValue(rb_no.getText().toString());
                    }

                    // Sets gdprField directly so it matches the saved answer even when no check
                    // event occurred.
                    if (item.getDbId().equals("gdpr_sensitive")) {
                        gdprField = item.getIndex() == 0;
                    }

                    // Keeps the row so gdpr_sensitive can show it, and stores the saved answer on
                    // the report at build time.
                    if (item.getDbId().equals("as_anonym")) {
                        ll_anonym = view;
                        report.setAs_anonym(item.getIndex() == 0 ? 1 : 0);
                        saveItems(false);
                    }

                    reportItemFieldMap.put(item, RadioGroup);

                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner
                        ) {
                    view = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_spinner, ll_container, false);

                    Spinner spinner = (Spinner) view
                            .findViewById(R.id.spinner);

                    if (item.getSpinnerType() == ReportItem.SpinnerTypeEnum.receiver) {
                        // Assigned before parsing, because parseAutomailJson returns early while
                        // this field is null.
                        spinnerReceiverMail = spinner;
                        emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
                        if (emailJson != null && emailJson.length() > 0) {
                            parseAutomailJson(emailJson);
                        }

                        String receiver = this.getIntent().getStringExtra("receiver");

                        int index;
                        // An intent receiver wins; a new report (id 0) still at index 0 uses the
                        // per-module preferred receiver, otherwise the report's saved setting id
                        // is used; -1 means not found and the selection is left alone.
                        if (receiver != null && receiver.length() > 0) {
                            report.setReceiverMailSettingId(receiver);
                            index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, report.getReceiverMailSettingId(), sph);
                        } else {

                            if (item.getIndex() == 0 && report.getId() == 0) {
                                if (report.getModule().equals("ia")) {
                                    index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList,
                                            sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA), sph);
                                } else {
                                    index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
                                }
                            } else {
                                index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, report.getReceiverMailSettingId(), sph);
                            }
                        }

                        if (index > -1) {
                            spinnerReceiverMail.setSelection(index);
                        }
                    } else {

                        // Other spinners get their labels from the editor options with a blank
                        // entry at position 0, so the item's index is the option position plus
                        // one.
                        initSpinner(HSEQField, spinner);

                        int index = item.getIndex();
                        // For t2 a locationId extra is turned into a spinner index through the
                        // stored options, and the item value is set to the id itself instead of
                        // the label.
                        if (item.getDbId().equals("t2")) {
                            String id = this.getIntent().getStringExtra("locationId");
                            if (id != null && id.length() > 0) {
                                index = HSEQReportsUtils.getIndexByDbOptionId(item.getDbId(), id, sph);
                                item.setIndex(index);
                                item.setValue(id);
                            }
                            // The saved index is applied only when it lies within the adapter, so
                            // an index from an older option list cannot go past the end.
                            if (index < spinner.getCount()) {
                                spinner.setSelection(item.getIndex());
                            }
                        } else {
                            if (item.getIndex() < spinner.getCount()) {
                                spinner.setSelection(item.getIndex());
                            }
                        }

                    }

                    if (item.getHint() != null && item.getHint().length() > 0) {
                        setHint(view, item, HSEQField);
                    }

                    reportItemFieldMap.put(item, spinner);


                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {

                    view = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_connected_spinner, ll_container, false);

                    // First level of a two- or three-level choice built from the nested option
                    // tree of the editor field.
                    final Spinner spinner1 = (Spinner) view
                            .findViewById(R.id.spinner);
                    initSpinner(HSEQField, spinner1);

                    if (item.getIndex() < spinner1.getCount()) {
                        spinner1.setSelection(item.getIndex());
                    }

                    final Spinner spinner2 = (Spinner) view
                            .findViewById(R.id.spinner2);

                    final TextView tv_title2 = (TextView) view
                            .findViewById(R.id.tv_title2);
                    // The second title comes from label2s when present, otherwise the item title
                    // is repeated.
                    if (tv_title2 != null && HSEQField != null && HSEQField.getLabel2s() != null && HSEQField.getLabels().size() > 0) {
                        tv_title2.setText(HSEQEditorUtils.getLanguageLabelByLabels(this,
                                HSEQField.getLabel2s()).getValue());
                    } else {
                        tv_title2.setText(item.getTitle());
                    }

                    // the first level selection fills the second level spinner with its children
                    spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 is the blank entry, so level two gets a single blank;
                            // otherwise it lists the children of option position - 1, so position
                            // 3 lists the third top-level option's children, again with a blank
                            // first.
                            if (position == 0) {
                                String[] npos = {""};
                                ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(
                                        EditorReportActivity.this,
                                        android.R.layout.simple_spinner_item,
                                        npos);
                                spinnerArrayAdapter2
                                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner2.setAdapter(spinnerArrayAdapter2);

                            } else {
                                ArrayList<HSEQOption> options2 = (HSEQField
                                        .getOptions()).get(position - 1)
                                        .getChildren();

                                String[] spinnerList2 = new String[options2.size() + 1];
                                spinnerList2[0] = "";

                                for (int j = 1; j < spinnerList2.length; j++) {
                                    HSEQOption HSEQOption = options2.get(j - 1);

                                    ArrayList<HSEQLabel> labels = HSEQOption.getLabels();

                                    HSEQLabel label = HSEQEditorUtils.getLanguageLabelByLabels(
                                            EditorReportActivity.this, labels);

                                    spinnerList2[j] = label.getValue();
                                }

                                ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(
                                        EditorReportActivity.this,
                                        android.R.layout.simple_spinner_item,
                                        spinnerList2);
                                spinnerArrayAdapter2
                                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner2.setAdapter(spinnerArrayAdapter2);
                            }

                            // The saved second-level index is reapplied each time level one
                            // refills level two, if it fits the new list.
                            if (item.getIndex_second() < spinner2.getCount()) {
                                spinner2.setSelection(item.getIndex_second());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });


                    final Spinner spinner3 = (Spinner) view
                            .findViewById(R.id.spinner3);

                    spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Every change is stored at once; for dropdown3 level three lists
                            // options[level one - 1].children[position - 1].children with a blank
                            // first.
                            item.setIndex_second(position);

                            if (HSEQField.getType().equals("dropdown3")) {

                                if (position == 0) {
                                    String[] npos = {""};
                                    ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(
                                            EditorReportActivity.this,
                                            android.R.layout.simple_spinner_item,
                                            npos);
                                    spinnerArrayAdapter2
                                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinner3.setAdapter(spinnerArrayAdapter2);

                                } else {
                                    ArrayList<HSEQOption> options3 = ((HSEQField
                                            .getOptions()).get(spinner1.getSelectedItemPosition() - 1).getChildren()
                                            .get(position - 1).getChildren());

                                    String[] spinnerList3 = new String[options3.size() + 1];
                                    spinnerList3[0] = "";

                                    for (int k = 1; k < spinnerList3.length; k++) {

                                        HSEQOption HSEQOption = options3.get(k - 1);

                                        ArrayList<HSEQLabel> labels = HSEQOption.getLabels();

                                        HSEQLabel label = HSEQEditorUtils.getLanguageLabelByLabels(
                                                EditorReportActivity.this, labels);

                                        spinnerList3[k] = label.getValue();
                                    }

                                    ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(
                                            EditorReportActivity.this,
                                            android.R.layout.simple_spinner_item,
                                            spinnerList3);
                                    spinnerArrayAdapter3
                                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinner3.setAdapter(spinnerArrayAdapter3);

                                }

                                // Reapplies the saved third-level index after level three is
                                // refilled, if it fits.
                                if (item.getIndex_third() < spinner3.getCount()) {
                                    spinner3.setSelection(item.getIndex_third());
                                }

                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    // Applies the saved second-level index now; the level-one listener reapplies
                    // it when it refills level two.
                    if (item.getIndex_second() > -1) {
                        spinner2.setSelection(item.getIndex_second());
                    }

                    // A third level exists only for dropdown3: it gets its own listener, its saved
                    // index, a visible container and a title from label3s.
                    if (HSEQField.getType().equals("dropdown3")) {
                        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                item.setIndex_third(position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        if (item.getIndex_third() > -1) {
                            spinner3.setSelection(item.getIndex_third());
                        }

                        View ll_spinner3 = view.findViewById(R.id.ll_spinner3);
                        ll_spinner3.setVisibility(View.VISIBLE);

                        final TextView tv_title3 = (TextView) view
                                .findViewById(R.id.tv_title3);
                        if (tv_title3 != null && HSEQField != null && HSEQField.getLabel3s() != null && HSEQField.getLabels().size() > 0) {
                            tv_title3.setText(HSEQEditorUtils.getLanguageLabelByLabels(this,
                                    HSEQField.getLabel3s()).getValue());
                        } else {
                            tv_title3.setText(item.getTitle());
                        }
                    }

                    if (item.getHint() != null && item.getHint().length() > 0) {
                        setHint(view, item, HSEQField);
                    }

                    // Only the first-level spinner is registered; saveItems reads its index, while
                    // levels two and three are kept up to date by their listeners.
                    reportItemFieldMap.put(item, spinner1);

                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext
                        ) {
                    view = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_radiobutton_largetext, ll_container, false);

                    final LinearLayout ll_largetext = (LinearLayout) view.findViewById(R.id.ll_largetext);
                    EditText editText = (EditText) view.findViewById(R.id.EditText);

                    // The nested item carries the free text and is registered with its own
                    // EditText, so saveItems can copy the text into it.
                    ReportItem reportItemLargetext = item.getRadiobutton_largetext();
                    editText.setText(reportItemLargetext.getValue());
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    reportItemFieldMap.put(reportItemLargetext, editText);

                    RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.RadioGroup);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group,
                                                     int checkedId) {
                            // Good stores index 0 and hides the text box; Poor stores index 1,
                            // shows the box and empties it.
                            switch (checkedId) {
                                case R.id.rb_yes:
                                    item.setIndex(0);
                                    ll_largetext.setVisibility(View.GONE);
                                    break;
                                case R.id.rb_no:
                                    item.setIndex(1);
                                    ll_largetext.setVisibility(View.VISIBLE);
                                    editText.setText("");
                                    break;
                            }
                        }
                    });

                    RadioButton rb_yes = (RadioButton) view.findViewById(R.id.rb_yes);
                    // Fixed button captions that replace whatever the layout defines.
                    rb_yes.setText("Good");


                    RadioButton rb_no = (RadioButton) view.findViewById(R.id.rb_no);
                    rb_no.setText("Poor");


                    // The saved index decides which button starts checked and whether the text box
                    // shows; any other index leaves the box as the layout has it.
                    if (item.getIndex() == 0) {

                        rb_yes.setChecked(true);
                        rb_no.setChecked(false);

                        ll_largetext.setVisibility(View.GONE);
                    } else if (item.getIndex() == 1) {
                        rb_yes.setChecked(false);
                        rb_no.setChecked(true);

                        ll_largetext.setVisibility(View.VISIBLE);
                    }

                    reportItemFieldMap.put(item, radioGroup);

                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox
                        ) {

                    view = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_checkbox, ll_container, false);

                    // Multi-select field; the stored value lists the selected option ids between
                    // ## markers.
                    final MultiLineChooseLayout accountTypeLinear = (MultiLineChooseLayout) view.findViewById(R.id.ftl_checkbox);

                    // Label and option id share the same position in these two lists, which is how
                    // a clicked position is mapped to an id.
                    final List<String> listStringItem = new ArrayList<String>();
                    final List<String> listStringIds = new ArrayList<String>();

                    if (HSEQField != null && HSEQField.getOptions() != null) {

                        ArrayList<HSEQOption> options = HSEQField.getOptions();

                        for (int k = 0; k < options.size(); k++) {

                            HSEQOption HSEQOption = options.get(k);

                            // list for languages
                            ArrayList<HSEQLabel> labels = HSEQOption.getLabels();
                            HSEQLabel label = HSEQEditorUtils.getLanguageLabelByLabels(this, labels);

                            listStringItem.add(label.getValue());
                            listStringIds.add(HSEQOption.getId());
                        }
                    }
                    accountTypeLinear.setList(listStringItem);


                    if (HSEQField != null && HSEQField.getOptions() != null) {

                        ArrayList<HSEQOption> options = HSEQField.getOptions();

                        String value = item.getValue();
                        boolean check = false;
                        for (int k = 0; k < options.size(); k++) {

                            HSEQOption HSEQOption = options.get(k);

                            // A selection is restored when "##id##" occurs in the value; the
                            // markers on both sides stop id 1 matching inside ##11##.
                            check = (value != null && value.indexOf("##" + HSEQOption.getId() + "##") > -1);

                            if (check) {
                                accountTypeLinear.setIndexItemSelected(k);
                            }
                        }

                    }

                    // Printable form of the choices: one line per option, prefixed with a check
                    // mark if selected or an empty box if not, lines joined by newlines, and
                    // stored as the item's checkbox strings.
                    StringBuilder stringHTML = new StringBuilder();
                    for (int j = 0; j < listStringItem.size(); j++) {
                        String string = listStringItem.get(j);
                        if (stringHTML.length() > 0) {
                            stringHTML.append("\n");
                        }
                        stringHTML.append(accountTypeLinear.getAllItemSelectedIndex().contains(j) ? "√\uFE0E  " : "□  ").append(string);
                    }
                    item.setCheckboxStrings(stringHTML.toString());

                    accountTypeLinear
                            .setOnItemClickListener(new onItemClickListener() {

                                @Override
                                public void onItemClick(int position, String str) {

                                    // Each click rebuilds the value from all selected positions;
                                    // ids 4 and 9 give ##4##9##, and an empty selection stores "".
                                    if (accountTypeLinear
                                            .getAllItemSelectedIndex() != null
                                            && accountTypeLinear
                                            .getAllItemSelectedIndex()
                                            .size() > 0) {

                                        StringBuilder stringHTML = new StringBuilder();

                                        for (int i : accountTypeLinear
                                                .getAllItemSelectedIndex()) {
                                            String optionIdWithDbFieldId = listStringIds
                                                    .get(i);

                                            stringHTML.append("##").append(optionIdWithDbFieldId);
                                        }
                                        if (stringHTML.length() > 2) {
                                            stringHTML.append("##");
                                        }

                                        item.setValue(stringHTML.toString());
                                    } else {
                                        item.setValue("");
                                    }

                                    // Rebuilds the printable lines the same way as at build time
                                    // so they match the new selection.
                                    StringBuilder stringHTML = new StringBuilder();
                                    for (int j = 0; j < listStringItem.size(); j++) {
                                        String string = listStringItem.get(j);
                                        if (stringHTML.length() > 0) {
                                            stringHTML.append("\n");
                                        }
                                        stringHTML.append(accountTypeLinear
                                                .getAllItemSelectedIndex()
                                                .contains(j) ? "√\uFE0E  " : "□  ").append(string);
                                    }
                                    item.setCheckboxStrings(stringHTML.toString());

                                }
                            });

                    reportItemFieldMap.put(item, accountTypeLinear);

                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
                    view = (LinearLayout) LayoutInflater.from(this)
                            .inflate(R.layout.view_gps, ll_container, false);

                    // Address field plus detect and clear buttons and the container that later
                    // receives the map fragment.
                    editTextAddress = (EditText) view.findViewById(R.id.editTextGPS);

                    buttonGPSDetect = (ImageButton) view.findViewById(R.id.buttonGPSDetect);
                    buttonGPSClear = (ImageButton) view.findViewById(R.id.buttonGPSClear);
                    editTextAddress = (EditText) view.findViewById(R.id.editTextGPS);
                    overlayMap = view.findViewById(R.id.overlayMap);
                    //map
                    frameLayoutMap = (FrameLayout) view.findViewById(R.id.mapContainer);

                    reportItemFieldMap.put(item, editTextAddress);
                    if (item.getValue() != null && item.getValue().length() > 0) {
                        editTextAddress.setText(item.getValue());
                    }

                    // Detect and clear work only for reports not yet sent; a sent report's address
                    // field takes no keyboard input.
                    if (report != null && !report.isSent()) {
                        buttonGPSDetect.setOnClickListener(gpsDetectListener);
                        buttonGPSClear.setOnClickListener(gpsClearListener);
                    } else {
                        editTextAddress.setInputType(InputType.TYPE_NULL);
                    }

                } else {
                    view = (LinearLayout) LayoutInflater.from(this).inflate(
                            R.layout.view_textfield, ll_container, false);
                }

                // tv_star must exist in every layout that can hold a mandatory item; tv_star2 and
                // tv_star3 are looked up with null checks because only some layouts have them.
                if (item.isMandatory()) {
                    view.findViewById(R.id.tv_star).setVisibility(
                            View.VISIBLE);
                    TextView starTextView2 = (TextView) view
                            .findViewById(R.id.tv_star2);
                    if (starTextView2 != null) {
                        starTextView2.setVisibility(
                                View.VISIBLE);
                    }
                    TextView starTextView3 = (TextView) view
                            .findViewById(R.id.tv_star3);
                    if (starTextView3 != null) {
                        starTextView3.setVisibility(
                                View.VISIBLE);
                    }
                }

                final TextView tv_title = (TextView) view
                        .findViewById(R.id.tv_title);
                // Localized editor label when available, otherwise the item's own title.
                if (tv_title != null && HSEQField != null && HSEQField.getLabels() != null && HSEQField.getLabels().size() > 0) {
                    tv_title.setText(HSEQEditorUtils.getLanguageLabelByLabels(this,
                            HSEQField.getLabels()).getValue());
                } else {
                    tv_title.setText(item.getTitle());
                }

                // The row is attached before the map fragment is added, because the fragment
                // transaction targets frameLayoutMap by id inside this row.
                ll_container.addView(view);

                if (item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
                    //add map inside container, without having to use XML
                    mapFragment = MapFragment.newInstance();
                    // Adds a framework MapFragment into the gps container; getMapAsync later calls
                    // onMapReady on this activity.
                    FragmentTransaction fragmentTransaction =
                            ((FragmentActivity) view.getContext()).getFragmentManager().beginTransaction();

                    fragmentTransaction.add(frameLayoutMap.getId(), mapFragment);
                    fragmentTransaction.commit();
                    mapFragment.getMapAsync(this);
                }
            }
        } catch (

                Exception e)

        {
            // Any exception ends building at the failing item; rows already added stay in the
            // container.
            e.printStackTrace();
        }

    }//end setFieldsUI

    /**
     * for creating/populating spinner with entries
     *
     * @param HSEQField
     * @param spinner
     */
    private void initSpinner(HSEQField HSEQField, Spinner spinner) {

        // Position 0 is a blank entry and option k sits at position k + 1; a field without options
        // leaves the spinner without an adapter.
        if (HSEQField != null && HSEQField.getOptions() != null) {

            ArrayList<HSEQOption> options = HSEQField.getOptions();

            String[] npos = new String[options.size() + 1];
            npos[0] = "";
            for (int k = 1; k < npos.length; k++) {
                HSEQOption HSEQOption = options.get(k - 1);

                ArrayList<HSEQLabel> labels = HSEQOption.getLabels();
                HSEQLabel label = HSEQEditorUtils.getLanguageLabelByLabels(this, labels);
                npos[k] = label.getValue();
            }

            ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(
                    EditorReportActivity.this,
                    android.R.layout.simple_spinner_item, npos);
            spinnerArrayAdapter1
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The t11 field also stores its position on the report, saves, copies all field values
            // and rebuilds the whole form once.
            spinner.setAdapter(spinnerArrayAdapter1);

            //trigger item click listener within generated UI
            if (HSEQField.getColumn().equals("t11")) {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {

                        // The selected position of the t11 spinner is stored in report attr1 as a
                        // string, for example position 2 becomes "2", apart from the GPS latitude
                        // that detectedLocation writes to lat.
                        report.setAttr1(position + "");
                        report.save();
                        //populate presently saved values
                        saveItems(false);

                        // A real choice rebuilds through the two-argument overload (orderId 0,
                        // quickreport) from the scrollView, ll_container and reportItemList
                        // fields; reloadUI makes the next callback, such as the rebuilt spinner's
                        // own, clear the flag instead of rebuilding again, and position 0 never
                        // rebuilds.
                        if (position >= 1 && !reloadUI) {
                            scrollView_Y = 0;
                            reloadUI = true;
                            //remove previous view instances
                            ll_container.removeAllViews();
                            // rebuild UI within the scroll container
                            setFieldsUI(scrollView, ll_container, reportItemList);
                        } else {
                            reloadUI = false;
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
            }

        }


    }

    /**
     * add listener and icon to help hint text
     *
     * @param view
     * @param item
     * @param HSEQField
     */
    private void setHint(LinearLayout view, final ReportItem item, final HSEQField HSEQField) {
        // The help button is optional in each layout; when present it opens WebActivity with the
        // hint as HTML and the field's localized label as the title, so the field needs labels.
        ImageButton bt_help = (ImageButton) view.findViewById(R.id.bt_help);

        if (bt_help != null) {
            bt_help.setVisibility(View.VISIBLE);

            bt_help.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent oIntent = new Intent(EditorReportActivity.this,
                            WebActivity.class);
                    oIntent.putExtra("html", item.getHint());

                    // set the correct title
                    String title = HSEQEditorUtils.getLanguageLabelByLabels(EditorReportActivity.this, HSEQField.getLabels()).getValue();
                    oIntent.putExtra("title", title);

                    startActivity(oIntent);
                }
            });
        }
    }

    protected void enableAllFields(Boolean enableFields) {
        // Applies the same enabled and clickable state to every registered input view;
        // unregistered rows such as labels are untouched.
        for (Map.Entry<ReportItem, View> entry : reportItemFieldMap
                .entrySet()) {
            View value = entry.getValue();

            value.setEnabled(enableFields);
            value.setClickable(enableFields);
        }
    }

    // reusable method to get the field values
    protected void saveItems(boolean showErrors) {

        // HashMap order is unspecified, so items are copied and checked in no fixed order, one
        // entry at a time.
        for (Map.Entry<ReportItem, View> entry : reportItemFieldMap
                .entrySet()) {
            ReportItem item = entry.getKey();
            View view = entry.getValue();

            // Text, large text and gps fields copy their text; for field t1 of a date type the
            // text also becomes the report date.
            if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield
                    || item.getFieldType() == ReportItem.FieldTypeEnum.largetext
                    || item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
                EditText editText = (EditText) view;
                item.setValue(editText.getText().toString());
                //store date to report.date
                if ((item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) && item.getDbId().equals("t1")) {
                    report.setDate(editText.getText().toString());
                }

            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
                // value already saved in onClick method
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
                // value already saved in onClick method
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
                // The nested text item is read through its own map entry, which setFieldsUI
                // registered with its EditText.
                ReportItem reportItemLargetext = item.getRadiobutton_largetext();
                reportItemLargetext.setValue(((EditText) reportItemFieldMap.get(reportItemLargetext)).getText().toString());
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                // The value is the label text shown, not an option id, and the index is the
                // position where 0 is the blank entry.
                Spinner spinner = (Spinner) view;
                if (spinner == null) {
                    continue;
                }

                if (spinner.getSelectedItem() != null) {
                    item.setValue(spinner.getSelectedItem().toString());
                }

                item.setIndex(spinner.getSelectedItemPosition());

                // The receiver spinner gives the report the receiver name and position; in ia,
                // field t4's index is looked up as an option id of field t2 and parsed as the
                // location, and an empty id leaves the location unchanged.
                if (item.getSpinnerType() == ReportItem.SpinnerTypeEnum.receiver
                        && spinner.getSelectedItem() != null) {
                    report.setReceiverMail(spinner.getSelectedItem().toString());
                    report.setReceiverMailIndex(spinner.getSelectedItemPosition());
                } else if ("ia".equals(report.getModule()) && item.getDbId().equals("t4")) {
                    String dbId = HSEQReportsUtils.getDbOptionIdByIndex("t2", item.getIndex(), sph);
                    if (!StringUtils.isEmpty(dbId)) {
                        report.setLocation(Integer.parseInt(dbId));
                    }
                }


            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
                Spinner spinner = (Spinner) view;
                if (spinner == null) {
                    continue;
                }

                // Only the first level is read here; second and third levels were stored by their
                // listeners.
                item.setIndex(spinner.getSelectedItemPosition());
            }

            // With showErrors, a spinner at index 0 counts as empty, a connected spinner is empty
            // if level one or two is 0, and other types are empty with a null or empty value; the
            // first empty one shows a toast and returns, skipping selectSendType and leaving
            // entries not yet visited uncopied.
            if (showErrors && item.isMandatory()
                    && item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                if (item.getIndex() == 0) {
                    Toast.makeText(
                            this,
                            getResources()
                                    .getString(
                                            R.string.empty_message),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (showErrors && item.isMandatory()
                    && item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
                if (item.getIndex() == 0 || item.getIndex_second() == 0) {
                    Toast.makeText(
                            this,
                            getResources()
                                    .getString(
                                            R.string.empty_message),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (showErrors
                    && item.isMandatory()
                    && (item.getValue() == null || item.getValue()
                    .length() == 0)) {

                Toast.makeText(
                        this,
                        getResources().getString(R.string.empty_message),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Reached only when every registered item passed the checks or checks were off.
        if (showErrors) {
            selectSendType();
        }

    }

    private void parseAutomailJson(String json) {
        // Without a receiver spinner there is nothing to fill, so the JSON is not parsed.
        if (spinnerReceiverMail == null) {
            return;
        }

        try {
            Mails topicMail = new Mails();
            topicMail.setFull_name("");

            // A new list on each call, starting with a blank-named placeholder so spinner position
            // 0 means no receiver.
            mailList = new ArrayList<Mails>();
            //add dummy value to first index of list
            mailList.add(topicMail);

            Gson gson = new Gson();
            // Malformed JSON or a non-array throws a RuntimeException caught below; the list
            // already holds only the placeholder and the spinner keeps its previous adapter.
            JsonArray array = new JsonParser().parse(json).getAsJsonArray();
            if (array.size() > 0) {

                boolean addIfGDPR = false;
                // GDPR filtering applies only when the report type is gdpr and the user answered
                // yes to gdpr_sensitive.
                if (gdprQRType && gdprField) {
                    addIfGDPR = true;
                }

                for (int i = 0; i < array.size(); i++) {
                    Mails mail = gson.fromJson(array.get(i),
                            Mails.class);

                    // In module mode the modules string holds comma-wrapped names, so ",quick,ia,"
                    // contains ",ia,"; ia reports test only the ia module, other reports test
                    // quick.
                    if (AppConfiguration.AUTO_MAIL_BY_MODULES) {

                        if (report.getModule().equals("ia")) {
                            //1. if linked to IA and qrtype != gdpr -> allow all mobiles linked to IA
                            if (!addIfGDPR) {
                                if (mail.getModules() != null && mail.getModules().contains(",ia,")) {
                                    mailList.add(mail);
                                }
                            }//2. if linked to IA and qrtype = gdpr and user marks field gdpr_sensitive = yes -> allow all mobiles linked to IA with gdpr_sensitive flag
                            else {
                                // In GDPR mode a receiver must also have gdpr_sensitive exactly
                                // "1".
                                if (mail.getGdpr_sensitive() != null && mail.getGdpr_sensitive().equals("1") && mail.getModules() != null && mail.getModules().contains(",ia,")) {
                                    mailList.add(mail);
                                }
                            }
                        } else {//quick report
                            //1. if not linked to IA and qrtype != gdpr -> allow all mails via qr
                            if (!addIfGDPR) {
                                if (mail.getModules() != null && mail.getModules().contains(",quick,")) {
                                    // The report-type filter passes a receiver with no setting id,
                                    // or one whose comma-wrapped report types contain this type,
                                    // so type 5 matches ",2,5,".
                                    if (AppConfiguration.AUTO_MAIL_BY_REPORTTYPE) {
                                        //report types dependent
                                        if (mail.getSetting_id() == null
                                                || (mail.getReport_type() != null && mail.getReport_type().indexOf("," + report.getType_id() + ",") > -1)) {
                                            mailList.add(mail);
                                        }
                                    } else {
                                        mailList.add(mail);
                                    }

                                }
                            }//3. if not linked to IA and user marks field gdpr_sensitive = yes -> allow matching mails via qr
                            else {
                                if (mail.getGdpr_sensitive() != null && mail.getGdpr_sensitive().equals("1")
                                        && mail.getModules() != null && mail.getModules().contains(",quick,")) {

                                    if (AppConfiguration.AUTO_MAIL_BY_REPORTTYPE) {
                                        //report types dependent
                                        if (mail.getSetting_id() == null
                                                || (mail.getReport_type() != null && mail.getReport_type().indexOf("," + report.getType_id() + ",") > -1)) {
                                            mailList.add(mail);
                                        }
                                    } else {
                                        mailList.add(mail);
                                    }
                                }
                            }

                        }

                    } else {
                        //1. if qrtype != gdpr -> ignore gdpr fields
                        if (!addIfGDPR) {
                            if (AppConfiguration.AUTO_MAIL_BY_REPORTTYPE) {
                                //report types dependent
                                if (mail.getSetting_id() == null
                                        || (mail.getReport_type() != null && mail.getReport_type().indexOf("," + report.getType_id() + ",") > -1)) {
                                    mailList.add(mail);
                                }
                            } else {
                                mailList.add(mail);
                            }

                        }//2. if qrtype = gdpr and user marks field gdpr_sensitive = yes -> allow gdpr flagged mobiles only
                        else {
                            if (mail.getGdpr_sensitive() != null && mail.getGdpr_sensitive().equals("1")) {
                                if (AppConfiguration.AUTO_MAIL_BY_REPORTTYPE) {
                                    //report types dependent
                                    if (mail.getSetting_id() == null
                                            || (mail.getReport_type() != null && mail.getReport_type().indexOf("," + report.getType_id() + ",") > -1)) {
                                        mailList.add(mail);
                                    }
                                } else {
                                    mailList.add(mail);
                                }
                            }
                        }
                    }

                }
            }

            // Spinner labels are the full names in list order, the placeholder giving an empty
            // first row.
            String[] spinnerList = new String[mailList.size()];
            for (int k = 0; k < spinnerList.length; k++) {
                spinnerList[k] = mailList.get(k).getFull_name();
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    EditorReportActivity.this,
                    android.R.layout.simple_spinner_item, spinnerList);
            spinnerArrayAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerReceiverMail.setAdapter(spinnerArrayAdapter);

            int index;
            // A saved report selects its stored receiver setting id; a new one uses the intent
            // receiver, else the preferred receiver for ia or for other modules.
            if (report != null && report.getId() > 0) {
                index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, report.getReceiverMailSettingId(), sph);
            } else {

                String receiver = this.getIntent().getStringExtra("receiver");


                if (receiver != null && receiver.length() > 0) {
                    report.setReceiverMailSettingId(receiver);
                    index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, report.getReceiverMailSettingId(), sph);
                } else {
                    if (report.getModule().equals("ia")) {//indicate if it is IA

                        index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA), sph);
                    } else {
                        index = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
                    }
                }
            }

            // Guards against an index from another list size; -1 or out of range leaves the
            // selection as is.
            if (index > -1 && index < mailList.size()) {
                spinnerReceiverMail.setSelection(index);
            }
        } catch (
                RuntimeException e)

        {
            e.printStackTrace();
        }
    }

    private void showDateDialog(final EditText editText,
                                final ReportItem.TextFieldTypeEnum textFieldTypeEnum) {
        // The keyboard is hidden so it does not stay over the picker dialog.
        hideKeyboard();

        Calendar newCalendar = Calendar.getInstance(Locale.getDefault());
        int curMonth = newCalendar.get(Calendar.MONTH);
        int curYear = newCalendar.get(Calendar.YEAR);
        int curDay = newCalendar.get(Calendar.DAY_OF_MONTH);
        // The time picker, if shown, starts at the time the date dialog was opened.
        final int curHour = newCalendar.get(Calendar.HOUR_OF_DAY), curMinute = newCalendar.get(Calendar.MINUTE);

        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);

                if (language != null && language.length() > 0) {
                }

                String month = Utils.months[monthOfYear];
                month = month.substring(0, month.length() - 1);

                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                Date date = newDate.getTime();
                // Text is formatted by Utils.formatDate with the fixed code no, whatever
                // USA_DATEFORMAT says.
                String formatDate = Utils.formatDate("no", date);
                editText.setText(formatDate);

                // Datetime fields then ask for a time and append it zero-padded, so hour 9 and
                // minute 5 give "09:05" after the date.
                if (textFieldTypeEnum == ReportItem.TextFieldTypeEnum.datetime) {
                    final String dateOnlyString = formatDate;

                    FixTimePickerDialog time = new FixTimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view1, int hourOfDay, int minute) {
                            String hour = Integer.toString(hourOfDay);
                            if (hour.length() == 1) {
                                hour = "0" + hour;
                            }
                            String minut = Integer.toString(minute);
                            if (minut.length() == 1) {
                                minut = "0" + minut;
                            }
                            editText.setText(dateOnlyString + " " + hour + ":" + minut);
                        }
                    }, curHour, curMinute, true);
                    time.show();
                }

            }
        };

        FixDatePickerDialog dialog = new FixDatePickerDialog(this, date, curYear, curMonth, curDay);

        dialog.show();

    }

    /**
     * Persists the form's report; the signature button calls it before building the file name from
     * the report id.
     */
    protected abstract int saveReport();

    /**
     * Empty hook a subclass may override.
     */
    protected void sentEmail() {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The overlay is shown once the map exists; saved coordinates are strings, and a value
        // that fails to parse is caught so the map just stays unmarked.
        overlayMap.setVisibility(View.VISIBLE);
        if (report.lat != null && report.lon != null) {
            try {
                double lat = Double.parseDouble(report.lat);
                double lon = Double.parseDouble(report.lon);
                LatLng latLng = new LatLng(lat, lon);
                map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(""));
                moveCameraToPosition(latLng);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * animate camera toward target marker
     *
     * @param latLng
     */
    private void moveCameraToPosition(LatLng latLng) {
        // Animates to the point at zoom level 14.
        CameraPosition target = new CameraPosition.Builder()
                .target(latLng)      // Sets the center of the map to latlon
                .zoom(14)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        map.animateCamera(CameraUpdateFactory
                .newCameraPosition(target));
    }

    /**
     * save location coordinates, address and bmp at given latlon
     *
     * @param lat
     * @param lon
     */
    private void detectedLocation(double lat, double lon) {
        // Coordinates are kept as strings on the report; map.clear removes any earlier marker
        // before the new one is added.
        report.lat = Double.toString(lat);
        report.lon = Double.toString(lon);

        LatLng latLng = new LatLng(lat, lon);
        map.clear();
        //add marker to map
        map.addMarker(new MarkerOptions()
                .position(latLng)
                .title(""));

        moveCameraToPosition(latLng);

        //reverse geocoding -> text address from latlon
        ReverseGeocodingTask reverseGeocodingTask =
                new ReverseGeocodingTask(EditorReportActivity.this, new ReverseGeocodingTask.ReverseGeocodingListener() {

                    @Override
                    public void onCompletion(String addressResult) {
                        // The progress view shown by the detect button is dismissed only here,
                        // when the address arrives, which also fills the text field and the
                        // report.
                        SVProgressHUD.dismiss(EditorReportActivity.this);
                        editTextAddress.setText(addressResult);
                        report.address = addressResult;
                    }
                });
        // Runs on the shared thread pool so the geocoding lookup does not wait behind other
        // AsyncTasks.
        reverseGeocodingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);

        //generate map bmp
        if (map != null && report.lat != null && report.lon != null) {
            android.os.Handler handler = new android.os.Handler();
            // The snapshot is taken 3000 ms after the camera move starts, then scaled and
            // centre-cropped to 800 x 800 and kept in mapSnapshot.
            handler.postDelayed(new Runnable() {
                public void run() {
                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bmp) {
                            mapSnapshot = Utils.scaleCenterCrop(bmp, 800, 800);
                        }
                    });
                }
            }, 3000);

        }
    }

    private void stopLocationUpdates() {
        try {
            // Removes the current listener if there is one; errors are printed and ignored so
            // callers such as onDestroy continue.
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener gpsDetectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // show loader
            SVProgressHUD.showInView(EditorReportActivity.this, SVProgressHUD.Style.PROGRESS, null);

            // The location manager is fetched on first use and reused on later taps.
            if (locationManager == null) {
                // Acquire a reference to the system Location Manager
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }

            Criteria criteria = new Criteria();
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            try {
                String[] locationPermission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                // Only coarse permission is checked; if it is missing, both permissions are
                // requested with code 1 and this tap ends without a location.
                if (ActivityCompat.checkSelfPermission(EditorReportActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(EditorReportActivity.this, locationPermission, 1);
                    SVProgressHUD.dismiss(EditorReportActivity.this);
                    return;
                } else {
                    //get last known location
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // The network provider's last fix is tried before GPS, and a fix at 0 latitude
                    // or 0 longitude counts as none.
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                        detectedLocation(location.getLatitude(), location.getLongitude());
                    } else {

                        // register for location updates on next position received
                        stopLocationUpdates();
                        // Any earlier listener is removed before a new one replaces it, so only
                        // one is registered; the first usable fix stops updates again.
                        locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                                    detectedLocation(location.getLatitude(), location.getLongitude());
                                    //should be request one shot only, stop updates
                                    stopLocationUpdates();
                                }

                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {

                            }

                            @Override
                            public void onProviderEnabled(String provider) {

                            }

                            @Override
                            public void onProviderDisabled(String provider) {

                            }
                        };

                        // GPS updates with no minimum time and a 1 m minimum distance; the
                        // progress view stays until geocoding completes.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, locationListener);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    };

    /**
     * handle clear gps button listener
     */
    View.OnClickListener gpsClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing removes coordinates, address, markers, snapshot and the shown text
            // together.
            report.lat = null;
            report.lon = null;
            report.address = null;

            if (map != null) {
                map.clear();
            }

            mapSnapshot = null;
            editTextAddress.setText(null);

        }
    };

    @Override
    protected void onDestroy() {
        // Stops location updates so the listener does not outlive the activity.
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes results on to the base class; this class does not act on the signature or
        // large text request codes itself.
        super.onActivityResult(requestCode, resultCode, data);
    }


}//end abstract activity
