/*
 * Holds one timesheet entry as an ORMDroid entity. Start and end times are stored as minutes since
 * midnight, and worked time is split into normal, overtime50 and overtime100 hour/minute pairs.
 * init fills a fresh entry: it stamps the current moment as the date and takes start and end
 * either from saved settings or, when the last entry in the given list falls on the same day, by
 * continuing from that entry's end. isCompleted decides whether the required fields are filled.
 * The recap methods combine the hour/minute pairs and format them through Utils.
 */
package no.melnebex.model;

import android.content.Context;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import no.melnebex.editor.TimesheetUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

/**
 * Model: an item in a specific timesheet.
 *
 */
public class TimesheetItem extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primary key for ORMDroid; toString prints it together with indexOfTimesheet.
     */
    @Column(primaryKey = true)
    public int id;

    /**
     * Set from the index argument of init and stored under this explicit column name.
     */
    @Column(name = "indexOfTimesheet")
    public int indexOfTimesheet;

    /**
     * Epoch milliseconds as a decimal string, as written by init; init parses it back with
     * Long.parseLong, so any other content makes that parse throw.
     */
    public String date;

    /**
     * Calendar.DAY_OF_WEEK value, from 1 for Sunday to 7 for Saturday.
     */
    public Integer dateDayOfWeek;

    /**
     * Minutes since midnight, e.g. 480 is 08:00; endingTime uses the same scale.
     */
    public Integer startingTime;

    /**
     * isCompleted needs this to be non-zero, value 2 also requires customer and project, and
     * getTimeTypes asks for a different list when it is 3.
     */
    public int typeOfWork;

    public String customer;
    public String project;

    public int shouldBeInvoiced;

    public float materialCosts;

    public int driving;

    public String comments;

    public Integer endingTime;

    /**
     * The recap methods combine each pair as minutes + 60 * hours and unbox all of them, so these
     * must be non-null before a recap is built.
     */
    public Integer normalWorkingHours;
    public Integer normalWorkingMinutes;

    public Integer overtime50WorkingHours;
    public Integer overtime50lWorkingMinutes;

    public Integer overtime100WorkingHours;
    public Integer overtime100WorkingMinutes;

    public String otherDetails;

    public String extra1;
    public String extra2;

    public int hoursSet;

    /**
     * isCompleted returns false while this is 0.
     */
    public int deductLunch = 0;

    /**
     * Zero counts as no time type chosen, and isCompleted rejects it.
     */
    public int timeType = 0;


    /**
     * @param context   needed for time defaults
     * @param listItems (optional) needed for resetting time slots
     */
    public void init(int index, String date, Context context, List<TimesheetItem> listItems) {
        this.indexOfTimesheet = index;

        // The date is the current moment in epoch milliseconds.
        this.date = Long.toString(new Date().getTime());

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Taken from the same current moment, so it always agrees with the date above.
        this.dateDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        this.customer = "";
        this.project = "";
        this.materialCosts = 0;

        this.comments = "";
        this.otherDetails = "";

        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);

        // Only the last entry of the list is consulted; a null or empty list falls through to the
        // settings defaults.
        if (listItems != null && listItems.size() != 0) {
            TimesheetItem itemLatest = listItems.get(listItems.size() - 1);
            // Both timestamps are formatted with Utils.formatDate and compared as text, so entries
            // at different times of the same day count as equal.
            if (Utils.formatDate(null, new Date(Long.parseLong(itemLatest.getDate()))).equals(Utils.formatDate(null, new Date(Long.parseLong(this.date))))) {
                // The latest item's ending time is unboxed here, so it must be non-null. 1425
                // minutes is the 23:45 cutoff, and at or past it both times reset to 0.
                if (itemLatest.getEndingTime() >= 24 * 60 - 15) { // don't let start at 23:45 exactly or later
                    this.startingTime = 0;
                    this.endingTime = 0;
                } else {
                    // Continues from where the previous item ended. For example, a previous end of
                    // 600 (10:00) with SETTING11 = 960 gives start 600 and end 960, while a
                    // previous end of 1000 gives start 1000 and end 0, because the default end has
                    // already passed.
                    this.startingTime = itemLatest.getEndingTime();
                    if (this.startingTime < sph.getInt(SharedPreferencesHelper.SETTING11)) {
                        this.endingTime = sph.getInt(SharedPreferencesHelper.SETTING11);
                    } else {
                        this.endingTime = 0;
                    }
                }
            } else {
                // A different day falls back to the same defaults as an empty list.
                this.startingTime = sph.getInt(SharedPreferencesHelper.SETTING10);
                this.endingTime = sph.getInt(SharedPreferencesHelper.SETTING11);
            }
        } else {
            // defaults from settings
            this.startingTime = sph.getInt(SharedPreferencesHelper.SETTING10);
            this.endingTime = sph.getInt(SharedPreferencesHelper.SETTING11);
        }
    }

    public boolean isCompleted() {
        // Base requirements: a non-blank date, both times present, and non-zero typeOfWork and
        // timeType.
        boolean ret = this.date != null && this.date.trim().length() > 0 &&
                this.startingTime != null &&
                (this.typeOfWork != 0) &&
                this.endingTime != null &&
                this.timeType != 0
        ;

        // Work type 2 also needs a non-blank customer and project.
        if (this.typeOfWork == 2) {
            ret = ret && (this.customer != null) && (this.customer.trim().length() != 0);
            ret = ret && (this.project != null) && (this.project.trim().length() != 0);
        }

        // A zero deductLunch forces the result to false whatever the other checks gave; any
        // non-zero value leaves the result unchanged.
        if (this.deductLunch != 0) {
            ret = ret;
        } else {
            ret = false;
        }

        return ret;
    }

    // as text
    public String getHoursRecap() {
        // Each pair becomes total minutes, e.g. 7 h 30 min gives 450, and a null field throws
        // NullPointerException on unboxing. The three totals are joined as normal / overtime50 /
        // overtime100.
        int normal = normalWorkingMinutes + 60 * normalWorkingHours;
        int ot50 = overtime50lWorkingMinutes + 60 * overtime50WorkingHours;
        int ot100 = overtime100WorkingMinutes + 60 * overtime100WorkingHours;

        return Utils.getHoursString(normal) + " / " + Utils.getHoursString(ot50) + " / " + Utils.getHoursString(ot100);
    }

    public String getNormalHoursRecap() {
        int normal = normalWorkingMinutes + 60 * normalWorkingHours;

        return Utils.getHoursString(normal);
    }

    public String getOvertime50HoursRecap() {
        int ot50 = overtime50lWorkingMinutes + 60 * overtime50WorkingHours;
        return Utils.getHoursString(ot50);
    }

    public String getOvertime100HoursRecap() {
        int ot100 = overtime100WorkingMinutes + 60 * overtime100WorkingHours;
        return Utils.getHoursString(ot100);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndexOfTimesheet() {
        return indexOfTimesheet;
    }

    public void setIndexOfTimesheet(int indexOfTimesheet) {
        this.indexOfTimesheet = indexOfTimesheet;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getDateDayOfWeek() {
        return dateDayOfWeek;
    }

    public void setDateDayOfWeek(Integer dateDayOfWeek) {
        this.dateDayOfWeek = dateDayOfWeek;
    }

    public Integer getStartingTime() {
        return startingTime;
    }

    /**
     * Formats the minutes value as a clock time through Utils; startingTime is unboxed there if
     * the helper takes an int.
     */
    public String getStartingTimeString() {
        return Utils.getHoursAndMinutesStringClock(startingTime);
    }

    public void setStartingTime(Integer startingTime) {
        this.startingTime = startingTime;
    }

    public int getTypeOfWork() {
        return typeOfWork;
    }

    public void setTypeOfWork(int typeOfWork) {
        this.typeOfWork = typeOfWork;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public int getShouldBeInvoiced() {
        return shouldBeInvoiced;
    }

    public void setShouldBeInvoiced(int shouldBeInvoiced) {
        this.shouldBeInvoiced = shouldBeInvoiced;
    }

    public float getMaterialCosts() {
        return materialCosts;
    }

    public void setMaterialCosts(float materialCosts) {
        this.materialCosts = materialCosts;
    }

    public int getDriving() {
        return driving;
    }

    public void setDriving(int driving) {
        this.driving = driving;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Integer getEndingTime() {
        return endingTime;
    }

    public String getEndingTimeString() {
        return Utils.getHoursAndMinutesStringClock(endingTime);
    }

    public void setEndingTime(Integer endingTime) {
        this.endingTime = endingTime;
    }

    public Integer getNormalWorkingHours() {
        return normalWorkingHours;
    }

    public void setNormalWorkingHours(int normalWorkingHours) {
        this.normalWorkingHours = normalWorkingHours;
    }

    public Integer getNormalWorkingMinutes() {
        return normalWorkingMinutes;
    }

    public void setNormalWorkingMinutes(int normalWorkingMinutes) {
        this.normalWorkingMinutes = normalWorkingMinutes;
    }

    public Integer getOvertime50WorkingHours() {
        return overtime50WorkingHours;
    }

    public void setOvertime50WorkingHours(int overtime50WorkingHours) {
        this.overtime50WorkingHours = overtime50WorkingHours;
    }

    public Integer getOvertime50lWorkingMinutes() {
        return overtime50lWorkingMinutes;
    }

    public void setOvertime50lWorkingMinutes(int overtime50lWorkingMinutes) {
        this.overtime50lWorkingMinutes = overtime50lWorkingMinutes;
    }

    public Integer getOvertime100WorkingHours() {
        return overtime100WorkingHours;
    }

    public void setOvertime100WorkingHours(int overtime100WorkingHours) {
        this.overtime100WorkingHours = overtime100WorkingHours;
    }

    public Integer getOvertime100WorkingMinutes() {
        return overtime100WorkingMinutes;
    }

    public void setOvertime100WorkingMinutes(int overtime100WorkingMinutes) {
        this.overtime100WorkingMinutes = overtime100WorkingMinutes;
    }

    public String getOtherDetails() {
        return otherDetails;
    }

    public void setOtherDetails(String otherDetails) {
        this.otherDetails = otherDetails;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public int getHoursSet() {
        return hoursSet;
    }

    public void setHoursSet(int hoursSet) {
        this.hoursSet = hoursSet;
    }

    @Override
    public String toString() {
        // Gives only the id and the timesheet index, e.g. "12 - 3".
        return id + " - " + indexOfTimesheet;
    }

    public int getDeductLunch() {
        return deductLunch;
    }

    public void setDeductLunch(int deductLunch) {
        this.deductLunch = deductLunch;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    /**
     * Creates a new SharedPreferencesHelper on each call. Work type 3 passes "-101" as the last
     * argument, and every other type passes "-100".
     */
    public List<String> getTimeTypes(Context context) {
        if (this.typeOfWork == 3) {
            return TimesheetUtils.getTitleList("time_type",
						new SharedPreferencesHelper(context), "-101");
        }
        return TimesheetUtils.getTitleList("time_type",
					new SharedPreferencesHelper(context), "-100");
    }
}
