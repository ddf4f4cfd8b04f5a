/*
 * Static helpers for an Android reporting app. They check and mark form fields, build JSON request
 * bodies by hand for SJA/QRA and inspection reports, and read email receivers and editor option
 * trees out of shared preferences. There are also a few string, file and view helpers. Each JSON
 * builder appends keys to a StringBuffer in a fixed order, and places commas so the key just
 * before a closing brace never carries a trailing comma. The option and receiver lookups parse the
 * stored JSON again on every call, and many return lists whose index 0 is a blank entry, so that
 * list positions match spinner positions. The index, title and value lookups rely on that shared
 * offset, and the class keeps no state of its own between calls.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Member;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.reports.models.ReportItem;
import com.roscopeco.ormdroid.Entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.utils.XMLUtils;

/**
 * Only static methods and no fields, so every call works from its arguments and from what the
 * shared-preferences helper returns.
 */
public class HSEQReportsUtils
{
    /**
     * Wraps the view's current text in HTML with a red non-breaking space and asterisk, then
     * parses it with Html.fromHtml. The current text is concatenated as plain text, so calling
     * this twice adds a second asterisk and drops the first one's colour. Any characters in the
     * text that HTML treats specially are parsed as markup.
     */
    public static void setMandatory(TextView textView)
    {
        textView.setText(Html.fromHtml("<html>" + textView.getText() + "<font color=red>&nbsp;*</font></html>"));
    }

    /**
     * Returns true only for an empty EditText or a Spinner left on position 0. The class test is
     * an exact match, so an instance of a subclass takes the warning branch and returns false, as
     * does any other view type. A null argument fails at getClass().
     */
    public static boolean badReportField(Object fieldObj)
    {
        if(fieldObj.getClass() == EditText.class)
        {
            EditText editText = (EditText)fieldObj;

            //When value is empty TRUE
            if (isEditTextEmpty(editText))
                return true;
        }
        else if (fieldObj.getClass() == Spinner.class)
        {
            Spinner spinner =  (Spinner)fieldObj;

            //When value is empty TRUE
            if (isSpinnerEmpty(spinner))
                return true;
        }
        else
            Log.w(HSEQReportsUtils.class.getName(), "Unable to validate field");

        // Reached for filled fields and for objects that could not be validated; both count as not
        // bad.
        return false;
    }

