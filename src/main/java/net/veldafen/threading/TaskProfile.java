package net.veldafen.threading;

import java.util.ArrayList;

/**
 * Stores profiling information about a {@link Task}, including the subtasks
 * executed for it during a task tree run.
 */
public class TaskProfile {
	private Task task;
	private long startTime;
	private long totalRunTime;
	private ArrayList<Subtask> subtasks;
	
	public TaskProfile(Task task, long startTime) {
		this.task = task;
		this.startTime = startTime;
		subtasks = new ArrayList<Subtask>();
	}
	
	/**
	 * Appends in call order, so a run subtask precedes the finish subtask that follows it.
	 */
	Subtask newSubtask(long time, int thread) {
		Subtask st = new Subtask(thread, time);
		subtasks.add(st);
		return st;
	}
	
	void taskComplete(long time) {
		// Stays 0 until called; example: start 1000 and completion 4500 give 3500 ns.
		totalRunTime = time - startTime;
	}
	
	/**
	 * Returns the task this profile refers to.
	 */
	public Task getTask() {
		return task;
	}
	
	/**
	 * Returns the time the first subtask of this task was started at, in
	 * nanoseconds.
	 */
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Returns the total amount of time the task took to complete, from the
	 * initial call to run() to the finish method returning, in nanoseconds.
	 */
	public long getTotalRunTime() {
		return totalRunTime;
	}
	
	/**
	 * Returns the list of subtasks created by this task profile.
	 */
	public ArrayList<Subtask> getSubtasks() {
		// The field itself is returned, so callers see later subtasks and can change the list.
		return subtasks;
	}
	
	
	/**
	 * Represents information about a subtask, which is a single timed step of
	 * the task, such as a run of its run() method or its finish() method.
	 */
	public class Subtask {
		private int thread;
		private long startTime;
		private long totalRunTime;
		
		/**
		 * Private, so subtasks are only made through newSubtask and always sit in a profile's
		 * list.
		 */
		private Subtask(int thread, long startTime) {
			this.thread = thread;
			this.startTime = startTime;
		}
		
		void subtaskComplete(long time) {
			// Measured from this subtask's own start, not the profile's.
			totalRunTime = time - startTime;
		}
		
		/**
		 * Returns the ID of the thread the subtask was executed on. For a
		 * multithreaded executor this is the worker ID of its
		 * {@link MultithreadedExecutor.WorkerThread}, or -1 for any other
		 * thread. A single threaded executor will return 0.
		 */
		public int getThread() {
			return thread;
		}
		
		/**
		 * Returns the start time in nanoseconds, as given by
		 * System.nanoTime().
		 */
		public long getStartTime() {
			return startTime;
		}
		
		/**
		 * Returns the total amount of time taken to execute the subtask, from
		 * the call to run() to the return of the method, in nanoseconds.
		 */
		public long getTotalRunTime() {
			return totalRunTime;
		}
		
		/**
		 * Returns the task profile that created this subtask.
		 */
		public TaskProfile getTaskProfile() {
			return TaskProfile.this;
		}
	}
}
