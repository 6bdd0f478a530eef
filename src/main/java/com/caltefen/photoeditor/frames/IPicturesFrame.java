package com.caltefen.photoeditor.frames;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface IPicturesFrame extends IPicturesToolsCollection.IPicturesTool
{
    /** Return true if frame may be scaled */
    boolean isScalable();
    /** Return true if frame hasn't been bought yet */
    boolean isPremium();
    
    /**
     * Download progress callback; PicturesFrame discards any informer passed to
     * setDownloadingInformer, so only an overriding subclass reports progress.
     */
    interface IDownloadingInformer
    {
        void infoChange(String firstPart, int progress);
    }
    
    /** Sets class that will inform about downloading */
    void setDownloadingInformer(IDownloadingInformer value);
}
