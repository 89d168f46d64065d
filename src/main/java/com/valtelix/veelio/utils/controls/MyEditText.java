/*
 * An EditText subclass with no added behaviour. Its three constructors pass straight to EditText,
 * so layouts can inflate it with attributes and a default style.
 */
package com.valtelix.veelio.utils.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
