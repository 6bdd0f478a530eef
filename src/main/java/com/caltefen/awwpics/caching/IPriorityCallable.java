/*
 * Gives queued tasks a string identifier through getHashAsId.
 */
package com.caltefen.awwpics.caching;

interface IPriorityCallable {
	String getHashAsId();
}
