package net.veldafen.threading;

	/**
	 * MultithreadedExecutor2.run blocks its caller until the whole tree completes.
	 */
	public interface GameExecutor {
		/**
		 * Runs the supplied task tree.
		 */
		public void run(TaskTree taskTree);
		
		/**
		 * Closes the executor, shutting down worker threads if necessary.
		 */
		public void close();
	}
