/*
 * Mutable holder for one mail message tied to an ad: sender, subject, body, optional attachment
 * and attribute arrays, plus the ad's id, URL, site and title. Fields are public and also exposed
 * through plain getters and setters, so both paths read and write the same state.
 */
package com.galmetra.models;

import org.json.JSONArray;

public class BeanExchangecarMailview {

    public String senderName;
    public String subject;
    public String message;
    /**
     * Starts null, so readers must handle a missing attachment list instead of expecting an empty
     * array.
     */
    public JSONArray attachments =null;
    public String senderEmail;
    public String id, adUrl, site, title;
    /**
     * No default either, so this stays null until setAttributes or a direct write fills it.
     */
    public JSONArray attributes;


    public String getSenderName(){
        return senderName;
    }

    public String getSubject(){
        return subject;
    }
    public String getMessage(){
        return message;
    }

    public JSONArray getAttachments(){
        return attachments;
    }
    public String getSenderEmail(){
        return senderEmail;
    }


    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAttachments(JSONArray attachments) {
        this.attachments = attachments;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public JSONArray getAttributes() {
        return attributes;
    }

    public void setAttributes(JSONArray attributes) {
        this.attributes = attributes;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
