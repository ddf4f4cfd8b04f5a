/*
 * Lets the user fill in, store and send one SJA report, which may also be a QRA. The form has
 * header text fields, a location spinner, a yes/no total question, two signature images and a
 * drag-sortable list of Risk rows read from the ORM. saveSJA copies the form into the sja entity
 * and saves it; it runs on back navigation and before each child screen is opened, so the child
 * gets a stored id. Sending starts in sentEmail, which checks the form and calls selectSendType,
 * while sendReportToHseqreports runs LoadThread or LoadOfflineThread off the main thread. Those
 * workers save, post JSON and signature files, write a PDF with generaterPDF and pass a result
 * code to mHandler, which then opens a mail chooser or closes the screen.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lowagie.text.RectangleReadOnly;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.RiskDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

/**
 * Relies on sph and the send-type members it inherits from BaseReportActivity; the fields below
 * hold views looked up once in onCreate and the entity being edited.
 */
public class SJAActivity extends BaseReportActivity {
	/**
	 * True while the scroll section holding the form is visible; each tap on the push button flips
	 * it and collapses or expands that section.
	 */
	private boolean isOpen = true;
	/**
	 * Edit mode of the risk list: rows then show delete and drag handles and stop opening the risk
	 * on a tap. The edit button flips it.
	 */
	private boolean isEdit = false;

	private Button pushButton;
	private ScrollView mainSection;
	ASImageButton addSubTaskButton;

	private Button editButton;
	private Button sendButton;
	private EditText editTextProjectName;
	private EditText editTextMaintask;
	private Spinner sp_location;
	/**
	 * The record being edited; it comes from the "sja" intent extra or is created at the end of
	 * onCreate, and the edit listeners write into it when they fire.
	 */
	protected SJA sja;


	/**
	 * Risks of this record in the same order as the adapter's cursor rows, so one list position
	 * indexes both; stays null until updateRiskList runs for a stored record.
	 */
	private DragSortListView dslv;
	private List<Risk> riskList;
	/**
	 * Replaced by a new adapter on each updateRiskList call.
	 */
	private RiskDragSortCursorAdapter adapter;

	private EditText editTextDate;
	private EditText editTextName;
	private EditText editTextParti;
	private EditText editTextConclusion;
	
	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;
	private RadioGroup radioGroup;

	private TextView dateTV;
	private TextView nameTV;
	private TextView projectNameTV;
	private TextView locationTV;
	private TextView mainTaskTV;
	private TextView isTotalTV;
	private TextView conclusionTV;
	private TextView signatureTV;

	private ImageView fv1;
	private ImageView fv2;
	private ImageButton removeSign1;
	private ImageButton removeSign2;
	private ImageButton addSign1;
	private ImageButton addSign2;

	/**
	 * Only read by generaterPDF, which checks each of the four for null before use.
	 */
	private TextView tv_site;
	private TextView tv_building;
	private Spinner spinner_site;
	private Spinner spinner_builder;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the two
	 * signature codes also decide which image view and signature field a result fills.
	 */
	public final static int SIGNATURE1 = 1;
	public final static int SIGNATURE2 = 2;
	public final static int ADD_OR_UPDATE_SUBTASKLIST = 3;
	/**
	 * Request codes for the participants and conclusion texts, which are edited in
	 * LargeTextActivity.
	 */
	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;

	/**
	 * Shown before a worker thread starts and dismissed by mHandler when that thread reports back.
	 */
	private AlertDialog mProgressDialog;

