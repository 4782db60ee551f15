/*
 * Minimal HTTP/1.0 client over the native HTTPS socket. The request is sent and the response
 * headers are parsed lazily, on the first getInputStream call, which the header getters also
 * trigger. The stream it returns then yields the body. POST and PUT bodies are buffered in memory
 * by getOutputStream and written after the headers with a matching Content-Length, so all output
 * must be written before input is requested.
 */
package com.galrara.net.www.protocol.https;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import sun.net.www.MessageHeader;

final class SimpleHttpsURLConnection extends HttpURLConnection {
	/**
	 * Each connection owns one socket, created along with it.
	 */
	private SimpleHttpsSocket socket = new SimpleHttpsSocket();

	/**
	 * request gathers the properties set by the caller plus the request line; response is filled
	 * by getResponse.
	 */
	private MessageHeader request, response;

	/**
	 * Set once the request has been sent, and returned by later calls; disconnect clears it.
	 */
	private InputStream inputStream;

	private OutputStream outputStream;

	/**
	 * Created on the first getOutputStream call and written by putRequest after the headers.
	 */
	private ByteArrayOutputStream postStream;

	SimpleHttpsURLConnection(URL url) throws IOException {
		super(url);
		this.connected = false;
		request = new MessageHeader();
		response = new MessageHeader();
	}

	/**
	 * Returns at once if already connected, so getInputStream and getOutputStream can both call it
	 * safely.
	 */
	public void connect() throws IOException
	{
		if (connected) {
			return;
		}

		// connect 
		socket.connect(url);

		connected = true;
	}

	/**
	 * Closes the socket and drops the cached input stream and buffered body.
	 */
	public void disconnect() 
	{
		if (!connected)
			return;

		socket.close();
		connected = false;
		inputStream = null;
		postStream = null;
	}

	/**
	 * An IO error while fetching the response is swallowed here and in the two getters below. The
	 * lookup then runs on whatever headers were parsed, possibly none.
	 */
	public String getHeaderField(String key) {
		try {
			getInputStream();
		} catch (IOException e) {
		}

		return response.findValue(key);
	}

	public String getHeaderField(int n) {
		try {
			getInputStream();
		} catch (IOException e) {
		}

		return response.getValue(n);
	}

	public String getHeaderFieldKey(int n) {
		try {
			getInputStream();
		} catch (IOException e) {
		}

		return response.getKey(n);
	}

	/**
	 * The first call connects, sends the request with any buffered body and parses the response
	 * headers. Later calls return the same stream.
	 */
	public synchronized InputStream getInputStream() throws IOException {
		if (!doInput) {
			throw new ProtocolException(
					"Cannot read from a URL connection if doInput is "
							+ "false - call setDoInput(true)");
		}
		if (inputStream != null) {
			return inputStream;
		}

		connect();
		putRequest();
		getResponse();

		inputStream = socket.getInputStream();
		return inputStream;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (!doOutput) {
			throw new ProtocolException(
					"Cannot write to a URL connection if doOutput is "
							+ "false - call setDoOutput(true)");
		}
		// Output is allowed only for POST and PUT, and only before input has been requested,
		// because the body is sent together with the request.
		if (method.equals("POST") || method.equals("PUT")) {
			if (inputStream != null) {
				throw new ProtocolException("Cannot write output after reading input");
			}

			connect();
			if (postStream == null) {
				postStream = new ByteArrayOutputStream();
			}

			// body is buffered and sent along with the request
			return postStream;
		}
		throw new ProtocolException("HTTP method " + method + " does not support output");
	}

	public String getRequestProperty(String key) {
		return request.findValue(key);
	}

	/**
	 * Properties are rejected once connected. Set-Cookie values accumulate as separate headers,
	 * while any other key replaces its earlier value.
	 */
	public void setRequestProperty(String key, String value) {
		if (connected)
			throw new IllegalAccessError("Already connected");

		if (!key.equalsIgnoreCase("set-cookie")) {
			request.set(key, value);
		} else {
			request.add(key, value);
		}
	}

	public boolean usingProxy() {
		return false;
	}

	/**
	 * Reads until seven bytes arrive or the stream ends. The bytes are pushed back so the header
	 * parser starts at the status line, and headers are parsed only when the bytes spell HTTP/1.
	 */
	private void getResponse() throws IOException {
		PushbackInputStream in = new PushbackInputStream(socket.getInputStream(),7);
		byte[] tmp = new byte[7];

		// buffer to test for HTTP/1.

		for (int i = 0; i < tmp.length;) {
			int n = in.read(tmp, i, tmp.length - i);
			if (n < 0) {
				break;
			}
			i += n;
		}

		// push the bytes back

		in.unread(tmp);

		// only do this much, actual data is handled by next layer
		if (tmp[0] == 'H' && tmp[1] == 'T' && tmp[2] == 'T' && tmp[3] == 'P' && tmp[4] == '/'
				&& tmp[5] == '1' && tmp[6] == '.') {
			response.parseHeader(in);
		}

	}

	private void putRequest() throws IOException {
		String requestLine;
		// For example, a GET of /index.html?a=1 gives "GET /index.html?a=1 HTTP/1.0"; getFile
		// keeps the query.
		requestLine = method + " " + url.getFile() + " " + httpVersion;

		// Put in front so it is printed before every other header.
		request.prepend(requestLine, null);

		PrintStream out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()));

		// An HTTP/1.0 body ends where Content-Length says, so the buffered body's size is sent.
		if (postStream != null) {
			// With postStream holding 12 bytes, Content-Length is set to "12", replacing any value
			// the caller set.
			request.set("Content-Length", String.valueOf(postStream.size()));
		}
		// Headers and body pass through a BufferedOutputStream, so the socket is written as the
		// buffer fills and at the final flush.
		request.print(out);

		if (postStream != null) {
			postStream.writeTo(out);
		}

		// finish
		out.flush();
	}

	/**
	 * Used as the version in every request line.
	 */
	private static final String httpVersion = "HTTP/1.0";
}
