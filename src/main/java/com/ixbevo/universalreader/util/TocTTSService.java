/*
 * Reads a multi-page table of contents aloud. allTocList holds one Toc list per page, and
 * autopageList and autopageListLandScape give, for each orientation, the ordered page numbers to
 * visit, indexed by autopageIndex. onStartCommand loads these from the intent and selects tocList
 * for the 1-based currpageNo. finishSpeech advances within the page, then to the next autopage in
 * the current orientation's list, and broadcasts each page change. prevTocIndex and nextTocIndex
 * do the same stepping by hand. tocList must always match currpageNo, since getTocType and
 * getTocArticleID index into it.
 */
package com.ixbevo.universalreader.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ixbevo.universalreader.Toc;

import java.util.List;

public class TocTTSService extends TTS<Toc> {

	/**
	 * Extra key that carries autopageIndex in the next-page broadcast.
	 */
	public static final String PARAM_AUTO_PAGE_INDEX = "AUTO_PAGE_INDEX";

	/**
	 * Indexed by page number minus one, so page 1 is element 0.
	 */
	private List<List<Toc>> allTocList;
	/**
	 * Holds page numbers, not list indexes; autopageIndex points into this list or the landscape
	 * one, depending on orientation.
	 */
	private List<Integer> autopageList;
	private List<Integer> autopageListLandScape;

	private Integer autopageIndex = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A sticky restart by the system delivers no intent.
		Bundle extras = intent == null ? null : intent.getExtras();

		if (extras == null) {
			// With no extras nothing is loaded, and the redeliver flag asks the system to restart
			// the service with the last intent again.
			return START_REDELIVER_INTENT;
		}

		currpageTocIndex = extras.getInt("tocindex");
		issueNo = extras.getString("issueno");
		section = extras.getString("section");
		currpageNo = extras.getInt("pageno");
		autopageIndex = extras.getInt("autopageIndex");
		autopageList = (List<Integer>) extras.getSerializable("autopageList");
		autopageListLandScape = (List<Integer>) extras
				.getSerializable("autopageListLandScape");
		allTocList = (List<List<Toc>>) extras.getSerializable("alltoclist");

		// pageno is 1-based; for example, pageno 3 selects allTocList.get(2).
		tocList = allTocList.get(currpageNo - 1);
		articleID = getTocArticleID();

