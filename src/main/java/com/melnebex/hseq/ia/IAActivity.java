/*
 * An Android screen for filling in and sending an inspection-and-audit report. The report (ia),
 * its template (iaEditor) and a working list of checkpoints come from the Intent extras and are
 * shown in form fields, spinners, two signature images and a list drawn by SlowAdapter. saveIA
 * copies the view values back into the IA and persists it and every Checkpoint. Sending starts
 * with validation in sentEmail, then the inherited send-type choice, then sendReportToHseqreports.
 * That method starts LoadThread or LoadOfflineThread, and each posts a Message whose what code (1,
 * 2 or 0) tells mHandler on the UI thread how to finish. Files already uploaded are marked by
 * appending "$$$" to their stored names.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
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
import com.google.gson.JsonParser;
import com.joanzapata.iconify.widget.IconTextView;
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
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.util.HSEQReportsUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

/**
 * Keeps the report, its template and the checkpoint list as instance state shared by the UI
 * listeners, the background Runnables and the PDF builder. Worker threads call saveIA and
 * generaterPDF directly and hand their outcome back only through mHandler.
 */
public class IAActivity extends BaseHSEQActivity {

    /**
     * Static PDF fonts, all derived from Times-Roman 12 and shared by every PDF this process
     * writes. The derived fonts copy the family and style of their base and differ only in size;
     * generaterPDF later sets a colour on fontBlue in place.
     */
    private static final Font baseFont = FontFactory.getFont("Times-Roman", 12,
            Font.NORMAL);
    private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
    static final Font boldFont15 = new Font(baseBoldFont.getFamily(), 15, baseBoldFont.getStyle());
    static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    static final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font fontBlue = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font fontRed = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
    /**
     * Printed and incremented by Watermark.onEndPage once per finished page. generaterPDF resets
     * it to 1 before opening each document, so numbering restarts with every PDF.
     */
    private int pageNumberForPDF = 1;
    /**
     * Padding in PDF points applied to most table cells, and also subtracted from the side padding
     * of checkpoint images so they end up roughly centred.
     */
    private static int CELL_PADDING_WIDTH = 9;

    /**
     * Request codes for startActivityForResult, handled in onActivityResult. They must stay
     * distinct from GET_LARGETEXT1 and GET_LARGETEXT2 (11 and 12), which share the same dispatch.
     */
    public static final int SIGNATURE1 = 1;
    public static final int SIGNATURE2 = 2;
    public static final int CHECKPOINTS = 3;
    private Button pushButton;

    private TextView titleTV;
    private TextView dateTV;
    private TextView nameTV;
    private TextView companyTV;
    private TextView tv_site;
    private TextView tv_building;
    private TextView locationTV;
    private TextView partiTV;
    private TextView isTotalTV;
    private TextView signatureTV;
    private TextView conclusionTV;
    private EditText editTextDate;
    private EditText editTextName;
    private EditText editTextParti;
    private EditText editTextCompany;
    private EditText editTextConclusion;
    private Spinner spinner_site;
    private Spinner spinner_builder;
    private Spinner sp_location;
    private Spinner receiverOfEmailSpinner;

    private ImageView fv1;
    private ImageView fv2;
    private ImageButton addSign1;
    private ImageButton addSign2;
    private ImageButton removeSign1;
    private ImageButton removeSign2;
    private ImageButton helpButton;
    private Button saveButton;
    private Button clearButton;
    private Button sendButton;
    private ListView listView;
    private ScrollView mainSection;

    /**
     * Request codes for the LargeTextActivity editors: 11 fills the participants field and 12
     * fills the conclusion field.
     */
    private final int GET_LARGETEXT1 = 11;
    private final int GET_LARGETEXT2 = 12;
    /**
     * The report being edited. It is null until onCreate reads the "ia" extra or builds a new one,
     * and initView, saveIA and the adapters all expect it to be set.
     */
    private IA ia;
    /**
     * Template holding the labels, version information and checkpoint definitions. It comes either
     * from the extras or from the JSON stored on an already submitted report.
     */
    private IAEditor iaEditor;
    /**
     * Working checkpoint list passed by reference into SlowAdapter. It is replaced by a new list
     * instance in updateCheckpointList and in onActivityResult, and each time the adapter is
     * rebuilt around the new instance. saveIA, sendData and generaterPDF read it.
     */
    private List<Checkpoint> checkpointList = new ArrayList<Checkpoint>();
    /**
     * Rebuilt, rather than notified, whenever checkpointList is replaced or reset, followed by
     * setListSize to resize the ListView.
     */
    private SlowAdapter slowAdapter;
    /**
     * Dirty flag. Listeners set it, saveIA clears it, and the back button and back key save only
     * while it is true and the report is editable.
     */
    private boolean needSave = false;
    /**
     * Created by sendReportToHseqreports or loadOfflineProgress and dismissed by mHandler.
     * sendData posts title changes to it from the worker thread.
     */
    private AlertDialog mProgressDialog;
    private String emailJson;
    /**
     * Receivers allowed for this module, parsed by parseJson. saveIA indexes it by the receiver
     * spinner position, so its order and length must line up with the spinner's entries.
     */
    private List<Mails> mailList = new ArrayList<Mails>();

    /**
     * Rebuilds mailList from a JSON array of Mails. An empty first entry is added only when the
     * array has items, so spinner position 0 means "no receiver", which sentEmail rejects. An
     * entry is kept only when its modules string contains ",ia," with both commas. For example,
     * ",sja,ia," passes while a bare "ia" does not, and entries with null modules are skipped.
     */
    private void parseJson(String s) {
        mailList.clear();
        Gson gson = new Gson();
        // Gson's getAsJsonArray throws if the stored JSON is not an array; the caller does not
        // catch it, so that would abort onCreate.
        JsonArray array = new JsonParser().parse(s).getAsJsonArray();
        // The placeholder goes in before filtering, so if no entry passes the filter the list
        // holds only the blank one.
        if (array.size() > 0) {
            Mails mail = new Mails();
            mail.setEmail("");
            mail.setSetting_id("");
            mail.setFull_name("");
            mailList.add(mail);
        }
        for (int i = 0; i < array.size(); i++) {
            Mails note = gson.fromJson(array.get(i), Mails.class);
            if (note.getModules() != null) {
                if (note.getModules().indexOf(",ia,") > -1) {
                    mailList.add(note);
                }
            }
        }
    }

    /**
     * Receives results from LoadThread and LoadOfflineThread. The no-argument Handler binds to the
     * Looper of the thread that builds the activity, so handleMessage runs on the UI thread, where
     * dialogs and finish may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed first for every code, so the progress dialog never outlives the background
            // work.
            mProgressDialog.dismiss();
            // Code 1 means LoadThread finished: the report is marked uploaded and saved, then
            // mailed or closed according to the send type.
            if (msg.what == 1) {
                ia.setUpload(1);
                saveIA();
                sendMailOrBackToHome();
            } else if (msg.what == 2) {
                //manual
                ia.setUpload(0);
                // Code 2 comes from the offline path. Upload 0 records a locally finalised report
                // that was not sent; saveIA then stores editorJson, because that happens whenever
                // upload is above -1.
                saveIA();
                // The send type is forced to SEND_TYPE_WEB before the check below, so which branch
                // runs depends on what the inherited getSendType reports after this call.
                setSendType(SEND_TYPE_WEB);
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    sendEmail();
                } else {
                    finish();
                }
            } else if (msg.what == 0) {
                // Code 0 is any exception caught in the worker. Only a toast is shown and the
                // activity stays open, so the user can retry.
                Toast.makeText(IAActivity.this, R.string.failToDatabase, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Whether the form section above the checkpoint list is expanded; the push button flips it on
     * every click.
     */
    private boolean isOpen = true;

