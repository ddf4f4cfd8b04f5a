/*
 * Shows one quick report form, chosen by a form number from 1 to 6. The user fills in its fields
 * and can attach up to three pictures, then saves the form into a Report or sends it by email.
 * onCreate builds the form from a Report passed in the intent, or from a new Report. Pictures go
 * from addImage or editImage to camera, gallery, crop and PhotoEditor activities, and each result
 * returns through onActivityResult into a per-slot working file with a "YES" flag in sph.
 * saveReport turns flagged working files into archive files named after the report id and clears
 * the flags. Sending saves first, then builds the HTML body, writes the XML and PDF files and
 * hands them to an email chooser.
 */
package com.melnebex.hseq.quickreports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.SVProgressHUD;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;

import harmony.java.awt.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

/**
 * The form number in index chooses the title, both spinner lists and the captions. Forms 3 and 6
 * hide the action field, and every later step (validation, email, XML, PDF) leaves that field out
 * for them.
 */
public class ContentActivity extends BaseReportActivity implements View.OnClickListener {

    /**
     * Used both as the padding of PDF cells and as the second relative column width of the title
     * table, where it gives a 25:9 split between title and logo.
     */
    private static int CELL_PADDING_WIDTH = 9;
    private TextView title;
    private TextView descTitle;
    private TextView spinner2Title;
    private TextView tvLocation;
    private TextView dateTitle;
    private TextView doItTitle;
    private EditText editTextDate;
    private EditText editTextDepartment;
    private EditText editTextProjectName;
    private EditText editTextDesc;
    private EditText editTextDoIt;
    private Spinner spinnerLocation;
    private Spinner spinnerAcident;
    /**
     * Form number from 1 to 6. It is also the suffix of the picture flag keys and of the working
     * picture file names, so each form keeps its own pictures.
     */
    private int index;
    private String doItString, spinner2TitleString, descTitleString, reportTitle;
    private Button clearButton;
    private Button saveButton;
    private Button sendButton;
    private Report report;
    /**
     * Picture slot (1 to 3) being worked on. onClick sets it before a dialog opens, and the
     * activity results read it later, so it must still name the same slot when the camera, crop or
     * editor returns.
     */
    private int imageIndex = 1;
    private ImageButton imageButton1;
    private ImageButton imageButton2;
    private ImageButton imageButton3;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;

    /**
     * Request codes let onActivityResult tell which launched activity is answering, so each value
     * must differ from the others.
     */
    private final int CAPTURE_IMAGE = 1;
    private final int PHOTORESOULT = 5;
    private final int PICKER_EMAIL = 3;
    private final int SUCCESS_SEND_EMAIL = 4;
    private final int SELECT_IMAGE = 2;
    private final int EDIT_PHOTO = 6;
    private final int GET_LARGETEXT1 = 11;
    private final int GET_LARGETEXT2 = 12;
    private final int REQ_CODE_EMAIL = 20;
    /**
     * Side length in pixels of each square thumbnail: a third of the screen width minus 30.
     */
    private int imageWith;
    /**
     * True when any slot holds a picture. saveReport recomputes it from the flags and saves the
     * report a second time only when it is true.
     */
    private boolean haveImage = false;
    /**
     * Highest picture slot in use. The most recent saveReport leaves it at the highest flagged
     * slot, and generaterPDF derives its page count from it.
     */
    private int imageNumber = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // For example, a 1080-pixel-wide screen gives 1080 / 3 - 30 = 330 pixels per thumbnail.
        imageWith = (getResources().getDisplayMetrics().widthPixels / 3) - 30;
        sph = new SharedPreferencesHelper(this);
        // A stored language code is applied only when it is non-empty. Otherwise the current
        // locale is left as it is.
        final String languageCode = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        if (languageCode != null && languageCode.length() >= 1) {
            LanguageUtil.setDefaultLocale(this, languageCode);
        }

        // A Report extra means a saved report is being reopened, and its form number comes from
        // the report. Otherwise an Integer "index" extra is required, because unboxing a missing
        // one throws a NullPointerException.
        if (getIntent().getExtras().get("report") != null) {
            report = (Report) getIntent().getExtras().get("report");
            report.setTransient(false);
            index = report.getIndexOfReport();
        } else {
            index = (Integer) getIntent().getExtras().get("index");
        }

        title = (TextView) findViewById(no.melnebex.mellorautils.R.id.formName);
        // Only numbers 1 to 6 set a title. Any other number leaves reportTitle null and the title
        // text as the layout gives it.
        switch (index) {
            case 1:
                title.setText(R.string.form1name);
                reportTitle = getResources().getString(R.string.form1);
                break;
            case 2:
                title.setText(R.string.form2name);
                reportTitle = getResources().getString(R.string.form2);
                break;
            case 3:
                title.setText(R.string.form3name);
                reportTitle = getResources().getString(R.string.form3);
                break;
            case 4:
                title.setText(R.string.form4name);
                reportTitle = getResources().getString(R.string.form4);
                break;
            case 5:
                title.setText(R.string.form5name);
                reportTitle = getResources().getString(R.string.form5);
                break;
            case 6:
                title.setText(R.string.form6name);
                reportTitle = getResources().getString(R.string.form6);
                break;
        }
        descTitle = (TextView) findViewById(R.id.tvDesc);
        spinner2Title = (TextView) findViewById(R.id.tvSpinner2);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        dateTitle = (TextView) findViewById(no.melnebex.mellorautils.R.id.tvDate);
        doItTitle = (TextView) findViewById(R.id.tvDoIt);

        //set requirement fields
        findViewById(R.id.starDesc).setVisibility(View.VISIBLE);
        findViewById(no.melnebex.mellorautils.R.id.starDate).setVisibility(View.VISIBLE);
        findViewById(R.id.starSpinner2).setVisibility(View.VISIBLE);
        findViewById(R.id.starLocation).setVisibility(View.VISIBLE);
        findViewById(R.id.starDoIt).setVisibility(View.VISIBLE);

        // Forms 3 and 6 relabel the category and description captions and hide the whole action
        // block.
        if (index == 3 || index == 6) {
            spinner2Title.setText(R.string.improvement_area);
            descTitle.setText(R.string.describe_the_proposal);
            findViewById(R.id.linearLayoutDoIt).setVisibility(View.GONE);
        }

        // The captions are read after relabelling, so the large-text editor, email, XML and PDF
        // all get the caption that matches the form.
        spinner2TitleString = spinner2Title.getText().toString();
        descTitleString = descTitle.getText().toString();
        doItString = doItTitle.getText().toString();

