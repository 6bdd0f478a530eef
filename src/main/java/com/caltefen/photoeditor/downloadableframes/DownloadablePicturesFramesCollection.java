/*
 * Holds the fixed, ordered list of 27 free downloadable frames, built by updateFrames from the
 * position-to-class table in initFrames. The constructor calls updateFrames, which reads the
 * premium purchase flag from SharedPreferences whose file name and key come from string resources,
 * then replaces the whole list with new frame instances. Callers look frames up by list position
 * or by tool ID.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;

import java.util.Vector;

public class DownloadablePicturesFramesCollection implements IPicturesFramesCollection {
	
	/**
	 * Replaced, not mutated, by updateFrames, so selection state held by the frames does not
	 * survive a rebuild.
	 */
	private Vector<IPicturesFrame> m_framesArray;
	/**
	 * Must match the number of cases in initFrames; a position without a case would put null into
	 * the list, and getFrameByID would throw a NullPointerException when it reaches it.
	 */
	protected final int FRAMES_COUNT = 27;
	private Context m_context;
	private boolean m_frmsBought;
	
	public DownloadablePicturesFramesCollection(Context context) {
		m_context = context;
		updateFrames();
	}
	
	/**
	 * Maps display position to frame class, so position and tool ID differ: position 0 is frame 17
	 * and position 9 is frame 36. Any other num returns null.
	 */
	protected IPicturesFrame initFrames(int num) {
		IPicturesFrame tempframeclass = null;
		switch(num) {
		case 0:
			tempframeclass = new DownloadableFrame17(m_context);
			break;
		case 1:
			tempframeclass = new DownloadableFrame16(m_context);
			break;
		case 2:
			tempframeclass = new DownloadableFrame4(m_context);
			break;
		case 3:
			tempframeclass = new DownloadableFrame26(m_context);
			break;
		case 4:
			tempframeclass = new DownloadableFrame33(m_context);
			break;
		case 5:
			tempframeclass = new DownloadableFrame9(m_context);
			break;
		case 6:
			tempframeclass = new DownloadableFrame34(m_context);
			break;
		case 7:
			tempframeclass = new DownloadableFrame12(m_context);
			break;
		case 8:
			tempframeclass = new DownloadableFrame6(m_context);
			break;
		case 9:
			tempframeclass = new DownloadableFrame36(m_context);
			break;
		case 10:
			tempframeclass = new DownloadableFrame35(m_context);
			break;
		case 11:
			tempframeclass = new DownloadableFrame1(m_context);
			break;
		case 12:
			tempframeclass = new DownloadableFrame2(m_context);
			break;
		case 13:
			tempframeclass = new DownloadableFrame5(m_context);
			break;
		case 14:
			tempframeclass = new DownloadableFrame7(m_context);
			break;
		case 15:
			tempframeclass = new DownloadableFrame8(m_context);
			break;
		case 16:
			tempframeclass = new DownloadableFrame10(m_context);
			break;
		case 17:
			tempframeclass = new DownloadableFrame11(m_context);
			break;
		case 18:
			tempframeclass = new DownloadableFrame13(m_context);
			break;
		case 19:
			tempframeclass = new DownloadableFrame14(m_context);
			break;
		case 20:
			tempframeclass = new DownloadableFrame3(m_context);
			break;
		case 21:
			tempframeclass = new DownloadableFrame15(m_context);
			break;
		case 22:
			tempframeclass = new DownloadableFrame18(m_context);
			break;
		case 23:
			tempframeclass = new DownloadableFrame19(m_context);
			break;
		case 24:
			tempframeclass = new DownloadableFrame20(m_context);
			break;
		case 25:
			tempframeclass = new DownloadableFrame21(m_context);
			break;
		case 26:
			tempframeclass = new DownloadableFrame32(m_context);
			break;
		}
		
		return tempframeclass;
	}

	@Override
	public int getToolCount() {
		return FRAMES_COUNT;
	}

	@Override
	public IPicturesFrame getFrameByNum(int num) {
		// Only the upper bound is checked; a negative num makes Vector.get throw.
		if (num >= FRAMES_COUNT)
			return null;
		
		return m_framesArray.get(num);
	}

	@Override
	public IPicturesFrame getFrameByID(int id) {
		IPicturesFrame tempframeclass = null;
		// Linear scan returning the first frame whose tool ID matches, or null if none; for id 36
		// it returns the frame at position 9.
		for(int i = 0; i < m_framesArray.size(); i++) {
			if(m_framesArray.get(i).getToolID() == id) {
				tempframeclass = m_framesArray.get(i);
				break;
			}
			
		}
		return tempframeclass;
	}

	@Override
	public void updateFrames() {
		// The settings file name and key are both string resources; an absent key reads as false.
		final String PREMIUM_FRAMES_SETTINGS = m_context.getString(R.string.premium_frames_settings);
    	final String KEY = m_context.getString(R.string.premium_frames_bought_key);
    	
    	SharedPreferences pref = m_context.getSharedPreferences(
    			PREMIUM_FRAMES_SETTINGS, Context.MODE_PRIVATE);
    	
    	m_frmsBought = pref.getBoolean(KEY, false);
    	
		// Each call builds new frame objects, so references obtained before an update no longer
		// belong to the list.
		m_framesArray = new Vector<IPicturesFrame>(FRAMES_COUNT);
		for(int i = 0; i < FRAMES_COUNT; i++) {
			m_framesArray.add(initFrames(i));
		}
	}
}
