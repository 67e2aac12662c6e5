/*
 * Builds a contact person from JSON, leaving each field empty when its key is absent or JSON null.
 * The phone field prefers a mobile number, and two flags are derived: one for WhatsApp and a
 * loaded flag. loaded becomes true only when parsing finishes without an exception.
 */
package com.galmetra.models;

import java.io.Serializable;

import org.json.JSONObject;

public class PeopleModelObj implements Serializable {

    public String name = "", title = "", phone = "", imageUrl = "", email = "";

    String mobile = "", whatsappMobile = "";

    boolean hasWhatsapp, loaded;

    public PeopleModelObj(JSONObject dataJsonObj)
    {
        try{
            if(dataJsonObj.has("name") && !(JSONObject.NULL == dataJsonObj.get("name")))
                name = dataJsonObj.getString("name");

            if(dataJsonObj.has("title") && !(JSONObject.NULL == dataJsonObj.get("title")))
                title = dataJsonObj.getString("title");

            // Reset to empty so the length check below never meets null.
            mobile = "";
            // A non-empty mobile becomes phone. Otherwise phone takes a non-blank phone value, or
            // stays empty. The mobile test does not trim, so a mobile made only of spaces still
            // wins over the landline.
            if(dataJsonObj.has("mobile") && !(JSONObject.NULL == dataJsonObj.get("mobile")))
                mobile = dataJsonObj.getString("mobile");

            // mobile number wins over landline phone
            if(mobile.length() > 0)
                phone = mobile;
            else
                if(dataJsonObj.has("phone") && !(JSONObject.NULL == dataJsonObj.get("phone")) && dataJsonObj.getString("phone").trim().length() > 0)
                    phone = dataJsonObj.getString("phone");

            if(dataJsonObj.has("whatsappMobile") && !(JSONObject.NULL == dataJsonObj.get("whatsappMobile")))
                whatsappMobile = dataJsonObj.getString("whatsappMobile");

            if(dataJsonObj.has("imageUrl") && !(JSONObject.NULL == dataJsonObj.get("imageUrl")))
                imageUrl = dataJsonObj.getString("imageUrl");

            // True only when whatsappMobile has a non-space character, so " " gives false.
            hasWhatsapp = whatsappMobile.trim().length() > 0?true:false;

            if(dataJsonObj.has("email") && !(JSONObject.NULL == dataJsonObj.get("email")))
                email = dataJsonObj.getString("email");

            boolean emailEmpty = email.trim().length() > 0?false:true;
            // Reached only if nothing above threw, so isLoaded reports a complete parse.
            loaded = true;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getEmail() {
        return email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getTitle() {
        return title;
    }

    public String getWhatsappMobile() {
        return whatsappMobile;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasWhatsappNumber(){
        return hasWhatsapp;
    }
}
