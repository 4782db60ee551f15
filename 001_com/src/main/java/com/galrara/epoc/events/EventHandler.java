/*
 * Daemon thread whose run hands one server handle to a native event loop.
 */
package com.galrara.epoc.events;

final class EventHandler extends Thread {

	private final int iServer;

	
	EventHandler(int aServer) {
		iServer = aServer;
		setDaemon(true);
	}
	
	public void run() {
		_run(iServer);
	}

	
	private native void _run(int aServer);
}
