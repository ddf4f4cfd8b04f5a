/*
 * Shows one stored timesheet for editing, lists its entries with hour totals, and sends it as a
 * PDF by mail and/or as JSON to the report server. onCreate loads the Timesheet row whose id comes
 * in the launching Intent, fills the header fields and wires the buttons. onResume calls
 * updateEntries, so changes made in the entry screen show up on return. Header edits live only in
 * the views and the mPeriodStart/mPeriodEnd/mDate strings until saveTimesheet copies them to the
 * row; the back button, back key, sign button and send thread all do that first. sendEmail
 * validates the sheet, then either mails it directly or calls the inherited selectSendType, while
 * the sendReportToHseqreports override runs LoadThread and reports through mHandler.
 */
package no.melnebex.timesheets;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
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
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.roscopeco.ormdroid.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.SignActivity;
import com.melnebex.hseq.editor.model.HSEQOption;
import no.melnebex.editor.TimesheetUtils;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.model.TimesheetsReturn;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class TimesheetActivity extends BaseReportActivity {
    /**
     * Request code for SignActivity; onActivityResult reloads the signature only when this code
     * comes back with RESULT_OK.
     */
    public static final int SIGNATURE1 = 1;

    /**
     * Static, so it is shared by every instance and outlives this activity. onCreate sets it from
     * the "timesheetId" extra, and the add-entry query filters on it.
     */
    public static long timesheetId;
    /**
     * Id of the entry to open. It is published here, not as an Intent extra, just before
     * TimesheetEntryActivity starts, both by the add button and by tapping a row.
     */
    public static long entryId;
    /**
     * Edit-mode flag. When true, updateEntries shows each row's remove button; being static, it
     * keeps its value across instances of this screen.
     */
    public static boolean isEdit;

    /**
     * Row loaded in onCreate; every later read and write goes through this one object, and
     * saveTimesheet or mHandler persists it.
     */
    private Timesheet timesheet;
    /**
     * Entries as last loaded by getEntries, sorted by date. updateEntries and sendEmail reload it,
     * while generatePDF and getJson read it without reloading.
     */
    private List<TimesheetItem> entries = new ArrayList<TimesheetItem>();
    /**
     * Display names of the work types, indexed by TimesheetItem.getTypeOfWork(); used for row
     * labels and in the PDF tables.
     */
    private String[] typeOfWorks;

    private TextView tvSummaryNormal;
    private TextView tvSummaryOvertime50;
    private TextView tvSummaryOvertime100;

    private EditText etName;
    private EditText etCompany;
    private EditText etEmployee;
    private EditText etDepartment;
    private EditText etPeriodStart;
    private EditText etPeriodEnd;
    private EditText etDate;

    private ImageView fv1;

    private ImageButton addSign1;
    private ImageButton removeSign1;

    private ASImageButton buttonBack;
    private Button buttonAddEntry;
    private Button buttonViewDetails;
    private Button buttonClear;
    private Button buttonSend;
    private Button buttonEdit;

    private LinearLayout entriesContainer;

    /**
     * Header dates held as epoch milliseconds written as decimal strings. The EditTexts only show
     * formatted text, so these strings, not the views, are what saveTimesheet stores and what
     * getJson and generatePDF parse back with Long.parseLong.
     */
    private String mPeriodStart;
    private String mPeriodEnd;
    private String mDate;

    /**
     * Every PDF font derives from 12 pt Times Roman; the bold and resized variants copy its
     * family, so the whole document uses one typeface.
     */
    private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
    private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
    static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
    static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
    static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    static final Font boldFont9 = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
    static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
    static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());
    /**
     * Cell padding in PDF points: 9 for the header, logo, date and signature cells, and 5 for the
     * denser summary and entry tables.
     */
    private static int CELL_PADDING_WIDTH = 9;
    private static int CELL_SMALL_PADDING_WIDTH = 5;
    /**
     * Progress dialog shown while LoadThread runs; mHandler dismisses it whatever the outcome.
     */
    private AlertDialog mProgressDialog;

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide every view id looked up below; each findViewById result is cast
        // and used without a null check.
        setContentView(R.layout.timesheet_details);// Set the layout

        setTopColor();

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // configured main colour must be in a form it accepts, such as #RRGGBB. That colour tints
        // the separators, two buttons and the summary texts.
        int main_color = Color.parseColor(AppConfiguration.getMainColor(this));
        findViewById(R.id.v_line1).setBackgroundColor(main_color);
        findViewById(R.id.v_line2).setBackgroundColor(main_color);
        findViewById(R.id.viewDetails).setBackgroundColor(main_color);
        findViewById(R.id.v_line3).setBackgroundColor(main_color);
        findViewById(R.id.buttonSent).setBackgroundColor(main_color);

        // getExtras() is dereferenced directly, so the launching Intent must carry extras.
        // Bundle.getLong returns 0 when the "timesheetId" key is absent.
        timesheetId = getIntent().getExtras().getLong("timesheetId");
        // execute() returns a single Timesheet, and everything below dereferences it, so the row
        // for this id must exist.
        timesheet = Timesheet.query(Timesheet.class).where(
                Query.eql("id", timesheetId)).execute();

        // Loaded once here; updateEntries and generatePDF both index into this array with an
        // entry's work type.
        typeOfWorks = getResources().getStringArray(R.array.timesheet_type_of_work);

        tvSummaryNormal = (TextView) findViewById(R.id.summaryNormal);
        tvSummaryOvertime50 = (TextView) findViewById(R.id.summaryOvertime50);
        tvSummaryOvertime100 = (TextView) findViewById(R.id.summaryOvertime100);

        tvSummaryNormal.setTextColor(main_color);
        tvSummaryOvertime50.setTextColor(main_color);
        tvSummaryOvertime100.setTextColor(main_color);

        etName = (EditText) findViewById(R.id.editTextName);
        etCompany = (EditText) findViewById(R.id.editTextCompany);
        etEmployee = (EditText) findViewById(R.id.editTextEmployee);
        etDepartment = (EditText) findViewById(R.id.editTextDepartment);
        etPeriodStart = (EditText) findViewById(R.id.editTextPeriodStart);
        etPeriodEnd = (EditText) findViewById(R.id.editTextPeriodEnd);
        etDate = (EditText) findViewById(R.id.editTextDate);

        buttonBack = (ASImageButton) findViewById(R.id.buttonBack);
        buttonAddEntry = (Button) findViewById(R.id.addNewEntry);
        buttonViewDetails = (Button) findViewById(R.id.viewDetails);
        buttonClear = (Button) findViewById(R.id.buttonClear);
        buttonSend = (Button) findViewById(R.id.buttonSent);
        buttonEdit = (Button) findViewById(R.id.buttonEdit);
        entriesContainer = (LinearLayout) findViewById(R.id.entriesContainer);

        // TYPE_NULL keeps the soft keyboard away from the three date fields. A tap opens
        // showDateDialog instead, which writes both the visible text and the matching millisecond
        // string.
        etPeriodStart.setInputType(InputType.TYPE_NULL);
        etPeriodEnd.setInputType(InputType.TYPE_NULL);
        etDate.setInputType(InputType.TYPE_NULL);

        etPeriodStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog((EditText) v);
            }
        });
        etPeriodEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog((EditText) v);
            }
        });
        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog((EditText) v);
            }
        });

        // The header is saved before finishing, so edits made on this screen persist.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTimesheet();
                finish();
            }
        });

        // Asks for confirmation; setCancelable(false) means the dialog closes only through one of
        // its two buttons.
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(getString(R.string.clear_alert_title));
                builder.setMessage(getString(R.string.clear_alert_message));
                builder.setNegativeButton(getString(R.string.clear_no_message), null);
                // Confirming resets the header to the profile settings, with the name built from
                // SETTING1 and SETTING2 joined by a space. It blanks the dates, removes the
                // signature and deletes every stored entry of this sheet. Nothing is written to
                // the Timesheet row here; the reset header reaches storage only when saveTimesheet
                // next runs.
                builder.setPositiveButton(getString(R.string.clear_yes_message), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clear Header
                        etName.setText(sph.getValue(SharedPreferencesHelper.SETTING1) + " "
                                + sph.getValue(SharedPreferencesHelper.SETTING2));
                        etCompany.setText(sph.getValue(SharedPreferencesHelper.SETTING3));
                        etEmployee.setText(sph.getValue(SharedPreferencesHelper.SETTING8));
                        etDepartment.setText(sph.getValue(SharedPreferencesHelper.SETTING9));
                        etPeriodStart.setText("");
                        etPeriodEnd.setText("");
                        etDate.setText("");
                        // The date fields show empty text, but their stored values become the
                        // current time. A later save therefore writes parsable numbers, not the
                        // old dates.
                        mPeriodStart = Long.toString(new Date().getTime());
                        mPeriodEnd = Long.toString(new Date().getTime());
                        mDate = Long.toString(new Date().getTime());

                        // Clear Signature
                        removeSign1.performClick();

                        // Clear Entries
                        entriesContainer.removeAllViews();
                        // Entries are deleted from storage one by one. entriesContainer is already
                        // emptied, but the in-memory entries list keeps the old items until
                        // updateEntries next runs.
                        List<TimesheetItem> timesheetEntries = TimesheetItem.query(TimesheetItem.class)
                                .where(Query.eql("indexOfTimesheet", timesheet.getId())).executeMulti();
                        for (TimesheetItem entry : timesheetEntries) {
                            entry.delete();
                        }
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        });

        // Creates and stores a blank entry for this sheet, then opens the entry screen on it.
        buttonAddEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding an entry leaves edit mode first, so the list is redrawn without remove
                // buttons.
                if (isEdit) {
                    isEdit = false;
                    updateEntries();
                }
                // init receives the sheet id, the language setting, this activity and the current
                // entries. The item is saved straight away so it has a stored id before the entry
                // screen opens.
                TimesheetItem entry = new TimesheetItem();
                entry.init(timesheet.getId(), sph.getValue(SharedPreferencesHelper.LANGUAGE), TimesheetActivity.this, entries);
                entry.save();


                Intent intent;
                // The item just saved is taken to be the one with the highest id. The query orders
                // by id, and the last element's id goes into entryId for TimesheetEntryActivity.
                List<TimesheetItem> timesheetEntries = TimesheetItem.query(TimesheetItem.class)
                        .where(Query.eql("indexOfTimesheet", timesheetId)).orderBy("id").executeMulti();
                entryId = timesheetEntries.get(timesheetEntries.size() - 1).getId();
                intent = new Intent(TimesheetActivity.this, TimesheetEntryActivity.class);
                startActivity(intent);
                // Refreshes the list behind the entry screen; onResume refreshes it again on
                // return.
                updateEntries();
            }
        });

        // The recap screen gets no extras here.
        buttonViewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(TimesheetActivity.this, TimesheetRecapActivity.class);
                startActivity(intent);
            }
        });
        // Toggles edit mode. The label shows the action the next tap will take: Done while
        // editing, Edit otherwise.
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit)
                    buttonEdit.setText(R.string.Edit);
                else
                    buttonEdit.setText(R.string.Done);
                isEdit = !isEdit;
                updateEntries();
            }
        });

        // generatePDF later reads this view's bitmap through getDrawable, so the view also serves
        // as the source of the signature image in the PDF.
        fv1 = (ImageView) findViewById(R.id.signature);
        fv1.setDrawingCacheEnabled(true);
        // Sized before the signature image is loaded below; the size depends only on screen width.
        setSignsSize();

        removeSign1 = (ImageButton) findViewById(R.id.buttonClearSignature);
        addSign1 = (ImageButton) findViewById(R.id.buttonAddSignature);

        // Clearing drops the picture and the signature file name on the row; the image file on
        // disk is left in place. sendEmail treats the cleared name as a missing signature.
        removeSign1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                fv1.setImageBitmap(null);
                timesheet.setSignature(null);
            }
        });
        // Saves first so the row is stored before leaving. SignActivity gets the file name
        // timesheet_<id>.jpg (for id 42, timesheet_42.jpg), the same name onActivityResult later
        // assigns.
        addSign1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                saveTimesheet();
                Intent intent = new Intent(TimesheetActivity.this,
                        SignActivity.class);
                intent.putExtra("signatureName",
                        "timesheet_" + timesheet.getId() + ".jpg");
                startActivityForResult(intent, SIGNATURE1);
            }
        });

        hideKeyboard();

        // Copies the stored millisecond strings, so a save that never touches a date field writes
        // them back unchanged. Each may be null, in which case the matching field below stays
        // blank.
        mPeriodStart = timesheet.getPeriodStart();
        mPeriodEnd = timesheet.getPeriodEnd();
        mDate = timesheet.getDate();

        etName.setText(timesheet.getName());
        etCompany.setText(timesheet.getCompany());
        etEmployee.setText(timesheet.getEmployeeNo());
        etDepartment.setText(timesheet.getDepartment());
        // Each stored string is parsed as milliseconds and shown in the configured language; a
        // non-numeric value would throw NumberFormatException from onCreate.
        if (timesheet.getPeriodStart() != null)
            etPeriodStart.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE),
                    new Date(Long.parseLong(timesheet.getPeriodStart()))));
        if (timesheet.getPeriodEnd() != null)
            etPeriodEnd.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE),
                    new Date(Long.parseLong(timesheet.getPeriodEnd()))));
        if (timesheet.getDate() != null)
            etDate.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE),
                    new Date(Long.parseLong(timesheet.getDate()))));
        // Signature names are relative to the app files path. The image is decoded from a file
        // URL, and any failure, such as a missing file, is only logged, leaving the view empty.
        String filePath = CommonUtil.getFilesPath(this);

        if (timesheet.getSignature() != null && timesheet.getSignature().length() > 0) {
            String imagePath = filePath + timesheet.getSignature();
            File imageFile = new File(imagePath);

            try {
                Bitmap bmp = BitmapFactory.decodeStream(imageFile.toURL()
                        .openStream());
                fv1.setImageBitmap(bmp);
            } catch (Exception e) {
                Log.d("getBitmap", e.getMessage());
            }
        }

        // All validation and routing happen in sendEmail.
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
    }

    /**
     * Loads this sheet's entries and sorts them by getDate(), which compares the stored strings,
     * not numbers. Strings of equal length sort in the same order as their numeric values, as
     * millisecond values with the same number of digits do, but "999" would sort after "1000".
     */
    private List<TimesheetItem> getEntries() {
        List<TimesheetItem> result = TimesheetItem.query(TimesheetItem.class).where(
                Query.eql("indexOfTimesheet", timesheet.getId())).executeMulti();
        Collections.sort(result, new Comparator<TimesheetItem>() {
            @Override
            public int compare(TimesheetItem lhs, TimesheetItem rhs) {
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });
        return result;
    }

    /**
     * Rebuilds the list from storage. Each entry gets an inflated row with date, hours, work type
     * and a completed or not-completed icon, and its minutes are added to three running totals
     * shown in the summary views.
     */
    private void updateEntries() {
        entriesContainer.removeAllViews();
        entries = getEntries();
        // Totals are in minutes despite the names. An entry with 7 h 30 normal time adds 30 + 60 *
        // 7 = 450, which getHoursAndMinutesString formats for display.
        int normalHours = 0;
        int overtime50Hours = 0;
        int overtime100Hours = 0;
        for (final TimesheetItem entry : entries) {
            // Inflated with a null parent, so the row gets its layout parameters only when addView
            // attaches it.
            LinearLayout entryView = (LinearLayout) getLayoutInflater().inflate(R.layout.timesheet_entry_item, null);
            ((TextView) entryView.findViewById(R.id.date)).setText(Utils
                    .formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(entry.getDate()))));
            ((TextView) entryView.findViewById(R.id.hours)).setText(entry.getHoursRecap());
            ((TextView) entryView.findViewById(R.id.hours)).setTextColor(Color.parseColor(
                    AppConfiguration.getMainColor(this)));
            // An out-of-range work-type index throws here. The catch only prints the trace, so the
            // row still appears without a label.
            try {
                ((TextView) entryView.findViewById(R.id.department)).setText(typeOfWorks[entry.getTypeOfWork()]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((ImageView) entryView.findViewById(R.id.accessory)).setImageDrawable(entry.isCompleted() ? getResources().getDrawable(R.drawable.yes_selected) : getResources().getDrawable(R.drawable.no_selected));
            // Every row has a remove button, but it is visible only in edit mode. A tap deletes
            // the stored entry and rebuilds the whole list.
            ImageButton removeButton = (ImageButton) entryView.findViewById(R.id.remove);
            removeButton.setVisibility(isEdit ? View.VISIBLE : View.GONE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entry.delete();
                    updateEntries();
                }
            });
            // Tapping a row opens it for editing through the static entryId.
            entryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entryId = entry.getId();
                    Intent intent = new Intent(TimesheetActivity.this, TimesheetEntryActivity.class);
                    startActivity(intent);
                }
            });
            // Sets the same label again, this time adding a marker glyph after the work type when
            // getDeductLunch() is 1. This second write is the text the row finally shows.
            try {
                ((TextView) entryView.findViewById(R.id.department)).setText(
                        typeOfWorks[entry.getTypeOfWork()]
                                + (entry.getDeductLunch() == 1 ? " \u2668" : "")
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            entriesContainer.addView(entryView);
            normalHours += entry.getNormalWorkingMinutes().intValue() + 60 * entry.getNormalWorkingHours().intValue();
            overtime50Hours += entry.getOvertime50lWorkingMinutes().intValue() + 60 * entry.getOvertime50WorkingHours().intValue();
            overtime100Hours += entry.getOvertime100WorkingMinutes().intValue() + 60 * entry.getOvertime100WorkingHours().intValue();
        }
        tvSummaryNormal.setText(Utils.getHoursAndMinutesString(normalHours));
        tvSummaryOvertime50.setText(Utils.getHoursAndMinutesString(overtime50Hours));
        tvSummaryOvertime100.setText(Utils.getHoursAndMinutesString(overtime100Hours));
    }

    /**
     * Refreshes on every return to the screen, including from TimesheetEntryActivity, so edits
     * made there appear in the list and totals.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateEntries();
    }

    /**
     * Reloads entries, then refuses to send, with a toast, when a required header field fails
     * Utils.badReportField, the signature is missing, there are no entries, or any entry is not
     * completed. A sheet never sent goes through selectSendType. One already marked sent skips
     * that choice, rebuilds the PDF and opens the mail chooser directly.
     */
    private void sendEmail() {
        entries = getEntries();
        boolean error = (Utils.badReportField(etName) || Utils.badReportField(etCompany)
                || Utils.badReportField(etPeriodStart)
                || Utils.badReportField(etPeriodEnd) || Utils.badReportField(etDate)
                || timesheet.getSignature() == null || timesheet.getSignature().length() == 0);
        if (entries.size() == 0) error = true;
        // Completion is checked only when the earlier tests passed. Any earlier failure already
        // blocks the send, so the outcome is the same.
        if (!error) {
            for (TimesheetItem entry : entries)
                if (!entry.isCompleted()) error = true;
        }


        if (error) {
            Toast.makeText(this, getString(R.string.empty_message), Toast.LENGTH_LONG).show();
            return;
        }

        // getSent() becomes 1 only in mHandler after a successful send.
        if (timesheet.getSent() != 1) {
            selectSendType();
        } else {
            generatePDF();
            sendTheEmail();
        }
    }

    /**
     * Builds a send Intent that can carry several attachments. The subject comes from getName(),
     * the body is the timesheet_email_body string rendered through Html.fromHtml, and the PDF at
     * getFileName() is attached through FileUtils.getUriForFile. The file is expected to exist;
     * sendEmail and LoadThread's mail send types run generatePDF before this.
     */
    private void sendTheEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getName());
        // Recipients come from SETTING13 as a semicolon-separated list, so a value with two
        // addresses joined by ';' becomes a two-element EXTRA_EMAIL array. An empty or missing
        // setting leaves the To field to the user.
        String settingStr = sph.getValue(SharedPreferencesHelper.SETTING13);
        if (settingStr != null && settingStr.length() > 0) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, settingStr.split(";"));
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getEmailBody()));

        // getFileName rebuilds the name from the header fields. It matches the file generatePDF
        // wrote only if those fields have not changed in between.
        File printFile = new File(getFileName());
        Log.d("file", printFile.getAbsolutePath());

        ArrayList<Uri> files = new ArrayList<Uri>();
        files.add(FileUtils.getUriForFile(this, printFile));

        if (files.size() > 0)
            emailIntent.putExtra(Intent.EXTRA_STREAM, files);

        // REQ_CODE_EMAIL is inherited; onActivityResult here passes that result straight on to
        // super.
        startActivityForResult(Intent.createChooser(emailIntent, "Email:"), REQ_CODE_EMAIL);
    }

    /**
     * Overrides the base class's server send. When SEND_TO_DB is on and there is no connection, it
     * shows an alert and stops. Otherwise it shows a progress dialog and starts LoadThread, which
     * does the save, PDF and network work off the main thread.
     */
    @Override
    public void sendReportToHseqreports() {
        if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
            // The OK listener is empty; tapping OK only closes the alert.
            new AlertDialog.Builder(this).setTitle(R.string.failToDatabase).setMessage(R.string.noInternet).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
            return;
        }
        mProgressDialog = CommonUtil.loadProgressDialog(this, getString(R.string.send) + "...");
        mProgressDialog.show();

        new Thread(new LoadThread()).start();
    }

    /**
     * Posts the sheet to the timeSheetAdd endpoint, reads the new server id from the reply, then
     * uploads the signature image under that id. Failures of the main post propagate wrapped in a
     * new Exception, which LoadThread turns into a failure message. Failures of the image upload
     * are only logged, so the send still counts as successful.
     */
    private void sendData() throws Exception {
        try {
            // The hand-built JSON is parsed and re-serialized with fastjson. If getJson produced
            // malformed text, parse throws here, before anything is sent.
            Object jsonObj = JSON.parse(getJson());
            String jsonStr = JSON.toJSONString(jsonObj);
            String result;
            // The device uid goes both in the query string and inside the JSON body.
            result = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/timeSheetAdd&uid=" + AppConfiguration.UID, jsonStr);

            Log.d("submit", result);
            // Stays -1 when the reply is null or lacks "id". The signature is then uploaded with
            // id -1 and the file name timesheet_-1_sign1.jpg.
            int id = -1;
            // contains("id") is a plain substring test made before Gson maps the reply onto
            // TimesheetsReturn.
            if (result != null && result.contains("id")) {
                Gson gson = new Gson();
                TimesheetsReturn rst = gson.fromJson(result, TimesheetsReturn.class);
                id = rst.getId();
            }

            //1.Submit SIGN image
            if (timesheet.getSignature() != null && timesheet.getSignature().length() > 0) {
                // Multipart form fields that tag the upload with the device uid, the server id,
                // the report kind and the sub-report "sign".
                List<String[]> fileds = new ArrayList<String[]>();
                fileds.add(new String[]{"uid", AppConfiguration.UID});
                fileds.add(new String[]{"id", "" + id});
                fileds.add(new String[]{"report", "timesheet"});
                fileds.add(new String[]{"sub_report", "sign"});
                InputStream is = null;
                byte[] buffer = null;

                String filePath = CommonUtil.getFilesPath(this);
                File file;
                String fileName;
                try {
                    if (timesheet.getSignature() != null && timesheet.getSignature().length() > 0) {
                        fileName = "timesheet_" + id + "_sign1.jpg";
                        String imagePath = filePath + timesheet.getSignature();
                        file = new File(imagePath);
                        is = new FileInputStream(file);
                        // The whole signature file is read into a byte array and passed to
                        // uploadFile under the name built above.
                        buffer = CommonUtil.inputStream2Byte(is);
                        result = new HttpsURLConnectionHelper().uploadFile(buffer, fileName, fileds, "filename");
                        Log.d("submit", result);
                    }
                } catch (Exception e) {
                    Log.d("upload picture", e.getMessage());
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Builds the request body by hand: top-level uid and hr_hash, an HrTimeSheet object with the
     * header, and an HrTimeSheetEntries array with one object per item of entries. Text values
     * pass through HSEQUtils.string2Json before quoting, while times and option ids are appended
     * as they are. It reads the entries field as last loaded; sendEmail reloads it before any send
     * starts.
     */
    public String getJson() {
        StringBuffer json = new StringBuffer();
        json.append("{");

        //UDID
        json.append("\"uid\":").append("\"").append(AppConfiguration.UID).append("\",");
        json.append("\"hr_hash\":").append("\"").append(HttpsURLConnectionHelper.getKey(this)).append("\",");

        //HrTimeSheet: single Object
        json.append("\"HrTimeSheet\":{");
        // Dates are formatted with an empty language code. Long.parseLong makes a null or
        // non-numeric date throw here, which sendData reports as a failed send.
        json.append("\"timesheet_date\":").append("\"").append(Utils.formatDate("", new Date(Long.parseLong(timesheet.getDate())))).append("\",");
        json.append("\"name\":").append("\"").append(HSEQUtils.string2Json(timesheet.getName())).append("\",");
        json.append("\"employee_no\":").append("\"").append(HSEQUtils.string2Json(timesheet.getEmployeeNo())).append("\",");
        json.append("\"department\":").append("\"").append(HSEQUtils.string2Json(timesheet.getDepartment())).append("\",");
        json.append("\"period_start\":").append("\"").append(HSEQUtils.string2Json(Utils.formatDate("", new Date(Long.parseLong(timesheet.getPeriodStart()))))).append("\",");
        // The last header field has no trailing comma, which keeps the object valid JSON.
        json.append("\"period_end\":").append("\"").append(HSEQUtils.string2Json(Utils.formatDate("", new Date(Long.parseLong(timesheet.getPeriodEnd()))))).append("\"");
        json.append("},");

        //HrTimeSheetEntries: multiple Object
        json.append("\"HrTimeSheetEntries\":").append("[");
        for (int i = 0; i < entries.size(); i++) {
            TimesheetItem entry = entries.get(i);
            // Objects after the first get a leading comma, so two entries produce [{...},{...}]
            // and none produce [].
            if (i == 0) {
                json.append("{");
            } else json.append(",{");

            //UDID
            json.append("\"uid\":").append("\"").append(AppConfiguration.UID).append("\",");
            json.append("\"entry_date\":").append("\"").append(HSEQUtils.string2Json(Utils.formatDate("", new Date(Long.parseLong(entry.getDate()))))).append("\",");
            json.append("\"starting_time\":").append("\"").append(entry.getStartingTimeString()).append("\",");
            json.append("\"type_of_work\":").append("\"");
            // Server keys come from a separate array indexed like the display names. An index past
            // its end writes an empty string.
            String[] typeOfWorks = getResources().getStringArray(R.array.timesheet_type_of_work_key);
            if (typeOfWorks.length > entry.getTypeOfWork())
                json.append(typeOfWorks[entry.getTypeOfWork()]);
            json.append("\",");

            json.append("\"time_type\":").append("\"");
            // The option list is one of two, chosen by whether the work type is 3. The stored time
            // type is an index into that list, and its option id is sent, or an empty string when
            // the index is out of range.
            List<HSEQOption> timeTypeOptions = TimesheetUtils.getOptionList("time_type",
                    new SharedPreferencesHelper(this),
                    entry.getTypeOfWork() != 3 ? "-100" : "-101");
            if (timeTypeOptions.size() > entry.getTimeType())
                json.append(timeTypeOptions.get(entry.getTimeType()).getId());
            json.append("\",");

            // A value of 0 sends an empty string, 1 sends "Yes", and any other positive value
            // sends "No".
            json.append("\"minus_lunch\":").append("\"");
            if (entry.getDeductLunch() > 0)
                json.append(HSEQUtils.string2Json(entry.getDeductLunch() == 1 ? "Yes" : "No"));
            json.append("\",");

            json.append("\"customer\":").append("\"").append(HSEQUtils.string2Json(entry.getCustomer())).append("\",");
            json.append("\"project_name\":").append("\"").append(HSEQUtils.string2Json(entry.getProject())).append("\",");
            json.append("\"invoiced\":").append("\"").append(HSEQUtils.string2Json(entry.getShouldBeInvoiced() == 1 ? "Yes" : "No")).append("\",");
            // Material costs, driving and comments are sent only for invoiced entries; otherwise
            // those keys are absent from the object.
            if (entry.getShouldBeInvoiced() != 0) {
                json.append("\"material_costs\":").append("\"").append(HSEQUtils.string2Json(entry.getMaterialCosts() + "")).append("\",");
                json.append("\"driving\":").append("\"").append(HSEQUtils.string2Json(entry.getDriving() + "")).append("\",");
                json.append("\"comments\":").append("\"").append(HSEQUtils.string2Json(entry.getComments())).append("\",");
            }

            json.append("\"ending_time\":").append("\"").append(entry.getEndingTimeString()).append("\",");
            // The last entry field has no trailing comma.
            json.append("\"other\":").append("\"").append(HSEQUtils.string2Json(entry.getOtherDetails())).append("\"");
            json.append("}");
        }
        json.append("]");

        json.append("}");

        return json.toString();
    }

    /**
     * The body is just the localized timesheet_email_body text. sendTheEmail passes it through
     * Html.fromHtml, so the string may contain HTML markup.
     */
    private String getEmailBody() {
        StringBuffer sb = new StringBuffer();
        sb.append(getResources().getString(R.string.timesheet_email_body));

        return sb.toString();
    }

    /**
     * After SignActivity returns OK, the signature name is set to the timesheet_<id>.jpg sent out
     * in the Intent, and the image is reloaded from the files path. The name stays only in memory
     * until the next save. Other results, such as REQ_CODE_EMAIL, go straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String filePath = CommonUtil.getFilesPath(this);
        if (requestCode == SIGNATURE1 && resultCode == RESULT_OK) {
            timesheet.setSignature("timesheet_" + timesheet.getId() + ".jpg");

            String imagePath = filePath + timesheet.getSignature();
            File imageFile = new File(imagePath);

            try {
                Bitmap bmp = BitmapFactory.decodeStream(imageFile.toURL()
                        .openStream());
                fv1.setImageBitmap(bmp);
            } catch (Exception e) {
                Log.d("getBitmap", e.getMessage());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a date picker on today's date, whatever the field currently holds. The chosen day is
     * stored as epoch milliseconds in the string that matches the field.
     */
    @SuppressWarnings("deprecation")
    private void showDateDialog(final EditText editText) {
        Calendar c = Calendar.getInstance(Locale.getDefault());

        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int y, int m,
                                          int d) {
                        String languageCode = sph
                                .getValue(SharedPreferencesHelper.LANGUAGE);
                        // Falls back to English formatting when no language is set.
                        if (languageCode == null || languageCode.length() < 1)
                            languageCode = Locale.ENGLISH.toString();

                        String mStr = Utils.months[m];
                        mStr = mStr.substring(0, mStr.length() - 1);

                        // Only year, month and day are set, so the result keeps the current time
                        // of day. The stored millisecond value therefore depends on when the date
                        // was picked.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, y);
                        cal.set(Calendar.MONTH, m);
                        cal.set(Calendar.DAY_OF_MONTH, d);
                        Date dd = cal.getTime();
                        editText.setText(Utils.formatDate(languageCode, dd));

                        // Fields are matched by identity: the two period fields have their own
                        // strings, and any other field, here etDate, writes mDate.
                        if (editText.equals(etPeriodStart)) {
                            mPeriodStart = Long.toString(dd.getTime());
                        } else if (editText.equals(etPeriodEnd)) {
                            mPeriodEnd = Long.toString(dd.getTime());
                        } else {
                            mDate = Long.toString(dd.getTime());
                        }
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Sizes the signature view to the screen width minus 16 px at a 3:1 ratio, placed below
     * signatureTop. A 1080 px wide screen gives 1064 x 354, since the division is integer.
     */
    @SuppressWarnings("deprecation")
    private void setSignsSize() {
        int width = getResources().getDisplayMetrics().widthPixels - 16;
        int height = width / 3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, height);
        params.addRule(RelativeLayout.BELOW, R.id.signatureTop);
        fv1.setLayoutParams(params);
    }

    /**
     * Recomputes the signature size after rotation, because widthPixels changes; the two
     * orientation branches do nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }

        setSignsSize();
    }

    /**
     * The hardware back key saves the header like the on-screen back button. The repeat-count test
     * keeps a held key from saving more than once, and the key is then handled by the base class
     * as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            saveTimesheet();
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the header views and the millisecond strings into the row and saves it. The signature
     * name is not touched here; onActivityResult or the remove button set it on the row directly.
     */
    private void saveTimesheet() {
        timesheet.setName(etName.getText().toString());
        timesheet.setCompany(etCompany.getText().toString());
        timesheet.setEmployeeNo(etEmployee.getText().toString());
        timesheet.setDepartment(etDepartment.getText().toString());
        timesheet.setPeriodStart(mPeriodStart);
        timesheet.setPeriodEnd(mPeriodEnd);
        timesheet.setDate(mDate);
        timesheet.save();
    }

    /**
     * Writes the PDF to getFileName(). A landscape A4 page holds the title, logo, header table and
     * a summary of time per work type. A new page then holds one two-row block per entry, followed
     * by the date and the signature image. It reads the entries field as last loaded and the
     * bitmap currently in fv1, so the signature view must hold an image.
     */
    private void generatePDF() {
        String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        SparseIntArray normalPerWork = new SparseIntArray();
        SparseIntArray overtime50PerWork = new SparseIntArray();
        SparseIntArray overtime100PerWork = new SparseIntArray();
        int normalAll = 0;
        int overtime50All = 0;
        int overtime100All = 0;
        for (TimesheetItem entry : entries) {
            // Per-type totals use SparseIntArray, whose get returns 0 for a missing key, so each
            // type starts from zero. Two type-2 entries of 450 and 90 minutes leave key 2 at 540.
            int normalHours = entry.getNormalWorkingMinutes().intValue() + 60 * entry.getNormalWorkingHours().intValue();
            normalPerWork.put(entry.getTypeOfWork(), normalPerWork.get(entry.getTypeOfWork()) + normalHours);
            int overtime50Hours = entry.getOvertime50lWorkingMinutes().intValue() + 60 * entry.getOvertime50WorkingHours().intValue();
            overtime50PerWork.put(entry.getTypeOfWork(), overtime50PerWork.get(entry.getTypeOfWork()) + overtime50Hours);
            overtime50All += overtime50Hours;
            int overtime100Hours = entry.getOvertime100WorkingMinutes().intValue() + 60 * entry.getOvertime100WorkingHours().intValue();
            overtime100PerWork.put(entry.getTypeOfWork(), overtime100PerWork.get(entry.getTypeOfWork()) + overtime100Hours);
            overtime100All += overtime100Hours;
            normalAll += normalHours;
        }
        // Std A4 Landscape document
        final Document doc = new Document(PageSize.A4.rotate());

        try {
            // The output stream goes straight to the file, so a failure part-way leaves a partial
            // file at that path.
            PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(getFileName()));

            // Watermark and pageNumberForPDF come from outside this class; the counter is reset to
            // 1 before open(), ahead of any page event.
            Watermark watermark = new Watermark();
            writer.setPageEvent(watermark);
            pageNumberForPDF = 1;
            doc.open();

            // Usable width is the page width less 36 and 18 points. On landscape A4 that is 842 -
            // 54 = 788 points, the locked width of every table below.
            float docWidth = doc.getPageSize().getWidth() - 36 - 18;
            // Title and logo columns split 25:7, about 616 and 172 of the 788 points.
            final PdfPTable topTable = new PdfPTable(new float[]{25, 7});
            topTable.setTotalWidth(docWidth);
            topTable.setLockedWidth(true);
            final PdfPCell title = new PdfPCell(new Phrase(getResources().getString(R.string.timesheet_list_title), boldFont22));
            title.setBorder(0);
            title.setVerticalAlignment(Element.ALIGN_MIDDLE);
            topTable.addCell(title);

            Image img;
            // If the logo from the settings cannot be read, the bundled logo300 drawable is used
            // instead.
            try {
                img = Image.getInstance(sph.getSettingLogo());
            } catch (Exception e) {
                img = Image.getInstance(getImageStream(getResources(), R.drawable.logo300).toByteArray());
            }


            // The true flag scales the logo to fit its cell.
            final PdfPCell logo = new PdfPCell(img, true);
            logo.setPadding(CELL_PADDING_WIDTH);
            logo.setBorder(0);

            topTable.addCell(logo);
            doc.add(topTable);

            // Four columns: name, company, employee number and department on one row, then period
            // start and period end, each spanning two columns.
            final PdfPTable information = new PdfPTable(4);
            information.setTotalWidth(docWidth);
            information.setLockedWidth(true);
            Phrase phrase;
            PdfPCell headerCell;
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_details_name) + " : ", boldFont10));
            phrase.add(new Chunk(timesheet.getName(), font10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_PADDING_WIDTH);
            information.addCell(headerCell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_details_company) + " : ", boldFont10));
            phrase.add(new Chunk(timesheet.getCompany(), font10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_PADDING_WIDTH);
            information.addCell(headerCell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_details_employee) + " : ", boldFont10));
            phrase.add(new Chunk(timesheet.getEmployeeNo(), font10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_PADDING_WIDTH);
            information.addCell(headerCell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_details_department) + " : ", boldFont10));
            phrase.add(new Chunk(timesheet.getDepartment(), font10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_PADDING_WIDTH);
            information.addCell(headerCell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_details_periodstart) + " : ", boldFont10));
            phrase.add(new Chunk(Utils.formatDate(language, new Date(Long.parseLong(timesheet.getPeriodStart()))), font10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_PADDING_WIDTH);
            headerCell.setColspan(2);
            information.addCell(headerCell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_details_periodend) + " : ", boldFont10));
            phrase.add(new Chunk(Utils.formatDate(language, new Date(Long.parseLong(timesheet.getPeriodEnd()))), font10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_PADDING_WIDTH);
            headerCell.setColspan(2);
            information.addCell(headerCell);
            doc.add(information);

            // Blank paragraphs add vertical space between the header table and the summary
            // heading.
            doc.add(new Paragraph(new Chunk("\n\n\n", boldFont12)));
            doc.add(new Paragraph(new Chunk(getString(R.string.timesheet_pdf_summary_header) + " : ", boldFont12)));
            doc.add(new Paragraph(new Chunk("\n", boldFont12)));

            // Ten columns. The header row lists every work-type name plus Total, then three rows
            // (normal, 50 %, 100 %) each hold a label, the minutes for type 1 onward and the row
            // total. Every row therefore has typeOfWorks.length + 1 cells.
            final PdfPTable summaryNormal = new PdfPTable(10);
            summaryNormal.setTotalWidth(docWidth);
            summaryNormal.setLockedWidth(true);
            for (String deparment : typeOfWorks) {
                phrase = new Phrase();
                phrase.add(new Chunk(deparment, boldFont9));
                headerCell = new PdfPCell(phrase);
                headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
                headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                summaryNormal.addCell(headerCell);
            }
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_pdf_total), boldFont10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            summaryNormal.addCell(headerCell);
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_entry_normalworkinghours), boldFont9));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            summaryNormal.addCell(headerCell);
            // Starts at index 1, so type 0's minutes appear only in the row total, which the loop
            // in the first part sums over all entries.
            for (int i = 1; i < typeOfWorks.length; i++) {
                phrase = new Phrase();
                phrase.add(new Chunk(Utils.getHoursAndMinutesString(normalPerWork.get(i)), font10));
                headerCell = new PdfPCell(phrase);
                headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
                headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                summaryNormal.addCell(headerCell);
            }
            phrase = new Phrase();
            phrase.add(new Chunk(Utils.getHoursAndMinutesString(normalAll), boldFont10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            summaryNormal.addCell(headerCell);
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_entry_overtime50), boldFont9));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            summaryNormal.addCell(headerCell);
            for (int i = 1; i < typeOfWorks.length; i++) {
                phrase = new Phrase();
                phrase.add(new Chunk(Utils.getHoursAndMinutesString(overtime50PerWork.get(i)), font10));
                headerCell = new PdfPCell(phrase);
                headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
                headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                summaryNormal.addCell(headerCell);
            }
            phrase = new Phrase();
            phrase.add(new Chunk(Utils.getHoursAndMinutesString(overtime50All), boldFont10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            summaryNormal.addCell(headerCell);
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_entry_overtime100), boldFont9));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            summaryNormal.addCell(headerCell);
            for (int i = 1; i < typeOfWorks.length; i++) {
                phrase = new Phrase();
                phrase.add(new Chunk(Utils.getHoursAndMinutesString(overtime100PerWork.get(i)), font10));
                headerCell = new PdfPCell(phrase);
                headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
                headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                summaryNormal.addCell(headerCell);
            }
            phrase = new Phrase();
            phrase.add(new Chunk(Utils.getHoursAndMinutesString(overtime100All), boldFont10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_SMALL_PADDING_WIDTH);
            headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            summaryNormal.addCell(headerCell);
            doc.add(summaryNormal);

            // Entries always start on a fresh page.
            doc.newPage();
            doc.add(new Paragraph(new Chunk("\n", boldFont12)));
            doc.add(new Paragraph(new Chunk(getString(R.string.timesheet_pdf_entries_header) + " : ", boldFont12)));
            doc.add(new Paragraph(new Chunk("\n", boldFont12)));
            // Sixteen columns. The header and the first row of each entry span 2+1+1+2+4+2+2+2 =
            // 16, and the second row is a borderless 2-column spacer plus 14 columns of other
            // details.
            final PdfPTable entriesTable = new PdfPTable(16);
            entriesTable.setTotalWidth(docWidth);
            entriesTable.setLockedWidth(true);
            PdfPCell cell;
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_entry_date), boldFont9));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_SMALL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(2);
            entriesTable.addCell(cell);
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_entry_startingtime), boldFont9));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_SMALL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(1);
            entriesTable.addCell(cell);
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_entry_endingtime), boldFont9));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_SMALL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(1);
            entriesTable.addCell(cell);
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_pdf_work_header) + ": "
                    + getString(R.string.timesheet_pdf_work_type_subheader), boldFont9));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_SMALL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(2);
            entriesTable.addCell(cell);
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_pdf_work_header) + ": "
                    + getString(R.string.timesheet_pdf_work_details_subheader), boldFont9));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_SMALL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(4);
            entriesTable.addCell(cell);
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_entry_normalworkinghours), boldFont9));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_SMALL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(2);
            entriesTable.addCell(cell);
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_entry_overtime50), boldFont9));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_SMALL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(2);
            entriesTable.addCell(cell);
            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.timesheet_entry_overtime100), boldFont9));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_SMALL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setColspan(2);
            entriesTable.addCell(cell);
            // The entries follow the date order set by getEntries.
            for (TimesheetItem entry : entries) {

                phrase = new Phrase();
                phrase.add(new Chunk(Utils.formatDate(language, new Date(Long.parseLong(entry.getDate()))), font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_SMALL_PADDING_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(2);
                entriesTable.addCell(cell);
                phrase = new Phrase();
                phrase.add(new Chunk(entry.getStartingTimeString(), font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_SMALL_PADDING_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                entriesTable.addCell(cell);
                phrase = new Phrase();
                phrase.add(new Chunk(entry.getEndingTimeString(), font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_SMALL_PADDING_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(1);
                entriesTable.addCell(cell);
                phrase = new Phrase();
                phrase.add(new Chunk(typeOfWorks[entry.getTypeOfWork()], font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_SMALL_PADDING_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(2);
                entriesTable.addCell(cell);
                phrase = new Phrase();
                // Fills the details cell. For work types other than 2 the phrase stays empty and
                // the cell is blank.
                getEntryDescription(phrase, entry);
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_SMALL_PADDING_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(4);
                entriesTable.addCell(cell);
                phrase = new Phrase();
                phrase.add(new Chunk(entry.getNormalHoursRecap(), font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_SMALL_PADDING_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(2);
                entriesTable.addCell(cell);
                phrase = new Phrase();
                phrase.add(new Chunk(entry.getOvertime50HoursRecap(), font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_SMALL_PADDING_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(2);
                entriesTable.addCell(cell);
                phrase = new Phrase();
                phrase.add(new Chunk(entry.getOvertime100HoursRecap(), font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_SMALL_PADDING_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(2);
                entriesTable.addCell(cell);
                phrase = new Phrase();
                phrase.add(new Chunk("", font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_SMALL_PADDING_WIDTH);
                cell.setColspan(2);
                cell.setBorder(0);
                entriesTable.addCell(cell);
                phrase = new Phrase();
                phrase.add(new Chunk(getString(R.string.timesheet_entry_otherdetails) + ":  ", boldFont9));
                phrase.add(new Chunk(entry.getOtherDetails(), font10));
                cell = new PdfPCell(phrase);
                cell.setPadding(CELL_SMALL_PADDING_WIDTH);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setColspan(14);
                entriesTable.addCell(cell);
            }
            doc.add(entriesTable);
            doc.add(new Paragraph("  "));

            // Bottom table split 12:5 of 788 points, about 556 and 232. An empty cell is followed
            // by the sheet date, then another empty cell by the signature, so date and signature
            // stack in the right column.
            final PdfPTable bottom = new PdfPTable(new float[]{12, 5});
            bottom.setTotalWidth(docWidth);
            bottom.setLockedWidth(true);
            phrase = new Phrase();
            phrase.add(new Chunk("", font10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_PADDING_WIDTH);
            headerCell.setBorder(Rectangle.NO_BORDER);
            bottom.addCell(headerCell);
            phrase = new Phrase();
            phrase.add(new Chunk(Utils.formatDate(language, new Date(Long.parseLong(timesheet.getDate()))), font10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_PADDING_WIDTH);
            headerCell.setBorder(Rectangle.NO_BORDER);
            headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            bottom.addCell(headerCell);

            phrase = new Phrase();
            phrase.add(new Chunk("", font10));
            headerCell = new PdfPCell(phrase);
            headerCell.setPadding(CELL_PADDING_WIDTH);
            headerCell.setBorder(Rectangle.NO_BORDER);
            bottom.addCell(headerCell);

            // The signature is re-encoded to PNG in memory from the view's bitmap. The cast
            // expects a BitmapDrawable, which setImageBitmap installs.
            ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
            BitmapDrawable drawable1 = (BitmapDrawable) fv1.getDrawable();
            Bitmap bitmap1 = drawable1.getBitmap();
            bitmap1.compress(Bitmap.CompressFormat.PNG, 100, stream1);
            Image DrawsignImage1 = Image.getInstance(stream1.toByteArray());
            PdfPCell signCell1 = new PdfPCell(DrawsignImage1, true);
            signCell1.setPadding(CELL_PADDING_WIDTH);
            signCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
            // Negative bottom padding lets the image overlap the bottom border, which serves as
            // the signature line.
            signCell1.setPaddingBottom(-7);
            signCell1.setBorder(Rectangle.BOTTOM);
            bottom.addCell(signCell1);

            doc.add(bottom);
            doc.add(new Paragraph("  "));
            doc.add(new Paragraph("  "));
            doc.add(new Paragraph(getResources().getString(R.string.timesheet_pdf_bottom), font10));
        } catch (DocumentException e) {
            Log.d("PDF", e.getMessage());
        } catch (IOException i) {
            Log.d("PDF", i.getMessage());
        }
        doc.close();
    }

    /**
     * Returns <files path>/HSEQ Report/<getName()>.pdf and creates the folder if it does not
     * exist. The same call in generatePDF and sendTheEmail makes both use one file.
     */
    private String getFileName() {
        String fileSavePath = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File saveFile = new File(fileSavePath);
        if (!saveFile.exists())
            saveFile.mkdirs();

        return fileSavePath + getName() + ".pdf";
    }

    /**
     * The name is "Timesheet" followed by the name, period start and period end texts as
     * displayed, each after a space, passed through CommonUtil.filenameFilter. It serves as both
     * the mail subject and the PDF file name.
     */
    private String getName() {
        StringBuffer sb = new StringBuffer();
        sb.append("Timesheet");
        sb.append(" ").append(etName.getText().toString());
        sb.append(" ").append(etPeriodStart.getText().toString());
        sb.append(" ").append(etPeriodEnd.getText().toString());
        return CommonUtil.filenameFilter(sb.toString());
    }

    /**
     * Adds details only for work type 2: customer and project, plus material costs, driving and
     * comments when the entry is invoiced. Each detail goes on its own line after a bold label.
     */
    private void getEntryDescription(Phrase phrase, TimesheetItem entry) {
        if (entry.getTypeOfWork() == 2) {
            phrase.add(new Chunk(getString(R.string.timesheet_entry_customer) + ": ", boldFont9));
            phrase.add(new Chunk(entry.getCustomer(), font10));
            phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_project) + ": ", boldFont9));
            phrase.add(new Chunk(entry.getProject(), font10));
            if (entry.getShouldBeInvoiced() != 0) {
                phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_invoiced) + ": ", boldFont9));
                phrase.add(new Chunk(getString(R.string.Yes), font10));
                phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_materialcosts) + ": ", boldFont9));
                phrase.add(new Chunk(entry.getMaterialCosts() + "", font10));
                phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_driving) + ": ", boldFont9));
                phrase.add(new Chunk(entry.getDriving() + "", font10));
                phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_comments) + ": ", boldFont9));
                phrase.add(new Chunk(entry.getComments() + "", font10));
            }
        }
    }

    /**
     * Runs off the main thread. It saves the sheet, makes the PDF for the send types that mail (0
     * and 2), and posts to the server when that is enabled. It then reports 1 for success or 0
     * for any exception through mHandler.
     */
    private class LoadThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // Saving first means the JSON and the PDF reflect the latest header values on the
                // row.
                saveTimesheet();

                // getSendType and the SEND_TYPE_ constants are inherited; only the two mail types
                // build the PDF here.
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL)
                    generatePDF();
                if (AppConfiguration.SEND_TO_DB)
                    sendData();

                msg.what = 1;
            } catch (Exception e) {
                msg.what = 0;
            }

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch views and start
     * activities once LoadThread finishes.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            mProgressDialog.dismiss();
            // For SEND_TYPE_WEB, the inherited backAndShowMessage shows the result; every other
            // send type opens the mail chooser with the PDF.
            if (msg.what == 1) {
                // sending success!
                if (getSendType() == SEND_TYPE_WEB)
                    backAndShowMessage(getResources().getString(R.string.successToDatabase));
                else
                    sendTheEmail();

                // Marking the sheet sent with the current time in milliseconds makes later
                // sendEmail calls skip selectSendType. A failed send leaves the row unchanged.
                timesheet.setSent(1);
                timesheet.setSentTimestamp(Long.toString(System.currentTimeMillis()));
                timesheet.save();
            } else {
                //sending error..
                Toast.makeText(TimesheetActivity.this, getString(R.string.failToDatabase), Toast.LENGTH_LONG).show();
            }
        }

    };
}
