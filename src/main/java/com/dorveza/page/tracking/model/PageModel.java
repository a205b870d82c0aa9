/*
 * Describes one page entry with its own id, its parent's id, its depth, display text, link,
 * permission, a delete flag, author details and a date. Every field starts with a non-null default
 * except date. toJson writes every field into a JSON object, publishing canDelete as "deletable"
 * and formatting the date as text.
 */
package com.dorveza.page.tracking.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PageModel {

    private long id = 0;
    private long parentId = 0;
    private String text = "";
    private int depth = 0;
    private String permission = "NONE";
    private String url = "";
    private boolean canDelete = false;
    private String author = "";
    private String authorUrl = "";
    /**
     * Stays null until setDate is called, and toJson formats it without a check, so it must be set
     * before serializing.
     */
    private Date date = null;

    /**
     * Convert object to json
     *
     * @return JSON object
     */
    public JSONObject toJson() {

        JSONObject thisObject = new JSONObject();
        try {
            // Built on each call because SimpleDateFormat is not thread-safe. The pattern gives a
            // two-digit day, the abbreviated month name in the default locale, a four-digit year
            // and 24-hour time.
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

            thisObject.put("id", this.getId());
            thisObject.put("parentId", this.getParentId());
            thisObject.put("text", this.getText());
            thisObject.put("depth", this.getDepth());
            thisObject.put("permission", this.getPermission());
            thisObject.put("url", this.getUrl());
            // The JSON key differs from the property name: canDelete is published as "deletable".
            thisObject.put("deletable", this.getCanDelete());
            thisObject.put("author", this.getAuthor());
            thisObject.put("authorUrl", this.getAuthorUrl());
            thisObject.put("date", dateFormatter.format(this.getDate()));

        } catch (JSONException e) {
        }

        return thisObject;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public boolean getCanDelete() {
        return canDelete;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public long getParentId () {
        return parentId;
    }

    public void setParentId (long parentId) {
        this.parentId = parentId;
    }

    public String getPermission () {
        return permission;
    }

    public void setPermission (String permission) {
        this.permission = permission;
    }

    public String getUrl () {
        return url;
    }

    public void setUrl (String url) {
        this.url = url;
    }
}