        /*-------Spinner-------*/
        spinnerLocation = (Spinner) findViewById(R.id.spinner1);
        // Forms 3 and 6 use their own location list. Saved location positions are only meaningful
        // against the list that was active when they were stored.
        if (index != 3 && index != 6) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.location, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinnerLocation.setAdapter(adapter);
        } else {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.location36, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinnerLocation.setAdapter(adapter);
        }


        // Each form gets its category list. A number outside 1 to 6 leaves this spinner without an
        // adapter, so its selected item would be null in the email and PDF.
        spinnerAcident = (Spinner) findViewById(R.id.spinner2);
        if (index == 1) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.typeOfIncident1, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinnerAcident.setAdapter(adapter);
        } else if (index == 2) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.typeOfIncident2, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinnerAcident.setAdapter(adapter);
        } else if (index == 4 || index == 5) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.typeOfIncident45, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinnerAcident.setAdapter(adapter);
        } else if (index == 3 || index == 6) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.improvementArea36, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinnerAcident.setAdapter(adapter);
        }

        editTextDepartment = (EditText) findViewById(R.id.editTextDepartment);
        editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);

        editTextDesc = (EditText) findViewById(R.id.editTextDesc);
        // Moves the cursor to the end of the text and stops the scrolling parent from taking the
        // drag while a finger is down, so a long description can scroll inside the field.
        // Returning false keeps normal handling, so the click listener below still fires.
        editTextDesc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.editTextDesc) {
                    Selection.setSelection(editTextDesc.getText(), editTextDesc.getText().length());
                    // Disallow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Allow the parent to intercept touch events again once the touch ends.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        // Opens LargeTextActivity with the caption and the current text. Its answer comes back
        // under GET_LARGETEXT1 and replaces this field's text.
        editTextDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContentActivity.this, LargeTextActivity.class);
                intent.putExtra("title", descTitleString);
                intent.putExtra("value", editTextDesc.getText().toString());
                startActivityForResult(intent, GET_LARGETEXT1);
            }
        });

        editTextDoIt = (EditText) findViewById(R.id.editTextDoIt);
        // Same touch handling as the description field, so the action text scrolls inside its own
        // box.
        editTextDoIt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.editTextDoIt) {
                    Selection.setSelection(editTextDoIt.getText(), editTextDoIt.getText().length());
                    // Disallow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Allow the parent to intercept touch events again once the touch ends.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });

        // Same large editor for the action text. Its result comes back under GET_LARGETEXT2.
        editTextDoIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContentActivity.this, LargeTextActivity.class);
                intent.putExtra("title", doItString);
                intent.putExtra("value", editTextDoIt.getText().toString());
                startActivityForResult(intent, GET_LARGETEXT2);
            }
        });

        /*-------EditTextDate-------*/
        editTextDate = (EditText) findViewById(R.id.editTextDate);
        // With TYPE_NULL no soft keyboard opens, so the date can only be set through the date and
        // time dialogs.
        editTextDate.setInputType(InputType.TYPE_NULL);
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog(editTextDate);
            }
        });
        /*-------Image Attach-------*/
        imageButton1 = (ImageButton) findViewById(R.id.ImageButton1);
        imageButton2 = (ImageButton) findViewById(R.id.ImageButton2);
        imageButton3 = (ImageButton) findViewById(R.id.ImageButton3);
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView3 = (ImageView) findViewById(R.id.imageView3);

        // All six picture views route to this activity's onClick, which tells them apart by id.
        // Add buttons start a new picture, and thumbnails go to editImage.
        imageButton1.setOnClickListener(this);
        imageButton2.setOnClickListener(this);
        imageButton3.setOnClickListener(this);
        imageView1.setOnClickListener(this);
        imageView2.setOnClickListener(this);
        imageView3.setOnClickListener(this);
        // Every thumbnail gets the same square size computed above.
        imageView1.setLayoutParams(new FrameLayout.LayoutParams(imageWith, imageWith));
        imageView2.setLayoutParams(new FrameLayout.LayoutParams(imageWith, imageWith));
        imageView3.setLayoutParams(new FrameLayout.LayoutParams(imageWith, imageWith));

        /*-------clearButton-------*/
        clearButton = (Button) findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The "Yes" choice sits on the negative button and "No" on the positive one, so
                // the button order must not be swapped without swapping the actions too.
                new AlertDialog.Builder(ContentActivity.this)
                        .setTitle(no.melnebex.mellorautils.R.string.clear_warning_message)
                        .setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the values sph stores for this form number, then resets
                                // the screen to the empty state: no thumbnails, only the first add
                                // button shown. The Report object and any files on disk are left
                                // as they are.
                                sph.removeAll(index);
                                spinnerLocation.setSelection(0);
                                spinnerAcident.setSelection(0);
                                editTextDepartment.setText("");
                                editTextProjectName.setText("");
                                editTextDesc.setText("");
                                editTextDoIt.setText("");
                                editTextDate.setText("");
                                imageView1.setImageDrawable(null);
                                imageView2.setImageDrawable(null);
                                imageView3.setImageDrawable(null);
                                imageView1.setVisibility(View.GONE);
                                imageView2.setVisibility(View.GONE);
                                imageView3.setVisibility(View.GONE);
                                imageButton1.setVisibility(View.VISIBLE);
                                imageButton2.setVisibility(View.GONE);
                                imageButton3.setVisibility(View.GONE);
                                haveImage = false;
                                imageNumber = 0;
                            }
                        })
                        .setPositiveButton(no.melnebex.mellorautils.R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });

        /*-------saveButton-------*/

        saveButton = (Button) findViewById(R.id.buttonSave);
        // The toast appears after every save, because saveReport does not report a failure to its
        // caller.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveReport();
                Toast.makeText(ContentActivity.this, getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
            }
        });


        /*-------sendEmailButton-------*/
        sendButton = (Button) findViewById(R.id.buttonSent);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first spinner position counts as nothing chosen, so both spinners must be at
                // position 1 or higher and the description must hold non-space text. For example,
                // form 2 with a location and category picked but only spaces in the action field
                // is refused with the empty message.
                if (spinnerLocation.getSelectedItemPosition() >= 1
                        && spinnerAcident.getSelectedItemPosition() >= 1
                        && editTextDesc.getText().toString().trim().length() >= 1) {

                    if (index != 3 && index != 6 && editTextDoIt.getText().toString().trim().length() < 1) {
                        Toast.makeText(ContentActivity.this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(ContentActivity.this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
                    return;
                }
                // Both stored settings must hold non-space text before sending. The email body and
                // PDF join them with a space as the reporter's name.
                String name = sph.getValue(SharedPreferencesHelper.SETTING1);
                String email = sph.getValue(SharedPreferencesHelper.SETTING2);
                if (name.trim().length() == 0 || email.trim().length() == 0) {
                    // The dialog cannot be dismissed by tapping outside it. Its two buttons only
                    // close it, and nothing is sent.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ContentActivity.this);
                    builder.setTitle(R.string.PleaseSettingFirst)
                            .setCancelable(false)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setNegativeButton(R.string.OpenSettings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    sentEmail();
                }
            }
        });

        // Restores a saved report. The spinner selections are stored as positions, so they depend
        // on the same arrays being loaded above.
        if (report != null) {
            editTextDate.setText(report.getDate());
            spinnerLocation.setSelection(report.getLocation());
            spinnerAcident.setSelection(report.getTypeOfIncident());
            editTextDepartment.setText(report.getDepartment());
            editTextProjectName.setText(report.getProjectName());
            editTextDesc.setText(report.getDesc());
            editTextDoIt.setText(report.getDoIt());

            // Archived pictures are read from this base path plus ".hseq/" and the name that
            // saveReport gave them, plus ".jpg".
            String extendStorePath = CommonUtil.getDefaultCaremaPath(this);

            // Each filled slot shows its thumbnail, hides its own add button and reveals the next
            // slot's button. After the three checks, imageNumber is the highest filled slot. A
            // failed load is only logged and leaves an empty visible thumbnail.
            if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
                imageView1.setVisibility(View.VISIBLE);
                imageButton1.setVisibility(View.GONE);
                imageButton2.setVisibility(View.VISIBLE);
                haveImage = true;
                imageNumber = 1;
                String path = extendStorePath + ".hseq/" + report.getImagePath1() + ".jpg";
                File f = new File(path);
                try {
                    URL u = f.toURL();
                    InputStream is = u.openStream();
                    imageView1.setImageBitmap(BitmapFactory.decodeStream(is));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

            if (report.getImagePath2() != null && report.getImagePath2().length() > 0) {
                imageView2.setVisibility(View.VISIBLE);
                imageButton2.setVisibility(View.GONE);
                imageButton3.setVisibility(View.VISIBLE);
                haveImage = true;
                imageNumber = 2;
                String path = extendStorePath + ".hseq/" + report.getImagePath2() + ".jpg";
                File f = new File(path);
                try {
                    URL u = f.toURL();
                    InputStream is = u.openStream();
                    imageView2.setImageBitmap(BitmapFactory.decodeStream(is));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

            if (report.getImagePath3() != null && report.getImagePath3().length() > 0) {
                imageView3.setVisibility(View.VISIBLE);
                imageButton3.setVisibility(View.GONE);
                haveImage = true;
                imageNumber = 3;
                String path = extendStorePath + ".hseq/" + report.getImagePath3() + ".jpg";
                File f = new File(path);
                try {
                    URL u = f.toURL();
                    InputStream is = u.openStream();
                    imageView3.setImageBitmap(BitmapFactory.decodeStream(is));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }
        } else {
            // A new report is marked in progress and tagged with the form number and its title. It
            // gets an id only when saveReport first calls save.
            report = new Report();
            report.setIndexOfReport(index);
            report.setType(title.getText().toString());
            report.setInProgress();

            // Clearing this form's stored values removes picture flags left by an earlier unsaved
            // form, so a new report starts with no working pictures counted.
            sph.removeAll(index);

            // Department is pre-filled from a stored setting.
            this.editTextDepartment.setText(this.sph.getValue(SharedPreferencesHelper.SETTING9));
            // Optional pre-fill from the intent. Presence of "date" alone decides it, and the
            // description and action values may then be null.
            if (getIntent().hasExtra("date")) {
                String date = getIntent().getStringExtra("date");
                String describe = getIntent().getStringExtra("describe");
                String actions = getIntent().getStringExtra("actions");
                editTextDate.setText(date);
                editTextDesc.setText(describe);
                editTextDoIt.setText(actions);
            }
        }
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {
        // Add buttons open the picture source dialog without the edit choice. Tapping a thumbnail
        // goes through editImage, which may add delete and edit choices.
        switch (v.getId()) {
            case R.id.ImageButton1:
                imageIndex = 1;
                addImage(false);
                break;
            case R.id.ImageButton2:
                imageIndex = 2;
                addImage(false);
                break;
            case R.id.ImageButton3:
                imageIndex = 3;
                addImage(false);
                break;
            case R.id.imageView1:
                imageIndex = 1;
                editImage();
                break;
            case R.id.imageView2:
                imageIndex = 2;
                editImage();
                break;
            case R.id.imageView3:
                imageIndex = 3;
                editImage();
                break;
            default:
                break;
        }
    }

    private void editImage() {
        // Delete is offered only for the last filled slot, so filled slots stay contiguous from
        // slot 1. For example, with slots 1 and 2 flagged the count is 2: tapping slot 2 offers
        // delete, edit and change, while tapping slot 1 goes straight to addImage(true). The count
        // comes from the flags only, so slots holding only archived pictures count as empty here.
        if (imageIndex == getTheImagesCount()) {
            new AlertDialog.Builder(ContentActivity.this)
                    .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Deleting clears the slot's flag, hides its thumbnail, shows its add
                            // button again and hides the next slot's button. The report's archive
                            // path and the files on disk are not changed.
                            if (imageIndex == 3) {
                                imageButton3.setVisibility(View.VISIBLE);
                                imageView3.setImageBitmap(null);
                                imageView3.setVisibility(View.GONE);
                                sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
                                sph.commit();
                            } else if (imageIndex == 2) {
                                imageButton2.setVisibility(View.VISIBLE);
                                imageButton3.setVisibility(View.GONE);
                                imageView2.setImageBitmap(null);
                                imageView2.setVisibility(View.GONE);
                                sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
                                sph.commit();
                            } else if (imageIndex == 1) {
                                imageButton1.setVisibility(View.VISIBLE);
                                imageButton2.setVisibility(View.GONE);
                                imageView1.setImageBitmap(null);
                                imageView1.setVisibility(View.GONE);
                                sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
                                sph.commit();
                            }
                        }
                    }).setNeutralButton(R.string.editImage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The path sent to PhotoEditor must match the one the EDIT_PHOTO result
                    // rebuilds. Both use isArchivedImage and imageIndex, which must not change
                    // while the editor is open.
                    String path;
                    if (isArchivedImage()) {
                        path = CommonUtil.getDefaultCaremaPath(ContentActivity.this)
                                + ".hseq/" + (imageIndex == 1 ? report.getImagePath1() : (imageIndex == 2 ? report.getImagePath2() : report.getImagePath3()))
                                + ".jpg";
                    } else {
                        // Working file name: "hseq", then the slot, then the form number. For
                        // example, slot 2 of form 4 gives "hseq24.jpg".
                        path = CommonUtil.getDefaultCaremaPath(ContentActivity.this) + "hseq" + imageIndex + index + ".jpg";
                    }
                    Intent intent = new Intent(ContentActivity.this, PhotoEditor.class);
                    intent.putExtra("filepath", path);
                    startActivityForResult(intent, EDIT_PHOTO);
                }
            }).setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Change reuses the source dialog. A new picture overwrites this slot's
                    // working file and sets its flag again.
                    addImage(true);
                }
            }).show();
        } else {
            addImage(true);
        }
    }

    private int getTheImagesCount() {
        // The slots are checked from 3 down, so the first non-empty flag gives the count. For
        // example, if only PIC_PATH2 plus the form number is set, the result is 2; with no flags
        // it is 0.
        int count = 0;
        if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
            count = 3;
        } else if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) {
            count = 2;
        } else if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
            count = 1;
        }
        return count;
    }

    /**
     * True when the current slot's picture should be read from its archive name: the report is
     * saved, the slot has an archive name and no newer working file is flagged for it.
     */
    private boolean isArchivedImage() {
        // A report that has never been saved has no archive files, so its pictures always come
        // from the working files.
        if (report == null || report.getId() <= 0) {
            return false;
        }
        String name = imageIndex == 1 ? report.getImagePath1() : (imageIndex == 2 ? report.getImagePath2() : report.getImagePath3());
        // For example, saved report 17 with slot 1 named "report1_17" and no slot 1 flag reads the
        // archive file. Once a new picture sets the flag, the working file wins until the next
        // save.
        return name != null && name.length() > 0 && sph.getValue(picFlag()).length() == 0;
    }

    /** The preference key whose flag marks the current slot's working file as not yet archived. */
    private String picFlag() {
        // For example, slot 3 of form 5 gives PIC_PATH3 followed by "5".
        return (imageIndex == 1 ? SharedPreferencesHelper.PIC_PATH1 : (imageIndex == 2 ? SharedPreferencesHelper.PIC_PATH2 : SharedPreferencesHelper.PIC_PATH3)) + index;
    }

    private void addImage(boolean edit) {
        // Both sources end in startPhotoZoom, so every new picture is cropped square before it
        // reaches a slot. The edit flag only adds the third button that opens PhotoEditor.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ContentActivity.this);
        alertDialog.setNegativeButton(R.string.select_picture,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // The gallery result returns under SELECT_IMAGE, and onActivityResult
                        // passes its content URI to startPhotoZoom.
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                                SELECT_IMAGE);
                    }
                });
        alertDialog.setPositiveButton(R.string.take_picture,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (ContentActivity.this.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA)) {

                            // The camera always writes to the same "Pic.jpg" under getFilesPath
                            // plus "/.hseq", so each capture replaces the last one. The
                            // CAPTURE_IMAGE handler rebuilds this exact path.
                            File picturesDir = new File(CommonUtil.getFilesPath(ContentActivity.this) + "/.hseq");
                            File picFile = new File(picturesDir.getPath(), "Pic.jpg");
                            if (!picturesDir.exists()) {
                                picturesDir.mkdirs();
                            }
                            // The file is created empty before capture so the camera has an
                            // existing target. A creation failure is only logged, and the capture
                            // still starts.
                            if (!picFile.exists()) {
                                try {
                                    picFile.createNewFile();
                                } catch (IOException e) {
                                    Log.d("", e.getMessage());
                                }
                            }

                            // The answer returns under CAPTURE_IMAGE. Only RESULT_OK goes on to
                            // cropping.
                            FileUtils.startActionCapture(ContentActivity.this, picFile, CAPTURE_IMAGE);
                        } else {
                            Toast.makeText(getBaseContext(), "Camera is not available", Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                });
        if (edit) {
            // Same path choice as in editImage, so the EDIT_PHOTO result finds the file the editor
            // was given.
            alertDialog.setNeutralButton(R.string.editImage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String path;
                    if (isArchivedImage()) {
                        path = CommonUtil.getDefaultCaremaPath(ContentActivity.this)
                                + ".hseq/" + (imageIndex == 1 ? report.getImagePath1() : (imageIndex == 2 ? report.getImagePath2() : report.getImagePath3()))
                                + ".jpg";
                    } else {
                        path = CommonUtil.getDefaultCaremaPath(ContentActivity.this) + "hseq" + imageIndex + index + ".jpg";
                    }
                    Intent intent = new Intent(ContentActivity.this, PhotoEditor.class);
                    intent.putExtra("filepath", path);
                    startActivityForResult(intent, EDIT_PHOTO);
                }
            });
        }
        alertDialog.show();
    }

    public void startPhotoZoom(Uri uri) {
        // Asks a crop activity for a square crop, scaled to the screen width minus 20 on each
        // side. For example, a 1080-pixel screen gives 1060 × 1060. The PHOTORESOULT handler reads
        // the output from "Temp.jpg" in the same ".hseq" folder.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        File picturesDir = new File(CommonUtil.getFilesPath(ContentActivity.this) + "/.hseq");
        // The folder is created first so the crop activity can write its output there.
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }

        // The cropped image is written to Temp.jpg
        Uri tempUri = Uri.fromFile(new File(picturesDir.getPath(), "Temp.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

        intent.putExtra("crop", "true");
        // square aspect ratio
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        int DISPLAY_WIDTH = getResources().getDisplayMetrics().widthPixels - 20;
        intent.putExtra("outputX", DISPLAY_WIDTH);
        intent.putExtra("outputY", DISPLAY_WIDTH);
        intent.putExtra("scale", true);
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * save the form
     */

    private void saveReport() {
        // Copies every field into the report before the first save, because save returns the id
        // that names the archive pictures. The location is stored both as a position, for
        // reopening, and as text.
        report.setDate(editTextDate.getText().toString());
        report.setDepartment(editTextDepartment.getText().toString());
        report.setProjectName(editTextProjectName.getText().toString());
        report.setDesc(editTextDesc.getText().toString());
        report.setDoIt(editTextDoIt.getText().toString());
        report.setLocation(spinnerLocation.getSelectedItemPosition());
        report.setLocationStr(spinnerLocation.getSelectedItem().toString());
        report.setTypeOfIncident(spinnerAcident.getSelectedItemPosition());
        // The id becomes the archive name suffix. For example, id 17 gives "report1_17",
        // "report2_17" and "report3_17".
        int reportId = report.save();

        // Reset here and rebuilt only from the flags, so pictures already archived with no new
        // flag do not count toward imageNumber.
        haveImage = false;
        imageNumber = 0;

        String imageName1;

        // For a flagged slot, the working file "hseq1" plus the form number is read, written again
        // as the archive file, and the flag is cleared. If the working file cannot be read,
        // getBitmap returns null and compress then throws inside saveBitmapForArchive, where it is
        // only logged. The archive name is set on the report either way.
        if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
            haveImage = true;
            imageNumber = 1;
            imageName1 = "report1_" + reportId;
            report.setImagePath1(imageName1);
            saveBitmapForArchive(getBitmap(1), report.getImagePath1());

            sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
            // apply writes the cleared flag in the background, while other picture code uses
            // commit, which writes at once.
            sph.apply();
        }

        if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) {
            haveImage = true;
            imageNumber = 2;
            imageName1 = "report2_" + reportId;
            report.setImagePath2(imageName1);
            saveBitmapForArchive(getBitmap(2), report.getImagePath2());

            sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
            sph.apply();
        }

        if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
            haveImage = true;
            imageNumber = 3;
            imageName1 = "report3_" + reportId;
            report.setImagePath3(imageName1);
            saveBitmapForArchive(getBitmap(3), report.getImagePath3());

            sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
            sph.apply();
        }

        // The second save stores the archive names set above. When no slot was flagged, the first
        // save already holds every field and the earlier names are kept.
        if (haveImage) {
            report.save();
        }
    }

    private void sentEmail() {
        // Saving first creates the archive pictures that the PDF embeds, and the report is then
        // saved again with its sent status.
        saveReport();
        report.setSent();
        report.save();

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/html");
        // The recipient address comes from a stored setting.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sph.getValue(SharedPreferencesHelper.SETTING4)});
        String appName = AppConfiguration.APP_NAME;
        // The placeholder in the subject string is replaced with the configured app name.
        String subject = getResources().getString(R.string.subject).replace("«APP NAME»", appName);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        ArrayList<Uri> uris = new ArrayList<Uri>();

        // getEmailBody also writes the PDF and the XML file, so it must run before those files are
        // attached below.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getEmailBody()));
        File fileIn = new File(getFileName());
        Log.d("file", fileIn.getAbsolutePath());
        uris.add(Uri.fromFile(fileIn));

        final String reportDir = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File reportDirFile = new File(reportDir);
        if (!reportDirFile.exists()) {
            reportDirFile.mkdirs();
        }
        // This path must match the one getEmailBody writes. Both are built from the form's title
        // text, so each send of the same form overwrites the same files.
        String reportPath = reportDir + title.getText().toString() + ".xml";
        File xml = new File(reportPath);
        uris.add(Uri.fromFile(xml));

        if (uris.size() > 0) {
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        // The chooser's return comes back under REQ_CODE_EMAIL and closes this screen.
        startActivityForResult(Intent.createChooser(intent, "Email:"), REQ_CODE_EMAIL);
    }

    private String getEmailBody() {
        // Builds the HTML body and the XML file side by side, field by field in the same order.
        // Only the HTML is returned. The XML goes to disk, and the PDF is regenerated along the
        // way.
        StringBuffer xmlBuf = new StringBuffer();
        xmlBuf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xmlBuf.append("<HSEQ>\n");


        StringBuffer htmlBuf = new StringBuffer();
        htmlBuf.append("<html>");

        // Line breaks in the header text become HTML breaks so they show in the email.
        String mailHead = getResources().getString(R.string.mailHead).replace("\n", "<br>");
        htmlBuf.append(mailHead);
        htmlBuf.append("<br><br><br>");

        htmlBuf.append("<h4><b>");
        htmlBuf.append(reportTitle);
        htmlBuf.append("</b></h4><br>");
        xmlBuf.append("<Type>");
        xmlBuf.append(reportTitle);
        xmlBuf.append("</Type>\n");

        htmlBuf.append("<b>");
        htmlBuf.append(getResources().getString(R.string.date));
        htmlBuf.append("</b> : ");
        htmlBuf.append(editTextDate.getText().toString());
        htmlBuf.append("<br>");
        xmlBuf.append("<DateAndTime>");
        // Typed text goes into the XML through htmlEncode, so characters such as "<" or "&" do not
        // break the markup.
        xmlBuf.append(TextUtils.htmlEncode(editTextDate.getText().toString()));
        xmlBuf.append("</DateAndTime>\n");

        // Reporter name is the two stored settings joined by a space, as on the PDF.
        String name = sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2);
        htmlBuf.append("<b>");
        htmlBuf.append(getResources().getString(R.string.ReportBy));
        htmlBuf.append("</b> : ");
        htmlBuf.append(name);
        htmlBuf.append("<br>");
        xmlBuf.append("<ReportBy>");
        xmlBuf.append(TextUtils.htmlEncode(name));
        xmlBuf.append("</ReportBy>\n");

        htmlBuf.append("<b>");
        htmlBuf.append(getResources().getString(R.string.location));
        htmlBuf.append("</b> : ");
        htmlBuf.append(spinnerLocation.getSelectedItem().toString());
        htmlBuf.append("<br>");
        xmlBuf.append("<Location>");
        xmlBuf.append(spinnerLocation.getSelectedItem().toString());
        xmlBuf.append("</Location>\n");

        htmlBuf.append("<b>");
        htmlBuf.append(getResources().getString(R.string.department));
        htmlBuf.append("</b> : ");
        htmlBuf.append(editTextDepartment.getText().toString());
        htmlBuf.append("<br>");
        xmlBuf.append("<Department>");
        xmlBuf.append(TextUtils.htmlEncode(editTextDepartment.getText().toString()));
        xmlBuf.append("</Department>\n");

        htmlBuf.append("<b>");
        htmlBuf.append(spinner2TitleString);
        htmlBuf.append("</b> : ");
        htmlBuf.append(spinnerAcident.getSelectedItem().toString());
        htmlBuf.append("<br>");
        // The XML tag name follows the form type, while the HTML uses the captured spinner
        // caption.
        if (index == 3 || index == 6) {
            xmlBuf.append("<ImprovementArea>");
            xmlBuf.append(spinnerAcident.getSelectedItem().toString());
            xmlBuf.append("</ImprovementArea>\n");
        } else {
            xmlBuf.append("<TypeOfIncident>");
            xmlBuf.append(spinnerAcident.getSelectedItem().toString());
            xmlBuf.append("</TypeOfIncident>\n");
        }

        htmlBuf.append("<b>");
        htmlBuf.append(getResources().getString(R.string.project_name_reference));
        htmlBuf.append("</b> : ");
        htmlBuf.append(editTextProjectName.getText().toString());
        htmlBuf.append("<br>");
        xmlBuf.append("<ProjectNameOrReference>");
        xmlBuf.append(TextUtils.htmlEncode(editTextProjectName.getText().toString()));
        xmlBuf.append("</ProjectNameOrReference>\n");

        htmlBuf.append("<b>");
        htmlBuf.append(descTitleString);
        htmlBuf.append("</b> : ");
        // Line breaks in the description become HTML breaks, so multi-line text keeps its shape in
        // the email.
        htmlBuf.append(editTextDesc.getText().toString().replaceAll("\n", "<br>"));
        htmlBuf.append("<br>");
        xmlBuf.append("<DescribeTheIncident>");
        xmlBuf.append(TextUtils.htmlEncode(editTextDesc.getText().toString()).replaceAll("/n", "<br>"));
        xmlBuf.append("</DescribeTheIncident>\n");

        // Forms 3 and 6 have no action field, so both outputs leave it out.
        if (index != 6 && index != 3) {
            htmlBuf.append("<b>");
            htmlBuf.append(doItString);
            htmlBuf.append("</b> : ");
            htmlBuf.append(editTextDoIt.getText().toString().replaceAll("\n", "<br>"));
            htmlBuf.append("<br>");
            xmlBuf.append("<WhatDidYouDoAboutIt>");
            xmlBuf.append(TextUtils.htmlEncode(editTextDoIt.getText().toString()).replaceAll("/n", "<br>"));
            xmlBuf.append("</WhatDidYouDoAboutIt>\n");
        }

        htmlBuf.append("<br><br>");
        // The configuration flag chooses between a custom closing text and the standard closing
        // lines.
        if (AppConfiguration.CUSTOM_MAIL_PDF) {
            htmlBuf.append(getString(R.string.bottomMail));
        } else {
            htmlBuf.append(getString(R.string.website, "&nbsp;<a href=\"www.company.example\">"
                    + getString(R.string.company_name) + "</a>&nbsp;"));
            htmlBuf.append("&nbsp;");
            htmlBuf.append(getResources().getString(R.string.appname));
            htmlBuf.append("<br><br>");
            htmlBuf.append("<font color=red><b>");
            htmlBuf.append(getResources().getString(R.string.bottomMessage, "&nbsp;<a href=\"www" +
                    ".company.example\">" + getResources().getString(R.string.melnebexUrl) + "</a>&nbsp;"));
            htmlBuf.append("</b></font>");
        }
        htmlBuf.append("</html>");

        // The PDF is rewritten on every call, so its content always matches the fields at send
        // time.
        generaterPDF();
        xmlBuf.append("</HSEQ>");

        // A failure to open the XML file is only logged. sentEmail still attaches the path.
        try {
            final String reportDir = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
            File reportDirFile = new File(reportDir);
            if (!reportDirFile.exists()) {
                reportDirFile.mkdirs();
            }
            String reportPath = reportDir + title.getText().toString() + ".xml";
            File f = new File(reportPath);
            PrintWriter out = new PrintWriter(f);
            out.print(xmlBuf.toString());
            out.close();
        } catch (FileNotFoundException e) {
            Log.d("FileNotFoundException", e.getMessage());
        }

        return htmlBuf.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The request code decides the branch. Email, photo edit and large-text results return
        // early. The camera branch falls through, and then a null data intent stops every later
        // branch.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CODE_EMAIL) {
            // resultCode is not checked here: returning from the chooser shows the sent message
            // for 2500 ms, and the same delay then closes this screen with RES_CODE_FINISH.
            SVProgressHUD.showInViewWithoutIndicator(this, SVProgressHUD.Style.SUCCESS,
                    getString(R.string.reportSent), 2500);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(ReportsArchiveActivity.RES_CODE_FINISH);
                    finish();
                }
            }, 2500);
            return;
        }

        if (requestCode == EDIT_PHOTO) {
            // RGB_565 uses 2 bytes per pixel instead of 4, halving the decoded memory at the cost
            // of alpha and colour depth.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inInputShareable = true;
            String path;
            try {
                // A saved report (id above zero) keeps its pictures under ".hseq/" with the names
                // given in saveReport, while a new or not yet archived picture only has the working
                // file. This path must match the one sent to the editor.
                if (isArchivedImage()) {
                    path = CommonUtil.getDefaultCaremaPath(this)
                            + ".hseq/" + (imageIndex == 1 ? report.getImagePath1() : (imageIndex == 2 ? report.getImagePath2() : report.getImagePath3()))
                            + ".jpg";
                } else {
                    path = CommonUtil.getDefaultCaremaPath(this) + "hseq" + imageIndex + index + ".jpg";
                }
                // The editor's "_edit" copy is preferred and the unedited file is used when it
                // cannot be decoded. For example, "hseq24.jpg" is first tried as
                // "hseq24_edit.jpg".
                Bitmap photo = BitmapFactory.decodeFile(path.replace(".jpg", "_edit.jpg"), options);
                if (photo == null) {
                    photo = BitmapFactory.decodeFile(path, options);
                }
                haveImage = true;
                switch (imageIndex) {
                    case 1:
                        imageView1.setImageBitmap(photo);
                        break;
                    case 2:
                        imageView2.setImageBitmap(photo);
                        break;
                    case 3:
                        imageView3.setImageBitmap(photo);
                        break;
                }
                // Saving the result moves it into the working file for this slot and deletes the
                // "_edit" copy, so later edits start from this result. The slot is flagged so the
                // next save archives it.
                saveBitmap(photo);
                sph.putValue(picFlag(), "YES");
                sph.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Only a successful capture goes on to cropping, using the fixed file the camera was
        // given. The data intent may be null here, which is why this branch comes before the null
        // check.
        if (requestCode == CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            File picturesDir = new File(CommonUtil.getFilesPath(ContentActivity.this) + "/.hseq");
            File picFile = new File(picturesDir.getPath(), "Pic.jpg");
            Uri fileUri = Uri.fromFile(picFile);
            startPhotoZoom(fileUri);
        }

        // The large editor's answer replaces the field text. The text-edit branches return so no
        // picture branch can run for them.
        if (requestCode == GET_LARGETEXT1 && resultCode == Activity.RESULT_OK) {
            editTextDesc.setText(data.getExtras().get("value").toString());
            return;
        }

        if (requestCode == GET_LARGETEXT2 && resultCode == Activity.RESULT_OK) {
            editTextDoIt.setText(data.getExtras().get("value").toString());
            return;
        }

        // Every branch below reads data or follows a picker result, so they are all skipped when
        // no intent came back.
        if (data == null) {
            return;
        }

        if (requestCode == SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            // The picked picture goes through the same square crop as a camera shot.
            startPhotoZoom(data.getData());
        }

        if (requestCode == PICKER_EMAIL && resultCode == Activity.RESULT_OK) {
            return;
        }

        if (requestCode == SUCCESS_SEND_EMAIL && resultCode == Activity.RESULT_OK) {
            // This branch only makes sure the picture base folder exists.
            String extendStorePath = CommonUtil.getDefaultCaremaPath(this);
            File picturesDir = new File(extendStorePath);
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }
        } else if (requestCode == PHOTORESOULT) {
            // The crop result in "Temp.jpg" becomes the slot's working file and thumbnail. The
            // next slot's add button appears, and the "YES" flag makes getTheImagesCount and
            // saveReport see the slot. Any failure, such as a missing "Temp.jpg", is only logged.
            try {
                File picturesDir = new File(CommonUtil.getFilesPath(ContentActivity.this) + "/.hseq");
                File picFile = new File(picturesDir.getPath(), "Temp.jpg");
                FileInputStream fis = new FileInputStream(picFile);
                Bitmap bitmap1 = BitmapFactory.decodeStream(fis);
                // saveBitmap also deletes any old "_edit" copy, so a later edit cannot bring back
                // the previous picture.
                saveBitmap(bitmap1);

                haveImage = true;

                switch (imageIndex) {
                    case 1:
                        imageView1.setImageBitmap(bitmap1);
                        imageView1.setVisibility(View.VISIBLE);
                        imageButton1.setVisibility(View.GONE);
                        imageButton2.setVisibility(View.VISIBLE);
                        sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "YES");
                        sph.commit();
                        break;
                    case 2:
                        imageView2.setImageBitmap(bitmap1);
                        imageView2.setVisibility(View.VISIBLE);
                        imageButton2.setVisibility(View.GONE);
                        imageButton3.setVisibility(View.VISIBLE);
                        sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "YES");
                        sph.commit();
                        break;
                    case 3:
                        imageView3.setImageBitmap(bitmap1);
                        imageView3.setVisibility(View.VISIBLE);
                        imageButton3.setVisibility(View.GONE);
                        sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "YES");
                        sph.commit();
                        break;
                }
            } catch (Exception ex) {
                Log.d("", ex.getMessage());
            }
        }
    }

    private void saveBitmap(Bitmap bmp) {
        // Writes the picture at full JPEG quality to the working file of the current slot and
        // form. The folder path is joined directly to the file name, so it must end with a
        // separator. Any failure, including a null bitmap, is only logged.
        try {
            String storePath = CommonUtil.getDefaultCaremaPath(this);
            File file = new File(storePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String path = storePath + "hseq" + imageIndex + index + ".jpg";
            // The editor's copy is deleted first, because the EDIT_PHOTO handler prefers it over
            // the working file.
            new File(path.replace(".jpg", "_edit.jpg")).delete();
            File myFile = new File(path);

            FileOutputStream out = new FileOutputStream(myFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out); //100-best quality
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("Could not save", e.toString());
        }
    }

    private void saveBitmapForArchive(Bitmap bmp, String fileName) {
        // Writes a picture under ".hseq" with the given archive name, where loadReport-time code
        // and generaterPDF look for it. Failures are only logged, so the report may name an
        // archive file that was never written.
        try {
            String storePath = CommonUtil.getDefaultCaremaPath(this);
            File picturesDir = new File(storePath + "/.hseq");
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }
            File myFile = new File(picturesDir.getPath() + File.separator + fileName + ".jpg");

            FileOutputStream out = new FileOutputStream(myFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out); //100-best quality
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("Could not save", e.toString());
        }
    }

    private Bitmap getBitmap(int currentStatus) {
        // Reads the working file for a slot of the current form. For example, slot 3 of form 1
        // reads "hseq31.jpg". It returns null and logs if the file cannot be opened.
        String extendStorePath = CommonUtil.getDefaultCaremaPath(this);
        String path = extendStorePath + "hseq" + currentStatus + index + ".jpg";
        File f = new File(path);
        try {
            URL u = f.toURL();
            InputStream is = u.openStream();
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Log.d("getBitmap", e.getMessage());
            return null;
        }
    }

    private void generaterPDF() {
        // Writes the A4 PDF to getFileName in a fixed order: title and logo, field grid,
        // description and action, sign-off boxes, signature row, closing text, then the archived
        // pictures. The footer phrase is numbered.
        Document document = new Document(PageSize.A4);
        final HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", baseFont), true);
        footer.setBorder(0);
        document.setFooter(footer);
        try {
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(
                    getFileName()));
            writer.setPageEvent(new Watermark());
            // Reset to 1 for each new document before it opens.
            pageNumberForPDF = 1;
            document.open();

            // For example, 0 pictures gives 1, one or two give 2, and three give 3.
            if (imageNumber == 0) {
                document.setPageCount(1);
            } else if (imageNumber <= 2) {
                document.setPageCount(2);
            } else if (imageNumber == 3) {
                document.setPageCount(3);
            }

            PdfPTable table = null;
            PdfPCell cell = null;
            Phrase phrase = null;

            // A4 is 595 points wide, so the tables are 595 - 72 = 523 points wide, leaving 36
            // points on each side.
            float width = document.getPageSize().getWidth() - 72;

            // A 25:9 ratio across 523 points gives the title about 385 points and the logo about
            // 138.
            float[] fl = {25f, CELL_PADDING_WIDTH};
            table = new PdfPTable(fl);
            table.setTotalWidth(width);
            table.setLockedWidth(true);

            //Title and logo image
            phrase = new Phrase(reportTitle, boldFont22);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);

            // The logo drawable is turned into bytes so iText can load it as an image.
            Image image = Image.getInstance(getImageStream(getResources(), R.drawable.logo300)
                    .toByteArray());
            // The true flag scales the logo to fit its cell.
            cell = new PdfPCell(image, true);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
            document.add(table);

            // Two equal columns, so the six field cells below make three rows.
            float[] fl2 = {2f, 2f};

            table = new PdfPTable(fl2);
            table.setTotalWidth(width);
            table.setLockedWidth(true);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.date) + " : ", boldFont10));
            phrase.add(new Chunk(editTextDate.getText().toString(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.ReportBy) + " : ", boldFont10));
            String name = sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2);
            phrase.add(new Chunk(name, font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.location) + " : ", boldFont10));
            phrase.add(new Chunk(spinnerLocation.getSelectedItem().toString(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.department).trim() + " : ", boldFont10));
            phrase.add(new Chunk(editTextDepartment.getText().toString(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(spinner2TitleString + " : ", boldFont10));
            phrase.add(new Chunk(spinnerAcident.getSelectedItem().toString(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.project_name_reference) + " : ", boldFont10));
            phrase.add(new Chunk(editTextProjectName.getText().toString(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            document.add(table);

            // Blank paragraphs act as vertical space between blocks.
            document.add(new Paragraph("  "));

            table = new PdfPTable(1);
            table.setTotalWidth(width);
            table.setLockedWidth(true);

            phrase = new Phrase();
            phrase.add(new Chunk(descTitleString, boldFont10));
            phrase.add(new Chunk("\n\n"));
            phrase.add(new Chunk(editTextDesc.getText().toString(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            // Forms 3 and 6 get an empty cell of the same kind in place of the action text, so the
            // table shape stays the same.
            phrase = new Phrase();
            if (index != 6 && index != 3) {
                phrase.add(new Chunk(doItString, boldFont10));
                phrase.add(new Chunk("\n\n"));
                phrase.add(new Chunk(editTextDoIt.getText().toString(), font10));
            } else {
                phrase.add(new Chunk("\n\n\n\n"));
            }
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            document.add(table);

            document.add(new Paragraph(" "));

            document.add(new Phrase(getString(R.string.pdf10), boldFont12));

            // Sign-off table: the first and last boxes span both columns, and the two middle ones
            // share a row. The runs of newlines leave room for handwriting.
            float[] fl3 = {25f, 25f};
            table = new PdfPTable(fl3);
            table.setTotalWidth(width);
            table.setLockedWidth(true);

            phrase = new Phrase();
            if (index == 3 || index == 6) {
                phrase.add(new Chunk(getString(R.string.pdf12), boldFont10));
            } else {
                phrase.add(new Chunk(getString(R.string.pdf1), boldFont10));
            }
            phrase.add(new Chunk("\n\n\n\n\n\n\n\n"));
            cell = new PdfPCell(phrase);
            cell.setColspan(2);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.pdf2), boldFont10));
            phrase.add(new Chunk("\n\n\n\n"));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.pdf3), boldFont10));
            phrase.add(new Chunk("\n\n\n\n"));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            phrase = new Phrase();
            phrase.add(new Chunk(getString(R.string.pdf4), boldFont10));
            phrase.add(new Chunk("\n\n\n\n\n\n\n\n"));
            cell = new PdfPCell(phrase);
            cell.setColspan(2);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            document.add(table);

            document.add(new Paragraph("  "));

            // Relative widths 2, 2, 0.5, 2, 2 give a label and an answer column on each side of a
            // narrow gap. Border value 2 is the bottom edge, so default cells draw only a line to
            // sign on.
            float[] fl4 = {2, 2, 0.5f, 2, 2};
            PdfPTable table2 = new PdfPTable(fl4);
            table2.getDefaultCell().setBorder(2);
            table2.setTotalWidth(width);
            table2.setLockedWidth(true);
            table2.setHorizontalAlignment(Element.ALIGN_LEFT);

            PdfPCell cell1 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf5), boldFont10));
            cell1.setBorder(Rectangle.NO_BORDER);
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table2.addCell(cell1);
            table2.addCell(new Phrase("\n", font8));
            PdfPCell cell2 = new PdfPCell(new Phrase("  ", boldFont10));
            cell2.setBorder(Rectangle.NO_BORDER);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table2.addCell(cell2);
            PdfPCell cell3 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf6), boldFont10));
            cell3.setBorder(Rectangle.NO_BORDER);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table2.addCell(cell3);

            table2.addCell(new Phrase("\n", font8));

            // A five-column spacer cell spans the whole row and separates the two signature rows.
            PdfPCell cell5 = new PdfPCell(new Phrase("  ", font5));
            cell5.setColspan(5);
            cell5.setBorder(Rectangle.NO_BORDER);
            table2.addCell(cell5);
            PdfPCell cell6 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf7), boldFont10));
            cell6.setBorder(Rectangle.NO_BORDER);
            cell6.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table2.addCell(cell6);
            table2.addCell(new Phrase("\n", font10));

            PdfPCell cell7 = new PdfPCell(new Phrase("  ", boldFont10));
            cell7.setBorder(Rectangle.NO_BORDER);
            cell7.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table2.addCell(cell7);


            PdfPCell cell8 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf8), boldFont10));
            cell8.setBorder(Rectangle.NO_BORDER);
            cell8.setVerticalAlignment(Element.ALIGN_BOTTOM);
            table2.addCell(cell8);
            table2.addCell(new Phrase("\n", font10));

            document.add(table2);

            document.add(new Paragraph("  "));

            if (AppConfiguration.CUSTOM_MAIL_PDF) {
                document.add(new Paragraph(getString(R.string.bottomPDF), font10));
            } else {
                Font f11 = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
                f11.setColor(Color.RED);
                document.add(new Paragraph(getResources().getString(R.string.pdf9), f11));
            }

            // Embeds the archived pictures named on the report, not the working files, which is
            // why sentEmail saves first. Each picture sits between narrow spacer cells in a 0.2 :
            // 2 : 0.2 row.
            if ((report.imagePath1 != null && report.imagePath1.length() > 0) ||
                    (report.imagePath2 != null && report.imagePath2.length() > 0)
                    || (report.imagePath3 != null && report.imagePath3.length() > 0)) {

                document.add(new Paragraph(" \n\n"));

                String imagePathnew = CommonUtil.getDefaultCaremaPath(this);

                float[] fl5 = {.2f, 2.0f, .2f};
                PdfPTable table3 = new PdfPTable(fl5);
                PdfPCell spacerCell = new PdfPCell(new Phrase(" ", boldFont10));
                spacerCell.setBorder(Rectangle.NO_BORDER);

                if (report.imagePath1 != null && report.imagePath1.length() > 0) {
                    // A missing archive file throws an IOException, caught below, so no later
                    // content is added to the page.
                    Image image1 = Image.getInstance(imagePathnew + ".hseq/" + report.imagePath1 + ".jpg");
                    table3.addCell(spacerCell);
                    cell7 = new PdfPCell(image1, true);
                    cell7.setPadding(3.0f);
                    cell7.setBorder(Rectangle.NO_BORDER);
                    cell7.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table3.addCell(cell7);
                    table3.addCell(spacerCell);
                }

                if (report.imagePath2 != null && report.imagePath2.length() > 0) {
                    Image image2 = Image.getInstance(imagePathnew + ".hseq/" + report.imagePath2 + ".jpg");
                    table3.addCell(spacerCell);
                    cell7 = new PdfPCell(image2, true);
                    cell7.setPadding(3.0f);
                    cell7.setBorder(Rectangle.NO_BORDER);
                    cell7.setVerticalAlignment(Element.ALIGN_CENTER);
                    table3.addCell(cell7);
                    table3.addCell(spacerCell);
                }

                if (report.imagePath3 != null && report.imagePath3.length() > 0) {
                    Image image3 = Image.getInstance(imagePathnew + ".hseq/" + report.imagePath3 + ".jpg");
                    table3.addCell(spacerCell);
                    cell7 = new PdfPCell(image3, true);
                    cell7.setPadding(3.0f);
                    cell7.setBorder(Rectangle.NO_BORDER);
                    cell7.setVerticalAlignment(Element.ALIGN_CENTER);
                    table3.addCell(cell7);
                    table3.addCell(spacerCell);
                }

                document.add(table3);
            }
        } catch (DocumentException de) {
            System.err.println(de.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
        // close runs after either catch as well, so whatever was added before a failure is still
        // written out.
        document.close();
    }

    private String getFileName() {
        // The folder is created if absent, and the name is the files path plus the form's title
        // text. Each send of the same form overwrites the same PDF.
        File file = new File(CommonUtil.getFilesPath(this));
        if (!file.exists()) {
            file.mkdirs();
        }
        return CommonUtil.getFilesPath(this) + title.getText().toString() + ".pdf";
    }

    private void showDateDialog(final EditText editText) {
        // Both pickers start at the current date and time. Choosing a date opens a 24-hour time
        // picker, and the field receives the formatted date followed by "HH:mm".
        int year, month, day, curHour, curMinute;
        final Calendar c = Calendar.getInstance(Locale.getDefault());

        month = c.get(Calendar.MONTH);
        year = c.get(Calendar.YEAR);
        day = c.get(Calendar.DAY_OF_MONTH);

        curHour = c.get(Calendar.HOUR_OF_DAY);
        curMinute = c.get(Calendar.MINUTE);

        DatePickerDialog.OnDateSetListener mDateSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(final DatePicker view, final int year, final int month, final int dayOfMonth) {

                        String languageCode = sph.getValue(SharedPreferencesHelper.LANGUAGE);
                        // With no stored language the date is formatted for "en".
                        if (languageCode == null || languageCode.length() < 1) {
                            languageCode = "en";
                        }
                        final Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        final String dateOnlyString = Utils.formatDate(languageCode, c.getTime());
                        // Launch Time Picker Dialog
                        new FixTimePickerDialog(view.getContext(),
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker,
                                                          int hourOfDay, int minute) {
                                        String hourText = Integer.toString(hourOfDay);
                                        // Single-digit hours and minutes get a leading zero. For
                                        // example, 9 and 5 become "09" and "05".
                                        hourText = (hourText.length() == 1) ? ("0" + hourText) : hourText;

                                        String minuteText = Integer.toString(minute);
                                        minuteText = (minuteText.length() == 1) ? ("0" + minuteText) : minuteText;

                                        // For example, a chosen time of 9:05 gives the formatted
                                        // date, a space, then "09:05".
                                        String dateTimeString = dateOnlyString + ' ' + hourText + ':' + minuteText;
                                        editText.setText(dateTimeString);
                                    }
                                }, curHour, curMinute, true).show();
                    }
                };
        new FixDatePickerDialog(this, mDateSetListener, year, month, day).show();

    }
}