    /**
     * Builds the HTML shown in the version overlay. The version date and number lines come first,
     * but only when a version number is present. Then comes the report's help comment, then the
     * "what's new" text from the template label for the current language. With version "2.1" and
     * no revision date, the first line ends in ": <br>".
     */
    private String getVersionCommentHTML() {
        String nv = "";
        StringBuffer sbuffer = new StringBuffer();
        // An empty or null version number leaves only the comment; the version lines and the
        // "what's new" section are both skipped.
        if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
            sbuffer.append("<b>" + getResources().getString(R.string.ia_version_date) + "</b>: " + (iaEditor.getRevision_date() != null ? iaEditor.getRevision_date() : "") + "<br>");
            sbuffer.append("<b>" + getResources().getString(R.string.ia_version_number) + "</b>: " + (iaEditor.getVersion_number() != null ? iaEditor.getVersion_number() : "") + "<br><br>");
        }
        sbuffer.append(ia.getComment());
        // A null "what's new" text becomes "" so the label is still written, followed by an empty
        // value.
        if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
            sbuffer.append("<br><br>");
            nv = HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getWhat_new();
            if (nv == null) {
                nv = "";
            }
            sbuffer.append("<b>" + getResources().getString(R.string.ia_version_desc) + "</b>");
            sbuffer.append(": " + nv + "<br>");
        }
        return sbuffer.toString();
    }

    /**
     * Order matters: stored receivers are parsed before initView builds the receiver spinner, and
     * ia and iaEditor must both be resolved before initView reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_activity);
        setTopColor();
        findViewById(R.id.rl_version_top).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
        // Receiver parsing runs only when automail is on and the emails preference is non-empty.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
            if (emailJson != null && emailJson.length() > 0) {
                parseJson(emailJson);
            }
        }
        // A report passed in the extras is being reopened; without one, a new IA is built from the
        // template further down.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("ia") != null) {
            this.ia = (IA) getIntent().getExtras().get("ia");
            // Marks the deserialised report as an existing row for the ORM. The copy branch in
            // initView does the opposite (id 0, transient true) before saving a new row.
            this.ia.setTransient(false);
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().get("iaEditor") != null) {
            // A report with upload above -1 carries the template JSON that saveIA stored when it
            // was finalised, so it reopens with that template instead of the one passed in now.
            if (ia != null && ia.getUpload() > -1 && !StringUtils.isEmpty(ia.getEditorJson())) {
                this.iaEditor = JSON.parseObject(ia.getEditorJson(), IAEditor.class);
            } else {
                this.iaEditor = (IAEditor) getIntent().getExtras().get("iaEditor");
            }
        }

        // New report: the title, template id and help comment come from the template labels for
        // the current language. This branch reads iaEditor, so the "iaEditor" extra is required
        // when no "ia" extra is given.
        if (ia == null) {
            ia = new IA();
            ia.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getValue());
            ia.setDbId(iaEditor.getId());
            ia.setComment(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getComment());
            // The version overlay appears only for templates with a version number and only until
            // the user chooses "never again" for that number. The preference key adds "_" and the
            // version, for example "…_2.1", so a newer version shows again.
            if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
                boolean neverShowAgain = sph.getBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), false);
                if (!neverShowAgain) {

                    RelativeLayout rl_version = (RelativeLayout) findViewById(R.id.rl_version);
                    rl_version.setVisibility(View.VISIBLE);
                    TextView tv_version_title = (TextView) findViewById(R.id.tv_version_title);
                    tv_version_title.setText(ia.getTitle() != null ? ia.getTitle() : "");

                    WebView wv_version = (WebView) findViewById(R.id.wv_version);
                    try {
                        wv_version.getSettings().setDefaultTextEncodingName("utf-8");
                        // A null base URL with explicit UTF-8 lets the HTML render with non-ASCII
                        // labels; a failure here is only logged and the overlay stays visible.
                        wv_version.loadDataWithBaseURL(null, getVersionCommentHTML(), "text/html; charset=utf-8", "utf-8", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Button buttonOk = (Button) findViewById(R.id.buttonOk);
                    buttonOk.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Both overlay buttons hide it and then hand over to IAHelpDialog, so
                            // the help check runs after the overlay rather than on top of it.
                            rl_version.setVisibility(View.GONE);
                            IAHelpDialog.showIfNeeded(IAActivity.this);
                        }
                    });

                    Button buttonNeverAgain = (Button) findViewById(R.id.buttonNeverAgain);
                    buttonNeverAgain.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            rl_version.setVisibility(View.GONE);
                            sph.putBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), true);
                            sph.apply();
                            IAHelpDialog.showIfNeeded(IAActivity.this);
                        }
                    });

                } else {
                    IAHelpDialog.showIfNeeded(this);
                }
            } else {
                IAHelpDialog.showIfNeeded(this);
            }
        }

        // Runs on every create path, after the report and template are settled.
        initView();
    }

    /**
     * Binds every view, fills it from ia, sets the edit-enabled state and loads the checkpoints.
     * The copy action calls it again, which re-registers all listeners and refills the views from
     * the new copy.
     */
    private void initView() {

        mainSection = (ScrollView) findViewById(R.id.scroll);
        findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaving by the on-screen back button saves only an editable, changed report; the
                // hardware back key follows the same rule in onKeyDown.
                if (ia.canEdit() && needSave) {
                    saveIA();
                }
                IAActivity.this.finish();
            }
        });

        titleTV = (TextView) findViewById(R.id.TextViewTitle);
        titleTV.setText(ia.getTitle() != null ? ia.getTitle() : "");

        pushButton = (Button) findViewById(R.id.buttonPush);
        pushButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fresh layout params on each click: collapsed, the button anchors below the Top
                // view; expanded, it is centred vertically next to the form.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // isOpen still holds the old state here and is flipped only after the layout
                // change.
                if (!isOpen) {
                    pushButton.setBackgroundResource(R.drawable.push_up);
                    mainSection.setVisibility(View.VISIBLE);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    pushButton.setLayoutParams(layoutParams);
                } else {
                    pushButton.setBackgroundResource(R.drawable.push_down);
                    mainSection.setVisibility(View.GONE);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.Top);
                    pushButton.setLayoutParams(layoutParams);
                }
                isOpen = !isOpen;
            }
        });

        saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveIA();
                Toast.makeText(IAActivity.this, R.string.SaveSuccess,
                        Toast.LENGTH_LONG).show();
            }
        });
        clearButton = (Button) findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The affirmative "Yes" is attached to the negative button and "No" to the
                // positive one, so the button positions follow the labels rather than the dialog's
                // usual meaning.
                AlertDialog dialog = new AlertDialog.Builder(
                        IAActivity.this)
                        .setTitle(
                                no.melnebex.mellorautils.R.string.clear_warning_message)
                        .setNegativeButton(R.string.Yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        for (int i = 0; i < checkpointList
                                                .size(); i++) {
                                            Checkpoint cp = checkpointList
                                                    .get(i);
                                            // Clearing resets the answer to 0 (unanswered) and
                                            // drops the cause, comment and image paths, but keeps
                                            // each checkpoint at its index. Nothing is written to
                                            // the database until saveIA runs.
                                            cp.setCheckpoint(0);
                                            cp.setDesc(null);
                                            cp.setComment(null);
                                            cp.setImagePath(null);
                                            checkpointList.remove(i);
                                            checkpointList.add(i, cp);
                                        }
                                        // A new adapter and a new measurement redraw every row
                                        // with its reset state; needSave makes the next save or
                                        // back press persist the cleared answers.
                                        slowAdapter = new SlowAdapter(
                                                checkpointList);
                                        listView.setAdapter(slowAdapter);
                                        setListSize();
                                        needSave = true;
                                    }
                                })
                        .setPositiveButton(no.melnebex.mellorautils.R.string.No,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                    }
                                }).show();
            }
        });

        helpButton = (ImageButton) findViewById(R.id.buttonHelp);
        // The help button is shown only when the report has a non-empty help comment; otherwise it
        // keeps the visibility set in the layout.
        if (ia.getComment() != null && ia.getComment().length() > 0) {
            helpButton.setVisibility(View.VISIBLE);
        }
        helpButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Show Help Page
                Intent i = new Intent(IAActivity.this, WebActivity.class);
                i.putExtra("html", ia.getComment());
                startActivity(i);
            }
        });
        editTextDate = (EditText) findViewById(R.id.editTextDate);
        // TYPE_NULL keeps the soft keyboard away, so the date changes only through the picker.
        // needSave is set on the tap even if the picker is cancelled.
        editTextDate.setInputType(InputType.TYPE_NULL);
        editTextDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDateDialog(editTextDate);
                needSave = true;
            }
        });
        editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
        editTextName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                needSave = true;
            }
        });
        editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
        editTextParti.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                needSave = true;
            }
        });
        // Tapping participants opens the large text editor with the current text; the edited value
        // returns under GET_LARGETEXT1 and is written back in onActivityResult.
        editTextParti.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(IAActivity.this, LargeTextActivity.class);
                intent.putExtra("title", getResources().getString(R.string.IA15));
                intent.putExtra("value", editTextParti.getText().toString());
                startActivityForResult(intent, GET_LARGETEXT1);
                needSave = true;
            }
        });

        // The receiver spinner lists full names from HSEQReportsUtils with mode 1. A saved report
        // restores its own receiver by stored setting id; a new one starts from the default
        // receiver preference.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            receiverOfEmailSpinner = (Spinner) findViewById(R.id.spinner_receiver);
            HSEQReportsUtils.getReceiverList(sph, 1);
            List<String> full_names = HSEQReportsUtils.getReceiverFullNameList(sph, 1);

            ArrayAdapter<String> siteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, full_names.toArray(new String[full_names.size()]));
            siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            receiverOfEmailSpinner.setAdapter(siteAdapter);
            // An index of -1 (not found) leaves the spinner on its first entry, which sentEmail
            // treats as no receiver chosen.
            int index = -1;
            if (ia != null && ia.getId() > 0) {
                index = HSEQReportsUtils.getReceiverIndexBySettingId(ia.getSettingIdReceiver(), sph, 1);
            } else {
                index = HSEQReportsUtils.getReceiverIndexBySettingId(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA), sph, 1);
            }
            if (index > -1) {
                receiverOfEmailSpinner.setSelection(index);
            }
        } else {
            findViewById(R.id.ll_receiver).setVisibility(View.GONE);
        }


        editTextCompany = (EditText) findViewById(R.id.editTextProjectName);
        editTextCompany.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                needSave = true;
            }
        });

        // Spinner positions are used as indexes into locationList, so it must be in the same order
        // as the title list given to the adapter. Position 0 stores an empty location, and
        // sentEmail refuses to send with position 0 selected.
        final List<HSEQOption> locationList = HSEQReportsUtils.getOptionList(AppConfiguration.LOCATION, sph);
        sp_location = (Spinner) findViewById(R.id.sp_location);
        sp_location.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Any position above 0 stores the option's id, not its title; getEmailBody and
                // generaterPDF later turn that id back into text.
                if (arg2 > 0) {
                    ia.setLocation(locationList.get(arg2).getId());
                } else {
                    ia.setLocation("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        List<String> locationStringList = HSEQReportsUtils.getTitleList(AppConfiguration.LOCATION, sph);

        ArrayAdapter<String> siteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, locationStringList.toArray(new String[locationStringList.size()]));
        siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_location.setAdapter(siteAdapter);
        // Only a saved report with a non-empty location restores its selection; a new report
        // starts at position 0.
        int index = -1;
        if (ia != null && ia.getId() > 0 && !StringUtils.isEmpty(ia.getLocation())) {
            index = HSEQReportsUtils.getIndexByDbOptionId(AppConfiguration.LOCATION, ia.getLocation(), sph);
        }
        if (index > -1) {
            sp_location.setSelection(index);
        }

        editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
        // Touching the conclusion field moves the cursor to the end and stops the parent
        // ScrollView from taking the gesture until the finger lifts, so the field can scroll its
        // own text.
        editTextConclusion.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.editTextConclusion) {
                    editTextConclusion.setSelection(editTextConclusion.getText().length());
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false lets the normal touch handling go on, so the click listener
                // below still opens the large editor.
                return false;
            }
        });
        // The conclusion is edited in LargeTextActivity; the result comes back under
        // GET_LARGETEXT2.
        editTextConclusion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(IAActivity.this, LargeTextActivity.class);
                intent.putExtra("title", getResources().getString(R.string.Conclusion));
                intent.putExtra("value", editTextConclusion.getText().toString());
                startActivityForResult(intent, GET_LARGETEXT2);
                needSave = true;
            }
        });
        dateTV = (TextView) findViewById(no.melnebex.mellorautils.R.id.tvDate);
        nameTV = (TextView) findViewById(R.id.tvNameOfPerson);
        companyTV = (TextView) findViewById(R.id.tvProjectName);
        locationTV = (TextView) findViewById(R.id.tvLocation);
        partiTV = (TextView) findViewById(R.id.tvPartiSJA);
        isTotalTV = (TextView) findViewById(R.id.tvIsTotal);
        conclusionTV = (TextView) findViewById(R.id.tvConclusion);
        signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);

        fv1 = (ImageView) findViewById(R.id.signature1);
        // The drawing cache is enabled on both signature views; the PDF itself reads their
        // drawables.
        fv1.setDrawingCacheEnabled(true);
        fv2 = (ImageView) findViewById(R.id.signature2);
        fv2.setDrawingCacheEnabled(true);

        // Sizes the signature views to the screen width before any bitmap is loaded into them.
        setSignsSize();

        removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
        removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);
        addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
        addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);
        removeSign1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                needSave = true;
                // Removing a signature clears the view and the stored file name but does not
                // delete the file; the PDF then falls back to a blank image.
                fv1.setImageBitmap(null);
                ia.setSignature1(null);
            }
        });
        removeSign2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                needSave = true;
                fv2.setImageBitmap(null);
                ia.setSignature2(null);
            }
        });
        addSign1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // needSave is set before saveIA so its early return, which requires needSave to be
                // false, cannot fire. A new report is therefore saved and has a real id before
                // that id is baked into the signature file name.
                needSave = true;
                saveIA();
                Intent intent = new Intent(IAActivity.this, SignActivity.class);
                // The file name must match the one onActivityResult rebuilds for SIGNATURE1. For a
                // report with id 42 it is "ai142.jpg", stored in the app files directory.
                intent.putExtra("signatureName", "ai1" + ia.getId() + ".jpg");
                startActivityForResult(intent, SIGNATURE1);
            }
        });
        addSign2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                needSave = true;
                saveIA();
                Intent intent = new Intent(IAActivity.this, SignActivity.class);
                intent.putExtra("signatureName", "ai2" + ia.getId() + ".jpg");
                startActivityForResult(intent, SIGNATURE2);
            }
        });

        hideKeyboard();

        // An id of 0 means the report has never been saved, so it is filled with defaults: the
        // name from SETTING1 and SETTING2 joined by a space, the company from SETTING3, and
        // today's date.
        if (ia.getId() == 0) {

            String value1 = sph.getValue(SharedPreferencesHelper.SETTING1);
            String value2 = sph.getValue(SharedPreferencesHelper.SETTING2);

            // Null preference values are concatenated as text by Java string joining, so a missing
            // setting shows up literally in the name.
            ia.setName(value1 + " " + value2);
            editTextName.setText(ia.getName());

            String value3 = sph.getValue(SharedPreferencesHelper.SETTING3);
            ia.setCompany(value3);
            editTextCompany.setText(value3);
            String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            SimpleDateFormat format = null;
            // Day 5 of month 3 prints as 03/05/yyyy in the US format and 05.03.yyyy otherwise. The
            // same text later becomes part of the PDF file name.
            if (AppConfiguration.USA_DATEFORMAT) {
                format = new SimpleDateFormat("MM/dd/yyyy");
            } else {
                format = new SimpleDateFormat("dd.MM.yyyy");
            }
            editTextDate.setText(format.format(new Date()));
        } else {
            editTextDate.setText(ia.getDate());
            editTextName.setText(ia.getName());
            editTextParti.setText(ia.getParti());
            editTextCompany.setText(ia.getCompany());
            editTextConclusion.setText(ia.getConclusion());
            if (AppConfiguration.AUTOMAIL_ENABLED) {
                try {
                    // The stored receiver index overrides the setting-id lookup above, but only
                    // when it is within the adapter's range.
                    if (receiverOfEmailSpinner.getAdapter().getCount() > ia.getIndexOfReceiver()) {
                        receiverOfEmailSpinner.setSelection(ia.getIndexOfReceiver());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Signature names may carry the "$$$" upload marker, which is stripped to get the real
            // file name. Decoding failures are only logged, leaving the view empty.
            String path = CommonUtil.getFilesPath(this);
            String fn = "";
            if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
                fn = path + ia.getSignature1();
                fn = fn.replace("$$$", "");
                File tmpFile = new File(fn);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(tmpFile.toURL()
                            .openStream());
                    fv1.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

            if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
                fn = path + ia.getSignature2();
                fn = fn.replace("$$$", "");
                File tmpFile = new File(fn);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(tmpFile.toURL()
                            .openStream());
                    fv2.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }
        }
        sendButton = (Button) findViewById(R.id.buttonSend);
        // A report that cannot be edited turns Send into Copy, hides Save and Clear, and disables
        // every input. The else branch restores all of them because initView also runs again after
        // a copy.
        if (!ia.canEdit()) {
            sendButton.setText(R.string.copy);
            clearButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);

            editTextDate.setEnabled(false);
            editTextName.setEnabled(false);
            editTextParti.setEnabled(false);
            editTextCompany.setEnabled(false);
            sp_location.setEnabled(false);
            editTextConclusion.setEnabled(false);
            if (AppConfiguration.AUTOMAIL_ENABLED) {
                receiverOfEmailSpinner.setEnabled(false);
            }
            removeSign1.setEnabled(false);
            removeSign2.setEnabled(false);
            addSign1.setEnabled(false);
            addSign2.setEnabled(false);
        } else {
            sendButton.setText(R.string.send);
            clearButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            editTextDate.setEnabled(true);
            editTextName.setEnabled(true);
            editTextParti.setEnabled(true);
            editTextCompany.setEnabled(true);
            sp_location.setEnabled(true);
            editTextConclusion.setEnabled(true);
            if (AppConfiguration.AUTOMAIL_ENABLED) {
                receiverOfEmailSpinner.setEnabled(true);
            }
            removeSign1.setEnabled(true);
            removeSign2.setEnabled(true);
            addSign1.setEnabled(true);
            addSign2.setEnabled(true);
        }
        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copying runs after a 500 ms delay so the local progress dialog can appear first.
                // This dialog is a separate object from the mProgressDialog field.
                if (!ia.canEdit()) {
                    final AlertDialog mProgressDialog = CommonUtil.loadProgressDialog(IAActivity.this, getResources().getString(R.string.copy) + "...");
                    mProgressDialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Id 0, upload -1 and complete 0 make the copy a fresh, unsent,
                            // unfinished report.
                            ia.setId(0);
                            ia.setUpload(-1);
                            ia.setComplete(0);
                            // Stripping "$$$" from the signature names makes the copy's files
                            // count as not yet uploaded, so sendData uploads them again for the
                            // new report.
                            if (!StringUtils.isEmpty(ia.getSignature1())) {
                                ia.setSignature1(ia.getSignature1().replace("$$$", ""));
                            }
                            if (!StringUtils.isEmpty(ia.getSignature2())) {
                                ia.setSignature2(ia.getSignature2().replace("$$$", ""));
                            }
                            ia.setTransient(true);
                            // Saving with transient set creates a new row and assigns the new id
                            // that the checkpoints reference just below.
                            ia.save();
                            if (checkpointList != null) {
                                for (int i = 0; i < checkpointList.size(); i++) {
                                    Checkpoint checkpoint = checkpointList.get(i);
                                    // Each checkpoint is moved to the new report and saved as a
                                    // new row, with its image markers stripped just as the
                                    // signatures' were.
                                    checkpoint.setAi_id(ia.getId());
                                    if (!StringUtils.isEmpty(checkpoint.getImagePath())) {
                                        checkpoint.setImagePath(checkpoint.getImagePath().replace("$$$", ""));
                                    }
                                    checkpoint.setTransient(true);
                                    checkpoint.save();
                                }
                            }
                            // Rebuilds the whole screen from the copied report, including the edit
                            // state and the checkpoint list loaded by its new id.
                            initView();
                            mProgressDialog.dismiss();
                        }
                    }, 500);
                } else {
                    // Editable reports go through validation before any send type is offered.
                    sentEmail();
                }
            }
        });

        listView = (ListView) findViewById(R.id.ListView);
        updateCheckpointList();

        // Upload 1 with attr2 "failed" means the report reached the server but some file uploads
        // did not. The resend skips the report POST, because upload is no longer negative, and
        // retries only files without the "$$$" marker.
        if (ia.getUpload() == 1 && ia.getAttr2() != null && ia.getAttr2().equals("failed")) {//failed while upload img
            sendReportToHseqreports();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fills checkpointList for the current report and rebuilds the adapter. Afterwards every row
     * holds the title and kind of the template entry at the same position.
     */
    private void updateCheckpointList() {
        checkpointList.clear();

        // Unsaved report: one Checkpoint per template entry, with labels in the current language,
        // ai id 0 and 1-based sort values. Nothing is saved here.
        if (ia.getId() == 0) {
            for (int i = 0; i < iaEditor.getCheckpoints().size(); i++) {
                IACheckpoint iaCheckpoint = iaEditor.getCheckpoints().get(i);
                Checkpoint cp = new Checkpoint();
                cp.setAi_id(ia.getId());
                cp.setKind(iaCheckpoint.getKind());
                cp.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, iaCheckpoint.getTexts()).getValue());
                cp.setDbId(iaCheckpoint.getId());
                cp.setTooltip(HSEQEditorUtils.getLanguageLabelByLabels(this, iaCheckpoint.getTexts()).getTooltip());
                cp.setSort(i + 1);
                checkpointList.add(cp);
            }
        } else {
            // Saved report: rows are loaded in sort order and matched to template entries by
            // position, so the template order must match the order they were saved in.
            checkpointList = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint cp = checkpointList.get(i);
                // Rows beyond the template's length keep their stored title and kind.
                if (iaEditor.getCheckpoints().size() > i) {
                    IACheckpoint iaCheckpoint = iaEditor.getCheckpoints().get(i);
                    cp.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, iaCheckpoint.getTexts()).getValue());
                    cp.setKind(iaCheckpoint.getKind());
                }
                cp.setTransient(false);
                checkpointList.remove(i);
                // Each row is taken out and put back at the same index, but only when it has a
                // positive id; rows without one are dropped from the list.
                if (cp != null && cp.getId() > 0) {
                    checkpointList.add(i, cp);
                }
            }
            ia.setTransient(false);
        }

        // The adapter wraps the same list instance, so later edits to checkpointList show on the
        // next redraw.
        slowAdapter = new SlowAdapter(checkpointList);
        listView.setAdapter(slowAdapter);
        setListSize();
    }

    /**
     * Gives the ListView a fixed height tall enough for every row, since it sits inside a
     * ScrollView and should not scroll by itself. For example, three rows of 100 px with a 2 px
     * divider give 300 + 2 × 2 = 304 px.
     */
    private void setListSize() {
        int totalHeight = 0;
        for (int i = 0; i < checkpointList.size(); i++) {
            View listItem = slowAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height. Rows
            // come from getView with no recycled view, matching what the adapter inflates anyway.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();

        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider between each pair of rows, hence size minus one.
        params.height = totalHeight
                + (listView.getDividerHeight() * (checkpointList.size() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Checks the required fields, then that every checkpoint reports itself finished, and only
     * then opens the inherited send-type choice. Any failure shows a toast and returns without
     * saving.
     */
    private void sentEmail() {

        // Date, name and conclusion must be non-blank after trimming, and the location spinner
        // must be past its placeholder. The receiver spinner must be too, but only when automail
        // is on.
        if (editTextDate.getText().toString() == null
                || editTextDate.getText().toString().trim().length() == 0
                || editTextName.getText().toString() == null
                || editTextName.getText().toString().trim().length() == 0
                || editTextConclusion.getText().toString() == null
                || editTextConclusion.getText().toString().trim().length() == 0
                || sp_location.getSelectedItemPosition() == 0
                || (AppConfiguration.AUTOMAIL_ENABLED && receiverOfEmailSpinner.getSelectedItemPosition() == 0)
                ) {
            Toast.makeText(this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
            return;
        }

        // A single unfinished checkpoint blocks the whole send.
        for (Checkpoint chk : checkpointList) {
            if (!chk.isFinished()) {
                Toast.makeText(this,
                        getResources().getString(R.string.empty_ai_message),
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        // selectSendType is inherited; the send itself goes through sendReportToHseqreports, which
        // overrides a base-class method.
        selectSendType();
    }

    /**
     * Runs on LoadThread's worker thread. Phase one POSTs the report JSON once, while upload is
     * still negative. Phase two uploads the signatures and checkpoint images that lack the "$$$"
     * marker. Phase-one failures propagate to the caller; phase-two failures only set attr2 to
     * "failed", so the caller still reports success.
     */
    private void sendData() throws Exception {
        try {
            // Upload below 0 means the server has no copy yet; the report is saved first so the
            // JSON reflects the current form and checkpoints.
            if (ia.getUpload() < 0) {//send
                saveIA();
                String postStr = HSEQReportsUtils.getIAJson(ia, checkpointList, this);
                HttpsURLConnectionHelper loader = new HttpsURLConnectionHelper();
                String responseStr = loader.getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_ia", postStr);
                Log.d("submit", responseStr);
                // The server id is the text after the last ':' with the final character dropped. A
                // response of {"id":57} gives "57}", then "57". Any response without "id" throws,
                // which LoadThread turns into code 0.
                if (responseStr != null && responseStr.contains("id")) {
                    String id = responseStr.substring(responseStr.lastIndexOf(":") + 1, responseStr.length() - 1);
                    int idd = Integer.parseInt(id);
                    ia.setAttr1(idd + "");
                    // Setting upload to 1 and saving right away means a later retry will not POST
                    // the report a second time.
                    ia.setUpload(1);
                    ia.save();
                } else {
                    throw new Exception("Report was not stored: " + responseStr);
                }
            }

            SharedPreferencesHelper sph = new SharedPreferencesHelper(IAActivity.this);
            String subUID = sph.getValue(SharedPreferencesHelper.USER_SUBUID);
            String uid = AppConfiguration.getUserId(this);
            // Assumed successful until an upload fails. The value is persisted by a later save:
            // one below on the upload paths, or LoadThread's second saveIA when there are no
            // signatures.
            ia.setAttr2("success");
            final HttpsURLConnectionHelper ul = new HttpsURLConnectionHelper();
            // Without a signature no files are uploaded
            if ((ia.getSignature1() == null || ia.getSignature1().length() <= 0) && (ia.getSignature2() == null || ia.getSignature2().length() <= 0)) {
                return;
            }
            // All uploads share the uid, subuid and server report id taken from attr1, so phase
            // one must have set attr1 at least once before.
            String path = CommonUtil.getFilesPath(this);
            List<String[]> nameValuePairs = new ArrayList<String[]>();
            nameValuePairs.add(new String[]{"uid", uid});
            nameValuePairs.add(new String[]{"subuid", subUID});
            nameValuePairs.add(new String[]{"id", ia.getAttr1()});
            nameValuePairs.add(new String[]{"report", "ia"});
            nameValuePairs.add(new String[]{"sub_report", "sign"});
            try {
                // A name already ending in "$$$" was uploaded on an earlier try and is skipped.
                if (ia.getSignature1() != null && ia.getSignature1().length() > 0 && ia.getSignature1().indexOf("$$$") == -1) {
                    // Progress dialog titles are posted to the main looper because this method
                    // runs off the UI thread.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            //Meassage to UI
                            mProgressDialog.setTitle("\uD83C\uDF01 " + getResources().getString(R.string.AI_Signature));
                        }
                    });
                    // Server-side names are derived from the server report id, for example
                    // "ia_57_sign1.jpg", not from the local file name.
                    String sign1Name = "ia_" + ia.getAttr1() + "_sign1.jpg";
                    String fileSrc = path + ia.getSignature1();
                    InputStream in = new FileInputStream(new File(fileSrc));
                    byte[] context1 = CommonUtil.inputStream2Byte(in);
                    String json = ul
                            .uploadFile(context1, sign1Name,
                                    nameValuePairs, "filename");
                    Gson gson = new Gson();
                    CheckReturn checkReturn = gson.fromJson(json.trim(),
                            CheckReturn.class);

                    // Only a "ret" of "ok" counts as success. The marker is appended and saved at
                    // once, so a crash later still remembers this file.
                    if (checkReturn != null && checkReturn.getRet() != null && checkReturn.getRet().equals("ok")) {
                        ia.setSignature1(ia.getSignature1() + "$$$");
                        ia.save();
                    } else {
                        // A rejected upload marks the report as failed, and initView retries it
                        // the next time the report is opened.
                        ia.setAttr2("failed");
                        ia.save();
                    }
                }

                if (ia.getSignature2() != null && ia.getSignature2().length() > 0 && ia.getSignature2().indexOf("$$$") == -1) {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            //Meassage to UI
                            mProgressDialog.setTitle("\uD83C\uDF01 " + getResources().getString(R.string.AI_SignatureOther));
                        }
                    });
                    String sign2Name = "ia_" + ia.getAttr1() + "_sign2.jpg";
                    String fileSrc = path + ia.getSignature2();
                    InputStream in = new FileInputStream(new File(fileSrc));
                    byte[] context1 = CommonUtil.inputStream2Byte(in);
                    String json = ul
                            .uploadFile(context1, sign2Name,
                                    nameValuePairs, "filename");
                    Gson gson = new Gson();
                    CheckReturn checkReturn = gson.fromJson(json.trim(),
                            CheckReturn.class);

                    if (checkReturn != null && checkReturn.getRet() != null && checkReturn.getRet().equals("ok")) {
                        ia.setSignature2(ia.getSignature2() + "$$$");
                        ia.save();
                    } else {
                        ia.setAttr2("failed");
                        ia.save();
                    }
                }

                //send checkpoint image to server
                List<String[]> checkpointPairs = new ArrayList<String[]>();
                checkpointPairs.add(new String[]{"uid", uid});
                checkpointPairs.add(new String[]{"subuid", subUID});
                checkpointPairs.add(new String[]{"id", "" + ia.getAttr1()});
                checkpointPairs.add(new String[]{"report", "ia"});
                checkpointPairs.add(new String[]{"sub_report", "checkpoint"});
                // Checkpoint images go up under sub_report "checkpoint". The stored path may hold
                // several files joined by "###".
                for (int i = 0; i < checkpointList.size(); i++) {
                    final Checkpoint checkpoint = checkpointList.get(i);
                    if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
                        String imgPaths[] = checkpoint.getImagePath().replaceAll("$$$", "").split("###");//multi images
                        for (int j = 0; j < imgPaths.length; j++) {
                            String fileSrc = imgPaths[j];
                            if (fileSrc != null && fileSrc.indexOf("$$$") == -1) {
                                final int index = j;
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Meassage to UI
                                        mProgressDialog.setTitle("\uD83C\uDF01 " + (index + 1) + ">>" + checkpoint.getTitle());
                                    }
                                });
                                // The first image of checkpoint 8 on report 57 is
                                // "ia_57_checkpoint_8.jpg"; the second (j = 1) becomes
                                // "ia_57_checkpoint_8_2.jpg".
                                String fileName = "ia_" + ia.getAttr1() + "_checkpoint_" + checkpoint.getDbId() + ".jpg";
                                if (j > 0) {
                                    fileName = fileName.replace(".jpg", "_" + (j + 1) + ".jpg");
                                }
                                InputStream in = new FileInputStream(new File(fileSrc));
                                byte[] context0 = CommonUtil.inputStream2Byte(in);
                                String json = ul
                                        .uploadFile(context0, fileName,
                                                checkpointPairs, "filename");
                                Gson gson = new Gson();
                                CheckReturn checkReturn = gson.fromJson(
                                        json.trim(), CheckReturn.class);

                                if (checkReturn != null && checkReturn.getRet() != null && checkReturn.getRet().equals("ok")) {
                                    checkpoint.getImagePath().replaceAll(fileSrc, Matcher.quoteReplacement(fileSrc + "$$$"));
                                    checkpoint.save();
                                } else {
                                    // A failed image upload marks the whole report as failed but
                                    // the loop continues with the remaining files.
                                    ia.setAttr2("failed");
                                    ia.save();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception during the file uploads is logged and recorded in attr2 without
                // being rethrown, so LoadThread still posts code 1.
                Log.d("upload picture", e.getMessage());
                ia.setAttr2("failed");
                ia.save();
            }
        } catch (Exception e) {
            // Phase-one errors are wrapped and rethrown so LoadThread reports code 0.
            throw new Exception(e);
        }
    }

    /**
     * Connectivity is checked only for reports not yet on the server. Offline with sync enabled
     * offers a local-only finish; offline without sync shows an error and stops. With SEND_TO_DB
     * off, or for a report already uploaded, it goes straight to the worker.
     */
    @Override
    public void sendReportToHseqreports() {
        // Retries of file uploads (upload at or above 0) skip this check and start the worker even
        // when offline.
        if (ia.getUpload() < 0) {
            if (!CommonUtil.isConnecting(this) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
                offline();
                return;
            } else if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
                AlertDialog dialog = new AlertDialog.Builder(IAActivity.this)
                        .setTitle(
                                R.string.failToDatabase)
                        .setMessage(
                                getResources().getString(
                                        R.string.noInternet))
                        .setNegativeButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                    }
                                }).show();
                return;
            }
        }

        // The dialog is made non-cancelable so it stays up until mHandler dismisses it after the
        // worker finishes.
        mProgressDialog = CommonUtil.loadProgressDialog(IAActivity.this,
                AppConfiguration.SEND_TO_DB ? getResources().getString(no.melnebex.mellorautils.R.string.sentingToDatabase) : getResources().getString(R.string.send));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        // Network and PDF work run on a plain Thread; results come back only through mHandler.
        new Thread(new LoadThread()).start();
    }

    /**
     * Asks before finishing offline; Cancel does nothing and OK starts LoadOfflineThread behind a
     * progress dialog.
     */
    private void offline() {
        AlertDialog dialog = new AlertDialog.Builder(IAActivity.this)
                .setTitle(no.melnebex.mellorautils.R.string.offline_upload_title)
                .setMessage(
                        getResources().getString(no.melnebex.mellorautils.R.string.offline_upload_message))
                .setNegativeButton(
                        getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                            }
                        })
                .setPositiveButton(
                        getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                loadOfflineProgress();
                            }
                        }).show();
    }

    /**
     * The field dialog is reused so mHandler can dismiss it when code 2 or 0 arrives.
     */
    private void loadOfflineProgress() {
        mProgressDialog = CommonUtil.loadProgressDialog(IAActivity.this, "");
        mProgressDialog.show();

        new Thread(new LoadOfflineThread()).start();
    }

    /**
     * Opens a mail chooser with the subject, recipients, a text body and the PDF attached, then
     * closes the screen. The attachment path is rebuilt from the title and date fields, so it
     * finds the file written by generaterPDF only while those fields are unchanged.
     */
    private void sendEmail() {

        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent
                .putExtra(
                        Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME));
        // SETTING5 may hold several recipients separated by ';'. A value with one ';' gives two
        // entries, and a value without one becomes a single-item array.
        String setting5Value = sph.getValue(SharedPreferencesHelper.SETTING5);
        if (setting5Value != null && setting5Value.length() > 0) {
            if (setting5Value.indexOf(";") > -1) {
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        setting5Value.split(";"));
            } else {
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{setting5Value});
            }
        }
        // The body is plain text from getEmailBody; the PDF goes in EXTRA_STREAM as a list of
        // content URIs built by FileUtils.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());
        File pdf = new File(getFileName());
        ArrayList uris = new ArrayList();
        Uri pdfUri = FileUtils.getUriForFile(IAActivity.this, pdf);
        uris.add(pdfUri);

        if (uris.size() > 0) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        // finish runs straight after starting the chooser, so the user returns to the previous
        // screen once the mail app closes.
        startActivity(Intent.createChooser(emailIntent, "Email:"));
        finish();
    }

    /**
     * After a successful send: the web-only type goes back with a success message, and every other
     * type opens the mail composer with the PDF.
     */
    private void sendMailOrBackToHome() {
        if (getSendType() == SEND_TYPE_WEB) {//home
            backAndShowMessage(getResources().getString(R.string.successToDatabase));
        } else {
            sendEmail();
        }
    }

    /**
     * Returns plain text lines of "label : value" built from the form and report fields, with the
     * app name put into the header and footer strings.
     */
    private String getEmailBody() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        stringBuffer.append("<HSEQ>\n");
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(getResources().getString(R.string.mailHead));
        sBuffer.append("\n");
        sBuffer.append("\n");
        sBuffer.append(getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + " - " + titleTV.getText().toString() + " - " + editTextDate.getText().toString());
        sBuffer.append("\n");
        sBuffer.append(getResources().getString(R.string.Date));
        sBuffer.append(" : ");
        sBuffer.append(editTextDate.getText().toString());
        sBuffer.append("\n");
        sBuffer.append(getResources().getString(R.string.IA12));
        sBuffer.append(" : ");
        sBuffer.append(ia.getName());
        sBuffer.append("\n");
        sBuffer.append(getResources().getString(R.string.Company));
        sBuffer.append(" : ");
        sBuffer.append(ia.getCompany());
        sBuffer.append("\n");
        // Site and building lines are added only when connected dropdowns are configured and
        // their views are bound.
        if (AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN
                && tv_site != null && spinner_site != null && tv_building != null && spinner_builder != null) {
            sBuffer.append(tv_site.getText().toString());
            sBuffer.append(" : ");
            sBuffer.append(spinner_site.getSelectedItem().toString());
            sBuffer.append("\n");
            sBuffer.append(tv_building.getText().toString());
            sBuffer.append(" : ");
            sBuffer.append(spinner_builder.getSelectedItem().toString());
            sBuffer.append("\n");
        }
        sBuffer.append(getResources().getString(R.string.location));
        sBuffer.append(" : ");
        // The stored location is an option id and is turned back into its title here.
        sBuffer.append(HSEQReportsUtils.getValueByDbId(AppConfiguration.LOCATION, ia.getLocation(), sph));
        sBuffer.append("\n");
        sBuffer.append(getResources().getString(R.string.IA15));
        sBuffer.append(" : ");
        sBuffer.append(ia.getParti());
        sBuffer.append("\n");

        sBuffer.append(getResources().getString(R.string.Conclusion));
        sBuffer.append(" : ");
        sBuffer.append(ia.getConclusion());
        sBuffer.append("\n");
        sBuffer.append("\n");
        sBuffer.append(getResources().getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME));
        return sBuffer.toString();
    }


    /**
     * Dispatches results from the editors started by this screen. Large text results return before
     * super is called; signature and checkpoint results fall through to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap;
        String path = CommonUtil.getFilesPath(this);
        String fn = "";

        // Large text results are taken only with RESULT_OK, and the extras must then contain
        // "value".
        if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
            editTextParti.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == GET_LARGETEXT2 && resultCode == RESULT_OK) {
            editTextConclusion.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == SIGNATURE1) {
            if (resultCode == RESULT_OK) {
                // The name rebuilt here must match the one passed to SignActivity. The image is
                // reloaded from that file, and the name is kept without the "$$$" marker, so a new
                // signature is uploaded again.
                ia.setSignature1("ai1" + ia.getId() + ".jpg");
                fn = path + ia.getSignature1();
                File tmpFile = new File(fn);
                try {
                    bitmap = BitmapFactory.decodeStream(tmpFile.toURL()
                            .openStream());
                    fv1.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
                needSave = true;
            }
        } else if (requestCode == SIGNATURE2) {
            if (resultCode == RESULT_OK) {
                ia.setSignature2("ai2" + ia.getId() + ".jpg");
                fn = path + ia.getSignature2();
                File tmpFile = new File(fn);
                try {
                    bitmap = BitmapFactory.decodeStream(tmpFile.toURL()
                            .openStream());
                    fv2.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
                needSave = true;
            }
        } else if (requestCode == CHECKPOINTS) {
            // CheckpointActivity hands back the whole edited list. It replaces checkpointList, and
            // the adapter is rebuilt around the new instance.
            if (resultCode == RESULT_OK) {
                if (data.getExtras() != null && data.getExtras().get("checkpoints") != null) {
                    Checkpoints checkpoints = (Checkpoints) data.getExtras().get("checkpoints");
                    checkpointList = checkpoints.getCheckpoints();
                    slowAdapter = new SlowAdapter(checkpointList);
                    listView.setAdapter(slowAdapter);
                    setListSize();
                    needSave = true;
                }
            }
        }
        // Reached for signatures, checkpoints and unmatched codes.
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Opens a date picker at today and writes the chosen date into the given field through
     * Utils.formatDate.
     */
    private void showDateDialog(final EditText editText) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        int cMonth = c.get(Calendar.MONTH);
        int cYear = c.get(Calendar.YEAR);
        int cDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
                // Falls back to "no" as the language when none is stored.
                if (language == null || language.length() < 1) {
                    language = "no";
                }
                String lm = Utils.months[month];
                lm = lm.substring(0, lm.length() - 1);
                // The picker gives a zero-based month, which matches Calendar.MONTH, so it is set
                // directly.
                Calendar cc = Calendar.getInstance();
                cc.set(Calendar.YEAR, year);
                cc.set(Calendar.MONTH, month);
                cc.set(Calendar.DAY_OF_MONTH, day);
                Date date = cc.getTime();
                editText.setText(Utils.formatDate(language, date));
            }
        }, cYear, cMonth, cDay);
        dialog.show();
    }

    /**
     * Signature's size change with screen width
     */
    private void setSignsSize() {
        // Each signature view spans the screen width minus 16 px at a 3:1 ratio. A 1080 px wide
        // screen gives 1064 × 354. Each view is placed below its own clear button.
        int width = getResources().getDisplayMetrics().widthPixels - 16;
        int height = width / 3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
        fv1.setLayoutParams(params);
        params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
        fv2.setLayoutParams(params);
    }

    /**
     * Rotation changes the screen width, so the signature views are resized.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSignsSize();
    }

    /**
     * The first press of the back key saves an editable, changed report; both paths then leave the
     * key to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            if (ia.canEdit() && needSave) {
                saveIA();
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @return the id of the saved report, or -2 if there was nothing to save
     */
    private int saveIA() {
        // A new, editable, untouched report with empty participants, company and conclusion is not
        // written at all, and -2 is returned. Callers that need an id set needSave first to get
        // past this check.
        if (editTextParti.getText().toString().length() == 0
                && editTextCompany.getText().toString().length() == 0
                && editTextConclusion.getText().toString().length() == 0
                && ia.getId() == 0 && !needSave && ia.canEdit()) {
            return -2;
        }
        // Cleared before copying the fields, so a later edit marks the report dirty again.
        needSave = false;
        ia.setDate(editTextDate.getText().toString());
        ia.setName(editTextName.getText().toString());
        ia.setParti(editTextParti.getText().toString());
        ia.setCompany(editTextCompany.getText().toString());
        ia.setConclusion(editTextConclusion.getText().toString());
        // The receiver is copied from mailList at the spinner's position, so the two must line up;
        // an empty mailList skips this.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            if (mailList != null && mailList.size() > 0) {
                ia.setIndexOfReceiver(receiverOfEmailSpinner.getSelectedItemPosition());
                Mails mail = mailList.get(receiverOfEmailSpinner.getSelectedItemPosition());
                ia.setSettingIdReceiver(mail.getSetting_id());
                ia.setEmailAddressReceiver(mail.getEmail());
            }
        }

        // Once finalised (upload 0 or 1), the template is frozen into the report as JSON, and
        // onCreate uses it on reopen instead of the passed template.
        if (ia.getUpload() > -1) {//after submit.
            String json = com.alibaba.fastjson.JSON.toJSONString(iaEditor, SerializerFeature.DisableCircularReferenceDetect);
            ia.setEditorJson(json);
        }
        // The first save gives a new report its id, which every checkpoint needs as its ai id
        // below.
        ia.save();

        // Starts from the report's own completed state; any answerable checkpoint still at 0
        // clears it.
        boolean isCompleted = ia.isCompleted();
        // Walks backwards and rewrites sort as the 0-based index, so the stored order follows the
        // current list order.
        for (int i = checkpointList.size() - 1; i >= 0; i--) {
            Checkpoint checkpoint = checkpointList.get(i);
            // Only checkpoint-type rows count toward completion; headers and other kinds never
            // block it.
            if (checkpoint.getCheckpoint() == 0 && isCompleted && checkpoint.isCheckpointType()) {
                isCompleted = false;
            }
            checkpoint.setSort(i);
            checkpoint.setAi_id(ia.getId());
            if (checkpoint.getId() > 0) {
                checkpoint.setTransient(false);
            } else {
                System.out.print("");
            }
            checkpoint.save();
            checkpointList.remove(i);
            checkpointList.add(i, checkpoint);
        }
        // The second save stores the completion flag, which is known only after all checkpoints
        // are looked at.
        if (isCompleted) {
            ia.setComplete(1);
        } else {
            ia.setComplete(0);
        }
        ia.setTransient(false);
        ia.save();
        return ia.getId();
    }

    /**
     * Page event that writes the page number at the bottom of each finished page.
     */
    class Watermark extends PdfPageEventHelper {
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            try {
                // The number is drawn centred at x 290, y 18, under the page content, using the
                // shared counter that generaterPDF resets.
                ColumnText.showTextAligned(writer.getDirectContentUnder(),
                        Element.ALIGN_CENTER, new Phrase(pageNumberForPDF + "",
                                boldFont12), 290, 18, 0);
                pageNumberForPDF++;
                Image image = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark).toByteArray());
                float w = image.getWidth();
                float x = (int) (document.getPageSize().getWidth() - w) / 2;
                image.setAbsolutePosition(x, 500f);
                image.setAlignment(Image.MIDDLE);

                Image image2 = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark).toByteArray());
                image2.setAbsolutePosition(x, 200f);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes the report PDF to getFileName(): title row with logo, info table, one block per
     * checkpoint, conclusion, signatures and footer. PDF and I/O errors are logged and rethrown
     * unchecked, and the document is closed afterwards either way.
     */
    private void generaterPDF() {
        // A4 page. The writer streams to the path from getFileName, and the Watermark event
        // numbers each page from 1.
        Document document = new Document(PageSize.A4);//A4
        try {
            // Set water mark
            String fn = getFileName();
            PdfWriter writer = PdfWriter.getInstance(document,
                    new FileOutputStream(fn));
            Watermark event = new Watermark();
            writer.setPageEvent(event);
            // Reset before document.open, so the first page finished is numbered 1.
            pageNumberForPDF = 1;

            //Create a new PDF file
            document.open();

            //Set Table width for title
            float tableWidth = document.getPageSize().getWidth() - 72;
            // Title row split 25:7 between the heading and the logo. The table width is the page
            // width minus 72 points, about 523 points on A4.
            float titleCellWith[] = {25, 7};
            PdfPTable tableTitle = new PdfPTable(titleCellWith);
            tableTitle.setTotalWidth(tableWidth);
            tableTitle.setLockedWidth(true);

            //Add document name
            Phrase phraseTitleleft = new Phrase(getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + " - " + titleTV.getText().toString(), new Font(baseBoldFont.getFamily(), 18, baseBoldFont.getStyle()));
            PdfPCell cellT1 = new PdfPCell(phraseTitleleft);
            cellT1.setBorder(0);
            cellT1.setVerticalAlignment(Element.ALIGN_MIDDLE);
            tableTitle.addCell(cellT1);

            Image pic = null;

            //Set logo
            try {
                // The configured logo is tried first; any failure falls back to the bundled logo
                // drawable.
                pic = Image.getInstance(sph.getSettingLogo());
            } catch (Exception e) {
                pic = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
            }

            // The true flag scales the logo to fit its cell.
            PdfPCell icon = new PdfPCell(pic, true);
            icon.setPadding(CELL_PADDING_WIDTH);
            icon.setBorder(0);
            tableTitle.addCell(icon);
            document.add(tableTitle);

            //Create new table instance
            PdfPTable tableIaInfo = new PdfPTable(2);
            tableIaInfo.setTotalWidth(tableWidth);
            tableIaInfo.setLockedWidth(true);

            //Add created date
            Phrase pheDate = new Phrase();
            pheDate.add(new Chunk(getResources().getString(R.string.Date).toString() + " : ", boldFont10));
            pheDate.add(new Chunk(ia.getDate(), font10));
            PdfPCell pdfCellDate = new PdfPCell(pheDate);
            pdfCellDate.setPadding(CELL_PADDING_WIDTH);
            tableIaInfo.addCell(pdfCellDate);

            //Add ia name
            Phrase pheIAName = new Phrase();
            pheIAName.add(new Chunk(getResources().getString(R.string.IA12).toString() + " : ", boldFont10));
            pheIAName.add(new Chunk(ia.getName(), font10));
            PdfPCell pdfCellIaName = new PdfPCell(pheIAName);
            // Name and participants each span both columns; date, company, location and the
            // optional site and building cells fill one column each.
            pdfCellIaName.setColspan(2);
            pdfCellIaName.setPadding(CELL_PADDING_WIDTH);
            tableIaInfo.addCell(pdfCellIaName);

            //Add company name
            Phrase pheCompName = new Phrase();
            pheCompName.add(new Chunk(getResources().getString(R.string.Company).toString() + " : ", boldFont10));
            pheCompName.add(new Chunk(ia.getCompany(), font10));
            PdfPCell pdfCellCompName = new PdfPCell(pheCompName);
            pdfCellCompName.setPadding(CELL_PADDING_WIDTH);
            tableIaInfo.addCell(pdfCellCompName);

            //Add site code and building
            if (AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN
                    && tv_site != null && spinner_site != null && tv_building != null && spinner_builder != null) {
                //Add site
                Phrase pheAreaCode = new Phrase();
                pheAreaCode.add(new Chunk(tv_site.getText().toString() + " : ", boldFont10));
                pheAreaCode.add(new Chunk(spinner_site.getSelectedItem().toString(), font10));
                PdfPCell pdfCellAreaCode = new PdfPCell(pheAreaCode);
                pdfCellAreaCode.setPadding(CELL_PADDING_WIDTH);
                tableIaInfo.addCell(pdfCellAreaCode);

                //Add building
                Phrase phAreaName = new Phrase();
                phAreaName.add(new Chunk(tv_building.getText().toString() + " : ", boldFont10));
                phAreaName.add(new Chunk(spinner_builder.getSelectedItem().toString(), font10));
                PdfPCell pdfCellAreaName = new PdfPCell(phAreaName);
                pdfCellAreaName.setPadding(CELL_PADDING_WIDTH);
                tableIaInfo.addCell(pdfCellAreaName);
            }

            Phrase pheLocation = new Phrase();
            pheLocation.add(new Chunk(getResources().getString(R.string.location).toString() + " : ", boldFont10));
            // The stored location id is turned back into its title.
            String location = "";
            location = HSEQReportsUtils.getValueByDbId(AppConfiguration.LOCATION, ia.getLocation(), sph);
            pheLocation.add(new Chunk(location, font10));
            PdfPCell pdfCellLocation = new PdfPCell(pheLocation);
            pdfCellLocation.setPadding(CELL_PADDING_WIDTH);
            tableIaInfo.addCell(pdfCellLocation);

            //Add Parti
            Phrase pheParti = new Phrase();
            pheParti.add(new Chunk(getResources().getString(R.string.IA15).toString() + " : ", boldFont10));
            pheParti.add(new Chunk(ia.getParti(), font10));
            PdfPCell pdfCellParti = new PdfPCell(pheParti);
            pdfCellParti.setColspan(2);
            pdfCellParti.setPadding(CELL_PADDING_WIDTH);
            tableIaInfo.addCell(pdfCellParti);

            document.add(tableIaInfo);

            document.add(new Paragraph("  "));

            //Add Check point list
            fontBlue.setColor(harmony.java.awt.Color.BLUE);

            // Each checkpoint becomes its own table followed by a blank paragraph. Headers are a
            // single bold 15 pt cell; other rows get a title and a status column.
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint chk = checkpointList.get(i);

                // Header rows carry no answer, so they skip the status, cause, comment and image
                // cells.
                if (chk.isHeader()) {//check if it is title
                    PdfPTable tableChkPointTitle = new PdfPTable(1);
                    //Set width
                    tableChkPointTitle.setTotalWidth(tableWidth);
                    tableChkPointTitle.setLockedWidth(true);

                    //Add content
                    Phrase phraseCheckTitle = new Phrase();
                    phraseCheckTitle.add(new Chunk(chk.getTitle(), boldFont15));

                    PdfPCell cellChkTitle = new PdfPCell(phraseCheckTitle);
                    cellChkTitle.setPadding(CELL_PADDING_WIDTH);
                    tableChkPointTitle.addCell(cellChkTitle);

                    document.add(tableChkPointTitle);
                    document.add(new Paragraph("  "));
                } else {
                    int checked = chk.getCheckpoint();

                    // Two columns: the title on the left, and on the right a nested table showing
                    // the answer icon.
                    PdfPTable checkConfirm = new PdfPTable(2);//first line
                    checkConfirm.setTotalWidth(tableWidth);
                    checkConfirm.setLockedWidth(true);
                    Phrase phraseTitle = new Phrase();
                    // Answer 2 switches the title, cause and comment to the boldRedFont10 and
                    // fontRed fonts.
                    phraseTitle.add(new Chunk(chk.getTitle(),
                            checked == 2 ? boldRedFont10 : boldFont10));
                    PdfPCell cellCheckTitle = new PdfPCell(phraseTitle);
                    cellCheckTitle.setPadding(CELL_PADDING_WIDTH);
                    checkConfirm.addCell(cellCheckTitle);

                    // Half-width nested table of 8 columns: a spacer, the answer icon and a
                    // 6-column filler, so the icon stays small and near the left.
                    PdfPTable checkStatus = new PdfPTable(8);
                    checkStatus.setTotalWidth(tableWidth / 2);
                    checkStatus.setLockedWidth(true);
                    Phrase phraseCheck = new Phrase();
                    phraseCheck.add(new Chunk(" ", boldFont10));
                    PdfPCell cellCheck = new PdfPCell(phraseCheck);
                    cellCheck.setColspan(1);
                    cellCheck.setPadding(CELL_PADDING_WIDTH);
                    cellCheck.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cellCheck.setBorder(0);
                    checkStatus.addCell(cellCheck);

                    // Answers 1 to 4 map to the yes, no, not-applicable and yes-with-remark icons;
                    // 0 or any other value prints "---".
                    PdfPCell iconCell;
                    if (checked == 1) {
                        Image tmpImg = Image.getInstance(getImageStream(getResources(), R.drawable.yes_selected).toByteArray());
                        iconCell = new PdfPCell(tmpImg, true);
                    } else if (checked == 2) {
                        Image tmpImg = Image.getInstance(getImageStream(getResources(), R.drawable.no_selected).toByteArray());
                        iconCell = new PdfPCell(tmpImg, true);
                    } else if (checked == 3) {
                        Image tmpImg = Image.getInstance(getImageStream(getResources(), R.drawable.na_selected).toByteArray());
                        iconCell = new PdfPCell(tmpImg, true);
                    } else if (checked == 4) {
                        Image tmpImg = Image.getInstance(getImageStream(getResources(), R.drawable.yesno_selected).toByteArray());
                        iconCell = new PdfPCell(tmpImg, true);
                    } else {
                        iconCell = new PdfPCell(new Phrase("---"));
                    }

                    iconCell.setBorder(0);
                    checkStatus.addCell(iconCell);
                    // Fills the last 6 of the 8 columns so the status row is complete.
                    PdfPCell emptycell = new PdfPCell(new Phrase(""));
                    emptycell.setColspan(6);
                    emptycell.setBorder(0);
                    checkStatus.addCell(emptycell);
                    checkConfirm.addCell(checkStatus);
                    // A cause row is added only for answer 2 with a non-empty cause.
                    if (chk.getDesc() != null && chk.getDesc().length() > 0
                            && checked == 2) {//desc reason
                        Phrase phraseCause = new Phrase();
                        phraseCause.add(new Chunk(getResources().getString(R.string.AI_Desc_Cause).toString(),
                                checked == 2 ? boldRedFont10 : boldFont10));
                        PdfPCell cellCause = new PdfPCell(phraseCause);
                        cellCause.setPadding(CELL_PADDING_WIDTH);
                        checkConfirm.addCell(cellCause);

                        Phrase phraseCauseValue = new Phrase();
                        phraseCauseValue.add(new Chunk(chk.getDesc(),
                                checked == 2 ? fontRed : font10));

                        PdfPCell cellCauseValue = new PdfPCell(phraseCauseValue);
                        cellCauseValue.setPadding(CELL_PADDING_WIDTH);
                        checkConfirm.addCell(cellCauseValue);
                    }

                    // A comment row is added when there is a comment, and always for answer 2,
                    // with an empty value if no comment was given.
                    if ((chk.getComment() != null && chk.getComment().length() > 0)
                            || checked == 2) {//Add
                        Phrase phraseCommentKey = new Phrase();
                        phraseCommentKey.add(new Chunk(getResources().getString(R.string.Comments).toString(),
                                checked == 2 ? boldRedFont10 : boldFont10));

                        PdfPCell cellCommentKey = new PdfPCell(phraseCommentKey);
                        cellCommentKey.setPadding(CELL_PADDING_WIDTH);
                        checkConfirm.addCell(cellCommentKey);

                        Phrase phraseCommentValue = new Phrase();
                        phraseCommentValue.add(new Chunk(chk.getComment() == null ? "" : chk.getComment(),
                                checked == 2 ? fontRed : font10));

                        PdfPCell cellCommentValue = new PdfPCell(phraseCommentValue);
                        cellCommentValue.setPadding(CELL_PADDING_WIDTH);
                        checkConfirm.addCell(cellCommentValue);
                    }

                    // Each path from the "###"-joined list becomes its own full-width cell.
                    if (chk.getImagePath() != null
                            && chk.getImagePath().length() > 0) {//Add image
                        String[] imgArr = chk.getImagePath()
                                .replaceAll("$$$", "").split("###");
                        for (int j = 0; j < imgArr.length; j++) {
                            Image tmpImg = Image.getInstance(imgArr[j]);
                            PdfPCell tmpCell = new PdfPCell(tmpImg, true);
                            tmpCell.setPadding(CELL_PADDING_WIDTH);
                            tmpCell.setColspan(2);
                            tmpCell.setVerticalAlignment(Element.ALIGN_CENTER);
                            // A quarter of the table width, minus the cell padding, goes on each
                            // side, so the image fills about half the width. With a 523-point
                            // table each side gets about 121.75 points.
                            float half = tableWidth / 4;
                            tmpCell.setPaddingLeft(half - CELL_PADDING_WIDTH);
                            tmpCell.setPaddingRight(half - CELL_PADDING_WIDTH);
                            checkConfirm.addCell(tmpCell);
                        }
                    }

                    document.add(checkConfirm);
                    document.add(new Paragraph("  "));
                }
            }

            //Add Conclusion
            document.add(new Paragraph("  "));
            PdfPTable checkConfirmFinal = new PdfPTable(1);
            checkConfirmFinal.setTotalWidth(tableWidth);
            checkConfirmFinal.setLockedWidth(true);
            Phrase phraseCOKey = new Phrase();
            phraseCOKey.add(new Chunk(
                    getResources().getString(R.string.Conclusion).toString() + " : ",
                    boldFont10));
            phraseCOKey.add(new Chunk("\n\n"));
            phraseCOKey.add(new Chunk(ia.getConclusion(), font10));
            PdfPCell cellCOKey = new PdfPCell(phraseCOKey);
            cellCOKey.setPadding(CELL_PADDING_WIDTH);
            checkConfirmFinal.addCell(cellCOKey);

            document.add(checkConfirmFinal);

            // Equal two-column signature table: labels in the first row, images in the second.
            float colWidthAi[] = {15, 15};
            PdfPTable table1 = new PdfPTable(colWidthAi);

            table1.setTotalWidth(tableWidth);
            table1.setLockedWidth(true);

            Phrase pai_sign1 = new Phrase();
            pai_sign1.add(new Chunk(
                    getResources().getString(R.string.AI_Signature).toString(),
                    font10));
            PdfPCell ai_sign1 = new PdfPCell(pai_sign1);
            ai_sign1.setPadding(CELL_PADDING_WIDTH);
            ai_sign1.setHorizontalAlignment(Element.ALIGN_LEFT);
            ai_sign1.setBorder(Rectangle.NO_BORDER);
            table1.addCell(ai_sign1);
            Phrase pai_sign2 = new Phrase();
            pai_sign2.add(new Chunk(
                    getResources().getString(R.string.AI_SignatureOther)
                            .toString(), font10));
            PdfPCell ai_sign2 = new PdfPCell(pai_sign2);
            ai_sign2.setPadding(CELL_PADDING_WIDTH);
            ai_sign2.setHorizontalAlignment(Element.ALIGN_LEFT);
            ai_sign2.setBorder(Rectangle.NO_BORDER);
            table1.addCell(ai_sign2);

            ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
            // The first signature is read from the ImageView's bitmap rather than from disk. If the
            // view holds no bitmap, a blank image fills the cell instead.
            Bitmap bitmapImg = fv1.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) fv1.getDrawable()).getBitmap() : null;
            Image img1;
            if (bitmapImg != null) {
                bitmapImg.compress(CompressFormat.PNG, 100, stream1);
                img1 = Image.getInstance(stream1.toByteArray());
            } else {
                img1 = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
            }
            PdfPCell sign1Cell = new PdfPCell(img1, true);
            sign1Cell.setPadding(CELL_PADDING_WIDTH);
            sign1Cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            sign1Cell.setBorder(Rectangle.NO_BORDER);
            table1.addCell(sign1Cell);

            // The second signature is read from the ImageView only when a file name is stored;
            // otherwise a blank image is used, matching the first signature's fallback.
            if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                Bitmap bitmapImg2 = ((BitmapDrawable) fv2.getDrawable())
                        .getBitmap();
                bitmapImg2.compress(CompressFormat.PNG, 100, stream2);
                Image img2 = Image.getInstance(stream2.toByteArray());
                PdfPCell sign2Cell = new PdfPCell(img2, true);
                sign2Cell.setPadding(CELL_PADDING_WIDTH);
                sign2Cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                sign2Cell.setBorder(Rectangle.NO_BORDER);
                table1.addCell(sign2Cell);
            } else {
                Image img3 = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
                PdfPCell sign3Cell = new PdfPCell(img3, true);
                sign3Cell.setPadding(CELL_PADDING_WIDTH);
                sign3Cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                sign3Cell.setBorder(Rectangle.NO_BORDER);
                table1.addCell(sign3Cell);
            }
            document.add(table1);

            document.add(new Paragraph("  "));
            document.add(new Paragraph("  "));
            // Footer in 8 pt with the app name inserted.
            document.add(new Paragraph(getResources().getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME), font8));
        } catch (DocumentException de) {
            Log.d("PDF", de.getMessage());
            throw new RuntimeException(de);
        } catch (IOException ioe) {
            Log.d("PDF", ioe.getMessage());
            throw new RuntimeException(ioe);
        } finally {
            // Closing in finally runs whether or not the build failed.
            document.close();
        }
    }

    /**
     * Draws each checkpoint row and handles two taps: the answer button cycles the answer in place
     * and saves it, and a tap on the row opens the checkpoint editor.
     */
    protected class SlowAdapter extends BaseAdapter {

        private List<Checkpoint> allList = new ArrayList<Checkpoint>();
        private final LayoutInflater mInflater;

        public SlowAdapter(List<Checkpoint> allList) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Keeps the caller's list instance, so the answer cycling below and the activity's
            // list refer to the same Checkpoint objects.
            this.allList = allList;
        }

        @Override
        public int getCount() {
            return allList.size();
        }

        @Override
        public Object getItem(int position) {
            return allList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call and convertView is ignored; setListSize relies on
         * calling this with a null view and measuring the result.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Checkpoint checkpoint = allList.get(position);
            // Inflated with the parent but not attached, so the row's layout parameters come from
            // the ListView.
            View v = mInflater.inflate(R.layout.list_checkpoint_item_click, parent, false);

            final ViewHolder holder = new ViewHolder();
            holder.title = (IconTextView) v.findViewById(R.id.title);
            holder.imageButton = (ImageButton) v.findViewById(R.id.checkpoint);
            holder.chevron = (ImageView) v.findViewById(R.id.chevron);
            holder.ll_root = (LinearLayout) v.findViewById(R.id.ll_root);

            v.setTag(holder);
            // Iconify tokens before the title show a comments icon when there is a comment and an
            // image icon when there are image paths.
            StringBuffer sb = new StringBuffer();
            if (!StringUtils.isEmpty(checkpoint.getComment())) {
                sb.append(" {fa-comments-o} ");
            }
            if (!StringUtils.isEmpty(checkpoint.getImagePath())) {
                sb.append(" {fa-file-image-o} ");
            }
            sb.append(checkpoint.getTitle());

            holder.title.setText(sb.toString());
            holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
            // Non-checkpoint rows reuse the button as a help button, visible only when a tooltip
            // exists. Checkpoint rows show the icon for answers 0 to 4, and unknown values show
            // the unanswered icon.
            if(!checkpoint.isCheckpointType()){
                holder.imageButton.setImageResource(R.drawable.help_button);
                if (checkpoint.getTooltip() != null && checkpoint.getTooltip().length() > 0) {
                    holder.imageButton.setVisibility(View.VISIBLE);
                }else{
                    holder.imageButton.setVisibility(View.GONE);
                }
            }else if (checkpoint.getCheckpoint() == 0) {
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
            // Headers drop the chevron and are drawn bold at 16 sp in white on the app's main
            // colour, over two lines.
            if (checkpoint.isHeader()) {
                holder.chevron.setVisibility(View.GONE);
                holder.title.setTextColor(getResources().getColor(R.color.white));
                holder.ll_root.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(IAActivity.this)));
                holder.title.setTextSize(16);
                holder.title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.title.setLines(2);
            } else if (!checkpoint.isCommentOnly()) {
                holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
            }else{
                holder.chevron.setVisibility(View.VISIBLE);
            }

            // On non-checkpoint rows the button opens the tooltip HTML whether or not the report
            // is editable; answers change only on editable reports.
            holder.imageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!checkpoint.isCheckpointType()) {//help
                        Intent i = new Intent(IAActivity.this, WebActivity.class);
                        i.putExtra("html", checkpoint.tooltip);
                        startActivity(i);
                        return;
                    }

                    if (!ia.canEdit()) {
                        return;
                    }

                    holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
                    // Taps cycle 0 → 1 → 4 → 2 → 3 → 1, so once answered a checkpoint never
                    // returns to 0 this way; only Clear resets it. The title turns red only on the
                    // step into 2.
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
                    // Each tap saves the checkpoint immediately, with its list position as sort
                    // and the current report id; the report itself is saved later because needSave
                    // is set.
                    checkpoint.setSort(position);
                    checkpoint.setAi_id(ia.getId());
                    if (checkpoint.getId() > 0) {
                        checkpoint.setTransient(false);
                    }
                    checkpoint.save();
                    // Putting the object back at the same index keeps checkpointList in step even
                    // if it is not the instance this adapter holds.
                    checkpointList.remove(position);
                    checkpointList.add(position, checkpoint);
                    needSave = true;
                }
            });
            // Tapping a non-header row saves the report first, so the editor receives current data
            // and a real report id, then opens CheckpointActivity at this position.
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(checkpoint.isHeader()){
                        return;
                    }
                    saveIA();
                    Intent i = new Intent(IAActivity.this, CheckpointActivity.class);
                    // The whole list goes along with the start index; the edited list comes back
                    // under CHECKPOINTS.
                    i.putExtra("checkpoints", new Checkpoints(checkpointList, position));
                    i.putExtra("ai", ia);
                    i.putExtra("iaEditor", iaEditor);
                    i.putExtra("date", editTextDate.getText().toString());
                    i.putExtra("title", titleTV.getText().toString());
                    IAActivity.this.startActivityForResult(i,
                            CHECKPOINTS);
                }
            });

            return v;
        }

        /**
         * ViewHolder for the children of a row.
         */
        private class ViewHolder {

            IconTextView title;
            ImageButton imageButton;
            LinearLayout ll_root;
            ImageView chevron;
        }
    }

    /**
     * Worker for the online send: save, upload if sending to the database is on, save again, build
     * the PDF for mail send types, then post 1, or 0 on any exception.
     */
    private class LoadThread implements Runnable {
        public LoadThread() {
        }

        @Override
        public void run() {
            Message msg = new Message();
            try {
                saveIA();
                if (AppConfiguration.SEND_TO_DB) {
                    sendData();
                }
                // The second save persists what sendData changed without saving, such as attr2,
                // and recomputes completion.
                saveIA();
                // The PDF is built only when it will be attached to mail; the web-only type skips
                // it.
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    generaterPDF();
                }
                msg.what = 1;
            } catch (Exception e) {
                msg.what = 0;
                e.printStackTrace();
            }
            // Posted on both outcomes so mHandler always dismisses the progress dialog.
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Worker for the offline finish: it saves and, for mail send types, builds the PDF without
     * contacting the server, then posts 2, or 0 without logging.
     */
    private class LoadOfflineThread implements Runnable {
        public LoadOfflineThread() {

        }

        @Override
        public void run() {
            Message msg = new Message();
            try {
                saveIA();
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    generaterPDF();
                }
                // Code 2 makes mHandler mark the report with upload 0 and store its template JSON.
                msg.what = 2;
            } catch (Exception e) {
                msg.what = 0;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Builds "<files>/HSEQ Report/IA <title> <date>.pdf" and creates the folder if needed. Only
     * the title passes through CommonUtil.filenameFilter; the date text from the field is used as
     * typed.
     */
    private String getFileName() {
        String path = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File filesPath = new File(path);
        if (!filesPath.exists()) {
            filesPath.mkdirs();
        }
        // sendEmail rebuilds this same name to attach the file, so the title and date fields must
        // not change between generaterPDF and sendEmail.
        String s = "IA " + CommonUtil.filenameFilter(titleTV.getText().toString()) + " " + editTextDate.getText().toString() + ".pdf";
        path += s;
        return path;
    }

    private String getXMLFileName() {
        String path = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File filesPath = new File(path);
        if (!filesPath.exists()) {
            filesPath.mkdirs();
        }
        String s = "IA " + CommonUtil.filenameFilter(titleTV.getText().toString()) + " " + editTextDate.getText().toString() + ".xml";
        path += s;
        return path;
    }

    /**
     * Encodes a drawable resource as PNG bytes.
     *
     * @param resources the resources to load from
     * @param id        the drawable id
     */
    private static ByteArrayOutputStream getImageStream(Resources resources, int id) {
        // Decodes the drawable to a bitmap and writes it as PNG, giving bytes that
        // Image.getInstance can read.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmap = BitmapFactory.decodeResource(resources,
                id);
        // PNG is lossless, so Android ignores the quality value of 100.
        bitmap.compress(CompressFormat.PNG, 100, stream);
        return stream;
    }

}
