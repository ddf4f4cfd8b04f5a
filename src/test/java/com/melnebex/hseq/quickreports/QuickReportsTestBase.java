package com.melnebex.hseq.quickreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.roscopeco.ormdroid.Entity;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import javax.imageio.ImageIO;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Helpers of the quick report tests: anna on the quick reports home, its forms and their fields.
 */
public abstract class QuickReportsTestBase extends BackendTest {

    protected MasterActivity master;

    /** Logs anna in with her name set as the settings screen keeps it, on the quick reports home. */
    MasterActivity home() {
        master = openMaster("anna", "hseq2026");
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        sph.putValue(SharedPreferencesHelper.SETTING1, "Anna");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Berg");
        sph.putValue(SharedPreferencesHelper.SETTING4, "boss@example.org;anna.berg@example.org");
        sph.commit();
        return master;
    }

    /** Taps report button n on the home screen and opens the form it starts. */
    QuickReportActivity openForm(int n) {
        int[] buttons = {R.id.form1, R.id.form2, R.id.form3, R.id.form4, R.id.form5};
        master.findViewById(buttons[n - 1]).performClick();
        QuickReportActivity qr = Robolectric.buildActivity(QuickReportActivity.class,
                nextStarted(QuickReportActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return qr;
    }

    static View field(Activity qr, int i) {
        return ((LinearLayout) qr.findViewById(R.id.ll_content)).getChildAt(i);
    }

    static void choose(Activity qr, int i, int position) {
        ((Spinner) field(qr, i).findViewById(R.id.spinner)).setSelection(position);
    }

    static EditText text(Activity qr, int i) {
        return (EditText) field(qr, i).findViewById(R.id.EditText);
    }

    /** Fills the mandatory fields of the incident form (report 1). */
    static void fillIncident(QuickReportActivity qr) {
        choose(qr, 1, 2);   // location: South yard
        choose(qr, 2, 1);   // type: Personal injury
        choose(qr, 4, 3);   // severity: High
        text(qr, 5).setText("Slipped on oil");
        choose(qr, 8, 1);   // receiver: Safety office
    }

    static List<Report> reports() {
        return Entity.query(Report.class).execute200OrderByIdDesc();
    }

    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The next activity the screen started, leaving out the permission requests. */
    static Intent started(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** Taps the row with this text in the open item menu (DialogPlus list) of the screen. */
    static void menu(Activity activity, String item) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = findList(activity.getWindow().getDecorView(), item);
        assertTrue("menu item " + item, list != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView findList(View view, String item) {
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    return list;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), item);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A small JPEG picture, as a camera or the gallery gives one. */
    static byte[] jpeg(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Adds a gallery photo to the form's grid, as the user picks one. */
    static void addGalleryPhoto(QuickReportActivity qr, int rgb) throws Exception {
        GridView grid = (GridView) qr.findViewById(R.id.gv_images);
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        menu(qr, qr.getString(R.string.select_picture));
        Intent pick = started(qr);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/" + rgb);
        byte[] photo = jpeg(rgb);
        shadowOf(qr.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        shadowOf(qr).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The master screen opened again, as when the app is started anew: its default module shows. */
    MasterActivity reopenMaster() {
        master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return master;
    }

    /** The archive's row at the position, as the user taps it (inside the list's drag frame). */
    static View row(ReportsArchiveActivity archive, int position) {
        ListView list = (ListView) archive.findViewById(android.R.id.list);
        return ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0);
    }
}
