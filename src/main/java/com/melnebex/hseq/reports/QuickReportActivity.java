/*
 * Runs the screen where a user fills in one quick report form, attaches pictures, saves it locally
 * and sends it to the server, by email or both. onCreate loads a Report from the intent or makes a
 * new one and picks the form by index. It builds reportItemList from the stored JSON or from
 * DynamicReport, then has the parent build the field views. saveReport stores the items as JSON
 * and joins imagePathList with "###" into imagePath1. Sending posts form data on a LoadThread, or
 * saves on a LoadOfflineThread, and reports back through mHandler codes 1, 0 and 2. mHandler
 * uploads the images, and sendSuccess then either finishes the screen or calls sentEmail, which
 * writes the PDF and XML and opens an email chooser.
 */
package com.melnebex.hseq.reports;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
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
import com.melnebex.hseq.EditorReportActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.SVProgressHUD;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import no.melnebex.utils.HttpsURLConnectionHelper;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.utils.XMLUtils;
import no.melnebex.views.LCGridView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportActivity extends EditorReportActivity  {
	/**
	 * Padding in points given to nearly every PdfPCell that generaterPDF creates, so all report
	 * tables share one cell spacing.
	 */
	private static int CELL_PADDING_WIDTH = 9;
	
	private LinearLayout ll_save_btn;

	private TextView tv_title;
	private ImageView iv_stamp_sent;

	private Button clearButton, saveButton, sendButton;

	private LCGridView gv_images;

	/**
	 * Grid adapter that gets the whole imagePathList, including its trailing "" entry, which the
	 * grid shows as the slot for adding a picture.
	 */
	private QRImageAdapter qrImageAdapter;

	/**
	 * Form number. It selects the title, the editor field map, the default item list and the GDPR
	 * type, and it decides which PDF and email sections appear. It comes from the loaded report,
	 * or from the "index" extra when no report is passed.
	 */
	private int index;

	/**
	 * Full paths of attached pictures. After onCreate the last entry is always "", and every later
	 * change removes and re-appends that tail, so real paths sit at positions 0 to size-2.
	 */
	private List<String> imagePathList = new ArrayList<String>();
	
	private LinearLayout ll_bottom_buttons;

	/**
	 * Grid position last tapped in editImage. Only the EDIT_PHOTO result reads it back, to know
	 * which file the photo editor changed.
	 */
	private int currentImageIndex = 0;

	/**
	 * Dialog shown while sending. mHandler dismisses it on result codes 1 and 0, and after the
	 * upload callbacks.
	 */
	private AlertDialog mProgressDialog;

	/**
	 * Server id parsed from the add response in getData. It is the upload target for the attached
	 * files and part of the map snapshot file name. It stays -1 until a post succeeds.
	 */
	private int rId = -1;

	private String reportTitle;

	/**
	 * Request codes for startActivityForResult. onActivityResult matches them before it falls back
	 * to the parent's SIGN_INDEX and LARGE_TEXTFIELD_INDEX ranges.
	 */
	private final int CAPTURE_IMAGE = 1; //REQUEST_IMAGE_CAPTURE
	private final int SELECT_IMAGE = 2; // REQUEST_IMAGE_SELECT
	private final int EDIT_PHOTO = 6;
	private final int REQ_CODE_EMAIL = 20;
	/**
	 * saveReport and clearReport reset these to false and 0, and saveReport sets haveImage again.
	 * generaterPDF reads imageNumber to pick a page count.
	 */
	private boolean haveImage = false;
	private int imageNumber = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quickreport);
		setTopColor();
		
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QuickReportActivity.this.finish();
			}
		});

		// Preferences are read and the locale is set before any string resource is looked up, so
		// the title and dialogs use the chosen language.
		sph = new SharedPreferencesHelper(QuickReportActivity.this);
		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		if(language != null && language.length() >= 1){
			LanguageUtil.setDefaultLocale(QuickReportActivity.this, language);
		}
		
		// The intent must carry extras. With a "report" extra the existing report is edited and
		// its stored index is used. Otherwise "index" must be present, because unboxing a missing
		// Integer throws.
		Object reportObject = getIntent().getExtras().get("report"); 
		if( reportObject != null){
			report = (Report)getIntent().getExtras().get("report");
			report.setTransient(false);
			index = report.getIndexOfReport();
		}else{
			index = (Integer)getIntent().getExtras().get("index");
		}
		

		// With no report passed, a fresh one tagged with module "qr" is created.
		if (report == null) {
			report = new Report();
			report.setModule("qr");
		}
		
		// An "images" extra marks the report as new with id -1, which later skips clearReport.
		// "$$$" is removed and the pieces are re-joined with "###". Because split drops trailing
		// empty pieces, "a###b###" becomes "a###b". An empty string leaves imagePath1 unset.
		if(getIntent().getExtras().get("images") != null){
			report.setId(-1);
			String image1 = (String)getIntent().getExtras().get("images");
			image1 = image1.replace("$$$", "");
			String[] arrImage = image1.split("###");
			if(arrImage.length > 0){
				haveImage = true;
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < arrImage.length; i++) {
					if(sb.length() > 0) sb.append("###");
					sb.append(arrImage[i]);
				}
				if(sb.length() > 0) report.setImagePath1(sb.toString());
			}
		}
		
		// The ia_id extra is kept in projectName, and postString later sends it as
		// module_report_id with module "ia".
		if(getIntent().hasExtra("ia_id")){
			report.setProjectName(getIntent().getStringExtra("ia_id"));
		}
		
		if(getIntent().hasExtra("checklistEditorId")){
			report.setChecklistEditorId(getIntent().getStringExtra("checklistEditorId"));
		}
		if(getIntent().hasExtra("checkpointEditorId")){
			report.setCheckpointEditorId(getIntent().getStringExtra("checkpointEditorId"));
		}
		
		// Editor fields keyed by dbId. postString uses them to turn a chosen label into an option
		// id, and the XML, email and PDF builders use their localized labels.
		editorMap = HSEQEditorUtils.getHSEQFieldMap(report, sph.getValue("HSEQEditor"), index);
		
		tv_title = (TextView) findViewById(R.id.formName);
		
		// The editor configuration title wins. When it is empty, indexes 1 to 6 fall back to the
		// form1name to form6name strings. Any other index keeps the layout's text, which then
		// becomes reportTitle and so also names the PDF and XML files.
		reportTitle = HSEQEditorUtils.getReportTitleByIndex(this, index);
		if(StringUtils.isEmpty(reportTitle)){
			switch (index) {
			case 1:
				tv_title.setText(R.string.form1name);
				break;
			case 2:
				tv_title.setText(R.string.form2name);
				break;
			case 3:
				tv_title.setText(R.string.form3name);
				break;
			case 4:
				tv_title.setText(R.string.form4name);
				break;
			case 5:
				tv_title.setText(R.string.form5name);
				break;
			case 6:
				tv_title.setText(R.string.form6name);
				break;
			}
			reportTitle = tv_title.getText().toString();
		}else{
			tv_title.setText(reportTitle);
		}
		
		gv_images = (LCGridView) findViewById(R.id.gv_images);
		gv_images.setSelector(new ColorDrawable(0));

		qrImageAdapter = new QRImageAdapter(QuickReportActivity.this);

		// imagePath1 holding basePath means it is already a "###" list of full paths, for example
		// "p1###p2###" becomes [p1, p2]. Otherwise it is one base name, turned into
		// basePath+name+".jpg" and cleared so saveReport can rewrite the field from the list.
		String basePath = CommonUtil.getFilesPath(QuickReportActivity.this);

		if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
			if (report.getImagePath1().contains(basePath)) {
				List<String> strings = Arrays.asList(report.getImagePath1().split("###"));
				imagePathList = new ArrayList<String>(strings);
			} else {
				String path = basePath + report.getImagePath1() + ".jpg";
				imagePathList.add(path);
				report.setImagePath1("");
			}
		}

		// imagePath2 and imagePath3 are single base names. Each is moved into the list as a full
		// .jpg path and cleared.
		if (report.getImagePath2() != null && report.getImagePath2().length() > 0) {
			String path = basePath + report.getImagePath2() + ".jpg";
			imagePathList.add(path);
			report.setImagePath2("");
		}

		if (report.getImagePath3() != null && report.getImagePath3().length() > 0) {
			String path = basePath + report.getImagePath3() + ".jpg";
			imagePathList.add(path);
			report.setImagePath3("");
		}

		// Adds the "" tail that editImage, the delete action and the capture and select results
		// all rely on.
		imagePathList.add("");

		qrImageAdapter.setData(imagePathList, true);
		gv_images.setAdapter(qrImageAdapter);
		gv_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				editImage(position);
			}
		});

		clearButton = (Button) findViewById(R.id.buttonClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clear confirmation puts Yes on the negative button and No on the positive
				// one. Only Yes runs clearReport.
				new AlertDialog.Builder(QuickReportActivity.this).setTitle(R.string.clear_warning_message)
						.setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clearReport();
							}
						}).setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});
		
		ll_save_btn =  (LinearLayout) findViewById(R.id.ll_save_btn);
		
		ll_bottom_buttons = (LinearLayout) findViewById(R.id.ll_bottom_buttons);
		ll_bottom_buttons.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(QuickReportActivity.this)));
		
		saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// saveItems(false) runs before saveReport, which serializes reportItemList to JSON
				// and stores the image paths. The toast appears whatever happened inside
				// saveReport, because that method catches its own exceptions.
				saveItems(false);
				saveReport();
				Toast.makeText(QuickReportActivity.this, getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
			}
		});
		
		sendButton = (Button) findViewById(R.id.buttonSent);
		sendButton.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(QuickReportActivity.this)));
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// upload 1 means the report was already sent, and the button reads "copy". Copying
				// resets the id to 0 and upload to 0, saves, rebuilds the whole form and unlocks
				// it. The work runs 500 ms later on the main thread, after the progress dialog is
				// up.
				if (report.getUpload()  == 1) {
					final AlertDialog pd = CommonUtil.loadProgressDialog(QuickReportActivity.this, getResources().getString(R.string.copy)+"...");
					pd.show();
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							report.setId(0);
							report.setUpload(0);
							report.setInProgress();
							report.setTransient(true);
							report.save();
							saveItems(false);
				            // The scroll position is reset and the container is emptied before
				            // initContent. Otherwise the parent would add a second set of field
				            // views below the first.
				            scrollView_Y = 0;
				            ll_container.removeAllViews();
				            initContent();
				            enableFieldsAndButtons();
							pd.dismiss();
						}
					}, 500);
				} else {
					// Not yet sent: saveItems(true) drives the send path.
					saveItems(true);
				}				
			}
		});


		gdprQRType = HSEQEditorUtils.getGDPR(this, index);
		// A saved report with JSON gets its items back one element at a time from a JSON array.
		// Non-array JSON leaves the list unchanged.
		if( report.getId() >= 0 && !StringUtils.isEmpty(report.getJson())){
			Gson gson = new Gson();
			JsonElement je = new JsonParser().parse(report.getJson());
			if(je.isJsonArray()){
				JsonArray jsonArray = je.getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					ReportItem ri = gson.fromJson(jsonArray.get(i), ReportItem.class);
					reportItemList.add(ri);
				}
			}
		}else{
			// New reports get the default items for this form and GDPR type, plus in-progress
			// state, index and title. Any id other than -1 also runs clearReport, which wipes this
			// index's picture preferences.
			reportItemList = DynamicReport.getReportItemListByIndex(this,index, gdprQRType);
			report.setInProgress();
			report.setIndexOfReport(index);
			report.setType(tv_title.getText().toString());
			if(report.getId() != -1){
				clearReport();
			}
		}
		
		// "Sent" stamp image for the current language
		iv_stamp_sent = (ImageView) findViewById(R.id.iv_stamp_sent);

		// An empty language falls back to the app default. "sw" uses the report_sent_sv drawable,
		// and languages not listed keep the layout's image.
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		if(StringUtils.isEmpty(lang)){
			lang = AppConfiguration.DEFAULT_LANG;
		}

		if (lang.equals("en")) {
			iv_stamp_sent.setImageDrawable(getResources().getDrawable(R.drawable.report_sent_en));
		} else if (lang.equals("no")) {
			iv_stamp_sent.setImageDrawable(getResources().getDrawable(R.drawable.report_sent_no));
		} else if (lang.equals("da")) {
			iv_stamp_sent.setImageDrawable(getResources().getDrawable(R.drawable.report_sent_da));
		} else if (lang.equals("pt")) {
			iv_stamp_sent.setImageDrawable(getResources().getDrawable(R.drawable.report_sent_pt));
		} else if (lang.equals("sw")) {
			iv_stamp_sent.setImageDrawable(getResources().getDrawable(R.drawable.report_sent_sv));
		} else if (lang.equals("pl")) {
			iv_stamp_sent.setImageDrawable(getResources().getDrawable(R.drawable.report_sent_pl));
		} else if (lang.equals("nl")) {
			iv_stamp_sent.setImageDrawable(getResources().getDrawable(R.drawable.report_sent_nl));
		} else if (lang.equals("de")) {
			iv_stamp_sent.setImageDrawable(getResources().getDrawable(R.drawable.report_sent_de));
		} else if (lang.equals("es")) {
			iv_stamp_sent.setImageDrawable(getResources().getDrawable(R.drawable.report_sent_es));
		} else if (lang.equals("ru")) {
			iv_stamp_sent.setImageDrawable(getResources().getDrawable(R.drawable.report_sent_ru));
		}
		
		// Field views must exist before enableFieldsAndButtons, because it enables or disables all
		// fields based on the upload flag.
		initContent();
		enableFieldsAndButtons();
		hideKeyboard();
	}
	
	/**
	 * Builds the field views for reportItemList inside ll_container. It is called again after a
	 * copy, so the container must be empty first.
	 */
	private void initContent(){
		ll_container = (LinearLayout) findViewById(R.id.ll_content);
		scrollView = (ScrollView)findViewById(R.id.scroll);
		super.setFieldsUI(scrollView, ll_container, reportItemList);
	}
	
	/**
	 * A sent report (upload 1) is locked: the stamp shows, clear and save are disabled and greyed,
	 * the send button becomes copy, and the fields are disabled. Any other upload value unlocks
	 * everything.
	 */
	private void enableFieldsAndButtons() {
		if (report.getUpload() == 1) {
			iv_stamp_sent.setVisibility(View.VISIBLE);
			clearButton.setEnabled(false);
			clearButton.setBackgroundColor(getResources().getColor(R.color.silver));
			saveButton.setEnabled(false);
			ll_save_btn.setBackgroundColor(getResources().getColor(R.color.silver));
			sendButton.setText(getResources().getString(R.string.copy));

		} else {
			iv_stamp_sent.setVisibility(View.GONE);
			clearButton.setEnabled(true);
			clearButton.setBackgroundColor(getResources().getColor(R.color.melnebex_toolbar_red));
			saveButton.setEnabled(true);
			ll_save_btn.setBackgroundColor(Color.parseColor("#44FFFFFF"));
			sendButton.setText(R.string.send);
		}
		enableAllFields(report.getUpload() == 0);

	}

	/**
	 * Builds the picture menu for one grid slot. Every slot offers select and take. A filled slot
	 * adds edit, and only the last real image (position size-2) adds delete. With [a, b, ""],
	 * tapping b gives 4 items, a gives 3 and "" gives 2. Select or take from any slot appends a
	 * new image in onActivityResult rather than replacing that slot.
	 */
	private void editImage(int position) {
		if (position < 0) {
			return;
		}

		if (position > imagePathList.size() - 1) {
			return;
		}

		currentImageIndex = position;

		final String path = imagePathList.get(position);

		List<String> popItems = new ArrayList<String>();
		popItems.add(getResources().getString(R.string.select_picture));
		popItems.add(getResources().getString(R.string.take_picture));

		if (!StringUtils.isEmpty(imagePathList.get(position))) {
			popItems.add(getResources().getString(R.string.editImage));

			if (position == imagePathList.size() - 2) {
				popItems.add(getResources().getString(R.string.delete));
			}
		}

		ArrayAdapter<String> itemList = new ArrayAdapter<String>(this, R.layout.item_poplist,
				popItems.toArray(new String[popItems.size()]));

		DialogPlus dialogPlus = DialogPlus.newDialog(this).setAdapter(itemList).setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(DialogPlus dialog, Object item, View view, int stt) {
						dialog.dismiss();
						// The report is saved before leaving for another activity, so the form
						// state survives if this activity is recreated.
						saveReport();

						if (stt == 0) { // Chon tu thu vien.
							Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							pickPhoto.setType("image/*");
							startActivityForResult(pickPhoto, SELECT_IMAGE);
						} else if (stt == 1) { // Chup hinh.

							if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
								// The camera writes into Pic.jpg in the FileUtils directory. The
								// directory and file are created first, and the CAPTURE_IMAGE
								// result reads the same file back.
								File pictureFileDir = new File(FileUtils.getFileDir(QuickReportActivity.this));
								File fileTmp = new File(pictureFileDir.getPath(), "Pic.jpg");

								if (!pictureFileDir.exists()) {
									pictureFileDir.mkdirs();
								}

								if (!fileTmp.exists()) {
									try {
										fileTmp.createNewFile();
									} catch (IOException e) {
										Log.d("", e.getMessage());
									}
								}

								FileUtils.startActionCapture(QuickReportActivity.this, fileTmp, CAPTURE_IMAGE);
							} else {
								Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
							}
						} else if (stt == 2) { // Chinh sua hinh anh hien tai.
							Intent editPhoto = new Intent(QuickReportActivity.this, PhotoEditor.class);
							editPhoto.putExtra("filepath", path);
							startActivityForResult(editPhoto, EDIT_PHOTO);
						} else if (stt == 3) { // Xoa hinh hien tai.
							// Delete is only offered at position size-2, so removing the last two
							// entries and re-adding "" drops the tapped image. For example [a, b,
							// ""] becomes [a, ""]. The file itself stays on disk.
							if (imagePathList.size() > 1) {
								imagePathList.remove(imagePathList.size() - 1);
								imagePathList.remove(imagePathList.size() - 1);
								imagePathList.add("");
								qrImageAdapter.setData(imagePathList, true);
							}
						}
					}
				}).setExpanded(true) // This will enable the expand feature.
				.setMargin(10, 10, 10, 10).setPadding(10, 10, 10, 10).setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)  // This is the layout height for your dialog;
				.create();
		dialogPlus.show();
	}

	@Override
	public void sendReportToHseqreports() {
		// There are three cases. Offline with database sending and sync on, the user is offered an
		// offline save. Offline without sync, an error is shown. Any other case, including offline
		// with SEND_TO_DB off, starts sending. Forms below index 6 go through LoadThread; higher
		// ones go straight to email.
		if (!CommonUtil.isConnecting(QuickReportActivity.this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
			offline();
			return;
		}else if (!CommonUtil.isConnecting(QuickReportActivity.this) && AppConfiguration.SEND_TO_DB) {
			new AlertDialog.Builder(QuickReportActivity.this).setTitle(R.string.failToDatabase).setMessage(R.string.noInternet)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					}).show();
			return;
		} else {
			mProgressDialog = new ProgressDialog(QuickReportActivity.this);
			mProgressDialog.setMessage(getString((AppConfiguration.SEND_TO_DB && report.getIndexOfReport() < 6) ? R.string.sentingToDatabase : R.string.send));
			mProgressDialog.show();
			if(report.getIndexOfReport() < 6){
				new Thread(new LoadThread()).start();
			}else{
				sentEmail();
			}
		}
	}
	
	/**
	 * Cancel does nothing. OK shows a progress dialog and saves on a background thread.
	 */
	private void offline() {
		new AlertDialog.Builder(QuickReportActivity.this).setTitle(R.string.offline_upload_title)
		.setMessage(getResources().getString(R.string.offline_upload_message))
		.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadOfflineProgress();
			}
		}).show();
	}
	
	private void loadOfflineProgress(){
		mProgressDialog = CommonUtil.loadProgressDialog(QuickReportActivity.this, "");
		mProgressDialog.show();
		new Thread(new LoadOfflineThread()).start();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread and
	 * can touch views. Code 1 means the post finished, 0 means a failure, and 2 means an offline
	 * save.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// When nothing was posted, or with no images and no map, there is nothing to
				// upload, so the report is marked sent straight away. Otherwise the "###" paths
				// plus a saved map JPEG are uploaded under the server id rId.
				if (!AppConfiguration.SEND_TO_DB || (StringUtils.isEmpty(report.getImagePath1()) && mapSnapshot == null)) {
					sendSuccess(1);
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				} else {
					List<String> uploadList = new ArrayList<String>();
					if (!StringUtils.isEmpty(report.getImagePath1())) {
						List<String> strings = Arrays.asList(report.getImagePath1().split("###"));
						uploadList = new ArrayList<String>(strings);
					}

					if (mapSnapshot != null) {
						// The map snapshot is written as <rId>_map.jpg so it can go out with the
						// picture paths.
						String savePath = CommonUtil.getFilesPath(QuickReportActivity.this) + rId + "_map.jpg";
						saveBitmap(mapSnapshot, savePath);
						uploadList.add(savePath);
					}

					// Files are uploaded under the server id as a string. Success marks the report
					// uploaded with code 1. An error only shows a toast, so the report stays
					// unsent and can be retried.
					NetworkService.getInstance().uploadFiles(uploadList, QuickReportActivity.this, rId + "", "quick", "enclosure",
							new NetworkService.OnUploadFilesListener() {
								@Override
								public void onSuccess(String result) {
									sendSuccess(1);
									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
									}
								}

								@Override
								public void onError(String message) {
									Toast.makeText(QuickReportActivity.this, "Commit failed, please retry!", Toast.LENGTH_LONG).show();
									if (mProgressDialog != null) {
										mProgressDialog.dismiss();
									}
								}
							});
				}
			} else if (msg.what == 0) {
				Toast.makeText(QuickReportActivity.this, "Commit failed, please retry!", Toast.LENGTH_LONG).show();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			} else if (msg.what == 2) {
				// Offline result: send type is forced to web so sendSuccess takes the
				// HUD-and-finish branch, and upload becomes 2 instead of 1.
				setSendType(SEND_TYPE_WEB);
				sendSuccess(2);
			}
		}

	};

	/**
	 * Runs on a worker thread because getData does network I/O. With SEND_TO_DB off it posts code
	 * 1 without contacting the server. Any exception becomes code 0.
	 */
	private class LoadThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				if(AppConfiguration.SEND_TO_DB)
					getData();
				msg.what = 1;
			} catch (Exception e) {
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Saves the report and, for the mail and webmail send types, writes the PDF. It then posts
	 * code 2, or 0 if anything threw.
	 */
	private class LoadOfflineThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				saveReport();
				if(getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL){
					generaterPDF();
				}
				msg.what = 2;
			} catch (Exception e) {
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Stores sent state and the upload code (1 uploaded, 2 offline) and saves. Web-only sends show
	 * a 2.5 s success HUD and then finish. Mail and webmail sends continue into sentEmail.
	 */
	private void sendSuccess(int uploaded){
		report.setSent();
		report.setUpload(uploaded);
		saveReport();

		if (getSendType() != SEND_TYPE_MAIL && getSendType() != SEND_TYPE_WEBMAIL) {
			SVProgressHUD.showInViewWithoutIndicator(QuickReportActivity.this, SVProgressHUD.Style.SUCCESS,
					getString(R.string.successToDatabase), 2500.0f);
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 2500);
		} else {
			sentEmail();
		}	
	}

	/**
	 * Saves locally first, then posts the form to the add endpoint. The JSON reply's id must parse
	 * as an int. A null or non-numeric id throws, and the wrapped exception makes LoadThread post
	 * code 0.
	 */
	private void getData() throws Exception {

		saveReport();
		
		try {
			
			HttpsURLConnectionHelper hurlHelper =new HttpsURLConnectionHelper();

			String url =  AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add";
			String s = hurlHelper.getPostData(url , postString());
			
			Log.d("submit", s);

			Gson gson = new Gson();

			ReturnModel ob = gson.fromJson(s, ReturnModel.class);
			
			rId = Integer.parseInt(ob.getId());
			
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Builds a form-urlencoded body. Names are appended as they are, values are Uri.encode'd, and
	 * pairs are joined with "&". For example ("os","Android") then ("HrReport[status]","Open")
	 * gives os=Android&HrReport[status]=Open.
	 */
	private String postString() {
		StringBuffer httpPostData = new StringBuffer();

		List<NameValuePair> postData = new ArrayList<NameValuePair>();

		SharedPreferencesHelper sp = new SharedPreferencesHelper(QuickReportActivity.this);
		String subuid = sp.getValue(SharedPreferencesHelper.USER_SUBUID);
		
		postData.add(new BasicNameValuePair("uid", AppConfiguration.getUserId(this)));
		postData.add(new BasicNameValuePair("subuid", subuid));
		postData.add(new BasicNameValuePair("os", "Android"));
		String hr_hash = HttpsURLConnectionHelper.getKey(QuickReportActivity.this);
		postData.add(new BasicNameValuePair("hr_hash", hr_hash));
		
		
		postData.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.getUserId(this)));
		postData.add(new BasicNameValuePair("HrReport[type_id]", report.getType_id() + ""));
		
		postData.add(new BasicNameValuePair("HrReport[status]", "Open"));
		
		// The reporter name is SETTING1 and SETTING2 joined by one space, under the configured
		// REPORTBY_ID column.
		String name = sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2);
		postData.add(new BasicNameValuePair("HrReport[" + AppConfiguration.REPORTBY_ID + "]",name));
		
		// A project id links the report to module "ia". A checklist id alone also sets module
		// "ia", so the module pair is sent at most once.
		if(!StringUtils.isEmpty(report.getProjectName())){
			String iaId = report.getProjectName();
			postData.add(new BasicNameValuePair("HrReport[module]","ia"));
			postData.add(new BasicNameValuePair("HrReport[module_report_id]",iaId));
		}
		
		if(!StringUtils.isEmpty(report.getChecklistEditorId())){
			postData.add(new BasicNameValuePair("HrReport[t103]",report.getChecklistEditorId()));
			if(StringUtils.isEmpty(report.getProjectName())){
				postData.add(new BasicNameValuePair("HrReport[module]","ia"));
			}
		}
		
		if(!StringUtils.isEmpty(report.getCheckpointEditorId())){
			postData.add(new BasicNameValuePair("HrReport[t104]",report.getCheckpointEditorId()));
		}
		
		// The receiver mail and setting id are sent only when the spinner position is valid within
		// mailList. your_mail is sent whenever automail is on and the spinner exists.
		if(AppConfiguration.AUTOMAIL_ENABLED && spinnerReceiverMail != null){
			int itemSelected = spinnerReceiverMail.getSelectedItemPosition();
			if(mailList != null && mailList.size() > 0 && itemSelected < mailList.size() && itemSelected > -1){
				Mails m = mailList.get(itemSelected);
				postData.add(new BasicNameValuePair("HrReport[receiver_mail]",m.getEmail()));
				postData.add(new BasicNameValuePair("HrReport[setting_id]",m.getSetting_id()));
			}
			postData.add(new BasicNameValuePair("HrReport[your_mail]",sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
		}
		
		// Walks the live field views. Text, large text and gps values come straight from the
		// EditText, and date or datetime text is converted to the database format first.
		Iterator it = reportItemFieldMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ReportItem, View> pair = (Map.Entry<ReportItem, View>) it.next();
			ReportItem ri = pair.getKey();
			View v = pair.getValue();
			
				if (ri.getFieldType() == ReportItem.FieldTypeEnum.textfield ||
						ri.getFieldType() == ReportItem.FieldTypeEnum.largetext  ||
						ri.getFieldType() == ReportItem.FieldTypeEnum.gps
						) {
					EditText et = (EditText) v;
					String value = et.getText().toString();
					if (ri.getTextfieldType() == ReportItem.TextFieldTypeEnum.date || ri.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
						value = Utils.getDBDateFormat(et.getText().toString());
					}
					postData.add(new BasicNameValuePair("HrReport[" + ri.getDbId() + "]", value));
				} else if(ri.getFieldType() == ReportItem.FieldTypeEnum.sign)	{
					//Image
					if(ri.getValue() != null) {
						// Sign values hold a file name under the files path. The image goes out as
						// a base64 data URL that is URL-encoded here and then passes through
						// Uri.encode again when the body is joined.
						String filePath = CommonUtil.getFilesPath(QuickReportActivity.this) + ri.getValue();

						String strbase64 = null;
						try {
							strbase64 = "data:image/png;base64," + XMLUtils.getImageBase64Str(filePath);
							
							strbase64 = URLEncoder.encode(strbase64, "UTF-8");
							
							postData.add(new BasicNameValuePair("HrReport[" + ri.getDbId() + "]", strbase64));

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
					postData.add(new BasicNameValuePair("HrReport[" + ri.getDbId() + "]", ri.getValue()));
				} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
					String valueText = "";
					RadioGroup radioGroup2 = (RadioGroup) v;

					// These two GDPR radios send "1" when the item index is 0 and "0" otherwise.
					// Other radios send the id of the first option whose localized label equals
					// the stored value, and send nothing when no label matches.
					if(ri.getDbId().equals("gdpr_sensitive") || ri.getDbId().equals("as_anonym")){
						postData.add(new BasicNameValuePair( "HrReport[" + ri.getDbId() + "]", ri.getIndex() == 0 ? "1" : "0" ));
					}else{
						valueText = ri.getValue();

						HSEQField rf = editorMap.get(ri.getDbId());
						if(rf != null && valueText != null && valueText.length() > 0){
							ArrayList<HSEQOption> oList = rf.getOptions();
							String Id = "";
							if(oList != null){
								for (int j = 0; j < oList.size(); j++) {
									HSEQOption o = oList.get(j);

									if(HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, o.getLabels()).getValue().equals(valueText)){
										Id = o.getId();
										postData.add(new BasicNameValuePair( "HrReport[" + ri.getDbId() + "]", Id ));
										break;
									}

								}
							}
						}
					}
				} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
					String valueText = "";
					RadioGroup radioGroup = (RadioGroup) v;

					// The yes button maps to "Good" and anything else to "Poor". That text is
					// matched against the option labels, and the companion large text is then sent
					// under its own dbId. That text view must be present in reportItemFieldMap.
					if(radioGroup.getCheckedRadioButtonId() == R.id.rb_yes)
						valueText = "Good";
					else
						valueText = "Poor";

					HSEQField rf = editorMap.get(ri.getDbId());
					if(rf != null && valueText.length() > 0){
						ArrayList<HSEQOption> oList = rf.getOptions();
						String Id = "";
						if(oList != null){
							for (int j = 0; j < oList.size(); j++) {
								HSEQOption o = oList.get(j);

								if(HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, o.getLabels()).getValue().equals(valueText)){
									Id = o.getId();
									postData.add(new BasicNameValuePair( "HrReport[" + ri.getDbId() + "]", Id ));
									break;
								}
							}
						}

					}
					// Text
					EditText et = (EditText) reportItemFieldMap.get(ri.getRadiobutton_largetext());
					postData.add(new BasicNameValuePair( "HrReport[" + ri.getRadiobutton_largetext().getDbId() + "]", et.getText().toString() ));
				} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.spinner || ri.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
					Spinner spinner = (Spinner) v;
					
					// The spinner's selected label is mapped to an option id. Connected spinners
					// also send the child at index_second-1 and, for "dropdown3", the grandchild
					// at index_third-1, so those indexes are 1-based. For example index_second 2
					// reads children.get(1).
					String sel = spinner.getSelectedItem() != null ? spinner.getSelectedItem().toString() : "";
					
					HSEQField rf = editorMap.get(ri.getDbId());
					if(rf != null && sel != null && sel.length() > 0){
						ArrayList<HSEQOption> oList = rf.getOptions();
						String Id = "";
						if(oList != null){
							for (int j = 0; j < oList.size(); j++) {
								HSEQOption o = oList.get(j);

								if(HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, o.getLabels()).getValue().equals(sel)){
									Id = o.getId();
									postData.add(new BasicNameValuePair( "HrReport[" + ri.getDbId() + "]", Id ));
									
									if(ri.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner){
										
										postData.add(new BasicNameValuePair("HrReport[" + rf.getColumn2().getColumn() + "]", o.getChildren().get(ri.getIndex_second() - 1).getId()));
										if(rf.getType().equals("dropdown3")){
											postData.add(new BasicNameValuePair( "HrReport[" + rf.getColumn3().getColumn() + "]",o.getChildren().get(ri.getIndex_second() - 1).getChildren().get(ri.getIndex_third() - 1).getId()));
										}
									}
									
									break;
								}
							}
						}
					}
				} 
		}
		
		// Joins the pairs in insertion order, with "&" only between pairs.
		for (int i = 0; i < postData.size(); i++) {
			NameValuePair nv = postData.get(i);
			
			if(i != 0) httpPostData.append("&");
			
			httpPostData.append(nv.getName());
			httpPostData.append("=");
			httpPostData.append(Uri.encode(nv.getValue()));
		}
		
		return httpPostData.toString();
	}

	/**
	 * Text fields are emptied, radio groups reset to rb_yes, and spinners set to position 0. gps
	 * fields and imagePathList are left as they are. Because plain spinners match the earlier
	 * branch, the later spinner branch only handles connected_spinner.
	 */
	private void clearReport() {
		Iterator it = reportItemFieldMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ReportItem, View> pair = (Map.Entry<ReportItem, View>) it.next();
			ReportItem ri = pair.getKey();
			View v = pair.getValue();
			if (ri.getFieldType() == ReportItem.FieldTypeEnum.textfield || ri.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
				EditText et = (EditText) v;
				et.setText("");
			} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
				RadioGroup rg = (RadioGroup) v;
				rg.clearCheck();
				rg.check(R.id.rb_yes);
			} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
				RadioGroup rg = (RadioGroup) v;
				rg.clearCheck();
				rg.check(R.id.rb_yes);
				EditText et = (EditText) reportItemFieldMap.get(ri.getRadiobutton_largetext());
				if (et != null) {
					et.setText("");
				}
			} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
				Spinner spn = (Spinner) v;
				spn.setSelection(0);
			} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.spinner || ri.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
				Spinner spn = (Spinner) v;
				spn.setSelection(0);
			}

		}
		haveImage = false;
		imageNumber = 0;

		// Drops this form's stored preference values and blanks its three picture paths, then
		// commits.
		sph.removeAll(index);
		sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
		sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
		sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
		sph.commit();
	}

	@Override
	protected int saveReport() {
		Gson gson = new Gson();
		String json = gson.toJson(reportItemList);
		report.setJson(json);

		if(AppConfiguration.AUTOMAIL_ENABLED && spinnerReceiverMail != null){
			report.setReceiverMailIndex(spinnerReceiverMail.getSelectedItemPosition());

			// The receiver details are copied only when the selected position lies inside
			// mailList.
			if(mailList.size() > spinnerReceiverMail.getSelectedItemPosition() && report.getReceiverMailIndex() > -1){
				Mails m = mailList.get(spinnerReceiverMail.getSelectedItemPosition());
				report.setReceiverMailSettingId(m.getSetting_id());
				report.setReceiverMailAddress(m.getEmail());
			}
		}
		
		int rId = 0;
		haveImage = false;
		imageNumber = 0;
		try {
			report.save();

			rId=report.getId();

			if(imagePathList.size() > 0){
				haveImage = true;

				StringBuffer sb = new StringBuffer();

				for (int i = 0; i < imagePathList.size(); i++) {
					if(sb.length() > 0) sb.append("###");

					sb.append(imagePathList.get(i));
				}
				report.setImagePath1(sb.toString());
			}

			if(haveImage){
				report.save();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rId;
	}

	
	/**
	 * Builds the XML export: a Type element, then one field per item, with sign items carried as
	 * base64 or "". Titles prefer xmlTitle, then the localized editor label, then the item title.
	 * The file is written to the shared report file name with ".xml", and the text is also
	 * returned.
	 */
	private String getXML() {
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<HSEQ>\n");
		sb.append("<Type>");
		sb.append(reportTitle);
		sb.append("</Type>\n");
		
		for (int i = 0; i < reportItemList.size(); i++) {
			ReportItem ri = reportItemList.get(i);
			HSEQField rf = editorMap.get(ri.getDbId());
			
			if (ri.getFieldType() == ReportItem.FieldTypeEnum.sign) {
				String filePath = CommonUtil.getFilesPath(QuickReportActivity.this) + ri.getValue();
				sb.append(XMLUtils.getFieldXML(ri.getTitle(),
						ri.getValue() != null && ri.getValue().length() > 0 ? XMLUtils.getImageBase64Str(filePath) : ""));
			} else {

				String title = ri.getTitle();

				if(rf != null && rf.getLabels() != null && rf.getLabels().size() > 0){
					title = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, rf.getLabels()).getValue();
				}

				if(ri.getXmlTitle() != null && ri.getXmlTitle().length() > 0)
					title = ri.getXmlTitle();

				sb.append(XMLUtils.getFieldXML(title, ri.getValue()));
				// Only when the first item is not a sign, a ReportBy element follows it. The tag
				// is the camel-cased string, and the value is SETTING1 and SETTING2 with no
				// separator.
				if(i==0){
					String reportBy = XMLUtils.toCamelCase(getString(R.string.ReportBy));
					sb.append("<"); sb.append(reportBy); sb.append(">");
					sb.append(sph.getValue(SharedPreferencesHelper.SETTING1) + sph.getValue(SharedPreferencesHelper.SETTING2));
					sb.append("</"); sb.append(reportBy); sb.append(">");
					sb.append("\n");

				}
			}

		}

		// The legacy single-image fields are read from the base images directory as Bilde1 to
		// Bilde3, and each is skipped when empty.
		if( report.imagePath1!=null && report.imagePath1.length()>0 )sb.append(XMLUtils.getFieldXML("Bilde1", XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(QuickReportActivity.this) + report.imagePath1+".jpg")));
		if( report.imagePath2!=null && report.imagePath2.length()>0 )sb.append(XMLUtils.getFieldXML("Bilde2", XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(QuickReportActivity.this) + report.imagePath2+".jpg")));
		if( report.imagePath3!=null && report.imagePath3.length()>0 )sb.append(XMLUtils.getFieldXML("Bilde3", XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(QuickReportActivity.this) + report.imagePath3+".jpg")));
		sb.append("</HSEQ>");

		
		try {
			File file = new File(getFileName(".xml"));
			PrintWriter out = new PrintWriter(file);
			out.print(sb.toString());
			out.close();
		} catch (FileNotFoundException fnf) {
			Log.d("FileNotFoundException", fnf.getMessage());
		}

		return sb.toString();
	}

	/**
	 * Builds the plain-text email body from items marked showInPdf, as "title : value" lines. Sign
	 * items are skipped entirely, and spinner values are read from the live views. It also writes
	 * the XML when enabled and always writes the PDF, so sentEmail must call it before attaching
	 * those files.
	 */
	private String getEmailBody() {
		StringBuffer data = new StringBuffer();

		data.append(getResources().getString(R.string.mailHead));
		data.append("\n\n");
		data.append(reportTitle);
		data.append("\n");
		for (int i = 0; i < reportItemList.size(); i++) {
			ReportItem ri = reportItemList.get(i);
			if(ri.isShowInPdf() == false) continue;
			
			HSEQField rf = editorMap.get(ri.getDbId());
			
			if (ri.getFieldType() == ReportItem.FieldTypeEnum.sign) {
				continue;
			} else {
				String title = ri.getTitle();
				
				if(rf != null && rf.getLabels() != null && rf.getLabels().size() > 0){
					title = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, rf.getLabels()).getValue();
				}
				
				data.append(title);
			}
			data.append(" : ");
			if (ri.getFieldType() == ReportItem.FieldTypeEnum.textfield || ri.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
				// For index 6, fields t14 and t15 appear only when the t11 choice kept in attr1 is
				// "2", which matches the PDF.
				if(report.getIndexOfReport() == 6 && (ri.getDbId().equals("t14") || ri.getDbId().equals("t15"))){
					if(report.getAttr1() != null && report.getAttr1().equals("2")){
						data.append(ri.getValue() != null ? ri.getValue() : "");
						data.append("\n");
					}
				}else{
					data.append(ri.getValue() != null ? ri.getValue() : "");
					data.append("\n");
				}
				
			} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
				data.append(ri.getValue() != null ? ri.getValue() : "");
				data.append("\n");
			} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
				
			} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
				Spinner spinner = (Spinner) reportItemFieldMap.get(ri);
				String sel = spinner.getSelectedItem()!=null ? spinner.getSelectedItem().toString() : "";
				
				data.append(sel);
				data.append("\n");
				
			} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
				Spinner spinner = (Spinner) reportItemFieldMap.get(ri);
				String sel1 = spinner.getSelectedItem()!=null ? spinner.getSelectedItem().toString() : "";
				
				data.append(sel1);
				data.append("\n");
				
				data.append(HSEQEditorUtils.getLanguageLabelByLabels(this, rf.getLabel2s()).getValue());
				data.append(" : ");
				data.append(ri.getSecondValue(rf, this));
				data.append("\n");
				
				if(rf.getLabel3s() != null && rf.getLabel3s().size() > 0){
					data.append(HSEQEditorUtils.getLanguageLabelByLabels(this, rf.getLabel3s()).getValue());
					data.append(" : ");
					data.append(ri.getThirdValue(rf, this));
					data.append("\n");
				}
				
			} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
				data.append(ri.getCheckboxStrings());
				data.append("\n");
			} else if (ri.getFieldType() == ReportItem.FieldTypeEnum.gps) {
				data.append(ri.getValue() != null ? ri.getValue() : "");
				data.append("\n");
			}
			
			// For forms below 6, a ReportBy line follows the first item and shows the anonym
			// string when as_anonym is 1.
			if(i==0 && report.getIndexOfReport() < 6) {
				if(report.getAs_anonym() == 1){
					data.append(getString(R.string.ReportBy));
					data.append(" : ");
					data.append(getResources().getString(R.string.anonym));
					data.append("\n");
				}else{
					data.append(getString(R.string.ReportBy));
					data.append(" : ");
					data.append(sph.getValue(SharedPreferencesHelper.SETTING1)+" "+sph.getValue(SharedPreferencesHelper.SETTING2));
					data.append("\n");
				}
			}

		}

		data.append("\n\n");
		
		// The footer replaces the app-name placeholder with the configured app name.
		data.append(getString(R.string.bottomMail).replace("\u00abAPP NAME\u00bb", AppConfiguration.APP_NAME));
		

		//Create XML
		if (AppConfiguration.ENCLOSED_XML_TO_MAIL) {
			getXML();
		}

		//Create PDF
		generaterPDF();

		return data.toString();
	}
	
	@Override
	protected void sentEmail() {
		saveReport();
		report.setSent();
		report.save();
		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setType("text/plain");
		String accountEmail = sph.getValue(SharedPreferencesHelper.SETTING4);
		if(accountEmail != null && accountEmail.length() > 0){
			if(accountEmail.indexOf(";") > -1){
				String[] sList = accountEmail.split(";");
				i.putExtra(android.content.Intent.EXTRA_EMAIL, sList);
			}else{
				String[] s = new String[]{accountEmail};
				i.putExtra(android.content.Intent.EXTRA_EMAIL, s);
			}
		}

		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_custom).replace("\u00abAPP NAME\u00bb", AppConfiguration.APP_NAME));
		ArrayList<Uri> uris = new ArrayList<Uri>();

		String rawData = getEmailBody();
		i.putExtra(android.content.Intent.EXTRA_TEXT, rawData);

		File file = new File(getFileName(".pdf"));
		Log.d("file", file.getAbsolutePath());
		Uri u = FileUtils.getUriForFile(this, file);
		uris.add(u);

		if (AppConfiguration.ENCLOSED_XML_TO_MAIL) {
			uris.add(FileUtils.getUriForFile(this,new File(getFileName(".xml"))));
		}

		// The PDF URI has just been added, so this check is always true here.
		if (uris.size() > 0) {
			i.putExtra(Intent.EXTRA_STREAM, uris);
		}

		startActivityForResult(Intent.createChooser(i, "Email:"), REQ_CODE_EMAIL);
	}
	
	/**
	 * Gives both the writer and the attacher the same path, files dir + filtered("<title> <date>")
	 * + ext, creating the directory when needed. Title and date must not change between writing
	 * and attaching, or the attachment points to another file.
	 */
	private String getFileName(String ext) {
		File pureFilesDir = new File(CommonUtil.getFilesPath(this));
		if (!pureFilesDir.exists()) {
			pureFilesDir.mkdirs();
		}
		String filename = CommonUtil.filenameFilter(reportTitle + " " + report.getDate());

		filename = CommonUtil.getFilesPath(QuickReportActivity.this) + filename + ext;
		return filename;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any return from the email chooser, whatever its result code, shows success and after 2.5
		// s finishes with RES_CODE_FINISH. The early return skips the save below.
		if( requestCode == REQ_CODE_EMAIL){
			SVProgressHUD.showInViewWithoutIndicator(QuickReportActivity.this, SVProgressHUD.Style.SUCCESS,
					getString(R.string.successToDatabase), 2500.0f);

			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setResult(ReportsArchiveActivity.RES_CODE_FINISH);
					finish();
				}
			}, 2500);
			return;
		}

		// The resultCode is not checked. The editor's "_edit.jpg" sibling is preferred, with the
		// original as fallback, and saveBitmap then overwrites the original and deletes the
		// sibling. RGB_565 uses 2 bytes per pixel instead of 4.
		if(requestCode == EDIT_PHOTO) {
			String path = imagePathList.get(currentImageIndex);
			Bitmap editedBitmap;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPurgeable = true;
			o.inJustDecodeBounds = false;
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			o.inInputShareable = true;

			try {
				editedBitmap = BitmapFactory.decodeFile(path.replace(".jpg", "_edit.jpg"), o);
				if (editedBitmap == null) {
					editedBitmap = BitmapFactory.decodeFile(path, o);
				}

				saveReport();

				saveBitmap(editedBitmap, path);
				qrImageAdapter.setData(imagePathList, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Every result other than email saves the report here, including an EDIT_PHOTO result that
		// was just handled.
		saveReport();

		// A new image replaces the "" tail and the placeholder is re-appended. The name uses the
		// size before the change: [a, ""] with id 7 gives qr_2_7.jpg.
		if(requestCode == CAPTURE_IMAGE &&  resultCode == RESULT_OK) {

			File pictureFileDir =  new File(FileUtils.getFileDir(QuickReportActivity.this));
			File fileTmp = new File(pictureFileDir.getPath(), "Pic.jpg");
			// Pic.jpg is the same file that editImage handed to the camera.
			Bitmap bitmap = DisplayUtils.getInstance().getBitmapFromCameraFile(fileTmp);

			if ( bitmap != null) {
				String filename = CommonUtil.getFilesPath(QuickReportActivity.this)+"qr_"+imagePathList.size()+"_"+report.getId()+".jpg";

				imagePathList.remove(imagePathList.size()-1);

				imagePathList.add(filename);
				imagePathList.add("");

				saveBitmap(bitmap, filename);
				
				qrImageAdapter.setData(imagePathList, true);
			}
		}else if(requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
			if(intent != null && intent.getData() != null){
				// Same naming as the camera case. The report is saved after the list is updated,
				// so the new path is already in imagePath1 when the bitmap is written.
				String filename = CommonUtil.getFilesPath(QuickReportActivity.this)+"qr_"+imagePathList.size()+"_"+report.getId()+".jpg";

				imagePathList.remove(imagePathList.size()-1);

				imagePathList.add(filename);
				imagePathList.add("");

				Bitmap bitmap = DisplayUtils.getInstance().getBitmapFromGalleryUri(this, intent.getData());

				saveReport();

				saveBitmap(bitmap, filename);

				qrImageAdapter.setData(imagePathList, true);
			}
		}
		
		// Large text editor result
		if( requestCode >= LARGE_TEXTFIELD_INDEX && resultCode == RESULT_OK) {
			// The scroll is restored in a posted runnable, so it runs after the text change has
			// been laid out. The EditText is found by request code, and the result must carry a
			// "value" extra.
			scrollView.post(new Runnable() {
	            @Override
	            public void run() {
	                scrollView.scrollTo(0, scrollView_Y);
	            }
	        });
			EditText et = mapLargeEditText.get(requestCode);
			if(et != null){
				et.setText(intent.getExtras().get("value").toString());
				et.requestFocus();
			}
		}else // Sign here
		if(requestCode >= SIGN_INDEX && requestCode < LARGE_TEXTFIELD_INDEX ){
			// Sign request codes are the item position plus 100, so code 103 is item 3. The item
			// stores "quickreport_3_<id>.jpg", and that file is reloaded into its ImageView, with
			// decode failures only logged.
			int index_key = requestCode-100;
			if(reportItemList.size() > index_key){
				ReportItem ri = reportItemList.get(index_key);

				ImageView iv = mapSign.get(requestCode);

				String src = CommonUtil.getFilesPath(QuickReportActivity.this);

				ri.setValue("quickreport_"+(index_key)+"_"+report.getId()+".jpg");

				String Img = src + ri.getValue();
				File fl = new File(Img);

				try {
					iv.setImageBitmap(BitmapFactory.decodeStream(fl.toURL().openStream()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Makes sure the files directory exists, deletes the "_edit.jpg" sibling (for qr_2_7.jpg that
	 * is qr_2_7_edit.jpg), then writes the bitmap as a quality-100 JPEG over path. Failures are
	 * only logged.
	 */
	private void saveBitmap(Bitmap bitmap, String path) {
		try {
			String saveFolder = CommonUtil.getFilesPath(QuickReportActivity.this);
			File dir = new File(saveFolder);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String f2 = path.replace(".jpg", "_edit.jpg");
			File edited = new File(f2);
			edited.delete();
			
			FileOutputStream out = new FileOutputStream(new File(path));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			
		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}

	/**
	 * Writes a quality-100 JPEG named path + ".jpg" in the files directory, creating that
	 * directory when needed. Failures are only logged.
	 */
	private void saveBitmapForArchive(Bitmap bitmap, String path) {
		try {
			File filepath = new File(CommonUtil.getFilesPath(QuickReportActivity.this));

			if (!filepath.exists()) {
				filepath.mkdirs();
			}
			
			String filename = CommonUtil.getFilesPath(QuickReportActivity.this) + path + ".jpg";
			FileOutputStream out = new FileOutputStream( new File(filename) );
			
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}
	
	/**
	 * Loads "hseq" + number + index + ".jpg" from the files directory, so number 1 on form 3 reads
	 * hseq13.jpg. It returns null when the file cannot be read.
	 */
	private Bitmap getBitmap(int number){
		String src = CommonUtil.getFilesPath(QuickReportActivity.this);
		String Img = src+"hseq"+number+index+".jpg";
		
		File fl = new File(Img);

		try {
			return BitmapFactory.decodeStream(fl.toURL().openStream());
		} catch (Exception e) {
			Log.d("getBitmap", e.getMessage());
		}
		return null;
	}

	/**
	 * Writes the report PDF in this order: header, two-column field table, one-column long-text
	 * table, a sign-off block for forms below 6, then the map and pictures. DocumentException and
	 * IOException are printed and the document is still closed. Other exceptions propagate, which
	 * makes LoadOfflineThread post code 0.
	 */
	private void generaterPDF() {
		Document document = new Document(PageSize.A4);
		try {	
			PdfWriter writer;
			
			// The true argument adds a running page number after "Page: ".
			HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", baseFont), true);
			footer.setBorder(0);

			document.setFooter(footer);
			
			writer = PdfWriter.getInstance(document, new FileOutputStream(getFileName(".pdf")));

			Watermark watermark = new Watermark();
			writer.setPageEvent(watermark);

			pageNumberForPDF = 1;
			
			document.open();
			

			if( imageNumber == 0){
				document.setPageCount(1);
			}else if( imageNumber <= 2 ){
				document.setPageCount(2);
			}else if( imageNumber == 3 ){
				document.setPageCount(3);	
			}

			// A4 is about 595 points wide. Minus 72 for the default 36-point side margins, that
			// leaves about 523 points, the locked width of every table.
			float pageWidth = document.getPageSize().getWidth() - 72;
			
			// Relative widths of 25 and 7 give the title about 408 points and the logo about 114
			// of the 523.
			float[] columnWidths = {25f, 7f};
			PdfPTable table = new PdfPTable(columnWidths);
			table.setTotalWidth(pageWidth);
			table.setLockedWidth(true);

			Phrase phrase = new Phrase(reportTitle, boldFont22);
			
			PdfPCell cell = new PdfPCell(phrase);
			cell.setBorder(0);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(cell);
			
			Image img = null;

			try {
				// The logo from settings is used first. Any failure loading it falls back to the
				// bundled logo drawable.
				img = Image.getInstance(sph.getSettingLogo());
			} catch (Exception e) {
				img = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
			}

			cell = new PdfPCell(img, true);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setBorder(0);
			table.addCell(cell);

			document.add(table);
			PdfPTable table3 = new PdfPTable(2);
			table3.setTotalWidth(pageWidth);
			table3.setLockedWidth(true);

			int cellCount = 0;

			for (int i = 0; i < reportItemList.size(); i++) {
				ReportItem ri = reportItemList.get(i);

				if(ri.isShowInPdf() ==  false) continue;

				HSEQField rf = editorMap.get(ri.getDbId());
				// Only short field types go into the two-column grid, each as one "title : value"
				// cell. Connected spinners show the label currently selected in their view.
				if (
						ri.getFieldType() == ReportItem.FieldTypeEnum.textfield ||
								ri.getFieldType() == ReportItem.FieldTypeEnum.spinner  ||
								ri.getFieldType() == ReportItem.FieldTypeEnum.radiobutton ||
								ri.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner  ||
								ri.getFieldType() == ReportItem.FieldTypeEnum.gps
						) {

					phrase = new Phrase();

					String title = ri.getTitle();
						
					if(rf != null && rf.getLabels() != null && rf.getLabels().size() > 0){
						title = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, rf.getLabels()).getValue();
					}
					
					// On form 6, t14 and t15 are dropped unless attr1 is "2".
					if(report.getIndexOfReport() == 6 && (ri.getDbId().equals("t14") || ri.getDbId().equals("t15"))){
						// Location fields are only printed when the t11 choice kept in attr1 is "2"
						if(report.getAttr1() == null || !report.getAttr1().equals("2")){
							continue;
						}
						phrase.add(new Chunk(title + " : " , boldFont10));
						if(ri.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner){
							Spinner spinner = (Spinner) reportItemFieldMap.get(ri);
							String sel = spinner.getSelectedItem()!=null ? spinner.getSelectedItem().toString() : "";
							phrase.add(new Chunk( sel, font10));
						}else{
							phrase.add(new Chunk( ri.getValue(), font10));
						}
						cell = new PdfPCell(phrase);
						cell.setPadding(CELL_PADDING_WIDTH);
						table3.addCell(cell);
						cellCount++;
					}else{
						phrase.add(new Chunk(title + " : " , boldFont10));
						if(ri.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner){
							Spinner spinner = (Spinner) reportItemFieldMap.get(ri);
							String sel = spinner.getSelectedItem()!=null ? spinner.getSelectedItem().toString() : "";
							phrase.add(new Chunk( sel, font10));
						}else{
							phrase.add(new Chunk( ri.getValue(), font10));
						}
						cell = new PdfPCell(phrase);
						cell.setPadding(CELL_PADDING_WIDTH);
						table3.addCell(cell);
						cellCount++;
					}
					
					// A ReportBy cell follows the first item on forms below 6, with the anonym
					// string when as_anonym is 1.
					if(i==0 && report.getIndexOfReport() < 6) {
						phrase = new Phrase();
						phrase.add(new Chunk(getString(R.string.ReportBy) + " : ", boldFont10));
						
						String sub = sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2);
						if(report.getAs_anonym() == 1) sub = getResources().getString(R.string.anonym);
						
						phrase.add(new Chunk(sub, font10));
						cell = new PdfPCell(phrase);
						cell.setPadding(CELL_PADDING_WIDTH);

						table3.addCell(cell);
						cellCount++;
					}
					
					if(ri.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner){
						String title2 = HSEQEditorUtils.getLanguageLabelByLabels(this, rf.getLabel2s()).getValue();
						String value2 = ri.getSecondValue(rf, this);
						
						phrase = new Phrase();

						phrase.add(new Chunk(title2 + " : " , boldFont10));
						phrase.add(new Chunk(value2, font10));

						cell = new PdfPCell(phrase);
						cell.setPadding(CELL_PADDING_WIDTH);
						table3.addCell(cell);
						cellCount++;
						
						if(rf.getLabel3s() != null && rf.getLabel3s().size() > 0){
							String title3 = HSEQEditorUtils.getLanguageLabelByLabels(this, rf.getLabel3s()).getValue();
							String value3 = ri.getThirdValue(rf, this);

							phrase = new Phrase();

							phrase.add(new Chunk(title3 + " : " , boldFont10));
							phrase.add(new Chunk(value3, font10));

							cell = new PdfPCell(phrase);
							cell.setPadding(CELL_PADDING_WIDTH);
							table3.addCell(cell);
							cellCount++;
						}
					}
				}
			}
			
			// PdfPTable only writes complete rows. An odd cell count gets a blank filler so the
			// last field still prints.
			if(cellCount % 2 == 1){
				phrase = new Phrase();
				phrase.add(new Chunk(" ", boldFont10));
				cell = new PdfPCell(phrase);
				cell.setPadding(CELL_PADDING_WIDTH);
				table3.addCell(cell);
			}
			
			document.add(table3);
			document.add(new Paragraph("  "));

			PdfPTable table4 = new PdfPTable(1);
			table4.setTotalWidth(pageWidth);
			table4.setLockedWidth(true);
			
			// Longtext
			for (int i = 0; i < reportItemList.size(); i++) {
				ReportItem ri = reportItemList.get(i);
				
				if( ri.getFieldType() == ReportItem.FieldTypeEnum.largetext ) {
					HSEQField rf = editorMap.get(ri.getDbId());
					
					String title = ri.getTitle();
						
					if(rf != null && rf.getLabels() != null && rf.getLabels().size() > 0){
						title = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, rf.getLabels()).getValue();
					}
					
					Phrase ph = new Phrase();
					ph.add(new Chunk(title, boldFont10));
					ph.add(new Chunk( "\n\n" ));
					ph.add(new Chunk( ri.getValue(), font10));
					cell = new PdfPCell(ph);
					cell.setPadding(CELL_PADDING_WIDTH);
					table4.addCell(cell);
				}else if( ri.getFieldType() == ReportItem.FieldTypeEnum.checkbox ) {
					HSEQField rf = editorMap.get(ri.getDbId());
					
					String title = ri.getTitle();
					
					if(rf != null && rf.getLabels() != null && rf.getLabels().size() > 0){
						title = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, rf.getLabels()).getValue();
					}
					
					Phrase ph = new Phrase();
					ph.add(new Chunk( title, boldFont10));
					ph.add(new Chunk( "\n\n" ));
					ph.add(new Chunk( ri.getCheckboxStrings() != null ? ri.getCheckboxStrings() : "" , font10));
					cell = new PdfPCell(ph);
					cell.setPadding(CELL_PADDING_WIDTH);
					table4.addCell(cell);
				}
			}

			document.add(table4);
			document.add(new Paragraph(" "));
			
			// Forms below 6 get a sign-off block. Tall cells made of newlines leave writing space,
			// and colspan 2 spans the full width.
			if(this.index < 6){
				document.add(new Phrase(getString(R.string.pdf10), boldFont12));
				
				PdfPTable table2 = new PdfPTable(2);
				table2.setTotalWidth(pageWidth);
				table2.setLockedWidth(true);
				
				phrase = new Phrase();
				if(this.index == 3 || this.index == 6){
					phrase.add(new Chunk(getString(R.string.pdf12), boldFont10));
				}else{
					phrase.add(new Chunk(getString(R.string.pdf1), boldFont10));
				}
				
				phrase.add(new Chunk("\n\n\n\n\n\n\n\n"));
				cell = new PdfPCell(phrase);
				cell.setColspan(2);
				cell.setPadding(CELL_PADDING_WIDTH);
				table2.addCell(cell);

				phrase = new Phrase();
				phrase.add(new Chunk(getString(R.string.pdf2), boldFont10));
				phrase.add(new Chunk("\n\n\n\n"));
				cell = new PdfPCell(phrase);
				cell.setPadding(CELL_PADDING_WIDTH);
				table2.addCell(cell);

				phrase = new Phrase();
				phrase.add(new Chunk(getString(R.string.pdf3), boldFont10));
				phrase.add(new Chunk("\n\n\n\n"));
				cell = new PdfPCell(phrase);
				cell.setPadding(CELL_PADDING_WIDTH);
				table2.addCell(cell);

				phrase = new Phrase();
				phrase.add(new Chunk(getString(R.string.pdf4), boldFont10));
				phrase.add(new Chunk("\n\n\n\n\n\n\n\n"));
				cell = new PdfPCell(phrase);
				cell.setColspan(2);
				cell.setPadding(CELL_PADDING_WIDTH);
				table2.addCell(cell);

				document.add(table2);
				document.add(new Paragraph("  "));

				// Five columns: label, underlined blank, narrow spacer, label, underlined blank.
				// The bottom border on the default cell draws the write-in lines, and a 5-column
				// spacer row separates the two rows.
				float[] widths = {2f, 2f, 0.5f, 2f, 2f};

				PdfPTable tableCheckbox = new PdfPTable(widths);
				tableCheckbox.getDefaultCell().setBorder(Rectangle.BOTTOM);
				tableCheckbox.setTotalWidth(pageWidth);
				tableCheckbox.setLockedWidth(true);
				tableCheckbox.setHorizontalAlignment(Element.ALIGN_LEFT);

				cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf5), boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				tableCheckbox.addCell(cell);

				phrase = new Phrase("\n", font8);
				tableCheckbox.addCell(phrase);

				cell = new PdfPCell(new Phrase("  ", boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				tableCheckbox.addCell(cell);

				cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf6), boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				tableCheckbox.addCell(cell);

				phrase = new Phrase("\n", font8);
				tableCheckbox.addCell(phrase);

				cell = new PdfPCell(new Phrase("  " , font5));
				cell.setColspan(5);
				cell.setBorder(Rectangle.NO_BORDER);
				tableCheckbox.addCell(cell);

				cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf7), boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				tableCheckbox.addCell(cell);

				phrase = new Phrase("\n", font10);
				tableCheckbox.addCell(phrase);

				cell = new PdfPCell(new Phrase("  ", boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				tableCheckbox.addCell(cell);

				cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf8), boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				tableCheckbox.addCell(cell);

				phrase = new Phrase("\n", font10);
				tableCheckbox.addCell(phrase);

				document.add(tableCheckbox);
				document.add(new Paragraph("  "));
				// With a custom footer, the app-name placeholder is replaced. Otherwise pdf9
				// prints in red 9-point bold.
				if(AppConfiguration.CUSTOM_MAIL_PDF){
					String customFooter = getString(R.string.bottomPDF).replace("\u00abAPP NAME\u00bb", AppConfiguration.APP_NAME);
					document.add(new Paragraph(customFooter, font10));
				}else{
					Font fontPDF = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
					fontPDF.setColor(harmony.java.awt.Color.RED);
					document.add(new Paragraph(getResources().getString(R.string.pdf9), fontPDF));
				}
			}

			// Map snapshot and attached images
			if(mapSnapshot != null || !StringUtils.isEmpty(report.getImagePath1())){
				document.add(new Paragraph(" \n\n"));

				// The middle column holds the picture and the thin blank side cells center it.
				// Three cells per picture keep every row complete.
				float[] widths2 = { 0.2f, 2f, 0.2f };
				PdfPTable tableImage = new PdfPTable(widths2);
				PdfPCell co = new PdfPCell(new Phrase(" ", boldFont10));
				co.setBorder(Rectangle.NO_BORDER);

				if(mapSnapshot != null){
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					mapSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					Image img2 = Image.getInstance(stream.toByteArray());
					tableImage.addCell(co);

					PdfPCell cell2 = new PdfPCell(img2, true);
					cell2.setPadding(3f);
					cell2.setBorder(Rectangle.NO_BORDER);
					cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tableImage.addCell(cell2);

					tableImage.addCell(co);
				}

				// Every non-empty path in the list is added after the map, in list order.
				for (int i = 0; i < imagePathList.size(); i++) {
					String pathImage = imagePathList.get(i);
					if(!StringUtils.isEmpty(pathImage)){
						Image img2 = Image.getInstance(pathImage);
						tableImage.addCell(co);

						PdfPCell cell2 = new PdfPCell(img2, true);
						cell2.setPadding(3f);
						cell2.setBorder(Rectangle.NO_BORDER);
						cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
						tableImage.addCell(cell2);

						tableImage.addCell(co);
					}
				}

				document.add(tableImage);
			}

		} catch (DocumentException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		document.close();
	}

	/**
	 * Clicks are handled by listeners attached to each view in onCreate, so this override does
	 * nothing.
	 */
	@Override
	public void onClick(View arg0) {
		
	}
	
}
