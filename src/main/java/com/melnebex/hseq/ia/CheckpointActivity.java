/*
 * Shows one checkpoint of an IA checklist at a time and lets the user answer it (yes, yes-no, no
 * or n/a), pick a main cause, write a comment, attach photos, and step to the previous or next
 * checkpoint. onCreate reads the checkpoint list, starting index, IA and text extras from the
 * intent and wires the views. initUI then redraws every widget from the shared `current`
 * checkpoint. onClick and the image callbacks change `current` and `imagePathList`, and
 * saveEditView and saveReport copy widget and image state back onto `current` before it is saved.
 * back() returns the whole list to the caller as the activity result.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.reports.QRImageAdapter;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.LCGridView;

/**
 * Handles clicks for the answer, navigation and help buttons in onClick, and uses anonymous
 * listeners for everything else.
 */
public class CheckpointActivity extends BaseHSEQActivity implements View.OnClickListener {
    private Spinner spinner;
    private ImageButton buttonYes;
    private ImageButton buttonYesNo;

    private ImageButton buttonNo;
    private ImageButton buttonNa;
    private ImageButton buttonPre;
    private ImageButton buttonNext;

    private ImageButton buttonHelp;
    private EditText commentET;

    private TextView titleTV;
    private TextView checkpointTitleTV;
    private TextView tvComments;
    private TextView tvDesc;

    private LinearLayout linearLayoutCause, linearLayoutComments;

    private Checkpoints checkpoints;
    private IA ia;
    private List<Checkpoint> checkpointList;
    private Checkpoint current;
    /**
     * Position of `current` in checkpointList. It is set from the incoming Checkpoints, changed
     * only by the Pre and Next buttons, and shown 1-based in the title.
     */
    private int index;
    /**
     * List size taken once in onCreate, used as the denominator of the "(n/total)" title.
     */
    private int total;
    private int aiType;

    /**
     * Request codes passed to startActivityForResult; onActivityResult picks its branch by
     * comparing against them.
     */
    private final int CAPTURE_IMAGE = 1;
    private final int SELECT_IMAGE = 2;
    private final int PHOTORESOULT = 5;
    private final int EDIT_PHOTO = 6;
    private final int GET_LARGETEXT1 = 11;

    private LCGridView gv_images;
    private QRImageAdapter qrImageAdapter;
    /**
     * Image paths of the current checkpoint. While below IA_MAX_ENCLOSUREIMAGE_SIZE the last entry
     * is "", the add slot. initUI rebuilds it on every checkpoint change.
     */
    private List<String> imagePathList = new ArrayList<String>();
    /**
     * Grid position last tapped in editImage. The EDIT_PHOTO result and placeNewImage, when the
     * list is full, use it to know which entry to overwrite.
     */
    private int currentImageIndex = 0;

    /**
     * Date and title of the IA, only forwarded to QuickReportActivity when a quick report is
     * started.
     */
    private String iaDate;
    private String iaTitle;

