package net.veldafen.threading;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of work in a {@link TaskTree}. Tasks with a lower stage are run 
 * first, then tasks with a higher complexity. A task is only run once every
 * task it depends on has finished.
 */
public abstract class Task implements Comparable<Task> {
	private int stage;
	private int complexity;
	private ArrayList<Task> unlockedTasks;
	/**
	 * Counts addDependency calls; a task with zero is a root task.
	 */
	int dependencies;
	private AtomicInteger unlocks;
	private int fastUnlocks;
	
	public Task(int stage, int complexity) {
		this.stage = stage;
		this.complexity = complexity;
		unlockedTasks = new ArrayList<Task>();
		unlocks = new AtomicInteger(0);
	}
	
	/**
	 * Makes this task wait for the given task to finish before it is run.
	 */
	public void addDependency(Task task) {
		// The link is kept on the dependency, so finishing it finds the tasks to unlock.
		task.unlockedTasks.add(this);
		dependencies++;
	}
	
	ArrayList<Task> getUnlockedTasks() {
		return unlockedTasks;
	}
	
	/**
	 * Marks one dependency as finished. Returns true if it was the last one,
	 * readying the count for the next run. Safe to call from any thread.
	 */
	boolean unlock() {
		// With two dependencies, the first call gets 1 and returns false, the second gets 2 and
		// returns true.
		if (unlocks.incrementAndGet() < dependencies)
			return false;
		// Reset so the tree can be run again.
		unlocks.set(0);
		return true;
	}
	
	/**
	 * The same as unlock, for use by a single thread only.
	 */
	boolean unlockFast() {
		if (++fastUnlocks < dependencies)
			return false;
		fastUnlocks = 0;
		return true;
	}
	
	abstract void addToQueue(Queue<Task> queue);
	
	/**
	 * Does the work of this task.
	 */
	protected abstract void run();
	
	abstract boolean complete();
	
	abstract boolean completeFast();
	
	/**
	 * Called once the task has completed, before the tasks that depend on it
	 * are unlocked.
	 */
	public abstract void finish();
	
	@Override
	public int compareTo(Task task) {
		if (stage != task.stage)
			return Integer.compare(stage, task.stage);
		// Arguments reversed so higher complexity comes first, e.g. stage 1 complexity 9 before
		// stage 1 complexity 5.
		return Integer.compare(task.complexity, complexity);
	}
}
