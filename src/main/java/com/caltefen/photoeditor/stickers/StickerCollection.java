/*
 * Builds and hands out the single sticker catalogue. Each sticker is created with the shared
 * context, given the shared picture updater, and then indexed twice: once by filter name and once
 * by tool ID. getInstance keeps one object in the inherited instance field and rebuilds it only
 * when none exists or the caller forces it. Lookups made through either index therefore reach the
 * same sticker objects, already wired to the updater.
 */
package com.caltefen.photoeditor.stickers;

import android.content.Context;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.filters.customizable.PictureEnhancesCollections;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public class StickerCollection extends PictureEnhancesCollections implements IPictureEnhancesCollections {
	/**
	 * Protected, so outside code goes through getInstance. The superclass receives the context and
	 * updater and exposes them as m_context and m_updater, which initialization hands to every
	 * sticker.
	 */
	protected StickerCollection(Context context, IPictureUpdater updater) {
		super(context, updater);
	}
	
	/**
	 * Returns singleton
	 */
	public static IPictureEnhancesCollections getInstance(Context context, IPictureUpdater updater, boolean reInit) {
		// Once an instance exists, the context and updater arguments are ignored unless reInit is
		// true. For example, a first call with updater A and a later call with updater B and
		// reInit false still returns the object wired to A; reInit true replaces it with one wired
		// to B.
		if (instance == null || reInit == true) {
			instance = new StickerCollection(context, updater);
		}

		return instance;
	}	
	
	@Override
	protected void initialization() {
		// One variable is reused for every sticker, so each block must finish its registration
		// before the next assignment.
		IPictureEnhance pe;		
		
		// Every block repeats the same steps in the same order: create, set updater, index by
		// name, index by ID. Setting the updater first means a sticker fetched from either index
		// is already able to push updates.
		pe = new Bouquet1(m_context);
		pe.setUpdeter(m_updater);
		// Both indexes receive the same object, so a sticker found by name and the same sticker
		// found by ID share state. Names and IDs must differ between stickers, or entries collide
		// in these indexes.
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Glass1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Glasses1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Glasses2(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Hat1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Hat2(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Heart1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Heart2(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Heart3(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Horn1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Mustache1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Mustache2(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Party_hat1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Party_hat2(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Party_hat3(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Say_blue(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Say_green(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		// Registered under the name "tie1" and ID 30017, the values fixed in its own class.
		pe = new Tie1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Balloon1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Balloon2(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Burger1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Ice1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Hotdog1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		// Registered under "wineglass1" and ID 30023.
		pe = new Wineglass1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Gift_bag1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Gift_box1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Gift_box2(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Clown1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Flower1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Funnyface1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Hair1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Smile1(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Smile2(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Smile3(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Smile4(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		pe = new Smile5(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
		
		// Last entry. A new sticker needs its own block with all four steps, with a name and ID
		// not used above.
		pe = new Smile6(m_context);
		pe.setUpdeter(m_updater);
		m_filtersArrayByName.put(pe.getFilterName(),pe);
		m_filtersArray.put(pe.getToolID(),pe);
	}
}
