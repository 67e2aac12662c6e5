/*
 * Holds one ad text, which starts as an empty string rather than null.
 */
package com.galmetra.models;

public class AcsrsFullObjAdPost {

    public String adText = "";
}
