/*
 * Stand-in for the process runner of the de.ei.commons library, which cannot be had here:
 * runs a command, split at white space, and waits for its exit code until a timeout.
 */
package de.ei.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RuntimeExecutor {

	private final long timeout;

	/**
	 * @param timeout time out in milliseconds
	 */
	public RuntimeExecutor(final long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Runs the command and waits for its end. Its output is copied to this process's output.
	 * @param command the program and its arguments, separated by white space
	 * @param envp the environment as name=value, <code>null</code> keeps this process's environment
	 * @return the exit code of the command
	 * @throws IOException if the command cannot be started
	 * @throws TimeoutException if the command runs longer than the time out; it is ended then
	 */
	public int execute(final String command, final String[] envp) throws IOException, TimeoutException {
		Process process = Runtime.getRuntime().exec(command, envp);
		process.getOutputStream().close();
		copy(process.getInputStream(), System.out);
		copy(process.getErrorStream(), System.err);
		try {
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				throw new TimeoutException("'" + command + "' did not end within " + timeout + " ms.");
			}
		} catch (InterruptedException ex) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for '" + command + "'.");
		}
		return process.exitValue();
	}

	private static void copy(final InputStream in, final OutputStream out) {
		Thread thread = new Thread(() -> {
			try {
				in.transferTo(out);
			} catch (IOException ex) { /* the process has ended */ }
		});
		thread.setDaemon(true);
		thread.start();
	}

}
