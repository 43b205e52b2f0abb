/*
 * Supplies one shared fixed-size executor whose threads are named "AsyncTask #1", "AsyncTask #2"
 * and so on, from an atomic counter.
 */
package com.example.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolHelper {

	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();

	/**
	 * One less than the CPU count, bounded to 2 through 4: 8 CPUs give 4, 4 give 3, and 2 give 2.
	 */
	private static final int CORE_POOL_SIZE = Math.max(2, Math.min(
			CPU_COUNT - 1, 4));

	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);

		public Thread newThread(Runnable runnable) {
			return new Thread(runnable, "AsyncTask #" + count.getAndIncrement());
		}
	};

	/**
	 * With every core thread busy and 128 tasks waiting, further execute calls are rejected by the
	 * default handler with RejectedExecutionException.
	 */
	private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>(
			128);

	/**
	 * An {@link Executor} that can be used to execute tasks in parallel.
	 */
	public static final Executor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE,
			0L, TimeUnit.MILLISECONDS, poolWorkQueue, threadFactory);

}
