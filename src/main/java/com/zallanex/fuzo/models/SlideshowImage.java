package com.zallanex.fuzo.models;

/**
 * One image of a slideshow; it is stored as "parentId_id.jpg".
 */
public class SlideshowImage {
    public int parentId;
    public int id;
    public String copyright;

    public SlideshowImage(int parentId, int id, String copyright) {
        this.parentId = parentId;
        this.id = id;
        this.copyright = copyright;
    }
}
