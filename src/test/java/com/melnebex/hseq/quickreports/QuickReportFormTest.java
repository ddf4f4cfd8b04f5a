/*
 * Exercises the quick report form (QuickReportActivity) for the report types the backend defines:
 * filling its fields, saving and clearing, sending to the server, and the e-mail variant with its
 * PDF attachment. It also covers photos taken from the gallery, the camera and the photo editor.
 * Tests reach the form through inherited helpers such as home, openForm and fillNonConformance,
 * click its buttons, and then wait on the backend's 'quickreports' and 'uploads' lists and on the
 * locally stored reports. Background work is awaited with waitFor or advanced with later, so every
 * backend check comes after such a step. openSaved is the one local helper: it opens the first
 * archived report, so tests that build and save a Report themselves can load it into the form.
 */
package com.melnebex.hseq.quickreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.ia.WebActivity;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.ReportItem;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * A quick report form: its fields, photos, save, clear and send (to the server and by e-mail).
 */
public class QuickReportFormTest extends QuickReportsTestBase {

    @Test
    public void filledNonConformanceIsSentToTheServerWithItsFields() {
        home();
        QuickReportActivity qr = openForm(1);
        fillNonConformance(qr);
        // Neither the backend's stored report nor the local upload value is set when performClick
        // returns. Both are polled before anything is checked.
        qr.findViewById(R.id.buttonSent).performClick();
        waitFor("report stored", () -> backend.list("quickreports").size() == 1);
        waitFor("sent", () -> !reports().isEmpty() && reports().get(0).getUpload() == 1);
        later(3);
        // The form must have finished itself only after later(3), not right after the send.
        assertTrue(qr.isFinishing());
        // Dropdowns are sent as their option ids and text fields as typed. receiver_mail carries
        // the address the chosen receiver resolves to.
        JsonObject fields = backend.list("quickreports").get(0).getAsJsonObject().getAsJsonObject("fields");
        assertEquals("1", fields.get("type_id").getAsString());
        assertEquals("202", fields.get("t2").getAsString());
        assertEquals("231", fields.get("t3").getAsString());
        assertEquals("213", fields.get("t6").getAsString());
        assertEquals("Slipped on oil", fields.get("t13").getAsString());
        assertEquals("Anna Berg", fields.get("t10").getAsString());
        assertEquals("safety@example.org", fields.get("receiver_mail").getAsString());
        assertTrue(reports().get(0).isSent());
    }

    @Test
    public void emptyMandatoryFieldIsRefused() {
        home();
        QuickReportActivity qr = openForm(1);
        fillNonConformance(qr);
        // Clearing only field 5 after a full fill isolates one mandatory field. The send must stop
        // with the empty_message toast, make no 'add' request and leave the form open.
        text(qr, 5).setText("");
        qr.findViewById(R.id.buttonSent).performClick();
        later(1);
        assertEquals(qr.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("add").isEmpty());
        assertTrue(!qr.isFinishing());
    }

    @Test
    public void mailVariantWritesThePdfAndHandsItToTheMailApp() throws Exception {
        // anna's account sends to the server and by e-mail, choosing each time
        member("anna").addProperty("app_send_type", "Send to HSEQ Reports and e-mail");
        home();
        QuickReportActivity qr = openForm(1);
        fillNonConformance(qr);
        qr.findViewById(R.id.buttonSent).performClick();
        // With both channels allowed, the send asks which one to use, and the webmail row picks
        // e-mail. The report is still stored on the backend, as the size check below shows.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_webmail).performClick();
        final Intent[] chooser = new Intent[1];
        // A lambda can only capture effectively final locals, so the one-element array carries the
        // started intent out of it. Polling ends as soon as the form has started anything.
        waitFor("mail app", () -> (chooser[0] = started(qr)) != null);
        assertEquals(1, backend.list("quickreports").size());
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the real SEND_MULTIPLE intent in EXTRA_INTENT, which carries the
        // subject, the recipient and the report text.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Report from HSEQ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("boss@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Slipped on oil"));
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first stream names a file in the app's files directory. It must end in .pdf and its
        // bytes must begin with the %PDF header, read as ISO-8859-1 so each byte maps to one char.
        // The second stream is an .xml file.
        File pdf = new File(CommonUtil.getFilesPath(qr), streams.get(0).getLastPathSegment());
        assertTrue(pdf.getName().endsWith(".pdf"));
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertTrue(streams.get(1).getLastPathSegment().endsWith(".xml"));
        // Answering the chooser with RESULT_OK makes the form set result code 102 and finish.
        shadowOf(qr).receiveResult(chooser[0], Activity.RESULT_OK, null);
        later(3);
        assertEquals(102, shadowOf(qr).getResultCode());
        assertTrue(qr.isFinishing());
    }

