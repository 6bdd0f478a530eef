/*
 * Builds and holds the main list of 27 frame tools. The constructor stores the context and then
 * calls updateFrames, which reads the purchase flag from private shared preferences and fills a
 * new Vector by calling initFrames for each position from 0 to 26. Lookups go by position through
 * getFrameByNum or by tool ID through getFrameByID, and both read whatever vector the latest
 * updateFrames call built.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltefen.photoeditor.R;

import java.util.Vector;

public class PicturesFramesCollection implements IPicturesFramesCollection
{
    /** Current number of frames */
    protected final int FRAMES_COUNT = 27;
    /** Current context, needed for work with images */
    private Context m_context;
    /** Array of frames */
    private Vector<IPicturesFrame> m_framesArray;
    /** Boolean variable, true if frames has been bought already */
    private boolean m_frmsBought;

    /** Creates the frame for the given position in the collection */
    protected IPicturesFrame initFrames(int num)
    {
        IPicturesFrame frame = null;
        // Position decides display order and is separate from a frame's ID: position 13 builds
        // Frame5, whose getToolID returns 5, and position 5 builds Frame9, whose ID is 9.
        switch (num)
        {
        case 0:
            frame = new Frame17(m_context);
            break;
        case 1:
            frame = new Frame16(m_context);
            break;
        case 2:
            frame = new Frame4(m_context);
            break;
        case 3:
            frame = new Frame26(m_context);
            break;
        case 4:
            frame = new Frame33(m_context);
            break;
        case 5:
            frame = new Frame9(m_context);
            break;
        case 6:
            frame = new Frame34(m_context);
            break;
        case 7:
            frame = new Frame12(m_context);
            break;
        case 8:
            frame = new Frame6(m_context);
            break;
        case 9:
            frame = new Frame36(m_context);
            break;
        case 10:
            frame = new Frame35(m_context);
            break;
        case 11:
            frame = new Frame1(m_context);
            break;
        case 12:
            frame = new Frame2(m_context);
            break;
        case 13:
            frame = new Frame5(m_context);
            break;
        case 14:
            frame = new Frame7(m_context);
            break;
        case 15:
            frame = new Frame8(m_context);
            break;
        case 16:
            frame = new Frame10(m_context);
            break;
        case 17:
            frame = new Frame11(m_context);
            break;
        case 18:
            frame = new Frame13(m_context);
            break;
        case 19:
            frame = new Frame14(m_context);
            break;
        case 20:
            frame = new Frame3(m_context);
            break;
        case 21:
            frame = new Frame15(m_context);
            break;
        case 22:
            frame = new Frame18(m_context);
            break;
        case 23:
            frame = new Frame19(m_context);
            break;
        case 24:
            frame = new Frame20(m_context);
            break;
        case 25:
            frame = new Frame21(m_context);
            break;
        case 26:
            frame = new Frame32(m_context);
            break;
        // Reached only for a position outside 0 to 26, which leaves the result null; updateFrames
        // never passes such a position.
        default:
            break;
        }
        return frame;
    }
    
    /** Constructor takes the context */
    public PicturesFramesCollection(Context context)
    {
        // Must be set before updateFrames runs, because that method reads string resources and
        // preferences through this context.
        m_context = context;
        updateFrames();
    }


    @Override
    public int getToolCount()
    {
        return FRAMES_COUNT;
    }
    @Override
    public IPicturesFrame getFrameByNum(int num)
    {
        // A position of 27 or more gives null, while a negative position reaches Vector.get and
        // throws ArrayIndexOutOfBoundsException.
        return ( (num >= FRAMES_COUNT) ? null : m_framesArray.get(num));
    }

    @Override
    public IPicturesFrame getFrameByID(int id)
    {
        IPicturesFrame frame = null;
        // Linear scan in position order; the first frame whose ID matches wins, so with duplicate
        // IDs the lowest position is returned, and an unknown ID leaves the result null.
        for (int i = 0; i < m_framesArray.size(); i++)
        {
            if (m_framesArray.get(i).getToolID() == id)
            {
                frame = m_framesArray.get(i);
                break;
            }
        }
        
        return frame;
    }

    @Override
    public void updateFrames()
    {
        String PREMIUM_FRAMES_SETTINGS = m_context.getString(R.string.premium_frames_settings);
        String KEY = m_context.getString(R.string.premium_frames_bought_key);
        
        SharedPreferences pref = m_context.getSharedPreferences(PREMIUM_FRAMES_SETTINGS, Context.MODE_PRIVATE);
        // Reads false when the key has never been written.
        m_frmsBought = pref.getBoolean(KEY, false);
        
        // A fresh vector of fresh frame objects replaces the old one, so selection flags set on
        // earlier instances are dropped and any caller still holding an old frame keeps a stale
        // object.
        m_framesArray = new Vector<IPicturesFrame>(FRAMES_COUNT);
        
        for (int i = 0; i < FRAMES_COUNT; i++)
        {
            m_framesArray.add(initFrames(i));
        }
    }
}
