package com.zennono.onlinetv.model;

/**
 * One notification from the server, as listed by NotificationsActivity.
 */
public class NotificationsData {
    private String title, message, date, type;

    public NotificationsData() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The server's "time" value, kept as received.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Read by the adapter as a number; nothing sets it, so it stays null.
     */
    public String getType() {
        return type;
    }
}
