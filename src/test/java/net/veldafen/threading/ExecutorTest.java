/*
 * Checks the executors against one six-task tree. Sound and input sit at stage 0, physics and ai
 * at stage 1 after input, draw at stage 2 after both, and late after draw. In run, each task
 * records itself and its thread, and it can be made to throw after recording. runChecked asserts
 * exactly-once execution, dependency order and thread placement, and the tests add checks on the
 * validator output, single-thread ordering, repeated multithreaded runs, profiling reports,
 * failure logging and close.
 */
package net.veldafen.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;

public class ExecutorTest {
	/**
	 * Synchronized and concurrent because worker threads record tasks at the same time.
	 */
	private List<Task> ran = Collections.synchronizedList(new ArrayList<Task>());
	private Map<Task, Thread> threads = new ConcurrentHashMap<Task, Thread>();
	/**
	 * Read by workers but filled only before a run starts.
	 */
	private Set<Task> failing = new HashSet<Task>();
	private Task sound, input, physics, ai, draw, late;
	private TaskTree tree;

	private class Step extends BasicTask {
		Step(int stage, int complexity) {
			super(stage, complexity);
		}

		@Override
		protected void run() {
			record(this);
		}
	}

	private class Draw extends DrawTask {
		Draw(int stage, int complexity) {
			super(stage, complexity);
		}

		@Override
		protected void run() {
			record(this);
		}
	}

	/**
	 * Recording comes before the throw so that a failing task still counts as run in runChecked.
	 */
	private void record(Task task) {
		ran.add(task);
		threads.put(task, Thread.currentThread());
		if (failing.contains(task))
			throw new RuntimeException("task failed");
	}

	@Before
	public void buildTree() {
		sound = new Step(0, 7);
		input = new Step(0, 1);
		physics = new Step(1, 5);
		ai = new Step(1, 9);
		draw = new Draw(2, 1);
		late = new Step(3, 1);
		physics.addDependency(input);
		ai.addDependency(input);
		draw.addDependency(physics);
		draw.addDependency(ai);
		late.addDependency(draw);
		tree = build();
	}

	private TaskTree build() {
		TaskTreeBuilder builder = new TaskTreeBuilder();
		// Added in reverse dependency order; build looks only at the dependency count, so input
		// and sound still become the roots.
		for (Task task : new Task[] {late, draw, ai, physics, input, sound})
			builder.addTask(task);
		return builder.build();
	}

	/** Runs the tree, checking that each task ran once, after its dependencies, on the right thread. */
	private void runChecked(GameExecutor executor, int runs, boolean workers) {
		for (int i=0;i<runs;i++) {
			ran.clear();
			executor.run(tree);
			// A set of six plus a list of six means no task was skipped or run twice.
			assertEquals(6, new HashSet<Task>(ran).size());
			assertEquals(6, ran.size());
			assertTrue(ran.indexOf(input) < ran.indexOf(physics) && ran.indexOf(input) < ran.indexOf(ai));
			assertTrue(ran.indexOf(physics) < ran.indexOf(draw) && ran.indexOf(ai) < ran.indexOf(draw));
			assertTrue(ran.indexOf(draw) < ran.indexOf(late));
			// With workers, only draw may run on the calling thread and every other task must not;
			// without workers, every task runs on it.
			for (Task task : ran)
				assertEquals(task == draw || !workers, threads.get(task) == Thread.currentThread());
		}
	}

