/*
 * Builds and holds the list of 16 preview frame tools. The constructor stores the context and then
 * calls updateFrames, which fills a new Vector by calling initFrames for positions 0 to 15; unlike
 * the main collection it reads no purchase preferences. Frames are then looked up by position
 * through getFrameByNum or by tool ID through getFrameByID.
 */
package com.caltefen.photoeditor.frames.forpreview;

import android.content.Context;

import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;

import java.util.Vector;

/** Collection of preview frames, like PicturesFramesCollection
 *  but with its own tool count and frames initialization
 */
public class PicPreviewFramesCollection implements IPicturesFramesCollection
{
    /** Current number of frames */
    protected final int FRAMES_COUNT = 16;
    /** Current context, needed for work with images */
    private Context m_context;
    /** Array of frames */
    private Vector<IPicturesFrame> m_framesArray;

    /** Creates the frame for the given position in the collection */
    protected IPicturesFrame initFrames(int num)
    {
        IPicturesFrame frame = null;
        // Position sets display order and differs from the ID: position 6 builds PreviewFrame11,
        // whose getToolID returns 11, and position 15 builds PreviewFrame26.
        switch (num)
        {
        case 0:
            frame = new PreviewFrame2(m_context);
            break;
        case 1:
            frame = new PreviewFrame3(m_context);
            break;
        case 2:
            frame = new PreviewFrame4(m_context);
            break;
        case 3:
            frame = new PreviewFrame5(m_context);
            break;
        case 4:
            frame = new PreviewFrame6(m_context);
            break;
        case 5:
            frame = new PreviewFrame9(m_context);
            break;
        case 6:
            frame = new PreviewFrame11(m_context);
            break;
        case 7:
            frame = new PreviewFrame12(m_context);
            break;
        case 8:
            frame = new PreviewFrame15(m_context);
            break;
        case 9:
            frame = new PreviewFrame16(m_context);
            break;
        case 10:
            frame = new PreviewFrame17(m_context);
            break;
        case 11:
            frame = new PreviewFrame33(m_context);
            break;
        case 12:
            frame = new PreviewFrame34(m_context);
            break;
        case 13:
            frame = new PreviewFrame35(m_context);
            break;
        case 14:
            frame = new PreviewFrame36(m_context);
            break;
        case 15:
            frame = new PreviewFrame26(m_context);
            break;
        // Only a position outside 0 to 15 lands here and yields null; updateFrames never passes
        // one.
        default:
            break;
        }
        return frame;
    }
    
    /** Constructor takes the context */
    public PicPreviewFramesCollection(Context context)
    {
        // Has to be assigned before updateFrames, which hands it to every frame constructor.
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
        // Positions of 16 or more return null; a negative position makes Vector.get throw
        // ArrayIndexOutOfBoundsException.
        return (num >= FRAMES_COUNT) ? null : m_framesArray.get(num);
    }

    @Override
    public IPicturesFrame getFrameByID(int id)
    {
        IPicturesFrame frame = null;
        // Scans in position order and stops at the first matching ID, so duplicates resolve to the
        // lowest position and an ID that no frame reports returns null.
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
        // Each call discards the previous frames and builds new instances, so selection state on
        // the old objects is lost.
        m_framesArray = new Vector<IPicturesFrame>(FRAMES_COUNT);
        
        for (int i = 0; i < FRAMES_COUNT; i++)
        {
            m_framesArray.add(initFrames(i));
        }
    }
}
