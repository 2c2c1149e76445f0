/*
 * Holds the metadata of one downloadable issue: catalog text, image URLs, preview photo paths,
 * product identifiers and a changeable download state. Constructors fill the catalog fields once.
 * Afterwards only the timestamp, forceUpdateTS, status, percent, order, productId, section,
 * autoDownload and cover bitmap can change, through setters. Status and auto-download flags are
 * single-letter strings compared against the constants below.
 */
package com.ixbevo.universalreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

public class Issue implements Serializable 
{
	/**
	 * Download states kept in status; all five letters differ, so each status string maps to
	 * exactly one state.
	 */
	public static final String STATUS_DOWNLOADED = "Y";
	public static final String STATUS_NOT_DOWNLOAD = "N";
	public static final String STATUS_DOWNLOADING = "D";
	public static final String STATUS_WAITING = "W";
	public static final String STATUS_PAUSE = "P";
	/**
	 * Value for autoDownload; it equals STATUS_DOWNLOADED's letter but applies to a different
	 * field, so compare each field only with its own constants.
	 */
	public static final String AUTO_DOWNLOAD = "Y";
	
	private String backgroundImage;
	private String chineseDate;
	private String description;
	private String downloadUrl;
	private String folio;
	private String issueNo;
	private String smallImageUrl;
	private String largeImageUrl;
	private String isRTL;
	private String month;
	/**
	 * Cover decoded from a local file at construction; unlike the other image fields it holds
	 * pixels, not a path or URL.
	 */
	private Bitmap pImage;
	private String[] previewPhoto;

	private String productId;
	private String productType;
	private String releaseDate;
	private String section;
	private String timestamp;
	private String title;
	private String year;
	private String forceUpdateTS;
	private String status;
	private String percent;
	/**
	 * No constructor sets order, percent or autoDownload, so they start at 0, null and null until
	 * their setters run.
	 */
	private int order;
	private String autoDownload;
	
	public Issue() {
		
	}
	
	/**
	 * Minimal form with only the URL and section; every other field, status included, stays null.
	 */
	public Issue(String url, String section)
	{
		this.downloadUrl = url;
		this.section = section;
	}
	
	/**
	 * Delegates with an empty forceUpdateTS and STATUS_NOT_DOWNLOAD, so a new catalog entry starts
	 * as not downloaded; the ptypeid argument is stored as productType.
	 */
	public Issue(String issueNo, String title, String description,
			String pImagePath, String downloadUrl, String smallImageUrl, String largeImageUrl,
			String isRTL, String[] previewPhoto, String releaseDate,
			String chineseDate, String backgroundImage, String timestamp,
			String section, String ptypeid, String month, String year,
			String folio, String productid) {
		this(issueNo, title, description, pImagePath, downloadUrl, smallImageUrl, largeImageUrl,
				isRTL, previewPhoto, releaseDate, chineseDate, backgroundImage,
				timestamp, section, ptypeid, month, year, folio, productid, "", STATUS_NOT_DOWNLOAD);
	}
	public Issue(String issueNo, String title, String description,
			String pImagePath, String downloadUrl, String smallImageUrl, String largeImageUrl,
			String isRTL, String[] previewPhoto, String releaseDate,
			String chineseDate, String backgroundImage, String timestamp,
			String section, String productType, String month, String year,
			String folio, String productId, String forceUpdateTS, String status)
	{
		this.backgroundImage = backgroundImage;
		this.chineseDate = chineseDate;
		this.description = description;
		this.downloadUrl = downloadUrl;
		this.folio = folio;
		this.issueNo = issueNo;
		this.smallImageUrl = smallImageUrl;
		this.largeImageUrl = largeImageUrl;
		this.isRTL = isRTL;
		this.month = month;
		// decodeFile reads and decodes the image synchronously on the calling thread and returns
		// null when the file cannot be decoded, so getPImage may return null.
		this.pImage = BitmapFactory.decodeFile(pImagePath);
		this.previewPhoto = previewPhoto;
		this.productId = productId;
		this.productType = productType;
		this.releaseDate = releaseDate;
		this.section = section;
		this.timestamp = timestamp;
		this.title = title;
		this.year = year;
		this.forceUpdateTS = forceUpdateTS;
		this.status = status;
	}
	
	public String getBackgroundImage() {
		return backgroundImage;
	}
	
	public String getChineseDate() {
		return this.chineseDate;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getDownloadURL() {
		return this.downloadUrl;
	}
	
	public String getFolio() {
		return this.folio;
	}
	
	public String getSmallImageURL() {
		return this.smallImageUrl;
	}
	
	public String getLargeImageURL() {
		return this.largeImageUrl;
	}
	
	public String getIsRTL() {
		return this.isRTL;
	}
	
	public String getIssueNo() {
		return this.issueNo;
	}
	
	public Bitmap getPImage() {
		return this.pImage;
	}
	
	public String[] getPreviewPhoto() {
		return this.previewPhoto;
	}
	
	public String getTimeStamp() {
		return this.timestamp;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Lets callers supply or replace the cover after construction, for example when decoding in
	 * the constructor yielded null.
	 */
	public void setPImage(Bitmap image) {
		this.pImage = image;
	}
	
	public String getReleaseDate() {
		return this.releaseDate;
	}
	
	public String getSection() {
		return this.section;
	}
	
	public String getProductId() {
		return this.productId;
	}
	
	public String getProductType() {
		return this.productType;
	}
	
	public String getMonth() {
		return this.month;
	}
	
	public String getYear() {
		return this.year;
	}
	
	public void setTimeStamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getForceUpdateTS() {
		return this.forceUpdateTS;
	}
	
	public void setForceUpdateTS(String timestamp) {
		this.forceUpdateTS = timestamp;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	/**
	 * Expects one of the STATUS_ constants, but the value is stored as given without any check.
	 */
	public void setStatus(String value) {
		this.status = value;
	}

	public String getPercent() {
		return percent;
	}

	/**
	 * Stored as a string with no parsing or range check.
	 */
	public void setPercent(String percent) {
		this.percent = percent;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
	
	public void setProductId(String pid) {
		this.productId = pid;
	}
	
	public void setSection(String s) {
		this.section = s;
	}

	public String getAutoDownload() {
		return autoDownload;
	}

	public void setAutoDownload(String autoDownload) {
		this.autoDownload = autoDownload;
	}
}
