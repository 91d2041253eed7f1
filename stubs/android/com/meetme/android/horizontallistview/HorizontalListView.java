/*
 * Stand-in for the HorizontalListView library, which no package registry serves: a horizontally
 * scrolling AdapterView made from a layout. The framework's Gallery does that work.
 */
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class HorizontalListView extends Gallery {

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
