// Stand-in for the material library's chip: a check box that forwards check changes to the user's listener.
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.ui.ChipCheckListener;

/**
 * Extends the framework CheckBox, unlike the material Chip, which extends AppCompatCheckBox and
 * draws its own chip.
 */
public class Chip extends CheckBox {
    /** The listener set by the user; the chip's own listener forwards to it. */
    public CompoundButton.OnCheckedChangeListener i;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnCheckedChangeListener(new ChipCheckListener(this, 1));
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.i = listener;
    }
}
