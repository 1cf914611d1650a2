/*
 * Posts each command-line payload through one HttpPostQueue and blocks the main thread until the
 * listener has seen one answer per payload, and only then stops the queue. The pending count is
 * shared between main and the thread that calls onResponse, so both sides use this object's
 * monitor, and notifyAll wakes awaitAll.
 */
import java.io.IOException;

/**
 * Shows HttpPostQueue at work: posts each payload to one page, in order, and prints each answer as
 * it comes (null when sending or reading failed). Arguments: the subdomain (may be empty), the page,
 * then the payloads.
 */
final class HttpPostQueueExample implements ResponseListener
{
	private int pending;

	public static void main(String[] args) throws IOException, InterruptedException
	{
		HttpPostQueueExample example = new HttpPostQueueExample();
		// Set before the first enqueue so that an early answer cannot decrement the count before
		// it is assigned.
		example.pending = args.length - 2;
		HttpPostQueue queue = new HttpPostQueue(args[0]);
		for (int i = 2; i < args.length; i++)
		{
			queue.enqueue(args[i].getBytes("UTF-8"), example, null, args[1]);
		}
		example.awaitAll();
		queue.stop();
	}

	public synchronized void onResponse(String response)
	{
		System.out.println(response);
		pending--;
		notifyAll();
	}

	private synchronized void awaitAll() throws InterruptedException
	{
		while (pending > 0)
		{
			wait();
		}
	}
}
