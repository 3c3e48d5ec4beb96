/*
 * Pairs an int code with a label, both fixed once built since there are no setters; toString
 * returns only the label.
 */
package com.wh2007.meeting.model;

public class OptionItem {
    private int code;
    private String label;

    public OptionItem(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
