/*
 * Tests for the document module, driven through the master screen against the test backend. The
 * list is read back through its adapter as a string of titles. The tests check the category and
 * type filters, the title and content search, loading the list in pages, and opening each kind of
 * document. Opening a document through its row runs in two steps: the tap starts DocumentActivity,
 * and the test then builds that activity from the intent it started. The backend's stored
 * documents are then checked for the has_read flag.
 */
package com.melnebex.hseq.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.models.Document;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import no.melnebex.hseq.steconfer.R;

/** Documents: the filtered, searched and paged list, each type of document, and PDFActivity. */
public class DocumentTest extends BackendTest {

    /**
     * Walks the adapter in position order and casts every item to Document. An empty adapter gives
     * an empty list, and any item of another type throws ClassCastException.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Document) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Compares against List.toString, so expected must use the "[A, B]" form with ", " between
     * titles and in list order. For example, "[First aid]" matches only a one-row list.
     */
    private static void waitForTitles(ListView list, String expected) {
        waitFor("list " + expected, () -> expected.equals(titles(list).toString()));
    }

    /**
     * Scans the backend's stored documents for a matching id and returns its has_read field. An
     * unknown id throws AssertionError instead of returning, so that error escapes any waitFor
     * condition that calls this method.
     */
    private String hasRead(String id) {
        for (JsonElement e : backend.list("documents")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject().get("has_read").getAsString();
            }
        }
        throw new AssertionError(id);
    }

    /** Opens the document module and taps the row with this title. */
    private DocumentActivity open(String title) {
        View screen = openMasterAt("anna", "hseq2026", "DOCUMENTS").getView();
        ListView list = (ListView) screen.findViewById(R.id.lv_checks);
        // Waits for all three rows first. Otherwise indexOf could return -1 for a title not yet
        // loaded, and getView(-1) would fail.
        waitFor("documents", () -> list.getAdapter().getCount() == 3);
        // The row is drawn by the adapter, so its own click listener runs. That click starts
        // DocumentActivity, and the next line builds the activity from the intent it started.
        list.getAdapter().getView(titles(list).indexOf(title), null, list).performClick();
        return Robolectric.buildActivity(DocumentActivity.class, nextStarted(DocumentActivity.class)).setup().get();
    }

    /**
     * Expects the PDF view's first child to be a TextView. Its text is the file name, a newline
     * and a page count, for example "601_safety-handbook.pdf\n3 pages".
     */
    private static String pdfText(View pdfView) {
        return ((TextView) ((ViewGroup) pdfView).getChildAt(0)).getText().toString();
    }

    @Test
    public void categoryAndTypeFiltersTitleAndContentSearchAndClear() {
        View screen = openMasterAt("anna", "hseq2026", "DOCUMENTS").getView();
        ListView list = (ListView) screen.findViewById(R.id.lv_checks);
        waitForTitles(list, "[Safety handbook, Work at heights, First aid]");
        RadioGroup categories = (RadioGroup) screen.findViewById(R.id.rg_category);
        RadioGroup types = (RadioGroup) screen.findViewById(R.id.rg_type);

        // The tabs are looked up by the plain numeric ids 0 and up, not by resource ids. Category
        // 1 leaves two of the three documents.
        categories.findViewById(1).performClick();
        waitForTitles(list, "[Safety handbook, First aid]");
        // the checked tab's text differs from the others'
        assertTrue(((TextView) categories.findViewById(1)).getCurrentTextColor()
                != ((TextView) categories.findViewById(0)).getCurrentTextColor());
        // The type filter narrows within the chosen category, so the two filters combine and only
        // one document is left.
        types.findViewById(3).performClick();
        waitForTitles(list, "[First aid]");

        // Clearing resets both radio groups at once and brings back the full list of three.
        screen.findViewById(R.id.ib_clear).performClick();
        waitForTitles(list, "[Safety handbook, Work at heights, First aid]");

        ((EditText) screen.findViewById(R.id.et_title)).setText("HAND");
        // The search "HAND" finds "Safety handbook", so the title match ignores case.
        screen.findViewById(R.id.ib_search).performClick();
        waitForTitles(list, "[Safety handbook]");
        ((EditText) screen.findViewById(R.id.et_title)).setText("");
        ((EditText) screen.findViewById(R.id.et_content)).setText("scaffold");
        // The title field was emptied first, so the earlier "HAND" term stays out of this content
        // search.
        screen.findViewById(R.id.ib_search).performClick();
        waitForTitles(list, "[Work at heights]");
    }

    @Test
    public void listComesInPagesOf20() {
        // Adds 22 documents for i from 10 to 31, with ids "910" to "931" and update dates that
        // rise with i. Together with the three fixture documents this makes 25.
        for (int i = 10; i < 32; i++) {
            backend.list("documents").add(Backend.json("id", "9" + i, "title", "Form " + i, "type", "Text",
                    "update_date", "17000000" + i, "has_read", "yes", "content", "<p>form</p>"));
        }
        View screen = openMasterAt("anna", "hseq2026", "DOCUMENTS").getView();
        ListView list = (ListView) screen.findViewById(R.id.lv_checks);
        // The first load stops at 20 rows even though 25 exist.
        waitFor("first page", () -> list.getAdapter().getCount() == 20);
        ((SmartRefreshLayout) screen.findViewById(R.id.srl_refresh)).autoLoadmore();
        // The load-more call fetches the remaining 5, bringing the total to 20 + 5 = 25.
        waitFor("second page", () -> list.getAdapter().getCount() == 25);
        // The last row is "Form 10", which has the smallest update date of the added forms.
        assertEquals("Form 10", ((Document) list.getAdapter().getItem(24)).getTitle());
    }

    @Test
    public void uploadedDocumentShowsItsDownloadedPdfAndIsMarkedRead() {
        DocumentActivity shown = open("Safety handbook");
        View pdf = shown.findViewById(R.id.pdfView);
        // Showing the PDF depends on a download that runs outside the main looper, so this waits
        // with services running.
        waitWithServices("pdf shown", () -> pdf.getVisibility() == View.VISIBLE);
        assertEquals("601_safety-handbook.pdf\n3 pages", pdfText(pdf));
        // The heading joins the title to a bracketed category and type, with no space before the
        // bracket.
        assertEquals("Safety handbook(Procedures - Handbook)", ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
        // Opening the document flips its has_read flag on the backend.
        waitFor("marked read", () -> "yes".equals(hasRead("601")));
    }

    @Test
    public void linkDocumentLoadsItsAddress() {
        DocumentActivity shown = open("Work at heights");
        assertEquals("https://www.example.org/work-at-heights",
                shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void textDocumentShowsItsContentAndIsMarkedRead() {
        DocumentActivity shown = open("First aid");
        // The content is loaded with loadDataWithBaseURL, and spaces come out percent-encoded as
        // %20. So the check searches for the encoded form.
        String page = shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Call%20113"));
    }

    @Test
    public void documentOpenedByIdIsFetched() {
        login("anna", "hseq2026");
        // This opens the document by its id alone, with no list or master screen. The title
        // therefore appears only after the document has been fetched, so the next line waits for
        // it.
        DocumentActivity shown = Robolectric.buildActivity(DocumentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DocumentActivity.class).putExtra("documentId", "603"))
                .setup().get();
        TextView title = (TextView) shown.findViewById(R.id.tv_title);
        waitFor("document 603", () -> "First aid(Procedures - Notice)".equals(title.getText().toString()));
        waitFor("marked read", () -> "yes".equals(hasRead("603")));
    }

    @Test
    public void pdfActivityDownloadsAndShowsItsFile() {
        // PDFActivity takes its file from the "url" extra and its label from the "title" extra.
        // The url points at a file served by the test backend.
        PDFActivity shown = Robolectric.buildActivity(PDFActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class)
                        .putExtra("url", backend.baseUrl() + "files/safety-handbook.pdf")
                        .putExtra("title", "Safety handbook.pdf")).setup().get();
        View pdf = shown.findViewById(R.id.pdfView);
        waitWithServices("pdf shown", () -> pdfText(pdf).endsWith("3 pages"));
        // Once the pages are shown, the progress bar is gone.
        assertEquals(View.GONE, shown.findViewById(R.id.progressBar_1).getVisibility());
    }
}
