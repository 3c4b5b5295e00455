package net.veldafen.threading;

/**
 * A type of {@link Task} that needs to be run on the thread that initiated the
 * task tree. Classes in this package will call this the "draw thread" or "the main
 * thread." For a task to be run by a draw thread, it must be created with a 
 * subclass of the DrawTask class. The draw thread will not be used to process any
 * other tasks.
 */
public abstract class DrawTask extends BasicTask {
	/**
	 * Only the DrawTask type routes a task to the draw thread; stage and complexity pass straight
	 * to BasicTask.
	 */
	public DrawTask(int stage, int complexity) {
		super(stage, complexity);
	}
}
