/*
 * Runs a task tree on the calling thread alone, with draw tasks in the same priority queue as the
 * rest. Nothing is counted, so the run ends once no unlocked task remains in the queue.
 */
package net.veldafen.threading;

import java.util.ArrayList;
import java.util.PriorityQueue;

/**
 * Runs task trees entirely on the thread that calls run, {@link DrawTask}s
 * included.
 */
public class SingleThreadExecutor implements GameExecutor {
	protected PriorityQueue<Task> taskQueue;
	
	public SingleThreadExecutor() {
		taskQueue = new PriorityQueue<Task>();
	}

	@Override
	public void run(TaskTree taskTree) {
		ArrayList<Task> rootTasks = taskTree.getRootTasks();
		for (int i=0;i<rootTasks.size();i++) {
			rootTasks.get(i).addToQueue(taskQueue);
		}
		// Removal order follows Task.compareTo: for roots at (0,7) and (0,1) the stages tie, so
		// the complexity 7 task runs first.
		while (!taskQueue.isEmpty()) {
			runTask(taskQueue.remove());
		}
	}

	protected void runTask(Task task) {
		try {
			task.run();
		} catch (Throwable throwable) {
			handleException(throwable);
		}
		if (task.complete()) {
			try {
				task.finish();
			} catch (Throwable throwable) {
				handleException(throwable);
			}
			ArrayList<Task> newTasks = task.getUnlockedTasks();
			for (int i=0;i<newTasks.size();i++) { 
				Task newTask = newTasks.get(i);
				// A task with two dependencies is added only after the second of them finishes.
				if (newTask.unlock()) {
					newTask.addToQueue(taskQueue);
				}
			}
		}
	}

	protected void handleException(Throwable throwable) {
		System.err.println("Uncaught exception in " + Thread.currentThread().getName() + ":");
		throwable.printStackTrace();
	}

	@Override
	public void close() {}
}
