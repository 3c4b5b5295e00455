/*
 * Runs a task tree on a fixed set of daemon worker threads plus the thread that calls run, and
 * only that calling thread executes draw tasks. run resets the counters, queues the root tasks and
 * then blocks on the draw queue, while workers block on the task queue. Both sides go through
 * processTask, which unlocks dependents and routes each one to its queue, and an atomic counter
 * picks the thread that sees the last task complete. close stops the workers and makes any later
 * run throw.
 */
package net.veldafen.threading;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Multithreaded task execution. Worker threads take tasks from a shared
 * priority queue and unlock the tasks that depend on them, while 
 * {@link DrawTask}s are run on the thread that calls run.
 */
public class MultithreadedExecutor implements GameExecutor {
	private WorkerThread[] workerThreads;
	
	private PriorityBlockingQueue<Task> taskQueue;
	private PriorityBlockingQueue<Task> drawQueue;
	
	/**
	 * Sentinel compared by identity in run; a worker puts it on the draw queue so the blocked
	 * calling thread returns when the tree finished on a worker.
	 */
	private final static MultithreadedExecutor2.SignalTask SIGNAL_TASK = 
			new MultithreadedExecutor2.SignalTask();
	
	/**
	 * Atomic because workers and the calling thread both increment it, so incrementAndGet hands
	 * the value equal to totalTasks to exactly one caller.
	 */
	protected AtomicInteger completedTasks;
	protected int totalTasks;
	private boolean closed;

	private Thread drawThread;
	
	/**
	 * Workers start inside their own constructors and wait on the empty task queue until run
	 * supplies work.
	 */
	public MultithreadedExecutor(int threadCount) {
		if (threadCount < 1)
			throw new IllegalArgumentException("Minimum threads: 1");
		taskQueue = new PriorityBlockingQueue<Task>();
		drawQueue = new PriorityBlockingQueue<Task>();
		completedTasks = new AtomicInteger(0);
		workerThreads = new WorkerThread[threadCount];
		for (int i=0;i<threadCount;i++) {
			workerThreads[i] = new WorkerThread(i);
		}
	}

	@Override
	public void run(TaskTree taskTree) {
		if (closed)
			throw new IllegalStateException("This executor has already been closed!");
		// Recorded so handleException can label failures raised on the calling thread.
		this.drawThread = Thread.currentThread();
		totalTasks = taskTree.getNumTasks();
		// Reset on each run, since the same executor and tree are run repeatedly.
		completedTasks.set(0);
		ArrayList<Task> rootTasks = taskTree.getRootTasks();
		for (int i=0;i<rootTasks.size();i++) {
			queueTask(rootTasks.get(i));
		}
		// Blocks until a draw task is ready or a worker signals completion, and these two cases
		// are the loop's only exits.
		while (true) {
			Task task;
			try {
				task = drawQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
			if (task == SIGNAL_TASK) return; //A worker completed the tree
			if (processTask(task)) return;
		}
	}
	
	protected void queueTask(Task task) {
		if (task instanceof DrawTask) {
			task.addToQueue(drawQueue);
		} else {
			task.addToQueue(taskQueue);
		}
	}
	
	/**
	 * Runs a task, finishing it and queuing the tasks it unlocks once it is
	 * complete. Returns true if the whole tree has completed.
	 */
	protected boolean processTask(Task task) {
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
				// unlock returns true only for the last finished dependency, so a task whose two
				// dependencies finish on different workers is still queued once.
				if (newTask.unlock()) {
					queueTask(newTask);
				}
			}
			// For a six-task tree, the sixth completion makes incrementAndGet return 6 and ends
			// the run.
			if (completedTasks.incrementAndGet() == totalTasks) {
				return true;
			}
		}
		return false;
	}

	protected void handleException(Throwable throwable) {
		Thread thread = Thread.currentThread();
		if (thread == drawThread)
			System.err.println("Uncaught exception in draw (main) thread:");
		else
			System.err.println("Uncaught exception in " + thread.getName() + ":");
		throwable.printStackTrace();
	}

	@Override
	public void close() {
		closed = true;
		for (WorkerThread t:workerThreads) {
			t.interrupt();
		}
	}
	
	protected class WorkerThread extends Thread {
		
		private int workerID;

		public WorkerThread(int workerID) {
			this.workerID = workerID;
			setName("Worker thread " + workerID);
			setDaemon(true);
			start();
		}
		
		@Override
		public void run() {
			// An interrupt from close breaks take, and the continue rechecks closed so the loop
			// ends.
			while (!closed) {
				Task task;
				try {
					task = taskQueue.take();
				} catch (InterruptedException ex) {
					continue;
				}
				if (processTask(task)) {
					// Needed because the calling thread may be blocked in take with no draw task
					// left to wake it.
					drawQueue.add(SIGNAL_TASK); //Wake the draw thread
				}
			}
		}
		
		public int getWorkerID() {
			return workerID;
		}
	}
}
