/*
 * Holds eight static string arrays that describe playlist videos in parallel, shared by every
 * caller through the class.
 */
package com.zennono.onlinetv.model;

public final class DataProvider {

    public static String[] video_play_list_id;
    public static String[] video_play_list_video_id;
    public static String[] video_play_list_title;
    public static String[] video_play_list_duration;
    public static String[] video_item_count;
    public static String[] video_play_list_views;
    public static String[] video_play_list_published;
    public static String[] video_thumb_url;




    /**
     * Replaces all eight arrays with new null-filled arrays of the same length, so any index below
     * size is valid in each. Before the first call the arrays are null; earlier contents are
     * discarded; a negative size throws NegativeArraySizeException.
     */
    public static void initSize(int size){
        video_play_list_id = new String[size];
        video_play_list_video_id = new String[size];
        video_thumb_url = new String[size];
        video_play_list_title = new String[size];
        video_play_list_duration = new String[size];
        video_play_list_views = new String[size];
        video_play_list_published = new String[size];
        video_item_count = new String[size];
    }
}
