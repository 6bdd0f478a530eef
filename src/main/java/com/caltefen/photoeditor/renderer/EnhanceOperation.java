/*
 * Filter record that reports TYPE_ENHANCE but otherwise stores the same filter data.
 */
package com.caltefen.photoeditor.renderer;

public class EnhanceOperation extends FilterOperation implements
		IActionQueue.IEnhanceOperation
{
	@Override
	public int getType()
	{
		return TYPE_ENHANCE;
	}
}
