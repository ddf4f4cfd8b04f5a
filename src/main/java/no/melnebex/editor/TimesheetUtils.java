/*
 * Looks up option lists and their display titles in JSON definitions kept in shared preferences,
 * parsing them with fastjson into field, option and label objects. getOptionList is the base: it
 * reads the "HSEQEditor" array for most columns, or the "HSEQVariousEditor" object for five fixed
 * columns, and returns the matching field's options behind a blank first entry. The other methods
 * build on it to get the children of one option, titles in the user's language, or one label for
 * an id. getDBLanguage turns the language code in preferences into the code the stored labels use.
 */
package no.melnebex.editor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class TimesheetUtils {
    /**
     * Index 0 is always a new empty HSEQOption, followed by the matched field's options. An empty
     * column, no stored JSON or no matching field leaves only that entry. The kind filter applies
     * only to the five fixed columns.
     */
    public static List getOptionList(String column, SharedPreferencesHelper sf, String kind){
        List list = new ArrayList();
        list.add(new HSEQOption());
        if(StringUtils.isEmpty(column)){
            return list;
        }
        // These five names are matched against field_mark in a single JSON object; any other name
        // is matched against column across the groups of the JSON array.
        if(!column.equals("category") && !column.equals("document_type")
                && !column.equals("main_cause") && !column.equals("extent_damage")
                && !column.equals("time_type")){
            String value = sf.getValue("HSEQEditor");
            if(value != null && value.length() != 0){
                JSONArray jsonArray = JSON.parseArray(value);
                for (int i = 0; i < jsonArray.size(); i++) {
                    // Groups and their fields are scanned in order. The first field whose column
                    // matches ends the whole search, so a duplicate column in a later group is
                    // never reached.
                    JSONArray fieldArray = jsonArray.getJSONObject(i).getJSONArray("fields");
                    if(fieldArray.size() > 0){
                        for (int n = 0; n < fieldArray.size(); n++) {
                            JSONObject jsonObject2 = (JSONObject) fieldArray.get(n);
                            HSEQField hseqField = JSON.parseObject(jsonObject2.toJSONString(), HSEQField.class);
                            if (hseqField.getColumn().equals(column)) {
                                JSONArray jsonArray2 = (JSONArray) jsonObject2.get("options");
                                if (jsonArray2 != null) {
                                    ArrayList<HSEQOption> options = new ArrayList<HSEQOption>();
                                    for (int j = 0; j < jsonArray2.size(); j++) {
                                        JSONObject jsonObject3 = jsonArray2.getJSONObject(j);
                                        HSEQOption hseqOption = JSON.parseObject(jsonObject3.toJSONString(), HSEQOption.class);
                                        options.add(hseqOption);
                                        // Each option's labels are rebuilt from its "text" array,
                                        // replacing whatever labels value the bean parse produced.
                                        JSONArray jsonArray3 = jsonObject3.getJSONArray("text");
                                        ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();
                                        for (int k = 0; k < jsonArray3.size(); k++) {
                                            HSEQLabel hseqLabel = JSON.parseObject(jsonArray3.get(k).toString(), HSEQLabel.class);
                                            labels.add(hseqLabel);
                                        }
                                        hseqOption.setLabels(labels);
                                    }
                                    hseqField.setOptions(options);
                                }

                                // With no "options" key nothing is appended, but the method still
                                // returns here, so later groups are not searched.
                                if (hseqField.getOptions() != null) {
                                    list.addAll(hseqField.getOptions());
                                }
                                return list;
                            }
                        }
                    }
                }
            }
        }else{
            String value = sf.getValue("HSEQVariousEditor");
            if(value != null && value.length() != 0){
                JSONObject jsonObject = JSON.parseObject(value);
                JSONArray jsonArray = (JSONArray) jsonObject.get("fields");
                if(jsonArray != null && jsonArray.size() > 0){
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jsonObject2 = (JSONObject) jsonArray.get(i);
                        HSEQField hseqField = JSON.parseObject(jsonObject2.toJSONString(), HSEQField.class);
                        // Only the first field whose field_mark matches is used; the break after
                        // its options stops the scan.
                        if (hseqField.getField_mark().equals(column)) {
                            JSONArray jsonArray2 = (JSONArray) jsonObject2.get("options");

                            for (int j = 0; j < jsonArray2.size(); j++) {
                                JSONObject jsonObject3 = jsonArray2.getJSONObject(j);
                                HSEQOption hseqOption = JSON.parseObject(jsonObject3.toJSONString(), HSEQOption.class);
                                JSONArray jsonArray3 = jsonObject3.getJSONArray("text");
                                ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();
                                for (int k = 0; k < jsonArray3.size(); k++) {
                                    HSEQLabel hseqLabel = JSON.parseObject(jsonArray3.get(k).toString(), HSEQLabel.class);
                                    labels.add(hseqLabel);
                                }
                                hseqOption.setLabels(labels);

                                // Empty kind or "-99" keeps every option; "-100" keeps kinds "1",
                                // "2" and "3"; "-101" keeps any other non-null kind; every other
                                // value keeps none. For example, "-101" keeps kind "4" but drops
                                // kind "2" and an option with no kind.
                                if(StringUtils.isEmpty(kind)||kind.equals("-99")){
                                    list.add(hseqOption);
                                }else if(kind.equals("-100")||kind.equals("-101")){
                                    if(kind.equals("-100")){
                                        if(hseqOption.getKind()!=null&&(hseqOption.getKind().equals("1")||hseqOption.getKind().equals("2")||hseqOption.getKind().equals("3"))){
                                            list.add(hseqOption);
                                        }
                                    }else{
                                        if(hseqOption.getKind()!=null&&!(hseqOption.getKind().equals("1")||hseqOption.getKind().equals("2")||hseqOption.getKind().equals("3"))){
                                            list.add(hseqOption);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

        return list;
    }
    /**
     * Passes kind "1", which matches no filter case, so the five fixed columns yield only the
     * blank entry; other columns ignore kind.
     */
    public static List getOptionList(String column, SharedPreferencesHelper sf){
        return getOptionList(column,sf,"1");
    }
    @SuppressWarnings("rawtypes")
    public static List getOptionList(String column, String dbId, SharedPreferencesHelper sf){
        List list = getOptionList(column, sf);
        for (int i = 0; i < list.size(); i++) {
            HSEQOption hseqOption = (HSEQOption) list.get(i);
            if(hseqOption.getId() != null && hseqOption.getId().equals(dbId)){
                return hseqOption.getChildren();
            }
        }
        return null;
    }
    /**
     * Takes each child's first "text" label in the user's language. A child with no text or no
     * such label adds nothing, so titles need not line up with the children.
     */
    public static List getTitleList(String column, String dbId, SharedPreferencesHelper sf){
        List optionList = TimesheetUtils.getOptionList(column, dbId, sf);
        String language = sf.getValue(SharedPreferencesHelper.LANGUAGE);
        String dbLanguage = getDBLanguage(language);
        List list = new ArrayList();
        if(optionList == null){
            return list;
        }

        for (int i = 0; i < optionList.size(); i++) {
            HSEQOption hseqOption = (HSEQOption) optionList.get(i);
            if(hseqOption.getText() != null){
                for (int j = 0; j < hseqOption.getText().size(); j++) {
                    HSEQLabel hseqLabel = hseqOption.getText().get(j);
                    if(hseqLabel.getLanguage().equals(dbLanguage)){
                        list.add(hseqLabel.getValue());
                        break;
                    }
                }
            }
        }
        return list;
    }
    public static List getTitleList(String column, SharedPreferencesHelper sf, String kind){
        List list = new ArrayList();
        // The empty string mirrors the empty option at index 0, keeping titles in step with the
        // option list; an option without a label in the current language takes its first label,
        // or an empty title, to keep that alignment.
        list.add("");

        // Titles are built only when "HSEQEditor" is stored, even for the five columns whose
        // options come from "HSEQVariousEditor".
        String value = sf.getValue("HSEQEditor");
        if(value != null && value.length() != 0){
            String language = sf.getValue(SharedPreferencesHelper.LANGUAGE);
            String dbLanguage = getDBLanguage(language);
            // The list's blank first option has null labels and adds no title; the leading ""
            // above stands in for it.
            List optionList = TimesheetUtils.getOptionList(column, sf,kind);

            for (int i = 0; i < optionList.size(); i++) {
                HSEQOption hseqOption = (HSEQOption) optionList.get(i);
                if(hseqOption.getLabels() != null){
                    int size = list.size();
                    for (int j = 0; j < hseqOption.getLabels().size(); j++) {
                        HSEQLabel hseqLabel = hseqOption.getLabels().get(j);
                        // Example: preference "no" maps to "nb_NO", so labels en_US "Yes" and
                        // nb_NO "Ja" give "Ja".
                        if(hseqLabel.getLanguage().equals(dbLanguage)){
                            list.add(hseqLabel.getValue());
                            break;
                        }
                    }
                    if(list.size() == size){
                        list.add(hseqOption.getLabels().isEmpty() ? "" : hseqOption.getLabels().get(0).getValue());
                    }
                }

            }
        }
        return list;
    }
    public static List getTitleList(String column, SharedPreferencesHelper sf){
        return getTitleList(column,sf,"1");
    }
    /**
     * Returns "" when column or sf is null, no option matches, or the match has no labels. dbId is
     * the receiver of equals, so it must not be null; the blank entry's null id simply fails to
     * match.
     */
    public static String getValueByDbId(String column, String dbId, SharedPreferencesHelper sf){
        if(column==null||sf==null){
            return "";
        }else{
            List list = TimesheetUtils.getOptionList(column, sf);
            for (int i = 0; i < list.size(); i++) {
                HSEQOption hseqOption = (HSEQOption) list.get(i);
                if(dbId.equals(hseqOption.getId())){
                    if(hseqOption.getLabels() != null){
                        return getLanguageLabelByLabels(sf,hseqOption.getLabels()).getValue();
                    }
                }
            }
            return "";
        }
    }
    /**
     * A single label is returned whatever its language. Otherwise the first label in the mapped
     * preference language wins, falling back to the first label. An empty list makes get(0) throw.
     */
    public static HSEQLabel getLanguageLabelByLabels(SharedPreferencesHelper sf,List<HSEQLabel> labels){
        if(labels.size()==1){
            return labels.get(0);
        }else{
            String language = sf.getValue(SharedPreferencesHelper.LANGUAGE);
            String dbLanguage = getDBLanguage(language);
            for (int j = 0; j < labels.size(); j++) {
                HSEQLabel hseqLabel = labels.get(j);
                if(hseqLabel.getLanguage().equals(dbLanguage)){
                    return hseqLabel;
                }
            }
            return labels.get(0);
        }
    }
    /**
     * Null or empty input falls back to AppConfiguration.DEFAULT_LANG before mapping. Several
     * Swedish spellings all become "sv_SE", and an unlisted code is returned unchanged: "da" gives
     * "da_DK", "de" stays "de".
     */
    public static String getDBLanguage(String c){
        //判断默认语言是什么
        String language = c;
        if(language == null || language.length() == 0){
            language = AppConfiguration.DEFAULT_LANG;
        }
        //拼成DB支持的语言
        if(language.equals("en")){
            language = "en_US";
        }else if(language.equals("no")){
            language = "nb_NO";
        }else if(language.equals("da")){
            language = "da_DK";
        }else if(language.equals("se") || language.equals("sv") || language.equals("sv-SE")||language.equals("sv_SE")){
            language = "sv_SE";
        }else if(language.equals("nl")){
            language = "nl";
        }else if(language.equals("pl")){
            language = "pl_PL";
        }else if (language.equals("pt")){
            language = "pt_BR";
        }else if (language.equals("fo")){
            language = "fo_FO";
        }
        return language;
    }
}
