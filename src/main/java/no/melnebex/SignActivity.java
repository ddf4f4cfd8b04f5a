/*
 * Signature capture screen. A FingerView is sized to a 3:1 strip under the top bar, and confirm
 * saves the drawing as an image named by the signatureName extra in the app files path, reporting
 * RESULT_OK only when something was drawn.
 */
package no.melnebex;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.CommonUtil;

public class SignActivity extends BaseHSEQActivity {

	private FingerView fv;
	private ImageButton removeButton;
	private Button confirmButton;
	private String signatureName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_activity);
		setTopColor();
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// File name for the saved signature; the launching intent must carry it in its extras.
		signatureName = (String) getIntent().getExtras().get("signatureName");

		confirmButton = findViewById(R.id.buttonConfirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// When nothing was drawn, the result is RESULT_CANCELED and no file is written, so
				// the caller can tell an empty signature apart.
				if (fv.hasCustomerDraw()) {
					try {
						createSignatureFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_CANCELED, intent);
				}
				finish();
			}
		});

		removeButton = (ImageButton) findViewById(R.id.buttonX);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fv.clear();
			}
		});

		// fv is assigned after the listeners are set but before either can fire, because clicks
		// arrive only after onCreate returns.
		fv = (FingerView) findViewById(R.id.signature);
		setSignsSize();
	}

	/**
	 * Creates the folder if needed and deletes any earlier file of the same name, so createNewFile
	 * returns true and the new bitmap is written. If creation still fails, no bitmap is saved.
	 */
	private File createSignatureFile() throws IOException {
		File imagePath = new File(CommonUtil.getFilesPath(this));
		if (!imagePath.exists()) {
			imagePath.mkdirs();
		}

		File file = new File(imagePath.getPath(), signatureName);
		if (file.exists()) {
			file.delete();
		}

		if (file.createNewFile()) {
			fv.saveBitmap(file);
		}
		return file;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setSignsSize();
	}

	private void setSignsSize() {
		// Width is the screen width less 8 pixels on each side, and height is a third of that. For
		// example, a 1080-pixel screen gives 1064 × 354, since 1064 / 3 rounds down. This runs
		// again on each configuration change, so rotating the device resizes the pad.
		int maxPixels = getResources().getDisplayMetrics().widthPixels - 8 * 2;
		int width = maxPixels;
		int height = width / 3;
		RelativeLayout.LayoutParams signParam = new RelativeLayout.LayoutParams(width, height);
		signParam.addRule(RelativeLayout.BELOW, R.id.Top);
		signParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

		fv.setLayoutParams(signParam);
	}

}
