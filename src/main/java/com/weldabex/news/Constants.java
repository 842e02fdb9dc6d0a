/*
 * Names of database children used to build paths: the news root, one child per section, and two
 * per-article fields, view for the view counter and date for the value pages are sorted by, plus
 * an ad app id.
 */
package com.weldabex.news;

public class Constants {


    public static final String FIREBASE_CHILD_NEWS = "news";

    public static final String FIREBASE_CHILD_TOP_STORIES = "top_stories";

    public static final String FIREBASE_CHILD_POLITICS = "politics";

    public static final String FIREBASE_CHILD_ECONOMICS = "economics";

    public static final String FIREBASE_CHILD_CULTURE = "culture";

    public static final String FIREBASE_CHILD_SOCIETY = "society";

    public static final String FIREBASE_CHILD_SPORT = "sport";

    public static final String FIREBASE_CHILD_INTERNATIONAL = "international";

    public static final String FIREBASE_CHILD_VIEWS = "view";

    public static final String FIREBASE_CHILD_DATE = "date";

    public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
}
