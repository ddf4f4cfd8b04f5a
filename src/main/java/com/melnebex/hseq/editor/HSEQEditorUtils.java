/*
 * Reads form definitions stored as JSON, either from shared preferences under "HSEQEditor" and
 * "HSEQIAEditor" or passed in as strings, and turns them into model objects with fastjson. Report
 * types are addressed by a 1-based position in the editor array, and getHSEQFieldByJSONObject
 * rebuilds each field's labels, help texts, options and nested child options for both report and
 * IA forms. IA editors are parsed as categories of IA types with fields and checkpoints, in either
 * a V1 array or a V2 object layout. Localised text is chosen by mapping the app's language setting
 * through getDBLanguage and matching it against each label's language. Nothing is cached, so each
 * call parses the stored string again.
 */
package com.melnebex.hseq.editor;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.editor.model.IACategory;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class HSEQEditorUtils {


    /**
     * Looks up the display title of a report type by its 1-based position in the stored editor
     * array and returns the label for the current app language. The empty cases differ: a null
     * context or a position past the end gives "", while a missing or empty stored editor gives
     * null, so callers must handle both.
     */
    public static String getReportTitleByIndex(Context context, int position) {
        if (context == null) {
            return "";
        }

        SharedPreferencesHelper preferencesHelper = new SharedPreferencesHelper(context);
        String hseqEditor = preferencesHelper.getValue("HSEQEditor");
        if (hseqEditor == null || hseqEditor.length() == 0) {
            return null;
        }
        JSONArray array = JSON.parseArray(hseqEditor);
        // The check uses position - 1 as the index. With three report types stored, position 3
        // reads index 2, and position 4 returns "" because 3 <= 3.
        if (array.size() <= position - 1) {
            return "";
        }
        JSONObject hseqEditorJSONObject = array.getJSONObject(position - 1);
        // Each entry must have a "label" array, whose items are turned into HSEQLabel objects
        // before the language is chosen.
        JSONArray labelArray = hseqEditorJSONObject.getJSONArray("label");
        List<HSEQLabel> hseqLabels = new ArrayList<>();
        for (int i = 0; i < labelArray.size(); i++) {
            hseqLabels.add(JSON.parseObject(labelArray.getString(i), HSEQLabel.class));
        }
        // Uses the SharedPreferencesHelper overload with the helper already built here. That
        // overload expects at least one label.
        String reportTitle = getLanguageLabelByLabels(preferencesHelper, hseqLabels).getValue();
        return reportTitle;
    }

    /**
     * Reports whether the report type at the 1-based position is marked GDPR sensitive. A null
     * context, nothing stored or a position past the end all give false.
     */
    public static boolean getGDPR(Context context, int position) {
        if (context == null) {
            return false;
        }
        SharedPreferencesHelper preferencesHelper = new SharedPreferencesHelper(context);
        String hseqEditor = preferencesHelper.getValue("HSEQEditor");
        if (hseqEditor == null || hseqEditor.length() == 0) {
            return false;
        }
        JSONArray array = JSON.parseArray(hseqEditor);
        if (array.size() <= position - 1) {
            return false;
        }
        // fastjson's getString gives the text form of the value, so only a "gdpr_sensitive" whose
        // text is exactly "1" counts. An absent key, "0" or any other text stays false.
        String gdpr = array.getJSONObject(position - 1).getString("gdpr_sensitive");
        if (!StringUtils.isEmpty(gdpr) && gdpr.equals("1")) {
            return true;
        }
        return false;
    }


    /**
     * 根据报告类型获得字段类型map
     *
     * @param editor        字段设置
     * @param reportTypeId      所对应的report type
     */
    public static Map<String, HSEQField> getHSEQFieldMap(Report report, String editor, int reportTypeId) {
        // Builds a map from column name to fully parsed field for the report type at the 1-based
        // reportTypeId. As a side effect it copies that entry's "id" onto the report as its type
        // id. When the editor string is empty or the index is past the end, the report is left
        // untouched and an empty map is returned.
        Map<String, com.melnebex.hseq.editor.model.HSEQField> hseqFieldMap = new HashMap<>();
        if (editor == null || editor.length() == 0) {
            return hseqFieldMap;
        }
        JSONArray array = JSON.parseArray(editor);
        if (array.size() <= reportTypeId - 1) {
            return hseqFieldMap;
        }
        JSONObject object = array.getJSONObject(reportTypeId - 1);
        // This runs before the fields are read, so the report gets its type id even when the type
        // has no fields.
        report.setType_id(object.get("id").toString());
        JSONArray fieldArray = object.getJSONArray("fields");
        if (fieldArray.size() > 0) {
            for (int i = 0; i < fieldArray.size(); i++) {
                JSONObject fieldObject = (JSONObject) fieldArray.get(i);
                HSEQField hseqField = getHSEQFieldByJSONObject(fieldObject);
                // Fields are keyed by column with HashMap put, so when two fields share a column
                // the later one in the array replaces the earlier.
                hseqFieldMap.put(hseqField.getColumn(), hseqField);
            }
        }
        return hseqFieldMap;
    }

    /**
     * Binds the flat properties of one field with fastjson, then rebuilds each nested list from
     * the raw JSON by hand: labels, optional help labels, second- and third-level labels for
     * cascading dropdowns, and options with their own labels and children. Both the report path
     * and the IA checklist path call it, so a change here affects both. The field must have a
     * "type" and a "label" array.
     */
    private static HSEQField getHSEQFieldByJSONObject(JSONObject fieldObject) {
        HSEQField hseqField = JSON.parseObject(fieldObject.toJSONString(), HSEQField.class);
        JSONArray labelArray = fieldObject.getJSONArray("label");
        ArrayList<HSEQLabel> hseqLabels = new ArrayList<>();
        for (int j = 0; j < labelArray.size(); j++) {
            hseqLabels.add(JSON.parseObject(labelArray.getString(j), HSEQLabel.class));
        }

        hseqField.setLabels(hseqLabels);        //multi labels


        JSONArray labelHelpArray = fieldObject.getJSONArray("labelHelp");
        //labelHelps 有可能为空
        if (labelHelpArray != null) {
            ArrayList<HSEQLabel> labelHelps = new ArrayList<>();
            for (int j = 0; j < labelHelpArray.size(); j++) {
                labelHelps.add(JSON.parseObject(labelHelpArray.getString(j), HSEQLabel.class));
            }
            hseqField.setLabelHelps(labelHelps);
        }
        //处理二级分类下拉框数据
        if (hseqField.getType().equals("dropdown2") || hseqField.getType().equals("dropdown3")) {
            // For "dropdown2" and "dropdown3" the "label2" array must be present. "label3" is
            // read, and must exist, only for "dropdown3".
            JSONArray label2Array = fieldObject.getJSONArray("label2");
            ArrayList<HSEQLabel> hseqLabel2s = new ArrayList<>();
            for (int j = 0; j < label2Array.size(); j++) {
                hseqLabel2s.add(JSON.parseObject(label2Array.getString(j), HSEQLabel.class));
            }
            hseqField.setLabel2s(hseqLabel2s);

            //处理三级分类下拉框数据
            if (hseqField.getType().equals("dropdown3")) {
                JSONArray label3Array = fieldObject.getJSONArray("label3");
                ArrayList<HSEQLabel> hseqLabel3s = new ArrayList<>();
                for (int j = 0; j < label3Array.size(); j++) {
                    hseqLabel3s.add(JSON.parseObject(label3Array.getString(j), HSEQLabel.class));
                }
                hseqField.setLabel3s(hseqLabel3s);
            }
        }

        // Options are optional. When they are absent, setOptions is not called and the field keeps
        // whatever the binding produced.
        JSONArray optionArray = (JSONArray) fieldObject.get("options");
        if (optionArray != null) {
            ArrayList<HSEQOption> options = new ArrayList<>();
            for (int j = 0; j < optionArray.size(); j++) {
                JSONObject optionObject = optionArray.getJSONObject(j);
                HSEQOption option = JSON.parseObject(optionObject.toJSONString(), HSEQOption.class);
                // Every option must have a "text" array, whose entries become the option's labels.
                JSONArray textArray = optionObject.getJSONArray("text");
                ArrayList<HSEQLabel> labels = new ArrayList<>();
                for (int k = 0; k < textArray.size(); k++) {
                    labels.add(JSON.parseObject(textArray.get(k).toString(), HSEQLabel.class));
                }
                option.setLabels(labels);
                // Children are built only for cascading types. For any other type a "children" key
                // in the JSON is not rebuilt here.
                if (hseqField.getType().equals("dropdown2") || hseqField.getType().equals("dropdown3")) {

                    JSONArray childArray = (JSONArray) optionObject.get("children");
                    // A cascading option always receives a children list, which is empty when the
                    // JSON has no "children".
                    ArrayList<HSEQOption> childs = new ArrayList<>();
                    if (childArray != null) {
                        for (int k = 0; k < childArray.size(); k++) {
                            JSONObject childObject = childArray.getJSONObject(k);
                            HSEQOption optionChild = JSON.parseObject(childObject.toJSONString(), HSEQOption.class);
                            JSONArray textChildArray = childObject.getJSONArray("text");
                            ArrayList<HSEQLabel> labelChilds = new ArrayList<>();
                            for (int g = 0; g < textChildArray.size(); g++) {
                                labelChilds.add(JSON.parseObject(textChildArray.get(g).toString(), HSEQLabel.class));
                            }

                            // Only three-level dropdowns go one level deeper. A second-level
                            // option gets children only when its JSON has a "children" array;
                            // otherwise setChildren is not called for it.
                            if (hseqField.getType().equals("dropdown3")) {
                                JSONArray thirdArray = (JSONArray) childObject.get("children");
                                ArrayList<HSEQOption> thirdOptions = new ArrayList<>();
                                if (thirdArray != null) {
                                    for (int g = 0; g < thirdArray.size(); g++) {
                                        JSONObject thirdOptionObject = thirdArray.getJSONObject(g);
                                        HSEQOption thirdOption = JSON.parseObject(thirdOptionObject.toJSONString(), HSEQOption.class);
                                        JSONArray textThirdArray = thirdOptionObject.getJSONArray("text");
                                        ArrayList<HSEQLabel> thirdOptionHseqLabels = new ArrayList<>();
                                        for (int w = 0; w < textThirdArray.size(); w++) {
                                            thirdOptionHseqLabels.add(JSON.parseObject(textThirdArray.get(w).toString(), HSEQLabel.class));
                                        }
                                        thirdOption.setLabels(thirdOptionHseqLabels);
                                        thirdOptions.add(thirdOption);
                                    }
                                    optionChild.setChildren(thirdOptions);
                                }

                            }

                            optionChild.setLabels(labelChilds);
                            childs.add(optionChild);
                        }
                    }
                    option.setChildren(childs);

                }
                options.add(option);
            }
            hseqField.setOptions(options);
        }
        return hseqField;
    }

    /**
     * Parses the V1 IA editor layout: a top-level JSON array of categories. Each category needs a
     * "label" array and may have an "iaTypes" array, which is handed to getIAEditorChecklists.
     * Null or empty input gives an empty list.
     */
    public static ArrayList<IACategory> getIACategoryList(String editor) {
        ArrayList<IACategory> categories = new ArrayList<>();
        if (editor == null || editor.length() == 0) {
            return categories;
        }
        JSONArray array = JSON.parseArray(editor);
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = (JSONObject) array.get(i);
            IACategory category = JSON.parseObject(object.toJSONString(), IACategory.class);

            JSONArray labelsArray = object.getJSONArray("label");
            ArrayList<HSEQLabel> labels = new ArrayList<>();
            for (int j = 0; j < labelsArray.size(); j++) {
                labels.add(JSON.parseObject(((JSONObject) labelsArray.get(j)).toJSONString(), HSEQLabel.class));
            }
            category.setLabels(labels);
            // A missing key and an explicit null both skip the call, so such a category keeps
            // whatever the binding set for its IA types.
            if (object.containsKey("iaTypes") && object.getJSONArray("iaTypes") != null) {
                category.setIaTypes(getIAEditorChecklists(object.getJSONArray("iaTypes").toJSONString()));
            }
            categories.add(category);
        }
        return categories;
    }

    public static ArrayList<IACategory> getIACategoryList(SharedPreferencesHelper preferencesHelper) {

        // Reads the stored IA editor and picks a parser by format. HSEQReportsUtils.isIAEditorV2
        // decides whether the string is a V2 object with a "categories" array or a V1 bare array,
        // which the String overload handles.
        String iaEditor = preferencesHelper.getValue("HSEQIAEditor");
        //Check if its a new version
        if (HSEQReportsUtils.isIAEditorV2(preferencesHelper)) {
            //V2 stucture
            ArrayList<IACategory> categories = new ArrayList<>();
            if (iaEditor == null || iaEditor.length() == 0) {
                return categories;
            }
            try {
                JSONObject object = JSON.parseObject(iaEditor);
                // An object without "categories" gives an empty list rather than an error.
                if (object.containsKey("categories")) {
                    JSONArray array = object.getJSONArray("categories");
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject objectIacategory = (JSONObject) array.get(i);
                        IACategory category = JSON.parseObject(objectIacategory.toJSONString(), IACategory.class);

                        JSONArray labelsArray = objectIacategory.getJSONArray("label");
                        ArrayList<HSEQLabel> labels = new ArrayList<>();
                        for (int j = 0; j < labelsArray.size(); j++) {
                            labels.add(JSON.parseObject(((JSONObject) labelsArray.get(j)).toJSONString(), HSEQLabel.class));
                        }
                        category.setLabels(labels);
                        if (objectIacategory.containsKey("iaTypes") && objectIacategory.getJSONArray("iaTypes") != null) {
                            ArrayList<IAEditor> iaEditors = getIAEditorChecklists(objectIacategory.getJSONArray("iaTypes").toJSONString());
                            for (int j = 0; j < iaEditors.size(); j++) {
                                // Unlike the V1 path, V2 copies the owning category's labels onto
                                // each of its IA types.
                                iaEditors.get(j).setCategoryLabels(category.getLabels());
                            }
                            category.setIaTypes(iaEditors);
                        }
                        categories.add(category);
                    }
                }
                return categories;
            } catch (Exception e) {
                e.printStackTrace();
                return categories;
            }

        } else {
            //V1 structure
            return getIACategoryList(iaEditor);
        }
    }


    /**
     * 获取editor中的IA Editor
     */
    public static Map<String, HSEQField> getIAEditorFieldsMap(SharedPreferencesHelper preferencesHelper, String IAEditorId) {
        // Collects the fields of IA types into one map keyed by column. With a non-empty
        // IAEditorId, only the matching type in each category adds fields; with an empty or null
        // id, the first type of each category is used. For example, with category A holding t1 and
        // t2 and category B holding t3, id "t2" gives only t2's fields, while an empty id merges
        // t1 and t3, and t3 wins any shared column.
        Map<String, HSEQField> iaFields = new HashMap<>();
        String iaEditor = preferencesHelper.getValue("HSEQIAEditor");
        if (iaEditor == null || iaEditor.length() == 0) {
            return iaFields;
        }
        ArrayList<IACategory> categories = getIACategoryList(preferencesHelper);
        for (int i = 0; i < categories.size(); i++) {
            IACategory category = categories.get(i);
            for (int j = 0; j < category.getIaTypes().size(); j++) {
                IAEditor iaEditorFinal = category.getIaTypes().get(j);
                // Types that don't match are skipped with continue, so the break below is reached
                // only at the first type that passes this check.
                if (!StringUtils.isEmpty(IAEditorId) && !iaEditorFinal.getId().equals(IAEditorId)) {
                    continue;
                }
                ArrayList<HSEQField> fields = iaEditorFinal.getFields();
                if (fields != null) {
                    for (int k = 0; k < fields.size(); k++) {
                        HSEQField field = fields.get(k);
                        iaFields.put(field.getColumn(), field);
                    }
                }
                // The break stops the scan of this category after one type, whether or not that
                // type had fields, and the loop moves on to the next category.
                break;

            }
        }
        return iaFields;
    }

    /**
     * Parses an array of IA types. Each type needs a "label" array and a "checkpoints" array whose
     * entries each carry a "text" label array. It may also have a "fields" array, whose entries
     * are built by getHSEQFieldByJSONObject. Null or empty input gives an empty list.
     */
    public static ArrayList<IAEditor> getIAEditorChecklists(String editor) {
        ArrayList<IAEditor> categories = new ArrayList<>();
        if (editor == null || editor.length() == 0) {
            return categories;
        }
        JSONArray array = JSON.parseArray(editor);
        JSONArray labelsArray;
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = (JSONObject) array.get(i);
            IAEditor category = JSON.parseObject(object.toJSONString(), IAEditor.class);

            labelsArray = object.getJSONArray("label");
            ArrayList<HSEQLabel> labels = new ArrayList<>();
            for (int j = 0; j < labelsArray.size(); j++) {
                labels.add(JSON.parseObject(((JSONObject) labelsArray.get(j)).toJSONString(), HSEQLabel.class));
            }
            category.setLabels(labels);
            // If "fields" exists but is null, the type gets an empty list. If the key is missing,
            // setFields is not called at all.
            if (object.containsKey("fields")) {
                JSONArray fieldsArray = object.getJSONArray("fields");
                ArrayList<HSEQField> fields = new ArrayList<>();
                if (fieldsArray != null) {
                    HSEQField field;
                    for (int f = 0; f < fieldsArray.size(); f++) {
                        field = getHSEQFieldByJSONObject((JSONObject) fieldsArray.get(f));
                        fields.add(field);
                    }
                }
                category.setFields(fields);
            }

            // Checkpoints are read with no null check, so every type in the input must have this
            // array.
            JSONArray checkpointsArray = object.getJSONArray("checkpoints");
            ArrayList<IACheckpoint> checkpoints = new ArrayList<>();
            for (int j = 0; j < checkpointsArray.size(); j++) {
                JSONObject checkpointJSONObject = (JSONObject) checkpointsArray.get(j);
                IACheckpoint checkpoint = JSON.parseObject(checkpointJSONObject.toJSONString(), IACheckpoint.class);
                JSONArray textsArray = checkpointJSONObject.getJSONArray("text");
                ArrayList<HSEQLabel> texts = new ArrayList<>();
                for (int g = 0; g < textsArray.size(); g++) {
                    texts.add(JSON.parseObject(((JSONObject) textsArray.get(g)).toJSONString(), HSEQLabel.class));
                }
                checkpoint.setTexts(texts);
                checkpoints.add(checkpoint);
            }
            category.setCheckpoints(checkpoints);
            categories.add(category);
        }
        return categories;
    }


    /**
     * 根据app sp中的language语言，选取labels中对应的值
     *
     * @return 对应语言的label，不存在则返回第一条
     */
    public static HSEQLabel getLanguageLabelByLabels(Context context, List<HSEQLabel> fieldLabels) {
        // Chooses a label by turning the stored language setting into a database code and
        // comparing it with each label's language. For example, app language "no" becomes "nb_NO",
        // so from labels en_US and nb_NO the second is returned. An empty or null list gives a new
        // label with value "", and a single label is returned without its language being checked.
        if (fieldLabels == null || fieldLabels.size() == 0) {
            HSEQLabel label = new HSEQLabel();
            label.setValue("");
            return label;
        }
        if (fieldLabels.size() == 1) {      //只有一个，则直接返回
            return fieldLabels.get(0);
        }

        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        String language = (sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
        language = getDBLanguage(language);
        for (int i = 0; i < fieldLabels.size(); i++) {
            HSEQLabel fieldLabel = fieldLabels.get(i);
            // Every label compared here must have a non-null language, because equals is called on
            // it.
            if (fieldLabel.getLanguage().equals(language)) {
                return fieldLabel;
            }
        }

        //指定的语言不存在，则返回第一条
        return fieldLabels.get(0);
    }

    /**
     * Makes the same choice as the Context overload but reuses an existing helper. It has no
     * empty-list guard, so the list must be non-null and hold at least one entry.
     */
    public static HSEQLabel getLanguageLabelByLabels(SharedPreferencesHelper sharedPreferencesHelper, List<HSEQLabel> fieldLabels) {

        if (fieldLabels.size() == 1) {      //只有一个，则直接返回
            return fieldLabels.get(0);
        }

        String language = (sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
        language = getDBLanguage(language);
        for (int i = 0; i < fieldLabels.size(); i++) {
            HSEQLabel fieldLabel = fieldLabels.get(i);
            if (fieldLabel.getLanguage().equals(language)) {
                return fieldLabel;
            }
        }

        //指定的语言不存在，则返回第一条
        return fieldLabels.get(0);
    }


    /**
     * 将应用内部设置的language转化成数据库中label language
     */
    public static String getDBLanguage(String language) {
        // A null or empty setting falls back to AppConfiguration.DEFAULT_LANG, which then goes
        // through the same mapping.
        if (language == null || language.length() == 0) {
            language = AppConfiguration.DEFAULT_LANG;
        }
        // Codes not listed below pass through unchanged, so "de" stays "de". "nl" also maps to
        // itself.
        String dbLanguage = language;
        if (language.equals("en")) {
            dbLanguage = "en_US";
        } else if (language.equals("no")) {
            dbLanguage = "nb_NO";
        } else if (language.equals("da")) {
            dbLanguage = "da_DK";
        } else if (language.equals("se") || language.equals("sv") || language.equals("sv-SE") || language.equals("sv_SE")) {
            // Four spellings of Swedish, "se", "sv", "sv-SE" and "sv_SE", all become "sv_SE".
            dbLanguage = "sv_SE";
        } else if (language.equals("nl")) {
            dbLanguage = "nl";
        } else if (language.equals("pl")) {
            dbLanguage = "pl_PL";
        } else if (language.equals("pt")) {
            dbLanguage = "pt_BR";
        } else if (language.equals("fo")) {
            dbLanguage = "fo_FO";
        }
        return dbLanguage;
    }


    /**
     * 根据HSEQ Editor中的内容获取字段的下拉框选项，第一项为空选项
     */
    public static List<HSEQOption> getFieldOptionList(String fieldName, SharedPreferencesHelper sharedPreferencesHelper) {

        // Returns the options of the first field whose column equals fieldName in the first report
        // type, placed after one new empty HSEQOption. The blank first entry makes list positions
        // match a dropdown whose first row is blank. When nothing is stored or no field matches,
        // only that blank option is returned.
        List<HSEQOption> hseqOptions = new ArrayList<>();
        HSEQOption option = new HSEQOption();
        hseqOptions.add(option);
        String hseqEditor = sharedPreferencesHelper.getValue("HSEQEditor");
        if (hseqEditor == null || hseqEditor.length() == 0) {
            return hseqOptions;
        }
        JSONArray array = JSON.parseArray(hseqEditor);
        // Only index 0 of the editor array is searched, so a field defined only on another report
        // type is never found.
        JSONObject object = array.getJSONObject(0);
        JSONArray fieldArray = object.getJSONArray("fields");

        if (fieldArray.size() > 0) {
            for (int i = 0; i < fieldArray.size(); i++) {
                JSONObject fieldObject = (JSONObject) fieldArray.get(i);
                HSEQField hseqField = JSON.parseObject(fieldObject.toJSONString(), HSEQField.class);
                if (hseqField.getColumn().equals(fieldName)) {
                    JSONArray optionArray = (JSONArray) fieldObject.get("options");
                    if (optionArray != null) {
                        ArrayList<HSEQOption> options = new ArrayList<>();
                        for (int j = 0; j < optionArray.size(); j++) {
                            JSONObject optionObject = optionArray.getJSONObject(j);
                            // The option is added to the list before its labels are set. The list
                            // holds the same object, so it still receives the labels.
                            HSEQOption optionChild = JSON.parseObject(optionObject.toJSONString(), HSEQOption.class);
                            options.add(optionChild);
                            JSONArray textChildArray = optionObject.getJSONArray("text");
                            ArrayList<HSEQLabel> labels = new ArrayList<>();
                            for (int k = 0; k < textChildArray.size(); k++) {
                                labels.add(JSON.parseObject(textChildArray.get(k).toString(), HSEQLabel.class));
                            }
                            optionChild.setLabels(labels);
                        }
                        hseqField.setOptions(options);

                    }
                    // The method returns at the first matching column, so a later field with the
                    // same column is ignored.
                    hseqOptions.addAll(hseqField.getOptions());
                    return hseqOptions;
                }
            }
        }
        return hseqOptions;
    }


    /**
     * Builds the display titles of a field's options in the current language, starting with "" for
     * the blank row. Each option adds the first label whose language equals the mapped app
     * language. An option with no such label adds nothing, so titles line up with options only
     * when every option has that language.
     */
    public static List getFieldTitleList(String fieldName, SharedPreferencesHelper sharedPreferencesHelper) {

        List lists = new ArrayList<String>();
        lists.add("");

        String hseqEditor = sharedPreferencesHelper.getValue("HSEQEditor");
        if (hseqEditor == null || hseqEditor.length() == 0) {
            return lists;
        }
        String language = sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE);
        String dbLanguage = HSEQEditorUtils.getDBLanguage(language);
        List<HSEQOption> list = getFieldOptionList(fieldName, sharedPreferencesHelper);
        for (int i = 0; i < list.size(); i++) {
            HSEQOption hseqOption = list.get(i);
            if (hseqOption.getLabels() != null) {
                for (int j = 0; j < hseqOption.getLabels().size(); j++) {
                    HSEQLabel hseqLabel = hseqOption.getLabels().get(j);
                    if (hseqLabel.getLanguage().equals(dbLanguage)) {
                        lists.add(hseqLabel.getValue());
                        break;
                    }
                }
            }
        }
        return lists;
    }

    /**
     * Searches the options of every field for one whose id equals dbId. It returns "" when there
     * is no match or no label in the current language.
     */
    public static String getFieldNameByDbId(String dbId, SharedPreferencesHelper sharedPreferencesHelper) {

        if (dbId == null || sharedPreferencesHelper == null) {
            return "";
        }

        // Gathers the options of each field in the first report type that has an "options" array,
        // calling getFieldOptionList once per column. Each of these calls parses the stored editor
        // again and adds its own blank placeholder.
        List<HSEQOption> list = new ArrayList<>();
        String hseqEditor = sharedPreferencesHelper.getValue("HSEQEditor");
        if (hseqEditor != null && hseqEditor.length() > 0) {
            JSONArray fieldArray = JSON.parseArray(hseqEditor).getJSONObject(0).getJSONArray("fields");
            for (int i = 0; i < fieldArray.size(); i++) {
                JSONObject fieldObject = fieldArray.getJSONObject(i);
                if (fieldObject.getJSONArray("options") != null) {
                    list.addAll(getFieldOptionList(fieldObject.getString("column"), sharedPreferencesHelper));
                }
            }
        }
        for (int i = 0; i < list.size(); i++) {
            HSEQOption hseqOption = list.get(i);
            // A matching option with no label in the current language does not end the search;
            // later options with the same id are still tried.
            if (dbId.equals(hseqOption.getId()) && hseqOption.getLabels() != null) {
                String language = sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE);
                String dbLanguage = HSEQEditorUtils.getDBLanguage(language);
                for (int j = 0; j < hseqOption.getLabels().size(); j++) {
                    HSEQLabel hseqLabel = hseqOption.getLabels().get(j);
                    if (hseqLabel.getLanguage().equals(dbLanguage)) {
                        return hseqLabel.getValue();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Returns the position of the option whose id is dbId in the list from getFieldOptionList. The
     * blank placeholder shifts each real option up by one: options "a" and "b" give the list
     * blank, a, b, so dbId "b" yields 2. A null dbId, a null helper or no match gives -1.
     */
    public static int getFieldOptionIndexByDbId(String fieldName, String dbId, SharedPreferencesHelper sharedPreferencesHelper) {

        if (dbId == null || sharedPreferencesHelper == null) {
            return -1;
        }

        List<HSEQOption> list = getFieldOptionList(fieldName, sharedPreferencesHelper);
        for (int i = 0; i < list.size(); i++) {
            HSEQOption hseqOption = list.get(i);
            if (dbId.equals(hseqOption.getId())) {
                return i;
            }
        }

        return -1;
    }
}
