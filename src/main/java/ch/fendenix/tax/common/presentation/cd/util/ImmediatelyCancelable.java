package ch.fendenix.tax.common.presentation.cd.util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Base class to wrap long running tasks in an IRunnableWithProgress
 * that reacts to cancellation requests within a second.
 * This is achieved by running the long task in a future and cancelling it
 * when necessary.
 */
public class ImmediatelyCancelable<T> implements IRunnableWithProgress {

	private final Callable<T> task;
	/**
	 * Stays null until the task completes within run(); it is never cleared, so a reused instance
	 * still reports the earlier result.
	 */
	private T result;

	/**
	 * Constructor.
	 *
	 * @param task The task to run.
	 */
	public ImmediatelyCancelable(Callable<T> task) {
		if (task == null) {
			throw new NullPointerException("Task to execute cannot be null.");
		}
		this.task = task;
	}

	/**
	 * @return The task's execution result or <code>null</code>
	 * if the task hasn't completed yet.
	 */
	public @Nullable T getResult() {
		return result;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public final void run(IProgressMonitor mon) throws InvocationTargetException, InterruptedException {
		// do whatever initialization this runnable requires
		start(mon);

		// A fresh single-thread executor per run keeps the task off the calling thread, so this
		// loop can poll the monitor while the task blocks. It is shut down at once, so its thread
		// ends with the task.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		Future<T> future = exec.submit(task);
		exec.shutdown();

		boolean finished = false;
		// Each timeout is one polling round; cancellation is noticed within about one second of
		// the request.
		while (!finished) {
			try {
				// wait for a second
				result = future.get(1, TimeUnit.SECONDS);
				finished = true;
			} catch (ExecutionException e) {
				// The task's own exception is unwrapped so callers see it as the target, not the
				// executor's wrapper.
				throw new InvocationTargetException(e.getCause());
			} catch (TimeoutException e) {
				// Without cancellation the timeout is swallowed and the loop waits another second.
				if (mon.isCanceled()) {
					// this is what we requested - cancel the task and leave
					future.cancel(true);
					// Signals cancellation to the JFace caller; interrupting the task only stops
					// it if the task honours interrupts.
					throw new InterruptedException();
				}
			}
		}

		mon.done();
	}

	/**
	 * Do whatever is necessary to initialize this class and its environment
	 * prior to the execution of the runnable.
	 *
	 * @param monitor The monitor to report to.
	 */
	protected void start(IProgressMonitor monitor) {
		/* Empty base implementation (template callback). */
	}
}
