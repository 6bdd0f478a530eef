/*
 * Read and write access to an integer priority for task ordering.
 */
package com.caltefen.awwpics.caching;

public interface Important {
	int getPriority();
	void setPriority(int priority);
}
