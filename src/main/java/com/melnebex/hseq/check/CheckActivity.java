/*
 * Shows one check record with its list of check-in and check-out rows. It lets the user fill in
 * employer, organization number, site and builder, and sends each row's check-in or check-out to
 * the server through NetworkService. onCreate either takes an existing Check and its rows from the
 * "CheckList" intent extra or builds a new Check from stored user settings, then adds a blank row
 * on top when one is needed. The checkItems list is handed to CheckItemAdapter, and each change to
 * it is followed by setData so the list view stays in step. Successful server calls set changed,
 * so leaving the screen returns RESULT_OK.
 */
package com.melnebex.hseq.check;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckItem;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseReportActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASImageButton;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckActivity extends BaseReportActivity{
	/**
	 * Set true after a successful upload or delete. Both the back button and the back key then
	 * return RESULT_OK to the caller.
	 */
	private boolean changed;
	private Button pushButton;
	private ASImageButton addSubTaskButton;
	private Button editButton;
	private LinearLayout ll_topsection;
	/**
	 * Toggled by the edit button and pushed into every row. delete acts only while this is true.
	 */
	private boolean edit = false;
	
	private ListView lv_check;
	private EditText editTextEmployer;
	private EditText editTextOrganizationNumber;
	private EditText editTextSite;
	private EditText editTextBuilder;
	
	private Spinner spinner_ref;
	private Spinner spinner_site;
	private Spinner spinner_builder;

	/**
	 * Null until onCreate fills it from the intent extra or creates a new one. The spinner
	 * listeners and uploadItem then write straight into it.
	 */
	private Check check ;
	private CheckItemAdapter checkAdapter;
	/**
	 * Tracks whether the top section is shown. Each push-button click flips it.
	 */
	private boolean isOpen = true;
	/**
	 * The same list object is passed to the adapter through setData. addNewItem inserts at index
	 * 0, so the newest row is always first. It can be replaced by a null list from the intent,
	 * which the existing-check branch handles.
	 */
	private List<CheckItem> checkItems = new ArrayList<CheckItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_activity);
		super.setTopColor();
	    findViewById(R.id.CenterTitle).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
	    
		// If the extra is absent, check stays null and the new-record branch near the end of
		// onCreate runs instead.
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("CheckList")){
			CheckList checkList = (CheckList) getIntent().getExtras().get("CheckList");
			this.check = checkList.getCheck();
			this.checkItems = checkList.getInouts();			
		}
		
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				if (changed) {
					setResult(RESULT_OK, new Intent());
				}
				finish();
			}
		});
		
		ll_topsection = (LinearLayout) findViewById(R.id.ll_topsection);
		pushButton = (Button)CheckActivity.this.findViewById(R.id.buttonPush);
		
		pushButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							  RelativeLayout.LayoutParams.MATCH_PARENT,
							  RelativeLayout.LayoutParams.WRAP_CONTENT);
				// When isOpen is true the section is visible, so this click hides it and shows the
				// push_down icon. The next click reverses both.
				if(isOpen){
					pushButton.setBackgroundResource(R.drawable.push_down);
					ll_topsection.setVisibility(View.GONE);
				}else{
					pushButton.setBackgroundResource(R.drawable.push_up);
					ll_topsection.setVisibility(View.VISIBLE);
				}
				isOpen = !isOpen;
			}
		});
		
		addSubTaskButton  = (ASImageButton)findViewById(R.id.buttonAddSubTask);
		addSubTaskButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				addNewItem();
			}
		});

		editButton = (Button) findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				edit = !edit;
				editButton.setText(edit ? R.string.Done : R.string.Edit);
				// Renumbers every row from 0 in list order. Rows inserted at the top therefore get
				// indexes that match their positions again.
				for (int i = 0; i < checkItems.size(); i++) {
					CheckItem item = checkItems.get(i);
					item.setEdit(edit);
					item.setIndex(i);
				}
				checkAdapter.notifyDataSetChanged();
			}
		});

		editTextEmployer = (EditText) findViewById(R.id.editTextEmployer);
		editTextOrganizationNumber = (EditText) findViewById(R.id.editTextOrganizationNumber);
		editTextSite = (EditText) findViewById(R.id.editTextSite);
		editTextBuilder = (EditText) findViewById(R.id.editTextBuilder);
		spinner_ref = (Spinner) findViewById(R.id.spinner_ref);
		spinner_site = (Spinner) findViewById(R.id.spinner_site);
		spinner_builder = (Spinner) findViewById(R.id.spinner_builder);
		
		// With connected dropdowns the three spinners form a chain of reference, then site, then
		// builder. Each selection rebuilds the next spinner's adapter from options stored in sph.
		// Otherwise plain text fields are shown.
		if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
			findViewById(R.id.ll_normal).setVisibility(View.GONE);
			findViewById(R.id.ll_connected).setVisibility(View.VISIBLE);
			
			List<String> refTitleArray = HSEQReportsUtils.getRefTitleList(sph);
			final List<HSEQOption> refOptionArray = HSEQReportsUtils.getRefOptionList(sph);
			final ArrayAdapter<String> refAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
					refTitleArray.toArray(new String[refTitleArray.size()]));
			refAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_ref.setAdapter(refAdapter);
			int index = 0;
			// Only a check with a non-empty id has its reference preselected. A lookup result of
			// -1 leaves the spinner at its default.
			if (check != null && (check.getId() != null && check.getId().length() > 0)) {
				index = HSEQReportsUtils.getRefIndexByDbId(check.getProject_reference(), sph);
			}
			if (index > -1) {
				spinner_ref.setSelection(index);
			}
			
			spinner_ref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					hideKeyboard();
					// Position 0 counts as no reference. The site spinner gets a single empty
					// entry and the project reference is cleared. Otherwise the title list and
					// option list are indexed alike, so position picks the matching option id.
					if (position == 0) {
						String[] refTitle = { "" };
						ArrayAdapter<String> siteAdapter = new ArrayAdapter<String>(
								CheckActivity.this,
								android.R.layout.simple_spinner_item,
								refTitle);
						siteAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner_site.setAdapter(siteAdapter);
						check.setProject_reference(null);
					} else {
						check.setProject_reference(refOptionArray.get(position).getId());
						List<String> siteTitleArray = HSEQReportsUtils.getSiteTitleList(check.getProject_reference(), sph);
						String[] siteTitle = siteTitleArray.toArray(new String[siteTitleArray.size()]);
						ArrayAdapter<String> siteAdapter = new ArrayAdapter<String>(
								CheckActivity.this,
								android.R.layout.simple_spinner_item,
								siteTitle);
						siteAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner_site.setAdapter(siteAdapter);
					}
					// Reselects the stored site after the adapter is rebuilt. The bounds test
					// matters after position 0: that adapter holds one entry, so any stored index
					// of 1 or more is skipped.
					int index = HSEQReportsUtils.getSiteIndexByDbId(check.getProject_reference(), check.getConstruction_site(), sph);
					if (index > -1 && index < spinner_site.getAdapter().getCount()) {
						spinner_site.setSelection(index);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			
			spinner_site.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					hideKeyboard();
					// Same pattern as the reference spinner. Position 0 here empties the builder
					// spinner but leaves the stored construction site unchanged.
					if (position == 0) {
						String[] builderTitle = { "" };
						ArrayAdapter<String> builderAdapter = new ArrayAdapter<String>(
								CheckActivity.this,
								android.R.layout.simple_spinner_item,
								builderTitle);
						builderAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner_builder.setAdapter(builderAdapter);
					} else {
						// The site options are fetched again for the current reference, and
						// position is mapped onto that list.
						check.setConstruction_site(HSEQReportsUtils.getSiteOptionList(check.getProject_reference(), sph).get(position).getId());
						List<String> builderTitleArray = HSEQReportsUtils.getBuilderTitleList(check.getProject_reference(), check.getConstruction_site(), sph);
						ArrayAdapter<String> builderAdapter = new ArrayAdapter<String>(
								CheckActivity.this,
								android.R.layout.simple_spinner_item,
								builderTitleArray.toArray(new String[builderTitleArray.size()]));
						builderAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner_builder.setAdapter(builderAdapter);
					}
					int index = HSEQReportsUtils.getBuilderIndexByDbId(check.getProject_reference(), check.getConstruction_site(), check.getBuilder(), sph);
					if (index > -1 && index < spinner_builder.getAdapter().getCount()) {
						spinner_builder.setSelection(index);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			
			spinner_builder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 0 or below leaves the stored builder unchanged. It is only set when
					// a real option is chosen.
					if (position <= 0) {
					} else {
						List<HSEQOption> builderOptionArray = HSEQReportsUtils.getBuilderOptionList(check.getProject_reference(), check.getConstruction_site(), sph);
						check.setBuilder(builderOptionArray.get(position).getId());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		} else{
			findViewById(R.id.ll_normal).setVisibility(View.VISIBLE);
    		findViewById(R.id.ll_connected).setVisibility(View.GONE);
		}
		
		lv_check = (ListView) findViewById(R.id.lv_check);
		checkAdapter = new CheckItemAdapter(CheckActivity.this);
		lv_check.setAdapter(checkAdapter);
		
		hideKeyboard();
		
		// A new check takes its name, birthdate, card number, employer and organization number
		// from stored settings. The name is first and last name joined by one space. Employer and
		// organization number are also shown in the editable fields.
		if (check == null) {
			check = new Check();
			String firstname = sph.getValue(SharedPreferencesHelper.SETTING1);
			String lastname = sph.getValue(SharedPreferencesHelper.SETTING2);
			check.setName(firstname + " " + lastname);
			
			String birthday = sph.getValue(SharedPreferencesHelper.SETTING201);
			check.setBirthdate(birthday);
			String health_card = sph.getValue(SharedPreferencesHelper.SETTING202);
			check.setCardnumber(health_card);
			
			String employer = sph.getValue(SharedPreferencesHelper.SETTING3);
			check.setEmployer(employer);
			editTextEmployer.setText(check.getEmployer());
			String organization_number = sph.getValue(SharedPreferencesHelper.SETTING203);
			check.setOrganization_number(organization_number);
			editTextOrganizationNumber.setText(check.getOrganization_number());
			SimpleDateFormat dateFormate;
			if (AppConfiguration.USA_DATEFORMAT) {
				dateFormate = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			} else {
				dateFormate = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			}
			CheckHelpDialog.showIfNeeded(this, true);
			// A new record always starts with one blank row to check in on.
			addNewItem();
		} else {
			// An existing check has its header fields filled and locked, since they belong to the
			// saved record.
			editTextEmployer.setText(check.getEmployer());
			editTextOrganizationNumber.setText(check.getOrganization_number());
			editTextSite.setText(check.getConstruction_site());
			editTextBuilder.setText(check.getBuilder());
			editTextEmployer.setEnabled(false);
			editTextOrganizationNumber.setEnabled(false);
			editTextSite.setEnabled(false);
			editTextBuilder.setEnabled(false);
			spinner_ref.setEnabled(false);
			spinner_site.setEnabled(false);
			spinner_builder.setEnabled(false);
			if(checkItems != null && checkItems.size()>0){
				checkAdapter.setData(checkItems,true);
			}
			// A new empty row is offered unless the user is currently checked in with existing items
			if(check.getStatus() == null || check.getStatus().equals("out") || check.getStatus().equals("out_auto") || checkItems == null || checkItems.size()==0) {
				// checkItems can be null when it came from the intent, so it is replaced before
				// addNewItem adds to it.
				if (checkItems == null) {
					checkItems = new ArrayList<CheckItem>();
				}
				addNewItem();
			}
		}
	}
	/**
	 * Needs checkAdapter to be set and checkItems to be non-null. It inserts at index 0 so the
	 * blank row appears at the top, then pushes the whole list to the adapter again.
	 */
	private void addNewItem() {
		CheckItem item = new CheckItem();
		checkItems.add(0,item);
		checkAdapter.setData(checkItems,true);
	}
	
	/**
	 * The delete choice works only in edit mode. A row never checked in is dropped locally;
	 * otherwise the server is asked to delete it.
	 */
	public void delete(final CheckItem item) {
		// The negative button carries the delete label and the positive button is cancel. edit is
		// read when the button is pressed, so leaving edit mode while the dialog is open makes
		// delete do nothing.
		new AlertDialog.Builder(this)
				.setMessage(R.string.delete_alert_message)
				.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (edit) {
							// An empty check_in means the row never reached the server.
							if (StringUtils.isEmpty(item.getCheck_in())) {
								checkItems.remove(item);
								checkAdapter.setData(checkItems,true);
							} else {
								deleteItem(item);
							}
						}
					}
				})
				.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();

	}
 
	/**
	 * checkin and checkout share uploadItem. The flag picks the progress message, applies the
	 * single-active-check rule, and decides whether a new row follows.
	 */
	public void checkin(CheckItem item) {
		uploadItem(item, true);
	}

	public void checkout(CheckItem item) {
		uploadItem(item, false);
	}
	
    /**
     * The progress dialog cannot be cancelled and is dismissed by the error or delete-success
     * callback. On success the row is removed, a fresh blank row goes on top and changed is set.
     */
    private void deleteItem(final CheckItem item) {
    	if (!checkNetwork()) {
			return;
		}
		final ProgressDialog progressDialog = new ProgressDialog(CheckActivity.this);
		progressDialog.show();
		progressDialog.setCancelable(false);
    	NetworkService.getInstance().deleteCheck(check, item, new NetworkService.OnCheckListener() {
			
			@Override
			public void onUploadSuccess(final CheckReturn handler) {
			}
			
			@Override
			public void onError(String string) {
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this, CheckActivity.this.getString(R.string.failToDatabase), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onDeleteSuccess(CheckReturn handler) {
				progressDialog.dismiss();
				checkItems.remove(item);
				checkAdapter.setData(checkItems,true);
				addNewItem();
				changed = true;
			}
		},this);
    }
	/**
	 * Header values are copied into check before validation, so check holds the typed text even
	 * when validation fails. In dropdown mode site and builder were already set by the spinner
	 * listeners.
	 */
	public void uploadItem(final CheckItem item,final Boolean checkin) {
		if (!AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
			check.setConstruction_site(editTextSite.getText().toString());
			check.setBuilder(editTextBuilder.getText().toString());
		}
		check.setEmployer(editTextEmployer.getText().toString());
		check.setOrganization_number(editTextOrganizationNumber.getText().toString());
		// Employer, organization number, site and builder must be filled in. The reference
		// spinner is checked only when the connected dropdowns are shown.
		if (editTextEmployer.getText().toString().trim().length() == 0 || editTextOrganizationNumber.getText().toString().trim().length() == 0 || (AppConfiguration.CHECK_CONNECTED_DROPDOWN && spinner_ref.getSelectedItemPosition() <= 0) 
				|| (editTextSite.getText().toString().trim().length() == 0 && spinner_site.getSelectedItemPosition() <= 0) || (editTextBuilder.getText().toString().trim().length() == 0 && spinner_builder.getSelectedItemPosition() <=0)) {
			// On failed validation a toast is shown and nothing is sent.
			Toast.makeText(CheckActivity.this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
			return;
		}
		if (!checkNetwork()) {
			return;
		}
		
		if (checkin) {
			// Only one check-in may be active at a time
			String json = sph.getValue(SharedPreferencesHelper.SETTING_CHECKLIST);
			// The stored value is a JSON array of strings, and each string is a CheckList
			// serialised for Gson. Another check with status "in" and a different id stops the
			// check-in. A JSONException is only printed, and the check-in then goes ahead.
			if (json != null) {
				try {
					JSONArray jsonArray = new JSONArray(json);
					Gson gson = new Gson();
					for (int i = 0; i < jsonArray.length(); i++) {
						String checkListJson = jsonArray.getString(i);
						CheckList checkList = gson.fromJson(checkListJson, CheckList.class);
						Check checkInactive = checkList.getCheck();
						if (checkInactive.getStatus() != null && checkInactive.getStatus().equals("in") && !checkInactive.getId().equals(check.getId())) {
							String alertMessage = getResources().getString(R.string.check_cannot_checkin);
							String building_site = checkInactive.getConstruction_site();
							if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
								// With dropdowns, the alert shows the site title looked up
								// from the stored site id.
								building_site = HSEQReportsUtils.getSiteByDbId(checkInactive.getProject_reference(), building_site, sph);
							}
							// The "%@" placeholder in the message is replaced by the blocking
							// check's site.
							alertMessage = alertMessage.replace("%@", building_site);
							new AlertDialog.Builder(CheckActivity.this).setMessage(alertMessage).setNegativeButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).show();
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Not cancellable. It stays up until uploadCheck reports success or error.
		final ProgressDialog progressDialog = new ProgressDialog(CheckActivity.this);
		progressDialog.setMessage(getString(checkin? R.string.check_checkin_sending : R.string.check_checkout_sending));
		progressDialog.show();
		progressDialog.setCancelable(false);

		NetworkService.getInstance().uploadCheck(check, item, new NetworkService.OnCheckListener() {
			
			@Override
			public void onUploadSuccess(CheckReturn result) {
				// The server returns the check id and the row id, which are stored on check and
				// item for later calls. Check-in and check-out times are only overwritten when the
				// server returns them.
				progressDialog.dismiss();
				checkAdapter.setData(checkItems,true);
				check.setId(result.getId());
				item.setId(result.getInout_id());
				if (result.getCheck_in() != null) {
					item.setCheck_in(result.getCheck_in());
				}
				if (result.getCheck_out() != null) {
					item.setCheck_out(result.getCheck_out());
				}
				changed = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(CheckActivity.this);
				builder.setTitle(checkin ? R.string.check_checkin_success : R.string.check_checkout_success)
						.setCancelable(false)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				builder.create().show();
				// After the first successful upload the header is locked, just as for an existing
				// check.
				editTextEmployer.setEnabled(false);
				editTextOrganizationNumber.setEnabled(false);
				editTextSite.setEnabled(false);
				editTextBuilder.setEnabled(false);
				spinner_ref.setEnabled(false);
				spinner_site.setEnabled(false);
				spinner_builder.setEnabled(false);
				// After a check-out a new blank row is added so the user can check in again.
				if (!checkin) {
					addNewItem();
				}
			}
			
			@Override
			public void onError(String string) {
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this, getString(R.string.check_send_fail), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onDeleteSuccess(CheckReturn result) {
				
			}
		},this);
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CommonUtil.getFilesPath(this);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Only the first press of back, with a repeat count of 0, sets RESULT_OK when something
	    // changed, matching the back button. Both paths then fall through to the default key
	    // handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
	    {
	    	if (changed) {
				setResult(RESULT_OK, new Intent());
			}
	        return super.onKeyDown(keyCode, event);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	// Network availability is not verified; requests are always attempted
	private boolean checkNetwork() {
			return true;
	}

}
