/*
 * Profiles a single-threaded tree run by wrapping super.run in a new report and overriding
 * runTask. runTask times the task's run call and, when complete returns true, its finish call as
 * separate subtasks, always tagged with thread 0. It then adds the tasks it unlocks straight into
 * the inherited taskQueue.
 */
package net.veldafen.threading;

import java.util.ArrayList;

/**
 * A single-threaded executor that generates {@link ProfilingReport}s of task 
 * completion times.
 */
public class ProfilingSingleExecutor extends SingleThreadExecutor 
		implements Profiler {
	
	private ProfilingReport profilingReport;

	@Override
	public void run(TaskTree tree) {
		profilingReport = new ProfilingReport(System.nanoTime());
		super.run(tree);
		profilingReport.profilingDone(System.nanoTime());
	}

	@Override
	protected void runTask(Task task) {
		TaskProfile.Subtask subtask = 
				profilingReport.taskStarted(task, System.nanoTime(), 0);
		try {
			task.run();
		} catch (Throwable throwable) {
			handleException(throwable);
		}
		subtask.subtaskComplete(System.nanoTime());
		// Finish is timed as a second subtask under the same task profile.
		if (task.complete()) {
			subtask = profilingReport.taskStarted(task, System.nanoTime(), 0);
			try {
				task.finish();
			} catch (Throwable throwable) {
				handleException(throwable);
			}
			subtask.subtaskComplete(System.nanoTime());
			subtask.getTaskProfile().taskComplete(System.nanoTime());
			ArrayList<Task> newTasks = task.getUnlockedTasks();
			for (int i=0;i<newTasks.size();i++) { 
				Task newTask = newTasks.get(i);
				if (newTask.unlock()) {
					// A successor is queued only when its unlock call returns true.
					newTask.addToQueue(taskQueue);
				}
			}
		}
	}

	/**
	 * No threads are started, so there is nothing to close.
	 */
	@Override
	public void close() {}

	@Override
	public ProfilingReport getProfilingReport() {
		return profilingReport;
	}

}
