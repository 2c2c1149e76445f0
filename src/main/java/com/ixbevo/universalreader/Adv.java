/*
 * A plain value holder for one advertisement entry: the constructor sets six text fields once, and
 * the getters return them unchanged, since the class has no setters.
 */
package com.ixbevo.universalreader;

public class Adv {
	private String seq;
	private String type;
	private String title;
	private String subhead;
	private String url;
	private String tel;
	
	public Adv(String seq, String type, String title, String subhead, String url, String tel) {
		this.seq = seq;
		this.type = type;
		this.title = title;
		this.subhead = subhead;
		this.url = url;
		this.tel = tel;
	}
	
	public String getSeq() { return seq; }
	public String getType() { return type; }
	public String getTitle() { return title; }
	public String getSubhead() { return subhead; }
	public String getUrl() { return url; }
	public String getTel() { return tel; }
}
