// Stand-in for Confluence's BlogPost, posted on the day of its creation.
package com.atlassian.confluence.pages;

import java.util.Calendar;

public class BlogPost extends AbstractPage {
    @Override
    public String getType() {
        return "blogpost";
    }

    /**
     * The day a blog post's date path names: "yyyy/MM/dd", with any path before or after it.
     */
    public static Calendar getCalendarFromDatePath(String datePath) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(\\d{4})/(\\d{1,2})/(\\d{1,2})").matcher(datePath);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No date in " + datePath);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1, Integer.parseInt(matcher.group(3)));
        return calendar;
    }
}
