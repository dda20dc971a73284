/*
 * Record of one watch face's server fields, all kept as public strings; being Serializable lets it
 * be placed in a Bundle or Intent extra.
 */
package com.ge.mb4watchface.model;

import java.io.Serializable;

public class WatchFace implements Serializable{
    public String fileid,install,name,lang,desc,features,fav,views,author;

    public WatchFace(String fileid, String install, String name, String lang,  String desc, String features, String fav, String views,String author) {
        this.fileid = fileid;
        this.install = install;
        this.name = name;
        this.lang = lang;
        this.desc = desc;
        this.features = features;
        this.fav = fav;
        this.views = views;
        this.author = author;
    }

    /**
     * Leaves desc, features, fav, views and author null.
     */
    public WatchFace(String fileid, String install, String name, String lang) {
        this.fileid = fileid;
        this.install = install;
        this.name = name;
        this.lang = lang;

    }
}