		return START_STICKY;
	}

	@Override
	public String getTocTitle() {
		return tocList.get(currpageTocIndex).getTitle();
	}

	@Override
	public void nextSpeech(int index) {

		currpageTocIndex = index;
		articleID = getTocArticleID();
		prepareSpeech();

		super.nextSpeech(index);
	}

	@Override
	protected void finishSpeech() {

		// There are three outcomes: the next entry on this page, the first entry of the next
		// autopage, or stopping. With 4 entries and index 3, control goes to the else-if branch.
		if (currpageTocIndex < tocList.size() - 1 && !ttsStop) {
			if (getCurrpageTocIndex(currpageTocIndex + 1) != -1) {
				currpageTocIndex = getCurrpageTocIndex(currpageTocIndex + 1);
				articleID = getTocArticleID();
				prepareSpeech();
			} else {
				if (!ttsStop) {
					if (hasNextAutopage()) {

						// The index moves before the lookup, so with a portrait list [2, 5, 7] and
						// index 0 the next page is 5 and tocList becomes allTocList.get(4).
						autopageIndex++;

						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							currpageNo = autopageList.get(autopageIndex);
						} else {
							currpageNo = autopageListLandScape
									.get(autopageIndex);
						}
						tocList = allTocList.get(currpageNo - 1);
						// Reading on the new page begins at whatever entry getCurrpageTocIndex
						// yields from position 0.
						currpageTocIndex = getCurrpageTocIndex(0);
						articleID = getTocArticleID();
						prepareSpeech();
						// This is sent after the fields are updated, so listeners get the new
						// autopageIndex and TOC index.
						notifyNextPageSpeech();
					} else {
						// ttsStop is cleared along with the other state before the base class
						// finishes speech, so the flag does not carry into the next reading.
						ttsStop = false;
						ttsIndex = 0;
						tts.stop();
						articleID = null;
						super.finishSpeech();
					}
				} else {
					ttsStop = false;
					ttsIndex = 0;
					tts.stop();
					articleID = null;
					super.finishSpeech();
				}
			}

		} else if (!ttsStop) {
			if (hasNextAutopage()) {
				autopageIndex++;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					currpageNo = autopageList.get(autopageIndex);
				} else {
					currpageNo = autopageListLandScape.get(autopageIndex);
				}
				tocList = allTocList.get(currpageNo - 1);
				currpageTocIndex = getCurrpageTocIndex(0);
				articleID = getTocArticleID();
				prepareSpeech();
				notifyNextPageSpeech();
			} else {
				ttsStop = false;
				ttsIndex = 0;
				tts.stop();
				articleID = null;
				super.finishSpeech();
			}
		} else {
			ttsStop = false;
			ttsIndex = 0;
			tts.stop();
			articleID = null;
			super.finishSpeech();
		}
	}

	/**
	 * Whether a later page with articles follows, in the page list of the current orientation.
	 */
	private boolean hasNextAutopage() {
		// Orientation is read at each call, so a rotation changes which page list is used. For
		// example, a landscape list of 3 pages with autopageIndex 2 yields false.
		List<Integer> pages = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				? autopageList : autopageListLandScape;
		return autopageIndex < pages.size() - 1;
	}

	// Moves to the previous TOC entry, crossing to the previous page when needed
	@Override
	protected void prevTocIndex() {
		// Ad rows are skipped, as reading on skips them.
		currpageTocIndex = getPrevTocIndex(currpageTocIndex - 1);

		// Before the first article, step back one autopage and land on its last article. On the
		// first autopage, stay on the first article.
		if (currpageTocIndex < 0) {
			// For example, with a portrait list [2, 5, 7] and index 2, the index drops to 1, the
			// page becomes 5, and the search starts from that page's last row.
			if (autopageIndex > 0) {
				autopageIndex--;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					currpageNo = autopageList.get(autopageIndex);
				} else {
					currpageNo = autopageListLandScape.get(autopageIndex);
				}
				tocList = allTocList.get(currpageNo - 1);
				currpageTocIndex = getPrevTocIndex(tocList.size() - 1);
			} else {
				currpageTocIndex = getCurrpageTocIndex(0);
			}

		}
	}

	@Override
	protected void nextTocIndex() {

		// Ad rows are skipped, as reading on skips them. Past the last article, move to the first
		// article of the next autopage. If there is no next autopage, stay on the last article.
		currpageTocIndex = getCurrpageTocIndex(currpageTocIndex + 1);
		// A negative index means nothing later was found on this page, the same signal
		// finishSpeech checks as -1.
		if (currpageTocIndex < 0) {
			int size;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				size = autopageList.size();
			} else {
				size = autopageListLandScape.size();
			}
			// On the final autopage the position stays on the page's last entry found by
			// getPrevTocIndex.
			if (autopageIndex < size - 1) {
				autopageIndex++;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (autopageIndex < autopageList.size())
						currpageNo = autopageList.get(autopageIndex);
				} else {
					if (autopageIndex < autopageListLandScape.size())
						currpageNo = autopageListLandScape.get(autopageIndex);
				}
				tocList = allTocList.get(currpageNo - 1);
				currpageTocIndex = getCurrpageTocIndex(0);
			} else {
				currpageTocIndex = getPrevTocIndex(tocList.size() - 1);
			}
		}
	}

	@Override
	public boolean hasNextToc() {

		// On the last page the base class decides.
		if (currpageNo == allTocList.size()) {
			return super.hasNextToc();
		}

		// Any later row on the current page counts, whether or not it has an article ID.
		if (currpageTocIndex < tocList.size() - 1) {
			return true;
		}

		// The loop starts at index currpageNo, which is the following page. For example,
		// currpageNo 3 checks allTocList.get(3), page 4, onward, and any entry with a non-empty
		// article ID counts.
		for (int i = currpageNo; i < allTocList.size(); i++) {
			List<Toc> tocList = allTocList.get(i);

			if (tocList != null && tocList.size() > 0) {
				for (Toc toc : tocList) {
					if (!TextUtils.isEmpty(toc.getArticleId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean hasPrevToc() {

		// On page 1 the base class decides.
		if (currpageNo == 1) {
			return super.hasPrevToc();
		}

		if (currpageTocIndex > 0) {
			return true;
		}

		// The loop starts at index currpageNo - 2, the previous page. For example, currpageNo 3
		// checks index 1 (page 2) and then index 0.
		for (int i = currpageNo - 1 - 1; i >= 0; i--) {
			List<Toc> tocList = allTocList.get(i);

			if (tocList != null && tocList.size() > 0) {
				for (Toc toc : tocList) {
					if (!TextUtils.isEmpty(toc.getArticleId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void setCurrpageNo(int pageNo, int tocIndex) {
		// tocList is reloaded only when the page changes; otherwise the current list is kept.
		if (currpageNo != pageNo)
			tocList = allTocList.get(pageNo - 1);
		autopageIndex = tocIndex;

		super.setCurrpageNo(pageNo, tocIndex);
	}

	@Override
	protected String getTocType(int index) {
		return tocList.get(index).getType();
	}

	@Override
	protected String getTocArticleID() {
		return tocList.get(currpageTocIndex).getArticleId();
	}

	private void notifyNextPageSpeech() {

		Intent intent = new Intent();
		// Receivers must register for this exact action; the ACTION_TYPE extra marks the broadcast
		// as a move to the next page.
		intent.setAction("com.ixbevo.universalreader.tts.RECEIVER");
		intent.putExtra(TTS.ACTION_TYPE, TTS.ACTION_TYPE_NEXT_PAGE_SPEECH);

		intent.putExtra(PARAM_AUTO_PAGE_INDEX, autopageIndex);
		intent.putExtra("TOC_INDEX", currpageTocIndex);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public TTS getService() {
		return this;
	}

}
