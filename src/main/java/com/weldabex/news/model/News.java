package com.weldabex.news.model;

/**
 * One article as stored under news/<section>/<id>. The id is the article's own key there.
 */
public class News {

    private String id;
    private String title;
    private String url;
    private long date;

    public News() {
        // Required for DataSnapshot.getValue(News.class)
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public long getDate() {
        return date;
    }
}