    private Button quickReportsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_checkpoint_activity);
        setTopColor();
        // The rest of the screen reads checkpointList and current directly, so the caller must
        // supply this extra. current is the entry at the index carried inside the Checkpoints
        // object.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("checkpoints") != null) {
            checkpoints = (Checkpoints) getIntent().getExtras().get("checkpoints");
            checkpointList = checkpoints.getCheckpoints();
            index = checkpoints.getIndex();
            total = checkpointList.size();
            current = checkpointList.get(index);
        }
        // ia is read later without a check (canEdit, title, receiver), so this extra is also
        // expected from the caller.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("ai") != null) {
            ia = (IA) getIntent().getExtras().get("ai");
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().get("aiType") != null) {
            aiType = (Integer) getIntent().getExtras().get("aiType");
        }

        if (getIntent().getExtras() != null && getIntent().hasExtra("date")) {
            iaDate = getIntent().getStringExtra("date");
        }

        if (getIntent().getExtras() != null && getIntent().hasExtra("title")) {
            iaTitle = getIntent().getStringExtra("title");
        }

        // back() runs before finish() so the edited checkpoint is saved and the result intent is
        // set while the activity can still deliver it.
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
                finish();
            }
        });

        titleTV = (TextView) findViewById(R.id.TextViewTitle);
        checkpointTitleTV = (TextView) findViewById(R.id.tvCheckpointTitle);
        tvComments = (TextView) findViewById(no.melnebex.mellorautils.R.id.tvComments);
        tvDesc = (TextView) findViewById(R.id.tvDesc);

        linearLayoutCause = (LinearLayout) findViewById(R.id.LinearLayoutCause);
        linearLayoutComments = (LinearLayout) findViewById(R.id.LinearLayoutComments);

        spinner = (Spinner) findViewById(R.id.spinnerCause);
        // Options and titles come from the same "main_cause" key, so spinner position N matches
        // mainCauseList entry N; the item listener below relies on that match.
        final List<HSEQOption> mainCauseList = HSEQReportsUtils.getOptionList("main_cause", sph);
        List<String> mainCauseTitleList = HSEQReportsUtils.getTitleList("main_cause", sph);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mainCauseTitleList.toArray(new String[mainCauseList.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Preselects the stored cause when one is found; a lookup result of -1 leaves the default
        // selection. initUI later sets the selection again from getCpIndex, so that value is what
        // the user finally sees.
        int desRefIndex = 0;
        if (current != null && current.getDesc() != null) {
            desRefIndex = HSEQReportsUtils.getRefIndexByDbId(current.getDesc(), sph);
        }
        if (desRefIndex > -1) {
            spinner.setSelection(desRefIndex);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position 0 clears the cause and any other position stores that option's id, e.g.
            // position 2 stores mainCauseList.get(2).getId(). The yes, yes-no and n/a buttons
            // reset the spinner to 0, which brings selection here and clears the cause.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                hideKeyboard();
                if (pos == 0)
                    current.setDesc(null);
                else
                    current.setDesc(mainCauseList.get(pos).getId());
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        commentET = (EditText) findViewById(R.id.editTextComments);
        // Editing happens in LargeTextActivity. Its result comes back under GET_LARGETEXT1 and
        // only updates commentET; the text reaches `current` when saveEditView runs.
        commentET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent lint = new Intent(CheckpointActivity.this, LargeTextActivity.class);
                lint.putExtra("title", getResources().getString(R.string.Comments));
                String value = commentET.getText().toString();
                lint.putExtra("value", value);
                startActivityForResult(lint, GET_LARGETEXT1);
            }
        });
        buttonYes = (ImageButton) findViewById(R.id.checkpointYes);
        buttonYesNo = (ImageButton) findViewById(R.id.checkpointYesNo);
        buttonNo = (ImageButton) findViewById(R.id.checkpointNo);
        buttonNa = (ImageButton) findViewById(R.id.checkpointNa);
        buttonPre = (ImageButton) findViewById(R.id.ImageButtonPre);
        buttonNext = (ImageButton) findViewById(R.id.ImageButtonNext);
        buttonHelp = (ImageButton) findViewById(R.id.buttonHelp);

        // All seven buttons share onClick, which switches on the view id.
        buttonYes.setOnClickListener(this);
        buttonYesNo.setOnClickListener(this);
        buttonNo.setOnClickListener(this);
        buttonNa.setOnClickListener(this);
        buttonPre.setOnClickListener(this);
        buttonNext.setOnClickListener(this);
        buttonHelp.setOnClickListener(this);

        gv_images = (LCGridView) findViewById(R.id.gv_images);
        gv_images.setSelector(new ColorDrawable(Color.TRANSPARENT));
        qrImageAdapter = new QRImageAdapter(this);
        // Every tile, including the empty add slot, opens the editImage menu for its position.
        gv_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                editImage(position);
            }
        });

        gv_images.setAdapter(qrImageAdapter);

        quickReportsButton = (Button) findViewById(R.id.buttonQuickReports);

        // initUI sets this visibility again for each checkpoint and hides the button on headers.
        quickReportsButton.setVisibility(AppConfiguration.CREATE_QUICKRPORT_FROMSJAIA ? View.VISIBLE : View.GONE);

        quickReportsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickreportDialog qrd = new QuickreportDialog(v.getContext());

                qrd.setListener(new QuickreportDialog.QuickreportListener() {
                    @Override
                    public void onQuickreportSelected(int category) {

                        // The description is the IA title, checkpoint title and current comment
                        // text joined by newlines, e.g. "Site A\nExits\nBlocked door". The comment
                        // is taken from the field, so unsaved edits are included.
                        String describe = iaTitle + "\n";
                        describe += checkpointTitleTV.getText().toString() + "\n";
                        describe += commentET.getText().toString();

                        Intent intent = new Intent(getApplicationContext(), QuickReportActivity.class);

                        intent.putExtra("index", category);
                        intent.putExtra("date", iaDate);
                        intent.putExtra("describe", describe);
                        // This is the "###"-joined string last written by saveReport, not the live
                        // imagePathList, so it reflects the most recent saveReport call.
                        intent.putExtra("images", current.getImagePath());
                        intent.putExtra("receiver", ia.getSettingIdReceiver());
                        intent.putExtra("locationId", "" + ia.getLocation());

                        // The IA reference is added only when attr1 holds a non-empty value.
                        if (ia != null && !StringUtils.isEmpty(ia.getAttr1())) {
                            intent.putExtra("ia_id", ia.getAttr1());
                        }

                        // Both database ids are passed so the new quick report can be linked to
                        // this checklist and checkpoint.
                        intent.putExtra("checklistEditorId", ia.getDbId());
                        intent.putExtra("checkpointEditorId", current.getDbId());

                        startActivity(intent);
                    }
                });

                qrd.show();
            }
        });

        // Read-only mode disables the answer, comment, cause and image widgets. Navigation, help
        // and the quick report button stay usable, and back() skips saving.
        if (!ia.canEdit()) {
            commentET.setEnabled(false);
            spinner.setEnabled(false);
            buttonYes.setEnabled(false);
            buttonNo.setEnabled(false);
            buttonNa.setEnabled(false);
            buttonYesNo.setEnabled(false);
            gv_images.setEnabled(false);
        }

        // Runs last because it touches every view found above and overrides their initial state
        // from `current`.
        initUI();
        hideKeyboard();
    }

    /**
     * Redraws the screen from `current`: layout by kind (header, comment-only or normal), help
     * button, texts, answer icons, title counter, navigation buttons and image grid. It runs on
     * create and after each Pre or Next move.
     */
    private void initUI() {
        // Headers have nothing to answer. Answer buttons become INVISIBLE so they keep their
        // space, the sections become GONE, and the title is enlarged in bold italic.
        if (current.isHeader()) {
            buttonYes.setVisibility(View.INVISIBLE);
            buttonYesNo.setVisibility(View.INVISIBLE);
            buttonNo.setVisibility(View.INVISIBLE);
            buttonNa.setVisibility(View.INVISIBLE);
            gv_images.setVisibility(View.GONE);
            linearLayoutCause.setVisibility(View.GONE);
            linearLayoutComments.setVisibility(View.GONE);
            quickReportsButton.setVisibility(View.GONE);
            checkpointTitleTV.setTextSize(18);
            checkpointTitleTV.setTypeface(null, Typeface.BOLD_ITALIC);
        } else if (current.isCommentOnly()) {
            buttonYes.setVisibility(View.INVISIBLE);
            buttonYesNo.setVisibility(View.INVISIBLE);
            buttonNo.setVisibility(View.INVISIBLE);
            buttonNa.setVisibility(View.INVISIBLE);
            gv_images.setVisibility(View.VISIBLE);
            linearLayoutCause.setVisibility(View.VISIBLE);
            linearLayoutComments.setVisibility(View.VISIBLE);
            quickReportsButton.setVisibility(AppConfiguration.CREATE_QUICKRPORT_FROMSJAIA ? View.VISIBLE : View.GONE);
            checkpointTitleTV.setTextSize(15);
            checkpointTitleTV.setTypeface(null, Typeface.NORMAL);
        } else {
            buttonYes.setVisibility(View.VISIBLE);
            buttonYesNo.setVisibility(View.VISIBLE);
            buttonNo.setVisibility(View.VISIBLE);
            buttonNa.setVisibility(View.VISIBLE);
            gv_images.setVisibility(View.VISIBLE);
            linearLayoutCause.setVisibility(View.VISIBLE);
            linearLayoutComments.setVisibility(View.VISIBLE);
            quickReportsButton.setVisibility(AppConfiguration.CREATE_QUICKRPORT_FROMSJAIA ? View.VISIBLE : View.GONE);
            checkpointTitleTV.setTextSize(15);
            checkpointTitleTV.setTypeface(null, Typeface.NORMAL);
        }

        // The help button appears only when the tooltip holds at least one character.
        if (current.getTooltip() != null && current.getTooltip().length() > 0) {
            buttonHelp.setVisibility(View.VISIBLE);
        } else {
            buttonHelp.setVisibility(View.GONE);
        }

        checkpointTitleTV.setText(current.getTitle());
        commentET.setText(current.getComment());
        // cpIndex is the spinner position stored by saveEditView, so the cause shown is the one
        // last saved for this checkpoint.
        spinner.setSelection(current.getCpIndex());
        // Answer codes are 1 yes, 2 no, 3 n/a and 4 yes-no; any other value, such as 0, shows no
        // selection. Only "no" shows the cause section. This block runs after the kind block
        // above, so it decides the cause section's visibility in every case.
        if (current.getCheckpoint() == 1) {
            buttonYes.setImageResource(R.drawable.yes_selected);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no);
            buttonNa.setImageResource(R.drawable.na);
            linearLayoutCause.setVisibility(View.GONE);
        } else if (current.getCheckpoint() == 2) {
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no_selected);
            buttonNa.setImageResource(R.drawable.na);
            linearLayoutCause.setVisibility(View.VISIBLE);
        } else if (current.getCheckpoint() == 3) {
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no);
            buttonNa.setImageResource(R.drawable.na_selected);
            linearLayoutCause.setVisibility(View.GONE);
        } else if (current.getCheckpoint() == 4) {
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno_selected);
            buttonNo.setImageResource(R.drawable.no);
            buttonNa.setImageResource(R.drawable.na);
            linearLayoutCause.setVisibility(View.GONE);
        } else {
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no);
            buttonNa.setImageResource(R.drawable.na);
            linearLayoutCause.setVisibility(View.GONE);
        }
        // Recolors labels for the answer just drawn.
        setLabelsColor();

        StringBuffer sbTitle = new StringBuffer();
        // Builds the counter from the 0-based index, e.g. index 0 with 12 checkpoints gives "Title
        // (1/12)".
        sbTitle.append(ia.title).append(" (").append(index + 1).append("/").append(total).append(")");
        titleTV.setText(sbTitle.toString());
        checkPreNextButtons();

        // Splits the stored "###"-joined paths back into a list. Java's split drops trailing empty
        // strings, so a saved "a.jpg###b.jpg###" (saved with its add slot) becomes [a.jpg, b.jpg],
        // and the slot is re-added below.
        imagePathList = new ArrayList<String>();
        if (current.getImagePath() != null && current.getImagePath().length() > 0) {
            String imageStringArr[] = current.getImagePath().replaceAll("$$$", "").split("###");
            final List<String> list = Arrays.asList(imageStringArr);
            imagePathList = new ArrayList<String>(list);
        }
        // An empty entry is the "add image" slot
        if (imagePathList.size() < AppConfiguration.IA_MAX_ENCLOSUREIMAGE_SIZE) {
            // A full list gets no slot; placeNewImage and editImage test whether the last entry is
            // empty to tell these two states apart.
            imagePathList.add("");
        }
        qrImageAdapter.setData(imagePathList, true);

        // Uses the same positive-id test as back() and the navigation buttons before marking the
        // checkpoint as not transient.
        if (current.getId() > 0)
            current.setTransient(false);
    }

    /**
     * Uses red for the title, comment and cause labels when the answer is "no" (2), and the
     * default colors otherwise. It is called after every click and every redraw, so the colors
     * always follow the answer.
     */
    private void setLabelsColor() {
        if (current.getCheckpoint() == 2) {
            checkpointTitleTV.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
            tvComments.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
            tvDesc.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
        } else {
            checkpointTitleTV.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.darkgrey));
            tvComments.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
            tvDesc.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first press of the back key only, saves and sets the result, then lets the
        // default handling close the activity; key repeats skip the save.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            back();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * In editable mode, copies the widgets onto `current` and saves it. It then always returns the
     * full list as the result, with its index set to 0 rather than the current position.
     */
    private void back() {
        if (ia.canEdit()) {
            if (current.getId() > 0) {
                current.setTransient(false);
            }
            saveEditView();
            current.save();
        }

        Intent i = new Intent();
        i.putExtra("checkpoints", new Checkpoints(checkpointList, 0));
        setResult(RESULT_OK, i);
    }

    /**
     * Enables the buttons by position. With a single checkpoint, index 0 matches the first branch,
     * so Pre is disabled and Next stays enabled.
     */
    private void checkPreNextButtons() {
        if (this.index == 0) {
            buttonPre.setEnabled(false);
            buttonNext.setEnabled(true);
        } else if (this.index == checkpointList.size() - 1) {
            buttonPre.setEnabled(true);
            buttonNext.setEnabled(false);
        } else {
            buttonPre.setEnabled(true);
            buttonNext.setEnabled(true);
        }
    }

    /**
     * Every answer and navigation branch changes `current`; setLabelsColor at the end keeps the
     * label colors in step with the answer.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ImageButtonPre:
                // Saves the visible edits onto the checkpoint being left before `current` is
                // switched, otherwise they would be lost.
                saveEditView();
                current.save();
                this.index--;
                // Moves only while the index is still in range. The fetched checkpoint is saved,
                // then removed and reinserted at the same position, which leaves the list order
                // unchanged.
                if (this.index >= 0) {
                    current = checkpointList.get(index);
                    if (current.getId() > 0)
                        current.setTransient(false);
                    current.save();
                    checkpointList.remove(this.index);
                    checkpointList.add(this.index, current);
                    initUI();
                }
                break;
            case R.id.ImageButtonNext:
                // Same steps as Pre, moving forward; the guard keeps the fetch within the list
                // size.
                saveEditView();
                current.save();
                this.index++;
                if (this.index < checkpointList.size()) {
                    current = checkpointList.get(index);

                    if (current.getId() > 0)
                        current.setTransient(false);
                    current.save();
                    checkpointList.remove(this.index);
                    checkpointList.add(this.index, current);
                    initUI();
                }
                break;
            case R.id.checkpointYes:
                // Yes hides the cause and resets the spinner to 0; through the spinner listener
                // this also clears the stored cause.
                current.setCheckpoint(1);
                buttonYes.setImageResource(R.drawable.yes_selected);
                buttonYesNo.setImageResource(R.drawable.yesno);
                buttonNo.setImageResource(R.drawable.no);
                buttonNa.setImageResource(R.drawable.na);
                linearLayoutCause.setVisibility(View.GONE);
                spinner.setSelection(0);
                break;
            case R.id.checkpointYesNo:
                current.setCheckpoint(4);
                buttonYes.setImageResource(R.drawable.yes);
                buttonYesNo.setImageResource(R.drawable.yesno_selected);
                buttonNo.setImageResource(R.drawable.no);
                buttonNa.setImageResource(R.drawable.na);
                linearLayoutCause.setVisibility(View.GONE);
                spinner.setSelection(0);
                break;
            case R.id.checkpointNo:
                // No is the one answer that shows the cause section, and it keeps the current
                // cause selection.
                current.setCheckpoint(2);
                buttonYes.setImageResource(R.drawable.yes);
                buttonYesNo.setImageResource(R.drawable.yesno);
                buttonNo.setImageResource(R.drawable.no_selected);
                buttonNa.setImageResource(R.drawable.na);
                linearLayoutCause.setVisibility(View.VISIBLE);
                break;
            case R.id.checkpointNa:
                // N/a clears the cause the same way Yes does.
                current.setCheckpoint(3);
                buttonYes.setImageResource(R.drawable.yes);
                buttonYesNo.setImageResource(R.drawable.yesno);
                buttonNo.setImageResource(R.drawable.no);
                buttonNa.setImageResource(R.drawable.na_selected);
                linearLayoutCause.setVisibility(View.GONE);
                spinner.setSelection(0);
                break;
            case R.id.buttonHelp:
                // show the checkpoint tooltip as html
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("html", current.tooltip);
                startActivity(intent);
                break;
            default:
                break;
        }

        setLabelsColor();
    }

    /**
     * Copies only the spinner position and comment text; image paths are written separately by
     * saveReport. Callers run it right before current.save().
     */
    private void saveEditView() {
        current.setCpIndex(spinner.getSelectedItemPosition());
        current.setComment(commentET.getText().toString());
    }

    /**
     * Builds a menu for the tapped tile and acts on the choice. Out-of-range positions are
     * ignored.
     */
    private void editImage(int position) {
        if (position < 0 || position > (imagePathList.size() - 1))
            return;

        currentImageIndex = position;

        final String imagePath = imagePathList.get(currentImageIndex);

        final List<CharSequence> itemList = new ArrayList<CharSequence>();

        // Select and take are always entries 0 and 1, so the dialog's click positions map straight
        // onto the branches below.
        itemList.add(getResources().getString(R.string.select_picture));
        itemList.add(getResources().getString(R.string.take_picture));

        // Edit is offered only for a tile that holds a path, and delete only for the last real
        // image. With [a, b, ""] the index to match is 3 - 2 = 1 (b); with a full [a, b, c] it is
        // 3 - 1 = 2 (c). Delete is therefore always entry 3.
        if (!StringUtils.isEmpty(imagePathList.get(currentImageIndex))) {
            itemList.add(getResources().getString(R.string.editImage));
            // Allows to delete only last image
            if (currentImageIndex == imagePathList.size() - (StringUtils.isEmpty(imagePathList.get(imagePathList.size() - 1)) ? 2 : 1))
                itemList.add(getResources().getString(R.string.delete));
        }

        ArrayAdapter<CharSequence> listAdapter = new ArrayAdapter<CharSequence>(this, R.layout.item_poplist, itemList.toArray(new String[itemList.size()]));

        DialogPlus dialog = DialogPlus.newDialog(this)
                .setAdapter(listAdapter)
                .setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        dialog.dismiss();

                        // Writes the list onto `current` before leaving for another activity, so
                        // the stored paths match what is on screen.
                        saveReport();

                        if (position == 0) {//select picture
                            Intent getAlbum = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            getAlbum.setType("image/*");
                            startActivityForResult(getAlbum, SELECT_IMAGE);
                        } else if (position == 1) { // take picture
                            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                                // The camera writes to "<id>_Pic.jpg" in FileUtils' folder,
                                // created here if needed. The CAPTURE_IMAGE result reads back the
                                // same name, so both places must build it identically.
                                File filepath = new File(FileUtils.getFileDir(CheckpointActivity.this));
                                File file = new File(filepath.getPath(), current.getId() + "_Pic.jpg");
                                if (!filepath.exists()) {
                                    filepath.mkdirs();
                                }
                                if (!file.exists()) {
                                    try {
                                        file.createNewFile();
                                    } catch (IOException e) {
                                        Log.d("", e.getMessage());
                                    }
                                }
                                FileUtils.startActionCapture(CheckpointActivity.this, file, CAPTURE_IMAGE);
                            } else {
                                Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
                            }
                        } else if (position == 2) { // edit
                            // PhotoEditor gets the original path. The EDIT_PHOTO result looks for
                            // a "_edit.jpg" variant of that path first.
                            Intent intent = new Intent(CheckpointActivity.this, PhotoEditor.class);
                            intent.putExtra("filepath", imagePath);
                            startActivityForResult(intent, EDIT_PHOTO);
                        } else if (position == 3) { //delete image
                            // Delete is only offered for the last real image, so this removes the
                            // add slot if there is one and then that image, and re-adds the slot if
                            // there is room. With [a, b, ""], the list becomes [a, ""].
                            if (imagePathList.size() > 1) {
                                if (StringUtils.isEmpty(imagePathList.get(imagePathList.size() - 1)))
                                    imagePathList.remove(imagePathList.size() - 1);// remove add images
                                imagePathList.remove(imagePathList.size() - 1);// remove deleted images
                                if (imagePathList.size() < AppConfiguration.IA_MAX_ENCLOSUREIMAGE_SIZE)
                                    imagePathList.add("");
                                qrImageAdapter.setData(imagePathList, true);
                                // Stores the shortened list on `current` right after the removal.
                                saveReport();
                            }
                        }
                    }
                })
                .setExpanded(true)
                .setMargin(10, 10, 10, 10)
                .setPadding(10, 10, 10, 10)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .create();

        dialog.show();
    }

    /**
     * Offers the same gallery and camera choices as the first two entries of editImage's menu, as
     * an alert dialog with two buttons. The camera branch uses the same "<id>_Pic.jpg" file that
     * the CAPTURE_IMAGE result reads.
     */
    private void addImage() {
        new AlertDialog.Builder(this)
                .setNegativeButton(R.string.select_picture, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent getAlbum = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        getAlbum.setType("image/*");
                        startActivityForResult(getAlbum, SELECT_IMAGE);
                    }
                })
                .setPositiveButton(R.string.take_picture, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            final Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File filepath = new File(FileUtils.getFileDir(CheckpointActivity.this));
                            File file = new File(filepath.getPath(), current.getId() + "_Pic.jpg");
                            if (!filepath.exists()) {
                                filepath.mkdirs();
                            }
                            if (!file.exists()) {
                                try {
                                    file.createNewFile();
                                } catch (IOException e) {
                                    Log.d("", e.getMessage());
                                }
                            }
                            FileUtils.startActionCapture(CheckpointActivity.this, file, CAPTURE_IMAGE);
                        } else {
                            Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }

    /**
     * Asks a crop activity for a square cut of the given image, written to Temp.jpg in the ".hseq"
     * folder under the app files path. The result comes back under PHOTORESOULT.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        File root = new File(CommonUtil.getFilesPath(this) + "/.hseq");
        File photo = new File(root.getPath(), "Temp.jpg");

        intent.putExtra("output", FileUtils.getUriForFile(this, photo));
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        int headerSize = getResources().getDisplayMetrics().widthPixels - 20;
        intent.putExtra("outputX", headerSize);
        intent.putExtra("outputY", headerSize);
        intent.putExtra("scale", true);
        startActivityForResult(intent, PHOTORESOULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whatever the result code is. It prefers the editor's "_edit.jpg" output and falls
        // back to the original file, e.g. for "/x/ia_1_7.jpg" it first tries "/x/ia_1_7_edit.jpg".
        // It then rewrites the original path, which also deletes the _edit copy.
        if (requestCode == EDIT_PHOTO) {
            final String imagePath = imagePathList.get(currentImageIndex);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four, halving the decoded bitmap's
            // memory.
            opts.inPurgeable = true;
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inInputShareable = true;
            try {
                Bitmap b = BitmapFactory.decodeFile(imagePath.replace(".jpg", "_edit.jpg"), opts);
                if (b == null)
                    b = BitmapFactory.decodeFile(imagePath, opts);
                saveReport();
                saveBitmapForArchive(b, imagePath);
                qrImageAdapter.setData(imagePathList, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
            // Only the field changes here; the return skips the image branches below.
            commentET.setText(data.getExtras().get("value").toString());
            return;
        }
        // Reads the photo the camera wrote to "<id>_Pic.jpg". A path is placed in the list only if
        // a bitmap was decoded, so a failed capture leaves the list unchanged.
        if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
            File filepath = new File(FileUtils.getFileDir(CheckpointActivity.this));
            File file = new File(filepath.getPath(), current.getId() + "_Pic.jpg");
            Bitmap b = null;
            b = DisplayUtils.getInstance().getBitmapFromCameraFile(file);
            if (b != null) {
                final String filepath1 = placeNewImage();
                saveReport();
                saveBitmapForArchive(b, filepath1);
                qrImageAdapter.setData(imagePathList, true);
            }
        } else if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Here the path goes into the list before the bitmap is read from the gallery.
            final String filepath1 = placeNewImage();

            // The gallery image is decoded and then written as a JPEG under the app-owned path
            // chosen by placeNewImage.
            Bitmap b = DisplayUtils.getInstance().getBitmapFromGalleryUri(this, data.getData());

            saveReport();
            saveBitmapForArchive(b, filepath1);
            qrImageAdapter.setData(imagePathList, true);
        }
    }

    /**
     * Puts a new photo into the list and returns the path to write it to. The name is built from
     * the list size before the add slot is removed. For example, [a.jpg, ""] has size 2 and gives
     * "ia_2_<id>.jpg". The new path then takes the slot's place, and a fresh slot is appended only
     * while under IA_MAX_ENCLOSUREIMAGE_SIZE. When the list is full, the tapped entry's path is
     * reused and overwritten instead.
     */
    private String placeNewImage() {
        // A non-empty last entry means there is no add slot, i.e. the list is full.
        if (!StringUtils.isEmpty(imagePathList.get(imagePathList.size() - 1))) {
            return imagePathList.get(currentImageIndex);
        }
        // Uses the size before the slot is removed, so the number in the name is one more than the
        // count of real images.
        String filepath1 = CommonUtil.getFilesPath(this) + "ia_" + imagePathList.size() + "_" + current.getId() + ".jpg";
        imagePathList.remove(imagePathList.size() - 1);
        imagePathList.add(filepath1);
        if (imagePathList.size() < AppConfiguration.IA_MAX_ENCLOSUREIMAGE_SIZE)
            imagePathList.add("");
        return filepath1;
    }

    // Stores the image paths on the current checkpoint, separated by "###"
    private int saveReport() {
        // Joins every entry, including the trailing add slot, e.g. [a, ""] becomes "a###";
        // initUI's split drops that trailing empty part again. It returns 1 when the list has
        // entries and 0 otherwise.
        if (imagePathList.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < imagePathList.size(); i++) {
                if (sb.length() > 0)
                    sb.append("###");
                sb.append(imagePathList.get(i));
            }
            // The path on `current` is replaced only when the joined text is non-empty.
            if (sb.length() > 0)
                current.setImagePath(sb.toString());
            return 1;
        }
        return 0;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to the given path, after making sure the files
     * folder exists.
     */
    private void saveBitmapForArchive(Bitmap b, String filepath2) {
        try {
            File root = new File(CommonUtil.getFilesPath(this));
            if (!root.exists())
                root.mkdirs();
            // Removes the editor's "_edit.jpg" sibling, so a later EDIT_PHOTO result falls back to
            // this freshly written file.
            File f = new File(filepath2.replace(".jpg", "_edit.jpg"));
            f.delete();

            FileOutputStream fOut = new FileOutputStream(new File(filepath2));
            b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            Log.e("Could not save", e.toString());
        }
    }
}
