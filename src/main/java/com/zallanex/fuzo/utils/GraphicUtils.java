/*
 * Converts dips to device pixels using the display density, adding 0.5 to round: 10 dips at
 * density 1.5 give 15.
 */
package com.zallanex.fuzo.utils;

import android.app.Activity;

public class GraphicUtils
{
    public static int getPixelFromDips(float pixels, Activity activity)
    {
        final float scale = activity.getResources().getDisplayMetrics().density;
        return (int) (pixels * scale + 0.5f);
    }
}
