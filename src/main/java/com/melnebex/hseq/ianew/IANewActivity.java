/*
 * Fills in one inspection or audit report from an IAEditor template: onCreate builds a new Report
 * or reopens a stored one, fills the top and bottom template field lists, and initView builds the
 * field views, buttons and checkpoint list. Answers are changed in place by the SlowAdapter row
 * controls or by CheckpointNewActivity, and saveReport writes the field lists into the Report as
 * JSON and persists every Checkpoint under the report's id. A send runs LoadThread or
 * LoadOfflineThread on a worker thread, which saves, uploads (sendData) and builds the PDF
 * (generaterPDF). The outcome comes back to mHandler on the main thread, which then opens the mail
 * chooser or closes the screen. report, iaEditor, checkpointList and the two item lists are shared
 * state read and changed by all of these steps.
 */
package com.melnebex.hseq.ianew;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.joanzapata.iconify.widget.IconTextView;
import com.lai.library.ButtonStyle;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.EditorReportActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IACheckpointType;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.ia.IAHelpDialog;
import com.melnebex.hseq.ia.WebActivity;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

public class IANewActivity extends EditorReportActivity {
    /**
     * Request code for CheckpointNewActivity; onActivityResult tests it before the field-based
     * request code ranges, so this case is handled first.
     */
    public static final int CHECKPOINTS = 3;

