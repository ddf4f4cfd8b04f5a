/*
 * Full-screen text editor started by setupLargeTextField. It shows the given title and text, opens
 * the keyboard with the cursor at the end, and on OK returns the edited text as the result extra
 * value.
 */
package no.melnebex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.HSEQUtils;

public class LargeTextActivity extends BaseHSEQActivity {

	private TextView textView;
	private EditText editText;
	private Button okButton;
	private String title;
	private String defaultValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.largetext_activity);
		setTopColor();

		// Back button
		View backButton = findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes without setResult, so the caller receives RESULT_CANCELED and
				// keeps its old text.
				finish();
			}
		});

		// The launching intent must carry extras; both values are read as Strings from the keys
		// title and value.
		title = (String) getIntent().getExtras().get("title");
		defaultValue = (String) getIntent().getExtras().get("value");

		okButton = findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("value", editText.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		textView = findViewById(R.id.tv_title);
		textView.setText(title);

		editText = findViewById(R.id.editText);
		editText.setText(defaultValue);
		HSEQUtils.showSoftInputFromWindow(this, editText);
		// Puts the cursor after the existing text so that typing appends to it.
		Selection.setSelection(editText.getText(), editText.getText().length());

		editText.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same scroll handling as setupLargeTextField: the parent may not intercept
				// touches on the field until the finger lifts, and returning false lets the
				// EditText handle the touch itself.
				if (v.getId() == R.id.editText) {
					Selection.setSelection(editText.getText(), editText.getText().length());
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

	}
	
}
