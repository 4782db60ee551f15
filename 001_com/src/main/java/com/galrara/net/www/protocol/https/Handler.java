package com.galrara.net.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Every URL gets its own connection object and therefore its own native socket.
 */
public final class Handler extends URLStreamHandler {
	/**
	 * Creates a new, not yet connected connection to the object referenced
	 * by the <code>URL</code> argument.
	 */
	public URLConnection openConnection(URL u) throws IOException {
		return new SimpleHttpsURLConnection(u);
	}
}