    /**
     * Every PDF font below copies its family from this Times-Roman base and changes only size or
     * style; fontBlue gets its colour later, in generaterPDF.
     */
    private static final Font baseFont = FontFactory.getFont("Times-Roman", 12, Font.NORMAL);
    static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font fontBlue = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font fontRed = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
    static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());
    private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
    static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
    static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
    static final Font boldFont15 = new Font(baseBoldFont.getFamily(), 15, baseBoldFont.getStyle());
    static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    static final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    /**
     * Padding in PDF points used by almost every table cell; photo cells also subtract it from
     * their side padding.
     */
    private static int CELL_PADDING_WIDTH = 9;

    private ScrollView mainSection;

    private TextView titleTV;
    private SlowAdapter slowAdapter;
    /**
     * True while the top field section is shown; the push button flips it after hiding or showing
     * mainSection.
     */
    private boolean isOpen = true;
    private ListView listView;

    private IAEditor iaEditor;
    private IACheckpointType checkpointType;
    /**
     * Created in sendReportToHseqreports or loadOfflineProgress before a worker thread starts;
     * mHandler and sendData both use it, so it must exist before a thread posts back.
     */
    private AlertDialog mProgressDialog;

    /**
     * Answers in display order. SlowAdapter rows and saveReport replace entries by position, and
     * the list object itself is replaced when rows are loaded from the database or returned from
     * CheckpointNewActivity, so a new adapter is made each time that happens.
     */
    private List<Checkpoint> checkpointList = new ArrayList<Checkpoint>();

    private Button pushButton, saveButton, sendButton, clearButton;
    private ImageButton helpButton;

    /**
     * Set when an answer changes or answers are cleared; the back button and back key save only
     * when this is true and the report can still be edited.
     */
    private boolean needSave = false;
    private TextView tv_overall_score;

    /**
     * Template fields above the checkpoints; saveReport stores them as a JSON array in the
     * report's json column, and onCreate reads them back from there.
     */
    private List<ReportItem> topItemList = new ArrayList<ReportItem>();
    private LinearLayout ll_top_content;
    /**
     * Template fields below the checkpoints, kept as a JSON array in the report's projectName
     * column. generaterPDF reads its first entry as the comment box, so the list needs at least
     * one item when a PDF is made.
     */
    private List<ReportItem> bottomItemList = new ArrayList<ReportItem>();
    private LinearLayout ll_bottom_content;

    private ScrollView sv_bottom;


    /**
     * Runs on the main thread and receives the result of LoadThread or LoadOfflineThread. what 1
     * means the online send finished, what 2 means the report was only stored locally (upload
     * state 2), and what 0 (any exception) closes the progress dialog, says that the send failed
     * and leaves the report as it was.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Dismissed before the what test so the dialog closes on every outcome, failure
            // included.
            mProgressDialog.dismiss();
            if (msg.what == 1) {
                // The upload state is stored before sendMailOrBackToHome so a reopened report is
                // seen as sent, and saveReport also keeps the editor snapshot because upload is
                // now above 0.
                report.setUpload(1);
                saveReport();
                sendMailOrBackToHome();
            } else if (msg.what == 2) {
                report.setUpload(2);
                saveReport();
                setSendType(SEND_TYPE_WEB);
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    sendEmail();
                } else {
                    finish();
                }
            } else if (msg.what == 0) {
                Toast.makeText(IANewActivity.this, R.string.failToDatabase, Toast.LENGTH_LONG).show();
            }
        }
    };
    private LinearLayout ll_overall_score;
    /**
     * Page number drawn by Watermark.onEndPage; generaterPDF resets it to 1 before opening each
     * document, otherwise numbering would go on from the previous PDF.
     */
    private int pageNumberForPDF = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ai_new_activity);
        setTopColor();
        findViewById(R.id.rl_version_top).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
        // A report in the "ia" extra means a stored report is reopened; marking it non-transient
        // makes later saves write to its stored row instead of adding a new one, as the copy flow
        // in initView does on purpose.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("ia") != null) {
            report = (Report) getIntent().getExtras().get("ia");
            report.setTransient(false);
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().get("iaEditor") != null) {
            // A report already sent or stored offline (upload above 0) uses the editor snapshot
            // saved in editorJson, so its checkpoints match what was filled in; otherwise the
            // template from the intent is used.
            if(report != null && report.getUpload() > 0 && !StringUtils.isEmpty(report.getEditorJson())){
                iaEditor = JSON.parseObject(report.getEditorJson(), IAEditor.class);
            }else {
                iaEditor = (IAEditor) getIntent().getExtras().get("iaEditor");
            }
        }
        // iaEditor must have been set above; without an "iaEditor" extra this line fails with a
        // null reference.
        checkpointType = iaEditor.getCheckpointType();

        // No report in the extras: a new in-progress report is made whose type, description,
        // database id and help text (locationStr) come from the editor labels in the current
        // language.
        if (report == null) {
            report = new Report();
            report.setModule("ia");
            report.setInProgress();
            report.setDepartment(checkpointType.getValue());
            if (report.getId() != -1) clearReport();
            report.setType(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getValue());
            report.setDesc(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getCategoryLabels()).getValue());
            report.setDbid(iaEditor.getId());
            report.setLocationStr(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getComment());

            //for template defined fields
            topItemList = DynamicIA.getTopReportItemsByTypeId(this, null);
            // Both lists come from DynamicIA with a null type id; a new report has no stored JSON
            // to read them from.
            bottomItemList = DynamicIA.getBottomReportItemsByTypeId(this, null);

            // With a version number, a banner with the version HTML appears unless "never again"
            // was chosen for that exact version; the preference key ends with _<version>, so each
            // new version shows the banner again. The help dialog appears only after the banner is
            // closed by either button, or at once when no banner is shown.
            if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
                if (!sph.getBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), false)) {
                    final RelativeLayout rl_version = findViewById(R.id.rl_version);
                    rl_version.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_version_title)).setText(report.getType()!=null?report.getType():"");
                    WebView web = (WebView) findViewById(R.id.wv_version);
                    try {
                        web.getSettings().setDefaultTextEncodingName("utf-8");
                        web.loadDataWithBaseURL(null, getVersionCommentHTML(), "text/html; charset=utf-8", "utf-8", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Button ok = findViewById(R.id.buttonOk);
                    ok.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rl_version.setVisibility(View.GONE);
                            IAHelpDialog.showIfNeeded(IANewActivity.this,
                                    checkpointType);
                        }
                    });
                    Button okNever = findViewById(R.id.buttonNeverAgain);
                    okNever.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rl_version.setVisibility(View.GONE);
                            // The flag is stored per version number; apply() writes it in the
                            // background.
                            sph.putBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), true);
                            sph.apply();
                            IAHelpDialog.showIfNeeded(IANewActivity.this,
                                    checkpointType);
                        }
                    });
                } else {
                    IAHelpDialog.showIfNeeded(this, checkpointType);
                }
            } else {
                IAHelpDialog.showIfNeeded(this, checkpointType);
            }

        } else {
            //open old report
            if(!StringUtils.isEmpty(report.getJson())){
                // Reopened report: both item lists are rebuilt from the JSON arrays saveReport
                // wrote, and a value that is not an array leaves its list empty. The bottom list
                // is parsed only when the top JSON is non-empty.
                Gson gson=new Gson();
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(report.getJson());
                if(jsonElement.isJsonArray()){
                    JsonArray array = jsonElement.getAsJsonArray();
                    for(int i=0;i<array.size();i++)
                    {
                        ReportItem item= gson.fromJson(array.get(i), ReportItem.class);
                        topItemList.add(item);
                    }
                }
                // projectName holds the bottom item JSON here, not a project name; see saveReport.
                JsonElement jsonBottomElement = parser.parse(report.getProjectName());
                if(jsonBottomElement.isJsonArray()){
                    JsonArray array = jsonBottomElement.getAsJsonArray();
                    for(int i=0;i<array.size();i++)
                    {
                        ReportItem item= gson.fromJson(array.get(i), ReportItem.class);
                        bottomItemList.add(item);
                    }
                }

            }
        }

        // initView runs after iaEditor and the item lists are set because it builds the field
        // views and the checkpoint list from them.
        initView();
        hideKeyboard();
    }


    /**
     * Copies field view values into the item lists, serializes them into the report, saves the
     * report and then every checkpoint, and returns the report id. It runs on the main thread and
     * also from LoadThread and LoadOfflineThread.
     */
    @Override
    protected int saveReport() {
        int id;
        //update each  field
        saveItems(false);
        // After saveItems(false), the items bound to views in reportItemFieldMap hold the current
        // input. Each value and index is copied onto the item with the same dbId in either list,
        // so the lists passed to Gson carry the latest input; a dbId present in both lists updates
        // both.
        for (Map.Entry<ReportItem, View> entry: reportItemFieldMap.entrySet()){
            ReportItem item=entry.getKey();
            for(int i=0;i<topItemList.size();i++){
                ReportItem r=topItemList.get(i);
                if(item.getDbId().equals(r.getDbId())){
                    r.setValue(item.getValue());
                    r.setIndex(item.getIndex());
                }
            }
            for(int i=0;i<bottomItemList.size();i++){
                ReportItem r=bottomItemList.get(i);
                if(item.getDbId().equals(r.getDbId())){
                    r.setValue(item.getValue());
                    r.setIndex(item.getIndex());
                }
            }
        }

        // Gson writes each list as a JSON array, the shape onCreate's parser expects when the
        // report is reopened.
        Gson gson=new Gson();
        String json =gson.toJson(topItemList);
        report.setJson(json);
        String projectJson =gson.toJson(bottomItemList);
        report.setProjectName(projectJson);
        report.setModule("ia");

        // Only a sent or offline-stored report keeps a copy of its editor, which onCreate prefers
        // on reopening. Circular reference detection is off so fastjson writes repeated objects in
        // full rather than as $ref links.
        if(report.getUpload()>0){
            String beanJson = JSON.toJSONString(iaEditor, SerializerFeature.DisableCircularReferenceDetect);
            report.setEditorJson(beanJson);
        }

        // With automatic mail on, the spinner position is always stored, but the matching Mails
        // entry's setting id and address only when that position lies inside mailList and is not
        // -1.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            report.setReceiverMailIndex(spinnerReceiverMail.getSelectedItemPosition());
            if (mailList.size() > spinnerReceiverMail.getSelectedItemPosition() && report.getReceiverMailIndex() > -1) {
                Mails mailEntity = mailList.get(spinnerReceiverMail.getSelectedItemPosition());
                report.setReceiverMailSettingId(mailEntity.getSetting_id());
                report.setReceiverMailAddress(mailEntity.getEmail());
            }
        }

        // The report is saved before the checkpoints so report.getId() is set and each checkpoint
        // can be linked to it.
        report.save();
        id = report.getId();
        //update out list
        boolean isFinished = true;
        // Walks the list from the end; each checkpoint's sort becomes its 0-based index and its
        // ai_id the report id, and rows that already have an id are marked stored so save updates
        // them.
        for (int i = checkpointList.size() - 1; i >= 0; i--) {
            Checkpoint checkpoint = checkpointList.get(i);
            if (checkpoint.getCheckpoint() == 0 && isFinished && checkpoint.isCheckpointType())
                isFinished = false;
            checkpoint.setSort(i);
            checkpoint.setAi_id(report.getId());
            if (checkpoint.getId() > 0) {
                checkpoint.setTransient(false);
            } else {
                System.out.print("");
            }
            checkpoint.save();

            checkpointList.remove(i);
            checkpointList.add(i, checkpoint);
        }
        // Saved a second time, now as an already stored row, after all its checkpoints.
        report.setTransient(false);
        report.save();

        return id;
    }

    /**
     * Builds the version banner HTML: version date and number in bold, then the help text from
     * report.getLocationStr(), then the editor's what-new text, with an empty string when that
     * text is null.
     */
    private String getVersionCommentHTML() {
        StringBuffer sbHTML = new StringBuffer();
        String HTML;
        String comment = null;
        //Version number
        if(iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
            sbHTML.append("<b>"+getResources().getString(R.string.ia_version_date)+"</b>: " + (iaEditor.getRevision_date()!=null?iaEditor.getRevision_date():"") + "<br>");
            sbHTML.append("<b>"+getResources().getString(R.string.ia_version_number)+"</b>: " + (iaEditor.getVersion_number()!=null?iaEditor.getVersion_number():"") + "<br><br>");
        }
        comment = report.getLocationStr();

        sbHTML.append(comment);
        //Version comment
        if(iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
            sbHTML.append("<br><br>");
            String whatNew = HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getWhat_new();

            if (whatNew == null) whatNew = "";
            sbHTML.append("<b>" + getResources().getString(R.string.ia_version_desc) + "</b>: " + whatNew + "<br>");
        }

        HTML = String.format(
                "%s", sbHTML);
        return HTML;
    }

    /**
     * Builds the whole screen from report, iaEditor and the item lists. It is run again after a
     * copy is made, so buttons and fields switch to the editable copy.
     */
    private void initView() {
        mainSection = (ScrollView) findViewById(R.id.scroll);
        sv_bottom = (ScrollView) findViewById(R.id.sv_bottom);
        View backButton = findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving saves first only for an editable report with unsaved answer changes.
                if(report.canEdit() && needSave) {
                    saveReport();
                }
                finish();
            }
        });

        titleTV = (TextView) findViewById(R.id.TextViewTitle);
        titleTV.setText(report.getType()!=null?report.getType():"");
        pushButton = (Button) findViewById(R.id.buttonPush);
        pushButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Collapsing hides mainSection and moves the button below the top bar; expanding
                // shows it again and centres the button vertically.
                if (isOpen) {
                    pushButton.setBackgroundResource(R.drawable.push_down);
                    mainSection.setVisibility(View.GONE);
                    params.addRule(RelativeLayout.BELOW, R.id.Top);
                    pushButton.setLayoutParams(params);
                } else {
                    pushButton.setBackgroundResource(R.drawable.push_up);
                    mainSection.setVisibility(View.VISIBLE);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    pushButton.setLayoutParams(params);
                }
                isOpen = !isOpen;
            }
        });

        saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReport();

                Toast.makeText(IANewActivity.this, R.string.SaveSuccess, Toast.LENGTH_LONG).show();
            }
        });
        clearButton = (Button) findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset all checkpoint answers
                AlertDialog.Builder menuDlg = new AlertDialog.Builder(
                        IANewActivity.this);
                // The Yes label sits on the negative button here, so clearing runs from the
                // negative button and the positive No button does nothing.
                menuDlg.setTitle(no.melnebex.mellorautils.R.string.clear_warning_message).setNegativeButton(R.string.Yes,

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface menuDlg, int id) {

                                // Each answer goes back to 0 and its cause, comment and photo
                                // paths are dropped; then the adapter is rebuilt and the list
                                // height remeasured. Nothing reaches the database until the next
                                // save, which needSave triggers on leaving.
                                for (int i = 0; i < checkpointList.size(); i++) {
                                    Checkpoint checkpoint = checkpointList.get(i);
                                    checkpoint.setCheckpoint(0);
                                    checkpoint.setDesc(null);
                                    checkpoint.setComment(null);
                                    checkpoint.setImagePath(null);
                                    checkpointList.remove(i);
                                    checkpointList.add(i, checkpoint);
                                }
                                slowAdapter = new SlowAdapter(checkpointList);
                                listView.setAdapter(slowAdapter);
                                setListSize();
                                needSave = true;
                                updateOverallScore();
                            }
                        })
                        .setPositiveButton(no.melnebex.mellorautils.R.string.No,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface menuDlg,
                                                        int id) {
                                    }
                                });
                menuDlg.show();
            }
        });

        helpButton = (ImageButton) findViewById(R.id.buttonHelp);
        // Help is made visible only when the report has help text; tapping it shows that HTML in
        // WebActivity.
        if (report.getLocationStr() != null && report.getLocationStr().length() > 0) {
            helpButton.setVisibility(View.VISIBLE);
        }
        helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IANewActivity.this,
                        WebActivity.class);
                intent.putExtra("html", report.getLocationStr());
                IANewActivity.this.startActivity(intent);
            }
        });

        ll_top_content = findViewById(R.id.ll_top_content);
        ll_bottom_content = findViewById(R.id.ll_bottom_content);

        // Template fields keyed by dbId; getEmailBody and generaterPDF look labels up here and
        // fall back to the item's own title when a dbId is missing.
        editorMap = HSEQEditorUtils.getIAEditorFieldsMap(sph, null);

        ll_top_content.removeAllViews();
        ll_bottom_content.removeAllViews();
        // The index 0 or 1 marks the top or bottom section; each section has its own ScrollView,
        // which onActivityResult scrolls back after a large-text edit.
        setFieldsUI(mainSection, ll_top_content, topItemList, 0,"ia");
        setFieldsUI(sv_bottom, ll_bottom_content, bottomItemList, 1,"ia");

        hideKeyboard();

        sendButton = (Button) findViewById(R.id.buttonSend);

        // A report that can no longer be edited turns Send into Copy and hides Clear and Save;
        // enableAllFields follows the same flag.
        if (!report.canEdit()) {
            sendButton.setText(R.string.copy);
            clearButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        } else {
            sendButton.setText(R.string.send);
            clearButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        }

        enableAllFields(report.canEdit());

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Copy: after a 500 ms delay, id 0, upload 0 and transient true make save insert a
                // new, unsent report. Each checkpoint is then pointed at the new id and saved as
                // new too, and initView rebuilds the screen for the editable copy.
                if (!report.canEdit()) {
                    AlertDialog dialog = CommonUtil.loadProgressDialog(IANewActivity.this,
                            getResources().getString(R.string.copy) + "...");
                    dialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // save the report as a new, unsent copy
                            report.setId(0);
                            report.setUpload(0);
                            report.setTransient(true);
                            report.save();
                            // copy the checkpoints to the new report
                            if (checkpointList != null) {
                                for (int i = 0; i < checkpointList.size(); i++) {
                                    Checkpoint checkpoint = checkpointList.get(i);
                                    checkpoint.setAi_id(report.getId());
                                    if (!StringUtils.isEmpty(checkpoint.getImagePath())) {
                                        checkpoint.setImagePath(checkpoint.getImagePath().replaceAll("$$$", ""));
                                    }
                                    checkpoint.setTransient(true);
                                    checkpoint.save();
                                }
                            }
                            initView();
                            dialog.dismiss();

                        }
                    }, 500);
                } else {
                    // Every checkpoint must pass isV2Finished before a send; the flag tells it
                    // whether the report uses number scoring. The first unfinished one stops the
                    // send with a toast.
                    for (Checkpoint checkpoint : checkpointList) {
                        if (!checkpoint.isV2Finished(checkpointType != null && (checkpointType.getValue().equals("number") || checkpointType.getValue().equals("number_parent")))) {
                            Toast.makeText(IANewActivity.this, getResources().getString(R.string.empty_ai_message), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    saveItems(true);
                }
            }

        });
        listView = (ListView) findViewById(R.id.ListView);

        updateCheckpointList();

        //set overall score
        if(iaEditor.getNeed_overall_score() != null && iaEditor.getNeed_overall_score().equals("Yes")
                && (checkpointType.getValue().equals("number") || checkpointType.getValue().equals("number_parent"))) {
            // The overall score row appears only when the editor asks for it and the answers are
            // numbers.
            ll_overall_score = findViewById(R.id.ll_overall_score);
            ll_overall_score.setVisibility(View.VISIBLE);
            updateOverallScore();
        }

        // retry an upload whose pictures failed
        if (report.getUpload() == 1 && (report.getAttr2() != null && report.getAttr2().equals("failed"))) {
            // A report sent before (upload 1) whose photo upload was marked failed is sent again
            // on opening; sendData then skips the report POST and retries the photos.
            sendReportToHseqreports();
        }


    }

    /**
     * Score = sum of positive answers / (largest configured value × number of checkpoint-type
     * rows) × 100. With value2 "0,1,2,3" and four rows answered 3, 2, -1 and 0: counts 5, sum 12,
     * 41.67 formats as "41.7" and shows as "41,7%". Unanswered (-1) and 0 answers add nothing but
     * still count in the sum. Every entry of value2 must parse as a number.
     */
    private void updateOverallScore(){
        tv_overall_score = findViewById(R.id.tv_overall_score);
        if(iaEditor.getNeed_overall_score() != null && iaEditor.getNeed_overall_score().equals("Yes")
                && (checkpointType.getValue().equals("number") || checkpointType.getValue().equals("number_parent"))) {
            String value2 = checkpointType.getValue2();
            String[] value2s = value2.split(",");
            float counts = 0;
            //get the max
            float maxValue = 0;
            for (int i = 0; i < value2s.length; i++) {
                Float f = Float.parseFloat(value2s[i]);
                if (f > maxValue) {
                    maxValue = f;
                }
            }

            float sum = 0;
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint checkpoint = checkpointList.get(i);
                if (checkpoint.isCheckpointType()) {
                    sum = sum + maxValue;
                    if (checkpoint.getCheckpoint() > 0) {
                        counts += checkpoint.getCheckpoint();
                    }
                }
            }
            // "#.0" keeps one decimal without a leading zero, so a zero score formats as ".0" and
            // is turned into "0". The shown text swaps dots for commas, while setOverall_score
            // keeps the formatted value.
            DecimalFormat df = new DecimalFormat("#.0");
            String score = df.format(counts / sum * 100);
            if (score.equals(".0")) {
                score = "0";
            }
            tv_overall_score.setText(getResources().getString(R.string.Overall_score) + " : " + score.replaceAll("\\.", ",") + "%");
            report.setOverall_score(score);
        }
    }

    @Override
    public void onResume() {
        super.onResume();



    }

    /**
     * A report with id 0 gets fresh checkpoints from the editor in editor order, with sort
     * starting at 1; for number types each starts at -1 for unanswered, which updateNumberUI shows
     * grey. A stored report loads its rows by sort and takes titles and kinds from the editor
     * checkpoint at the same position, so stored order must match the editor's.
     */
    private void updateCheckpointList() {
        checkpointList.clear();
        if (report.getId() == 0) {
            int i = 0;
            while (i<iaEditor.getCheckpoints().size()) {
                IACheckpoint cp = iaEditor.getCheckpoints().get(i);
                Checkpoint checkpoint = new Checkpoint();
                checkpoint.setAi_id(report.getId());
                checkpoint.setKind(cp.getKind());
                checkpoint.setAttr1(cp.getIs_mandatory());
                checkpoint.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, cp.getTexts()).getValue());
                checkpoint.setDbId(cp.getId());
                checkpoint.setTooltip(HSEQEditorUtils.getLanguageLabelByLabels(this, cp.getTexts()).getTooltip());
                checkpoint.setSort(i + 1);
                if(checkpointType.getValue().equals("number") || checkpointType.getValue().equals("number_parent")){
                    checkpoint.setCheckpoint(-1);
                }
                checkpointList.add(checkpoint);
                i++;
            }

        } else {
            checkpointList = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(report.getId());

            //update checkpoint desc by id
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint checkpoint = checkpointList.get(i);
                if ((iaEditor.getCheckpoints().size() > i)) {
                    IACheckpoint cp = iaEditor.getCheckpoints().get(i);
                    checkpoint.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, cp.getTexts()).getValue());
                    checkpoint.setKind(cp.getKind());
                }
                checkpoint.setTransient(false);

                checkpointList.remove(i);
                // A row without a positive id is taken out of the list.
                if (checkpoint != null && checkpoint.getId() > 0) {
                    checkpointList.add(i, checkpoint);
                }
            }
            report.setTransient(false);
        }

        // A new adapter is needed because checkpointList may now be a different list object.
        slowAdapter = new SlowAdapter(checkpointList);
        listView.setAdapter(slowAdapter);
        setListSize();
        updateOverallScore();
    }

    /**
     * Makes the ListView as tall as all its rows together: each row is built by the adapter,
     * measured unconstrained and summed, then dividers between rows are added. Three rows of 120
     * px with a 2 px divider give 360 + 4 = 364 px.
     */
    private void setListSize() {
        int totalHeight = 0;
        for (int i = 0; i < checkpointList.size(); i++) {
            View listItem = slowAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (checkpointList.size() - 1));
        listView.setLayoutParams(params);
    }
    /**
     * Runs on LoadThread. A report not yet uploaded (upload 0 or less) is posted as JSON to the
     * iaAdd endpoint; on success the server id goes to attr1 and upload becomes 1, otherwise the
     * response text is thrown. Then each checkpoint photo is uploaded under that server id. Photo
     * failures only set attr2 to "failed" without throwing, so the send still counts as done and
     * initView retries later.
     */
    private void sendData() throws Exception {
        try {
            if(report.getUpload() <= 0) {
                List<ReportItem> items = new ArrayList<>();
                items.addAll(topItemList);
                items.addAll(bottomItemList);
                // "Completed" is sent for every non-empty checkpoint type other than thumb; thumb,
                // or no type at all, sends null.
                String json = HSEQReportsUtils.getIANewJson(report, checkpointList, this, items, checkpointType!= null && !StringUtils.isEmpty(checkpointType.getValue()) && !checkpointType.getValue().equals("thumb")?"Completed":null);
                String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/iaAdd";
                HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();

                String result = helper.getPostData(url, json);
                Log.d("submit", result);
                Gson gson = new Gson();
                CheckReturn cr = gson.fromJson(result, CheckReturn.class);

                if (cr.isSuccess()) {
                    report.setAttr1(cr.getId());
                    report.setUpload(1);
                    report.save();
                } else {
                    throw new Exception(result);
                }
            }
            // Form parameters sent with every photo: user, sub-user, the server report id and the
            // report and sub-report kind.
            String subuid = new SharedPreferencesHelper(IANewActivity.this).getValue(SharedPreferencesHelper.USER_SUBUID);
            String uid = AppConfiguration.getUserId(IANewActivity.this);
            // Counted as successful until a photo upload fails.
            report.setAttr2("success");
            try {
                List<String[]> lists = new ArrayList<>();
                lists.add(new String[]{"uid", uid});
                lists.add(new String[]{"subuid", subuid});
                lists.add(new String[]{"id", report.getAttr1() + ""});
                lists.add(new String[]{"report", "ia"});
                lists.add(new String[]{"sub_report", "checkpoint"});

                for (int i = 0; i < checkpointList.size(); i++) {
                    final Checkpoint checkpoint= checkpointList.get(i);

                    if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
                        String after = checkpoint.getImagePath().replaceAll("$$$", "");
                        // Photo paths are joined with ###; a path containing the $$$ marker is
                        // skipped.
                        String[] arrays = after.split("###");
                        for (int j = 0; j < arrays.length; j++) {
                            String path = arrays[j];
                            final int displayIndex=j ;
                            if (path != null && path.indexOf("$$$") == -1) {
                                // The progress title is changed through the main looper because
                                // this code runs on a worker thread; it shows the photo number and
                                // the checkpoint title.
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDialog.setTitle("\ud83c\udf01 "+(displayIndex+1)+">>"+checkpoint.getTitle());
                                    }
                                });
                                // ia_{report_id}_checkpoint_{checkpoint_id}.jpg
                                String fileName = "ia_" + report.getAttr1() + "_checkpoint_" + checkpoint.getDbId() + ".jpg";
                                // The first photo keeps the plain name and later ones get _2, _3
                                // and so on: server id 55, checkpoint dbId 7 and the third photo
                                // (j = 2) give ia_55_checkpoint_7_3.jpg.
                                if (j > 0) {
                                    fileName = fileName.replace(".jpg", "_" + (j + 1) + ".jpg");
                                }
                                File file = new File(path);
                                byte[] b = CommonUtil.inputStream2Byte(new FileInputStream(file));
                                HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
                                String result = helper.uploadFile(b, fileName, lists, "filename");
                                Gson gson = new Gson();
                                CheckReturn cr = gson.fromJson(result.trim(), CheckReturn.class);
                                // Only a ret of "ok" counts as success; any other reply marks the
                                // report failed, and a reply Gson cannot parse ends in the catch
                                // below, which does the same.
                                if (cr != null && cr.getRet() != null && cr.getRet().equals("ok")) {
                                    //update the finished photo
                                    checkpoint.getImagePath().replaceAll(path, Matcher.quoteReplacement(path + "$$$"));
                                    checkpoint.save();
                                } else {
                                    report.setAttr2("failed");
                                    report.save();
                                }
                            }
                        }
                    }
                }
            }catch (Exception ex){
                Log.d("upload picture", ex.getMessage());
                report.setAttr2("failed");
                report.save();
            }

        } catch (Exception ex) {
            // Errors from the report POST are rethrown wrapped; LoadThread turns them into message
            // 0.
            throw new Exception(ex);
        }
    }

    /**
     * Starts a send. Connectivity is checked only before the first upload: offline with SYNC and
     * SEND_TO_DB offers to keep the report for later, offline with SEND_TO_DB alone shows an error
     * and stops. In every other case, retries of an uploaded report included, a non-cancelable
     * progress dialog is shown and LoadThread does the work.
     */
    @Override
    public void sendReportToHseqreports() {

        if(report.getUpload() <1) {
            if (!CommonUtil.isConnecting(IANewActivity.this) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
                offline();
                return;
            } else if (!CommonUtil.isConnecting(IANewActivity.this) && AppConfiguration.SEND_TO_DB) {
                AlertDialog.Builder builder = new AlertDialog.Builder(IANewActivity.this);
                builder.setTitle(R.string.failToDatabase).setMessage(R.string.noInternet)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        }).show();

                return;
            }
        }

        mProgressDialog = CommonUtil.loadProgressDialog(IANewActivity.this,
                getResources().getString(AppConfiguration.SEND_TO_DB ? no.melnebex.mellorautils.R.string.sentingToDatabase : R.string.send));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        new Thread(new LoadThread()).start();
    }

    /**
     * Confirming runs LoadOfflineThread, which saves without contacting the server and ends with
     * message 2; Cancel leaves the report unchanged.
     */
    private void offline() {
        AlertDialog.Builder menuDlg = new AlertDialog.Builder(IANewActivity.this);
        menuDlg.setTitle(no.melnebex.mellorautils.R.string.offline_upload_title)
                .setMessage(getResources().getString(no.melnebex.mellorautils.R.string.offline_upload_message))
                .setNegativeButton(getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface menuDlg, int id) {
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface menuDlg,
                                                int id) {
                                loadOfflineProgress();
                            }


                        });
        menuDlg.show();
    }

    private void loadOfflineProgress() {
        // Progress dialog with an empty title, shown while LoadOfflineThread saves and builds the
        // PDF.
        mProgressDialog = CommonUtil.loadProgressDialog(this, "");
        mProgressDialog.show();
        new Thread(new LoadOfflineThread()).start();
    }

    /**
     * Opens a chooser for an e-mail with the PDF from getFileName() attached, so generaterPDF must
     * have written that file first; both worker threads do so for the mail send types. Recipients
     * come from SETTING5, split on ";" when it holds several addresses. The activity finishes
     * right after the chooser starts.
     */
    private void sendEmail() {
        final String action = "android.intent.action.SEND_MULTIPLE";
        Intent emailIntent = new Intent(action);
        emailIntent.setType("text/plain");

        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.subject_custom).replace("\u00abAPP NAME\u00bb", AppConfiguration.APP_NAME));
        String receiveMail = sph.getValue(SharedPreferencesHelper.SETTING5);
        if (receiveMail != null && receiveMail.length() > 0) {
            if(receiveMail.indexOf(";") > -1){
                emailIntent.putExtra(Intent.EXTRA_EMAIL, receiveMail.split(";"));
            }else{
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiveMail});
            }
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

        String fileName = getFileName();
        File file = new File(fileName);
        ArrayList<Uri> uris = new ArrayList<Uri>();

        uris.add(FileUtils.getUriForFile(IANewActivity.this, file));
        if (uris.size() > 0)
            emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(emailIntent, "Email:"));
        finish();
    }

    private void sendMailOrBackToHome() {

        // A web-only send returns home with a success message; every other send type goes on to
        // the e-mail.
        if (getSendType() == SEND_TYPE_WEB) {
            backAndShowMessage(getResources().getString(R.string.successToDatabase));
        } else {
            sendEmail();

        }
    }

    /**
     * Plain-text body: header, title line with the report date, one "label : value" line per top
     * item, then the footer with the app name filled in. Spinner values are read from the live
     * Spinner views in reportItemFieldMap, so the field views must still exist. A connected
     * spinner also adds its second level and, when the field has third labels, its third; such an
     * item needs a template field in editorMap.
     */
    private String getEmailBody() {
        StringBuffer xmltext = new StringBuffer();
        xmltext.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xmltext.append("<HSEQ>\n");
        StringBuffer content = new StringBuffer();

        content.append(getResources().getString(R.string.mailHead));
        content.append("\n");
        content.append("\n");
        content.append(getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + " - " + titleTV.getText().toString() + " - " + report.getDate());
        content.append("\n");

        for(int i=0;i<topItemList.size();i++){
            ReportItem item = topItemList.get(i);

            // An item without a template field (the e-mail receiver) shows its own title.
            HSEQField field = editorMap.get(item.getDbId());
            content.append(field == null ? item.getTitle() : HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue());
            content.append(" : ");
            if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext || item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
                content.append(item.getValue() == null ? "" : item.getValue());
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
                content.append(item.getCheckboxStrings());
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                Spinner sp =(Spinner) reportItemFieldMap.get(item);
                content.append(sp.getSelectedItem() == null ? "" : sp.getSelectedItem().toString());
                content.append("\n");
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner){
                Spinner sp = (Spinner) reportItemFieldMap.get(item);
                content.append(sp.getSelectedItem() == null ? "" : sp.getSelectedItem().toString());
                content.append("\n");
                content.append(HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel2s()).getValue());
                content.append(" : ");
                String secondValue =item.getSecondValue(field,this);
                content.append(secondValue);
                content.append("\n");
                if (field.getLabel3s() != null && field.getLabel3s().size() > 0) {
                    content.append(HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel3s()).getValue());
                    content.append(" : ");
                    String thirdValue = item.getThirdValue(field,this);
                    content.append(thirdValue);
                    content.append("\n");
                }
            }
            content.append("\n");
        }

        content.append("\n");
        content.append("\n");

        content.append(getResources().getString(R.string.bottomMail).replace("\u00abAPP NAME\u00bb", AppConfiguration.APP_NAME));
        return content.toString();

    }

    /**
     * Handles three kinds of result: the checkpoint editor replaces the whole answer list, a
     * large-text editor fills its EditText and restores the scroll position, and a signature
     * screen loads the signature image into its ImageView.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CHECKPOINTS) {
            // The returned Checkpoints carries the edited list; checkpointList now refers to that
            // new list, so the adapter, height and score are all rebuilt and the change is marked
            // for saving.
            if (resultCode == RESULT_OK && data.getExtras() != null && data.getExtras().get("checkpoints") != null) {
                Checkpoints cp = (Checkpoints) data.getExtras().get("checkpoints");
                checkpointList = cp.getCheckpoints();
                slowAdapter = new SlowAdapter(checkpointList);
                listView.setAdapter(slowAdapter);
                setListSize();
                needSave = true;
                updateOverallScore();
            }
        } else if(requestCode >= LARGE_TEXTFIELD_INDEX) {
            if (resultCode == RESULT_OK) {
                mainSection.post(new Runnable() {
                    @Override
                    public void run() {
                        // Codes from 2000 up belong to the bottom section and lower ones to the
                        // top; the scroll is posted so it runs after the views are laid out.
                        if (requestCode >= 2000) {
                            sv_bottom.scrollTo(0, scrollView_Y);
                        } else {
                            mainSection.scrollTo(0, scrollView_Y);
                        }
                    }
                });

                EditText et = mapLargeEditText.get(requestCode);
                if (et != null) {
                    et.setText(data.getExtras().get("value").toString());
                    et.requestFocus();
                }
            }
        }else if(requestCode >= SIGN_INDEX && requestCode < LARGE_TEXTFIELD_INDEX && resultCode == RESULT_OK) {
            //show sign photo
            int index = requestCode - 200;
            // The request code minus 200 is the bottom item index: code 201 gives index 1 and the
            // file name ia_1_<report id>.jpg, which becomes the item value and is loaded from the
            // app files folder.
            if (bottomItemList.size() > index) {
                ReportItem signItem = bottomItemList.get(index);
                ImageView iv = mapSign.get(requestCode);
                String imagesPath = CommonUtil.getFilesPath(this);
                String name ="ia_"+ index + "_" + report.getId() + ".jpg";
                signItem.setValue(name);
                String imagePath = imagesPath + signItem.getValue();
                File file = new File(imagePath);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(file.toURL().openStream());
                    iv.setImageBitmap(bitmap);
                } catch (Exception ex) {
                    Log.d("getBitmap", ex.getMessage());
                }

            }
        }

    }

    /**
     * Opens a date picker at today's date and writes the chosen date into the EditText through
     * Utils.formatDate for the saved language, using "no" when none is set.
     */
    private void showDateDialog(final EditText editText) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());

        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
                if (lang == null || lang.length() < 1) {
                    lang = "no";
                }

                String month = Utils.months[monthOfYear];
                month = month.substring(0, month.length() - 1);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date date = cal.getTime();
                String all = Utils.formatDate(lang, date);
                editText.setText(all);
            }
        }, year, month, day).show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press saves an editable report with unsaved answer changes before the
        // default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(report.canEdit() && needSave) {
                saveReport();
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);

    }
    /**
     * Page event used by generaterPDF; at the end of each page it draws the page number centred at
     * x 290, y 18 beneath the page content and advances pageNumberForPDF.
     */
    class Watermark extends PdfPageEventHelper {

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            try {
                ColumnText.showTextAligned(writer
                                .getDirectContentUnder(), Element.ALIGN_CENTER, new Phrase(pageNumberForPDF+"", boldFont12),
                        290, 18,
                        0);
                pageNumberForPDF++;

                Image image = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark).toByteArray());
                float widthLogo = image.getWidth();
                float height = (int) (document.getPageSize().getWidth() - widthLogo) / 2;
                image.setAbsolutePosition(height, 500);
                image.setAlignment(Element.ALIGN_CENTER);
                Image watemarkImage = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark).toByteArray());
                watemarkImage.setAbsolutePosition(height, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the PDF to getFileName(), replacing any file with the same name: a header with title
     * and logo, the top fields, one table per checkpoint with answer, cause, comment and photos,
     * the overall score, the first bottom item as a comment box, two signatures and a footer. Only
     * DocumentException and IOException are caught and logged here.
     */
    private void generaterPDF() {
        Document documentPDF = new Document(PageSize.A4);
        try {

            PdfWriter writer = PdfWriter.getInstance(documentPDF,
                    new FileOutputStream(getFileName()));
            writer.setPageEvent(new Watermark());
            pageNumberForPDF = 1;

            documentPDF.open();

            // Content width is the A4 width less 72 points, about 523.
            float width = documentPDF.getPageSize().getWidth() - 72;
            // Widths 25:7 split about 523 points into roughly 409 for the title and 114 for the
            // logo.
            float[] headerwidths = {25, 7};
            PdfPTable headerTable = new PdfPTable(headerwidths);
            headerTable.setTotalWidth(width);
            headerTable.setLockedWidth(true);
            Phrase headerPhrase = new Phrase(
                    getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + " - " + titleTV.getText().toString(),
                    new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle()));

            PdfPCell cell = new PdfPCell(headerPhrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            headerTable.addCell(cell);
            // use the configured logo, falling back to the bundled one
            Image logo = null;
            // Any failure loading the configured logo falls back to the bundled logo.
            try {
                logo = Image.getInstance(sph.getSettingLogo());
            } catch (Exception e) {
                logo = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
            }
            cell = new PdfPCell(logo,true);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setBorder(Rectangle.NO_BORDER);
            headerTable.addCell(cell);
            documentPDF.add(headerTable);

            // Two columns: large text and checkbox items span both, the other fields sit side by
            // side.
            PdfPTable icontentTable = new PdfPTable(2);
            icontentTable.setTotalWidth(width);
            icontentTable.setLockedWidth(true);

            for(int i=0;i<topItemList.size();i++){
                ReportItem item = topItemList.get(i);

                HSEQField field = editorMap.get(item.getDbId());

                Phrase linePhrase = new Phrase();

                String key = field == null ? item.getTitle() : HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
                linePhrase.add(new Chunk(key + " : ", boldFont10));

                String value = "";
                if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext || item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
                    value += item.getValue()==null?"":item.getValue();
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
                    value += item.getCheckboxStrings();
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                    Spinner sp =(Spinner) reportItemFieldMap.get(item);
                    value = sp.getSelectedItem() == null ? "" : sp.getSelectedItem().toString();
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner){
                    Spinner sp =(Spinner) reportItemFieldMap.get(item);
                    value = sp.getSelectedItem() == null ? "" : sp.getSelectedItem().toString();

                    HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel2s()).getValue();

                    if (field.getLabel3s() != null && field.getLabel3s().size() > 0) {
                        HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel3s()).getValue();
                    }
                }
                linePhrase.add(new Chunk(value, font10));
                cell = new PdfPCell(linePhrase);
                cell.setPadding(CELL_PADDING_WIDTH);
                if (item.getFieldType() == ReportItem.FieldTypeEnum.largetext
                        || item.getFieldType() == ReportItem.FieldTypeEnum.checkbox){
                    cell.setColspan(2);
                }
                icontentTable.addCell(cell);

            }

            if (AppConfiguration.AUTOMAIL_ENABLED) {
                Phrase linePhrase = new Phrase();

                linePhrase.add(new Chunk("", font10));
                cell = new PdfPCell(linePhrase);
                cell.setPadding(CELL_PADDING_WIDTH);
                icontentTable.addCell(cell);
            }

            documentPDF.add(icontentTable);
            Paragraph p = new Paragraph("  ");
            documentPDF.add(p);
            fontBlue.setColor(harmony.java.awt.Color.BLUE);


            //add checkpointslist
            for (int i = 0; i < checkpointList.size(); i++) {

                Checkpoint checkpoint = checkpointList.get(i);

                // A header becomes a one-column table with its title in bold 15 and no answer,
                // then a blank paragraph.
                if (checkpoint.isHeader()) {
                    PdfPTable headernTable2 = new PdfPTable(1);
                    headernTable2.setTotalWidth(width);
                    headernTable2.setLockedWidth(true);

                    Phrase phrase = new Phrase();
                    phrase.add(new Chunk(checkpoint.getTitle(), boldFont15));
                    cell = new PdfPCell(phrase);

                    cell.setPadding(CELL_PADDING_WIDTH);
                    headernTable2.addCell(cell);
                    documentPDF.add(headernTable2);

                    p = new Paragraph("  ");
                    documentPDF.add(p);

                    continue;
                }

                // The answer value picks the look: 2 uses boldRedFont10 for the title and adds the
                // cause and comment rows.
                int kind = checkpoint.getCheckpoint();
                PdfPTable nestedTable2 = new PdfPTable(2);
                nestedTable2.setTotalWidth(width);
                nestedTable2.setLockedWidth(true);
                Phrase phrase = new Phrase();
                phrase.add(new Chunk(checkpoint.getTitle(), (kind == 2 ? boldRedFont10 : boldFont10)));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_PADDING_WIDTH);

                nestedTable2.addCell(cell);

                // An 8-column inner table at half width holds the answer: a blank cell, then for
                // thumb an image (1 column) plus a 6-column filler, otherwise a 6-column text cell
                // plus a 1-column filler, so both fill all 8 columns. Thumb answers 1, 2, 3 and 4
                // map to the yes, no, n/a and yes-no images; any other value prints ---.
                PdfPTable nestedTable3 = new PdfPTable(8);
                nestedTable3.setTotalWidth(width / 2);
                nestedTable3.setLockedWidth(true);
                Phrase phrase2 = new Phrase();
                phrase2.add(new Chunk(" ", boldFont10));
                cell = new PdfPCell(phrase2);
                cell.setColspan(1);
                cell.setPadding(CELL_PADDING_WIDTH);
                cell.setVerticalAlignment(Rectangle.ALIGN_MIDDLE);
                cell.setBorder(Rectangle.NO_BORDER);
                nestedTable3.addCell(cell);
                if (checkpointType.getValue().equals("thumb")) {
                    if (kind == 1) {

                        Image imgFrontCover = Image.getInstance(getImageStream(getResources(), R.drawable.yes_selected).toByteArray());
                        cell = new PdfPCell(imgFrontCover, true);

                    } else if (kind == 2) {
                        Image imgFrontCover = Image.getInstance(getImageStream(getResources(), R.drawable.no_selected).toByteArray());
                        cell = new PdfPCell(imgFrontCover, true);
                    } else if (kind == 3) {
                        Image imgFrontCover = Image.getInstance(getImageStream(getResources(), R.drawable.na_selected).toByteArray());
                        cell = new PdfPCell(imgFrontCover, true);
                    } else if (kind == 4) {
                        Image imgFrontCover = Image.getInstance(getImageStream(getResources(), R.drawable.yesno_selected).toByteArray());
                        cell = new PdfPCell(imgFrontCover, true);
                    } else {
                        cell = new PdfPCell(new Phrase("---"));
                    }

                    cell.setBorder(Rectangle.NO_BORDER);
                    nestedTable3.addCell(cell);
                } else {
                    Phrase phrase3 = new Phrase(checkpoint.getCheckpointAPPString(checkpointType, IANewActivity.this));
                    phrase3.setFont(boldFont12);
                    cell = new PdfPCell(phrase3);
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setColspan(6);
                    nestedTable3.addCell(cell);
                }
                cell = new PdfPCell(new Phrase(""));
                cell.setColspan(checkpointType.getValue().equals("thumb") ? 6 : 1);
                cell.setBorder(Rectangle.NO_BORDER);
                nestedTable3.addCell(cell);
                nestedTable2.addCell(nestedTable3);

                String desc = checkpoint.getDesc();
                // The cause row appears only for answer 2 with a non-empty description.
                if (desc != null && desc.length() > 0 && kind == 2) {
                    Phrase phrase3 = new Phrase();
                    phrase3.add(new Chunk(getResources().getString(R.string.AI_Desc_Cause).toString(), (kind == 2 ? boldRedFont10 : boldFont10)));
                    cell = new PdfPCell(phrase3);
                    cell.setPadding(CELL_PADDING_WIDTH);

                    nestedTable2.addCell(cell);

                    Phrase phrase4 = new Phrase();
                    phrase4.add(new Chunk(checkpoint.getDesc()==null?"":checkpoint.getDesc(), (kind == 2 ? fontRed : font10)));
                    cell = new PdfPCell(phrase4);
                    cell.setPadding(CELL_PADDING_WIDTH);

                    nestedTable2.addCell(cell);
                }

                // && binds tighter than ||, so the comment row appears when there is a comment, or
                // whenever the answer is 2 even with an empty comment.
                if (checkpoint.getComment() != null && checkpoint.getComment().length() > 0 || kind == 2) {
                    Phrase phrase3 = new Phrase();
                    phrase3.add(new Chunk(getResources().getString(R.string.Comments).toString(), (kind == 2 ? boldRedFont10 : boldFont10)));
                    cell = new PdfPCell(phrase3);
                    cell.setPadding(CELL_PADDING_WIDTH);

                    nestedTable2.addCell(cell);

                    Phrase phrase4 = new Phrase();
                    phrase4.add(new Chunk(checkpoint.getComment()==null?"":checkpoint.getComment(), (kind == 2 ? fontRed : font10)));
                    cell = new PdfPCell(phrase4);
                    cell.setPadding(CELL_PADDING_WIDTH);

                    nestedTable2.addCell(cell);
                }
                String imagePath = checkpoint.getImagePath();
                // Each photo gets its own row spanning both columns. Side padding is width/4 minus
                // 9, about 121.75 points on each side of a 523-point table, so the photo fills
                // roughly the middle half.
                if (imagePath != null && imagePath.length() > 0) {
                    String after = checkpoint.getImagePath().replaceAll("$$$", "");
                    String[] arrays = after.split("###");
                    for (int item = 0; item < arrays.length; item++) {

                        Image imgSoc = Image.getInstance(arrays[item]);
                        PdfPCell imagecell = new PdfPCell(imgSoc, true);
                        imagecell.setPadding(CELL_PADDING_WIDTH);
                        imagecell.setColspan(2);
                        imagecell.setVerticalAlignment(Element.ALIGN_CENTER);
                        float paddingLeft = (width / 4);
                        imagecell.setPaddingLeft(paddingLeft - CELL_PADDING_WIDTH);
                        imagecell.setPaddingRight(paddingLeft - CELL_PADDING_WIDTH);
                        nestedTable2.addCell(imagecell);

                    }

                }

                documentPDF.add(nestedTable2);

                p = new Paragraph("  ");
                documentPDF.add(p);
            }

            p = new Paragraph("  ");
            documentPDF.add(p);


            // Shown only when a score was stored; the value is the on-screen score text with its
            // label removed, such as "41,7%".
            if (!StringUtils.isEmpty(report.getOverall_score())) {
                PdfPTable ioverallTable = new PdfPTable(2);
                ioverallTable.setTotalWidth(width);
                ioverallTable.setLockedWidth(true);

                Phrase overallPhrase = new Phrase();
                String string = getResources().getString(R.string.Overall_score) + " : ";
                overallPhrase.add(new Chunk(string, boldFont10));
                cell = new PdfPCell(overallPhrase);
                cell.setPadding(CELL_PADDING_WIDTH);

                ioverallTable.addCell(cell);

                Phrase overallPhrase1 = new Phrase();
                overallPhrase1.add(new Chunk(tv_overall_score.getText().toString().replace(string, ""), boldFont10));
                cell = new PdfPCell(overallPhrase1);
                cell.setPadding(CELL_PADDING_WIDTH);

                ioverallTable.addCell(cell);
                documentPDF.add(ioverallTable);
                p = new Paragraph("  ");
                documentPDF.add(p);

            }


            PdfPTable iCommentTable = new PdfPTable(1);
            iCommentTable.setTotalWidth(width);
            iCommentTable.setLockedWidth(true);

            // The first bottom item is printed as a titled box with its value; the bottom list
            // must not be empty here.
            ReportItem item = bottomItemList.get(0);
            HSEQField field = editorMap.get(item.getDbId());
            Phrase projectPhrase = new Phrase();

            String key = item.getTitle();
            projectPhrase.add(new Chunk(key + " : ", boldFont10));
            projectPhrase.add(new Chunk("\n\n"));

            String value = item.getValue()==null?"":item.getValue();
            projectPhrase.add(new Chunk(value, font10));

            cell = new PdfPCell(projectPhrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            iCommentTable.addCell(cell);
            documentPDF.add(iCommentTable);
            p = new Paragraph("  ");
            documentPDF.add(p);

            width = documentPDF.getPageSize().getWidth() - 72;

            PdfPTable signTable = new PdfPTable(2);
            signTable.setTotalWidth(width);
            signTable.setLockedWidth(true);

            //get approved
            field = editorMap.get("t8");
            // Labels for the two signature columns come from the template fields keyed t8 and t9
            // and are empty when missing.
            if(field != null && field.getLabels() != null && field.getLabels().size()>0 ){
                value =  HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
            }else{
                value = "";
            }
            Phrase approvedPhrase = new Phrase();
            approvedPhrase.add(new Chunk(value, font10));
            cell = new PdfPCell(approvedPhrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
            cell.setBorder(Rectangle.NO_BORDER);
            signTable.addCell(cell);

            //get reporter
            field = editorMap.get("t9");
            if(field != null && field.getLabels() != null && field.getLabels().size()>0 ){
                value =  HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
            }else{
                value = "";
            }

            Phrase reporterPhrase = new Phrase();
            reporterPhrase.add(new Chunk(value, font10));
            cell = new PdfPCell(reporterPhrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
            cell.setBorder(Rectangle.NO_BORDER);
            signTable.addCell(cell);


            // The first signature ImageView must hold a bitmap drawable; the second is optional
            // and replaced by the bundled empty image when missing.
            Bitmap bitmapApprover = ((BitmapDrawable) listSign.get(0).getDrawable()).getBitmap();
            ByteArrayOutputStream streamApprover = new ByteArrayOutputStream();
            bitmapApprover.compress(Bitmap.CompressFormat.PNG, 100, streamApprover);
            Image signApprover = Image.getInstance(streamApprover.toByteArray());

            cell = new PdfPCell(signApprover, true);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
            cell.setBorder(Rectangle.NO_BORDER);
            signTable.addCell(cell);

            if(listSign.size()==2 && listSign.get(1).getDrawable() != null ) {
                Bitmap bitmapReporter = ((BitmapDrawable) listSign.get(1).getDrawable()).getBitmap();
                ByteArrayOutputStream streamReporter = new ByteArrayOutputStream();
                bitmapReporter.compress(Bitmap.CompressFormat.PNG, 100, streamReporter);
                signApprover = Image.getInstance(streamReporter.toByteArray());
            }else{
                signApprover = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
            }
            cell = new PdfPCell(signApprover, true);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
            cell.setBorder(Rectangle.NO_BORDER);
            signTable.addCell(cell);
            documentPDF.add(signTable);
            p = new Paragraph("  ");
            documentPDF.add(p);
            p = new Paragraph("  ");
            documentPDF.add(p);

            // Footer in 8-point type with the app name filled in.
            p = new Paragraph(getResources().getString(R.string.bottomPDF).replace("\u00abAPP NAME\u00bb", AppConfiguration.APP_NAME), font8);
            documentPDF.add(p);

        } catch (DocumentException de) {
            Log.d("PDF", de.getMessage());
        } catch (IOException ioe) {
            Log.d("PDF", ioe.getMessage());
        }
        documentPDF.close();
    }

    /**
     * PDF path in the HSEQ Report folder under the app files path, created when missing; the name
     * comes from the filtered title, so reports with the same title share one file.
     */
    private String getFileName() {
        String folderName = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File folder = new File(folderName);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String fileName = "IA " +
                CommonUtil.filenameFilter(titleTV.getText().toString()) + ".pdf";
        return folderName + fileName;
    }

    private String getXMLFileName() {
        String folderName = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File folder = new File(folderName);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String fileName = "IA " +
                CommonUtil.filenameFilter(titleTV.getText().toString()) + " .xml";
        return folderName + fileName;
    }

    /**
     * Builds checkpoint rows. A fresh view is inflated on every call, so each row's look comes
     * only from its Checkpoint. Tapping the answer control changes the Checkpoint, saves it and
     * puts it back at the same position in checkpointList; tapping the row opens
     * CheckpointNewActivity for the whole list.
     */
    protected class SlowAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private List<Checkpoint> allList = new ArrayList<Checkpoint>();

        public SlowAdapter(List<Checkpoint> allList) {
            super();

            this.allList = allList;
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return allList.size();
        }

        @Override
        public Object getItem(int i) {
            return allList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final Checkpoint checkpoint = allList.get(position);
            // Thumb reports and rows that are not checkpoints use the image-button layout; number
            // and yesno checkpoints use the layout with the bs_checkpoint button.
            View view2 = mInflater.inflate(checkpointType.getValue().equals("thumb") || !checkpoint.isCheckpointType() ?
                    R.layout.list_checkpoint_item_click : R.layout.list_newcheckpoint_item_click, viewGroup, false);
            final ViewHolder holder = new ViewHolder();
            holder.title = (IconTextView) view2.findViewById(R.id.title);
            holder.chevron = (ImageView) view2.findViewById(R.id.chevron);
            holder.ll_root = (LinearLayout) view2.findViewById(R.id.ll_root);
            holder.imageButton = (ImageButton) view2.findViewById(R.id.checkpoint);
            view2.setTag(holder);
            holder.imageButton.setImageResource(R.drawable.help_button);
            holder.imageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // On a row that is not a checkpoint the button only shows its tooltip HTML.
                    if(!checkpoint.isCheckpointType()) {
                        Intent intent = new Intent(IANewActivity.this,
                                WebActivity.class);
                        intent.putExtra("html", checkpoint.tooltip);
                        IANewActivity.this.startActivity(intent);
                        return;
                    }
                    if (!report.canEdit())
                        return;
                    holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
                    // Thumb cycle: 0 → 1 (yes) → 4 (yes-no) → 2 (no, red title) → 3 (n/a) → 1;
                    // once answered it returns to 0 only through Clear.
                    if (checkpoint.getCheckpoint() == 0) {
                        holder.imageButton.setImageResource(R.drawable.yes_selected);
                        checkpoint.setCheckpoint(1);
                    } else if (checkpoint.getCheckpoint() == 1) {
                        holder.imageButton.setImageResource(R.drawable.yesno_selected);
                        checkpoint.setCheckpoint(4);
                    } else if (checkpoint.getCheckpoint() == 4) {
                        holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
                        holder.imageButton.setImageResource(R.drawable.no_selected);
                        checkpoint.setCheckpoint(2);
                    } else if (checkpoint.getCheckpoint() == 2) {
                        holder.imageButton.setImageResource(R.drawable.na_selected);
                        checkpoint.setCheckpoint(3);
                    } else if (checkpoint.getCheckpoint() == 3) {
                        holder.imageButton.setImageResource(R.drawable.yes_selected);
                        checkpoint.setCheckpoint(1);
                    }
                    // Saved at once so the answer survives without pressing Save; sort becomes the
                    // row position.
                    checkpoint.setSort(position);
                    checkpoint.setAi_id(report.getId());
                    if (checkpoint.getId() > 0) {
                        checkpoint.setTransient(false);
                    }
                    checkpoint.save();

                    checkpointList.remove(position);
                    checkpointList.add(position, checkpoint);
                    needSave = true;
                    updateOverallScore();

                }
            });
            // Rows that are not checkpoints show the button only when they have a tooltip.
            if(!checkpoint.isCheckpointType()){
                if(checkpoint.getTooltip() != null && checkpoint.getTooltip().length()>0) {
                    holder.imageButton.setVisibility(View.VISIBLE);
                }else {
                    holder.imageButton.setVisibility(View.GONE);
                }
            }else {
                // Thumb display: 0 and any unknown value show the plain yes image, and 2 also
                // turns the title red.
                if (checkpointType.getValue().equals("thumb")) {
                    if (checkpoint.getCheckpoint() == 0) {
                        holder.imageButton.setImageResource(R.drawable.yes);
                    } else if (checkpoint.getCheckpoint() == 1) {
                        holder.imageButton.setImageResource(R.drawable.yes_selected);
                    } else if (checkpoint.getCheckpoint() == 2) {
                        holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
                        holder.imageButton.setImageResource(R.drawable.no_selected);
                    } else if (checkpoint.getCheckpoint() == 3) {
                        holder.imageButton.setImageResource(R.drawable.na_selected);
                    } else if (checkpoint.getCheckpoint() == 4) {
                        holder.imageButton.setImageResource(R.drawable.yesno_selected);
                    } else {
                        holder.imageButton.setImageResource(R.drawable.yes);
                    }
                } else {
                    // customerButton exists only in the layout for number and yesno types.
                    holder.customerButton = view2.findViewById(R.id.bs_checkpoint);

                    if (checkpointType.getValue().equals("number") || checkpointType.getValue().equals("number_parent")) {
                        updateNumberUI(holder, checkpoint);
                    } else if (checkpointType.getValue().equals("yesno")) {
                        updateYesnoUI(holder, checkpoint);
                    }
                    holder.customerButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if(!checkpoint.isCheckpointType()) {
                                Intent intent = new Intent(IANewActivity.this,
                                        WebActivity.class);
                                intent.putExtra("html", checkpoint.tooltip);
                                IANewActivity.this.startActivity(intent);
                                return;
                            }
                            if (!report.canEdit())
                                return;
                            holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
                            if (checkpointType.getValue().equals("number") || checkpointType.getValue().equals("number_parent")) {

                                // Number cycle over value2 "1,3,5": -1 → 1, 1 → 3, 3 → 5, and 5
                                // wraps to 1. A value not in the list stays unchanged, as does one
                                // whose next entry is empty.
                                String[] value2s = checkpointType.getValue2().split(",");
                                if (checkpoint.getCheckpoint() != -1) {
                                    // step to the next configured value, wrapping to the first
                                    for (int i = 0; i < value2s.length; i++) {
                                        if (checkpoint.getCheckpoint() == Integer.parseInt(value2s[i])) {
                                            if (i == value2s.length - 1 && !StringUtils.isEmpty(value2s[0])) {
                                                checkpoint.setCheckpoint(Integer.parseInt(value2s[0]));
                                            } else if (!StringUtils.isEmpty(value2s[i + 1])) {
                                                checkpoint.setCheckpoint(Integer.parseInt(value2s[i + 1]));
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    if (!StringUtils.isEmpty(value2s[0])) {
                                        checkpoint.setCheckpoint(Integer.parseInt(value2s[0]));
                                    }
                                }


                                updateNumberUI(holder, checkpoint);


                            } else if (checkpointType.getValue().equals("yesno")) {

                                // Yes/no cycle: 0 → 1 (yes) → 2 (no) → 3 (n/a) → 1; after the
                                // first tap it never returns to 0 here.
                                if (checkpoint.getCheckpoint() == 0) {
                                    checkpoint.setCheckpoint(1);
                                } else if (checkpoint.getCheckpoint() == 1) {
                                    checkpoint.setCheckpoint(2);
                                } else if (checkpoint.getCheckpoint() == 2) {
                                    checkpoint.setCheckpoint(3);
                                } else if (checkpoint.getCheckpoint() == 3) {
                                    checkpoint.setCheckpoint(1);
                                }

                                updateYesnoUI(holder, checkpoint);
                            }
                            updateOverallScore();
                            checkpoint.setSort(position);
                            checkpoint.setAi_id(report.getId());
                            if (checkpoint.getId() > 0) {
                                checkpoint.setTransient(false);
                            }
                            checkpoint.save();

                            checkpointList.remove(position);
                            checkpointList.add(position, checkpoint);
                            needSave = true;
                        }
                    });
                }
            }
            // Icon tokens go in front of the title: an asterisk for mandatory checkpoints (attr1
            // "1"), then comment and image icons when those are set.
            StringBuffer titleBuffer = new StringBuffer();
            if(checkpoint.isCheckpointType() && checkpoint.getAttr1() != null && checkpoint.getAttr1().equals("1")){
                titleBuffer.append(" {fa-asterisk} ");
            }
            if(!StringUtils.isEmpty(checkpoint.getComment())){
                titleBuffer.append(" {fa-comments-o} ");
            }
            if(!StringUtils.isEmpty(checkpoint.getImagePath())){
                titleBuffer.append(" {fa-file-image-o} ");
            }

            titleBuffer.append(checkpoint.getTitle());

            holder.title.setText(titleBuffer.toString());

            // Headers show white bold text on two lines on the main colour with no chevron;
            // comment-only rows show the chevron.
            if (checkpoint.isHeader()) {
                holder.chevron.setVisibility(View.GONE);
                holder.title.setTextColor(getResources().getColor(com.lai.library.R.color.white));
                holder.ll_root.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(IANewActivity.this)));

                holder.title.setTextSize(16);
                holder.title.setTypeface(Typeface.defaultFromStyle(1));
                holder.title.setLines(2);

            } else if (checkpoint.isCommentOnly()) {
                holder.chevron.setVisibility(View.VISIBLE);
            } else {
                holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
            }
            // Headers ignore taps. The report is saved first so it has an id and the checkpoints
            // are stored before the list and tapped position go to CheckpointNewActivity; the
            // result returns under CHECKPOINTS.
            view2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (checkpoint.isHeader())
                        return;
                    saveReport();
                    Intent intent = new Intent(IANewActivity.this,
                            CheckpointNewActivity.class);

                    intent.putExtra("checkpoints", new Checkpoints(checkpointList, position));
                    intent.putExtra("ai", report);
                    intent.putExtra("iaEditor", iaEditor);
                    intent.putExtra("title", titleTV.getText().toString());
                    intent.putExtra("date", report.getDate());
                    IANewActivity.this.startActivityForResult(intent, CHECKPOINTS);
                }
            });
            return view2;
        }

        /**
         * -1 shows the first configured value greyed out; a value matching an entry shows that
         * entry in the main colour. A value matching no entry leaves the button as it was.
         */
        private void updateNumberUI(ViewHolder holder, Checkpoint checkpoint) {
            String value2 = checkpointType.getValue2();
            String[] value2s = value2.split(",");
            if (checkpoint.getCheckpoint() == -1) {
                holder.customerButton.setNormalColor(no.melnebex.mellorautils.R.color.grey);
                holder.customerButton.setText(value2s[0]);
            }
            for (int i = 0; i < value2s.length; i++) {
                if (!StringUtils.isEmpty(value2s[i]) && checkpoint.getCheckpoint() == Integer.parseInt(value2s[i])) {
                    holder.customerButton.setNormalColor(AppConfiguration.getMainColor(IANewActivity.this));
                    holder.customerButton.setText(value2s[i]);
                    break;
                }
            }

        }

        /**
         * 0 shows Yes in grey as unanswered, and 1, 2 and 3 show Yes, No or N/A in the main
         * colour; an N/A label longer than 5 characters drops to text size 10.
         */
        private void updateYesnoUI(ViewHolder holder, Checkpoint checkpoint) {
            holder.customerButton.setTextSize(18);
            if (checkpoint.getCheckpoint() == 0) {
                holder.customerButton.setNormalColor(no.melnebex.mellorautils.R.color.grey);
                holder.customerButton.setText(getResources().getString(R.string.Yes));
            } else if (checkpoint.getCheckpoint() == 1) {
                holder.customerButton.setNormalColor(AppConfiguration.getMainColor(IANewActivity.this));
                holder.customerButton.setText(getResources().getString(R.string.Yes));
            } else if (checkpoint.getCheckpoint() == 2) {
                holder.customerButton.setNormalColor(AppConfiguration.getMainColor(IANewActivity.this));
                holder.customerButton.setText(getResources().getString(no.melnebex.mellorautils.R.string.No));
            } else if (checkpoint.getCheckpoint() == 3) {
                holder.customerButton.setNormalColor(AppConfiguration.getMainColor(IANewActivity.this));
                String na = getResources().getString(R.string.NA);
                holder.customerButton.setText(na);
                if(na.length()>5){
                    holder.customerButton.setTextSize(10);
                }
            }
        }

        /**
         * One row's views, rebuilt for every getView call.
         */
        private class ViewHolder {
            IconTextView title;
            ImageView chevron;
            ImageButton imageButton;
            ButtonStyle customerButton;
            LinearLayout ll_root;

        }

    }

    /**
     * Worker for online sends: uploads when SEND_TO_DB is on, saves, builds the PDF for the mail
     * send types and posts message 1; any exception posts 0 instead. mHandler handles the message
     * on the main thread.
     */
    private class LoadThread implements Runnable {

        @Override
        public void run() {
            android.os.Message msg = new android.os.Message();


            try {
                if (AppConfiguration.SEND_TO_DB) sendData();

                saveReport();
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL)
                    generaterPDF();
                msg.what = 1;

            } catch (Exception e) {
                msg.what = 0;
                e.printStackTrace();
            }

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Like LoadThread without the upload: it saves, builds the PDF for mail send types and posts 2
     * so mHandler marks the report as stored offline; any exception posts 0 without logging.
     */
    private class LoadOfflineThread implements Runnable {

        @Override
        public void run() {
            android.os.Message msg = new android.os.Message();


            try {
                saveReport();
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL)
                    generaterPDF();
                msg.what = 2;

            } catch (Exception e) {
                msg.what = 0;
            }

            mHandler.sendMessage(msg);
        }
    }

    private void clearReport() {

    }

    @Override
    public void onClick(View v) {

    }

}
