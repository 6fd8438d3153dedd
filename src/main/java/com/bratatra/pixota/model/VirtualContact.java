package com.bratatra.pixota.model;

/**
 * A contact of the phone's contact list, by name and number.
 */
public class VirtualContact {

    /**
     * Both fields start as "", so an unfilled contact gives empty strings, not null.
     */
    private String name = "";
    private String number = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
