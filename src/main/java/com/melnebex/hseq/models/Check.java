/*
 * Gson reads and writes the fields by name, so the snake_case names must match the server's keys.
 * uploadCheck sends the whole object as JSON, and deleteCheck uses only id. status has only a
 * getter, so it is set only when the object is read from JSON. birthdate and cardnumber are
 * write-only here: they are set for upload and never read back.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * A person's check at a construction site (Gson): status is "in", "out" or "out_auto", id is empty
 * until the server has stored the check, and project_reference, construction_site and builder are
 * option ids of the connected dropdown (or free text when it is off).
 */
public class Check implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * uploadCheck creates the check on the server while this is empty.
     */
    private String id;
    private String status;
    private String name;
    private String birthdate;
    private String cardnumber;
    private String employer;
    private String organization_number;
    private String construction_site;
    private String builder;
    private String project_reference;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setCardnumber(String cardnumber) {
        this.cardnumber = cardnumber;
    }

    public String getEmployer() {
        return employer;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public String getOrganization_number() {
        return organization_number;
    }

    public void setOrganization_number(String organization_number) {
        this.organization_number = organization_number;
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

    public String getProject_reference() {
        return project_reference;
    }

    public void setProject_reference(String project_reference) {
        this.project_reference = project_reference;
    }
}
