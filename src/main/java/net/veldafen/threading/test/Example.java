/*
 * Builds a four-task frame in which input feeds physics and animation, which both feed a draw
 * task, and checks it with debugValidate. It then runs that frame three times on a two-thread
 * profiling executor and prints the total time and each task's per-thread subtask times.
 */
package net.veldafen.threading.test;

import java.util.ArrayList;

import net.veldafen.threading.BasicTask;
import net.veldafen.threading.DrawTask;
import net.veldafen.threading.ProfilingMultiExecutor;
import net.veldafen.threading.ProfilingReport;
import net.veldafen.threading.Task;
import net.veldafen.threading.TaskProfile;
import net.veldafen.threading.TaskTree;
import net.veldafen.threading.TaskTreeBuilder;

/**
 * Builds a small frame of game tasks, validates it and runs it for a few
 * frames on a {@link ProfilingMultiExecutor}, printing each task's profile.
 */
public class Example {
	/**
	 * Shared by the tasks across frames: input writes velocity before physics and animation read
	 * it, and draw reads the results.
	 */
	private static double velocity, position, angle;
	
	public static void main(String[] args) {
		Task input = new Step("input", 0, 1, () -> velocity += 0.5);
		Task physics = new Step("physics", 1, 5, () -> position += velocity);
		// Traced over the three frames: velocity 0.5, 1.0, 1.5; position 0.5, 1.5, 3.0; angle 5,
		// 15, 30.
		Task animation = new Step("animation", 1, 3, () -> angle = (angle + velocity * 10) % 360);
		// Draw depends on both stage 1 tasks, so it reads position and angle after both are
		// updated, and printing the thread name shows which thread ran it.
		Task draw = new DrawTask(2, 1) {
			@Override
			protected void run() {
				System.out.println("Drawing at position " + position + ", angle " + angle 
						+ " on " + Thread.currentThread().getName());
			}
			
			@Override
			public String toString() {
				return "draw";
			}
		};
		physics.addDependency(input);
		animation.addDependency(input);
		draw.addDependency(physics);
		draw.addDependency(animation);
		TaskTreeBuilder builder = new TaskTreeBuilder();
		builder.addTask(input);
		builder.addTask(physics);
		builder.addTask(animation);
		builder.addTask(draw);
		TaskTree tree = builder.build();
		tree.debugValidate();
		
		ProfilingMultiExecutor executor = new ProfilingMultiExecutor(2);
		// The same tree object and tasks are reused for every frame, so the static state carries
		// over and velocity keeps growing.
		for (int frame=0;frame<3;frame++) {
			executor.run(tree);
			ProfilingReport report = executor.getProfilingReport();
			System.out.println("Frame " + frame + " took " + report.getTotalRunTime() + " ns");
			ArrayList<TaskProfile> profiles = report.getTaskProfiles();
			for (int i=0;i<profiles.size();i++) {
				TaskProfile profile = profiles.get(i);
				System.out.print("  " + profile.getTask() + ": " + profile.getTotalRunTime() + " ns");
				ArrayList<TaskProfile.Subtask> subtasks = profile.getSubtasks();
				for (int j=0;j<subtasks.size();j++) {
					TaskProfile.Subtask subtask = subtasks.get(j);
					System.out.print(", thread " + subtask.getThread() + " " 
							+ subtask.getTotalRunTime() + " ns");
				}
				System.out.println();
			}
		}
		executor.close();
	}
	
	/**
	 * Adapts a lambda into a BasicTask, and toString supplies the name printed in the profile
	 * lines.
	 */
	private static class Step extends BasicTask {
		private String name;
		private Runnable work;
		
		public Step(String name, int stage, int complexity, Runnable work) {
			super(stage, complexity);
			this.name = name;
			this.work = work;
		}
		
		@Override
		protected void run() {
			work.run();
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
}
