/*
 * Operation record for a sticker that stores filter-style data but reports TYPE_STICKER.
 */
package com.caltefen.photoeditor.renderer;

public class StickerOperation extends EnhanceOperation implements IActionQueue.IStickerOperation
{
		@Override
		public int getType()
		{
			return TYPE_STICKER;
		}	
}
