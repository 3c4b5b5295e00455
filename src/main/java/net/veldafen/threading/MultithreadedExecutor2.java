/*
 * Runs a task tree across a fixed set of worker threads and the calling thread, coordinated by one
 * master thread. A call to run puts the shared signal task on masterQueue, and the master reacts
 * by queuing the tree's root tasks. The master then hands non-draw tasks to free workers through
 * workerTaskQueue and draw tasks to the calling thread through drawTaskQueue. Each runner puts its
 * finished task back on masterQueue, where the master alone finishes it, queues the tasks it
 * unlocks and counts it. When the count reaches the tree's task count, the master sends the signal
 * task to drawTaskQueue and run returns.
 */
package net.veldafen.threading;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.SynchronousQueue;

/**
 * Multithreaded task execution. A master thread hands tasks out to the worker
 * threads, while {@link DrawTask}s are run on the thread that calls run. Queuing
 * and notification of task completions are done using blocking queues.
 */
public class MultithreadedExecutor2 implements GameExecutor {
	private MasterThread masterThread;
	private WorkerThread[] workerThreads;
	private int numWorkerThreads;
	
	/**
	 * Carries both the start signal and every task whose run has returned back to the master; a
	 * put blocks once 1024 entries are waiting.
	 */
	private ArrayBlockingQueue<Task> masterQueue;
	/**
	 * Has no capacity, so the master's put blocks until a worker takes the task, which is why the
	 * master only puts while it counts a free worker.
	 */
	private SynchronousQueue<Task> workerTaskQueue;
	
	/**
	 * One shared instance compared by identity: on masterQueue it starts a tree, and on
	 * drawTaskQueue it ends run.
	 */
	private final static SignalTask SIGNAL_TASK = new SignalTask();
	
	private SynchronousQueue<Task> drawTaskQueue;
	private boolean closed;
	private TaskTree taskTree;

	private Thread drawThread;

	/**
	 * Set by the master when it hands over a draw task and cleared when that task returns, so at
	 * most one draw task is out at a time.
	 */
	private boolean drawThreadWorking;
	
	public MultithreadedExecutor2(int threadCount) {
		if (threadCount < 1)
			throw new IllegalArgumentException("Minimum threads: 1");
		// Must be assigned before the MasterThread is built, because its constructor copies this
		// count as the number of free workers.
		this.numWorkerThreads = threadCount;
		masterQueue = new ArrayBlockingQueue<Task>(1024);
		workerTaskQueue = new SynchronousQueue<Task>();
		drawTaskQueue = new SynchronousQueue<Task>();
		workerThreads = new WorkerThread[threadCount];
		for (int i=0;i<threadCount;i++) {
			workerThreads[i] = new WorkerThread(i);
		}
		// The master and worker threads start as soon as they are constructed and are daemon
		// threads.
		masterThread = new MasterThread();
	}

	@Override
	public void run(TaskTree taskTree) {
		if (closed)
			throw new IllegalStateException("This executor has already been closed!");
		// Recorded so that handleException can tell draw-thread failures from worker failures.
		this.drawThread = Thread.currentThread();
		this.taskTree = taskTree;
		try {
			masterQueue.put(SIGNAL_TASK);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		while (true) {
			Task task;
			try {
				// Blocks until the master hands over a draw task or the end-of-tree signal.
				task = drawTaskQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
			if (task == SIGNAL_TASK) return; //The whole tree has completed
			try {
				task.run();
			} catch (Throwable t) {
				handleException(t);
			}
			try {
				// The task goes back to the master even if run threw, so that the draw slot is
				// released.
				masterQueue.put(task);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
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
		// Interrupting wakes threads blocked in take, so their loops recheck closed.
		masterThread.interrupt();
		for (WorkerThread t:workerThreads) {
			t.interrupt();
		}
	}
	
	protected static class SignalTask extends Task {
		public SignalTask() {
			super(0, 0);
		}

		@Override
		void addToQueue(Queue<Task> queue) {}

		@Override
		protected void run() {}

		@Override
		boolean complete() {return false;}

		@Override
		boolean completeFast() {return false;}

		@Override
		public void finish() {}
	}

	protected class MasterThread extends Thread {
		private PriorityQueue<Task> taskQueue;
		private PriorityQueue<Task> drawQueue;
		private int tasksRun;
		private int numFreeWorkerThreads;
		
		public MasterThread() {
			setName("Master thread");
			setDaemon(true);
			taskQueue = new PriorityQueue<Task>();
			drawQueue = new PriorityQueue<Task>();
			numFreeWorkerThreads = numWorkerThreads;
			start();
		}

		@Override
		public void run() {
			while (!closed) {
				Task task;
				try {
					task = masterQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
				if (task == SIGNAL_TASK) { //A new tree has been started
					startTree();
				} else {
					completeTask(task);
				}
				// For example, with 3 queued tasks and 2 free workers, two are handed out and the
				// third waits until a completion arrives on masterQueue.
				while (!taskQueue.isEmpty() && numFreeWorkerThreads > 0) {
					numFreeWorkerThreads--;
					try {
						workerTaskQueue.put(taskQueue.remove());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (!drawQueue.isEmpty() && !drawThreadWorking) {
					drawThreadWorking = true;
					try {
						drawTaskQueue.put(drawQueue.remove());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		private void startTree() {
			ArrayList<Task> rootTasks = taskTree.getRootTasks();
			for (int i=0;i<rootTasks.size();i++) {
				queueTask(rootTasks.get(i));
			}
			tasksRun = 0;
		}

		/**
		 * The runner's slot is freed first; if completeFast returns false, nothing is finished,
		 * unlocked or counted.
		 */
		private void completeTask(Task task) {
			if (task instanceof DrawTask) {
				drawThreadWorking = false;
			} else {
				numFreeWorkerThreads++;
			}
			if (task.completeFast()) {
				try {
					task.finish();
				} catch (Throwable t) {
					handleException(t);
				}
				ArrayList<Task> newTasks = task.getUnlockedTasks();
				for (int i=0;i<newTasks.size();i++) { 
					Task newTask = newTasks.get(i);
					// A successor is queued only when its unlockFast call returns true.
					if (newTask.unlockFast()) {
						queueTask(newTask);
					}
				}
				tasksRun++;
				// For example, in a 5-task tree the fifth counted completion clears the tree and
				// sends the signal that ends run on the draw thread.
				if (tasksRun == taskTree.getNumTasks()) {
					taskTree = null;
					try {
						drawTaskQueue.put(SIGNAL_TASK);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}
		
		
		/**
		 * Draw tasks go to drawQueue, and all others go to the worker queue; each task adds itself
		 * through addToQueue.
		 */
		protected void queueTask(Task t) {
			if (t instanceof DrawTask) {
				t.addToQueue(drawQueue);
			} else {
				t.addToQueue(taskQueue);
			}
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
			while (!closed) {
				Task task;
				try {
					task = workerTaskQueue.take();
				} catch (InterruptedException ex) {
					// An interrupted take just loops back to recheck closed.
					continue;
				}
				try {
					task.run();
				} catch (Throwable t) {
					handleException(t);
				}
				try {
					// The task is returned even if it threw, so the master restores the
					// free-worker count.
					masterQueue.put(task);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public int getWorkerID() {
			return workerID;
		}
	}

}
