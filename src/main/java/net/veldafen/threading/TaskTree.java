package net.veldafen.threading;

import java.util.ArrayList;
import java.util.PriorityQueue;

/**
 * Represents a network (or tree) of tasks to be run. Tasks are responsible for
 * unlocking others as they are completed.
 */
public class TaskTree {
	
	private ArrayList<Task> rootTasks;
	private int numTasks;
	
	TaskTree(ArrayList<Task> rootTasks, int numTasks) {
		this.rootTasks = rootTasks;
		this.numTasks = numTasks;
	}
	
	ArrayList<Task> getRootTasks() {
		return rootTasks;
	}
	
	int getNumTasks() {
		return numTasks;
	}
	
	/**
	 * For developer use if writing new executors that use TaskTrees. Runs over
	 * this tree and prints out every step, making sure that every task can be
	 * run. In addition, will throw an IllegalStateException if a loop or 
	 * unreachable task is detected.
	 */
	public void debugValidate() {
		System.out.println("Starting task tree debugging.");
		// Copies the roots, so validation never alters the rootTasks list.
		PriorityQueue<Task> taskQueue = new PriorityQueue<Task>(rootTasks);
		int tasksTest = 0;
		// remove throws if there are no roots; poll then ends the loop on null.
		for (Task task = taskQueue.remove(); task != null; task = taskQueue.poll()) {
			System.out.println("  Processing task " + task);
			tasksTest++;
			// More dequeues than numTasks means some task was queued more than once.
			if (tasksTest > numTasks)
				throw new IllegalStateException("Loop detected in task tree!");
			ArrayList<Task> newTasks = task.getUnlockedTasks();
			for (int i=0;i<newTasks.size();i++) { 
				Task newTask = newTasks.get(i);
				if (newTask.unlock()) {
					System.out.println("    Task " + task + " unlocked task " + newTask);
					taskQueue.add(newTask);
				}
			}
		}
		// Example: numTasks 5 with only 4 processed reports unreachable tasks.
		if (numTasks != tasksTest)
			throw new IllegalStateException("Unreachable task(s) detected!");
		System.out.println("Validation complete. Tree is valid.");
	}
}
