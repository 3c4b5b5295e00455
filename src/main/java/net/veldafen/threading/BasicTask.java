package net.veldafen.threading;

import java.util.Queue;

/**
 * A {@link Task} that is run once each time its tree is run. Subclasses 
 * implement run(), and may override finish().
 */
public abstract class BasicTask extends Task {
	public BasicTask(int stage, int complexity) {
		super(stage, complexity);
	}

	@Override
	void addToQueue(Queue<Task> queue) {
		queue.add(this);
	}

	/**
	 * A basic task is complete after its one run, so its dependents unlock at once.
	 */
	@Override
	boolean complete() {
		return true;
	}

	@Override
	boolean completeFast() {
		return true;
	}

	@Override
	public void finish() {}
}
