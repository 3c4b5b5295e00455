package net.veldafen.threading;

/**
 * Represents a class capable of returning a {@link ProfilingReport} of task
 * execution.
 */
public interface Profiler {
	
	/**
	 * Returns the {@link ProfilingReport} of the most recently run task tree.
	 */
	public ProfilingReport getProfilingReport();
}
