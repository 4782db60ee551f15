package com.galrara.epoc.events;

public final class EventServer {

	private static final int MAX_USER_NAME = 64;

	private final int iHandle;


	public EventServer(String aUserName) {

		// Server names must be a maximum length
		if (aUserName.length()>MAX_USER_NAME)
			throw new IllegalArgumentException();
		// we want to synchronise on the user name
		aUserName = aUserName.intern();

		// Critical section so that only 1 client creates the server.
		synchronized (aUserName) {
			// Try to find the server for the supplied name
			int handle = _findServer(aUserName);
			// A negative handle means no server exists for this name. Only then is one created and
			// its handler thread started, inside the lock, so each name gets one server.
			if (handle < 0) {
				// Couldn't find server. Create one with the supplied name
				handle = _createServer(aUserName);
				// Any negative result from creation is reported as OutOfMemoryError.
				if (handle < 0)
					throw(new OutOfMemoryError());
				// Create the event handler task to handle server generated
				// events
				new EventHandler(handle).start();
			}

			iHandle = handle;
		}
	}


	public int getHandle() {
		return(iHandle);
	}


	private native int _findServer(String aUserName);

	private native int _createServer(String aUserName);


	static {
		System.loadLibrary("jnievents");
	}
}
