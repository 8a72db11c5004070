package com.evriren;

/**
 * Carries the fourteen text field arguments so they can be forwarded unchanged when the runnable
 * is executed, for example on another thread. All fields are set once in the constructor.
 */
final public class CreateTextFieldRunnable implements Runnable {
    /* synthetic */ public CreateTextFieldRunnable(int n, int n2, int n3, int n4, String string, int n5, int n6, String string2, int n7, long l, int n8, boolean bl, boolean bl2, boolean bl3) {
        this.x = n;
        this.y = n2;
        this.width = n3;
        this.height = n4;
        this.hint = string;
        this.fontSize = n5;
        this.maxLength = n6;
        this.text = string2;
        this.alignment = n7;
        this.callbackAddress = l;
        this.id = n8;
        this.multiline = bl;
        this.password = bl2;
        this.visible = bl3;
    }

    @Override
    public final void run() {
        // Arguments must stay in the target method's parameter order, because neighbouring ints
        // and booleans would swap without any error.
        AMTRoot.createTextFieldImpl(this.x, this.y, this.width, this.height, this.hint, this.fontSize, this.maxLength, this.text, this.alignment, this.callbackAddress, this.id, this.multiline, this.password, this.visible);
    }

    public final /* synthetic */ int x;
    public final /* synthetic */ int y;
    public final /* synthetic */ int width;
    public final /* synthetic */ int height;
    public final /* synthetic */ String hint;
    public final /* synthetic */ int fontSize;
    public final /* synthetic */ int maxLength;
    public final /* synthetic */ String text;
    public final /* synthetic */ int alignment;
    public final /* synthetic */ long callbackAddress;
    public final /* synthetic */ int id;
    public final /* synthetic */ boolean multiline;
    public final /* synthetic */ boolean password;
    public final /* synthetic */ boolean visible;
}
