/*
 * Contract for stepping back or forward through edits and checking whether each step is available.
 */
package com.caltefen.photoeditor.renderer;

public interface IUndoRedoOperations
{
	public void undoOperation();
	public void redoOperation();
	public boolean isPrevOperation();
	public boolean isNexOperation(); 
}
