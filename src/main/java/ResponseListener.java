/**
 * Receives the answer to one request queued on HttpPostQueue: the first line after the blank line,
 * or null when sending or reading failed.
 */
interface ResponseListener
{
	/**
	 * HttpPostQueueExample waits for one call per enqueued payload before it stops the queue.
	 */
	void onResponse(String response);
}
