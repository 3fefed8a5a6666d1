/*
 * Static helpers that take an activity or resources and return display sizes, convert dp to pixels
 * or hide the soft keyboard.
 */
package com.jallato.iemaker2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen size, unit conversion and soft keyboard helpers.
 */
public class DeviceUtil {

    /**
     * Hides the soft keyboard of the activity's window, whether or not a view has focus.
     */
    public static void hideSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's window token still names the same window, so the
        // keyboard is still hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * dp to whole pixels, rounded.
     */
    public static int dpToPx(Resources resources, int dp) {
        // For example, 10 dp at density 1.5 gives 15.0 and so 15; at density 1.33 it gives 13.3
        // and so 13.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    /**
     * Each call fills a new DisplayMetrics from the window manager's default display, so sizes
     * come from that display rather than from the resources' metrics.
     */
    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}
