/*
 * Lets the user edit one stored timesheet entry, found by the id held in
 * TimesheetActivity.entryId, and writes the field values back to it. onCreate looks up the views,
 * wires the listeners, then fills the fields from the item. Spinner and lunch changes and the back
 * and confirm buttons run saveTimesheetItem, which first runs calculateSteppers to split the
 * start-to-end span into normal, overtime50 and overtime100 hours and minutes. The date and time
 * pickers and the large text editor write only into the fields, so their values reach storage on
 * the next save. The type-of-work choice decides which extra rows are visible and which time types
 * the second spinner offers.
 */
package no.melnebex.timesheets;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.roscopeco.ormdroid.Query;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;
import no.melnebex.views.StepTimePickerDialog;

public class TimesheetEntryActivity extends BaseReportActivity {

	/**
	 * Request codes for LargeTextActivity; onActivityResult uses them to send the returned text to
	 * the comments field (1) or the other details field (2).
	 */
	public static final int LARGE_ET_1 = 1;
	public static final int LARGE_ET_2 = 2;
	
	/**
	 * The entry being edited, shared by every listener; changes are persisted only by
	 * saveTimesheetItem or removed by the delete dialog.
	 */
	private TimesheetItem timesheetItem;
	
	private EditText etDate;
	private EditText etStartingTime;
	private EditText etCustomer;
	private EditText etProject;
	private EditText etMaterial;
	private EditText etDriving;
	private EditText etComments;

	private EditText etEndingTime;
	private EditText etOtherDetails;

	private Spinner spinnerTypeOfWork;
	private Spinner spinnerTimeType;
	private RadioButton rb_yes_lunch;
	private RadioButton rb_no_lunch;
	
	private CheckBox checkboxInvoiced;
	private ASImageButton buttonBack;
	private Button buttonDelete;
	private Button buttonConfirm;
	
