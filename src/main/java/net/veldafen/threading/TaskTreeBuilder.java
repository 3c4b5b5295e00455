package net.veldafen.threading;

import java.util.ArrayList;

/**
 * Builds a {@link TaskTree} from tasks whose dependencies have been set with
 * {@link Task#addDependency(Task)}.
 */
public class TaskTreeBuilder {
	private ArrayList<Task> tasks = new ArrayList<Task>();
	
	/**
	 * Adds a task to the tree.
	 */
	public void addTask(Task task) {
		tasks.add(task);
	}
	
	/**
	 * Returns a tree of the added tasks. Tasks without dependencies are its
	 * root tasks.
	 */
	public TaskTree build() {
		ArrayList<Task> rootTasks = new ArrayList<Task>();
		for (int i=0;i<tasks.size();i++) {
			// Tasks with no dependencies start the run; every other task waits to be unlocked.
			if (tasks.get(i).dependencies == 0)
				rootTasks.add(tasks.get(i));
		}
		// The multithreaded executor ends a run only once this many tasks have completed.
		return new TaskTree(rootTasks, tasks.size());
	}
}
