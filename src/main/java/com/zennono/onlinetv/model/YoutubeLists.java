/*
 * Mutable bean that carries two groups of string data. One group describes a playlist: id,
 * thumbnail, title and video count. The other describes a single video within a playlist: ids,
 * thumbnail, title, duration, publish value and views. The no-argument constructor leaves every
 * field null; callers fill in only the fields they need through the setters and read them back
 * through the getters. toString lists every field, which is useful for logging.
 */
package com.zennono.onlinetv.model;

public class YoutubeLists {
    /**
     * Playlist-level values. The video count is kept as a string, exactly as it is set, with no
     * parsing.
     */
    private String play_list_id, thumb_url,play_list_title,play_list_video_count;
    /**
     * Video-level values. These are separate from the playlist fields, so one object can hold
     * either group or both.
     */
    private String video_play_list_id,video_play_list_video_id,video_thumb_url,video_play_list_title,
            video_play_list_duration,video_play_list_published,video_play_list_views;

    /**
     * Leaves every field null until its setter is called.
     */
    public YoutubeLists() {

    }

    public String getVideo_play_list_duration() {
        return video_play_list_duration;
    }

    public void setVideo_play_list_duration(String video_play_list_duration) {
        this.video_play_list_duration = video_play_list_duration;
    }

    public String getVideo_play_list_published() {
        return video_play_list_published;
    }

    public void setVideo_play_list_published(String video_play_list_published) {
        this.video_play_list_published = video_play_list_published;
    }

    public String getVideo_play_list_views() {
        return video_play_list_views;
    }

    public void setVideo_play_list_views(String video_play_list_views) {
        this.video_play_list_views = video_play_list_views;
    }

    public String getPlay_list_video_count() {
        return play_list_video_count;
    }

    public void setPlay_list_video_count(String play_list_video_count) {
        this.play_list_video_count = play_list_video_count;
    }

    public String getVideo_play_list_id() {
        return video_play_list_id;
    }

    public void setVideo_play_list_id(String video_play_list_id) {
        this.video_play_list_id = video_play_list_id;
    }

    public String getVideo_play_list_video_id() {
        return video_play_list_video_id;
    }

    public void setVideo_play_list_video_id(String video_play_list_video_id) {
        this.video_play_list_video_id = video_play_list_video_id;
    }

    public String getVideo_thumb_url() {
        return video_thumb_url;
    }

    public void setVideo_thumb_url(String video_thumb_url) {
        this.video_thumb_url = video_thumb_url;
    }

    public String getVideo_play_list_title() {
        return video_play_list_title;
    }

    public void setVideo_play_list_title(String video_play_list_title) {
        this.video_play_list_title = video_play_list_title;
    }

    public String getPlay_list_id() {
        return play_list_id;
    }

    public void setPlay_list_id(String play_list_id) {
        this.play_list_id = play_list_id;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public String getPlay_list_title() {
        return play_list_title;
    }

    public void setPlay_list_title(String play_list_title) {
        this.play_list_title = play_list_title;
    }

    /**
     * Prints each of the eleven fields as name='value' in declaration order; a field that was
     * never set prints as null, for example play_list_id='null'.
     */
    @Override
    public String toString() {
        return "YoutubeLists{" +
                "play_list_id='" + play_list_id + '\'' +
                ", thumb_url='" + thumb_url + '\'' +
                ", play_list_title='" + play_list_title + '\'' +
                ", play_list_video_count='" + play_list_video_count + '\'' +
                ", video_play_list_id='" + video_play_list_id + '\'' +
                ", video_play_list_video_id='" + video_play_list_video_id + '\'' +
                ", video_thumb_url='" + video_thumb_url + '\'' +
                ", video_play_list_title='" + video_play_list_title + '\'' +
                ", video_play_list_duration='" + video_play_list_duration + '\'' +
                ", video_play_list_published='" + video_play_list_published + '\'' +
                ", video_play_list_views='" + video_play_list_views + '\'' +
                '}';
    }
}
