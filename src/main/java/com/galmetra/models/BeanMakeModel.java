/*
 * Pairs a list of make names with a list of model types; both start empty, so callers can add to
 * them without null checks.
 */
package com.galmetra.models;

import java.io.Serializable;
import java.util.ArrayList;

public class BeanMakeModel implements Serializable {

    public ArrayList<String> makeNames;
    public ArrayList<BeanItemModeltype> modelTypes;

    public BeanMakeModel() {
        makeNames = new ArrayList<>();
        modelTypes = new ArrayList<>();
    }

}