    @Test
    public void saveKeepsTheFormAndClearEmptiesIt() {
        home();
        QuickReportActivity qr = openForm(1);
        fillNonConformance(qr);
        // Nothing is awaited here, so saving completes within the click. It keeps the report
        // locally, unsent, with the typed text in its JSON.
        qr.findViewById(R.id.buttonSave).performClick();
        assertEquals(qr.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());
        Report saved = reports().get(0);
        assertTrue(saved.getJson().contains("Slipped on oil"));
        assertTrue(!saved.isSent());
        qr.findViewById(R.id.buttonClear).performClick();
        // Clearing asks for confirmation, and the negative button is the one that clears.
        // Afterwards field 5 is empty and field 2's spinner is back at position 0.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", text(qr, 5).getText().toString());
        assertEquals(0, ((Spinner) field(qr, 2).findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void photosFromGalleryAndCameraAreAttachedDeletedAndUploaded() throws Exception {
        home();
        QuickReportActivity qr = openForm(1);
        fillNonConformance(qr);
        addGalleryPhoto(qr, 0x2e7d32);
        GridView grid = (GridView) qr.findViewById(R.id.gv_images);
        // from the camera, which writes the file it was given
        shadowOf(qr.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The counts below (3, then 2, then 1) show the grid always holds one cell beyond the
        // photos. With one photo, position 1 is that extra cell, and clicking it offers
        // take_picture.
        grid.performItemClick(null, 1, 1);
        menu(qr, qr.getString(R.string.take_picture));
        Intent capture = started(qr);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The image is written to Pic.jpg in the files directory before RESULT_OK is delivered.
        // The count of 3 shows the form picked up that file after the capture result.
        Files.write(new File(CommonUtil.getFilesPath(qr), "Pic.jpg").toPath(), jpeg(0xc62828));
        shadowOf(qr).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(3, grid.getAdapter().getCount());
        // both are deleted again, the last one first
        grid.performItemClick(null, 1, 1);
        menu(qr, qr.getString(R.string.delete));
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        menu(qr, qr.getString(R.string.delete));
        assertEquals(1, grid.getAdapter().getCount());

        qr.findViewById(R.id.buttonSent).performClick();
        waitFor("report sent", () -> !reports().isEmpty() && reports().get(0).getUpload() == 1);
        // With every photo deleted, the report still reaches upload value 1 and nothing lands in
        // the 'uploads' list.
        assertEquals(0, backend.list("uploads").size());
    }

    @Test
    public void refusedPhotoLeavesTheReportUnsentAndSaysSo() throws Exception {
        home();
        // Every upload.php call fails with a 500, so the photo part of the send fails.
        backend.on("upload.php", r -> {
            throw new Backend.Refused(500, "disk full");
        });
        QuickReportActivity qr = openForm(1);
        fillNonConformance(qr);
        addGalleryPhoto(qr, 0x2e7d32);
        qr.findViewById(R.id.buttonSent).performClick();
        waitFor("the refused photo", () -> "Commit failed, please retry!".equals(ShadowToast.getTextOfLatestToast()));
        // Either no report is stored at all, or the stored one never reached upload value 1.
        assertTrue(reports().isEmpty() || reports().get(0).getUpload() != 1);
    }

    @Test
    public void photoIsEditedInThePhotoEditorAndSentEdited() throws Exception {
        home();
        QuickReportActivity qr = openForm(1);
        fillNonConformance(qr);
        addGalleryPhoto(qr, 0x2e7d32);
        GridView grid = (GridView) qr.findViewById(R.id.gv_images);
        // Grid items are file paths, and the editor is started with that path as its 'filepath'
        // extra.
        String photo = (String) grid.getAdapter().getItem(0);
        grid.performItemClick(null, 0, 0);
        menu(qr, qr.getString(R.string.editImage));
        Intent edit = started(qr);
        assertEquals(photo, edit.getStringExtra("filepath"));

        // The editor is built from the very intent the form started, so it works on the same file.
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, edit).setup().get();
        editor.findViewById(R.id.fingerpaint_color).performClick();
        Dialog colours = ShadowDialog.getLatestDialog();
        // The colour dialog's content view holds the swatches in its first child. Choosing index 5
        // stores the colour under PhotoEditorPaintColor and tints the colour button.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) colours.findViewById(android.R.id.content)).getChildAt(0);
        swatches.getChildAt(5).performClick();   // blue
        assertEquals(Color.BLUE, new SharedPreferencesHelper(editor).getInt("PhotoEditorPaintColor"));
        assertEquals(Color.BLUE, ((Button) editor.findViewById(R.id.fingerpaint_color)).getCurrentTextColor());
        editor.findViewById(R.id.fingerpaint_stroke).performClick();
        Dialog stroke = ShadowDialog.getLatestDialog();
        ((SeekBar) stroke.findViewById(R.id.seekBar)).setProgress(100);
        // The seek bar sets the stroke width to 100 before OK closes the dialog.
        stroke.findViewById(R.id.ok).performClick();
        View image = editor.findViewById(R.id.imageView);
        // A down, move and up sequence draws one stroke across the image.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 20, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 30, 0));
        editor.findViewById(R.id.fingerpaint_save).performClick();
        assertTrue(editor.isFinishing());
        // The edited copy sits beside the photo, with _edit before .jpg, so a.jpg becomes
        // a_edit.jpg.
        File edited = new File(photo.replace(".jpg", "_edit.jpg"));
        assertTrue(edited.length() > 0);

        // Even a RESULT_CANCELED reply from the editor removes the _edit file. The report still
        // sends with exactly one upload.
        shadowOf(qr).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertTrue(!edited.exists());
        qr.findViewById(R.id.buttonSent).performClick();
        waitFor("report sent", () -> !reports().isEmpty() && reports().get(0).getUpload() == 1);
        assertEquals(1, backend.list("uploads").size());
    }

    @Test
    public void observationFieldsAreFilledWithPickersLargeTextRadioAndGps() {
        home();
        QuickReportActivity qr = openForm(2);
        // date and time through the pickers
        text(qr, 0).performClick();
        // The field shows the picked value as day.month.year hours:minutes, while t1 below
        // receives it as year-month-day hours:minutes.
        pickDateAndTime();
        assertEquals("05.03.2026 09:05", text(qr, 0).getText().toString());
        // choose selects by list position within the field's spinner, so the ids sent below follow
        // the order of the options in the definition.
        choose(qr, 1, 1);
        choose(qr, 2, 2);
        text(qr, 3).setText("Harbour crane");
        text(qr, 9).setText("Forklift");
        field(qr, 14).findViewById(R.id.rb_no).performClick();
        // the large text is written on its own screen
        text(qr, 16).performClick();
        // The large text field starts LargeTextActivity for a result, titled with the field's
        // label. The test builds that activity from the same intent and hands its result intent
        // back to the form.
        Intent large = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals("Observation", large.getStringExtra("title"));
        LargeTextActivity writer = Robolectric.buildActivity(LargeTextActivity.class, large).setup().get();
        ((EditText) writer.findViewById(R.id.editText)).setText("Loose cable across the walkway");
        writer.findViewById(R.id.buttonOK).performClick();
        shadowOf(qr).receiveResult(large, Activity.RESULT_OK, shadowOf(writer).getResultIntent());
        assertEquals("Loose cable across the walkway", text(qr, 16).getText().toString());
        // its help text
        field(qr, 16).findViewById(R.id.bt_help).performClick();
        // The help button opens WebActivity with the field's help HTML taken from the report
        // definition.
        Intent help = nextStarted(WebActivity.class);
        assertEquals("<p>Describe what you saw, where and when.</p>", help.getStringExtra("html"));
        // without the location permission the spinner closes while the permission is asked for
        field(qr, 18).findViewById(R.id.buttonGPSDetect).performClick();
        // The first press is made without permissions, so its dialog is already closed.
        // Permissions are granted afterwards so that the second press can read a location.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // the position from the location service, shown on the map stand-in
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(59.9139);
        here.setLongitude(10.7522);
        // The shadow LocationManager returns this fix as the network provider's last known
        // location.
        shadowOf((LocationManager) qr.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        field(qr, 18).findViewById(R.id.buttonGPSDetect).performClick();
        EditText address = (EditText) field(qr, 18).findViewById(R.id.editTextGPS);
        waitFor("address", () -> address.getText().length() > 0);
        // The address box shows latitude and longitude with six decimals, separated by a comma.
        // That same text is sent as t12, and the report also keeps the latitude in its own field.
        assertEquals("59.913900, 10.752200", address.getText().toString());
        later(4);
        choose(qr, 19, 1);

        qr.findViewById(R.id.buttonSent).performClick();
        waitFor("report sent", () -> !reports().isEmpty() && reports().get(0).getUpload() == 1);
        JsonObject fields = backend.list("quickreports").get(0).getAsJsonObject().getAsJsonObject("fields");
        assertEquals("2", fields.get("type_id").getAsString());
        assertEquals("2026-03-05 09:05", fields.get("t1").getAsString());
        assertEquals("Harbour crane", fields.get("t15").getAsString());
        assertEquals("Forklift", fields.get("t20").getAsString());
        assertEquals("Anna Berg", fields.get("t10").getAsString());
        assertEquals("242", fields.get("t26").getAsString());
        assertEquals("Loose cable across the walkway", fields.get("t28").getAsString());
        assertEquals("59.913900, 10.752200", fields.get("t12").getAsString());
        assertEquals("59.9139", reports().get(0).getLat());
        // The location adds an image upload whose file name ends in _map.jpg.
        assertTrue(backend.list("uploads").get(0).getAsJsonObject().get("filename").getAsString().endsWith("_map.jpg"));
    }

    /** Opens the stored report from the archive, its first row, on anna's quick reports home. */
    private QuickReportActivity openSaved() {
        // Goes through home, the archive button and the archive's first row instead of starting
        // the form directly. The form therefore opens with whatever intent the archive builds for
        // a stored report.
        home();
        master.findViewById(R.id.archiveButton).performClick();
        ReportsArchiveActivity archive = Robolectric.buildActivity(ReportsArchiveActivity.class,
                nextStarted(ReportsArchiveActivity.class)).setup().get();
        row(archive, 0).performClick();
        QuickReportActivity qr = Robolectric.buildActivity(QuickReportActivity.class,
                nextStarted(QuickReportActivity.class)).setup().get();
        // Runs the work the form queued during setup, so the caller sees it in its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        return qr;
    }

    @Test
    public void choiceInTheT11ListKeepsTheDetectedPosition() {
        // Adds a single-option t11 dropdown to the third report type, the one the stored
        // Improvement report with index 3 uses. Gson's parseString reads leniently, which is why
        // the single-quoted JSON is accepted.
        backend.list("reportTypes").get(2).getAsJsonObject().getAsJsonArray("fields").add(JsonParser.parseString(
                "{'id':'19','column':'t11','type':'dropdown','is_mandatory':'0','label':[{'language':'en_US','value':'Area'}],"
                + "'options':[{'id':'301','text':[{'language':'en_US','value':'Deck'}]}]}"));
        // The stored report holds only a t11 spinner, a t12 GPS item and a latitude/longitude
        // pair, and it is marked in progress.
        Report stored = new Report();
        stored.setType("Improvement");
        stored.setIndexOfReport(3);
        stored.setInProgress();
        stored.setLat("59.9139");
        stored.setLon("10.7522");
        stored.setJson(new Gson().toJson(Arrays.asList(new ReportItem("", ReportItem.FieldTypeEnum.spinner, "t11", false),
                new ReportItem("", ReportItem.FieldTypeEnum.gps, "t12", false))));
        stored.save();
        QuickReportActivity qr = openSaved();
        // Deck sits at position 1, so the spinner has one entry ahead of the definition's single
        // option.
        assertEquals("Deck", ((Spinner) field(qr, 0).findViewById(R.id.spinner)).getItemAtPosition(1));
        // The property is set only around the selection and cleared in finally, so it cannot carry
        // over into later tests.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            select((Spinner) field(qr, 0).findViewById(R.id.spinner), 1);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // Choosing a t11 option must leave the stored latitude as it was.
        assertEquals("59.9139", reports().get(0).getLat());
    }

    @Test
    public void savedReportWithConnectedCheckboxSignAndRatedFieldsIsFilledAndSent() throws Exception {
        // A stored observation whose items are of the kinds its editor also defines.
        Report stored = new Report();
        stored.setType("Observation");
        stored.setIndexOfReport(2);
        stored.setInProgress();
        // The nested textfield t44 holds the text typed when the rated field is answered no.
        ReportItem rated = new ReportItem("", ReportItem.FieldTypeEnum.radiobutton_largetext, "t43", false);
        rated.setRadiobutton_largetext(new ReportItem("", ReportItem.FieldTypeEnum.textfield, "t44", false));
        ReportItem gps = new ReportItem("", ReportItem.FieldTypeEnum.gps, "t12", false);
        gps.setValue("59.913900, 10.752200");
        // The form shows items in this order, so the field indexes used below follow it: 0 and 1
        // are connected spinners, 2 checkboxes, 3 a label, 4 a signature, 5 the rated field and 6
        // the GPS field.
        List<ReportItem> items = Arrays.asList(
                new ReportItem("", ReportItem.FieldTypeEnum.connected_spinner, "t35", true),
                new ReportItem("", ReportItem.FieldTypeEnum.connected_spinner, "t37", false),
                new ReportItem("", ReportItem.FieldTypeEnum.checkbox, "t40", false),
                new ReportItem("", ReportItem.FieldTypeEnum.label, "t42", false),
                new ReportItem("", ReportItem.FieldTypeEnum.sign, "t41", false),
                rated, gps);
        stored.setJson(new Gson().toJson(items));
        stored.save();
        QuickReportActivity qr = openSaved();

        // A connected spinner is filled level by level, so later(0) runs between selecting one
        // level and selecting the next, for spinner2 and, on t37, spinner3.
        choose(qr, 0, 1);
        later(0);
        ((Spinner) field(qr, 0).findViewById(R.id.spinner2)).setSelection(2);
        choose(qr, 1, 1);
        later(0);
        ((Spinner) field(qr, 1).findViewById(R.id.spinner2)).setSelection(1);
        later(0);
        ((Spinner) field(qr, 1).findViewById(R.id.spinner3)).setSelection(2);
        later(0);
        // Once the third level is in use, its title reads Room.
        assertEquals("Room", ((TextView) field(qr, 1).findViewById(R.id.tv_title3)).getText().toString());
        ViewGroup boxes = (ViewGroup) field(qr, 2).findViewById(R.id.ftl_checkbox);
        // Ticking the first and third boxes is sent as their ids, each wrapped in ##, as the t40
        // check shows.
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(2).performClick();
        assertEquals("Report unsafe conditions at once", ((TextView) field(qr, 3).findViewById(R.id.tv_title)).getText().toString());
        // The signature pad's result code and intent are fed back to the form. t41 is then sent
        // URL-encoded as a PNG data URL.
        SignActivity pad = signPad(field(qr, 4).findViewById(R.id.buttonAdd));
        shadowOf(qr).receiveResult(pad.getIntent(), shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        field(qr, 5).findViewById(R.id.rb_no).performClick();
        ((EditText) field(qr, 5).findViewById(R.id.EditText)).setText("Pallets in the aisle");

        qr.findViewById(R.id.buttonSent).performClick();
        waitFor("report sent", () -> !reports().isEmpty() && reports().get(0).getUpload() == 1);
        JsonObject fields = backend.list("quickreports").get(0).getAsJsonObject().getAsJsonObject("fields");
        // Each connected spinner spreads over the following columns, one per level: t36 for t35's
        // second level, and t38 and t39 for t37's second and third.
        assertEquals("271", fields.get("t35").getAsString());
        assertEquals("2712", fields.get("t36").getAsString());
        assertEquals("281", fields.get("t37").getAsString());
        assertEquals("2811", fields.get("t38").getAsString());
        assertEquals("28112", fields.get("t39").getAsString());
        assertEquals("##291##293##", fields.get("t40").getAsString());
        assertTrue(URLDecoder.decode(fields.get("t41").getAsString(), "UTF-8").startsWith("data:image/png;base64,"));
        assertEquals("296", fields.get("t43").getAsString());
        assertEquals("Pallets in the aisle", fields.get("t44").getAsString());
        assertEquals("59.913900, 10.752200", fields.get("t12").getAsString());
    }

    @Test
    public void quickReportFromAnInspectionCheckpointIsSentWithItsLinks() throws Exception {
        home();
        File photo = new File(CommonUtil.getFilesPath(master), "checkpoint_301.jpg");
        // The photo is written to the files directory so the 'images' extra can point at a real
        // file.
        Files.write(photo.toPath(), jpeg(0xc62828));
        // the extras the inspection's checkpoint screen starts the form with
        Intent intent = new Intent(master, QuickReportActivity.class).putExtra("index", 1)
                .putExtra("date", "05.03.2026 09:05").putExtra("describe", "Scaffold inspection\nRail loose")
                .putExtra("images", photo.getPath() + "###$$$").putExtra("receiver", "5")
                .putExtra("locationId", "202").putExtra("ia_id", "88")
                .putExtra("checklistEditorId", "21").putExtra("checkpointEditorId", "301");
        // The 'images' extra is the photo path plus a suffix, and the grid's first item comes back
        // as the bare path. locationId and receiver preselect the location and receiver spinners,
        // checked here by their names.
        QuickReportActivity qr = Robolectric.buildActivity(QuickReportActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05.03.2026 09:05", text(qr, 0).getText().toString());
        assertEquals("South yard", ((Spinner) field(qr, 1).findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("Safety office", ((Spinner) field(qr, 8).findViewById(R.id.spinner)).getSelectedItem());
        assertEquals(photo.getPath(), ((GridView) qr.findViewById(R.id.gv_images)).getAdapter().getItem(0));
        choose(qr, 2, 3);
        choose(qr, 4, 1);
        text(qr, 5).setText("Rail loose at the top deck");

        qr.findViewById(R.id.buttonSent).performClick();
        waitFor("report sent", () -> !reports().isEmpty() && reports().get(0).getUpload() == 1);
        JsonObject fields = backend.list("quickreports").get(0).getAsJsonObject().getAsJsonObject("fields");
        // ia_id and the two editor ids come back as module 'ia', module_report_id, t103 and t104.
        // The receiver extra comes back as setting_id.
        assertEquals("ia", fields.get("module").getAsString());
        assertEquals("88", fields.get("module_report_id").getAsString());
        assertEquals("21", fields.get("t103").getAsString());
        assertEquals("301", fields.get("t104").getAsString());
        assertEquals("2026-03-05 09:05", fields.get("t1").getAsString());
        assertEquals("202", fields.get("t2").getAsString());
        assertEquals("5", fields.get("setting_id").getAsString());
        assertTrue(backend.list("uploads").get(0).getAsJsonObject().get("filename").getAsString().endsWith("checkpoint_301.jpg"));
    }

    @Test
    public void sensitiveReportOffersOnlyItsReceiversAndIsMailedAnonymously() {
        // The first user's memberAttributes allow anonymous reports, and the account may send by
        // e-mail as well as to the server.
        backend.list("users").get(0).getAsJsonObject().getAsJsonObject("memberAttributes").addProperty("report_as_anonymous", "1");
        member("anna").addProperty("app_send_type", "Send to HSEQ Reports and e-mail");
        home();
        QuickReportActivity qr = openForm(5);
        // Field 10 lists the receivers. A yes on field 8 narrows it from 3 entries to 2 and
        // changes the entry at position 1.
        Spinner receivers = (Spinner) field(qr, 10).findViewById(R.id.spinner);
        assertEquals(3, receivers.getCount());
        assertEquals("Environment officer", receivers.getItemAtPosition(1));
        field(qr, 8).findViewById(R.id.rb_yes).performClick();
        assertEquals(2, receivers.getCount());
        assertEquals("Personnel office", receivers.getItemAtPosition(1));
        // After field 9's yes, the mail text must show the reporter as anonym without the user's
        // name, and the server must get gdpr_sensitive and as_anonym set to 1.
        field(qr, 9).findViewById(R.id.rb_yes).performClick();
        choose(qr, 1, 1);
        choose(qr, 2, 1);
        text(qr, 6).setText("Oil on the quay");
        receivers.setSelection(1);

        qr.findViewById(R.id.buttonSent).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_webmail).performClick();
        String text = nextMail().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(qr.getString(R.string.ReportBy) + " : " + qr.getString(R.string.anonym)));
        assertTrue(!text.contains("Anna Berg"));
        JsonObject fields = backend.list("quickreports").get(0).getAsJsonObject().getAsJsonObject("fields");
        assertEquals("5", fields.get("type_id").getAsString());
        assertEquals("1", fields.get("gdpr_sensitive").getAsString());
        assertEquals("1", fields.get("as_anonym").getAsString());
        assertEquals("personnel@example.org", fields.get("receiver_mail").getAsString());
    }
}
