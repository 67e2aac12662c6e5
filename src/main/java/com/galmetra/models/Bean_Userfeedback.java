/*
 * Carries six contact fields of a feedback form as plain get and set pairs, with no check or
 * conversion on the way in or out.
 */
package com.galmetra.models;

/** The contact details a feedback form sends. */
public class Bean_Userfeedback {
    /**
     * All six start null and stay null until their setter runs, so a getter returns null for a
     * field that was never filled, not "".
     */
    private String name, email, phone, address, designation, weekdays;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(String weekdays) {
        this.weekdays = weekdays;
    }
}
