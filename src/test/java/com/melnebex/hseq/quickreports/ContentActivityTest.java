/*
 * Drives ContentActivity, a fixed quick report form chosen by the index extra and optionally
 * prefilled from intent extras or a stored Report. A @Before step puts the user's name, the
 * recipient address and the department into shared preferences, and the form reads them when it
 * starts. Sending builds a mail chooser with a PDF and an XML attachment and stores the Report as
 * sent. Saving stores it unsent together with up to three photos, which come from the gallery or
 * the camera through the crop screen and can be edited in PhotoEditor. Activity results are fed
 * back to the form by hand.
 */
package com.melnebex.hseq.quickreports;

import static com.melnebex.hseq.quickreports.QuickReportsTestBase.later;
import static com.melnebex.hseq.quickreports.QuickReportsTestBase.pickDateAndTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.roscopeco.ormdroid.Entity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/** The legacy fixed quick report form, started by its intent. */
public class ContentActivityTest extends BackendTest {

    @Before
    public void userSettings() {
        // These values appear in the form: the department field reads Maintenance, and the mail
        // goes to the address in the fourth setting.
        SharedPreferencesHelper sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        sph.putValue(SharedPreferencesHelper.SETTING1, "Anna");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Berg");
        sph.putValue(SharedPreferencesHelper.SETTING4, "boss@example.org");
        sph.putValue(SharedPreferencesHelper.SETTING9, "Maintenance");
        sph.commit();
    }

    private static ContentActivity open(Intent intent) {
        ContentActivity form = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // setup runs create, start and resume. The extra idle runs work posted meanwhile, so
        // intent extras and stored values are in their fields before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /**
     * The index picks the fixed form. Index 1 shows form1name, index 2 refuses an empty DoIt text,
     * and index 3 is the improvement proposal with its DoIt block hidden.
     */
    private static Intent form(int index) {
        return new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("index", index);
    }

    private static EditText edit(Activity form, int id) {
        return (EditText) form.findViewById(id);
    }

    /**
     * Fills what form 1 needs to pass its required-field check: two spinner choices plus the
     * description and action texts.
     */
    private static void fill(ContentActivity form) {
        ((Spinner) form.findViewById(R.id.spinner1)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinner2)).setSelection(1);
        edit(form, R.id.editTextDesc).setText("Slipped on oil");
        edit(form, R.id.editTextDoIt).setText("Cleaned the floor");
    }

    @Test
    public void formFromItsIntentIsSentAsPdfAndXmlMail() throws Exception {
        // The date, describe and actions extras go straight into their fields, while the
        // department comes from the settings.
        ContentActivity form = open(form(1).putExtra("date", "05.03.2026 09:05")
                .putExtra("describe", "Slipped on oil").putExtra("actions", "Cleaned the floor"));
        assertEquals(form.getString(R.string.form1name), ((TextView) form.findViewById(R.id.formName)).getText().toString());
        assertEquals("05.03.2026 09:05", edit(form, R.id.editTextDate).getText().toString());
        assertEquals("Slipped on oil", edit(form, R.id.editTextDesc).getText().toString());
        assertEquals("Cleaned the floor", edit(form, R.id.editTextDoIt).getText().toString());
        assertEquals("Maintenance", edit(form, R.id.editTextDepartment).getText().toString());
        ((Spinner) form.findViewById(R.id.spinner1)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinner2)).setSelection(1);
        assertEquals("Quality deviation", ((Spinner) form.findViewById(R.id.spinner2)).getSelectedItem());
        edit(form, R.id.editTextProjectName).setText("Dock 4");

