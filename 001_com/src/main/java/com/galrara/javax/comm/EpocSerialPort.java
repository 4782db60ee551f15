/*
 * Implements a javax.comm serial port over an integer native handle: most public operations check
 * that the port is open (handle nonzero) and then call a native method. Configuration getters
 * return values cached in fields after a successful set, while buffer sizes and signal lines are
 * queried natively on each call. Reads go straight to the native port until notifyOnDataAvailable
 * starts InputThread; from then on that thread fills InputBuffer and readers take bytes from it,
 * with bufferSync coordinating the producer and consumers. A separate NotificationThread, started
 * by the first enabled event, polls native events and forwards them to the single registered
 * listener. close zeroes the handle, which the buffer loop and both streams then detect.
 */
package com.galrara.javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

final class EpocSerialPort extends javax.comm.SerialPort implements Constants {

    /**
     * Native port handle; 0 means closed, which ensureOpen, readBytes and finalize all test.
     */
    private int handle;
    /**
     * Single listener slot; addEventListener rejects a second listener until removeEventListener
     * clears this one.
     */
    private SerialPortEventListener eventListener;
    /**
     * Guards the check-and-create in ensureInputThread so at most one InputThread is ever made.
     */
    private Object inputThreadLock;
    private InputThread inputThread;
    private NotificationThread notificationThread;
    /**
     * Both streams are created lazily on first request and the same instance is returned
     * afterwards.
     */
    private EpocSerialPortInputStream is;
    private EpocSerialPortOutputStream os;
    private int flowControlMode;
    /**
     * Separate locks serialize reads among themselves and writes among themselves, so a reader and
     * a writer never wait on each other.
     */
    private Object readLock, writeLock;

    // parameters
    private int baudRate, dataBits, stopBits, parity;
    private boolean notifyWhenDataAvailable;
    /**
     * A Thread can be started only once, so this flag keeps notifyOn from starting
     * notificationThread a second time.
     */
    private boolean notificationThreadStarted;
    private boolean receiveFramingEnabled, receiveThresholdEnabled,
	receiveTimeoutEnabled;
    private int receiveFramingByte;
    private int receiveTimeout, receiveThreshold;
    
    /**
     * Highest native event id polled; the event arrays are one longer so ids index them directly
     * and slot 0 stays unused.
     */
    private static final int MAX_EVENT_ID = 10;
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * Created in the constructor but filled only once InputThread is running.
     */
    private InputBuffer inputBuffer;

    private static final int defaultBaudRate = 9600;
    private static final int defaultDataBits = SerialPort.DATABITS_8;
    private static final int defaultStopBits = SerialPort.STOPBITS_1;
    private static final int defaultParity = SerialPort.PARITY_NONE;

    private native void _close(int handle);

    private native int _disableReceiveThreshold(int handle);

    private native int _enableReceiveThreshold(int handle, int thresh);

    private native int _disableReceiveTimeout(int handle);

    private native int _enableReceiveTimeout(int handle, int time);

    private native int _getInputBufferSize(int handle);

    private native int _setInputBufferSize(int handle, int size);

    private native int _getOutputBufferSize(int handle);

    private native int _setOutputBufferSize(int handle, int size);

    private native int _getConfig(int handle);

    private native int _setFlowControlMode(int handle, int mode);

    private native int _getSignal(int handle, int signal);

    private native int _setSignal(int handle, int signal, int value);

    private native int _sendBreak(int handle, int msecs);

    private native int _setParams(int handle, int baud, int db, int sb, int p);

    private native int _disableEvents(int handle);

    private native int _disableEvent(int handle, int event);

    private native int _enableEvent(int handle, int event);

    private native int _read(int handle, byte buff[], int offset, int length);

    private native int _write(int handle, byte buff[], int offset, int length);

    private native int _getEvents(int h, boolean flags[], int values[]);

    /**
     * Closes a port that is still open when the object is collected; a closed port is skipped
     * because close would throw IllegalStateException on it.
     */
    public void finalize() {
	if (handle != 0)
	    close();
    }