    /**
     * Whitespace-only input counts as empty: "   " trims to length 0 and gives true.
     */
    private static boolean isEditTextEmpty(EditText editText)
    {
        if (editText.getText().toString().trim().length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Position 0 is the blank first entry that the option and receiver lists in this class insert,
     * so selecting it means nothing was chosen. A spinner with no selection at all reports -1,
     * which is not 0 and so counts as filled.
     */
    private static boolean isSpinnerEmpty(Spinner spinner)
    {
        if (spinner.getSelectedItemPosition() == 0)
            return true;
        else
            return false;
    }

    /**
     * Copies the member's first name, last name and email into three preference keys, then calls
     * commit once after all three puts.
     */
    public static void setSetting(SharedPreferencesHelper sharedPreferencesHelper,Member user){
        sharedPreferencesHelper.putValue(SharedPreferencesHelper.SETTING1, user.getFirst_name());
        sharedPreferencesHelper.putValue(SharedPreferencesHelper.SETTING2, user.getLast_name());
        sharedPreferencesHelper.putValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL, user.getYour_email());
        sharedPreferencesHelper.commit();
    }

    /**
     * Digests the string's bytes, encoded with the platform default charset, and returns the hash
     * as lowercase hex, 32 characters for the 16 digest bytes. If the MD5 algorithm is
     * unavailable, the exception is ignored and the empty buffer gives "".
     */
    public static String MD5(String md5) {
        StringBuffer sb = new StringBuffer();
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            for (int i = 0; i < array.length; ++i) {
                // Masking with 0xFF turns the signed byte into 0..255 before conversion. For
                // example, byte -16 becomes 240, which gives "f0".
                String str = Integer.toHexString(array[i] & 0xFF);
                // Bytes below 16 give a single hex digit, so a zero is prepended to keep two
                // digits per byte. For example, 10 gives "a", then "0a".
                if (str.length() == 1) {
                    str = "0" + str;
                }
                sb.append(str);
            }
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return sb.toString();
    }

    /**
     * Splits on single spaces and joins the proper-cased words with no separator, so "hello WORLD
     * foo" becomes "HelloWorldFoo". Two spaces in a row yield an empty piece, which adds nothing
     * to the result.
     */
    public static String toCamelCase(final String init) {
        final StringBuilder ret = new StringBuilder(init.length());
        final String[] spl = init.split(" ");
        int length = spl.length;
        for (int i = 0; i < length; i++) {
            ret.append(toProperCase(spl[i]));
        }
        return ret.toString();
    }

    /**
     * Strings of length 0 or 1 are upper-cased whole. Longer strings keep only their first
     * character upper-case and lower-case the rest, so "mIXED" becomes "Mixed".
     */
    static String toProperCase(String abc) {
        if (abc.length() <= 1) {
            return abc.toUpperCase();
        }
        return abc.substring(0, 1).toUpperCase()
                + abc.substring(1).toLowerCase();
    }

    /**
     * The test is a suffix check on the literal "mounted". It gives true when the external storage
     * state is "mounted", and false for "mounted_ro" or "removed".
     */
    public static boolean hasSDCard() {
        if ("mounted".endsWith(Environment.getExternalStorageState())) {
            return true;
        } else
            return false;
    }

    /**
     * Reads the file line by line with FileReader, which uses the platform default charset. The
     * line separator is appended after every line, including the last, so a file without a final
     * newline gains one. On any IOException, including a missing file, the stack trace is printed
     * and whatever was read so far is returned, possibly "".
     */
    public static String getContents(File aFile) {
        StringBuilder contents = new StringBuilder();
        try {
            // use buffering, reading one line at a time
            // FileReader always assumes default encoding is OK!

            BufferedReader input = new BufferedReader(new FileReader(aFile));

            try {
                String line = null; // not declared within while loop
                /*
                 * readLine is a bit quirky : it returns the content of a line
				 * MINUS the newline. it returns null only for the END of the
				 * stream. it returns an empty String if two newlines appear in
				 * a row.
				 */
                while ((line = input.readLine()) != null) {
                    contents.append(line);
                    contents.append(System.getProperty("line.separator"));
                }
            } finally {
                // Closing in finally releases the file handle even when readLine throws partway
                // through.
                input.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return contents.toString();
    }

    /**
     * Only uid is written.
     */
    public static String getCheckJson(Check check, Context context)
    {
        StringBuffer checkJson = new StringBuffer();
        checkJson.append("{");				 //start body object
        checkJson.append("\"uid\":\"");
        checkJson.append(AppConfiguration.getUserId(context));
        checkJson.append("\"");


        // The uid value is the only key, so the object closes right after its quote with no comma.
        checkJson.append("}");				 //end body object
        return checkJson.toString();
    }

    /**
     * Builds the upload body for a risk analysis from the SJA row and its Risk rows. When isQRA()
     * is true the same values go under different keys: main_task becomes comments, sja_date
     * becomes qra_date, title becomes process_step, and potential_hazards becomes potential_risks.
     * Free-text values have newlines turned into <Br/> and are then passed through
     * HSEQUtils.string2Json. The subtasks array is appended only when the SJA has risks.
     */
    public static String getSJAJson(SJA sja, Context context)
    {
        StringBuffer sjaJson = new StringBuffer();
        sjaJson.append("{");				 //start body object
        sjaJson.append("\"uid\":\"");
        sjaJson.append(AppConfiguration.getUserId(context));
        sjaJson.append("\",");

        sjaJson.append("\"os\":\"");
        sjaJson.append("Android");
        sjaJson.append("\",");

        //Project name
        sjaJson.append("\"project_name\":\"");
        // Project name, location and performed-by are passed to string2Json as they are, with no
        // null-to-empty step like the one used for participants.
        sjaJson.append(HSEQUtils.string2Json(sja.getProjectName()));
        sjaJson.append("\",");

        //Main task
        if (sja.isQRA())
            sjaJson.append("\"comments\":\"");
        else
            sjaJson.append("\"main_task\":\"");

        sjaJson.append(HSEQUtils.string2Json(sja.getMainTask()));
        sjaJson.append("\",");

        //Construction site and builder
        if (AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN)
        {
           //Contruction site
	          sjaJson.append("\"construction_site\":\"");
	          sjaJson.append(sja.getSite());
	          sjaJson.append("\",");
           //Builder
            sjaJson.append("\"builder\":\"");
            sjaJson.append(sja.getBuilding());
            sjaJson.append("\",");
        }

        //Location
        sjaJson.append("\"location\":\"");
        sjaJson.append(HSEQUtils.string2Json(sja.getLocation()));
        sjaJson.append("\",");

        //Performed by
        sjaJson.append("\"performed_by\":\"");
        sjaJson.append(HSEQUtils.string2Json(sja.getName()));
        sjaJson.append("\",");

	        //Participants
        sjaJson.append("\"participants\":\"");
        // A null value becomes "". Only "\n" is replaced by <Br/>, so a "\r" in "\r\n" line
        // endings stays in the text that reaches string2Json.
        String parti = "";
        if(sja.getParti() != null)
            parti = sja.getParti().replaceAll("\n", "<Br/>");
        sjaJson.append(HSEQUtils.string2Json(parti));
        sjaJson.append("\",");

	  	  //Conclusion
        sjaJson.append("\"conclusion\":\"");
        String conclusion = "";
        if(sja.getConclusion() != null)
            conclusion = sja.getConclusion().replaceAll("\n", "<Br/>");
        sjaJson.append(HSEQUtils.string2Json(conclusion));
        sjaJson.append("\",");

  	  //Risk acceptable
        sjaJson.append("\"risk_acceptable\":\"");
        // Only a total of 1 is sent as "Yes"; 0 and every other value become "No".
        sjaJson.append(getMeaningOfTotalRisk(sja.getIsTotal()));
        sjaJson.append("\",");

  	  //Date
        if (sja.isQRA())
            sjaJson.append("\"qra_date\":\"");
        else
            sjaJson.append("\"sja_date\":\"");

        // The date is written in the database format produced by Utils.getDBDateFormat.
        sjaJson.append(Utils.getDBDateFormat(sja.getDate()));
        sjaJson.append("\",");

  	  //Status
        sjaJson.append("\"status\":\"");
        sjaJson.append("Completed");
        // Status is always "Completed". It closes without a comma because it is the last scalar
        // key, and the subtasks block below adds its own leading comma.
        sjaJson.append("\"");

  	  //Tasks
        List risksList = Entity.query(Risk.class).executeOrderBySort(sja.getId());

        // The comma goes here only when an array follows, so an SJA with no risks still ends
        // "...\"status\":\"Completed\"}".
        if(risksList.size() > 0)
        {
            sjaJson.append(",");
            sjaJson.append("\"subtasks\": [");
            for (int j = 0; j < risksList.size(); j++) {
                Risk risk = (Risk) risksList.get(j);

                // Only elements after the first get a leading comma, so no comma comes before "]".
                if (j == 0)
                    sjaJson.append("{");
                else
                    sjaJson.append(",{");

                // Each subtask repeats the user id alongside the body-level uid.
                sjaJson.append("\"uid\":\"");
                sjaJson.append(AppConfiguration.getUserId(context));
                sjaJson.append("\",");

                //Title
                if (sja.isQRA())
                    sjaJson.append("\"process_step\":\"");
                else
                    sjaJson.append("\"title\":\"");

                sjaJson.append(HSEQUtils.string2Json(risk.getSubtask()));
                sjaJson.append("\",");

                //Potential hazards / potential risks
                if (sja.isQRA())
                    sjaJson.append("\"potential_risks\":\"");
                else
                    sjaJson.append("\"potential_hazards\":\"");

                String potentialRisks = "";
                if (risk.getDesc() != null)
                    potentialRisks = risk.getDesc().replaceAll("\n", "<Br/>");
                sjaJson.append(HSEQUtils.string2Json(potentialRisks));
                sjaJson.append("\",");

                //Action needed to reduce the risk
                sjaJson.append("\"action_need\":\"");
                String actionNeed = "";
                if (risk.getWhichActions() != null)
                    actionNeed = risk.getWhichActions().replaceAll("\n", "<Br/>");
                sjaJson.append(HSEQUtils.string2Json(actionNeed));
                sjaJson.append("\",");

                //Actions performed
                sjaJson.append("\"action_performed\":\"");
                // Action performed is sent as "Yes", "No" or "" according to the tri-state mapping
                // below.
                sjaJson.append(getMeaningOfActionPerformed(risk.getActionPerformed()));
                sjaJson.append("\",");

                //Original risk value
                sjaJson.append("\"risk_value\":\"");
                // The original and new risk values are sent as colour names rather than numbers.
                sjaJson.append(getMeaningOfRiskValue(risk.getRiskValue()));
                sjaJson.append("\",");

                //New risk value
                sjaJson.append("\"new_risk_value\":\"");
                sjaJson.append(getMeaningOfRiskValue(risk.getNewRiskValue()));
                sjaJson.append("\",");

                //Comments
                String comments = "";
                if (risk.getAttr1() != null)
                    comments = risk.getAttr1().replaceAll("\n", "<Br/>");
                sjaJson.append("\"comments\":\"");

                sjaJson.append(HSEQUtils.string2Json(comments));
                sjaJson.append("\",");

                //Order of subtasks
                sjaJson.append("\"task_order\":\"");
                // task_order is the zero-based loop position, not a stored field, so the third
                // risk in sort order is sent as "2".
                sjaJson.append("" + j);
                sjaJson.append("\"");

                sjaJson.append("}");
            }

            sjaJson.append("]");
        }

        // Closes the body; with risks present the last key is the subtasks array.
        sjaJson.append("}");				 //end body object

        return sjaJson.toString();
    }

    /**
     * A strict two-way mapping: 1 gives "Yes", and anything else, including 0 and negative
     * numbers, gives "No".
     */
    private static String getMeaningOfTotalRisk(int totalRisk)
    {
        String totalRiskStr = "";

        if (totalRisk == 1)
            totalRiskStr = "Yes";
        else
            totalRiskStr = "No";

        return totalRiskStr;
    }

    /**
     * Values 1, 2 and 3 give "green", "yellow" and "red". Value 0 gives "", and so does any value
     * outside 0..3, because there is no default case and the initial value is kept.
     */
    private static String getMeaningOfRiskValue(int riskValue)
    {
        String riskValueStr = "";

        switch(riskValue)
        {
            case 0:
                riskValueStr = "";
                break;
            case 1:
                riskValueStr = "green";
                break;
            case 2:
                riskValueStr = "yellow";
                break;
            case 3:
                riskValueStr = "red";
                break;
        }

        return riskValueStr;
    }

    /**
     * A tri-state mapping: 1 gives "Yes", 0 gives "" for an unanswered item, and any other number,
     * such as 2 or -1, gives "No".
     */
    private static String getMeaningOfActionPerformed(int actionPerformed)
    {
        String actionPerformedStr = "";
        if (actionPerformed == 1)
            actionPerformedStr = "Yes";
        else if (actionPerformed != 0)
            actionPerformedStr = "No";

        return actionPerformedStr;
    }

    /**
     * Builds the inspection upload body from editor-defined report items. The order is: fixed
     * header keys, one key per report item named by its db id, then activity, inspection, date,
     * status and, when there are checkpoints, the checkpoint array. Each item key is opened with
     * its quote before the value is known. The valueClosed flag records whether a branch has
     * already written the value and closing quote. A non-empty dbId argument is sent as the status
     * in place of the computed one.
     */
    public static String getIANewJson(Report report, List<Checkpoint> cpList, Context context, List<ReportItem> reportItems,String dbId)
    {
        StringBuffer iaJson = new StringBuffer();
        iaJson.append("{");				 //start body object

        iaJson.append("\"uid\":\"");
        iaJson.append(AppConfiguration.getUserId(context));
        iaJson.append("\",");

        //Add subuid param
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        // The sub-user id is written as stored. If the helper returns null, StringBuffer.append
        // writes the four letters null.
        String subuid = sharedPreferencesHelper.getValue(SharedPreferencesHelper.USER_SUBUID);
        iaJson.append("\"subuid\":\"");
        iaJson.append(subuid);
        iaJson.append("\",");

        iaJson.append("\"os\":\"");
        iaJson.append("Android");
        iaJson.append("\",");

        iaJson.append("\"hr_hash\":\"");
        // The value from HttpsURLConnectionHelper.getKey is written raw under hr_hash.
        iaJson.append(HttpsURLConnectionHelper.getKey(context));
        iaJson.append("\",");


        // When automatic mail is enabled, a null receiver address or setting id is sent as "".
        // Both are appended without string2Json.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            //Receiver mail
            iaJson.append("\"receiver_mail\":\"");
            String receiver_mail = "";
            if (report.getReceiverMailAddress() != null)
                receiver_mail = report.getReceiverMailAddress();
            iaJson.append(receiver_mail);
            iaJson.append("\",");

            //Receiver setting_id
            iaJson.append("\"setting_id\":\"");
            String settingId = "";
            if (report.getReceiverMailSettingId() != null)
                settingId = report.getReceiverMailSettingId();
            iaJson.append(settingId);
            iaJson.append("\",");
        }

        // Editor field definitions keyed by db id. The spinner branch uses them to turn a selected
        // position into an option id.
        Map<String, HSEQField> fieldsMap = HSEQEditorUtils.getIAEditorFieldsMap(new SharedPreferencesHelper(context), null);

        for (int i = 0; i < reportItems.size(); i++)
        {
            ReportItem reportItem = reportItems.get(i);

            // This opens both the key and the value's quote. Every branch below leaves the value
            // open for the closing block at the end of the loop, except the connected-spinner
            // branch, which closes it itself.
            iaJson.append("\"" + reportItem.getDbId() + "\":\"");

            String dbValue = "";
            boolean valueClosed = false;

            //Text field (also work for Text Area)
            if (reportItem.getFieldType() == ReportItem.FieldTypeEnum.textfield ||
                    reportItem.getFieldType() == ReportItem.FieldTypeEnum.largetext ||
                    reportItem.getFieldType() == ReportItem.FieldTypeEnum.gps ||
                    (reportItem.getFieldType() == ReportItem.FieldTypeEnum.checkbox))
            {
                String value = reportItem.getValue();

                // A null value is sent as an empty string.
                String temp = value == null ? "" : value;

                // Date and datetime text fields are changed to the database date format.
                if(reportItem.getTextfieldType() == ReportItem.TextFieldTypeEnum.date ||
                        reportItem.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime)
                    temp = Utils.getDBDateFormat(temp);

                temp = temp.replaceAll("\n","<Br/>");

                dbValue = HSEQUtils.string2Json(temp);
            }
            else if (reportItem.getFieldType() == ReportItem.FieldTypeEnum.sign)
            {
                // A signature item stores a file name relative to CommonUtil.getFilesPath. Without
                // a name the value stays empty.
                String signFileName = reportItem.getValue();
                if (signFileName == null)
                {
                    dbValue = "";
                }
                else
                {
                    String fullPathToSignFile  = CommonUtil.getFilesPath(context) + signFileName;

                    try
                    {
                        // The image is embedded as a PNG data URL, URL-encoded as UTF-8 and then
                        // passed through string2Json. If any step throws, the stack trace is
                        // printed and dbValue keeps "".
                        String signStr = "data:image/png;base64," + XMLUtils.getImageBase64Str(fullPathToSignFile);
                        dbValue = URLEncoder.encode(signStr,"UTF-8");
                        dbValue = HSEQUtils.string2Json(dbValue);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            //Radio button: sent as an empty value
            else if (reportItem.getFieldType() == ReportItem.FieldTypeEnum.radiobutton)
            {
                HSEQField field = fieldsMap.get(reportItem.getDbId());
            }
            //Spinner
            else if (reportItem.getFieldType() == ReportItem.FieldTypeEnum.spinner ||
             reportItem.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner)
            {
                HSEQField field = fieldsMap.get(reportItem.getDbId());

                // Any failed check sets error, and dbValue then stays "", so the item is sent with
                // an empty value. The checks are: no field definition for the db id, a position of
                // 0 or less, or a position past the end of the options.
                boolean error  = false;

                if (field == null)
                {
                    error = true;
                }
                if (error == false)
                {
                    // The stored position counts the blank first entry, so option n sits at
                    // options index n-1. For options [A,B,C], index 2 gives B. Index 4 is rejected
                    // because 3+1 <= 4, while index 3 passes and gives C.
                    int selectedIndex = reportItem.getIndex();
                    if (selectedIndex <= 0)
                        error = true;

                    if (error == false)
                    {
                        ArrayList<HSEQOption> options = field.getOptions();
                        if (options == null || options.size()+1 <= selectedIndex)
                            error = true;
                        else {
                            HSEQOption option = options.get(selectedIndex - 1);
                            dbValue = option.getId();

                            // A connected spinner writes its first-level id and closes that value
                            // here. It then opens a second key named by column2 for the chosen
                            // child, and for "dropdown3" a third key for the grandchild. The
                            // second and third indices use the same minus-one offset without the
                            // range checks of the first level, so each must be at least 1 and
                            // within its child list.
                            if (reportItem.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
                                iaJson.append(dbValue);
                                iaJson.append("\",");
                                // Stops the closing block below from appending the last dbValue a
                                // second time.
                                valueClosed = true;

                                iaJson.append("\"" + field.getColumn2().getColumn() + "\":\"");
                                selectedIndex =  reportItem.getIndex_second();

                                HSEQOption opt = option.getChildren().get(selectedIndex - 1);
                                dbValue = opt.getId();

                                iaJson.append(dbValue);
                                iaJson.append("\",");

                                if (field.getType().equals("dropdown3"))
                                {
                                    iaJson.append("\"" + field.getColumn3().getColumn() + "\":\"");
                                    dbValue = opt.getChildren().get(reportItem.getIndex_third() - 1).getId();

                                    iaJson.append(dbValue);
                                    iaJson.append("\",");
                                }
                            }
                        }
                    }
                }


            }


            // Every field whose value was not already written above ends here with its value and
            // closing quote. Radio buttons, signatures that fail to load, and spinners that fail
            // the checks above all send an empty string.
            if (!valueClosed)
            {
                iaJson.append(dbValue);
                iaJson.append("\",");
            }
        }

        //Activity
        if(!StringUtils.isEmpty(report.getOverall_score()))
        {
            iaJson.append("\"activity\":\"");
            iaJson.append(report.getOverall_score().replaceAll("%", "").replaceAll(" ","").replaceAll(",","."));
            iaJson.append("\",");
        }

        // inspection carries the report's db id, and ia_date the report date in database format.
        iaJson.append("\"inspection\":\"");
        iaJson.append(report.getDbid());
        iaJson.append("\",");

        iaJson.append("\"ia_date\":\"");
        iaJson.append(Utils.getDBDateFormat(report.getDate()));
        iaJson.append("\",");

        iaJson.append("\"status\":\"");
        String status = "";

        // With no dbId, status is "In Progress" as soon as one checkpoint has value 2. The loop
        // index only reaches the list size when no break happened, which gives "Completed". An
        // empty checkpoint list therefore counts as "Completed".
        if(StringUtils.isEmpty(dbId))
        {
            int i;
            for (i = 0; i < cpList.size(); i++) {
                Checkpoint cp = cpList.get(i);
                if (cp.getCheckpoint().intValue() == 2) {
                    status = "In Progress";
                    break;
                }
            }

            if (i == cpList.size())
                status = "Completed";
        } else {
            // A non-empty dbId is written verbatim as the status value.
            status = dbId;
        }


        iaJson.append(status);
        // Status closes without a comma because it is the last scalar key.
        iaJson.append("\"");

        // The checkpoints array is the last key, so its leading comma is added only when there
        // are checkpoints.
        if (cpList.size() > 0) {
            iaJson.append(",");
            iaJson.append("\"checkpoints\": [");
            for (int j = 0; j < cpList.size(); j++) {
                Checkpoint cp = cpList.get(j);

                if (j == 0)
                    iaJson.append("{");
                else
                    iaJson.append(",{");

                iaJson.append("\"uid\":\"");
                iaJson.append(AppConfiguration.getUserId(context));
                iaJson.append("\",");

                iaJson.append("\"cp_id\":\"");
                iaJson.append(cp.getDbId());
                iaJson.append("\",");

                //Get value to enter to DB
                String cpDbValue = cp.getCheckpointDBValue(report.getDepartment());

                iaJson.append("\"cp_value\":\"");
                iaJson.append(cpDbValue);

                iaJson.append("\",");

                //Cause
                iaJson.append("\"cause\":\"");
                // Checkpoints with value 2 get a cause label made from their one-based position.
                // For example, cpIndex 0 gives "cause1" and cpIndex 4 gives "cause5". All other
                // checkpoints send "".
                if (cp.getCheckpoint().intValue() == 2)
                {
                    StringBuffer bCause = new StringBuffer();
                    bCause.append("cause" + (cp.getCpIndex() + 1));

                    iaJson.append(bCause.toString());
                }
                else
                    iaJson.append("");

                iaJson.append("\",");

                //Comment
                iaJson.append("\"comments\":\"");
                // A null comment is sent as "". Otherwise newlines become <Br/> before
                // string2Json, as for the report fields.
                if (cp.getComment() != null)
                    iaJson.append(HSEQUtils.string2Json(cp.getComment().replaceAll("\n", "<Br/>")));
                else
                    iaJson.append("");

                // comments is the last key in each checkpoint object, so its quote closes without
                // a comma.
                iaJson.append("\"");

                iaJson.append("}");
            }

            iaJson.append("]");
        }


        iaJson.append("}");		   //end body object

        return iaJson.toString();
    }

    /**
     * Builds the inspection body from an IA row instead of editor report items. It writes company,
     * site, location, participants and conclusion as fixed keys. Status counts checkpoint value 2
     * or 4 as "In Progress". Header checkpoints carry only uid and cp_id.
     */
    public static String getIAJson(IA ia, List<Checkpoint> cpList, Context context)
    {
        StringBuffer iaJson = new StringBuffer();
        iaJson.append("{");				 //start body object

        iaJson.append("\"uid\":\"");
        iaJson.append(AppConfiguration.getUserId(context));
        iaJson.append("\",");

        iaJson.append("\"os\":\"");
        iaJson.append("Android");
        iaJson.append("\",");


        if (AppConfiguration.AUTOMAIL_ENABLED) {
            //Receiver mail
            iaJson.append("\"receiver_mail\":\"");
            String receiver_mail = "";
            if (ia.getEmailAddressReceiver() != null)
                receiver_mail = ia.getEmailAddressReceiver();
            iaJson.append(receiver_mail);
            iaJson.append("\",");

            //Receiver setting_id
            iaJson.append("\"setting_id\":\"");
            String settingId = "";
            if (ia.getSettingIdReceiver() != null)
                settingId = ia.getSettingIdReceiver();
            iaJson.append(settingId);
            iaJson.append("\",");
        }

        //Company
        iaJson.append("\"company\":\"");
        String company = "";
        if(ia.getCompany() != null)
            company = ia.getCompany();
        // A null company is sent as "".
        iaJson.append(HSEQUtils.string2Json(company));
        iaJson.append("\",");


        if (AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN)
        {
            //Contruction site
	        iaJson.append("\"construction_site\":\"");
	        // Site and builder are appended raw and only when both configuration flags are on, the
	        // same as in getSJAJson.
	        iaJson.append(ia.getSite());
	        iaJson.append("\",");
            //Builder
            iaJson.append("\"builder\":\"");
            iaJson.append(ia.getBuilding());
            iaJson.append("\",");
        }

        //Location
        iaJson.append("\"location\":\"");
        iaJson.append(HSEQUtils.string2Json(ia.getLocation()));
        iaJson.append("\",");

        //Performed by
        iaJson.append("\"performed_by\":\"");
        iaJson.append(HSEQUtils.string2Json(ia.getName()));
        iaJson.append("\",");

	  	  //Participants

        iaJson.append("\"participants\":\"");
        // Participants and conclusion must be non-null here, because replaceAll is called on them
        // directly with no empty-string fallback.
        iaJson.append(HSEQUtils.string2Json(ia.getParti().replaceAll("\n", "<Br/>")));
        iaJson.append("\",");

  	      //Conclusion
        iaJson.append("\"conclusion\":\"");
        iaJson.append(HSEQUtils.string2Json(ia.getConclusion().replaceAll("\n", "<Br/>")));
        iaJson.append("\",");

  	      //Inspection
        iaJson.append("\"inspection\":\"");
        // The IA's db id is sent as inspection, and its date in database format as ia_date.
        iaJson.append(ia.getDbId());
        iaJson.append("\",");

  	      //Inspection date
        iaJson.append("\"ia_date\":\"");
        iaJson.append(Utils.getDBDateFormat(ia.getDate()));
        iaJson.append("\",");

  	      //Status
        iaJson.append("\"status\":\"");
        String status = "";
        //Checking all IA checkpoints statuses
        int j;
        // The loop stops at the first checkpoint with value 2 or 4. Only when it runs to the end
        // is status "Completed", which also covers an empty list.
        for (j = 0; j < cpList.size(); j++) {
            Checkpoint cp = cpList.get(j);
            if (cp.getCheckpoint().intValue() == 2 || cp.getCheckpoint().intValue() == 4) {
                status = "In Progress";
                break;
            }
        }
        if (j == cpList.size())
            status = "Completed";

        iaJson.append(status);
        iaJson.append("\",");

        if (cpList.size() > 0) {
            // Only elements after the first get a leading comma, so "]" follows the last object
            // directly.
            iaJson.append("\"checkpoints\": [");
            for (int i = 0; i < cpList.size(); i++) {
                Checkpoint cp = cpList.get(i);

                if (i == 0)
                    iaJson.append("{");
                else
                    iaJson.append(",{");


                iaJson.append("\"uid\":\"");
                iaJson.append(AppConfiguration.getUserId(context));
                iaJson.append("\",");

                iaJson.append("\"cp_id\":\"");
                iaJson.append(cp.getDbId());

                // A header checkpoint closes its cp_id with a bare quote and ends the object
                // there. All other checkpoints go on to value, cause and comments.
                if (cp.isHeader())
                    iaJson.append("\"");
                else {
                    iaJson.append("\",");

                    iaJson.append("\"cp_value\":\"");
                    iaJson.append(cp.getCheckpointDBValue());

                    iaJson.append("\",");

                    //Cause
                    iaJson.append("\"cause\":\"");
                    // The cause text is the checkpoint description, sent raw and only when the
                    // value is 2 and a description exists.
                    if (cp.getCheckpoint().intValue() == 2 && cp.getDesc() != null)
                        iaJson.append(cp.getDesc());
                    else
                        iaJson.append("");

                    iaJson.append("\",");

                    //Comment
                    iaJson.append("\"comments\":\"");
                    // A null comment is sent as ""; otherwise newlines become <Br/> before
                    // string2Json.
                    if (cp.getComment() != null)
                       iaJson.append(HSEQUtils.string2Json(cp.getComment().replaceAll("\n", "<Br/>")));
                    else
                        iaJson.append("");

                    iaJson.append("\"");
                }

                iaJson.append("}");
            }

            iaJson.append("]");
        }


        iaJson.append("}");		   //end body object

        return iaJson.toString();
    }

    /**
     * Parses the stored receivers JSON array with Gson into Mails objects. The result always
     * starts with a blank receiver whose email, setting id and full name are "", so list positions
     * match a spinner with an empty first row. The module test looks for the name with commas on
     * both sides. A modules string of ",quick,ia," matches both filters, while "ia" alone matches
     * neither. A type other than -1, 0 or 1 keeps only the blank entry.
     */
    public static List getReceiverList(SharedPreferencesHelper sharedPreferencesHelper, int type) {

        // type -1: for all
        // type 0: for quick
        // type 1: for ia

        String emailReceiversJson = sharedPreferencesHelper.getValue(SharedPreferencesHelper.EMAILS_JSON);

        List mailsArray = new ArrayList();
        Mails mails = new Mails();
        mails.setEmail("");
        mails.setSetting_id("");
        mails.setFull_name("");
        mailsArray.add(mails);

        // With no stored JSON, only the blank receiver is returned.
        if (emailReceiversJson != null && emailReceiversJson.length() > 0) {
            Gson gson = new Gson();

            JsonParser parser = new JsonParser();
            // Stored text that parses to something other than a JSON array makes getAsJsonArray
            // throw an IllegalStateException.
            JsonArray array = parser.parse(emailReceiversJson).getAsJsonArray();
            Mails[] receiversMails = new Mails[array.size() + 1];

            String[] titleList = new String[array.size() + 1];


            if (array.size() > 0) {

                titleList[0] = "";

                for (int i = 0; i < array.size(); i++) {
                    Mails mails1 = gson.fromJson(array.get(i), Mails.class);
                    if (type == 1){
                        if(mails1.getModules() != null && mails1.getModules().indexOf(",ia,")>-1){
                            mailsArray.add(mails1);
                        }
                    }else if (type ==0 ){
                        if(mails1.getModules() != null && mails1.getModules().indexOf(",quick,")>-1){
                            mailsArray.add(mails1);
                        }
                    }else if (type ==-1){
                        mailsArray.add(mails1);
                    }

                }
            }
        }

        return mailsArray;
    }

    /**
     * Applies the same type filter as getReceiverList, in the same order, and also starts with "".
     * Position i in this list therefore names the receiver at position i in getReceiverList for
     * the same type.
     */
    public static List getReceiverFullNameList(SharedPreferencesHelper sharedPreferencesHelper, int type) {
        String emailReceiversJson = sharedPreferencesHelper.getValue(SharedPreferencesHelper.EMAILS_JSON);
        List list = new ArrayList();
        list.add("");

        if (emailReceiversJson != null && emailReceiversJson.length() > 0) {
            Gson gson = new Gson();

            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(emailReceiversJson).getAsJsonArray();
            Mails[] receiversMails = new Mails[array.size() + 1];
            String[] titleList = new String[array.size() + 1];

            if (array.size() > 0) {
                titleList[0] = "";

                for (int i = 0; i < array.size(); i++) {
                    Mails mails = gson.fromJson(array.get(i), Mails.class);

                    if (type == 1){
                        if(mails.getModules() != null && mails.getModules().indexOf(",ia,")>-1){
                            list.add(mails.getFull_name());
                        }
                    }else if (type ==0 ){
                        if(mails.getModules() != null && mails.getModules().indexOf(",quick,")>-1){
                            list.add(mails.getFull_name());
                        }
                    }else if (type ==-1){
                        list.add(mails.getFull_name());
                    }
                }
            }

        }
        return list;
    }

    /**
     * Returns the full name of the first receiver whose setting id equals settingId. It returns ""
     * when settingId or the helper is null, or when nothing matches. The list itself must be
     * non-null.
     */
    public static String getFullNameBySettingId(List<Mails> list, String settingId, SharedPreferencesHelper sharedPreferencesHelper){
        String fullname = "";
        if(settingId == null || sharedPreferencesHelper == null){
            return fullname;
        }

        for(int i = 0; i < list.size(); i++){
            if(settingId.equals(list.get(i).getSetting_id())){
                fullname = list.get(i).getFull_name();
                break;
            }
        }

        return fullname;
    }

    /**
     * Returns the position of the first receiver with this setting id, or -1. With a list from
     * getReceiverList, settingId "" returns 0, because the blank first entry has setting id "".
     */
    public static int getReceiverIndexBySettingId(List<Mails> list, String settingId, SharedPreferencesHelper sharedPreferencesHelper){
        int index = -1;
        if(settingId == null || sharedPreferencesHelper == null){
            return index;
        }

        for(int i = 0; i < list.size(); i++){
            if(settingId.equals(list.get(i).getSetting_id())){
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Builds the filtered receiver list itself, so the returned position, blank entry included,
     * can be used directly as a spinner selection.
     */
    public static int getReceiverIndexBySettingId(String settingId, SharedPreferencesHelper sharedPreferencesHelper,int type){
        int index = -1;

        if(settingId == null || sharedPreferencesHelper == null){
            return index;
        }

        List<Mails> list = getReceiverList(sharedPreferencesHelper,type);

        for(int i = 0; i < list.size(); i++){
            if(settingId.equals(list.get(i).getSetting_id())){
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Finds the display title of an editor field from the stored editor JSON, which must hold at
     * least one page with a fields array. The first field passing the column test below wins. Its
     * raw "label" array is parsed into HSEQLabel objects, and HSEQEditorUtils chooses the one for
     * the current language. If nothing matches, or dbId is null, the result is "".
     */
    public static String getLableTitleByDbId(Context context, String dbId, SharedPreferencesHelper sharedPreferencesHelper){
        String title = "";

        if(dbId == null)
            return title;

        String editorData = sharedPreferencesHelper.getValue("HSEQEditor");
        com.alibaba.fastjson.JSONArray   jsonpData = com.alibaba.fastjson.JSON.parseArray(editorData);
        //Only the first page is searched
        JSONObject pageJson = jsonpData.getJSONObject(0);
        com.alibaba.fastjson.JSONArray fields = pageJson.getJSONArray("fields");

        if(fields.size() > 0){
            for(int j = 0; j < fields.size(); j++){
                JSONObject itemObject = (JSONObject)fields.get(j);
                HSEQField field = com.alibaba.fastjson.JSON.parseObject(itemObject.toJSONString(),HSEQField.class);
                // A field matches when its main column, or its second or third column entry,
                // passes the equality test, so a connected dropdown's child columns resolve to the
                // parent field's label.
                if(field.getColumn().equals(dbId) || (field.getColumn2() != null && field.getColumn2().equals(dbId))
                        || (field.getColumn3() != null && field.getColumn3().equals(dbId)) ){
                    com.alibaba.fastjson.JSONArray labelArray = (com.alibaba.fastjson.JSONArray) itemObject.get("label");
                   ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();

                    for (int k = 0; k < labelArray.size(); k++) {
                        HSEQLabel hseqLabel = com.alibaba.fastjson.JSON.parseObject(labelArray.getJSONObject(k).toJSONString(), HSEQLabel.class);
                        labels.add(hseqLabel);
                    }

                    HSEQLabel label = HSEQEditorUtils.getLanguageLabelByLabels(context, labels);
                    title = label.getValue();

                    return title;
                }
            }

        }

        return title;
    }

    /**
     * Reads one field definition from the check-editor preference and returns its options after a
     * blank first entry. Empty data, or data stored as a JSON array, gives only the blank entry.
     * The option tree is rebuilt by hand: each option's labels come from its "text" array,
     * children are read for "dropdown2" and "dropdown3", and grandchildren for "dropdown3" only.
     * The lists are built fresh on every call, so the child-list changes made by callers do not
     * carry over to later calls.
     */
    public static List<HSEQOption> getRefOptionList(SharedPreferencesHelper sharedPreferencesHelper){
        List<HSEQOption> list = new ArrayList<HSEQOption>();
        HSEQOption emptyOption =  new HSEQOption();
        list.add(emptyOption);

        String editorData = sharedPreferencesHelper.getValue("HSEQCHECKEditor");

        if(editorData == null || editorData.length() == 0){
            return list;
        }else if (editorData.startsWith("[")){
            return list;
        }else {
            HSEQField field = com.alibaba.fastjson.JSON.parseObject(editorData, HSEQField.class);
            JSONObject jsonObject = JSONObject.parseObject(editorData);

            // Without an "options" key the method returns only the blank entry.
            if(jsonObject.containsKey("options")){
                com.alibaba.fastjson.JSONArray jsonpData =(com.alibaba.fastjson.JSONArray) jsonObject.get("options");


                if(jsonpData != null){
                    ArrayList<HSEQOption> optionList = new ArrayList<HSEQOption>();

                    for(int i=0;i<jsonpData.size();i++){
                        JSONObject options = jsonpData.getJSONObject(i);
                        HSEQOption option = JSON.parseObject(options.toJSONString(),HSEQOption.class);
                        optionList.add(option);
                        com.alibaba.fastjson.JSONArray labelJArray = options.getJSONArray("text");
                        ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();
                        for(int j=0;j<labelJArray.size();j++){
                            HSEQLabel hseqLabel = com.alibaba.fastjson.JSON.parseObject(labelJArray.get(j).toString(), HSEQLabel.class);
                            labels.add(hseqLabel);
                        }
                        option.setLabels(labels);

                        //get options of children
                        if(field.getType().equals("dropdown2") || field.getType().equals("dropdown3")){
                            // A missing "children" array still gives the option an empty child
                            // list rather than leaving it unset.
                            JSONArray subJArray = (JSONArray) options.get("children");
                            ArrayList<HSEQOption> subOptionList = new ArrayList<HSEQOption>();

                            if(subJArray != null){
                                for(int h = 0; h < subJArray.size(); h++){
                                    JSONObject subOptions = subJArray.getJSONObject(h);
                                    HSEQOption subOption = JSON.parseObject(subOptions.toJSONString(),HSEQOption.class);

                                    com.alibaba.fastjson.JSONArray subLabelJArray = subOptions.getJSONArray("text");
                                    ArrayList<HSEQLabel> subLabels = new ArrayList<HSEQLabel>();
                                    for(int n = 0; n < subLabelJArray.size(); n++){
                                        HSEQLabel subHseqLabel = JSON.parseObject(subLabelJArray.get(n).toString(), HSEQLabel.class);
                                        subLabels.add(subHseqLabel);
                                    }

                                    if(field.getType().equals("dropdown3")){
                                        JSONArray subJArray3 = (JSONArray) subOptions.get("children");
                                        ArrayList<HSEQOption> subOptionList3 = new ArrayList<HSEQOption>();

                                        if(subJArray3 != null){
                                            for(int k = 0; k < subJArray3.size(); k++){
                                                JSONObject subOptions3 = subJArray3.getJSONObject(k);
                                                HSEQOption subOption3 = JSON.parseObject(subOptions3.toJSONString(),HSEQOption.class);

                                                com.alibaba.fastjson.JSONArray subLabelJArray3 = subOptions3.getJSONArray("text");
                                                ArrayList<HSEQLabel> subLabels3 = new ArrayList<HSEQLabel>();
                                                for(int p = 0; p < subLabelJArray3.size(); p++){
                                                    HSEQLabel subHseqLabel3 = JSON.parseObject(subLabelJArray3.get(p).toString(), HSEQLabel.class);
                                                    subLabels3.add(subHseqLabel3);
                                                }

                                                subOption3.setLabels(subLabels3);
                                                subOptionList3.add(subOption3);
                                            }

                                            // Grandchildren are attached only when the "children"
                                            // array exists; otherwise the child keeps whatever
                                            // fastjson parsed into it.
                                            subOption.setChildren(subOptionList3);
                                        }


                                    }

                                    subOption.setLabels(subLabels);
                                    subOptionList.add(subOption);
                                }

                            }

                            option.setChildren(subOptionList);
                        }

                    }
                    // The hand-built list replaces whatever options fastjson parsed, so the
                    // returned options carry the labels assembled above.
                    field.setOptions(optionList);
                }
                list.addAll(field.getOptions());

            }

        }

        return list;
    }

    /**
     * Titles in the current database language for the reference options, after a leading "". The
     * blank option has no labels and adds nothing, which keeps its "" in position 0. Title i
     * matches option i only while every option has a label in that language, because an option
     * without one is skipped entirely.
     */
    public static List<String> getRefTitleList(SharedPreferencesHelper sharedPreferencesHelper){
        List titleList = new ArrayList();
        titleList.add("");

        String editorData = sharedPreferencesHelper.getValue("HSEQCHECKEditor");

        if(editorData == null || editorData.length() == 0){
            return titleList;
        }else {
            String language = HSEQEditorUtils.getDBLanguage(sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
            List<HSEQOption> options = getRefOptionList(sharedPreferencesHelper);

            for(int i = 0; i < options.size(); i++){
                HSEQOption option = options.get(i);
                if(option.getLabels() != null){
                    for(int j = 0; j < option.getLabels().size(); j++){
                        HSEQLabel label = option.getLabels().get(j);
                        if(label.getLanguage().equals(language)){
                            titleList.add(label.getValue());
                            break;
                        }
                    }
                }
            }
        }

        return titleList;
    }

    /**
     * Returns the children of the reference option whose id equals refId, with a new blank option
     * inserted at index 0. The result is an empty list, with no blank entry, when refId is empty
     * or not found. The matching option must have a child list, which getRefOptionList sets for
     * "dropdown2" and "dropdown3".
     */
    public static List<HSEQOption> getSiteOptionList(String refId,SharedPreferencesHelper sharedPreferencesHelper){
        if(StringUtils.isEmpty(refId)){
            return new ArrayList<HSEQOption>();
        }

        List<HSEQOption> list = getRefOptionList(sharedPreferencesHelper);
        for(int i = 0; i < list.size(); i++){
            HSEQOption option = list.get(i);
            if(option.getId() != null && option.getId().equals(refId)){
                List<HSEQOption>  sitelist = option.getChildren();
                HSEQOption emptyOption =  new HSEQOption();
                // Inserting into the child list is safe for later calls only because
                // getRefOptionList rebuilds the tree each time.
                sitelist.add(0, emptyOption);
                return sitelist;
            }
        }

        return new ArrayList<HSEQOption>();
    }

    /**
     * Unlike getRefTitleList, an option with null labels adds "", so the blank site at index 0
     * yields "" and positions match the site option list.
     */
    public static List<String> getSiteTitleList(String refId,SharedPreferencesHelper sharedPreferencesHelper){
        List<HSEQOption> list = getSiteOptionList(refId, sharedPreferencesHelper);

        List<String> titleList = new ArrayList<String>();
        String language = HSEQEditorUtils.getDBLanguage(sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
        for(int i = 0; i < list.size(); i++){
            HSEQOption option = list.get(i);
            if(option.getLabels() != null){
                for(int j = 0; j < option.getLabels().size(); j++){
                    HSEQLabel label = option.getLabels().get(j);
                    if(label.getLanguage().equals(language)){
                        titleList.add(label.getValue());
                        break;
                    }
                }
            }else {
                titleList.add("");
            }
        }

        return titleList;

    }

    /**
     * Same lookup one level down. It finds the site with id siteId among refId's sites and returns
     * that site's children with a blank entry at index 0. The blank site has a null id and never
     * matches.
     */
    public static List<HSEQOption> getBuilderOptionList(String refId,String siteId,SharedPreferencesHelper sharedPreferencesHelper){
        if(StringUtils.isEmpty(refId)){
            return new ArrayList<HSEQOption>();
        }

        List<HSEQOption> list = getSiteOptionList(refId, sharedPreferencesHelper);
        for(int i = 0; i < list.size(); i++){
            HSEQOption option = list.get(i);
            if(option.getId() != null && option.getId().equals(siteId)){
                List<HSEQOption>  sitelist = option.getChildren();
                HSEQOption emptyOption =  new HSEQOption();
                sitelist.add(0,emptyOption);
                return sitelist;
            }
        }

        return new ArrayList<HSEQOption>();
    }

    /**
     * An option without labels adds "", so the blank entry keeps title and option positions
     * aligned.
     */
    public static List<String> getBuilderTitleList(String refId,String siteId,SharedPreferencesHelper sharedPreferencesHelper){
        List<HSEQOption> list = getBuilderOptionList(refId, siteId, sharedPreferencesHelper);

        List<String> titleList = new ArrayList<String>();
        String language = HSEQEditorUtils.getDBLanguage(sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
        for(int i = 0; i < list.size(); i++){
            HSEQOption option = list.get(i);
            if(option.getLabels() != null){
                for(int j = 0; j < option.getLabels().size(); j++){
                    HSEQLabel label = option.getLabels().get(j);
                    if(label.getLanguage().equals(language)){
                        titleList.add(label.getValue());
                        break;
                    }
                }
            }else {
                titleList.add("");
            }
        }

        return titleList;

    }

    /**
     * Returns the current-language label of the reference option with id dbId. The result is ""
     * when either argument is null, nothing matches, or the option has no label in that language.
     */
    public static String getRefByDbId(String dbId,SharedPreferencesHelper sharedPreferencesHelper){
        String value = "";

        if(dbId == null || sharedPreferencesHelper == null)
            return value;

        List<HSEQOption> list = getRefOptionList(sharedPreferencesHelper);
        for(int j = 0; j < list.size(); j++){
            HSEQOption option = list.get(j);
            if(dbId.equals(option.getId())){
                if(option.getLabels() != null){
                    String language = HSEQEditorUtils.getDBLanguage(sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
                    for(int k = 0; k < option.getLabels().size(); k++){
                        HSEQLabel label = option.getLabels().get(k);
                        if(label.getLanguage().equals(language)){
                            return label.getValue();
                        }
                    }
                }
            }
        }


        return value;
    }

    /**
     * Same as getRefByDbId, but searches the sites under refId.
     */
    public static String getSiteByDbId(String refId, String dbId,SharedPreferencesHelper sharedPreferencesHelper){
        String value = "";

        if(dbId == null || sharedPreferencesHelper == null)
            return value;

        List<HSEQOption> list = getSiteOptionList(refId,sharedPreferencesHelper);
        for(int j = 0; j < list.size(); j++){
            HSEQOption option = list.get(j);
            if(dbId.equals(option.getId())){
                if(option.getLabels() != null){
                    String language = HSEQEditorUtils.getDBLanguage(sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
                    for(int k = 0; k < option.getLabels().size(); k++){
                        HSEQLabel label = option.getLabels().get(k);
                        if(label.getLanguage().equals(language)){
                            return label.getValue();
                        }
                    }
                }
            }
        }


        return value;
    }

    /**
     * Searches the builders under refId and siteId. Only siteId and the helper are null-checked,
     * so dbId must be non-null.
     */
    public static String getBuilderByDbId(String refId, String siteId, String dbId,SharedPreferencesHelper sharedPreferencesHelper){
        String value = "";

        if(siteId == null || sharedPreferencesHelper == null)
            return value;

        List<HSEQOption> list = getBuilderOptionList(refId, siteId, sharedPreferencesHelper);
        for(int j = 0; j < list.size(); j++){
            HSEQOption option = list.get(j);
            if(dbId.equals(option.getId())){
                if(option.getLabels() != null){
                    String language = HSEQEditorUtils.getDBLanguage(sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
                    for(int k = 0; k < option.getLabels().size(); k++){
                        HSEQLabel label = option.getLabels().get(k);
                        if(label.getLanguage().equals(language)){
                            return label.getValue();
                        }
                    }
                }
            }
        }


        return value;
    }

    /**
     * Returns the position of the reference option with id dbId, counting the blank first entry,
     * or -1. For example, the first real option gives 1.
     */
    public static int getRefIndexByDbId(String dbId,SharedPreferencesHelper sharedPreferencesHelper){
        int index = -1;

        if(dbId == null || sharedPreferencesHelper == null)
            return index;

        List<HSEQOption> list = getRefOptionList(sharedPreferencesHelper);
        for(int j = 0; j < list.size(); j++){
            HSEQOption option = list.get(j);
            if(dbId.equals(option.getId())){
                index = j;
                break;
            }
        }


        return index;
    }

    /**
     * Site position under refId, counting the inserted blank entry at 0, or -1 when missing or any
     * argument is null.
     */
    public static int getSiteIndexByDbId(String refId, String dbId,SharedPreferencesHelper sharedPreferencesHelper){
        int index = -1;

        if(refId == null || dbId == null || sharedPreferencesHelper == null)
            return index;

        List<HSEQOption> list = getSiteOptionList(refId, sharedPreferencesHelper);
        for(int j = 0; j < list.size(); j++){
            HSEQOption option = list.get(j);
            if(dbId.equals(option.getId())){
                index = j;
                break;
            }
        }


        return index;
    }

    /**
     * Builder position under refId and siteId, counting the blank entry at 0, or -1 when missing
     * or any argument is null.
     */
    public static int getBuilderIndexByDbId(String refId, String siteId, String dbId, SharedPreferencesHelper sharedPreferencesHelper){
        int index = -1;

        if(refId ==null || siteId == null || dbId == null || sharedPreferencesHelper == null)
            return index;

        List<HSEQOption> list = getBuilderOptionList(refId, siteId, sharedPreferencesHelper);
        for(int j = 0; j < list.size(); j++){
            HSEQOption option = list.get(j);
            if(dbId.equals(option.getId())){
                index = j;
                break;
            }
        }


        return index;
    }

    /**
     * Scans every installed package returned with flags 0 for an exact name match. A null or empty
     * name gives false without querying the package manager.
     */
    public static boolean checkAppInstalled(Context context, String packageName) {
        if(packageName ==null || packageName.isEmpty()) return false;
        PackageManager pManager = context.getPackageManager();
        List<PackageInfo> pakageInfos = pManager.getInstalledPackages(0);
        if (pakageInfos != null && !pakageInfos.isEmpty()) {
            for (int i = 0; i < pakageInfos.size(); i++) {
                String pakageName = pakageInfos.get(i).packageName;
                if (packageName.equals(pakageName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns a blank option followed by the options of the field named by column. Five named
     * columns are read from the various-editor object's "fields", matched by field_mark. The loop
     * does not stop at a match, so fields sharing a mark contribute all their options. Any other
     * column is searched in the HSEQEditor pages by column, and the first match returns at once.
     * An empty column, or empty stored data, gives only the blank option.
     */
    public static List getOptionList(String column,SharedPreferencesHelper sharedPreferencesHelper, String queryOption){
        List<HSEQOption> list = new ArrayList<HSEQOption>();
        HSEQOption emptyOption =  new HSEQOption();
        list.add(emptyOption);

        if(StringUtils.isEmpty(column)){
            return list;
        }else if(column.equals("category")
                || column.equals("document_type")
                || column.equals("main_cause")
                || column.equals("extent_damage")
                || column.equals("time_type")
                ){

            try {
                String editorData = sharedPreferencesHelper.getValue("HSEQVariousEditor");
                if(editorData == null || editorData.length() == 0){
                    return list;
                }else {
                    JSONObject jsonObject = JSONObject.parseObject(editorData);

                    com.alibaba.fastjson.JSONArray  jsonpData = (com.alibaba.fastjson.JSONArray) jsonObject.get("fields");

                    if(jsonpData != null && jsonpData.size()>0){
                        for(int i=0;i<jsonpData.size();i++){
                            JSONObject itemObject = (JSONObject)jsonpData.get(i);
                            HSEQField field = com.alibaba.fastjson.JSON.parseObject(itemObject.toJSONString(),HSEQField.class);
                            if(field.getField_mark().equals(column)){
                                com.alibaba.fastjson.JSONArray subJArray =(com.alibaba.fastjson.JSONArray) itemObject.get("options");
                                for(int j=0;j<subJArray.size(); j++){
                                    JSONObject subOptions = subJArray.getJSONObject(j);
                                    HSEQOption option = JSON.parseObject(subOptions.toJSONString(),HSEQOption.class);
                                    com.alibaba.fastjson.JSONArray labelJArray = subOptions.getJSONArray("text");
                                    ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();
                                    for(int k=0;k<labelJArray.size();k++){
                                        HSEQLabel hseqLabel = com.alibaba.fastjson.JSON.parseObject(labelJArray.get(k).toString(), HSEQLabel.class);
                                        labels.add(hseqLabel);
                                    }

                                    option.setLabels(labels);
                                    // Filter examples: "-100" keeps options whose kind is "1", "2"
                                    // or "3"; "-101" keeps options with any other non-null kind.
                                    // Both filters drop options with a null kind. Any other
                                    // queryOption, such as the default "1", keeps everything.
                                    if(queryOption.equals("-100") || queryOption.equals("-101")){
                                        if(queryOption.equals("-100") && option.getKind() != null && (option.getKind().equals("1") || option.getKind().equals("2")|| option.getKind().equals("3"))){
                                            list.add(option);
                                        }else if(queryOption.equals("-101") && option.getKind() != null && !(option.getKind().equals("1") || option.getKind().equals("2") || option.getKind().equals("3"))){
                                            list.add(option);
                                        }
                                    }else{
                                        list.add(option);
                                    }

                                }

                            }
                        }
                    }

                }

            }catch (Exception e){
                // Any exception while reading the various-editor data ends the search and returns
                // the options collected so far.
                return list;
            }



            return list;
        }else {
            String editorData = sharedPreferencesHelper.getValue("HSEQEditor");

            if(editorData == null || editorData.length() == 0){
                return list;
            }else {
                com.alibaba.fastjson.JSONArray  jsonpData = com.alibaba.fastjson.JSON.parseArray(editorData);

                for(int i=0;i<jsonpData.size();i++){
                    JSONObject pageJson = jsonpData.getJSONObject(i);
                    com.alibaba.fastjson.JSONArray subJArray1 = pageJson.getJSONArray("fields");

                    if(subJArray1.size() > 0){
                        //get array elements
                        for(int j=0;j<subJArray1.size();j++){
                            JSONObject itemObject = (JSONObject)subJArray1.get(j);

                            HSEQField field = com.alibaba.fastjson.JSON.parseObject(itemObject.toJSONString(),HSEQField.class);
                            if(field.getColumn().equals(column)){
                                com.alibaba.fastjson.JSONArray subJArray2 = (com.alibaba.fastjson.JSONArray) itemObject.get("options");

                                if(subJArray2 != null){
                                    ArrayList<HSEQOption> optionList = new ArrayList<HSEQOption>();
                                    for(int p=0;p<subJArray2.size();p++){
                                        JSONObject subOptionJson = subJArray2.getJSONObject(p);
                                        HSEQOption subOption = com.alibaba.fastjson.JSON.parseObject(subOptionJson.toJSONString(),HSEQOption.class);
                                        optionList.add(subOption);
                                        com.alibaba.fastjson.JSONArray labelJArray = subOptionJson.getJSONArray("text");
                                        ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();
                                        for(int k=0;k<labelJArray.size();k++){
                                            HSEQLabel hseqLabel = com.alibaba.fastjson.JSON.parseObject(labelJArray.get(k).toString(), HSEQLabel.class);
                                            labels.add(hseqLabel);
                                        }

                                        subOption.setLabels(labels);
                                    }

                                    // Only labels are rebuilt in this branch. Children stay as
                                    // fastjson parsed them.
                                    field.setOptions(optionList);
                                }

                                list.addAll(field.getOptions());
                                return list;
                            }
                        }

                    }

                }

            }
        }

        return list;
    }

    public static List getOptionList(String column,SharedPreferencesHelper sharedPreferencesHelper){
        // "1" matches neither filter value, so all options are returned.
        return getOptionList(column, sharedPreferencesHelper,"1");
    }

    /**
     * Returns the child list of the option whose id equals parentId, taken from the unfiltered
     * list. It has no blank entry. The result is null when no option matches.
     */
    public static List getOptionList(String column, String parentId,SharedPreferencesHelper sharedPreferencesHelper){
        List<HSEQOption> list = getOptionList(column,sharedPreferencesHelper);

        for(int i = 0; i < list.size(); i++){
            HSEQOption option = list.get(i);

            if(option.getId() != null && option.getId().equals(parentId)){
                List<HSEQOption> sitelist = option.getChildren();

                return sitelist;
            }
        }

        return null;
    }

    /**
     * Children here carry their names in getText() rather than getLabels(). There is no leading
     * "", and a child without a label in the current language adds nothing.
     */
    public static List getTitleList(String column,String parentId,SharedPreferencesHelper sharedPreferencesHelper){
        List<HSEQOption> list = getOptionList(column,parentId,sharedPreferencesHelper);
        if (list == null)
            list = new ArrayList<HSEQOption>();
        String language = HSEQEditorUtils.getDBLanguage(sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
        List<String> titleList = new ArrayList<String>();

        for(int i = 0; i < list.size(); i++){
            HSEQOption option = list.get(i);
            if(option.getText() != null){

                for (int j = 0; j < option.getText().size(); j++){
                    HSEQLabel label =  option.getText().get(j);

                    if(label.getLanguage().equals(language)){
                        titleList.add(label.getValue());
                        break;
                    }
                }

            }
        }

        return titleList;
    }

    /**
     * Returns "" plus the current-language titles of the filtered options. It checks only the
     * HSEQEditor preference, so when that is empty it returns just "", even for the five columns
     * read from the various-editor data.
     */
    public static List getTitleList(String column,SharedPreferencesHelper sharedPreferencesHelper, String queryOption){
        List titleList = new ArrayList();
        titleList.add("");

        String editorData = sharedPreferencesHelper.getValue("HSEQEditor");

        if(editorData == null || editorData.length() == 0){
            return titleList;
        }else {
            String language = HSEQEditorUtils.getDBLanguage(sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
            List<HSEQOption> options = getOptionList(column,sharedPreferencesHelper, queryOption);

            for(int i = 0; i < options.size(); i++){
                HSEQOption option = options.get(i);
                // The blank option has null labels and is skipped; the manual "" at index 0 takes
                // its place.
                if(option.getLabels() != null){
                    for(int j = 0; j < option.getLabels().size(); j++){
                        HSEQLabel label = option.getLabels().get(j);
                        if(label.getLanguage().equals(language)){
                            titleList.add(label.getValue());
                            break;
                        }
                    }
                }
            }
        }

        return titleList;
    }

    public static List getTitleList(String column,SharedPreferencesHelper sharedPreferencesHelper){
        // The default query "1" applies no kind filter.
        return getTitleList(column, sharedPreferencesHelper, "1");
    }

    /**
     * Returns the current-language label of the option with id dbId, chosen by HSEQEditorUtils, or
     * "" when there is no match. dbId must be non-null, because only column and the helper are
     * checked.
     */
    public static String getValueByDbId(String column,String dbId,SharedPreferencesHelper sharedPreferencesHelper){
        String value = "";

        if(column == null || sharedPreferencesHelper == null)
            return value;

        List<HSEQOption> list = getOptionList(column,sharedPreferencesHelper);
        for(int j = 0; j < list.size(); j++){
            HSEQOption option = list.get(j);
            if(dbId.equals(option.getId())){
                if(option.getLabels() != null){
                    HSEQLabel  label = HSEQEditorUtils.getLanguageLabelByLabels(sharedPreferencesHelper, option.getLabels());
                    value = label.getValue();
                    break;
                }

            }
        }
        return value;
    }

    /**
     * Two-level lookup: finds the parent by id, then the child by id, and returns the child's
     * label from its getText() list in the current language.
     */
    public static String getValueByDbId(String column,String parentId,String dbId,SharedPreferencesHelper sharedPreferencesHelper){
        String value = "";

        if(column == null || parentId == null || dbId == null || sharedPreferencesHelper == null)
            return value;

        List<HSEQOption> list = getOptionList(column,sharedPreferencesHelper);
        for(int j = 0; j < list.size(); j++){
            HSEQOption parentOption = list.get(j);
            if(parentId.equals(parentOption.getId())){
                List<HSEQOption> childList = parentOption.getChildren();
                if(childList != null){
                    for(int i = 0; i< childList.size(); i++){
                        HSEQOption child  = childList.get(i);
                        if(dbId.equals(child.getId())){
                            if(child.getText() != null){
                                HSEQLabel  label = HSEQEditorUtils.getLanguageLabelByLabels(sharedPreferencesHelper, child.getText());
                                value = label.getValue();
                                return value;
                            }
                        }
                    }
                }

            }
        }
        return value;
    }

    /**
     * Returns the position of the option with this id, counting the blank first entry, or -1 when
     * it is missing or an argument is null.
     */
    public static int getIndexByDbOptionId(String column,String dbOptionId,SharedPreferencesHelper sharedPreferencesHelper){
        int index = -1;

        if(column == null || dbOptionId == null)
            return index;

        List<HSEQOption> list = getOptionList(column,sharedPreferencesHelper);
        for(int j = 0; j < list.size(); j++){
            HSEQOption option = list.get(j);
            if(dbOptionId.equals(option.getId())){
                index = j;
                break;
            }
        }
        return index;
    }

    /**
     * The inverse of getIndexByDbOptionId. The index counts the blank entry, so 0 returns the
     * blank option's id. An index outside the list makes list.get throw IndexOutOfBoundsException.
     */
    public static String getDbOptionIdByIndex(String column,int index,SharedPreferencesHelper sharedPreferencesHelper){
        String id = "";

        if(column == null || sharedPreferencesHelper == null)
            return id;

        List<HSEQOption> list = getOptionList(column,sharedPreferencesHelper);
        HSEQOption option = list.get(index);
        id = option.getId();

        return id;
    }

    /**
     * True only when the stored editor version is exactly "v2"; a null or any other value gives
     * false.
     */
    public static boolean isIAEditorV2(SharedPreferencesHelper sharedPreferencesHelper){
        boolean iseditorv2 = false;

        String iaEditorVersion = sharedPreferencesHelper.getValue(SharedPreferencesHelper.IA_EDITOR_VERSION);

        if(iaEditorVersion != null && iaEditorVersion.equals("v2")){
            iseditorv2 = true;
        }

        return iseditorv2;
    }


    /**
     * Percent-encodes the string. Letters, digits and ".-*_" pass through. Every other character
     * becomes its bytes in the platform default charset, each written as %XX in upper-case hex. A
     * space becomes "%20", and "é" under UTF-8 becomes "%C3%A9". A null argument throws.
     */
    public static String htmlEncode(String s) {

        StringBuilder out = new StringBuilder(s.length() + 16);

        for (int i = 0; i < s.length(); i++) {

            char c = s.charAt(i);

            if ((c >= 'a' && c <= 'z') || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))
                    || (".-*_".indexOf(c) > -1)) {

                out.append(c);

            } else {

                byte[] bytes = new String(new char[] { c }).getBytes();
                for (int j = 0; j < bytes.length; j++) {

                    out.append('%');
                    // The byte is sign-extended to int, but masking with 0xf0 leaves only the high
                    // nibble. For example, 0xC3 (-61) masks to 0xC0, which shifts to 12 and gives
                    // 'C'; the next line masks 0xf to get 3.
                    out.append("0123456789ABCDEF".charAt((bytes[j] & 0xf0) >> 4));
                    out.append("0123456789ABCDEF".charAt(bytes[j] & 0xf));

                }

            }

        }
        return out.toString();

    }

    public static void setRadioButtonAsMainColor(RadioButton radioButton, Context context)
    {
        // Color.parseColor throws IllegalArgumentException if the configured main colour string
        // cannot be parsed.
        int mainColor = Color.parseColor(AppConfiguration.getMainColor(context));
        Drawable rbDrawable = context.getResources().getDrawable(R.drawable.rb_bg);
        // SRC_ATOP keeps the drawable's shape and transparency but paints its visible pixels in
        // the main colour.
        rbDrawable.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
        radioButton.setBackground(rbDrawable);
    }

    /**
     * A fixed HTML head fragment for web views. It sets the device-width viewport, allows zoom
     * between 0.7 and 2.0, and limits images to the container width.
     */
    public static String getHTMLHeader(){
        return "<header><meta name='viewport' content='width=device-width, " +
                "initial-scale=1.0, maximum-scale=2.0, minimum-scale=0.7, user-scalable=yes'>" +
                "<style>img{max-width:100%}</style>"+
                "</header>";
    }

    public static String getReportJson(Context context, Report report,String uid, String subuid, String rhash) {
        return "";
    }

    /**
     * Maps report types 1 to 6 to English titles. Any other value, including 0, gives "".
     */
    private static String getReportTitle(int reportType, Context  context) {
        String reportTitle = "";
        switch (reportType)
        {
            case 1:
                reportTitle = "Non conformance";
                break;
            case 2:
                reportTitle = "Observation";
                break;
            case 3:
                reportTitle = "Improvement";
                break;
            case 4:
                reportTitle = "Accident";
                break;
            case 5:
                reportTitle = "Near miss";
                break;
            case 6:
                reportTitle = "Prevention";
                break;
        }

        return reportTitle;
    }
}
