/*
 * Abstract callable base holding a hash value and priority field; subclasses implement the
 * interface methods.
 */
package com.caltefen.awwpics.caching;

import java.util.concurrent.Callable;

public abstract class PriorityCallable<T> implements Callable<T>, Important, IPriorityCallable, Comparable<PriorityCallable<T>> {
	public T m_hash;
	public int m_priority;
	public PriorityCallable(T hash) {
		m_hash = hash;
	}
}
