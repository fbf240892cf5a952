/*
 * Stand-in for com.gc.materialdesign.views.LayoutRipple, a library that no registry here serves.
 * It is a plain clickable layout with only the member the app calls; the ripple itself is not
 * drawn, and setRippleSpeed only keeps the value.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout {

    float rippleSpeed = 10f;

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setRippleSpeed(float rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }
}
