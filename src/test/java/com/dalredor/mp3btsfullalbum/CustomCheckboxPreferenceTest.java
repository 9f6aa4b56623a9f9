/*
 * Checks under Robolectric that binding a CustomCheckboxPreference to the preference library's
 * standard layout lifts the title's one-line limit, so long titles can wrap.
 */
package com.dalredor.mp3btsfullalbum;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The preference's title wraps once bound to the preference library's layout
@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleIsNotSingleLine() {
        Context context = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = view.findViewById(android.R.id.title);
        // The library layout caps the title at one line, so this first assertion proves that the
        // later change comes from binding and not from the layout.
        assertEquals(1, title.getMaxLines());

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // createInstanceForTests wraps the inflated view directly, so onBindViewHolder runs
        // without a RecyclerView or a preference screen.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        // Integer.MAX_VALUE is TextView's no-limit value, so the title may take as many lines as
        // it needs.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
