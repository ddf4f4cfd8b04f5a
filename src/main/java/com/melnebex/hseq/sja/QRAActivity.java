/*
 * Reuses SJAActivity as it is and changes only what differs once the parent has set up the screen:
 * the stored type and two labels.
 */
package com.melnebex.hseq.sja;

import android.os.Bundle;
import android.widget.TextView;

import no.melnebex.hseq.steconfer.R;

/**
 * The QRA variant of the SJA screen: the same form and subtasks, stored as a QRA (SJA.setQRA()),
 * so it is sent with do=add_qra and its main task field goes to the server as the comments.
 */
public class QRAActivity extends SJAActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super runs first, so sja and the views exist before this method changes them.
		super.onCreate(savedInstanceState);
		// A new report becomes a QRA here; a stored one already is.
		sja.setQRA();
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.QRATitle);
		((TextView) findViewById(R.id.tvMainTask)).setText(R.string.Comments);
	}
}
