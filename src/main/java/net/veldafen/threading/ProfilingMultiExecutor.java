/*
 * Times each task tree run and its tasks, with a report created before the superclass run and
 * closed after it returns. processTask times a task's run call as one subtask and, when complete
 * reports the task done, times its finish call as a second subtask, tagging each with the worker
 * ID or -1. It then queues the tasks it unlocks and returns true for the completion that reaches
 * totalTasks.
 */
package net.veldafen.threading;

import java.util.ArrayList;

/**
 * A multithreaded executor that generates {@link ProfilingReport}s of task 
 * completion times.
 */
public class ProfilingMultiExecutor extends MultithreadedExecutor 
		implements Profiler {
	
	private ProfilingReport profilingReport;

	public ProfilingMultiExecutor(int numThreads) {
		super(numThreads);
	}

	@Override
	public void run(TaskTree tree) {
		profilingReport = new ProfilingReport(System.nanoTime());
		super.run(tree);
		profilingReport.profilingDone(System.nanoTime());
	}
	
	@Override
	protected boolean processTask(Task task) {
		Thread t = Thread.currentThread();
		TaskProfile.Subtask subtask;
		// Several threads share the report, so starting a subtask is synchronized on it.
		synchronized (profilingReport) {
			subtask = profilingReport.taskStarted(task, System.nanoTime(), 
					(t instanceof WorkerThread) ? 
							((MultithreadedExecutor.WorkerThread)t).getWorkerID() 
							: -1);
		}
		try {
			task.run();
		} catch (Throwable throwable) {
			handleException(throwable);
		}
		// Timing stops even if run threw.
		subtask.subtaskComplete(System.nanoTime());
		if (task.complete()) {
			synchronized (profilingReport) {
				subtask = profilingReport.taskStarted(task, System.nanoTime(), 
						(t instanceof WorkerThread) ? 
								((MultithreadedExecutor.WorkerThread)t).getWorkerID() 
								: -1);
			}
			try {
				task.finish();
			} catch (Throwable throwable) {
				handleException(throwable);
			}
			subtask.subtaskComplete(System.nanoTime());
			// Measured from the profile's start time to now, spanning every subtask.
			subtask.getTaskProfile().taskComplete(System.nanoTime());
			ArrayList<Task> newTasks = task.getUnlockedTasks();
			for (int i=0;i<newTasks.size();i++) { 
				Task newTask = newTasks.get(i);
				if (newTask.unlock()) {
					queueTask(newTask);
				}
			}
			// Only the call whose increment reaches totalTasks returns true.
			if (completedTasks.incrementAndGet() == totalTasks) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ProfilingReport getProfilingReport() {
		return profilingReport;
	}
}
