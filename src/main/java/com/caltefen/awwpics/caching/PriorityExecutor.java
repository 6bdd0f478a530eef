/*
 * A thread pool for PriorityCallable work that wraps each task in an ImportantFutureTask carrying
 * the callable's priority and hash id. The pool queues these wrappers in the supplied
 * PriorityBlockingQueue, ordered by compareTo, so higher priorities run first.
 */
package com.caltefen.awwpics.caching;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {
	private static final int POOL_SIZE = 7;
	private PriorityBlockingQueue<Callable> m_priorBlockingQueue;
	private static final long TIMEOUT = 5;
	private static final String ON_COMPLETED = "ON COMPLETED: ";
	
	public PriorityExecutor(PriorityBlockingQueue priorBQ) {
		// The pool keeps seven core threads with a five-second keep-alive. A PriorityBlockingQueue
		// never reports itself full, so the pool does not grow past the core size. The handler
		// only logs rejected tasks.
		super(POOL_SIZE, Integer.MAX_VALUE, TIMEOUT, TimeUnit.SECONDS, priorBQ, new RejectedExecutionHandler() {
			
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				Log.d("DEBUG", "REJECTED: ");
			}
		});
	}
	@Override
	public <T> Future<T> submit(Callable<T> task) {
		return super.submit(task);
	}
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
	}
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
	}
	
	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		// Every callable passed to submit must be a PriorityCallable, or this cast throws
		// ClassCastException. Its priority and hash id are copied once, at submission.
		PriorityCallable<T> pq = (PriorityCallable<T>) callable;
		return new ImportantFutureTask(callable, pq.getPriority(), pq.getHashAsId());
	}
	
	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		// Runnable submissions must already be ImportantFutureTask instances; the value argument
		// is not used.
		return (ImportantFutureTask<T>) runnable;
	}
	
	public class ImportantFutureTask<T> extends FutureTask<T> implements Important, IPriorityCallable, Comparable<ImportantFutureTask<T>> {
		private int m_priority;
		private T m_hashAsId;
		public ImportantFutureTask(Callable<T> callable, int priority, T hashAsId) {
			this(callable);
			m_priority = priority;
			m_hashAsId = hashAsId;
		}
		
		@Override
		public int getPriority() {
			return m_priority;
		}

		public ImportantFutureTask(Callable<T> callable) {
			super(callable);
		}

		@Override
		public int compareTo(ImportantFutureTask<T> another) {
			// Higher priority sorts first. For this at 5 and another at 2, res is -3, giving -1,
			// so this task is dequeued earlier.
			int res = another.getPriority() - getPriority();
			return res == 0 ? 0 : res < 0 ? -1 : 1;
		}

		@Override
		public void setPriority(int priority) {
			m_priority = priority;
		}

		@Override
		public String getHashAsId() {
			return (String) m_hashAsId;
		}
		
	}
}
