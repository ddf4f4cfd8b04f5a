/*
 * Builds the ordered list of form fields for a quick report whose type is chosen by index 1 to 5.
 * A required date/time field and the t2 spinner come first, then that type's own fields, then an
 * optional GPS field, then optional GDPR and anonymous-report fields and finally an email receiver
 * spinner. Any other index gets only the shared fields. Each field is known by its key, and some
 * keys (t4, t6, t9) recur across types.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.TextFieldTypeEnum;

import java.util.ArrayList;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class DynamicReport {
    /**
     * addGdpr adds the GDPR choice, and with it the anonymous option when that preference is on.
     * Example: index 1 with addGdpr false and automail off gives 2 + 5 + 1 = 8 fields.
     */
    public static ArrayList<ReportItem> getReportItemListByIndex(Context context, int index, boolean addGdpr) {
        ArrayList<ReportItem> list = new ArrayList<>();

        list.add(new ReportItem("Date and time", FieldTypeEnum.textfield, TextFieldTypeEnum.datetime, "t1", true));
        // Most fields have an empty label and the R.array.Empty option array.
        list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t2", true,R.array.Empty));

        if (index == 1) {
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t3", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t4", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t6", true, R.array.Empty));
            // In type 1 the two text areas t13 and t9 are optional, unlike the three spinners
            // before them.
            list.add(new ReportItem("Describe the incident", FieldTypeEnum.largetext, "t13", false));

            list.add(new ReportItem("", FieldTypeEnum.largetext, "t9", false));

        } else if (index == 2) {
            // Type 2 adds sixteen fields, so with nothing optional enabled its list holds 2 + 16 +
            // 1 = 19.
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t14", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t15", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t16", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t17", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t18", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t6", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t19", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t20", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t21", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t22", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t23", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t25", true,R.array.Empty));

            list.add(new ReportItem("", FieldTypeEnum.radiobutton, TextFieldTypeEnum.normal, "t26", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.textfield, TextFieldTypeEnum.normal, "t27", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.largetext, TextFieldTypeEnum.normal, "t28", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.largetext, TextFieldTypeEnum.normal, "t29", true, R.array.Empty));


        } else if (index == 3) {
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t24", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t6", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.largetext, TextFieldTypeEnum.normal, "t30", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.largetext, TextFieldTypeEnum.normal, "t9", true, R.array.Empty));

        } else if (index == 4) {
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t31", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t4", true,R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t6", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.largetext, TextFieldTypeEnum.normal, "t32", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.largetext, TextFieldTypeEnum.normal, "t9", true, R.array.Empty));

        } else if(index == 5) {
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t5", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t33", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t4", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t6", true, R.array.Empty));
            list.add(new ReportItem("", FieldTypeEnum.largetext, TextFieldTypeEnum.normal, "t34", true, R.array.Empty));
        }



        // The GPS field is added for every index and is optional.
        list.add(new ReportItem("", FieldTypeEnum.gps, "t12", false));

        //adds GDPR field
        if (addGdpr) {
            // Unlike most fields, this one takes its label from a string resource and is shown in
            // the PDF.
            ReportItem gdpr = new ReportItem(context.getResources().getString(R.string.gdpr_qr_field), FieldTypeEnum.radiobutton, TextFieldTypeEnum.normal, "gdpr_sensitive", true, R.array.Empty);
            gdpr.setShowInPdf(true);
            gdpr.setIndex(1);
            list.add(gdpr);
            //Report as Anonymous
            String as_anom = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.REPORT_AS_ANONYMOUS);
            // The anonymous option is added only when the stored preference is exactly "1" and
            // addGdpr is true; the emptiness check comes first so a missing preference is skipped
            // before equals is called.
            if ((!StringUtils.isEmpty(as_anom)) && (as_anom.equals("1"))) {
                ReportItem as_anonymous = new ReportItem(context.getResources().getString(R.string.report_as_anonymous), FieldTypeEnum.radiobutton, TextFieldTypeEnum.normal, "as_anonym", true, R.array.Empty);
                as_anonymous.setShowInPdf(true);
                as_anonymous.setShowInForm(true);
                as_anonymous.setIndex(1);
                list.add(as_anonymous);

            }

        }


        //Add the Receiver of email as spinner.
        if (AppConfiguration.AUTOMAIL_ENABLED && index < 6) {
            ReportItem receiver_of_email = new ReportItem(context.getString(R.string.receiver_of_email), FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "receiver", true, R.array.Empty);
            // Marking the spinner as the receiver type sets it apart from the other spinners,
            // which are built the same way.
            receiver_of_email.setSpinnerType(ReportItem.SpinnerTypeEnum.receiver);
            list.add(receiver_of_email);

        }


        return list;
    }
}
