/*
 * Operation record for a vertical flip; it carries no data besides its type code.
 */
package com.caltefen.photoeditor.renderer;

class VertFlipOperation implements IActionQueue.IVertFlipOperation
{
	@Override
	public int getType()
	{
		return TYPE_VERT_FLIP;
	}
}
