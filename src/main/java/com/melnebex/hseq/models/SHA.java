/*
 * Holds one record's details as public string fields with accessors and derives a star flag from
 * the favorite text. isStar is the only method with logic; every other method reads or writes one
 * field unchanged.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

import no.melnebex.utils.StringUtils;

public class SHA implements Serializable {

    /**
     * Fixed at 1, so under default serialization, fields added or removed later load as null
     * rather than breaking older streams.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The fields are public as well as exposed through accessors, so direct writes skip the
     * setters. Every field, ids and dates included, is a String that defaults to null.
     */
    public String id;
    public String subuid;
    public String uid;
    /**
     * Kept as text and never parsed, like create_date below; the two are unrelated fields.
     */
    public String sha_date;
    public String project_reference;
    public String construction_site;
    public String builder;
    public String design_planning;
    public String execution;
    public String pdf;
    public String create_date;
    /**
     * Stored as text; isStar reads only the exact value "2" as starred.
     */
    public String favorite;


    /**
     * A null or empty favorite, as judged by StringUtils.isEmpty, gives false before equals is
     * reached. Among non-empty values only "2" gives true, so "1" or " 2" give false.
     */
    public boolean isStar() {
        if (StringUtils.isEmpty(favorite)) {
            return false;
        }

        if (favorite.equals("2")) {
            return true;
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubuid() {
        return subuid;
    }

    public void setSubuid(String subuid) {
        this.subuid = subuid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSha_date() {
        return sha_date;
    }

    public void setSha_date(String sha_date) {
        this.sha_date = sha_date;
    }

    public String getProject_reference() {
        return project_reference;
    }

    public void setProject_reference(String project_reference) {
        this.project_reference = project_reference;
    }

    public String getConstruction_site() {
        return construction_site;
    }

    public void setConstruction_site(String construction_site) {
        this.construction_site = construction_site;
    }

    public String getBuilder() {
        return builder;
    }

    public void setBuilder(String builder) {
        this.builder = builder;
    }

    public String getDesign_planning() {
        return design_planning;
    }

    public void setDesign_planning(String design_planning) {
        this.design_planning = design_planning;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public String getExecution() {
        return execution;
    }

    public void setExecution(String execution) {
        this.execution = execution;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public String getFavorite() {
        return favorite;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }
}