	@Test
	public void validatedTreeStillRuns() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			tree.debugValidate();
		} finally {
			System.setOut(old);
		}
		// Output is captured so the validator's messages can be checked, and running afterwards
		// shows that validation leaves the tree runnable.
		assertTrue(out.toString().contains("Processing task"));
		assertTrue(out.toString().endsWith("Validation complete. Tree is valid." + System.lineSeparator()));
		runChecked(new SingleThreadExecutor(), 1, false);
	}

	@Test(expected = IllegalStateException.class)
	public void validateDetectsCycle() {
		// Creates the cycle input, physics, draw, late, input, which debugValidate must reject.
		input.addDependency(late);
		build().debugValidate();
	}

	@Test
	public void singleThreadRunsByStageThenComplexity() {
		runChecked(new SingleThreadExecutor(), 3, false);
		// Trace: sound (0,7) runs before input (0,1) by complexity; input unlocks ai (1,9) and
		// physics (1,5), and ai goes first; draw waits for both, then late runs.
		assertEquals(Arrays.asList(sound, input, ai, physics, draw, late), ran);
	}

	@Test(timeout = 30000)
	public void multithreadedExecutorsRunTreeRepeatedly() {
		GameExecutor[] executors = {new MultithreadedExecutor(3), new MultithreadedExecutor2(3)};
		for (GameExecutor executor : executors) {
			// Three hundred runs per executor give races in unlocking and in the completion signal
			// room to show, and the timeout turns a missed wake-up into a failure.
			runChecked(executor, 300, true);
			executor.close();
		}
	}

	@Test(timeout = 10000)
	public void profilersReportEveryTask() {
		Profiler[] profilers = {new ProfilingSingleExecutor(), new ProfilingMultiExecutor(2)};
		for (Profiler profiler : profilers) {
			boolean workers = profiler instanceof MultithreadedExecutor;
			runChecked((GameExecutor)profiler, 2, workers);
			ArrayList<TaskProfile> profiles = profiler.getProfilingReport().getTaskProfiles();
			assertEquals(6, profiles.size());
			for (TaskProfile profile : profiles) {
				// After two runs the assertions expect two subtasks per task; in the worker case
				// draw reports thread -1 and every other task reports worker ID 0 or 1.
				assertEquals(2, profile.getSubtasks().size());
				assertTrue(profile.getTotalRunTime() > 0);
				for (TaskProfile.Subtask subtask : profile.getSubtasks()) {
					int thread = subtask.getThread();
					if (!workers)
						assertEquals(0, thread);
					else
						assertTrue(profile.getTask() == draw ? thread == -1 : thread == 0 || thread == 1);
				}
			}
			((GameExecutor)profiler).close();
		}
	}

	@Test(timeout = 10000)
	public void throwingTasksDoNotStopTree() {
		failing.add(physics);
		failing.add(draw);
		GameExecutor[] executors = {new SingleThreadExecutor(), new ProfilingSingleExecutor(), 
				new MultithreadedExecutor(2), new MultithreadedExecutor2(2), new ProfilingMultiExecutor(2)};
		PrintStream old = System.err;
		try {
			for (int i=0;i<executors.length;i++) {
				ByteArrayOutputStream err = new ByteArrayOutputStream();
				System.setErr(new PrintStream(err, true));
				runChecked(executors[i], 1, i >= 2);
				executors[i].close();
				// Counts occurrences of the header: physics and draw each log one, and split
				// returns one more piece than there are matches.
				assertEquals(2, err.toString().split("Uncaught exception in").length - 1);
				// Only the multithreaded executors, from index 2 on, give the calling thread its
				// own label.
				assertEquals(i >= 2, err.toString().contains("Uncaught exception in draw (main) thread:"));
				assertTrue(err.toString().contains("task failed"));
			}
		} finally {
			System.setErr(old);
		}
	}

	@Test(timeout = 10000)
	public void closeEndsWorkersAndRefusesRun() throws InterruptedException {
		GameExecutor[] executors = {new MultithreadedExecutor(2), new MultithreadedExecutor2(2)};
		for (GameExecutor executor : executors) {
			executor.run(tree);
			// The thread that ran input is a worker, so joining it after close shows that the
			// workers end.
			Thread worker = threads.get(input);
			executor.close();
			worker.join(5000);
			assertFalse(worker.isAlive());
			try {
				executor.run(tree);
				fail("run after close");
			} catch (IllegalStateException e) {
				assertEquals("This executor has already been closed!", e.getMessage());
			}
		}
	}
}
