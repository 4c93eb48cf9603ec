/*
 * Mutable row model pairing a setting label with its status text; CustomAdapter treats the enabled
 * or disabled string in text_desc as the toggle state.
 */
package com.lanvidex.flashlight;

public class DataProvider {
    public String text_name;
    public String text_desc;

    /**
     * Leaves both fields null.
     */
    public DataProvider() {
    }

    public DataProvider(String txt_name, String txt_desc) {
        this.text_name = txt_name;
        this.text_desc = txt_desc;
    }

    public String getText_name() {
        return this.text_name;
    }

    public void setText_name(String text_name) {
        this.text_name = text_name;
    }

    public String getText_desc() {
        return this.text_desc;
    }

    public void setText_desc(String text_desc) {
        this.text_desc = text_desc;
    }
}