    /**
     * Returns the value cached by the last successful setSerialPortParams rather than asking the
     * native port.
     */
    public int getBaudRate() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return baudRate;
    }

    public int getDataBits() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return dataBits;
    }

    public int getStopBits() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return stopBits;
    }

    public int getParity() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return parity;
    }

    public
    synchronized void sendBreak(int millis) {
	ensureAccess("com.galrara.javax.comm.SendBreak");
	ensureOpen();
	_sendBreak(handle, millis);
    }

    public int getFlowControlMode() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return flowControlMode;
    }

    public synchronized void setFlowControlMode(int mode)
	throws UnsupportedCommOperationException {
	ensureAccess("com.galrara.javax.comm.SetConfig");
	ensureOpen();
	// Only OP_UNSUPPORTED raises; any other native result, OP_ERROR included, still records the
	// new mode.
	if (this._setFlowControlMode(handle, mode) == OP_UNSUPPORTED) {
	    unsupportedCommOperation("Flow Control Mode " + mode +  
				     " Not Supported");
	}
	flowControlMode = mode;
    }

    public void setRcvFifoTrigger(int val) {
	// not supported; ignored
    }

    public synchronized void setSerialPortParams(int baudRate, int dataBits,
	int stopBits, int parity) throws UnsupportedCommOperationException {
	ensureAccess("com.galrara.javax.comm.SetConfig");
	ensureOpen();
	// Data bits, stop bits and parity are checked before the native call so invalid values never
	// reach the port; the baud rate is passed through unchecked.
	switch (dataBits) {
	case SerialPort.DATABITS_5:
	case SerialPort.DATABITS_6:
	case SerialPort.DATABITS_7:
	case SerialPort.DATABITS_8:
	    break;
	default:
	    unsupportedCommOperation("Invalid data bits value: " + dataBits);
	}
	switch (stopBits) {
	case SerialPort.STOPBITS_1:
	case SerialPort.STOPBITS_2:
	case SerialPort.STOPBITS_1_5:
	    break;
	default:
	    unsupportedCommOperation("Invalid stop bits value: " + stopBits);
	}
	switch (parity) {
	case SerialPort.PARITY_NONE:
	case SerialPort.PARITY_ODD:
	case SerialPort.PARITY_EVEN:
	case SerialPort.PARITY_MARK:
	case SerialPort.PARITY_SPACE:
	    break;
	default:
	    unsupportedCommOperation("Invalid parity value: " + parity);
	}
	// The cached fields change only after the native call, so a combination rejected as
	// OP_UNSUPPORTED leaves the previous settings in place.
	if (this._setParams(handle, baudRate, dataBits, stopBits, parity) == 
	    OP_UNSUPPORTED) {
	    unsupportedCommOperation("");
	}
	this.baudRate = baudRate;
	this.dataBits = dataBits;
	this.stopBits = stopBits;
	this.parity = parity;
    }

    public boolean isDTR() {
	return getSignal(SIGNAL_DTR);
    }

    public synchronized void setDTR(boolean state) {
	setSignal(SIGNAL_DTR, state);
    }

    public boolean isRTS() {
	return getSignal(SIGNAL_RTS);
    }

    public void setRTS(boolean state) {
	setSignal(SIGNAL_RTS, state);
    }

    public boolean isCTS() {
	return getSignal(SIGNAL_CTS);
    }

    public boolean isDSR() {
	return getSignal(SIGNAL_DSR);
    }

    public boolean isRI() {
	return getSignal(SIGNAL_RI);
    }

    public boolean isCD() {
	return getSignal(SIGNAL_CD);
    }

    public synchronized void addEventListener(SerialPortEventListener listener)
	throws TooManyListenersException {
	ensureAccess("com.galrara.javax.comm.AddEventListener");
	ensureOpen();
	if (eventListener != null) {
	    throw new TooManyListenersException();
	}
	eventListener = listener;
    }

    public synchronized void removeEventListener() {
	ensureAccess("com.galrara.javax.comm.RemoveEventListener");
	// With no listener there is nothing to undo, so native events are disabled only when one was
	// registered.
	if (eventListener == null) {
	    return;
	}
	eventListener = null;
	// Turns off every native event source at once, since no listener remains to receive them.
	_disableEvents(handle);
    }

    /**
     * Enabling starts the input thread at most once. From then on, reads are served from
     * inputBuffer. Disabling does not stop the thread, so reads still come from inputBuffer.
     */
    public void notifyOnDataAvailable(boolean enable) {
	// The flag is set before the thread starts so the first completed read already sees it.
	notifyWhenDataAvailable = enable;
	if (enable) {
	    ensureInputThread();
	}
    }

    public void notifyOnOutputEmpty(boolean enable) {
	notifyOn(SerialPortEvent.OUTPUT_BUFFER_EMPTY, enable);
    }

    public void notifyOnCTS(boolean enable) {
	notifyOn(SerialPortEvent.CTS, enable);
    }

    public void notifyOnDSR(boolean enable) {
	notifyOn(SerialPortEvent.DSR, enable);
    }

    public void notifyOnRingIndicator(boolean enable) {
	notifyOn(SerialPortEvent.RI, enable);
    }

    public void notifyOnCarrierDetect(boolean enable) {
	notifyOn(SerialPortEvent.CD, enable);
    }

    public void notifyOnOverrunError(boolean enable) {
	notifyOn(SerialPortEvent.OE, enable);
    }

    public void notifyOnParityError(boolean enable) {
	notifyOn(SerialPortEvent.PE, enable);
    }

    public void notifyOnFramingError(boolean enable) {
	notifyOn(SerialPortEvent.FE, enable);
    }

    public void notifyOnBreakInterrupt(boolean enable) {
	notifyOn(SerialPortEvent.BI, enable);
    }

    public synchronized void close() {
	ensureAccess("com.galrara.javax.comm.ClosePort");
	// A second close fails here with IllegalStateException.
	ensureOpen();
	super.close();
	// The handle is saved because removeEventListener still needs it; handle is then zeroed before
	// the native close so readBytes and ensureOpen treat the port as closed.
	int tempHandle = handle;
	removeEventListener();
	handle = 0;
	_close(tempHandle);
	// This wakes an input thread that waits for its buffer to drain, so it sees the port closed.
	synchronized (inputBuffer.bufferSync) {
	    inputBuffer.bufferSync.notifyAll();
	}
    }

    public void disableReceiveFraming() {
	ensureAccess("com.galrara.javax.comm.SetConfig");
	ensureOpen();
    }

    public void enableReceiveFraming(int f)
	throws UnsupportedCommOperationException {
	ensureAccess("com.galrara.javax.comm.SetConfig");
	ensureOpen();
	unsupportedCommOperation("Receive Framing Not Supported");
    }

    public int getReceiveFramingByte() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return receiveFramingByte;
    }

    public boolean isReceiveFramingEnabled() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return receiveFramingEnabled;
    }

    public synchronized void disableReceiveThreshold() {
	ensureAccess("com.galrara.javax.comm.SetConfig");
	ensureOpen();
	// Cached values are reset before the native call and stay reset whatever that call returns.
	receiveThresholdEnabled = false;
	receiveThreshold = 0;
	_disableReceiveThreshold(handle);
    }

    public synchronized void enableReceiveThreshold(int t)
	throws UnsupportedCommOperationException {
	ensureAccess("com.galrara.javax.comm.SetConfig");
	ensureOpen();
	// The threshold is recorded only when the native call did not report OP_UNSUPPORTED.
	if (_enableReceiveThreshold(handle, t) == OP_UNSUPPORTED) {
	    unsupportedCommOperation("Receive Threshold Not Supported");
	}
	receiveThreshold = t;
	receiveThresholdEnabled = true;
    }

    public int getReceiveThreshold() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return receiveThreshold;
    }

    public boolean isReceiveThresholdEnabled() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return receiveThresholdEnabled;
    }

    public synchronized void disableReceiveTimeout() {
	ensureAccess("com.galrara.javax.comm.SetConfig");
	ensureOpen();
	receiveTimeoutEnabled = false;
	receiveTimeout = 0;
	_disableReceiveTimeout(handle);
    }

    public synchronized void enableReceiveTimeout(int t)
	throws UnsupportedCommOperationException {
	ensureAccess("com.galrara.javax.comm.SetConfig");
	ensureOpen();
	// Same rule as the threshold: on OP_UNSUPPORTED the exception is thrown and the cached timeout
	// is left as it was.
	if (_enableReceiveTimeout(handle, t) == OP_UNSUPPORTED) {
	    throw new UnsupportedCommOperationException("Receive Timeout Not" +
							" Supported");
	}
	receiveTimeoutEnabled = true;
	receiveTimeout = t;
    }

    public int getReceiveTimeout() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return receiveTimeout;
    }

    public boolean isReceiveTimeoutEnabled() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	return receiveTimeoutEnabled;
    }

    public synchronized InputStream getInputStream() {
	ensureAccess("com.galrara.javax.comm.GetInputStream");
	ensureOpen();
	if (is == null) {
	    is = new EpocSerialPortInputStream(this);
	}
	return is;
    }

    public synchronized OutputStream getOutputStream() {
	ensureAccess("com.galrara.javax.comm.GetOutputStream");
	ensureOpen();
	if (os == null) {
	    os = new EpocSerialPortOutputStream(this);
	}
	return os;
    }

    /**
     * Unlike the other getters, buffer sizes come from the native port on each call and its result
     * is returned unchanged.
     */
    public int getInputBufferSize() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
        return _getInputBufferSize(handle);
    }

    public void setInputBufferSize(int inputBufferSize) {
	ensureAccess("com.galrara.javax.comm.SetConfig");
        ensureOpen();
        // The native result is ignored here.
        _setInputBufferSize(handle, inputBufferSize);
    }

    public int getOutputBufferSize() {
	ensureAccess("com.galrara.javax.comm.GetConfig");
        ensureOpen();
        return _getOutputBufferSize(handle);
    }

    public void setOutputBufferSize(int outputBufferSize) {
	ensureAccess("com.galrara.javax.comm.SetConfig");
        ensureOpen();
        _setOutputBufferSize(handle, outputBufferSize);
    }

    EpocSerialPort(String portName, int portHandle) 
	throws UnsupportedCommOperationException {

	// Name and handle must be set first because setSerialPortParams calls ensureOpen, which
	// rejects a zero handle.
	this.name = portName;
	this.handle = portHandle;
	// Every port starts at 9600 baud, 8 data bits, 1 stop bit and no parity.
	setSerialPortParams(defaultBaudRate, defaultDataBits, defaultStopBits, 
			    defaultParity);
	
	// The notification thread is only created here; notifyOn starts it when the first event is
	// enabled.
	notificationThread = new NotificationThread(this);
	readLock = new Object();
	writeLock = new Object();
	inputThreadLock = new Object();
    inputBuffer = new InputBuffer();
    }

    int available() {
	// Buffered bytes exist only once the input thread runs; before that 0 is reported.
	if (inputThread == null)
	    return 0;
	return inputBuffer.available();
    }

    int read(byte buff[], int offset, int length) throws IOException {
	ensureOpen();
	synchronized (readLock) {
	    // Once started, the input thread owns native reads, so the caller takes bytes from its
	    // buffer instead of competing for the port.
	    if (inputThread != null)
		    return inputBuffer.getBytes(buff, offset, length);
	    // Without an input thread, the native read runs on the caller's thread under readLock.
	    return _read(handle, buff, offset, length);
	}
    }

    void write(byte buff[], int offset, int length) throws IOException {
	ensureOpen();
	synchronized (writeLock) {
	    // Any negative native result becomes an IOException naming the port; non-negative results
	    // are not compared with length.
	    if (_write(handle, buff, offset, length) < 0)
		throw new IOException(getName() + " Write Failed");
	}
    }

    private synchronized boolean getSignal(int signal) {
	ensureAccess("com.galrara.javax.comm.GetConfig");
	ensureOpen();
	// Only a native result of exactly 1 counts as set; 0, OP_ERROR and OP_UNSUPPORTED all read as
	// false.
	if (_getSignal(handle, signal) == 1) {
	    return true;
	}
	return false;
    }

    private synchronized void setSignal(int signal, boolean set) {
	ensureAccess("com.galrara.javax.comm.SetConfig");
	ensureOpen();
	// The boolean is passed to the native layer as 1 or 0.
	this._setSignal(handle, signal, set ? 1 : 0);
    }

    private synchronized void notifyOn(int event, boolean enable) {
	ensureAccess("com.galrara.javax.comm.NotificationAccess");
	ensureOpen();
	// Enabling turns on the native event source and starts the notification thread on first use;
	// disabling only turns the source off and leaves the thread running.
	if (enable) {
	    _enableEvent(handle, event);
	    if (!notificationThreadStarted) {
		notificationThreadStarted = true;
		notificationThread.start();
	    }
	} else {
	    _disableEvent(handle, event);
	}
    }

    private SerialPortEvent makeEvent(int type, int state) {

	boolean newState;
	boolean oldState;

	// Native state 0 means the line went from on to off, any other value from off to on; for
	// example values[i] = 1 gives old false and new true.
	if (state == 0) {
	    oldState = true;
	    newState = false;
	} else {
	    oldState = false;
	    newState = true;
	}
	return new SerialPortEvent(this, type, oldState, newState);
    }

    private void notificationThreadShutdown() {
    }

    private void ensureAccess(String s) {
    }

    /**
     * Polling loop that turns native event flags into SerialPortEvent calls on the port's
     * listener.
     */
    private static class NotificationThread extends Thread {

        private EpocSerialPort port;
        
        public void run() {
            // Reused across polls; _getEvents fills them, and each handled flag is cleared so the
            // same event is not delivered twice.
            boolean flags[] = new boolean[MAX_EVENT_ID + 1];
            int values[] = new int[MAX_EVENT_ID + 1];
            while (true) {
        		try {
                        // A zero result from the native wait ends this thread; with no listener
                        // the events are dropped.
                        if (port._getEvents(port.handle, flags, values) == 0) {
                            port.notificationThreadShutdown();
                            return;
                        }
                        if (port.eventListener == null) {
                            Arrays.fill(flags, false);
                            continue;
                        }
                        // Ids are delivered in ascending order, each built by makeEvent from its
                        // native value.
                        for (int i = 1; i <= MAX_EVENT_ID; i++) {
                            if (flags[i]) {
                                try {
                                    port.eventListener.serialEvent(
                                		port.makeEvent(i, values[i]));
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                flags[i] = false;
                            }
                        }    
        		} catch (Exception e) {
        			// Any other exception, such as one from the native poll, ends the thread.
        			return;
        		}
            } //while
        }

        NotificationThread(EpocSerialPort port) {
            this.port = port;
        }
    }

    private void ensureInputThread() {
        // Check and creation happen under one lock so two concurrent enables cannot start two
        // threads.
        synchronized (inputThreadLock) {
        	if (inputThread == null) {
        		inputThread = new InputThread(this);
        		inputThread.start();
        	}
        }
    }

    private void ensureOpen() {
	// Zero is the closed marker set by close.
	if (handle == 0) {
	    throw new IllegalStateException("Port " + getName() + 
					    " not open.");
	}
    }

    private void notifyDataAvailable() { // actually blocking read complete
    	// Read once into a local so a concurrent removeEventListener cannot null it between the
    	// check and the call.
    	SerialPortEventListener listener = eventListener;
    	// DATA_AVAILABLE is sent only when requested and a listener exists; state 1 gives old
    	// false and new true.
    	if (!notifyWhenDataAvailable || listener == null) {
    		return;
    	}
    	try {
		    listener.serialEvent(makeEvent(
				SerialPortEvent.DATA_AVAILABLE, 1)); 
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    }

    private void unsupportedCommOperation(String s)
	throws UnsupportedCommOperationException {
	throw new UnsupportedCommOperationException(s);
    }
    
	/**
	 * Producer thread that keeps refilling the port's InputBuffer from the native port.
	 */
	private static class InputThread extends Thread {
		
		private EpocSerialPort port;
		private boolean threadRun;
		
        InputThread(EpocSerialPort p) {
        	this.port=p;
        }

        public void run() {
            threadRun = true;
            // Each pass is one refill; the loop ends when readBytes returns -1, that is when the
            // port is closed or the native read returns -1.
            while (threadRun && port.inputBuffer.readBytes() != -1) {
                // Listeners hear only about refills that left bytes; a zero-byte read sends
                // nothing.
                if (port.inputBuffer.available() > 0)
                    port.notifyDataAvailable();
            }
        }
    }
	
    /**
     * Buffer shared by one producer and its readers: length counts unread bytes starting at
     * offset, or is -1 once input has ended.
     */
    private class InputBuffer {
    private int size = DEFAULT_BUFFER_SIZE;
        private byte buffer[];
        private int length;
        private int offset;
        private Object bufferSync;

        InputBuffer() {
            buffer = new byte[size];
            length = 0;
            offset = 0;
            bufferSync = new Object();
        }

        int available() {
            // Read without locking; after the buffer has ended this returns -1.
            return length;
        }

        int getBytes(byte[] b, int off, int len) {
            while (true) {
                synchronized (bufferSync) {
                    // The end state persists, so every later read returns -1.
                    if (this.length == -1) return (-1);
                    if (this.length > 0) {
                        int copied;
                        int start = this.offset;
                        // Example: with 100 bytes at offset 0 and len 30, bytes 0 to 29 are copied
                        // and 70 remain at offset 30; a later len of 70 or more takes all 70 and
                        // resets offset to 0.
                        if (this.length <= len) {
                            copied = this.length;
                            this.length = 0;
                            this.offset = 0;
                            // Wakes the producer in readBytes, which refills only an empty buffer.
                            bufferSync.notify(); // buffer now empty
                        } else {
                            copied = len;
                            this.length -= copied;
                            this.offset += copied;
                        }
                        System.arraycopy(buffer, start, b, off, copied);
                        return copied;
                    }
                    try {
                        // Woken by a refill in readBytes, by ended, or by close.
                        bufferSync.wait(); //for buffer to contain data
                    } catch (Exception e) {
                        // An interrupted wait simply retries.
                        continue;
                    }
                }
            }
        }

        /**
         * Marks the buffer ended and wakes the waiting readers, which then get -1.
         */
        private int ended() {
            synchronized (bufferSync) {
                length = -1;
                bufferSync.notifyAll();
            }
            return (-1);
        }

        int readBytes() {
            // Already closed before waiting, so input ends at once.
            if (handle == 0) return ended();
            synchronized (bufferSync) {
                // A refill always writes from index 0, so it must wait until the consumer has
                // taken everything, or until the port closes.
                while (length > 0 && handle != 0) {
                    try {
                        bufferSync.wait();
                    } catch (Exception e) {
                    }
                }
            }
            // Checked again because close may have happened during the wait.
            if (handle == 0) return ended();
            // Fills from index 0 up to the whole 1024-byte buffer; this matches offset, which
            // getBytes resets to 0 whenever it empties the buffer.
            int read = _read(handle, buffer, 0, size);
            // Only -1 ends input; any other result is added to length.
            if (read == -1) return ended();
            
            synchronized (bufferSync) {
                // The buffer is empty at this point, so length becomes the count just read.
                length += read;
                bufferSync.notify();
            }
            return read;
        }
    }
}
