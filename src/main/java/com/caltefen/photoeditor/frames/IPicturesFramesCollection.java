package com.caltefen.photoeditor.frames;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

/** Interface of pictures frames collection */
public interface IPicturesFramesCollection extends IPicturesToolsCollection
{
    /** Gets particular frame from collection
     *  @param num index of particular frame, beginning at 0
     *  @return frame with index num
     */
    IPicturesFrame getFrameByNum(int num);
    /** Get pictures frame by its ID 
     * @param id frame's ID
     * @return frame with ID - id
     */
    IPicturesFrame getFrameByID(int id);
    /** Updates frames objects according to prefs */
    void updateFrames();
}
