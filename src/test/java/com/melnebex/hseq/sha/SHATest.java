/*
 * Drives the SHA plan list and a plan's PDF screen against the test backend, checking rendered
 * rows, paging counts and the PDF view's text. Each test opens the master screen at the SHA module
 * as the test user and waits until the backend's two starting plans are listed before acting.
 */
package com.melnebex.hseq.sha;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.models.SHA;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;
import no.melnebex.hseq.steconfer.R;

/** SHA plans: the paged list and a plan's PDF. */
public class SHATest extends BackendTest {

    @Test
    public void listIsPagedRefreshedAndLoadsMore() {
        View screen = openMasterAt("anna", "hseq2026", "SHA").getView();
        ListView list = (ListView) screen.findViewById(R.id.lv_checks);
        // The backend starts with two plans, so a count of 2 marks the end of the first load.
        waitFor("plans", () -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Harbour bridge(Ola Nordmann - Kari Hansen)", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // The status column of the first row is expected to show the outlined star glyph, compared
        // by its single character.
        assertEquals(String.valueOf(FontAwesomeIcons.fa_star_o.character()),
                ((IconTextView) row.findViewById(R.id.itv_status)).getText().toString());

        // Adds 20 plans (ids 810 to 829), so the backend holds 22: a refresh shows a first page of
        // 20, and load-more appends the remaining 2.
        for (int i = 10; i < 30; i++) {
            backend.list("sha").add(Backend.json("id", "8" + i, "sha_date", "2025-06-" + i, "project_reference", "Road " + i,
                    "create_date", "1750000000", "favorite", "1", "pdf_file", "sha-harbour-bridge.pdf"));
        }
        SmartRefreshLayout refresh = (SmartRefreshLayout) screen.findViewById(R.id.srl_refresh);
        refresh.autoRefresh();
        waitFor("first page", () -> list.getAdapter().getCount() == 20);
        refresh.autoLoadmore();
        waitFor("second page", () -> list.getAdapter().getCount() == 22);
        // Position 21 is the last of the 22 rows, and expecting "Road 10" there fixes the order in
        // which the pages return the plans.
        assertEquals("Road 10", ((SHA) list.getAdapter().getItem(21)).getProject_reference());
    }

    @Test
    public void tappedPlanShowsItsDownloadedPdf() {
        View screen = openMasterAt("anna", "hseq2026", "SHA").getView();
        ListView list = (ListView) screen.findViewById(R.id.lv_checks);
        waitFor("plans", () -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).performClick();
        // The tap only records a start intent, so the plan screen is built from that intent.
        SHAActivity plan = Robolectric.buildActivity(SHAActivity.class, nextStarted(SHAActivity.class)).setup().get();
        View pdf = plan.findViewById(R.id.pdfView);
        // This wait also runs services, because the PDF view stays hidden until the plan's file
        // has been downloaded.
        waitWithServices("pdf shown", () -> pdf.getVisibility() == View.VISIBLE);
        // The PDF view's first child holds a name line and a page count, and both are compared
        // here.
        assertEquals("701_1767607200\n2 pages", ((TextView) ((android.view.ViewGroup) pdf).getChildAt(0)).getText().toString());
    }
}
