package com.zennono.onlinetv.model;

/**
 * One programme of the server's schedule. The time is text in "hh:mm a" form, e.g. "07:30 PM",
 * and the date in "dd-MM-yyyy" form.
 */
public class Schedule {
    private String program_name, time, image_url, date;

    public Schedule() {

    }

    public String getProgram_name() {
        return program_name;
    }

    public void setProgram_name(String program_name) {
        this.program_name = program_name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
