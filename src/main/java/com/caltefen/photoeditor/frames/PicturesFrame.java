package com.caltefen.photoeditor.frames;

import android.content.Context;

/**
 * Base frame holding selection, scalability and premium flags; subclasses change the latter two in
 * their constructors, and both default to false.
 */
public abstract class PicturesFrame implements IPicturesFrame, IGLPicturesFrame
{
    /** Flag showing frame if it's selected */
    protected boolean m_isSelected;
    /** Flag showing is frame scalable */
    protected boolean m_scalable = false;
    /** Flag showing is frame premium (must be paid for) */
    protected boolean m_isPremium = false;

    /** Context needed to do some little job with Bitmap */
    protected Context m_context;
    
    /** Constructor */
    public PicturesFrame(Context context)
    {
        // Must be non-null, as subclasses read resources through it.
        m_context = context;
    }

    @Override
    public boolean isSelected()
    {
        return m_isSelected;
    }
    @Override
    public void setSelected(boolean value)
    {
        m_isSelected = value;
    }
    @Override
    public boolean isScalable()
    {
        return m_scalable;
    }
    @Override
    public boolean isPremium()
    {
        return m_isPremium;
    }
    @Override
    public void setDownloadingInformer(IDownloadingInformer value)
    {
        // Nothing to do there
    }
}