	/**
	 * Set by the edit listeners; it makes saveSJA store the record even while all text fields are
	 * empty and the record has no id. saveSJA clears it after storing.
	 */
	private boolean needSave = false;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sja_activity);
		setTopColor();
		findViewById(R.id.CenterTitle).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));

		// Without the extra, sja stays null here and is created after the listeners are set up;
		// the listeners only read it when they fire.
		if(getIntent().getExtras() != null && getIntent().getExtras().get("sja") != null) {
			sja = (SJA) getIntent().getExtras().get("sja");
			sja.setTransient(false);
		}

		mainSection = (ScrollView) findViewById(R.id.scroll);

		// Saving before finish keeps what was typed; saveSJA skips the store when nothing was
		// entered.
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSJA();
				finish();
			}
		});

		pushButton = (Button) findViewById(R.id.buttonPush);
		pushButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Collapses or expands the form. When collapsed, the button is pinned below the
				// top bar; when open, it is centred vertically. Fresh layout params replace the
				// old rules on every tap.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				if(isOpen) {
					pushButton.setBackgroundResource(R.drawable.push_down);
					mainSection.setVisibility(View.GONE);
					layoutParams.addRule(RelativeLayout.BELOW,  R.id.Top);
					pushButton.setLayoutParams(layoutParams);
				} else {
					pushButton.setBackgroundResource(R.drawable.push_up);
					mainSection.setVisibility(View.VISIBLE);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					pushButton.setLayoutParams(layoutParams);
				}
				isOpen = !isOpen;
			}
		});

		addSubTaskButton = (ASImageButton) findViewById(R.id.buttonAddSubTask);

		addSubTaskButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// needSave forces the save even for an empty new record, so sja has an id to pass
				// as "pid" to the subtask screen.
				needSave = true;
				saveSJA();
				Intent intent = new Intent(SJAActivity.this, SJASubTaskActivity.class);
				intent.putExtra("pid", sja.getId());
				// The new risk's one-based sort is the next free place: with three risks it gets
				// 4, and with no loaded list it gets 1.
				intent.putExtra("sort",riskList!=null ? riskList.size() + 1 : 1);
				intent.putExtra("date", editTextDate.getText().toString());
				intent.putExtra("mainTask", editTextMaintask.getText().toString());
				// A RESULT_OK answer makes onActivityResult reload the list.
				startActivityForResult(intent, ADD_OR_UPDATE_SUBTASKLIST);
			}
		});

		editButton = (Button) findViewById(R.id.buttonEdit);
		// The label names the mode a tap would enter. The rows are redrawn so that
		// MAdapter.getView applies the flipped isEdit.
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isEdit) {
					editButton.setText(R.string.Edit);
				} else {
					editButton.setText(R.string.Done);
				}
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
				isEdit = !isEdit;
			}
		});

		editTextDate = (EditText) findViewById(R.id.editTextDate);
		// TYPE_NULL keeps the soft keyboard closed, so the date can only change through the picker
		// dialog.
		editTextDate.setInputType(InputType.TYPE_NULL);
		editTextDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDateDialog(editTextDate);
				needSave = true;
			}
		});
		
		editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
		editTextName.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});

		editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
		// Moves the cursor to the end and stops the outer scroll view from taking the gesture
		// until the finger lifts, so the multi-line field can scroll its own text. Returning false
		// lets the click listener below still fire.
		editTextParti.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 
				if (v.getId() == R.id.editTextPartiSJA) {

					 Selection.setSelection(editTextParti.getText(),
							 editTextParti.getText().length());

					 v.getParent().requestDisallowInterceptTouchEvent(true);
					 switch (event.getAction() & MotionEvent.ACTION_MASK) {

					 case MotionEvent.ACTION_UP:

					  v.getParent().requestDisallowInterceptTouchEvent(false);
					  break;
					 }
				}
				return false;
			}
		});

		// The full text is edited in LargeTextActivity; its result under GET_LARGETEXT1 replaces
		// the field text.
		editTextParti.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i=new Intent(SJAActivity.this,LargeTextActivity.class);
				i.putExtra("title", getResources().getString(R.string.PartiSJA));
				i.putExtra("value", editTextParti.getText().toString());
				startActivityForResult(i, GET_LARGETEXT1);		
				needSave = true;
			}
		});

		editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);
		editTextProjectName.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});

		final List<HSEQOption> locationList = HSEQReportsUtils.getOptionList(AppConfiguration.LOCATION, sph);
		sp_location = (Spinner) findViewById(R.id.sp_location);
		sp_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,long id) {
				// Position 0 counts as no choice and stores an empty location. Any other position
				// takes the option id at the same index, so the option list and the title list
				// must come in the same order.
				if(position > 0) {
					sja.setLocation(locationList.get(position).getId());
				} else {
					sja.setLocation("");
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		List<String> locationTitleList = HSEQReportsUtils.getTitleList(AppConfiguration.LOCATION, sph);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, locationTitleList.toArray(new String[locationTitleList.size()]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_location.setAdapter(adapter);
		// p stays -1 for a never-stored record or an empty location, which leaves the spinner on
		// its first entry; otherwise the stored option id is turned into a spinner position.
		int p = -1;
		if(sja != null && sja.getId() > 0 && !StringUtils.isEmpty(sja.getLocation())) {
			p = HSEQReportsUtils.getIndexByDbOptionId(AppConfiguration.LOCATION, sja.getLocation(), sph);
		}
		if(p > -1) {
			sp_location.setSelection(p);
		}

		editTextMaintask = (EditText) findViewById(R.id.editTextMainTask);
		editTextMaintask.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});

		editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
		// Same touch handling as the participants field: cursor to the end, and the scroll view
		// does not take the gesture until the finger lifts.
		editTextConclusion.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 
				if (v.getId() == R.id.editTextConclusion) {

					 Selection.setSelection(editTextConclusion.getText(),
							 editTextConclusion.getText().length());

					 v.getParent().requestDisallowInterceptTouchEvent(true);
					 switch (event.getAction() & MotionEvent.ACTION_MASK) {

					 case MotionEvent.ACTION_UP:

					  v.getParent().requestDisallowInterceptTouchEvent(false);
					  break;
					 }
				}
				return false;
			}
		});
		// The edited text comes back under GET_LARGETEXT2 and replaces the field text.
		editTextConclusion.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i=new Intent(SJAActivity.this,LargeTextActivity.class);
				i.putExtra("title", getResources().getString(R.string.Conclusion));
				i.putExtra("value", editTextConclusion.getText().toString());
				startActivityForResult(i, GET_LARGETEXT2);		
				needSave = true;
			}
		});

		radioGroup = (RadioGroup) findViewById(R.id.RadioGroupIsTotal);

		// isTotal is stored as 1 for yes and 2 for no. sentEmail only sends when it is above 0,
		// and the mail and the PDF print every value other than 2 as yes.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				needSave = true;
				if (checkedId == R.id.YesRadioButton) {
					sja.setIsTotal(1);
				} else if (checkedId == R.id.NoRadioButton) {
					sja.setIsTotal(2);
				}
			}
		});

		radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
		radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);

		dateTV = (TextView) findViewById(R.id.tvDate);
		nameTV = (TextView) findViewById(R.id.tvNameOfPerson);
		projectNameTV = (TextView) findViewById(R.id.tvProjectName);
		locationTV = (TextView) findViewById(R.id.tvLocation);
		mainTaskTV = (TextView) findViewById(R.id.tvMainTask);
		isTotalTV = (TextView) findViewById(R.id.tvIsTotal);
		conclusionTV = (TextView) findViewById(R.id.tvConclusion);
		signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);

		fv1 = (ImageView) findViewById(R.id.signature1);
		fv1.setDrawingCacheEnabled(true);
		fv2 = (ImageView) findViewById(R.id.signature2);
		fv2.setDrawingCacheEnabled(true);
		// Sizes both signature views from the screen width before any image is loaded into them.
		setSignsSize();

		removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
		removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);
		
		addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
		addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);

		// Clearing drops only the stored name and the shown image; this listener does not delete
		// the image file. Without a first signature, sentEmail refuses to send.
		removeSign1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				needSave = true;
				fv1.setImageBitmap(null);
				sja.setSignature1(null);
			}
		});

		removeSign2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				needSave = true;
				fv2.setImageBitmap(null);
				sja.setSignature2(null);
			}
		});

		addSign1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving first gives sja an id before the name is built: id 7 gives sja1_7.jpg,
				// the same name that onActivityResult reads back under SIGNATURE1.
				needSave = true;
				saveSJA();
				Intent intent = new Intent(SJAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "sja1_" + sja.getId() + ".jpg");
				startActivityForResult(intent,SIGNATURE1);
			}
		});

		// Same steps as the first signature, with the sja2_ prefix and SIGNATURE2.
		addSign2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				needSave = true;
				saveSJA();
				Intent intent = new Intent(SJAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "sja2_" + sja.getId() + ".jpg");
				startActivityForResult(intent,SIGNATURE2);
			}
		});

		hideKeyboard();

		// A new record gets its name from two settings joined by a space, and today's date as
		// MM/dd/yyyy or dd.MM.yyyy; a date picked later is formatted by Utils.formatDate instead.
		if(sja == null) {
			sja = new SJA();
			String setting1 = sph.getValue(SharedPreferencesHelper.SETTING1);
			String setting2 = sph.getValue(SharedPreferencesHelper.SETTING2);
			sja.setName(setting1+ " "+setting2);
			editTextName.setText(sja.getName());

			SimpleDateFormat sdf;
			if(AppConfiguration.USA_DATEFORMAT) {
				sdf = new SimpleDateFormat("MM/dd/yyyy");
			} else {
				sdf = new SimpleDateFormat("dd.MM.yyyy");
			}
			editTextDate.setText(sdf.format(new Date()));

		} else {
			editTextDate.setText(sja.getDate());
			editTextName.setText(sja.getName());
			editTextParti.setText(sja.getParti());
			editTextProjectName.setText(sja.getProjectName());
			editTextMaintask.setText(sja.getMainTask());
			editTextConclusion.setText(sja.getConclusion());

			// An isTotal value other than 1 or 2 leaves both buttons unchecked.
			if(sja.getIsTotal() == 1) {
				radioButtonYes.setChecked(true);
				radioButtonNo.setChecked(false);
			} else if(sja.getIsTotal() == 2) {
				radioButtonYes.setChecked(false);
				radioButtonNo.setChecked(true);
			}

			// Signature fields hold file names relative to the files path. A missing or unreadable
			// file is only logged and leaves the view empty.
			String filesPath = CommonUtil.getFilesPath(this);
			if(sja.getSignature1() != null && sja.getSignature1().length()>0) {
				String f = filesPath+sja.getSignature1();
				File file = new File(f);
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(file.toURL().openStream());
					fv1.setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}					
			}
			if(sja.getSignature2() != null && sja.getSignature2().length()>0 ) {
				String f = filesPath+sja.getSignature2();
				File file = new File(f);
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(file.toURL().openStream());
					fv2.setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		}

		sendButton = (Button) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sentEmail();
			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on every return to this screen, which also picks up risks edited in
		// SJASubTaskActivity after a row tap opened it without asking for a result.
		updateRiskList();
	}
	
	private void updateRiskList(){

		// A record with no stored id has no risks to load, so the list view and riskList are left
		// as they were.
		if(sja.getId() <=0){
			return;
		}		
		String[] from = new String[] {"subtask","desc","whichActions","riskValue","newRiskValue"};
		int[] to = new int[] {com.onesignal.R.id.title,R.id.subtitle,R.id.risk1,R.id.risk2};
		// The fresh adapter starts without a cursor and gets the one built below; its rows are
		// drawn through MAdapter.getView.
		adapter =  new MAdapter(this, R.layout.list_risk_item_click, null, from, to, 0);
		dslv = (DragSortListView) findViewById(android.R.id.list);
		dslv.setAdapter(adapter);

		// CursorAdapter needs an _id column; it is filled with each risk's id.
		MatrixCursor mCursor = new MatrixCursor(new String[] { "_id", "subtask", "desc","whichActions","riskValue","newRiskValue"});

		// riskList and the cursor rows are filled from the same list in one loop, which keeps
		// their positions aligned for getView, delete and drop.
		this.riskList = Entity.query(Risk.class).executeOrderBySort(sja.getId());
		for(Risk risk : this.riskList) {
			mCursor.newRow()
			.add(risk.getId())
			.add(risk.getSubtask())
			.add(risk.getDesc())
			.add(risk.getWhichActions())
			.add(risk.getRiskValue())
			.add(risk.getNewRiskValue());
		}
		adapter.changeCursor(mCursor);
	}
	
	/**
	 * Asks whether to keep the report on the device while there is no connection; OK stores it
	 * through loadOfflineProgress, and Cancel does nothing.
	 */
	private void offline() {
		new AlertDialog.Builder(this)
		.setTitle(no.melnebex.mellorautils.R.string.offline_upload_title)
		.setMessage(getResources().getString(no.melnebex.mellorautils.R.string.offline_upload_message))
		.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadOfflineProgress();
			}
		}).show();
	}
	
	/**
	 * The worker saves and may write the PDF, then reports code 2 or 0 to mHandler, which
	 * dismisses this dialog.
	 */
	private void loadOfflineProgress() {
		mProgressDialog = CommonUtil.loadProgressDialog(this, "");
		mProgressDialog.show();
		new Thread(new LoadOfflineThread()).start();
	}

	/**
	 * Sending needs date, name, main task, conclusion and project name to be non-blank, and a
	 * location other than the first spinner entry; a QRA, as in SJA.isFinished, needs neither main
	 * task nor location. It also needs the total question answered and a first signature. Every
	 * risk must be finished as well, or the same empty-field message is shown.
	 */
	private void sentEmail() {
		// trim makes a field that holds only spaces count as empty.
		if (editTextDate.getText().toString()!=null && editTextDate.getText().toString().trim().length() !=0
				&&editTextName.getText().toString()!=null && editTextName.getText().toString().trim().length() !=0
				&&(sja.isQRA() || editTextMaintask.getText().toString()!=null && editTextMaintask.getText().toString().trim().length() !=0)
				&&editTextConclusion.getText().toString()!=null && editTextConclusion.getText().toString().trim().length() !=0
				&&editTextProjectName.getText().toString()!=null && editTextProjectName.getText().toString().trim().length() !=0
				&&(sja.isQRA() || sp_location.getSelectedItemPosition()!=0)) {

			// isTotal is read as a field here; 0 means the total question was never answered.
			if (sja.isTotal>0 && sja.getSignature1() != null && !sja.getSignature1().equals("")) {
				for(Risk risk : riskList) {
					if(!risk.isFinished()) {
						Toast.makeText(SJAActivity.this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
						return;
					}
				}
				selectSendType();
			} else {
				Toast.makeText(SJAActivity.this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(SJAActivity.this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Covers three cases. With no connection and both database sending and sync on, it offers
	 * local storage. With no connection and database sending on but sync off, it only shows an
	 * error. Otherwise, when online or with database sending off, a progress dialog opens and
	 * LoadThread does the work.
	 */
	@Override
	public void sendReportToHseqreports() {
	
		if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
			offline();
		} else if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.failToDatabase)
			.setMessage(R.string.noInternet).setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}}).show();
		} else {
			// The dialog text is either the sending-to-database message or the plain send label,
			// depending on SEND_TO_DB.
			mProgressDialog = CommonUtil.loadProgressDialog(this, getResources().getString(AppConfiguration.SEND_TO_DB?no.melnebex.mellorautils.R.string.sentingToDatabase:R.string.send));
			mProgressDialog.show();
			new Thread(new LoadThread()).start();
		}
	}

	/**
	 * Runs off the main thread and reports through mHandler: 1 after the save, the server post and
	 * any PDF, or 0 when anything throws. sendData throws when the reply has no id.
	 */
	private class LoadThread implements Runnable {
		public void run() {
			Message msg = new Message();
			try {
				saveSJA();
				if(AppConfiguration.SEND_TO_DB) {
					sendData();
				}
				// save file
				if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
					// The PDF is written only for the mail send types, since sendMail attaches the
					// file at getFileName.
					generaterPDF();
				}
				msg.what=1;	
			} catch (Exception e) {
				msg.what=0;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Does the same as LoadThread without the server post, and reports 2 so that mHandler keeps
	 * the report marked as not uploaded.
	 */
	private class LoadOfflineThread implements Runnable {
		public void run() {
			Message msg = new Message();
			try {
				saveSJA();
				// save file
				if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
					generaterPDF();
				}
				msg.what=2;	
			} catch (Exception e) {
				msg.what=0;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Gets the worker result on the main thread. 1 marks the report uploaded, 2 leaves it stored
	 * locally, and 0 closes the progress dialog and says that the send failed.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			if(msg.what==1) {
				// The upload flag is stored at once, before the success dialog or the mail chooser
				// can close the screen.
				sja.setUpload(1);
				saveSJA();
				// Only send types 0 and 2 wrote the PDF that the mail carries.
				if(!AppConfiguration.EMAIL_ENABLED || getSendType() == SEND_TYPE_WEB) {
					AlertDialog.Builder ad = new AlertDialog.Builder(SJAActivity.this);
					ad.setTitle(R.string.successToDatabase).setCancelable(false)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					AlertDialog alertDialog = ad.create();
					alertDialog.show();
				} else {
					sendMail();
				}
			} else if(msg.what==2) {
				// The report stays stored on the device with its upload flag at 0.
				sja.setUpload(0);
				saveSJA();
				setSendType(SEND_TYPE_WEB);
				if(getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
					sendMail();
				} else {
					finish();
				}
			} else if(msg.what==0) {
				// The screen stays open after a failure, so the user can send again.
				Toast.makeText(SJAActivity.this, R.string.failToDatabase, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Builds a multi-attachment send intent carrying the PDF from getFileName, and closes this
	 * screen as soon as the chooser has started.
	 */
	private void sendMail() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.setType("text/plain");
		// «APP NAME» in the subject resource is replaced by the configured app name.
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME));

		// SETTING6 holds the recipients. A value with semicolons is split into several, so "a;b"
		// gives two; an empty value leaves the recipient field unset.
		String settingStr = sph.getValue(SharedPreferencesHelper.SETTING6);
		if(settingStr != null && settingStr.length() > 0) {
			if(settingStr.indexOf(";")>-1) {
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, settingStr.split(";"));
			} else {
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {settingStr});
			}
		}

		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailBody());

		File file = new File(getFileName());
		Log.d("file", file.getAbsolutePath());
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		// The PDF is shared through a Uri made by FileUtils rather than a raw file path.
		imageUris.add(FileUtils.getUriForFile(this,file));

		if(imageUris.size()>0) {
			sendIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
		}

		startActivity(Intent.createChooser(sendIntent, "Email:"));

		finish();
	}

	/**
	 * Posts the report as JSON to the QRA or SJA endpoint, reads the server id from the reply,
	 * then uploads each signature file under a name built from that id. Any failure is rethrown
	 * wrapped, so LoadThread reports code 0.
	 */
	private void sendData() throws Exception {
		try {

			HttpsURLConnectionHelper connHelper = new HttpsURLConnectionHelper();
			String url = AppConfiguration.BASE_DOMAIN + (sja.isQRA() ? "sja/api/index.php?do=add_qra" : "sja/api/index.php?do=add_sja");
			String jsonInput = HSEQReportsUtils.getSJAJson(sja,this);
			String result = connHelper.getPostData(url, jsonInput);
			Log.d("submit", result);

			int id = -1;
			if(result!=null && result.contains("id")) {
				// The id is taken as the text after the last colon with the final character
				// dropped. A reply ending in ":42}" gives 42. A reply without "id" is a failed send.
				id = Integer.parseInt(result.substring(result.lastIndexOf(":")+1,result.length()-1));
			} else {
				throw new Exception("Report was not stored: " + result);
			}

			// Both signature uploads share one form: user id, server id, report "sja" and
			// sub_report "sign", for a QRA too. Only the file name prefix changes: id 42 gives
			// sja_42_sign1.jpg or qra_42_sign1.jpg.
			if(sja.getSignature1() != null && sja.getSignature1().length()>0 || sja.getSignature2() != null && sja.getSignature2().length()>0) {
				List<String[]> postdata = new  ArrayList<String[]>();
				postdata.add(new String[]{"uid", AppConfiguration.getUserId(SJAActivity.this)});
				postdata.add(new String[]{"id", ""+id});
				postdata.add(new String[]{"report", "sja"});
				postdata.add(new String[]{"sub_report", "sign"});

				String filesPath = CommonUtil.getFilesPath(this);
				// A failed signature upload is only logged; the report still counts as sent.
				try {
					if(sja.getSignature1() != null && sja.getSignature1().length()>0 ) {
						String signatureName = (sja.isQRA() ? "qra_" : "sja_")+id+"_sign1.jpg";
						String filaPath2 = sja.getSignature1();
						String fullPath = filesPath+filaPath2;
						byte[] fileData1 = CommonUtil.inputStream2Byte(new FileInputStream(new File(fullPath)));

						String result2 = connHelper.uploadFile(fileData1, signatureName, postdata, "filename");
						Log.d("submit", result2);
					}
					if(sja.getSignature2() != null && sja.getSignature2().length()>0 ) {
						String signatureName = (sja.isQRA() ? "qra_" : "sja_")+id+"_sign2.jpg";
						String filaPath2 = sja.getSignature2();
						String fullPath = filesPath+filaPath2;
						byte[] fileData1 = CommonUtil.inputStream2Byte(new FileInputStream(new File(fullPath)));

						String result2 = connHelper.uploadFile(fileData1, signatureName, postdata, "filename");
						Log.d("submit", result2);
					}

				} catch (Exception e){
					Log.d("upload picture", e.getMessage());
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Returns a plain text body: the mail head, the title, label : value lines for date, name,
	 * project, total answer and conclusion, then the closing text with the app name filled in. The
	 * date comes from the field and the rest from the entity.
	 */
	private String getEmailBody() {
		StringBuffer emailBody = new StringBuffer();
		emailBody.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		emailBody.append("<HSEQ>\n");

		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(getResources().getString(R.string.mailHead));
		sBuffer.append("\n");
		sBuffer.append("\n");
		sBuffer.append(getResources().getString(sja.isQRA() ? R.string.QRATitle : R.string.SJATitle));
		sBuffer.append("\n");
		sBuffer.append(getResources().getString(R.string.Date));
		sBuffer.append(" : ");
		sBuffer.append(editTextDate.getText().toString());
		sBuffer.append("\n");
		sBuffer.append(getResources().getString(R.string.NameOfPerson));
		sBuffer.append(" : ");
		sBuffer.append(sja.getName());
		sBuffer.append("\n");
		sBuffer.append(getResources().getString(R.string.ProjectName));
		sBuffer.append(" : ");
		sBuffer.append(sja.getProjectName());
		sBuffer.append("\n");
		sBuffer.append(getResources().getString(R.string.IsTotal));
		sBuffer.append(" : ");	

		// Only 2 prints as No; 0 and 1 both print Yes.
		sBuffer.append(sja.isTotal==2?getResources().getString(no.melnebex.mellorautils.R.string.No):getResources().getString(R.string.Yes));
		sBuffer.append("\n");
		sBuffer.append(getResources().getString(R.string.Conclusion));
		sBuffer.append(" : ");
		sBuffer.append(sja.getConclusion());
		sBuffer.append("\n");
		sBuffer.append("\n");

		sBuffer.append(getResources().getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME));
		return sBuffer.toString();
	}

	/**
	 * Large text results return at once and so skip super. Signature results rebuild the file name
	 * from the id, matching the name given to SignActivity, then load that file for display.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String filesPath = CommonUtil.getFilesPath(this);
		if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
			editTextParti.setText(data.getExtras().get("value").toString());
			return;
		} else if (requestCode == GET_LARGETEXT2 && resultCode == RESULT_OK) {
			editTextConclusion.setText(data.getExtras().get("value").toString());
			return;
		} else if (requestCode == SIGNATURE1) {
			if (resultCode == RESULT_OK) {
				sja.setSignature1("sja1_" + sja.getId() + ".jpg");
				String f = filesPath+sja.getSignature1();
				File file = new File(f);
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(file.toURL().openStream());
					fv1.setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		}  else if (requestCode == SIGNATURE2) {
			if (resultCode == RESULT_OK) {
				sja.setSignature2("sja2_" + sja.getId() + ".jpg");
				String f = filesPath+sja.getSignature2();
				File file = new File(f);
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(file.toURL().openStream());
					fv2.setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		}else if(requestCode == ADD_OR_UPDATE_SUBTASKLIST) {
			// Only a RESULT_OK answer reloads the risk list.
			if(resultCode == RESULT_OK) {
				updateRiskList();				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The picker always opens on today's date, not on the field's current value.
	 */
	private  void showDateDialog(final EditText editText) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		final int date = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The chosen date is written with Utils.formatDate in the saved language, which
				// defaults to "no" when the setting is empty.
				String languageDB = sph.getValue(SharedPreferencesHelper.LANGUAGE);
				if(languageDB == null||languageDB.length()<1) {
					languageDB = "no";
				}
				String date = Utils.months[monthOfYear];
				date = date.substring(0,date.length()-1);
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				Date date2 = calendar.getTime();
				editText.setText(Utils.formatDate(languageDB,date2));
			}
		}, year, month, date);
		datePickerDialog.show();
	}

	/**
	 * Each image spans the screen width less 16 pixels, at a third of that height: on a 1080-pixel
	 * screen, 1064 by 354. Each one sits below its own clear button.
	 */
	private void setSignsSize() {
		int width = getResources().getDisplayMetrics().widthPixels - 16;
		int height = width/3;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.BELOW,  R.id.buttonClear1);
		fv1.setLayoutParams(layoutParams);

		layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.BELOW,  R.id.buttonClear2);
		fv2.setLayoutParams(layoutParams);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int orientation = getResources().getConfiguration().orientation;

		if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
			orientation = getResources().getConfiguration().orientation;
		}
		// Runs on every configuration change, so a rotation resizes the signature views to the new
		// width.
		setSignsSize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press saves; repeats from a held key go straight to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveSJA();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Returns -2 without storing when the four free-text fields are empty, the record has no id
	 * and nothing marked it dirty; otherwise it returns the result of sja.save(). Date and name
	 * are not checked, so a new record, which has both pre-filled, is skipped until something else
	 * is entered.
	 */
	private int saveSJA() {
		if(editTextParti.getText().toString().length() == 0
				&& editTextProjectName.getText().toString().length() == 0
				&& editTextMaintask.getText().toString().length() == 0
				&& editTextConclusion.getText().toString().length() == 0
				&& sja.getId()==0
				&& !needSave){
			return -2;
		}
		needSave = false;
		// Location, the total answer and the signatures are set on sja by their listeners; only
		// the text fields are copied here.
		sja.setDate(editTextDate.getText().toString());
		sja.setName(editTextName.getText().toString());
		sja.setParti(editTextParti.getText().toString());
		sja.setProjectName(editTextProjectName.getText().toString());
		sja.setMainTask(editTextMaintask.getText().toString());
		sja.setConclusion(editTextConclusion.getText().toString());
		// The completed flag is worked out again from the entity on every save.
		sja.setComplete(sja.isCompleted()?1:0);

		return sja.save();
	}

	/**
	 * All PDF fonts derive from 12-point Times Roman, in bold or normal and in sizes from 5 to 22.
	 */
	private final static Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
	private final static Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
	static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
	static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
	static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
	static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

	/**
	 * Padding in PDF points, applied to most table cells.
	 */
	private static int CELL_PADDING_WIDTH = 9;
	
	/**
	 * Page counter for Watermark; generaterPDF resets it to 1 before opening each document, so a
	 * second PDF from the same screen starts again at page 1.
	 */
	private int pageNumberForPDF = 1;

	/**
	 * At the end of every page, draws the page number beneath the page content, 18 points above
	 * the bottom edge. It sits at x 420 on the 842-point-wide landscape page or x 290 on the
	 * 595-point-wide A4 page. Errors are printed and the page is kept.
	 */
	class Watermark extends PdfPageEventHelper {

		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			try {
				ColumnText.showTextAligned(writer.getDirectContentUnder(),
						Element.ALIGN_CENTER,
						new Phrase("" + pageNumberForPDF, boldFont12),
						AppConfiguration.SJA_PRINT_LANDVIEW ? 420 : 290, 18, 0);

				pageNumberForPDF++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the report PDF to getFileName: a header with title and logo, an info table, the
	 * risks, the total answer and conclusion, the signatures and a footer. Portrait A4 gets one
	 * small table per risk; landscape gets one seven-column table for all risks.
	 */
	private void generaterPDF() {
		Rectangle rectangle = PageSize.A4;
		Document document = new Document(rectangle);

		if(AppConfiguration.SJA_PRINT_LANDVIEW) {
			// 842 by 595 points is A4 turned on its side.
			Rectangle rectangle2 = new RectangleReadOnly(842.0F,595.0F);
			document = new Document(rectangle2);
		}

		try { 
			String filename = getFileName();
			PdfWriter pdfWriter =  PdfWriter.getInstance(document,new FileOutputStream(filename));
			pdfWriter.setPageEvent(new Watermark()); 

			pageNumberForPDF = 1;

			document.open();

			// The content width leaves 36 points on each side: 523 points in portrait and 770 in
			// landscape. Every table locks to it.
			float pageWidth = document.getPageSize().getWidth() - 72;
			PdfPTable table = null;
			PdfPCell cell = null;
			Paragraph p = null;
			Chunk chunk;

			// A 25 to 7 split: the title gets 25/32 of the width and the logo 7/32.
			float[] widths = {25f,7f};
			table = new PdfPTable(widths);
			table.setTotalWidth(pageWidth);
			table.setLockedWidth(true);
			Phrase phrase = new Phrase(getResources().getString(sja.isQRA() ? R.string.QRATitle : R.string.SJATitle), boldFont22);
			cell = new PdfPCell(phrase);
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(cell);

			Image image;
			// Any failure while reading the logo from settings falls back to the bundled logo.
			try {
				image = Image.getInstance(sph.getSettingLogo());
			} catch(Exception e) {
				image = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
			}
			cell = new PdfPCell(image, true);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setBorder(Rectangle.NO_BORDER);
			table.addCell(cell);

			document.add(table); 

			// Two-column table: cells with colspan 2 take a whole row, so date and company share a
			// row while name and participants each fill one.
			table = new PdfPTable(2);
			table.setTotalWidth(pageWidth);
			table.setLockedWidth(true);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.Date).toString() + " : ", boldFont10));
			phrase.add(new Chunk(sja.getDate(), font10));

			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.Company).toString() + " : ", boldFont10));
			phrase.add(new Chunk(sph.getValue(SharedPreferencesHelper.SETTING3), font10));

			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.NameOfPerson).toString() + " : ", boldFont10));
			phrase.add(new Chunk(sja.getName(), font10));

			cell = new PdfPCell(phrase);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.PartiSJA).toString() + " : ", boldFont10));
			phrase.add(new Chunk(sja.getParti() != null ? sja.getParti() : "", font10));

			cell = new PdfPCell(phrase);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			// Site and building cells are added only when both config flags are on and all four
			// views are set.
			if(AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN
					&& tv_site != null && spinner_site != null && tv_building != null && spinner_builder != null) {
				phrase = new Phrase();
				phrase.add(new Chunk(tv_site.getText().toString() + " : ", boldFont10));
				phrase.add(new Chunk(spinner_site.getSelectedItem().toString(), font10));

				cell = new PdfPCell(phrase);
				cell.setPadding(CELL_PADDING_WIDTH);
				table.addCell(cell);

				phrase = new Phrase();
				phrase.add(new Chunk(tv_building.getText().toString() + " : ", boldFont10));
				phrase.add(new Chunk(spinner_builder.getSelectedItem().toString(), font10));

				cell = new PdfPCell(phrase);
				cell.setPadding(CELL_PADDING_WIDTH);
				table.addCell(cell);
			}

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.ProjectName).toString() + " : ", boldFont10));
			phrase.add(new Chunk(sja.getProjectName(), font10));

			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.Location).toString() + " : ", boldFont10));

			phrase.add(new Chunk(
					HSEQReportsUtils.getValueByDbId(AppConfiguration.LOCATION, sja.getLocation(), sph),
					font10));

			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(sja.isQRA() ? R.string.Comments : R.string.MainTask).toString() + " : ", boldFont10));
			phrase.add(new Chunk(sja.getMainTask(), font10));

			cell = new PdfPCell(phrase);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			document.add(table);

			p = new Paragraph("  ");
			document.add(p);

			// In landscape, the header row goes in here and each risk adds one row below it; the
			// table is added to the document after the loop.
			if(AppConfiguration.SJA_PRINT_LANDVIEW) {
				table = new PdfPTable(7);
				table.setTotalWidth(pageWidth);
				table.setLockedWidth(true);

				String[] title = {getResources().getString(R.string.Subtask).toString(),
						getResources().getString(R.string.SubtaskDesc).toString(),
						getResources().getString(R.string.RiskVale).toString(),
						getResources().getString(R.string.whichActions).toString(),
						getResources().getString(R.string.sja_subsection_responsible).toString(),
						getResources().getString(R.string.ActionsPerformed).toString(),
						getResources().getString(R.string.NewRiskVale).toString()};

				for(int i = 0; i < 7; i++) {
					phrase = new Phrase();
					phrase.add(new Chunk(title[i], boldFont10));
					cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setVerticalAlignment(0);
					table.addCell(cell);
				}
			}

			for(int i = 0; i < riskList.size(); i++) {
				Risk risk = riskList.get(i);
				
				if(AppConfiguration.SJA_PRINT_LANDVIEW) {
					
				    // Column 5 is filled only for risk values 2 and 3; an action value of 2 prints
				    // as No, and any other value as Yes.
				    Object[] s = {risk.getSubtask(),
							risk.getDesc(),
							risk.getRiskValue(),
							risk.getWhichActions(),
							risk.getAttr1(),
							risk.getRiskValue()==2||risk.getRiskValue()==3?(risk.getActionPerformed()==2?getResources().getString(no.melnebex.mellorautils.R.string.No):getResources().getString(R.string.Yes)):"",
							risk.getNewRiskValue()};
					for(int j = 0;j < s.length; j++) {
						phrase = new Phrase();
						// Columns 2 and 6 hold the risk and new risk values, drawn as 18-point
						// icons: 1 green, 2 yellow, 3 red, and an empty cell for anything else.
						// The value is parsed from its text form.
						if(j == 2 || j == 6) {
							int icon = Integer.parseInt(s[j].toString());
							Image image2;
							if(icon == 1) {
								image2 = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
								image2.scaleAbsolute(18, 18);
								cell = new PdfPCell(image2, false);
							} else if(icon == 2) {
								image2 = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
								image2.scaleAbsolute(18, 18);
								cell = new PdfPCell(image2, false);
							} else if(icon == 3) {
								image2 = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
								image2.scaleAbsolute(18, 18);
								cell = new PdfPCell(image2, false);
							} else {
								phrase = new Phrase("");
								cell = new PdfPCell(phrase);								
							}

							cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
							cell.setHorizontalAlignment(Element.ALIGN_MIDDLE);
							cell.setPadding(CELL_PADDING_WIDTH);

							table.addCell(cell);
						} else {
							phrase.add(new Chunk(s[j].toString(), font10));
							cell = new PdfPCell(phrase);
							cell.setPadding(CELL_PADDING_WIDTH);
							cell.setVerticalAlignment(0);
							table.addCell(cell);
						}						
					}

				} else {
					// In portrait, each risk gets its own two-column table. The subtask sits
					// beside a nested ten-column row of label (5 columns), icon (1) and blank (4),
					// and the description follows across the whole row.
					PdfPTable table2 = new PdfPTable(2);

					table2.setTotalWidth(pageWidth);
					table2.setLockedWidth(true);

					phrase = new Phrase();
					chunk = new Chunk(getResources().getString(R.string.Subtask).toString() + " : ", boldFont10);
					phrase.add(chunk);
					chunk = new Chunk(risk.getSubtask(), font10);
					phrase.add(chunk);

					cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					table2.addCell(cell);

					PdfPTable t2 = new PdfPTable(10);
					t2.setTotalWidth(pageWidth/2);
					t2.setLockedWidth(true);

					phrase = new Phrase();
					phrase.add(new Chunk(getResources().getString(R.string.RiskVale).toString()+ " : ", boldFont10));

					cell = new PdfPCell(phrase);
					cell.setColspan(5);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBorder(0);
					t2.addCell(cell);

					switch(risk.getRiskValue()) {
					case 1:
						image = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
						cell = new PdfPCell(image, true);
						break;
					case 2:
						image = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
						cell = new PdfPCell(image, true);
						break;
					case 3:
						image = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
						cell = new PdfPCell(image, true);
						break;
					default:
						phrase = new Phrase("");
						cell = new PdfPCell(phrase);
						break;
					}
					cell.setBorder(0);
					t2.addCell(cell);
					phrase = new Phrase("");
					cell = new PdfPCell(phrase);
					cell.setColspan(4);
					cell.setBorder(0);
					t2.addCell(cell);
					table2.addCell(t2);


					phrase = new Phrase();
					chunk = new Chunk(getResources().getString(R.string.SubtaskDesc).toString(),
							boldFont10);
					phrase.add(chunk);
					chunk = new Chunk("\n\n");
					phrase.add(chunk);
					chunk = new Chunk(risk.getDesc(), font10);
					phrase.add(chunk);
					cell = new PdfPCell(phrase);
					cell.setColspan(2);
					cell.setPadding(CELL_PADDING_WIDTH);
					table2.addCell(cell);

					// The actions, the responsible person, the actions-performed answer and the
					// new risk value appear only for risk values 2 and 3; an action value of 2
					// prints No, and anything else Yes.
					if(risk.getRiskValue() == 2||risk.getRiskValue() == 3) {
						phrase = new Phrase();
						chunk = new Chunk(getResources().getString(R.string.whichActions), boldFont10);
						phrase.add(chunk);
						chunk = new Chunk("\n\n");
						phrase.add(chunk);
						chunk = new Chunk(risk.getWhichActions(), font10);
						phrase.add(chunk);
						cell = new PdfPCell(phrase);
						cell.setColspan(2);
						cell.setPadding(CELL_PADDING_WIDTH);
						table2.addCell(cell);

						phrase = new Phrase();
						chunk = new Chunk(getString(R.string.sja_subsection_responsible) + ": ", boldFont10);
						phrase.add(chunk);
						chunk = new Chunk(risk.getAttr1(), font10);
						phrase.add(chunk);
						cell = new PdfPCell(phrase);
						cell.setColspan(2);
						cell.setPadding(CELL_PADDING_WIDTH);
						table2.addCell(cell);

						phrase = new Phrase();
						chunk = new Chunk(getResources().getString(R.string.ActionsPerformed) + " : ", boldFont10);
						phrase.add(chunk);

						String yesOrNo;
						if(risk.getActionPerformed() == 2) {
							yesOrNo = getResources().getString(no.melnebex.mellorautils.R.string.No);
						} else {
							yesOrNo = getResources().getString(R.string.Yes);
						}
						chunk = new Chunk(yesOrNo, font10);
						phrase.add(chunk);

						cell = new PdfPCell(phrase);
						cell.setPadding(CELL_PADDING_WIDTH);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						table2.addCell(cell);


						PdfPTable table3 = new PdfPTable(10);
						t2.setTotalWidth(pageWidth/2);
						t2.setLockedWidth(true);
						phrase = new Phrase();
						phrase.add(new Chunk(getResources().getString(R.string.NewRiskVale) + " : ", boldFont10));

						cell = new PdfPCell(phrase);
						cell.setColspan(5);
						cell.setPadding(CELL_PADDING_WIDTH);
						cell.setBorder(0);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						table3.addCell(cell);

						switch(risk.getNewRiskValue()) {
						case 1:
							image = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
							cell = new PdfPCell(image, true);
							break;
						case 2:
							image = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
							cell = new PdfPCell(image, true);
							break;
						case 3:
							image = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
							cell = new PdfPCell(image, true);
							break;
						default:
							phrase = new Phrase("");
							cell = new PdfPCell(phrase);
							break;
						}
						cell.setBorder(0);
						table3.addCell(cell);
						phrase = new Phrase("");
						cell = new PdfPCell(phrase);
						cell.setColspan(4);
						cell.setBorder(0);
						table3.addCell(cell);
						table2.addCell(table3);
					}
					document.add(table2);

					p = new Paragraph("  ");
					document.add(p);
				}
			}

			// The landscape risk table is added only once all its rows are in.
			if(AppConfiguration.SJA_PRINT_LANDVIEW) {
				document.add(table);
			}

			p = new Paragraph("  ");
			document.add(p);

			table = new PdfPTable(1);

			table.setTotalWidth(pageWidth);
			table.setLockedWidth(true);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.IsTotal).toString() + " : ", boldFont10));
			// Written as a literal Yes or No; only 2 gives No.
			phrase.add(new Chunk((sja.getIsTotal() == 2?"No":"Yes"), font10));

			cell = new PdfPCell(phrase);

			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.Conclusion).toString()+ " : ", boldFont10));
			phrase.add(new Chunk("\n\n"));
			phrase.add(new Chunk(sja.getConclusion()!=null?sja.getConclusion():"", font10));
			cell = new PdfPCell(phrase);

			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			document.add(table); 

			// Two equal columns: first the labels for the two signatures, then the images.
			float[] fixWidth = {15f, 15f};

			table = new PdfPTable(fixWidth);
			table.setTotalWidth(pageWidth);
			table.setLockedWidth(true);

			phrase = new Phrase();
			chunk = new Chunk(getResources().getString(R.string.SJASignatrue).toString(), font10);
			phrase.add(chunk);

			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Rectangle.NO_BORDER);
			table.addCell(cell);

			phrase = new Phrase();
			chunk = new Chunk(getResources().getString(R.string.SJASignatrueOther).toString(), font10);
			phrase.add(chunk);

			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Rectangle.NO_BORDER);
			table.addCell(cell);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The first signature is taken from the shown view as PNG; sentEmail only lets a send
			// start once a first signature name is set.
			Bitmap bitmap = ((BitmapDrawable)fv1.getDrawable()).getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			image = Image.getInstance(stream.toByteArray()); 
			cell = new PdfPCell(image, true);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(Rectangle.NO_BORDER);
			table.addCell(cell);

			// Without a second signature, a bundled blank image fills its cell so the row stays
			// two cells wide.
			if(sja.getSignature2() != null && sja.getSignature2().length()>0) {
				stream = new ByteArrayOutputStream();
				bitmap = ((BitmapDrawable)fv2.getDrawable()).getBitmap();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				image = Image.getInstance(stream.toByteArray()); 
				cell = new PdfPCell(image, true);
				cell.setPadding(CELL_PADDING_WIDTH);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(Rectangle.NO_BORDER);
				table.addCell(cell);
			} else {
				image = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
				cell = new PdfPCell(image, true);
				cell.setPadding(CELL_PADDING_WIDTH);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(Rectangle.NO_BORDER);
				table.addCell(cell);
			}
			document.add(table); 

			p = new Paragraph("  ");
			document.add(p);

			p = new Paragraph("  ");
			document.add(p);

			// Footer text with the app name filled in.
			p = new Paragraph(getResources().getString(R.string.bottomPDF).replace("«APP NAME»",AppConfiguration.APP_NAME),font8);
			document.add(p);

		}catch(DocumentException e) {
			Log.d("PDF", e.getMessage());
		}catch(IOException e) {
			Log.d("PDF", e.getMessage());
		}
		// Closed after the catch blocks, so the writer ends the file even when building stopped on
		// a caught exception.
		document.close();            
	}

	/**
	 * The same path serves for writing and for attaching, and both read the current project name
	 * field: a name the filter leaves as Bridge gives the files path plus /HSEQ Report/Bridge
	 * sja.pdf. The directory is created when missing.
	 */
	private String getFileName() {
		String path = CommonUtil.getFilesPath(this);
		String sDir = path + "/HSEQ Report/";
		File fDir = new File(sDir);

		if(!fDir.exists()) {
			fDir.mkdirs();
		}
		return sDir + CommonUtil.filenameFilter(editTextProjectName.getText().toString()) + " sja" + ".pdf";
	}

	/**
	 * Decodes a drawable resource and encodes it again as PNG bytes for Image.getInstance; PNG
	 * ignores the quality value.
	 */
	public static ByteArrayOutputStream getImageStream(Resources res, int imgId) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeResource(res, imgId);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream;
	}

	/**
	 * Draws each risk row and handles row taps, deletion and drag-drop; each of these looks up
	 * riskList by the row position.
	 */
	private class MAdapter extends RiskDragSortCursorAdapter {
		public MAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, layout, c, from, to, flags);

		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			View delete_btn = view.findViewById(R.id.click_remove);
			View drag_handle = view.findViewById(R.id.drag_handle);
			View header_triangle = view.findViewById(R.id.chevron);
			View circle = view.findViewById(no.melnebex.mellorautils.R.id.itemCount);
			TextView tv_title = (TextView) view.findViewById(com.onesignal.R.id.title);
			TextView tv_subtitle = (TextView) view.findViewById(R.id.subtitle);

			// The risk for this row is read by position, which is correct only while riskList
			// mirrors the cursor.
			final Risk risk = riskList.get(position);

			//click to listview
			view.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Outside edit mode, a tap opens the risk in SJASubTaskActivity without
					// waiting for a result; onResume reloads the list afterwards.
					if(!isEdit) {
						Risk risk = riskList.get(position);
						Intent intent = new Intent(SJAActivity.this, SJASubTaskActivity.class);
						intent.putExtra("risk", risk);
						intent.putExtra("pid", sja.getId());
						startActivity(intent);					
					}
				}
			});

			// Edit mode shows the delete and drag handles and hides the badge and chevron; normal
			// mode shows the badge only for unfinished risks.
			if(isEdit) {
				delete_btn.setVisibility(View.VISIBLE);
				drag_handle.setVisibility(View.VISIBLE);
				circle.setVisibility(View.GONE);
				header_triangle.setVisibility(View.GONE);
				view.setClickable(false);
			} else {
				delete_btn.setVisibility(View.GONE);
				drag_handle.setVisibility(View.GONE);

				if(risk.isFinished()) {
					circle.setVisibility(View.GONE);
				} else {
					circle.setVisibility(View.VISIBLE);
				}

				header_triangle.setVisibility(View.VISIBLE);

				view.setClickable(true);
			}

			// Unfinished risks keep the app's main colour in title and subtitle; finished ones
			// turn black.
			if(risk.isFinished()) {
				tv_title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.black));
				tv_subtitle.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.black));
			} else {
				tv_title.setTextColor(Color.parseColor(AppConfiguration.getMainColor(SJAActivity.this)));
				tv_subtitle.setTextColor(Color.parseColor(AppConfiguration.getMainColor(SJAActivity.this)));
			}

			delete_btn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The negative button deletes and the positive one cancels. Deletion is
					// skipped if edit mode ended while the dialog was open; otherwise the adapter
					// row, the stored risk and the list entry are removed at the position captured
					// when the row was drawn.
					new AlertDialog.Builder(SJAActivity.this).setNegativeButton(R.string.delete,new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(isEdit) {
								adapter.remove(position);
								adapter.notifyDataSetChanged();
								riskList.get(position).delete();
								riskList.remove(position);
							}
						}
					}).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).show();
				}
			});

			return view;
		}

		@Override
		public void drop(int from, int to) {
			// The base class reorders its rows first; riskList is then moved the same way so that
			// positions keep matching.
			super.drop(from, to);

			// The dragged risk moves to its new place and the rows in between shift by one, as
			// in the list, so every row from one end of the drag to the other is renumbered. The
			// stored sort is one-based: dropping row 0 onto row 2 saves sorts 1, 2 and 3.
			riskList.add(to, riskList.remove(from));
			for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
				riskList.get(i).setSort(i + 1);
				riskList.get(i).save();
			}
		}
	}
}
