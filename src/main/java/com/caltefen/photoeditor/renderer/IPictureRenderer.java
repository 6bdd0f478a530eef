/*
 * Contract for the component that displays the picture. It previews frames, filters, enhancements
 * and rotation until each is applied or discarded. It also exposes the tool collection offered for
 * each kind of edit.
 */
package com.caltefen.photoeditor.renderer;

import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.frames.IPicturesFrame;

public interface IPictureRenderer
{
	/**
	 * Callback passed to showFrame to report whether the frame could be shown.
	 */
	public static interface OnFrameShownResult
	{
		public void successful();
		public void errorOccurred();
	}
	
	public void showSourcePicture();

	public IPicturesFrame getCurrentFrame();	
	public void hideFrame();
	public void showFrame(IPicturesFrame frame, OnFrameShownResult resultHandler);
	public void applyCurrentFrame();
	public boolean isFrameProessing();
	
	public void applyFilter(final IPicturesFilter filter);
	public void applyFilterWithDelay(final IPicturesFilter filter);
	public void applyEnhance(final IPictureEnhance enhance);
	public void discardFilter();
	public boolean isFilterProcessing();
	public boolean isAppliedFilter();
	public void addAppliedFilterToChain();
	
	public void applyRotation();
	public void discardRotation();
	public boolean isRitationChanged();
	
	/**
	 * Each collection lists the tool buttons for one kind of edit.
	 */
	public IPicturesToolsCollection getFiltersCollection();
	public IPicturesToolsCollection getStickersCollections();
	public IPicturesToolsCollection getFramesCollections();
	public IPicturesToolsCollection getEnhancesCollections();
}
