/*
 * Operation record for a horizontal flip; it carries no data besides its type code.
 */
package com.caltefen.photoeditor.renderer;

class HorizFlipOperation implements IActionQueue.IHorizFlipOperation
{
	@Override
	public int getType()
	{
		return TYPE_HORIZ_FLIP;
	}
}
