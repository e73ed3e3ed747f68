/*
 * Adds no behavior to SwitchPreference. Its three constructors pass their arguments straight to
 * the matching super constructors, including the AttributeSet one used when inflating from XML.
 */
package com.valsaro.simlock;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class CustomSwitchPreference extends SwitchPreference {
    public CustomSwitchPreference(Context context) {
        super(context);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
