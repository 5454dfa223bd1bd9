/*
 * Small working replacement for the shared task pool: every AsyncTask handed in runs with its
 * params on one shared thread pool instead of AsyncTask's serial executor.
 */
package com.common.thread;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

	private static final ExecutorService sPool = Executors.newCachedThreadPool();

	private ThreadPool() {
	}

	@SafeVarargs
	public static <Params> void addTaskInPool(AsyncTask<Params, ?, ?> task, Params... params) {
		task.executeOnExecutor(sPool, params);
	}
}
