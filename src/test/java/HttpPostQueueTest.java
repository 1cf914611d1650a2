/*
 * Runs HttpPostQueue against an in-process HttpServer that the JVM uses as its HTTP proxy, so the
 * host names the queue builds never have to resolve. The handler records each request as URI,
 * method, Content-Type and body, then answers with the status the test chose. Answers from the
 * listener pass through a blocking queue that next() polls, so each test waits for a real delivery
 * instead of sleeping. The tests cover order and URL shape, the subdomain that is built when none
 * is given, error statuses, and stopping.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;

import com.sun.net.httpserver.HttpServer;

public class HttpPostQueueTest
{
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static volatile int status;
	private final BlockingQueue<String[]> responses = new LinkedBlockingQueue<String[]>();
	/**
	 * Each answer is wrapped in a one-element array because LinkedBlockingQueue rejects null
	 * elements, and null is an expected answer.
	 */
	private final ResponseListener listener = response -> responses.add(new String[] { response });

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back for http.proxyPort below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != -1;) body.write(c);
			requests.add(ex.getRequestURI() + " " + ex.getRequestMethod() + " "
					+ ex.getRequestHeaders().getFirst("Content-Type") + " " + body);
			// For body a=1 this sends "x", a blank line, "got a=1", then "more", so a listener
			// result of "got a=1" shows that only the first line after the blank line is handed
			// on.
			byte[] answer = ("x\r\n\r\ngot " + body + "\r\nmore").getBytes("UTF-8");
			ex.sendResponseHeaders(status, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@Before
	public void reset()
	{
		requests.clear();
		// Static and volatile because the handler reads it on the server's own thread.
		status = 200;
	}

	private void post(HttpPostQueue queue, String payload, String page) throws Exception
	{
		queue.enqueue(payload.getBytes("UTF-8"), listener, null, page);
	}

	private String next() throws Exception
	{
		// After ten seconds without an answer, poll returns null and the assertion fails, so a
		// lost callback cannot hang the test.
		String[] response = responses.poll(10, TimeUnit.SECONDS);
		assertNotNull(response);
		return response[0];
	}

	@Test
	public void postsInOrderAndHandsOnTheFirstLineAfterTheBlankLine() throws Exception
	{
		HttpPostQueue queue = new HttpPostQueue("shop");
		post(queue, "a=1", "first");
		post(queue, "b=2", "second");
		assertEquals("got a=1", next());
		assertEquals("got b=2", next());
		queue.stop();
		// The recorded line is URI, method, Content-Type and body, separated by spaces, so this is
		// the part between the URI and the body.
		String form = " POST application/x-www-form-urlencoded ";
		assertEquals(Arrays.asList("http://www.shop.messaging.example/app4/first.aspx" + form + "a=1",
				"http://www.shop.messaging.example/app4/second.aspx" + form + "b=2"), requests);
	}

	@Test
	public void emptySubdomainBecomesOneNumberReused() throws Exception
	{
		HttpPostQueue queue = new HttpPostQueue("");
		post(queue, "a=1", "page");
		// Two identical posts on one queue must produce identical requests, so whatever number
		// replaces the empty subdomain is chosen once per queue.
		post(queue, "a=1", "page");
		next();
		next();
		queue.stop();
		assertTrue(requests.get(0), requests.get(0).matches("http://www\\.\\d+\\.messaging\\.example/app4/page\\.aspx .*"));
		assertEquals(requests.get(0), requests.get(1));
	}

	@Test
	public void errorStatusGivesNull() throws Exception
	{
		status = 500;
		HttpPostQueue queue = new HttpPostQueue("shop");
		post(queue, "a=1", "page");
		assertNull(next());
		queue.stop();
	}

	@Test
	public void nothingIsSentAfterStop() throws Exception
	{
		HttpPostQueue queue = new HttpPostQueue("shop");
		queue.stop();
		post(queue, "a=1", "page");
		// Waits half a second for any send that should not happen, so this check depends on timing
		// rather than on a signal.
		Thread.sleep(500);
		assertTrue(requests.isEmpty() && responses.isEmpty());
	}
}
