package com.cylalin.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/* A row of radio buttons shown as one segmented switch (networkSwitch in ant_device_connection) */
public class SegmentedRadioGroup extends RadioGroup {

    /**
     * Only the constructor the layout inflater calls is defined.
     */
    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
