/* Stand-in for the IDE platform: runs adapter pack functions, each on its own thread. */
package com.pelnelio.ss.platform.api.apack.core.execution;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.ss.platform.api.apack.core.function.SimpleLineHandler;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackJob;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class Executioner {

	private static final Executioner INSTANCE = new Executioner();

	private Executioner() {
	}

	public static Executioner instance() {
		return INSTANCE;
	}

	/**
	 * Starts the function and returns at once. Each stdout and stderr line goes to its handler;
	 * listener.endOfInput runs when the output has ended, before the job counts as finished.
	 */
	public IAdapterPackJob execute(IAdapterPackFunction fn, IExecutionContext context, Map<String, Object> args, SimpleLineHandler stdout,
			SimpleLineHandler stderr, IActionParserListener<IExecutionContext> listener) {
		CompletableFuture<Integer> exit = CompletableFuture.supplyAsync(() -> {
			int value;
			try {
				value = fn.run(args, line -> stdout.handle(context, line, listener), line -> stderr.handle(context, line, listener));
			} catch (RuntimeException e) {
				stderr.handle(context, "ERROR: " + e, listener);
				value = -1;
			}
			listener.endOfInput(context);
			return value;
		}, task -> {
			Thread thread = new Thread(task, "adapter-pack-" + context.name());
			thread.setDaemon(true);
			thread.start();
		});
		return new IAdapterPackJob() {

			@Override
			public boolean isFinished() {
				return exit.isDone();
			}

			@Override
			public int exitValue() {
				if (!exit.isDone()) {
					throw new IllegalArgumentException(context.name() + " is still running");
				}
				return exit.isCompletedExceptionally() ? -1 : exit.join();
			}
		};
	}
}
