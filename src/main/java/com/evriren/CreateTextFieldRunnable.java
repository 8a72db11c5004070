/*
 * Holds every argument of a text-field request in final fields, so that run can pass them
 * unchanged to AMTRoot.createTextFieldImpl on whichever thread executes it.
 */
package com.evriren;

final public class CreateTextFieldRunnable implements Runnable {
    /**
     * Stores the values as given, with no checks; fontName and text may be null as far as this
     * class is concerned.
     */
    public CreateTextFieldRunnable(int x, int y, int width, int height, String fontName, int fontSize, int color, String text, int maxChars, long callbackAddress, int type, boolean multiline, boolean password, boolean borderless) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
        this.text = text;
        this.maxChars = maxChars;
        this.callbackAddress = callbackAddress;
        this.type = type;
        this.multiline = multiline;
        this.password = password;
        this.borderless = borderless;
    }

    @Override
    public final void run() {
        // The arguments follow constructor order, so a change to createTextFieldImpl's parameters
        // means updating this call, the constructor and the fields together.
        AMTRoot.createTextFieldImpl(this.x, this.y, this.width, this.height, this.fontName, this.fontSize, this.color, this.text, this.maxChars, this.callbackAddress, this.type, this.multiline, this.password, this.borderless);
    }

    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final String fontName;
    public final int fontSize;
    public final int color;
    public final String text;
    public final int maxChars;
    public final long callbackAddress;
    public final int type;
    public final boolean multiline;
    public final boolean password;
    public final boolean borderless;
}
