/*
 * Runs n_passes simulations in batches of n_threads, each batch on a new fixed pool of pool_size
 * threads. prepare builds the simulator for each pass, finalize runs after that pass finishes and
 * finalizeBatch after each batch, even one that failed.
 */
package brateria.nik.psim.base;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class SimRunner {

	private final int n_passes;
	private final int n_threads;
	private ExecutorService pool;
	private final int pool_size;
	
	public SimRunner(int n_passes, int n_threads, int pool_size) {
		super();
		this.n_passes = n_passes;
		this.n_threads = n_threads;
		this.pool_size = pool_size;
	}

	public abstract Simulator prepare(long pass) throws Exception;
	
	public void finalize(long pass) throws Exception  {};
	
	public void finalizeBatch()
	{
		TestLoopsEvent.clearMaps();
	}

	/**
	 * Limits progress output: up to 100 batches print every time; with 250 batches n_runs / 100 is
	 * 2, so every second batch prints.
	 */
	private boolean canPrint(int i) {
		int n_runs = (n_passes / n_threads);
		if (n_runs <= 100) {
			return true;
		} else {
			return (i % (n_runs / 100)) == 0;
		}
	}

	public void runSims() throws Exception {

		// Integer division sets the batch count; 10 passes with 3 threads give 3 batches.
		for (int i = 0; i < (n_passes / n_threads); i++) {

			try {

			if (canPrint(i)) {
				System.out.println("Batch " + i + " started");
			}

			pool = Executors.newFixedThreadPool(pool_size);
			List<Future> threads = new ArrayList<Future>();
			List<Long> passes = new ArrayList<Long>();

			long time = System.currentTimeMillis();
			
			for (int j = 0; j < n_threads; j++) {
				// Pass numbers run on across batches: with 4 threads, batch 2 holds passes 8 to
				// 11.
				long pass = (i * n_threads) + j;
				Simulator s = prepare(pass);
				passes.add(pass);
				threads.add(pool.submit(new SimWrapper(s, true)));
			}

			for (int j = 0; j < n_threads; j++) {
				try {
					// Blocks until that pass ends, so passes are finalized in the order they were
					// submitted.
					threads.get(j).get();
					finalize(passes.get(j));
				} catch (ExecutionException ex) {
					ex.printStackTrace();
					// The first failed pass ends runSims; the finally block still runs.
					throw new IllegalStateException("Pass " + passes.get(j)
							+ " failed: " + ex.getMessage());
				}
			}

			if (canPrint(i)) {
				System.out.println("Passes " + passes + " done ("
					+ (System.currentTimeMillis() - time) + " ms)");
			}

			pool.shutdown();
			pool.awaitTermination(100000, TimeUnit.DAYS);

			} finally {
				// Also after a failed pass, so the pool's threads end once their passes do.
				pool.shutdown();
				finalizeBatch();
			}
		}
	}
}