        // The click alone starts a chooser wrapping a SEND_MULTIPLE mail; no confirmation is asked
        // for.
        form.findViewById(R.id.buttonSent).performClick();
        Intent chooser = started(form);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("boss@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Dock 4"));
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first stream is the PDF and the second the XML. Both are file URIs, so getPath names
        // the file on disk.
        File pdf = new File(streams.get(0).getPath());
        File xml = new File(streams.get(1).getPath());
        assertTrue(pdf.getName().endsWith(".pdf") && pdf.length() > 0);
        assertTrue(xml.getName().endsWith(".xml") && new String(Files.readAllBytes(xml.toPath())).contains(
                "<ProjectNameOrReference>Dock 4</ProjectNameOrReference>"));
        // Reports are read newest first, so item 0 is the one just sent, and it is already marked
        // sent before the mail app answers.
        Report sent = Entity.query(Report.class).execute200OrderByIdDesc().get(0);
        assertTrue(sent.isSent());
        assertEquals("Dock 4", sent.getProjectName());
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, null);
        later(3);
        // After the mail app returns RESULT_OK and later(3) runs, the form finishes with result
        // code 102.
        assertEquals(102, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    @Test
    public void emptyRequiredFieldIsRefused() {
        ContentActivity form = open(form(2));
        fill(form);
        // A single space is treated as an empty field.
        edit(form, R.id.editTextDoIt).setText(" ");
        form.findViewById(R.id.buttonSent).performClick();
        assertEquals(form.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        // When the check fails, nothing is started and no Report row is written.
        assertEquals(null, started(form));
        assertTrue(Entity.query(Report.class).execute200OrderByIdDesc().isEmpty());
    }

    @Test
    public void dateAndTimeArePickedAndTextsWrittenOnTheirOwnScreen() {
        ContentActivity form = open(form(3));
        assertEquals("Improvement proposal", ((TextView) form.findViewById(R.id.formName)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.linearLayoutDoIt).getVisibility());
        edit(form, R.id.editTextDate).performClick();
        pickDateAndTime();
        // The pickers fill the date field as day.month.year hour:minute.
        assertEquals("05.03.2026 09:05", edit(form, R.id.editTextDate).getText().toString());
        edit(form, R.id.editTextDesc).performClick();
        // The description is not typed in place. A click starts LargeTextActivity for a result,
        // with a title that fits this form.
        Intent large = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(form.getString(R.string.describe_the_proposal), large.getStringExtra("title"));
        LargeTextActivity writer = Robolectric.buildActivity(LargeTextActivity.class, large).setup().get();
        ((EditText) writer.findViewById(R.id.editText)).setText("A second exit door");
        writer.findViewById(R.id.buttonOK).performClick();
        // The writer's result intent is handed back by hand, and that is how its text reaches the
        // description field.
        shadowOf(form).receiveResult(large, Activity.RESULT_OK, shadowOf(writer).getResultIntent());
        assertEquals("A second exit door", edit(form, R.id.editTextDesc).getText().toString());
    }

    /** The crop screen's answer: it writes the cropped picture where the form asked for it. */
    private static void cropped(ContentActivity form, int rgb) throws Exception {
        Intent crop = started(form);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop intent names its output file in EXTRA_OUTPUT. The picture is written there
        // before replying, because the returned intent carries no data.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), jpeg(rgb));
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    private static void addFromGallery(ContentActivity form, int button, int rgb) throws Exception {
        form.findViewById(button).performClick();
        // In the photo source dialog, the negative button picks the gallery; the next test uses
        // the positive button for the camera.
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent pick = started(form);
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // The gallery answers with the content URI of a picked image, and the form then asks for a
        // crop.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        cropped(form, rgb);
    }

    @Test
    public void threePhotosAreAddedOneIsEditedAndTheyAreSavedWithTheReport() throws Exception {
        ContentActivity form = open(form(1));
        fill(form);
        addFromGallery(form, R.id.ImageButton1, 0x2e7d32);
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageView1).getVisibility());
        // the second from the camera
        shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With the camera feature present, the dialog's positive button starts an image capture.
        form.findViewById(R.id.ImageButton2).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent capture = started(form);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture result is empty, and cropping follows just as it does for gallery photos.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, new Intent());
        cropped(form, 0xc62828);
        addFromGallery(form, R.id.ImageButton3, 0x1565c0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageView3).getVisibility());
        // Once the third slot is filled, its add button is gone, so no further photo can be added.
        assertEquals(View.GONE, form.findViewById(R.id.ImageButton3).getVisibility());
        // the last one is edited in the photo editor
        form.findViewById(R.id.imageView3).performClick();
        // Clicking a shown photo opens a dialog whose neutral button starts the photo editor, with
        // the photo's path in filepath.
        press(AlertDialog.BUTTON_NEUTRAL);
        Intent edit = started(form);
        String photo = edit.getStringExtra("filepath");
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, edit).setup().get();
        editor.findViewById(R.id.fingerpaint_save).performClick();
        assertTrue(new File(photo.replace(".jpg", "_edit.jpg")).exists());
        shadowOf(form).receiveResult(edit, Activity.RESULT_CANCELED, null);
        // The RESULT_CANCELED reply removes the _edit file the editor had just saved.
        assertTrue(!new File(photo.replace(".jpg", "_edit.jpg")).exists());

        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(form.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());
        Report saved = Entity.query(Report.class).execute200OrderByIdDesc().get(0);
        assertEquals("Slipped on oil", saved.getDesc());
        // Location 2 matches the position that fill sets on the first spinner.
        assertEquals(2, saved.getLocation());
        for (String name : new String[] {saved.getImagePath1(), saved.getImagePath2(), saved.getImagePath3()}) {
            // The Report stores each photo as a name without an extension; the file is that name
            // plus .jpg in the app's files path.
            assertTrue(name, new File(CommonUtil.getFilesPath(form), name + ".jpg").length() > 0);
        }
        // Passing the saved Report as the report extra reopens the form with its texts and photos.
        ContentActivity reopened = open(new Intent(form, ContentActivity.class).putExtra("report", saved));
        assertEquals("Cleaned the floor", edit(reopened, R.id.editTextDoIt).getText().toString());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.imageView3).getVisibility());
    }
}
