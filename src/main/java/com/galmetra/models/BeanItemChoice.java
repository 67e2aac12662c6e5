/*
 * Describes one selectable option: its value, label, arbitrary tag, sort order, checked state and
 * limits on how many choices may be taken. Public fields and accessor pairs share the same
 * storage.
 */
package com.galmetra.models;

public class BeanItemChoice {


    /**
     * Backs getHint and setHint and starts empty rather than null.
     */
    public String code = "";
    /**
     * Defaults to -222 and is what getCode returns; no method in this class assigns it.
     */
    public int maxChoices_int = -222;

    public String value;
    public String label;
    public Object tag;
    public int sortOrder;

    public boolean checked;

    /**
     * Starts at 1, not 0, until setSelectedIndex changes it.
     */
    public int selectedIndex = 1;


    /**
     * Stays -1 until setMaxChoices is called.
     */
    public int maxChoices = -1;
    public boolean required;

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Returns the integer maxChoices_int, so an untouched instance yields -222.
     */
    public int getCode(){
        return maxChoices_int;
    }

    public void setValue(String value){
        this.value = value;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setTag(Object tag){
        this.tag = tag;
    }

    public void setHint(String hint){
        this.code = hint;
    }

    public void setSortOrder(int sortOrder){
        this.sortOrder = sortOrder;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Object getTag() {
        return tag;
    }

    public String getHint() {
        return code;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getMaxChoices(){
        return maxChoices;
    }

    public boolean isChecked(){
        return checked;
    }

    /**
     * Reads the same checked field as isChecked, so both always agree.
     */
    public boolean isSelected(){
        return checked;
    }

    public void setMaxChoices(int max_pro){
        maxChoices = max_pro;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
