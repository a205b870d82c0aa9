package com.dorveza.page.tracking.utils;

import org.joda.time.DateTime;

public final class PageViewUtils {

    /**
     * The start (00:00:00.000) of the day that holds epochMillis, in the JVM's zone. Activity rows
     * store it as their action date, so all rows of one day share it.
     */
    public static long getBeginningDate(long epochMillis) {
        return new DateTime(epochMillis).withTimeAtStartOfDay().getMillis();
    }
}
