/*
 * Runs HTTP POST requests one at a time on a single background thread. enqueue adds a payload,
 * listener, displayable and built URL to four parallel vectors, then wakes the worker. run takes
 * the oldest entry from all four under the object lock and posts it outside the lock. The parsed
 * reply goes to the listener, and stop sets the flag and wakes the worker so it can exit.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

final class HttpPostQueue implements Runnable
{
	private volatile boolean stopped = false;
	/**
	 * The four vectors are parallel: index i in each belongs to one request, so they are added to
	 * and removed from together under this object's lock.
	 */
	private Vector payloads = new Vector(), callbacks = new Vector();
	private Vector displays = new Vector(), urls = new Vector();
	private String subdomain;
	
	HttpPostQueue(String subdomain)
	{
		new Thread(this).start();
		this.subdomain = subdomain;
	}

	public final synchronized void enqueue(byte payload[], ResponseListener l, Displayable d, String page) throws IOException
	{
		// An empty subdomain is replaced by a random number, which is kept for later calls.
		if (subdomain.equals("")) {
			subdomain = String.valueOf(Math.abs(new Random().nextInt()));
		}
		String url = new StringBuffer("http://www.").append(subdomain).append(".messaging.example/app4/").append(page).append(".aspx").toString();

		payloads.addElement(payload);
		callbacks.addElement(l);
		displays.addElement(d);
		urls.addElement(url);

		notify();
	}

	public final void run()
	{
		byte[] payload;
		ResponseListener callback;
		Displayable displayable;
		String url;

		while (!stopped)
		{
			url = null; payload = null;
			callback = null;
			displayable = null;

			synchronized (this)
			{
				// The queue is rechecked after each wake, since wait can return with nothing
				// queued.
				while (payloads.size() == 0)
				{
					try { wait(); } catch (InterruptedException ie) {}
					if (stopped) return;
				}
				payload = (byte[])payloads.elementAt(0);
				callback = (ResponseListener)callbacks.elementAt(0);
				displayable = (Displayable)displays.elementAt(0);
				url = (String)urls.elementAt(0);

				payloads.removeElementAt(0);
				callbacks.removeElementAt(0);
				displays.removeElementAt(0);
				urls.removeElementAt(0);
			}

			try {
				// Posting outside the lock lets enqueue callers proceed during network I/O.
				sendPost(payload, callback, displayable, url);
			} catch (IOException ioex) {
				callback.onResponse( null );
			}
		}
	}

	public final void sendPost(byte[] payload, ResponseListener l, Displayable d, String url) throws IOException
	{
		HttpConnection hc = null;
		InputStream in = null;
		OutputStream out = null;
		String resp = null;

		try
		{
			hc = (HttpConnection)Connector.open(url, Connector.READ_WRITE);

			hc.setRequestMethod(HttpConnection.POST);

			hc.setRequestProperty("Content-Length", Integer.toString(payload.length));
			hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			hc.setRequestProperty("Connection", "close");

			out = hc.openOutputStream();
			out.write(payload);

			in = hc.openInputStream();

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int c = 0;
			while ((c = in.read()) != -1)
			{
				os.write(c);
			}
			resp = new String(os.toByteArray(),"UTF-8");

			// keep only the first line following the blank-line separator
			int pos = resp.indexOf("\r\n\r\n");
			// For example, "X\r\n\r\nok\r\nmore" becomes "ok"; with no separator the whole body is
			// kept.
			if (pos != -1)
			{
				resp = resp.substring(pos+4, resp.length());
				pos = resp.indexOf("\r\n");
				if (pos != -1)
				{
					resp = resp.substring( 0, pos );
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (hc != null) hc.close();
			if (in != null) in.close();
			if (out != null) out.close();
		}

		// resp is still null if the request failed before decoding, so the listener receives null.
		l.onResponse(resp);
	}
	
	final void stop() {
		stopped = true;
		// Notifying under the lock wakes a worker blocked in wait so it sees the flag.
		synchronized (this) { notify(); }
	}

}
