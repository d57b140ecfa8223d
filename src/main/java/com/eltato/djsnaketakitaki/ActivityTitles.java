package com.eltato.djsnaketakitaki;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at (index) of activity_000_classes, from the parallel
     * activity_000_titles array. An index outside the array gives the app's name.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return ((index >= 0) && (index < titles.length))
                ? titles[index] : context.getString(R.string.app_name);
    }
}
