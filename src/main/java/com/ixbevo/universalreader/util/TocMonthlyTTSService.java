/*
 * Drives the TTS service over one flat list of OtherToc entries passed in the start intent.
 * onStartCommand copies the index, issue, section and list into inherited fields and resolves
 * articleID. nextSpeech and finishSpeech move currpageTocIndex within that list and call
 * prepareSpeech. When no later entry is found, finishSpeech resets ttsIndex, stops the engine and
 * clears articleID before handing over to the base class.
 */
package com.ixbevo.universalreader.util;

import android.content.Intent;
import android.os.Bundle;

import com.ixbevo.universalreader.OtherToc;

import java.util.ArrayList;

public class TocMonthlyTTSService extends TTS<OtherToc> {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart by the system delivers no intent, and nothing to read.
		if (intent == null) {
			return START_STICKY;
		}

		Bundle extras = intent.getExtras();
		currpageTocIndex = extras.getInt("tocindex");
		issueNo = extras.getString("issueno");
		section = extras.getString("section");
		// The "toclist" extra must hold an ArrayList of OtherToc, because getTocTitle, getTocType
		// and getTocArticleID all index into it.
		tocList = (ArrayList<OtherToc>) extras.getSerializable("toclist");
		articleID = getTocArticleID();

		return START_STICKY;
	}
	
	@Override
	public TocMonthlyTTSService getService() {
		return this;
	}

	@Override
	public void nextSpeech( int index ) {
		currpageTocIndex = index;
		articleID = getTocArticleID();

		prepareSpeech();
		super.nextSpeech( index );
	}
	
	@Override
	public void finishSpeech() {

		// Reading goes on only while entries remain and ttsStop is false; for example, with 5
		// entries and index 4 the else branch ends speech.
		if (currpageTocIndex < tocList.size() -1 && !ttsStop) {
			// A result of -1 means no further entry is found from the next position, so speech
			// ends here as well.
			if(getCurrpageTocIndex(currpageTocIndex+1 ) != -1){
				currpageTocIndex = getCurrpageTocIndex(currpageTocIndex+1 );
				articleID = getTocArticleID();
				prepareSpeech();
			}else{
				ttsIndex = 0;
				tts.stop();
				articleID = null;
				super.finishSpeech();
			}
			
		}else{
			ttsIndex = 0;
			tts.stop();
			articleID = null;
			super.finishSpeech();	
		}
	}
	
	@Override
	public String getTocTitle() {
		return tocList.get(currpageTocIndex).getTitle();
	}
	
	@Override
	protected String getTocType(int index){
		return tocList.get(index).getType();
	}
	
	@Override
	protected String getTocArticleID(){
		return tocList.get(currpageTocIndex).getArticleId();
	}

}
