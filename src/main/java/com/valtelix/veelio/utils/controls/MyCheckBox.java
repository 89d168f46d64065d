/*
 * Extends the platform CheckBox so its font, label, label colors and compound icon come from
 * custom XML attributes, with a third, indeterminate icon as well as the on and off ones. init
 * reads the attributes once and installs a checked-change listener that swaps text color and icon.
 * setOn, setOff and setIndeterminate set the checked flag and the icon directly. They share the
 * indeterminate field with the listener: while it is true the listener changes nothing, so the
 * order in which each method sets the flag and calls setChecked decides what the listener does.
 */
package com.valtelix.veelio.utils.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.valtelix.veelio.R;
import com.valtelix.veelio.utils.Utils;

/**
 * CheckBox with custom font, text colors and state icons
 */
public class MyCheckBox extends CheckBox {

    private String textColor;
    private String textColorSelected;
    private String icon;
    private String iconSelected;
    private String iconIndeterminate;
    private String iconPosition;
    /**
     * While true, the checked-change listener leaves text color and icon untouched; only the three
     * public state methods change this flag.
     */
    private Boolean indeterminate = false;

    public MyCheckBox(Context context) {
        super(context);
        init(null);
    }

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }


    /**
     * With null attrs, as from the code-only constructor, all attribute fields stay null and only
     * the listener is installed.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // Attributes are read once here; the TypedArray is recycled only after every read is
            // done.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MyCheckBox);

            String fontName = a.getString(R.styleable.MyCheckBox_checkFont);
            String text = a.getString(R.styleable.MyCheckBox_checkLabel);

            textColor = a.getString(R.styleable.MyCheckBox_checkLabelColor);
            textColorSelected = a.getString(R.styleable.MyCheckBox_checkLabelColorOn);

            icon = a.getString(R.styleable.MyCheckBox_checkMark);
            iconSelected = a.getString(R.styleable.MyCheckBox_checkMarkOn);
            iconIndeterminate = a.getString(R.styleable.MyCheckBox_checkMarkPartial);
            iconPosition = a.getString(R.styleable.MyCheckBox_checkMarkSide);

            // Text color
            setTextColor(Color.parseColor(textColor));

            // Set initial icon
            setIconInPosition(this, Utils.getMipmapID(this.icon));

            Typeface myTypeface;

            if (fontName != null) {
                // The font name is taken from the assets fonts folder, so a value "x.ttf" loads
                // "fonts/x.ttf".
                myTypeface = Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/" + fontName);
                setTypeface(myTypeface);
            }

            if (text != null && !text.equals("")) {
                try {
                    // The label attribute goes through Utils.getStringID and Utils.getString; an
                    // empty result keeps the current text, and any exception is only logged.
                    text = Utils.getString(Utils.getStringID(text));
                    if (text != null && !text.equals("")) setText(text);
                } catch (Exception e) {
                    Log.e("ERROR", e.toString());
                }
            }

            a.recycle();

        }

        // Checked listener
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!indeterminate) {
                    if (isChecked) {
                        buttonView.setTextColor(Color.parseColor(textColorSelected));
                        setIconInPosition(buttonView, Utils.getMipmapID(iconSelected));
                    } else {
                        buttonView.setTextColor(Color.parseColor(textColor));
                        setIconInPosition(buttonView, Utils.getMipmapID(icon));
                    }
                }
            }
        });

    }

    /**
     * Set icon in position
     *
     * @param b   button to place the icon on
     * @param res drawable resource id of the icon
     */
    private void setIconInPosition(CompoundButton b, int res) {
        // Accepted sides are left, right and bottom; any other value, or none, puts the icon on
        // top.
        if (iconPosition != null && !iconPosition.equals("")) {
            // The relative setter treats left and right as start and end, so they swap in
            // right-to-left layouts.
            if (iconPosition.equals("left"))
                b.setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0);
            else if (iconPosition.equals("bottom"))
                b.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, res);
            else if (iconPosition.equals("right"))
                b.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, res, 0);
            else b.setCompoundDrawablesRelativeWithIntrinsicBounds(0, res, 0, 0);
        } else {
            b.setCompoundDrawablesRelativeWithIntrinsicBounds(0, res, 0, 0);
        }
        // The gap between icon and text is a fixed 20 pixels.
        b.setCompoundDrawablePadding(20);
    }

    /**
     * Set indeterminate mode status
     */
    public void setIndeterminate() {
        // Without a partial icon attribute the call does nothing.
        if (iconIndeterminate != null) {
            // setChecked runs before the flag is raised, so the listener may first show the
            // selected icon, which the next line then replaces.
            setChecked(true);
            setIconInPosition(this, Utils.getMipmapID(iconIndeterminate));
            indeterminate = true;
        }
    }

    /**
     * Set off status
     */
    public void setOff() {
        if (icon != null) {
            // The flag is cleared before setChecked so the listener applies the off color and
            // icon.
            indeterminate = false;
            setChecked(false);
            setIconInPosition(this, Utils.getMipmapID(icon));
        }
    }

    /**
     * Set on status
     */
    public void setOn() {
        if (iconSelected != null) {
            // Coming from the indeterminate state the box is already checked, so the listener does
            // not fire; only the icon is replaced here and the text color stays as it was.
            setChecked(true);
            setIconInPosition(this, Utils.getMipmapID(iconSelected));
            indeterminate = false;
        }
    }

}
