/*
 * Declares a single callback that is invoked when a request is cancelled.
 */
package com.caltefen.awwpics;

public interface ICancelRequest { 
	
	void onRequestCanceled();
}
