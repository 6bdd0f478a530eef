package com.caltefen.awwpics.content;

/**
 * The host of VoteFragment hears a tap on the picture through this: isVisible tells whether the
 * photo's info is shown now.
 */
public interface PhotoTap {
	void photoTap(boolean isVisible);
}
