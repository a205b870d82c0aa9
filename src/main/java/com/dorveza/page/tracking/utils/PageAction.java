/*
 * Integer codes for the kinds of page activity: create, update, comment, view and attachment view.
 */
package com.dorveza.page.tracking.utils;

public final class PageAction {

    public static final int CREATE = 0;
    public static final int UPDATE = 1;
    public static final int COMMENT = 2;
    public static final int VIEW = 3;
    public static final int VIEW_ATTACHMENT = 4;
}
