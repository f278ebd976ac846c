/*
 * Plain data holder that is built empty and filled field by field through its setters; only the
 * name, image URL, time and job id can be read back, all as strings, with no parsing or checks.
 */
package com.zennono.onlinetv.model;

/**
 * One saved reminder, read from a row of SQLite_Helper's table. All values are kept as text.
 */
public class ViewSchedule {
    /**
     * All seven fields start null and stay null until their setter runs, so a caller that needs
     * the job id as a number has to parse the text itself.
     */
    private String program_position, program_name, image_url, time, date, schedule_time, job_id;

    public ViewSchedule() {

    }

    public void setProgram_position(String program_position) {
        this.program_position = program_position;
    }

    public String getProgram_name() {
        return program_name;
    }

    public void setProgram_name(String program_name) {
        this.program_name = program_name;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSchedule_time(String schedule_time) {
        this.schedule_time = schedule_time;
    }

    /**
     * The SmartScheduler job id, as text.
     */
    public String getJob_id() {
        return job_id;
    }

    public void setJob_id(String job_id) {
        this.job_id = job_id;
    }
}
