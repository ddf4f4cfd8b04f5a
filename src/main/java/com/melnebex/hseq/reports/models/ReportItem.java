/*
 * Holds one field of a report form: its title, storage key, field and sub-type, the entered value
 * and the selection indexes, plus display flags for the form and the PDF. Every constructor chains
 * to the five-argument one, which also resets index from the field type. getSecondValue and
 * getThirdValue resolve the value and the 1-based second and third indexes against an HSEQField
 * option tree. The result is a label chosen for the context by HSEQEditorUtils. Instances are
 * Serializable, and no field is transient, so the nested radiobutton_largetext item is written
 * along with them.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;

import java.io.Serializable;

public class ReportItem implements Serializable {
	/**
	 * Serialized instances only deserialize while this value matches the one they were written
	 * with.
	 */
	private static final long serialVersionUID = 1L;
	
	public enum TextFieldTypeEnum {date,datetime,number,normal, phone
	}
	public enum SpinnerTypeEnum {normal,receiver
	}
	public enum FieldTypeEnum {textfield, largetext, spinner, connected_spinner, radiobutton, label, radiobutton_largetext, checkbox, gps, sign, checkpoint_line;
		/**
		 * Maps a type name to its constant by exact, case-sensitive comparison; null or any
		 * unknown string, such as "Spinner", falls back to textfield instead of throwing as
		 * valueOf would.
		 */
		public static FieldTypeEnum getFieldType(String fieldString)
		{
			if ("textfield".equals(fieldString))
				return textfield;
			else if ("largetext".equals(fieldString))
				return largetext;
			else if ("spinner".equals(fieldString))
				return spinner;
			else if ("radiobutton".equals(fieldString))
				return radiobutton;
			else if ("checkbox".equals(fieldString))
				return checkbox;
			else if ("label".equals(fieldString))
				return label;
			else if ("radiobutton_largetext".equals(fieldString))
					return radiobutton_largetext;
			else if ("gps".equals(fieldString))
				return gps;
			else if ("connected_spinner".equals(fieldString))
				return connected_spinner;
			else if ("sign".equals(fieldString))
				return sign;
			else if ("checkpoint_line".equals(fieldString))
				return checkpoint_line;
			else
				return textfield;
		}
	}
	private String title;
	private String dbId;
	private String value;
	/**
	 * Position of the chosen entry; set from the field type at construction, so a radiobutton
	 * starts at 1 and every other type at 0.
	 */
	private int index;
	/**
	 * 1-based positions into the children of the selected option, and into that child's children,
	 * as read by getSecondValue and getThirdValue.
	 */
	private int index_second;
	private int index_third;
	private boolean mandatory;
	/**
	 * Both visibility flags default to true, so an item shows in the form and in the PDF unless
	 * turned off.
	 */
	private boolean showInForm = true;
	private boolean showInPdf = true;

	private int spinnerArrayId;
	private int largeEditFieldId;
	private FieldTypeEnum fieldType;
	private TextFieldTypeEnum textfieldType;
	/**
	 * Nested item that carries the largetext part of a radiobutton_largetext field.
	 */
	private ReportItem radiobutton_largetext;
	private SpinnerTypeEnum spinnerType = SpinnerTypeEnum.normal;

	private String xmlTitle;
	private String checkboxStrings;
	private String hint;
	/**
	 * Defaults to "qr" unless setModule is called.
	 */
	private String module = "qr";

	public ReportItem(String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType,
					  String dbId, boolean mandatory) {
		this.title = title;
		this.fieldType = fieldType;
		this.textfieldType = textfieldType;
		this.dbId = dbId;
		this.mandatory = mandatory;
		// Called for its side effect: it overwrites index with the start value for the field type.
		getDefaultIndex();
	}

	/**
	 * showInForm is assigned after chaining because the delegated constructor leaves it at its
	 * default of true.
	 */
	public ReportItem(String title, FieldTypeEnum fieldType, String dbId,
					  boolean mandatory, boolean showInForm) {
		this(title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory);
		this.showInForm = showInForm;
	}

	public ReportItem(String title, FieldTypeEnum fieldType, String dbId,
					  boolean mandatory) {
		this(title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory);
	}

	/**
	 * Stores spinnerArrayId after the shared initialisation done by the chained constructor.
	 */
	public ReportItem(String title, FieldTypeEnum fieldType,
					  TextFieldTypeEnum textfieldType, String dbId, boolean mandatory,
					  int spinnerArrayId) {
		this(title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory);
		this.spinnerArrayId = spinnerArrayId;
	}

	/**
	 * Resets index as well as returning it, so calling it later discards any index set through
	 * setIndex; for example, a radiobutton with index 3 is set back to 1.
	 */
	public int getDefaultIndex() {
		// radiobuttons start at index '1', everything else at '0'
		if (fieldType == FieldTypeEnum.radiobutton)
			index = 1;
		else
			index = 0;
		return index;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}



	public FieldTypeEnum getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldTypeEnum fieldType) {
		this.fieldType = fieldType;
	}

	public TextFieldTypeEnum getTextfieldType() {
		return textfieldType;
	}

	public void setTextfieldType(TextFieldTypeEnum textfieldType) {
		this.textfieldType = textfieldType;
	}

	public int getSpinnerArrayId() {
		return spinnerArrayId;
	}

	public void setSpinnerArrayId(int spinnerArrayId) {
		this.spinnerArrayId = spinnerArrayId;
	}

	public int getLargeEditFieldId() {
		return largeEditFieldId;
	}

	public void setLargeEditFieldId(int largeEditFieldId) {
		this.largeEditFieldId = largeEditFieldId;
	}

	public ReportItem getRadiobutton_largetext() {
		return radiobutton_largetext;
	}

	public void setRadiobutton_largetext(ReportItem radiobutton_largetext) {
		this.radiobutton_largetext = radiobutton_largetext;
	}

	public SpinnerTypeEnum getSpinnerType() {
		return spinnerType;
	}

	public void setSpinnerType(SpinnerTypeEnum spinnerType) {
		this.spinnerType = spinnerType;
	}

	public boolean isShowInForm() {
		return showInForm;
	}

	public void setShowInForm(boolean showInForm) {
		this.showInForm = showInForm;
	}

	public String getXmlTitle() {
		return xmlTitle;
	}

	public void setXmlTitle(String xmlTitle) {
		this.xmlTitle = xmlTitle;
	}

	public String getCheckboxStrings() {
		return checkboxStrings;
	}

	public void setCheckboxStrings(String checkboxStrings) {
		this.checkboxStrings = checkboxStrings;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public int getIndex_second() {
		return index_second;
	}

	public void setIndex_second(int index_second) {
		this.index_second = index_second;
	}
	
	public int getIndex_third() {
		return index_third;
	}

	public void setIndex_third(int index_third) {
		this.index_third = index_third;
	}

	/**
	 * Finds the option whose id equals value and returns the label of its child at index_second -
	 * 1, so index_second 1 selects the first child. If no option matches, including when value is
	 * null, the result is the empty string. index_second must be at least 1 and within the child
	 * count, or the lookup fails.
	 */
	public String getSecondValue(HSEQField field, Context context)
	{
		for (int i=0; i<field.getOptions().size();i++)
		{
			HSEQOption opt = field.getOptions().get(i);
			if (opt.getId().equals(this.value))
			{
				return HSEQEditorUtils.getLanguageLabelByLabels(context, opt.getChildren().get(this.getIndex_second()-1).getLabels()).getValue();
			}
		}
		return "";
	}

	/**
	 * Walks one level deeper than getSecondValue: from the matched option it takes child
	 * index_second - 1, then that child's child index_third - 1, so indexes 2 and 1 give the first
	 * child of the second child. It returns the same empty string when no option id equals value.
	 */
	public String getThirdValue(HSEQField field, Context context)
	{
		for (int i=0; i<field.getOptions().size();i++)
		{
			HSEQOption opt = field.getOptions().get(i);
			if (opt.getId().equals(this.value))
			{
				return HSEQEditorUtils.getLanguageLabelByLabels(context, opt.getChildren().get(this.getIndex_second()-1).getChildren().get(this.getIndex_third()-1).getLabels()).getValue();
			}
		}
		return "";
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public boolean isShowInPdf() {
		return showInPdf;
	}

	public void setShowInPdf(boolean showInPdf) {
		this.showInPdf = showInPdf;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
}
