package com.caltefen.awwpics.caching;

import java.util.concurrent.Callable;

/**
 * Here String is a type parameter, not java.lang.String.
 */
public abstract class PriorityCallable<String> implements Callable<String>, Important, IPriorityCallable, Comparable<PriorityCallable<String>> {
	public String m_hash;
	public int m_priority;
	public PriorityCallable(String hash) {
		m_hash = hash;
	}
}
