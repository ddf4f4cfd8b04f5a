/*
 * Builds the fixed leading and trailing report items for this module. Each method returns a new
 * list on each call. The module of each item is set to ia only after the list is complete, so
 * every item added before the final loop is covered.
 */
package com.melnebex.hseq.ianew;

import android.content.Context;

import com.melnebex.hseq.reports.models.ReportItem;

import java.util.ArrayList;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;

public class DynamicIA {

	public static ArrayList<ReportItem> getTopReportItemsByTypeId(
			Context context, String typeId) {
		ArrayList<ReportItem> reportItems = new ArrayList<ReportItem>();


        AppConfiguration.getUserId(context);

		reportItems.add(new ReportItem("Date",
				ReportItem.FieldTypeEnum.textfield,
				ReportItem.TextFieldTypeEnum.date, "t1", true));
		reportItems.add(new ReportItem("Reported by",
				ReportItem.FieldTypeEnum.textfield, "t2", true));
		reportItems.add(new ReportItem("Company",
				ReportItem.FieldTypeEnum.textfield, "t3", true));
		reportItems.add(new ReportItem("Location",
				ReportItem.FieldTypeEnum.spinner, "t4", true));

		reportItems.add(new ReportItem("Names of other persons participating",
				ReportItem.FieldTypeEnum.largetext, "t5", false));


		// When automatic mail is enabled, a sixth item is appended: a spinner with the key
		// receiver, built with the R.array.Empty resource and given the receiver spinner type.
		// Otherwise the list has five items, keyed t1 to t5.
		if(AppConfiguration.AUTOMAIL_ENABLED) {
			ReportItem receiverItem = new ReportItem(context.getString(R.string.receiver_of_email),
					ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal,
							"receiver", true, R.array.Empty);
			receiverItem.setSpinnerType(ReportItem.SpinnerTypeEnum.receiver);
			reportItems.add(receiverItem);
		}


		for(int i = 0; i<reportItems.size();i++){
            reportItems.get(i).setModule("ia");
        }

		return reportItems;
	}

	public static ArrayList<ReportItem> getBottomReportItemsByTypeId(
			Context context, String typeId) {
		ArrayList<ReportItem> reportItems = new ArrayList<ReportItem>();
		// The three trailing items use the keys t7, t8 and t9. The two signature fields differ
		// only in their label, key and boolean flag, which is true for the first.
		reportItems.add(new ReportItem(context.getResources().getString(R.string.Conclusion),
				ReportItem.FieldTypeEnum.largetext, "t7", false));
		reportItems.add(new ReportItem(context.getResources().getString(R.string.AI_Signature),
				ReportItem.FieldTypeEnum.sign, "t8", true));
        reportItems.add(new ReportItem(context.getResources().getString(R.string.AI_SignatureOther),
				ReportItem.FieldTypeEnum.sign, "t9", false));

		for(int i = 0; i<reportItems.size();i++){
			reportItems.get(i).setModule("ia");
		}

		return reportItems;
	}

}
