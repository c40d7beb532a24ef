/*
 * Extends the support-library checkbox preference so its title can span several lines; after the
 * base binding fills the row, the title view is switched to multi-line.
 */
package com.vallalor.nowmusicunited;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CustomCheckboxPreference
 *
 *   Custom check box preference that allows the title text to wrap
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, because it sets up the title view whose single-line setting
        // is then overridden.
        super.onBindViewHolder(holder);

        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // The lookup yields null when the bound layout has no view with this id, and then nothing
        // changes.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
