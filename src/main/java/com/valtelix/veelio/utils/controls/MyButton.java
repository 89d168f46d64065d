/*
 * A Button subclass with no added behaviour. Its three constructors pass straight to Button, so it
 * can be built from code or inflated from layout XML with a style.
 */
package com.valtelix.veelio.utils.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButton extends Button {

    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
