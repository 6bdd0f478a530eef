/*
 * Keeps an ordered history of editing operations with a cursor for undo and redo. m_curLocation is
 * the index of the last applied operation, and -1 means none is applied. getPrevOperation returns
 * the entry at the cursor and then steps back. getNextOperation steps forward and returns the
 * entry it reaches. Adding an operation first drops every entry after the cursor, so a new edit
 * discards the redo history.
 */
package com.caltefen.photoeditor.renderer;

import java.util.LinkedList;

class ActionQueue implements IActionQueue
{
	private LinkedList<IOperation> m_operList = new LinkedList<IOperation>();
	/**
	 * Kept between -1 and size - 1.
	 */
	int m_curLocation = -1;
	
	public ActionQueue()
	{
	}

	@Override
	public void addOperation(IOperation operation)
	{
		if(m_curLocation != -1 || m_curLocation != (m_operList.size() - 1))
		{
			// With four entries and the cursor at 1, entries 3 and 2 are removed, and the new
			// operation is appended as index 2.
			while(m_curLocation != (m_operList.size() - 1))
				m_operList.removeLast();
		}
		
		m_operList.add(operation);
		m_curLocation++;
	}

	@Override
	public int getOperationsCount()
	{
		return m_operList.size();
	}
	
	@Override
	public IOperation getOperation(int position)
	{
		// Also moves the cursor to the requested position, so this is more than a lookup.
		m_curLocation = position;
		return m_operList.get(position);
	}

	@Override
	public IOperation getLastOperation()
	{
		return m_operList.getLast();
	}

	@Override
	public IOperation getPrevOperation()
	{		
		IOperation operation = null;
		
		// From cursor 2 this returns entry 2 and leaves the cursor at 1; a following
		// getNextOperation returns entry 2 again. Returns null when no operation is applied.
		if(m_curLocation != (-1))
		{
			operation = m_operList.get(m_curLocation);
			m_curLocation--;
		}
		
		return operation;
	}

	@Override
	public IOperation getNextOperation()
	{
		IOperation operation = null;
		
		if(m_curLocation != (m_operList.size() - 1))
		{
			m_curLocation++;
			operation = m_operList.get(m_curLocation);
		}
		
		return operation;
	}

	@Override
	public int getCurrentPos()
	{
		return m_curLocation;
	}

	@Override
	public void clear()
	{
		m_curLocation = -1;

		m_operList.clear();
	}

	@Override
	public void setCurrentPos(int pos)
	{
		// Accepts -1 to mark that no operation is applied; positions outside the range are ignored
		// without notice.
		if(pos < (-1) || pos >(m_operList.size() - 1))
			return;
				
		m_curLocation = pos;
	}

	@Override
	public IOperation createOperation(int operationType)
	{
		IOperation resOper = null;
		
		switch (operationType)
		{
			case IOperation.TYPE_ROTATION:
				resOper = new RotationOperation();
				break;
			case IOperation.TYPE_VERT_FLIP:
				resOper = new VertFlipOperation();
				break;
			case IOperation.TYPE_HORIZ_FLIP:
				resOper = new HorizFlipOperation();
				break;
			case IOperation.TYPE_CROP:
				resOper = new CropOperation();
				break;
			case IOperation.TYPE_FILTER:
				resOper = new FilterOperation();
				break;
			case IOperation.TYPE_FRAME:
				resOper =  new FrameOperation();
				break;
			case IOperation.TYPE_ENHANCE:
				resOper =  new EnhanceOperation();
				break;
			case IOperation.TYPE_STICKER:
				resOper =  new StickerOperation();
				break;
			default:
				break;
		}
		
		return resOper;
	}

	@Override
	public IActionQueue clone()
	{
		ActionQueue r = new ActionQueue();
        r.m_curLocation = this.m_curLocation;
        // The list itself is copied, but both queues share the same operation objects.
        r.m_operList = (LinkedList<IOperation>) this.m_operList.clone();
        
        return r;
	}

	@Override
	public void delLastOperation()
	{
		// Does nothing while the cursor is -1, even if entries remain.
		if(m_curLocation != (-1))
		{
			m_curLocation--;
			m_operList.removeLast();
		}
	}
}
