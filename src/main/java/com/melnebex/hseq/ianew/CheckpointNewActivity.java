/*
 * Shows and edits one checklist checkpoint at a time from a list passed in the launching Intent.
 * The user can step back and forth, answer the checkpoint, pick a cause, write a comment and
 * attach photos. onCreate reads the extras, wires the views and calls initUI, which redraws every
 * widget from the shared current checkpoint and index. Navigation and back first copy the
 * on-screen comment and cause into current through saveEditView. Photos live in imagePathList,
 * which ends in an empty placeholder slot while there is room; editImage records the tapped slot,
 * launches a picker, camera or editor, and onActivityResult writes the bitmap and joins the list
 * back into the checkpoint through saveReport.
 */
package com.melnebex.hseq.ianew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.melnebex.hseq.editor.model.IACheckpointType;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.ia.WebActivity;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.Report;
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
import java.io.OutputStream;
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
 * Also serves as the click listener for the previous, next, help and four answer buttons, which
 * onClick tells apart by view id before recolouring the labels.
 */
public class CheckpointNewActivity extends BaseHSEQActivity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, so they must
     * stay distinct from each other.
     */
    private final int CAPTURE_IMAGE = 1;
    private final int SELECT_IMAGE = 2;
    private final int PHOTORESOULT = 5; // return photo
    private final int EDIT_PHOTO = 6;
    private final int GET_LARGETEXT1 = 11;

    private ImageButton buttonNext;
    private ImageButton buttonPre;
    private ImageButton buttonHelp;
    private ImageButton buttonNo;
    private ImageButton buttonNa;
    private ImageButton buttonYes;
    private ImageButton buttonYesNo;
    private TextView titleTV;
    private TextView checkpointTitleTV;
    private TextView tvComments;
    private TextView tvDesc;
    private QRImageAdapter qrImageAdapter;
    private EditText commentET;
    private LCGridView gv_images;
    private LCGridView gridView;
    private Spinner spinner;
    private LinearLayout linearLayoutCause;
    private LinearLayout linearLayoutComments;
    private LinearLayout ll_thumb;
    private Button quickReportsButton;
    /**
     * Position of current within checkpointList; checkPreNextButtons and the title both read it,
     * and onClick moves it by one per step.
     */
    private int index;
    /**
     * List size captured once in onCreate and used only for the "(n/total)" title.
     */
    private int total;
    private IAEditor iaEditor;
    private Checkpoints checkpoints;
    private List<Checkpoint> checkpointList;
    /**
     * The checkpoint being shown and edited; every handler reads or writes it, so onCreate must
     * leave it non-null before initUI runs.
     */
    private Checkpoint current;
    private int aiType;
    private String iaDate;
    private String iaTitle;

    /**
     * Image paths for current, ending in an empty string that stands for the "add" tile while
     * fewer than IA_MAX_ENCLOSUREIMAGE_SIZE images exist.
     */
    private List<String> imagePathList = new ArrayList<>();
    private CheckpointAdapter checkpointAdapter;
    private Report ia;
    private IACheckpointType checkpointType;
    /**
     * Slot tapped in editImage, kept across the launched activity so onActivityResult and
     * placeNewImage know which path to replace.
     */
    private int currentImageIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_checkpoint_activity);
        setTopColor();

        // The checkpoints, ai and iaEditor extras are required in practice: later code
        // dereferences current, ia and iaEditor without null checks.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("checkpoints") != null) {
            checkpoints = (Checkpoints) getIntent().getExtras().get("checkpoints");
            checkpointList = checkpoints.getCheckpoints();
            index = checkpoints.getIndex();
            total = checkpointList.size();
            current = checkpointList.get(index);
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().get("ai") != null) {
            ia = (Report) getIntent().getExtras().get("ai");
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
        if (getIntent().getExtras() != null && getIntent().hasExtra("iaEditor")) {
            iaEditor = (IAEditor) getIntent().getExtras().get("iaEditor");
        }

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
                CheckpointNewActivity.this.finish();
            }
        });

        titleTV = (TextView) findViewById(R.id.TextViewTitle);
        checkpointTitleTV = (TextView) findViewById(R.id.tvCheckpointTitle);
        tvComments = (TextView) findViewById(no.melnebex.mellorautils.R.id.tvComments);
        tvDesc = (TextView) findViewById(R.id.tvDesc);
        linearLayoutCause = (LinearLayout) findViewById(R.id.LinearLayoutCause);
        linearLayoutComments = (LinearLayout) findViewById(R.id.LinearLayoutComments);

        spinner = (Spinner) findViewById(R.id.spinnerCause);
        // The titles feed the spinner and the options give the ids; both come from the same key,
        // so a spinner position maps straight to optionList.get(position).
        final List mainCauseList = HSEQReportsUtils.getTitleList("main_cause", sph);
        final List<HSEQOption> optionList = HSEQReportsUtils.getOptionList("main_cause", sph);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, (String[]) mainCauseList.toArray(new String[optionList.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The initial cause index is looked up from the stored desc id; -1 means not found and
        // leaves the default, and initUI reselects by cpIndex afterwards anyway.
        int currentCause = 0;
        if (current != null && current.getDesc() != null) {
            currentCause = HSEQReportsUtils.getRefIndexByDbId(current.getDesc(), sph);
        }
        if (currentCause > -1) {
            spinner.setSelection(currentCause);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                hideKeyboard();
                // Position 0 is treated as "no cause", so desc is cleared rather than pointing at
                // the first option's id.
                if (pos == 0) {
                    current.setDesc(null);
                }
                else {
                    current.setDesc(optionList.get(pos).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        commentET = (EditText) findViewById(R.id.editTextComments);
        commentET.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Comments are edited in a full-screen text activity; the returned "value" extra
                // is written back into commentET under GET_LARGETEXT1.
                Intent i = new Intent(CheckpointNewActivity.this, LargeTextActivity.class);
                i.putExtra("title", getResources().getString(R.string.Comments));
                i.putExtra("value", commentET.getText().toString());
                startActivityForResult(i, GET_LARGETEXT1);
            }
        });

        buttonPre = (ImageButton) findViewById(R.id.ImageButtonPre);
        buttonNext = (ImageButton) findViewById(R.id.ImageButtonNext);
        buttonHelp = (ImageButton) findViewById(R.id.buttonHelp);

        buttonPre.setOnClickListener(this);
        buttonNext.setOnClickListener(this);
        buttonHelp.setOnClickListener(this);

        gv_images = (LCGridView) findViewById(R.id.gv_images);
        gv_images.setSelector(new ColorDrawable(Color.TRANSPARENT));
        qrImageAdapter = new QRImageAdapter(this);
        gv_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                editImage(position);
            }
        });
        gv_images.setAdapter(qrImageAdapter);

        quickReportsButton = (Button) findViewById(R.id.buttonQuickReports);
        // The button is shown only when the app configuration allows quick reports from this
        // screen; initUI applies the same rule again for normal checkpoints.
        quickReportsButton.setVisibility(AppConfiguration.CREATE_QUICKRPORT_FROMSJAIA ? View.VISIBLE : View.GONE);
        quickReportsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                QuickreportDialog qr = new QuickreportDialog(v.getContext());
                qr.setListener(new QuickreportDialog.QuickreportListener() {
                    @Override
                    public void onQuickreportSelected(int index) {

                        // The description joins the report title, checkpoint title and comment
                        // with newlines, for example "Site walk\nExits clear\nblocked door".
                        String d = iaTitle + "\n";
                        d = d + checkpointTitleTV.getText().toString() + "\n";

                        d = d + commentET.getText().toString();

                        Intent intent = new Intent(getApplicationContext(), QuickReportActivity.class);
                        intent.putExtra("index", index);
                        intent.putExtra("date", iaDate);
                        intent.putExtra("describe", d);
                        // The raw "###"-joined path string is passed, so it reflects the last
                        // saveReport rather than images taken since.
                        intent.putExtra("images", current.getImagePath());
                        intent.putExtra("receiver", ia.getReceiverMailSettingId());
                        intent.putExtra("locationId", ia.getLocation() + "");
                        // The report attribute is forwarded as ia_id only when non-empty, so the
                        // quick report is linked to this report only in that case.
                        if (ia != null && !StringUtils.isEmpty(ia.getAttr1())) {
                            intent.putExtra("ia_id", ia.getAttr1());
                        }

                        intent.putExtra("checklistEditorId", ia.getDbid());
                        intent.putExtra("checkpointEditorId", current.getDbId());

                        startActivity(intent);
                    }
                });

                qr.show();

            }
        });

        // The checkpoint type's value selects the answer UI in initUI and setLabelsColor, so
        // iaEditor must be present in the extras.
        checkpointType = iaEditor.getCheckpointType();
        gridView = (LCGridView) findViewById(R.id.gridview);
        ll_thumb = (LinearLayout) findViewById(R.id.ll_thumb);
        buttonYes = (ImageButton) findViewById(R.id.checkpointYes);
        buttonYesNo = (ImageButton) findViewById(R.id.checkpointYesNo);
        buttonNo = (ImageButton) findViewById(R.id.checkpointNo);
        buttonNa = (ImageButton) findViewById(R.id.checkpointNa);
        buttonYes.setOnClickListener(this);
        buttonYesNo.setOnClickListener(this);
        buttonNo.setOnClickListener(this);
        buttonNa.setOnClickListener(this);

        // For reports that cannot be edited every input is disabled, and back skips saving, so
        // nothing typed here is stored.
        if (!ia.canEdit()) {
            commentET.setEnabled(false);
            spinner.setEnabled(false);
            buttonYes.setEnabled(false);
            buttonNo.setEnabled(false);
            buttonNa.setEnabled(false);
            buttonYesNo.setEnabled(false);
            gv_images.setEnabled(false);
            gridView.setEnabled(false);
        }
        initUI();

        hideKeyboard();
    }

    private void initUI() {
        // Header checkpoints are titles only: all answer, cause, comment, image and quick-report
        // controls are hidden.
        if (current.isHeader()) {
            ll_thumb.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            buttonYes.setVisibility(View.INVISIBLE);
            buttonYesNo.setVisibility(View.INVISIBLE);
            buttonNo.setVisibility(View.INVISIBLE);
            buttonNa.setVisibility(View.INVISIBLE);
            gv_images.setVisibility(View.GONE);
            linearLayoutCause.setVisibility(View.GONE);
            linearLayoutComments.setVisibility(View.GONE);
            quickReportsButton.setVisibility(View.GONE);
            checkpointTitleTV.setTextSize(18);
            // Style 3 is Typeface.BOLD_ITALIC; the other branches reset it to 0, NORMAL, because
            // the same TextView is reused while navigating.
            checkpointTitleTV.setTypeface(null, 3);
        }
        else if (current.isCommentOnly()) {
            // Comment-only checkpoints hide the answer buttons and grid but keep the cause,
            // comments, images and quick report.
            ll_thumb.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            buttonYes.setVisibility(View.INVISIBLE);
            buttonYesNo.setVisibility(View.INVISIBLE);
            buttonNo.setVisibility(View.INVISIBLE);
            buttonNa.setVisibility(View.INVISIBLE);
            gv_images.setVisibility(View.VISIBLE);
            linearLayoutCause.setVisibility(View.VISIBLE);
            linearLayoutComments.setVisibility(View.VISIBLE);
            quickReportsButton.setVisibility(View.VISIBLE);
            checkpointTitleTV.setTextSize(15);
            checkpointTitleTV.setTypeface(null, 0);
        }
        else {
            gv_images.setVisibility(View.VISIBLE);
            // The cause row starts hidden here and is revealed below only for a thumb checkpoint
            // answered with value 2.
            linearLayoutCause.setVisibility(View.GONE);
            linearLayoutComments.setVisibility(View.VISIBLE);
            quickReportsButton.setVisibility(AppConfiguration.CREATE_QUICKRPORT_FROMSJAIA ? View.VISIBLE : View.GONE);
            checkpointTitleTV.setTextSize(15);
            checkpointTitleTV.setTypeface(null, 0);

            // "thumb" uses four image buttons; any other type uses the grid built from the comma
            // list in value2.
            if (checkpointType.getValue().equals("thumb")) {
                ll_thumb.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                buttonYes.setVisibility(View.VISIBLE);
                buttonYesNo.setVisibility(View.VISIBLE);
                buttonNo.setVisibility(View.VISIBLE);
                buttonNa.setVisibility(View.VISIBLE);

                //set yes/no/na flags
                if (current.getCheckpoint() == 1) {
                    // Answer values pair with drawables: 1 yes, 2 no, 3 na, 4 yesno; any other
                    // value, such as 0 for unanswered, shows all four unselected.
                    buttonYes.setImageResource(R.drawable.yes_selected);
                    buttonYesNo.setImageResource(R.drawable.yesno);
                    buttonNo.setImageResource(R.drawable.no);
                    buttonNa.setImageResource(R.drawable.na);
                    linearLayoutCause.setVisibility(View.GONE);
                }
                else if (current.getCheckpoint() == 2) {
                    buttonYes.setImageResource(R.drawable.yes);
                    buttonYesNo.setImageResource(R.drawable.yesno);
                    buttonNo.setImageResource(R.drawable.no_selected);
                    buttonNa.setImageResource(R.drawable.na);
                    // Only answer 2 shows the cause picker; setLabelsColor also turns the labels
                    // red for that case.
                    linearLayoutCause.setVisibility(View.VISIBLE);
                }
                else if (current.getCheckpoint() == 3) {
                    buttonYes.setImageResource(R.drawable.yes);
                    buttonYesNo.setImageResource(R.drawable.yesno);
                    buttonNo.setImageResource(R.drawable.no);
                    buttonNa.setImageResource(R.drawable.na_selected);
                    linearLayoutCause.setVisibility(View.GONE);
                }
                else if (current.getCheckpoint() == 4) {
                    buttonYes.setImageResource(R.drawable.yes);
                    buttonYesNo.setImageResource(R.drawable.yesno_selected);
                    buttonNo.setImageResource(R.drawable.no);
                    buttonNa.setImageResource(R.drawable.na);
                    linearLayoutCause.setVisibility(View.GONE);
                }
                else {
                    buttonYes.setImageResource(R.drawable.yes);
                    buttonYesNo.setImageResource(R.drawable.yesno);
                    buttonNo.setImageResource(R.drawable.no);
                    buttonNa.setImageResource(R.drawable.na);
                    linearLayoutCause.setVisibility(View.GONE);
                }
            }
            else {
                ll_thumb.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                // A fresh adapter is created on each initUI so it holds the newly shown checkpoint
                // as well as the type.
                checkpointAdapter = new CheckpointAdapter(this, checkpointType, current);
                gridView.setAdapter(checkpointAdapter);
                // value2 is split on commas into one grid cell per option, for example "1,2,3,4,5"
                // gives five cells.
                checkpointAdapter.setData(Arrays.asList(checkpointType.getValue2().split(",")), true);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // For numeric types the tapped cell's text becomes the answer; for "3" the
                        // checkpoint is set to 3, and an empty cell leaves the answer unchanged.
                        if (checkpointType.getValue().equals("number") || checkpointType.getValue().equals("number_parent")) {
                            String[] values = checkpointType.getValue2().split(",");
                            if (!StringUtils.isEmpty(values[position])) {
                                current.setCheckpoint(Integer.parseInt(values[position]));
                            }
                        }
                        else if (checkpointType.getValue().equals("yesno")) {
                            // For yes/no grids the first cell gives 1, the second 2 and any later
                            // cell 3, matching the codes the thumb buttons use.
                            int checkpoint = 3;
                            if (position == 0) {
                                checkpoint = 1;
                            }
                            else if (position == 1) {
                                checkpoint = 2;
                            }
                            current.setCheckpoint(checkpoint);
                        }
                        // The adapter is handed the updated checkpoint and refreshed so the
                        // selected cell is redrawn.
                        checkpointAdapter.setCheckpoint(current);
                        checkpointAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        // The help button appears only when the checkpoint has a non-empty tooltip, which onClick
        // opens as HTML.
        if (current.getTooltip() != null && current.getTooltip().length() > 0) {
            buttonHelp.setVisibility(View.VISIBLE);
        }
        else {
            buttonHelp.setVisibility(View.GONE);
        }

        checkpointTitleTV.setText(current.getTitle());
        commentET.setText(current.getComment());
        // This overrides the selection made from desc in onCreate, so the cause position saved by
        // saveEditView is what is shown.
        spinner.setSelection(current.getCpIndex());
        setLabelsColor();
        StringBuffer title = new StringBuffer();
        // Builds a title such as "Audit (3/10)" for index 2 of ten checkpoints.
        title.append(ia.type).append(" (").append(index + 1).append("/").append(total).append(")");
        titleTV.setText(title.toString());

        checkPreNextButtons();

        // The list is rebuilt from the stored string each time so navigation never carries images
        // over from the previous checkpoint.
        imagePathList = new ArrayList<String>();
        if (current.getImagePath() != null && current.getImagePath().length() > 0) {
            // The stored form is paths joined by "###"; String.split drops trailing empty strings,
            // so a saved "a###" reads back as [a].
            List<String> paths = Arrays.asList(current.getImagePath().replaceAll("$$$", "").split("###"));
            imagePathList = new ArrayList<String>(paths);
        }
        // A placeholder is added only below the maximum, so a full list has no "add" tile and
        // placeNewImage overwrites the tapped image instead.
        if (imagePathList.size() < AppConfiguration.IA_MAX_ENCLOSUREIMAGE_SIZE) {
            imagePathList.add("");
        }

        qrImageAdapter.setData(imagePathList, true);

        // A checkpoint that already has a positive id is marked not transient before anything
        // saves it.
        if (current.getId() > 0) {
            current.setTransient(false);
        }
    }

    /**
     * Swaps in the given checkpoint as current and refills the grid; it does not update
     * checkpointList, so the list entry at index is unchanged here.
     */
    public void clickedCheckpoint(Checkpoint checkPoint) {
        current = checkPoint;
        checkpointAdapter.setData(Arrays.asList(checkpointType.getValue2().split(",")), true);
    }

    private void setLabelsColor() {
        // Labels turn red only for answer 2 on thumb checkpoints; every other answer and type uses
        // the neutral colours.
        if (current.getCheckpoint() == 2 && checkpointType.getValue().equals("thumb")) {
            checkpointTitleTV.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
            tvComments.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
            tvDesc.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
        }
        else {
            checkpointTitleTV.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.darkgrey));
            tvComments.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
            tvDesc.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, not key repeats; the result is set before
        // super.onKeyDown lets the activity finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            back();
            return super.onKeyDown(keyCode, event);

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the edited checkpoint when allowed, then returns the whole list with index 0 as
     * RESULT_OK; both back paths rely on this running before finish.
     */
    private void back() {
        if (ia.canEdit()) {
            if (current.getId() > 0) {
                current.setTransient(false);
            }
            saveEditView();
            current.save();
        }

        Intent intent = new Intent();
        intent.putExtra("checkpoints", new Checkpoints(checkpointList, 0));
        this.setResult(RESULT_OK, intent);
    }

    /**
     * Disables "previous" on the first item and "next" on the last, so onClick's index moves stay
     * within the list.
     */
    private void checkPreNextButtons() {
        if (index == 0) {
            buttonPre.setEnabled(false);
            buttonNext.setEnabled(true);
        }
        else if (index == checkpointList.size() - 1) {
            buttonPre.setEnabled(true);
            buttonNext.setEnabled(false);
        }
        else {
            buttonPre.setEnabled(true);
            buttonNext.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The outgoing checkpoint is saved before index moves, so edits survive navigation;
            // the incoming one is also saved once on arrival.
            case R.id.ImageButtonNext:
                saveEditView();
                current.save();
                index = index + 1;
                if (index < checkpointList.size()) {
                    current = checkpointList.get(index);
                    if (current.getId() > 0) {
                        current.setTransient(false);
                    }
                    current.save();
                    // Removing and re-adding the same object at the same index keeps list order
                    // and size unchanged.
                    checkpointList.remove(index);
                    checkpointList.add(index, current);

                    initUI();

                }
                break;
            case R.id.ImageButtonPre:
                saveEditView();
                current.save();
                // Mirrors the next case: save, step back one, reload the UI for the new current.
                index = index - 1;
                if (index >= 0) {
                    current = checkpointList.get(index);
                    if (current.getId() > 0) {
                        current.setTransient(false);
                    }
                    current.save();
                    checkpointList.remove(index);
                    checkpointList.add(index, current);
                    initUI();
                }
                break;

            // Answering yes, yesno or na resets the cause spinner to position 0, whose listener
            // clears desc, because a cause belongs only to "no".
            case R.id.checkpointYes:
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

            // "No" keeps the current cause selection and reveals the picker so the user can choose
            // one.
            case R.id.checkpointNo:
                current.setCheckpoint(2);
                buttonYes.setImageResource(R.drawable.yes);
                buttonYesNo.setImageResource(R.drawable.yesno);
                buttonNo.setImageResource(R.drawable.no_selected);
                buttonNa.setImageResource(R.drawable.na);
                linearLayoutCause.setVisibility(View.VISIBLE);
                break;

            case R.id.checkpointNa:
                current.setCheckpoint(3);
                buttonYes.setImageResource(R.drawable.yes);
                buttonYesNo.setImageResource(R.drawable.yesno);
                buttonNo.setImageResource(R.drawable.no);
                buttonNa.setImageResource(R.drawable.na_selected);
                linearLayoutCause.setVisibility(View.GONE);
                spinner.setSelection(0);
                break;
            case R.id.buttonHelp:
                // The tooltip text is sent as HTML to the web view activity.
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("html", current.tooltip);
                startActivity(intent);
                break;
            default:

                break;
        }
        // Runs after every button so the label colours follow the answer just chosen.
        setLabelsColor();
    }

    /**
     * Copies the spinner position and comment text into current; callers must call it before
     * saving or leaving, or on-screen edits are lost.
     */
    private void saveEditView() {
        current.setCpIndex(spinner.getSelectedItemPosition());
        current.setComment(commentET.getText().toString());
    }

    private void editImage(final int photoIndex) {
        // Taps outside the list are ignored, so the index read below is always valid.
        if (photoIndex < 0 || photoIndex > imagePathList.size() - 1) {
            return;
        }

        currentImageIndex = photoIndex;

        // The path is captured now because the dialog callback runs later, after the list may have
        // changed.
        final String imagePath = imagePathList.get(currentImageIndex);

        List<String> optionStrings = new ArrayList<String>();
        optionStrings.add(getResources().getString(R.string.select_picture));
        optionStrings.add(getResources().getString(R.string.take_picture));
        // The placeholder slot offers only pick and take, giving dialog positions 0 and 1; real
        // images add edit as 2 and possibly delete as 3.
        if (StringUtils.isEmpty(imagePathList.get(currentImageIndex)) == false) {
            optionStrings.add(getResources().getString(R.string.editImage));
            // Delete is offered only on the last real image, just before the trailing placeholder
            // or, in a full list, at its end. The delete branch always removes from the end.
            if (photoIndex == imagePathList.size() - (StringUtils.isEmpty(imagePathList.get(imagePathList.size() - 1)) ? 2 : 1)) {
                optionStrings.add(getResources().getString(R.string.delete));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            this,
            R.layout.item_poplist,
            optionStrings.toArray(new String[optionStrings.size()]));

        DialogPlus dialog = DialogPlus.newDialog(this)
            .setAdapter(adapter)
            .setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                    dialog.dismiss();

                    // The list is joined into current before any option runs, so the checkpoint's
                    // stored paths are up to date while another activity is open.
                    saveReport();
                    if (position == 0) {
                        Intent photoPicker = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        photoPicker.setType("image/*");
                        startActivityForResult(photoPicker, SELECT_IMAGE);
                    }
                    else if (position == 1) {
                        if (CheckpointNewActivity.this.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_CAMERA)) {

                            // The camera writes to "<id>_Pic.jpg" in the app file dir;
                            // onActivityResult rebuilds that same name, so current's id must not
                            // change meanwhile.
                            File folder = new File(FileUtils.getFileDir(CheckpointNewActivity.this));
                            File tempImage = new File(folder.getPath(), current.getId() + "_Pic.jpg");

                            if (!folder.exists()) {
                                folder.mkdirs();
                            }
                            if (!tempImage.exists()) {
                                try {
                                    tempImage.createNewFile();
                                }
                                catch (IOException e) {
                                    Log.d("", e.getMessage());
                                }
                            }

                            FileUtils.startActionCapture(
                                CheckpointNewActivity.this,
                                tempImage,
                                CAPTURE_IMAGE);

                        }
                        else {
                            Toast.makeText(CheckpointNewActivity.this.getBaseContext(),
                                "Camera is not available",
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (position == 2) {

                        // The editor receives the image path; its result is read under EDIT_PHOTO
                        // using currentImageIndex.
                        Intent intent = new Intent(CheckpointNewActivity.this, PhotoEditor.class);
                        intent.putExtra("filepath", imagePath);
                        startActivityForResult(intent, EDIT_PHOTO);

                    }
                    else if (position == 3) {

                        // Removes the trailing placeholder, if any, and the last real image, then
                        // adds a placeholder back if there is room. For example, [a, b, ""] becomes
                        // [a, ""].
                        if (imagePathList.size() > 1) {
                            // The size check keeps at least one entry, and the empty-last test
                            // avoids removing a real image twice.
                            if (StringUtils.isEmpty(imagePathList.get(imagePathList.size() - 1))) {
                                imagePathList.remove(imagePathList.size() - 1);
                            }
                            imagePathList.remove(imagePathList.size() - 1);
                            if (imagePathList.size() < AppConfiguration.IA_MAX_ENCLOSUREIMAGE_SIZE) {
                                imagePathList.add("");
                            }
                            qrImageAdapter.setData(imagePathList, true);
                            // Saving joins the list; with only the placeholder left the joined
                            // text is empty and saveReport leaves the stored path as it was.
                            saveReport();
                        }

                    }
                }
            })
            .setExpanded(true)  // This will enable the expand feature
            .setMargin(10, 10, 10, 10)
            .setPadding(10, 10, 10, 10)
            .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .create();
        dialog.show();

    }

    /**
     * Offers gallery and camera through a plain two-button dialog; the results arrive as
     * SELECT_IMAGE and CAPTURE_IMAGE like editImage's options.
     */
    private void addImage() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setNegativeButton(R.string.select_picture, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent photoPicker = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPicker.setType("image/*");
                startActivityForResult(photoPicker, SELECT_IMAGE);
            }
        });
        adb.setPositiveButton(R.string.take_picture, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File folder = new File(FileUtils.getFileDir(CheckpointNewActivity.this));
                    File tempImage = new File(folder.getPath(), current.getId() + "_Pic.jpg");

                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    if (!tempImage.exists()) {
                        try {
                            tempImage.createNewFile();
                        }
                        catch (IOException e) {
                            Log.d("", e.getMessage());
                        }
                    }

                    FileUtils.startActionCapture(
                        CheckpointNewActivity.this,
                        tempImage,
                        CAPTURE_IMAGE);

                }
                else {
                    Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
                }
            }
        });

        adb.show();
    }

    /**
     * Asks a crop activity for a square crop of the given image, written to Temp.jpg under the
     * ".hseq" folder, with request code PHOTORESOULT.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        File folder = new File(CommonUtil.getFilesPath(this) + "/.hseq");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(this,
            new File(folder.getPath(), "Temp.jpg")));

        //使图片处于可裁剪状态
        intent.putExtra("crop", "true");
        //裁剪框的比例（根据需要显示的图片比例进行设置）
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        //zooming for editing
        int displayWidth = this.getResources().getDisplayMetrics().widthPixels;
        // The output side is the screen width less 20 pixels, for example 1080 gives a 1060 by
        // 1060 crop.
        int widthForCrop = displayWidth - 20;
        intent.putExtra("outputX", widthForCrop);
        intent.putExtra("outputY", widthForCrop);

        //让裁剪框支持缩放
        intent.putExtra("scale", true);

        startActivityForResult(intent, PHOTORESOULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This branch does not check resultCode, so the image is re-read and rewritten even when
        // the editor is cancelled.
        if (requestCode == EDIT_PHOTO) {
            String imagePath = imagePathList.get(currentImageIndex);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;  //change config
            options.inInputShareable = true;
            try {
                // The editor's "_edit.jpg" variant is preferred; if it cannot be decoded the
                // original file at the same slot is used.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath.replace(".jpg", "_edit.jpg"), options);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(imagePath, options);
                }

                saveReport();
                // Writing to the original path and deleting the "_edit" copy keeps one file per
                // slot.
                saveBitmapForArchive(bitmap, imagePath);
                qrImageAdapter.setData(imagePathList, true);

            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Replaces the comment with the text edited in the large-text activity; it reaches current
        // on the next saveEditView.
        if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
            commentET.setText(data.getExtras().get("value").toString());
        }
        else if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
            // The file name must match the one given to the camera in editImage or addImage.
            File folder = new File(FileUtils.getFileDir(CheckpointNewActivity.this));
            File tempImage = new File(folder.getPath(), current.getId() + "_Pic.jpg");

            Bitmap bitmap = DisplayUtils.getInstance().getBitmapFromCameraFile(tempImage);
            if (bitmap != null) {
                // The slot is reserved only after a bitmap was decoded, so a failed capture leaves
                // the list untouched.
                String imagePath = placeNewImage();

                saveReport();

                saveBitmapForArchive(bitmap, imagePath);

                qrImageAdapter.setData(imagePathList, true);
            }

        }
        else if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The slot is reserved before the gallery image is decoded, so the new path is in the
            // list whether or not decoding succeeds.
            String imagePath = placeNewImage();

            Bitmap bitmap = DisplayUtils.getInstance().getBitmapFromGalleryUri(CheckpointNewActivity.this, data.getData());
            saveReport();

            saveBitmapForArchive(bitmap, imagePath);

            qrImageAdapter.setData(imagePathList, true);
        }
    }

    /**
     * Joins imagePathList with "###" into current's image path, placeholder included, and returns
     * 1 when the list was non-empty, else 0.
     */
    private int saveReport() {

        int code = 0;
        if (imagePathList.size() > 0) {
            StringBuffer strBuffer = new StringBuffer();
            for (int i = 0; i < imagePathList.size(); i++) {
                // The separator goes between entries only, so [a, b, ""] joins to "a###b###" and
                // [a] to "a".
                if (strBuffer.length() > 0) {
                    strBuffer.append("###");
                }
                strBuffer.append(imagePathList.get(i));
            }
            // An all-empty join such as [""] gives no text, and the setter is skipped.
            if (strBuffer.length() > 0) {
                current.setImagePath(strBuffer.toString());
            }
            code = 1;
        }

        return code;
    }

    /**
     * Puts a new photo into the list and returns the path to write it to. The path is built from
     * the list size before the trailing placeholder is swapped out, so the index matches the slot
     * being filled: [a, ""] gives "ia_2_<id>.jpg". A placeholder is re-added only while below the
     * maximum. When the list is full, the tapped photo's path is reused and overwritten instead.
     */
    private String placeNewImage() {
        if (!StringUtils.isEmpty(imagePathList.get(imagePathList.size() - 1))) {
            return imagePathList.get(currentImageIndex);
        }
        String imagePath = CommonUtil.getFilesPath(CheckpointNewActivity.this) + "ia_" + imagePathList.size() + "_" + current.getId() + ".jpg";
        imagePathList.remove(imagePathList.size() - 1);
        imagePathList.add(imagePath);
        if (imagePathList.size() < AppConfiguration.IA_MAX_ENCLOSUREIMAGE_SIZE) {
            imagePathList.add("");
        }
        return imagePath;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to path, creating the files directory first and
     * deleting any "_edit.jpg" twin so the next edit starts from this file.
     */
    private void saveBitmapForArchive(
        Bitmap bitmap,
        String path) {
        try {
            OutputStream outStream = null;
            File dir = new File(CommonUtil.getFilesPath(CheckpointNewActivity.this));
            if (dir.exists() == false)
                dir.mkdirs();

            File editFile = new File(path.replace(".jpg", "_edit.jpg"));
            editFile.delete();

            File file = new File(path);
            outStream = new FileOutputStream(file);

            // Errors while writing are caught and logged below, so callers get no signal that the
            // file was not written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();

        }
        catch (Exception e) {
            Log.e("Could not save", e.toString());
        }
    }
}
