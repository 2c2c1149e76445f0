/*
 * Serializable value object for a table-of-contents entry. It holds article ID, section, category,
 * type, title, subheader, author, page numbers, URL and phone text, all as strings that the
 * constructor sets and getters read.
 */
package com.ixbevo.universalreader;

import java.io.Serializable;

public class OtherToc implements Serializable {

    String articledId;
    String author;
    String section;
    String category;
    String title;
    String subheader;
    String pageno;
    String displaypageno;
    String type;
    String url;
    String tel;

    /**
     * Arguments come in a different order from the field declarations, with section, category and
     * type before title. Callers must follow this signature order, because swapped strings still
     * compile.
     */
    public OtherToc(String articledId, String section, String category, String type, String title, String subheader,
                    String author, String pageno, String displaypageno, String url, String tel) {
        this.articledId = articledId;
        this.author = author;
        this.category = category;
        this.displaypageno = displaypageno;
        this.pageno = pageno;
        this.section = section;
        this.subheader = subheader;
        this.title = title;
        this.type = type;
        this.url = url;
        this.tel = tel;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Reads the field spelled articledId.
     */
    public String getArticleId() {
        return articledId;
    }

    public String getCategory() {
        return category;
    }

    public String getDisplayPageNo() {
        return displaypageno;
    }

    public String getPageno() {
        return pageno;
    }

    public String getSection() {
        return section;
    }

    public String getSubheader() {
        return subheader;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getTel() {
        return tel;
    }
}
