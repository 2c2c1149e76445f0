/*
 * Serializable value object for a table-of-contents article entry that holds title, subhead,
 * article ID, URL, type, page number, author, column name and phone text, all as strings with
 * getters and no setters.
 */
package com.ixbevo.universalreader;

import java.io.Serializable;

public class Toc implements Serializable {

    String articledId;
    String author;
    String columnname;
    String pageno;
    String subhead;
    String title;
    String type;
    String url;
    String tel;

    /**
     * The parameter order starts with title and subhead and differs from the field order. Two
     * swapped string arguments compile without error, so callers must follow it exactly.
     */
    public Toc(String title, String subhead, String articledId, String url, String type, String pageno, String author, String columnname, String tel) {
        this.articledId = articledId;
        this.author = author;
        this.columnname = columnname;
        this.pageno = pageno;
        this.subhead = subhead;
        this.title = title;
        this.type = type;
        this.url = url;
        this.tel = tel;
    }

    public String getTitle() {
        return title;
    }

    public String getArticleId() {
        return articledId;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getPageNo() {
        return pageno;
    }

    public String getSubhead() {
        return subhead;
    }

    public String getAuthor() {
        return author;
    }

    public String getColumnName() {
        return columnname;
    }
    
    public String getTel() {
        return tel;
    }

}
