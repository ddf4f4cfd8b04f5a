/*
 * onCreate fills the Risk from the extras, shows it in the form and wires the buttons. Each of the
 * two risk buttons starts SJARiskSelectorActivity with its own request code, and onActivityResult
 * writes the chosen value back to the matching field. The radio group and the risk values update
 * the Risk as soon as they change; the text fields are copied only in saveRisk. saveRisk is called
 * from both the on-screen back button and the device back key, so changes are saved however the
 * user leaves.
 */
package com.melnebex.hseq.sja;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnebex.hseq.models.Risk;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;

/**
 * Creates or edits one subtask (Risk) of an SJA or QRA. A new subtask comes with the extras pid,
 * sort, date and mainTask, an existing one with risk and pid. Both risk values are chosen with
 * SJARiskSelectorActivity. Leaving the screen saves the subtask and returns RESULT_OK, except for a
 * new subtask left empty.
 */
public class SJASubTaskActivity extends BaseHSEQActivity {

	/**
	 * Request codes that tell onActivityResult which of the two buttons the chosen value belongs
	 * to.
	 */
	private final static int RISK_VALUE = 1;
	private final static int NEW_RISK_VALUE = 2;

	private Risk risk;

	private EditText editTextSubtask;
	private EditText editTextDesc;
	private EditText editTextWhichActions;
	private EditText editTextResponsible;
	private RadioGroup radioGroup;
	private Button riskValueButton;
	private Button newRiskValueButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sja_subtask_activity);
		setTopColor();

		Bundle extras = getIntent().getExtras();
		if(extras.get("risk") != null) {
			risk = (Risk) extras.get("risk");
			// A stored subtask arrives as a serialized Risk; setTransient(false) marks it as
			// already in the database, so save writes to its existing row instead of adding a
			// copy.
			risk.setTransient(false);
		} else {
			risk = new Risk();
			// getInt gives 0 when the extra is absent.
			risk.setPid(extras.getInt("pid"));
			risk.setSort(extras.getInt("sort"));
		}

		TextView mainTaskTV = (TextView) findViewById(R.id.tvMainTask);
		// Only the extras of a new subtask carry mainTask; without it the header line is hidden.
		if(extras.get("mainTask") != null) {
			mainTaskTV.setText(getString(R.string.MainTask) + " : " + extras.getString("mainTask")
					+ "\n" + getString(R.string.Date) + " : " + extras.getString("date"));
		} else {
			mainTaskTV.setVisibility(View.GONE);
		}

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// saveRisk runs before finish so the result code is set while the activity is
				// still open.
				saveRisk();
				finish();
			}
		});

		editTextSubtask = (EditText) findViewById(R.id.editTextSubtask);
		editTextSubtask.setText(risk.getSubtask());
		editTextDesc = (EditText) findViewById(R.id.editTextDesc);
		editTextDesc.setText(risk.getDesc());
		editTextWhichActions = (EditText) findViewById(R.id.editTextWhichActions);
		editTextWhichActions.setText(risk.getWhichActions());
		editTextResponsible = (EditText) findViewById(R.id.editTextResponsible);
		editTextResponsible.setText(risk.getAttr1());

		radioGroup = (RadioGroup) findViewById(R.id.RadioGroupActionPerformed);
		// A value of 0 (not set) leaves both buttons unchecked.
		if(risk.getActionPerformed() == 1) {
			radioGroup.check(R.id.YesRadioButton);
		} else if(risk.getActionPerformed() == 2) {
			radioGroup.check(R.id.NoRadioButton);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Yes is stored as 1 and No as 2, as Risk expects.
				risk.setActionPerformed(checkedId == R.id.YesRadioButton ? 1 : 2);
			}
		});

		riskValueButton = (Button) findViewById(R.id.buttonRiskValue);
		showRiskValue(riskValueButton, risk.getRiskValue());
		riskValueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The selector returns its choice as the riskValue extra, and the request code
				// decides which field the value goes into.
				startActivityForResult(new Intent(SJASubTaskActivity.this, SJARiskSelectorActivity.class), RISK_VALUE);
			}
		});

		newRiskValueButton = (Button) findViewById(R.id.buttonNewRiskValue);
		showRiskValue(newRiskValueButton, risk.getNewRiskValue());
		newRiskValueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(SJASubTaskActivity.this, SJARiskSelectorActivity.class), NEW_RISK_VALUE);
			}
		});
	}

	/**
	 * Shows a risk value on its button: 1 green OK, 2 yellow Think, 3 red Stop, 0 not chosen.
	 */
	private void showRiskValue(Button button, int value) {
		// The last branch sets only the text and leaves the background unchanged, so for 0 the
		// button keeps the look from its layout.
		if(value == 1) {
			button.setText(R.string.OK);
			button.setBackgroundResource(R.drawable.green_selected);
		} else if(value == 2) {
			button.setText(R.string.qr_risk_think);
			button.setBackgroundResource(R.drawable.yellow_selected);
		} else if(value == 3) {
			button.setText(R.string.qr_risk_stop);
			button.setBackgroundResource(R.drawable.red_selected);
		} else {
			button.setText(R.string.qr_risk_choose);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == RISK_VALUE) {
			// A missing extra gives 0, which is shown as not chosen.
			risk.setRiskValue(data.getIntExtra("riskValue", 0));
			showRiskValue(riskValueButton, risk.getRiskValue());
		} else if(resultCode == RESULT_OK && requestCode == NEW_RISK_VALUE) {
			risk.setNewRiskValue(data.getIntExtra("riskValue", 0));
			showRiskValue(newRiskValueButton, risk.getNewRiskValue());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits the save to the first back event of a press; the super call
		// then closes the screen as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveRisk();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void saveRisk() {
		// getText().toString() gives "" for an empty field, so the empty check below works on
		// plain lengths.
		risk.setSubtask(editTextSubtask.getText().toString());
		risk.setDesc(editTextDesc.getText().toString());
		risk.setWhichActions(editTextWhichActions.getText().toString());
		risk.setAttr1(editTextResponsible.getText().toString());
		// A new subtask with no title, description or risk value is not stored.
		if(risk.getId() == 0 && risk.getSubtask().length() == 0 && risk.getDesc().length() == 0 && risk.getRiskValue() == 0) {
			// A stored subtask (id not 0) is saved even when it has been cleared, so emptying one
			// keeps its row.
			return;
		}
		risk.save();
		// RESULT_OK is set only after save, so a caller sees it only when this screen stored
		// something.
		setResult(RESULT_OK);
	}
}