	private LinearLayout llCustomer;
	private LinearLayout llProject;
	private LinearLayout llInvoiced;
	private LinearLayout llMaterial;
	private LinearLayout llDriving;
	private LinearLayout llComments;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesheet_entry);
		
		findViewById(R.id.buttonConfirm).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));

		// The id is read from a static field rather than from the intent, so TimesheetActivity
		// must set it before this activity starts.
		long entryId = TimesheetActivity.entryId;
		
		timesheetItem = TimesheetItem.query(TimesheetItem.class).where(Query.eql("id",entryId)).execute();
		
		checkboxInvoiced = (CheckBox)findViewById(R.id.checkboxInvoiced);
		spinnerTypeOfWork = ((Spinner)findViewById(R.id.spinnerTypeOfWork));
		spinnerTimeType = ((Spinner)findViewById(R.id.spinnerTimeType));
		rb_yes_lunch = (RadioButton)findViewById(R.id.rb_yes_lunch);
		rb_no_lunch = (RadioButton)findViewById(R.id.rb_no_lunch);
		etDate = (EditText)findViewById(R.id.editTextDate);
		etStartingTime = (EditText)findViewById(R.id.editTextStartingTime);
		etCustomer = (EditText)findViewById(R.id.editTextCustomer);
		etProject = (EditText)findViewById(R.id.editTextProject);
		etMaterial = (EditText)findViewById(R.id.editTextMaterial);
		etDriving = (EditText)findViewById(R.id.editTextDriving);
		etComments = (EditText)findViewById(R.id.editTextComments);
		
		etEndingTime = (EditText)findViewById(R.id.editTextEndingTime);
		etOtherDetails = (EditText)findViewById(R.id.editTextOtherDetails);

		buttonBack = (ASImageButton)findViewById(R.id.buttonBack);
		buttonDelete = (Button)findViewById(R.id.buttonDelete);
		buttonConfirm = (Button)findViewById(R.id.buttonConfirm);

		llCustomer = (LinearLayout)findViewById(R.id.LinearLayoutCustomer);
		llProject = (LinearLayout)findViewById(R.id.LinearLayoutProject);
		llInvoiced = (LinearLayout)findViewById(R.id.LinearLayoutInvoiced);
		llComments = (LinearLayout)findViewById(R.id.LinearLayoutComments);
		llDriving = (LinearLayout)findViewById(R.id.LinearLayoutDriving);
		llMaterial = (LinearLayout)findViewById(R.id.LinearLayoutMaterial);
		
		// TYPE_NULL keeps the soft keyboard from editing these fields, so they change only through
		// the picker dialogs opened on click.
		etDate.setInputType(InputType.TYPE_NULL);
		etStartingTime.setInputType(InputType.TYPE_NULL);
		etEndingTime.setInputType(InputType.TYPE_NULL);
		
		etDate.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showDateDialog(etDate);
					}
				}
				);
		etStartingTime.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showTimeDialog(etStartingTime);
					}
				}
				);
		etEndingTime.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showTimeDialog(etEndingTime);
					}
				}
				);
		// Back saves exactly like confirm, so leaving by this button keeps the edits.
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveTimesheetItem();
				TimesheetEntryActivity.this.finish();
			}
		});
		
		// Deletion needs confirmation; the dialog cannot be cancelled, so the user must pick a
		// button, and only the positive one deletes and closes without saving.
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(getString(R.string.delete_alert_title));
				builder.setMessage(getString(R.string.delete_alert_message));
				builder.setNegativeButton(getString(R.string.delete_no_message), null);
				builder.setPositiveButton(getString(R.string.delete_yes_message), new AlertDialog.OnClickListener(){
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						timesheetItem.delete();
						TimesheetEntryActivity.this.finish();
					}
				});
				builder.setCancelable(false);
				builder.show();
			}
			
		});
		
		buttonConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTimesheetItem();
				TimesheetEntryActivity.this.finish();
			}
		});
		
		checkboxInvoiced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				handleInvoice();
			}
		});
		
		// The time type labels come from the item and depend on its type of work, so the same list
		// is rebuilt in the type-of-work listener.
		List<String> al = timesheetItem.getTimeTypes(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, al.toArray(new String[al.size()]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTimeType.setAdapter(adapter);
		spinnerTimeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the new position and saves at once, so a time type change persists
				// without pressing confirm.
				timesheetItem.setTimeType(position);
				saveTimesheetItem();
				calculateSteppers();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Selects the stored time type only when it is a valid index; otherwise the spinner keeps
		// its default first entry.
		if(spinnerTimeType.getAdapter().getCount() > timesheetItem.getTimeType()) {
			spinnerTimeType.setSelection(timesheetItem.getTimeType());
		}

		ArrayAdapter<CharSequence> typeOfWorkAdapter = ArrayAdapter.createFromResource(this, R.array.timesheet_type_of_work, android.R.layout.simple_spinner_item);
		typeOfWorkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTypeOfWork.setAdapter(typeOfWorkAdapter);
		spinnerTypeOfWork.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 2 shows the customer, project and invoicing rows; every other position
				// hides them.
				handleAdditionalFields(position == 2);
				timesheetItem.setTypeOfWork(position);

				//Hack for regenerating spinnerTimeType when spinnerTypeOfWork changes
				List<String> al = timesheetItem.getTimeTypes(TimesheetEntryActivity.this);
				// A fresh adapter is set because the new type of work may offer a list of a
				// different length. A stored index past its end is reset to 0: for example, stored
				// time type 3 with only two labels becomes 0.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(TimesheetEntryActivity.this, android.R.layout.simple_spinner_item, al.toArray(new String[al.size()]));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerTimeType.setAdapter(adapter);
				if(spinnerTimeType.getAdapter().getCount() > timesheetItem.getTimeType()) {
					spinnerTimeType.setSelection(timesheetItem.getTimeType());
				} else {
					timesheetItem.setTimeType(0);
					spinnerTimeType.setSelection(0);
				}
				saveTimesheetItem();
				
				calculateSteppers();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		((RadioGroup)findViewById(R.id.rg_lunch)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the radio choice to deductLunch: 1 for yes, 2 for no, 0 when neither is
				// checked; only 1 subtracts lunch in calculateSteppers.
				timesheetItem.deductLunch = 0;
				if(checkedId == R.id.rb_yes_lunch) { timesheetItem.deductLunch = 1; } 
				else if(checkedId == R.id.rb_no_lunch) { timesheetItem.deductLunch = 2; }
				saveTimesheetItem();
				handleLunch();
			}
		});
				
		// While the finger is down, the cursor moves to the end and the parent is asked not to
		// intercept touches, so the text field can scroll inside a scrolling layout; ACTION_UP
		// releases that. Returning false lets normal handling, including the click listener,
		// continue.
		etComments.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.editTextComments) {
					Selection.setSelection(etComments.getText(), etComments.getText().length());
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							v.getParent()
									.requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				return false;
			}
		});
		etComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the comments in LargeTextActivity with its title and current text; the
				// edited text returns through onActivityResult under LARGE_ET_1.
				Intent i = new Intent(TimesheetEntryActivity.this, LargeTextActivity.class);
				i.putExtra("title", getString(R.string.timesheet_entry_comments));
				i.putExtra("value", etComments.getText().toString());				
				startActivityForResult(i, LARGE_ET_1);
			}
		});
		// Same touch handling as for the comments field, applied to the other details field.
		etOtherDetails.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.editTextOtherDetails) {
					Selection.setSelection(etOtherDetails.getText(), etOtherDetails.getText().length());
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							v.getParent()
									.requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				return false;
			}
		});
		etOtherDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the comments editor, but the result comes back under LARGE_ET_2.
				Intent i = new Intent(TimesheetEntryActivity.this, LargeTextActivity.class);
				i.putExtra("title", getString(R.string.timesheet_entry_otherdetails));
				i.putExtra("value", etOtherDetails.getText().toString());				
				startActivityForResult(i, LARGE_ET_2);
			}
		});
		
		hideKeyboard();
		
		// The date is stored as epoch milliseconds in a string; a null date leaves the field
		// empty.
		if(timesheetItem.getDate() != null) {
			etDate.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(timesheetItem.getDate()))));
		}
		etStartingTime.setText(Utils.getHoursAndMinutesStringClock(timesheetItem.getStartingTime()));
		// Changing the selection can fire the type-of-work listener, which rebuilds the time type
		// list, saves and recalculates.
		spinnerTypeOfWork.setSelection(timesheetItem.getTypeOfWork());
		if(spinnerTimeType.getAdapter().getCount() > timesheetItem.getTimeType()) {
			spinnerTimeType.setSelection(timesheetItem.getTimeType());
		}
		etCustomer.setText(timesheetItem.getCustomer());
		etProject.setText(timesheetItem.getProject());

		// Any nonzero stored value counts as invoiced.
		checkboxInvoiced.setChecked(timesheetItem.getShouldBeInvoiced() != 0);
		etEndingTime.setText(Utils.getHoursAndMinutesStringClock(timesheetItem.getEndingTime()));
		// Float.toString shows a zero cost as "0.0", which saveTimesheetItem parses back without
		// trouble.
		etMaterial.setText(Float.toString(timesheetItem.getMaterialCosts()));
		etDriving.setText(Integer.toString(timesheetItem.getDriving()));
		etComments.setText(timesheetItem.getComments());

		etOtherDetails.setText(timesheetItem.getOtherDetails());
		
		// A deductLunch of 0 leaves both buttons unchecked.
		rb_yes_lunch.setChecked(timesheetItem.deductLunch == 1);
		rb_no_lunch.setChecked(timesheetItem.deductLunch == 2);
		
		// Brings the hour split in line with the loaded times; this is in memory only until the
		// next save.
		calculateSteppers();

	}
	
	private void handleLunch(){
		calculateSteppers();
	}
	
	/**
	 * Derives worked minutes from the two time fields and stores them split into hours and minutes
	 * on the item, without saving. Exactly one of the three buckets gets the total and the other
	 * two become zero.
	 */
	private void calculateSteppers(){
		// With either time empty nothing is recomputed, and the item keeps its previous split.
		if(etStartingTime.getText().toString().length() == 0) { return; }
		if(etEndingTime.getText().toString().length() == 0) { return; }
		
		int newNormalWorkingMinutes = 0;
		int newOvertimeWorkingMinutes = 0;
		int newOvertime100WorkingMinutes = 0;
		
		int starting = Utils.reverseHoursAndMinutesStringClock(etStartingTime.getText().toString());
		int ending =  Utils.reverseHoursAndMinutesStringClock(etEndingTime.getText().toString());
		// An end before the start is taken as the next day. Example: 22:00 is 1320 and 06:30 is
		// 390, so the end becomes 1830 and the total is 510 minutes.
		if( ending < starting ) { ending += 60 * 24; }
		
		int total = ending - starting;
		// Only deductLunch 1 removes 30 minutes, and the result is clamped at zero, so a 20-minute
		// shift with lunch counts as 0.
		int totalDeduct = total - (timesheetItem.getDeductLunch() == 1 ? 30 : 0);
		if(totalDeduct < 0) { totalDeduct = 0; }
		
		// Type of work 3 puts every minute in the normal bucket, whatever the time type.
		if(timesheetItem.getTypeOfWork() == 3) {
			//fraværsarbeid
			newNormalWorkingMinutes = totalDeduct;
		} else {
			if(timesheetItem.getTimeType() == 2) { //overtid50
				newOvertimeWorkingMinutes = totalDeduct;
			} else if(timesheetItem.getTimeType() == 3) { //overtid100
				newOvertime100WorkingMinutes = totalDeduct;
			} else { //alle andre tilfeller
				newNormalWorkingMinutes = totalDeduct;
			}
		}
		
		// Example: 480 minutes in the overtime50 bucket gives 8 hours and 0 minutes there, and
		// zeros in the normal and overtime100 fields.
		timesheetItem.setNormalWorkingHours(newNormalWorkingMinutes / 60);
		timesheetItem.setNormalWorkingMinutes(newNormalWorkingMinutes % 60);
		timesheetItem.setOvertime50WorkingHours(newOvertimeWorkingMinutes / 60);
		timesheetItem.setOvertime50lWorkingMinutes(newOvertimeWorkingMinutes % 60);
		timesheetItem.setOvertime100WorkingHours(newOvertime100WorkingMinutes / 60);
		timesheetItem.setOvertime100WorkingMinutes(newOvertime100WorkingMinutes % 60);
	}
	
	/**
	 * Shows or hides the customer, project, invoicing, material, driving and comments rows
	 * together with their separators.
	 */
	private void handleAdditionalFields(boolean show) {
		findViewById(R.id.separatorCustomer).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.separatorProject).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.separatorInvoiced).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.separatorMaterial).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.separatorDriving).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.separatorComments).setVisibility(show ? View.VISIBLE : View.GONE);

		llCustomer.setVisibility(show ? View.VISIBLE : View.GONE);
		llProject.setVisibility(show ? View.VISIBLE : View.GONE);
		llInvoiced.setVisibility(show ? View.VISIBLE : View.GONE);
		llMaterial.setVisibility(show ? View.VISIBLE : View.GONE);
		llDriving.setVisibility(show ? View.VISIBLE : View.GONE);
		llComments.setVisibility(show ? View.VISIBLE : View.GONE);
		
		// When the rows are shown, handleInvoice then narrows material, driving and comments to
		// the checkbox state; when hidden they all stay gone.
		if(show) {
			handleInvoice();
		}
	}
	
	/**
	 * Shows material, driving and comments with their separators only while the invoiced box is
	 * checked.
	 */
	private void handleInvoice() {
		findViewById(R.id.separatorMaterial).setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);
		findViewById(R.id.separatorDriving).setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);
		findViewById(R.id.separatorComments).setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);

		llMaterial.setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);
		llDriving.setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);
		llComments.setVisibility(checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply for one of the two request codes replaces field text, and it is
		// persisted only on the next save; anything else goes to the superclass.
		if (requestCode == LARGE_ET_1 && resultCode == RESULT_OK) {
			etComments.setText(data.getExtras().get("value").toString());
			return;
		}
		if (requestCode == LARGE_ET_2 && resultCode == RESULT_OK) {
			etOtherDetails.setText(data.getExtras().get("value").toString());
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressWarnings("deprecation")
	private void showTimeDialog(final EditText editText) {
		// The field text is treated as minutes from midnight, so the dialog opens at the current
		// value; 24-hour mode is passed as true.
		int currentTimeDuration = Utils.reverseHoursAndMinutesStringClock(editText.getText().toString());
		int currentHour = currentTimeDuration / 60;
		int currentMinute = currentTimeDuration % 60;
		StepTimePickerDialog tpd = new StepTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The picked time goes back into the field as minutes and the split is recomputed,
				// but nothing is saved here.
				int totalMinutes = hourOfDay * 60 + minute;
				editText.setText(Utils.getHoursAndMinutesStringClock(totalMinutes));
				calculateSteppers();
			} 
		}, currentHour, currentMinute, true);
		tpd.show();
	}
	@SuppressWarnings("deprecation")
	private void showDateDialog(final EditText editText) { 
		// The dialog always opens at today's date, not at the stored date.
		Calendar c = Calendar.getInstance(Locale.getDefault());
		int currentMonth = c.get(Calendar.MONTH);
		int currentYear = c.get(Calendar.YEAR);
		int currentDay = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
				// A missing or empty language preference falls back to "en" for formatting the
				// date.
				if(language == null || language.length() < 1) {
					language = "en";
				}
				String tempMonth = Utils.months[monthOfYear];
				tempMonth.substring(0, tempMonth.length() - 1);
				// getInstance starts at the current moment and only year, month and day are
				// replaced, so the stored milliseconds carry the current time of day. monthOfYear
				// is zero-based, matching Calendar.MONTH.
				Calendar temp = Calendar.getInstance();
				temp.set(Calendar.YEAR, year);
				temp.set(Calendar.MONTH, monthOfYear);
				temp.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				Date d = temp.getTime();
				editText.setText(Utils.formatDate(language,d));
				// DAY_OF_WEEK follows Calendar's numbering from SUNDAY (1) to SATURDAY (7); the
				// date is stored as a millisecond string, which onCreate reads back with
				// Long.parseLong.
				timesheetItem.setDateDayOfWeek(temp.get(Calendar.DAY_OF_WEEK));
				timesheetItem.setDate(Long.toString(d.getTime()));
				calculateSteppers();
			}
		}, currentYear, currentMonth, currentDay);
		dpd.show();
	}
	
	/**
	 * Recalculates first so the stored hour split matches the current fields, then copies every
	 * field to the item and saves it. Material and driving are parsed directly, with empty text
	 * read as zero, so other text that is not a number throws here.
	 */
	private void saveTimesheetItem(){
		calculateSteppers();
		// Start and end times are stored as minutes, using the same conversion as
		// calculateSteppers.
		timesheetItem.setStartingTime(Utils.reverseHoursAndMinutesStringClock(etStartingTime.getText().toString()));
		timesheetItem.setTypeOfWork(spinnerTypeOfWork.getSelectedItemPosition());
		// Time type and type of work are stored as spinner positions, the same indexes the
		// listeners and calculateSteppers compare against.
		timesheetItem.setTimeType(spinnerTimeType.getSelectedItemPosition());
		timesheetItem.setCustomer(etCustomer.getText().toString().trim());
		timesheetItem.setProject(etProject.getText().toString().trim());
		timesheetItem.setShouldBeInvoiced(checkboxInvoiced.isChecked() ? 1 : 0);
		timesheetItem.setMaterialCosts(etMaterial.getText().toString().trim().length() == 0 ? 0f : Float.parseFloat(etMaterial.getText().toString().trim()));
		timesheetItem.setDriving(etDriving.getText().toString().trim().length() == 0 ? 0 : Integer.parseInt(etDriving.getText().toString().trim()));
		timesheetItem.setComments(etComments.getText().toString().trim());
		
		timesheetItem.setEndingTime(Utils.reverseHoursAndMinutesStringClock(etEndingTime.getText().toString()));
		timesheetItem.setOtherDetails(etOtherDetails.getText().toString().trim());
		
		// Reads the lunch choice from the buttons with the same 0, 1, 2 mapping as the radio group
		// listener.
		int deductLunch = 0;
		if(rb_yes_lunch.isChecked()) { deductLunch = 1; }
		else if(rb_no_lunch.isChecked()) { deductLunch = 2; }
		timesheetItem.setDeductLunch(deductLunch);
		
		// Persists the item; earlier steps only changed it in memory.
		timesheetItem.save();
	}
}
