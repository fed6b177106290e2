/*
 * A ViewPager subclass that adds only the constructor used for XML inflation, so it pages exactly
 * as ViewPager does.
 */
package com.cylalin.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The dashboard's mile list.
 */
public class PagingOnOffViewPager extends ViewPager {

	public PagingOnOffViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
