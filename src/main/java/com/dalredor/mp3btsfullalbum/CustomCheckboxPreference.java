/*
 * A checkbox preference whose title can wrap over several lines. After the support library binds
 * the row, it finds the standard title TextView and turns single-line mode off. The four
 * constructors only forward to the matching CheckBoxPreference constructors.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.widget.TextView;

// CheckBoxPreference whose title may span several lines
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * @see Preference#Preference(Context, android.util.AttributeSet, int, int)
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * @see Preference#Preference(Context, android.util.AttributeSet, int)
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @see Preference#Preference(Context, android.util.AttributeSet)
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @see Preference#Preference(Context)
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(android.support.v7.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Looked up by android.R.id.title, the id the preference row uses for its title. If the
        // layout has no such view, the row is left as the superclass bound it.
        TextView titleText = (TextView) holder.findViewById(android.R.id.title);
        if (titleText != null) {
            titleText.setSingleLine(false);
        }
    }
}
