/*
 * A background thread keeps one socket open to a fixed host and port. It sends queued byte
 * messages one at a time and hands the shared input stream to each message's listener, which reads
 * the reply. Other threads call sendMessage, which only stages messages in newMessages; on each
 * pass the worker moves them into messages through addQueuedMessages. When the queue is empty, the
 * worker blocks on a one-byte read as a long poll, and sendMessage wakes it by shutting down
 * socket input, which forces a reconnect. start launches the worker thread, and stop ends its loop
 * and aborts every queued message.
 */
package com.ixvatro.common.tcp;

import android.util.Log;

import com.ixvatro.log.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class LongPollTcpConnection implements Runnable {
	public interface DebugListener {

		public abstract void onShutdownStream();
		public abstract void onConnected();
		public abstract void onClose();
	}
	public static final int ERROR_OK = 0;
	public static final int ERROR_UNKNOWN_HOST = 1;
	public static final int ERROR_IO_EXCEPTION = 2;
	/**
	 * Optional hooks called on input shutdown, on a successful connect and on closing a previous
	 * socket in openConnection; null means no notifications.
	 */
	public DebugListener debugListener = null;

	/**
	 * While true, the worker spins in a busy loop at the top of each pass without sleeping, so it
	 * holds before any connect or send.
	 */
	private boolean isPaused = false;

	private final String targetHostname;
	private final int targetPort;
	private Thread myThread;
	private int lastErrorCode = 0;
	private String lastError;
	private long lastTimeAlive;

	private ILongPollTcpListener listener = null;
	/**
	 * Live queue read by the worker; index 0 is normally the next message to send.
	 */
	private final ArrayList<TcpMessage> messages = new ArrayList<TcpMessage>();
	/**
	 * Staging list filled by sendMessage under the object lock and drained into messages by
	 * addQueuedMessages on the worker thread.
	 */
	private final ArrayList<TcpMessage> newMessages = new ArrayList<TcpMessage>();
	private Runnable onConnectionLost = null;
	private boolean isAlive;
	private boolean isConnected;
	private ByteArrayBuffer readBuffer;
	/**
	 * Counts successful connects minus socket closes done in openConnection; it is only logged.
	 */
	private int openConnections = 0;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	public LongPollTcpConnection(String targetAddress,int targetPort) {
		this.targetHostname = targetAddress;
		this.targetPort = targetPort;
	}

	/**
	 * Runs on the worker under the lock and skips a staged message that equals one already queued.
	 * A message whose last byte isn't 0 gets a 0 appended, e.g. {'a','b'} becomes {'a','b',0}, so
	 * every sent message is zero-terminated. Priority 1 messages are inserted at index 0, so when
	 * several arrive in one pass, the last one staged ends up first.
	 */
	private synchronized void addQueuedMessages(){
		for(int j=0;j<newMessages.size();j++){
			TcpMessage msg = newMessages.get(j);
			if(msg.getListener() == null)
				throw new IllegalArgumentException("Listener may not be null");
			boolean alreadyQueued = false;
			for(int i = 0;i<messages.size();i++){
				final TcpMessage m = messages.get(i);
				if(m.equals(msg)){
					alreadyQueued = true;
					break;
				}
			}
			if(!alreadyQueued){
				Log.d("TCP","Queuing message: "+new String(msg.data));
				if(msg.data[msg.data.length-1] != 0){
					byte[] newData = new byte[msg.data.length + 1];
					System.arraycopy(msg.data, 0, newData, 0, msg.data.length);
					newData[msg.data.length] = 0;
					msg.data = newData;
				}

				if(!messages.contains(msg)){

					if(msg.getPriority() == 1){ //high priority messages go to the front
						messages.add(0, msg);
					}else{
						messages.add(msg);
					}
				}
			}
		}
		// Clearing after the loop means each staged message is considered in exactly one pass.
		newMessages.clear();
	}
	public long getLastTimeAlive(){
		return lastTimeAlive;
	}

	public ILongPollTcpListener getListener() {
		return listener;
	}
	public Runnable getOnConnectionLost() {
		return onConnectionLost;
	}
	public int getReadBufferLength(){
		return (readBuffer!=null) ? readBuffer.length() : -1;
	}
	/**
	 * Shutting down input makes a read blocked in run return -1, which the worker treats as a lost
	 * long poll. Exceptions are printed and ignored, and isConnected is cleared either way so the
	 * next pass reconnects.
	 */
	public void interruptListening(){
		Log.d("TCP",">>> interrupt listening");
		FileLogger.logToFile("TCP >>> interrupt listening");
		try {
			if(socket!=null){
				if(debugListener!=null)
					debugListener.onShutdownStream();
				socket.shutdownInput();
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		isConnected = false;

	}

	public boolean isAlive() {
		return isAlive;
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Closes any previous socket first, then tries up to three connects 100 ms apart and keeps the
	 * new streams in in and out. On failure, the connection-level listener gets
	 * onTcpAborted(null), which signals a failed connection rather than a specific message.
	 */
	protected boolean openConnection() {
		boolean success = false;

		try{
			if(socket!=null){
				socket.close();
				openConnections--;
				Log.d("TCP", ">>> disconnected");
				FileLogger.logToFile("TCP >>> disconnected");
				if(debugListener!=null){
					debugListener.onClose();
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		finally{
			socket=null;
		}

		int retries = 0;
		while (!success && retries < 3) {
			try {
				socket = new Socket(targetHostname, targetPort);
				socket.setTcpNoDelay(true);
				in = socket.getInputStream();
				out = socket.getOutputStream();
				success = true;
				openConnections++;
				Log.d("TCP", ">>> connected");
				FileLogger.logToFile("TCP >>> connected");
				Log.d("TCP", "Successfully connected to '" + targetHostname + ":" + targetPort + "'");
				FileLogger.logToFile("TCP >>> Successfully connected to '" + targetHostname + ":" + targetPort + "'");
			} catch (UnknownHostException e) {
				lastError = "Unknown hostname '" + targetHostname + "'.";
				lastErrorCode = LongPollTcpConnection.ERROR_UNKNOWN_HOST;
				// Abort immediately. No chance to recover from this at all.
				retries = 3;
			} catch (IOException e) {
				lastError = "IO expection: " + e.toString();
				lastErrorCode = LongPollTcpConnection.ERROR_IO_EXCEPTION;
			}
			if (!success) {
				// After an unknown host, retries is already 3, so this makes it 4 and the loop
				// ends after the one attempt.
				retries++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
			}
		}
		if (!success) {
			Log.e("TCP", lastError);
			FileLogger.logToFile("TCP Error  >>>"+lastError);
			if (listener != null) {
				listener.onTcpAborted(null);
			}
		}
		else{
			//inform debugListener
			if(debugListener!=null){
				debugListener.onConnected();
			}
		}

		return success;

	}
	public void pause(){
		this.isPaused = true;
	}

	/**
	 * Clears only the live queue; messages still staged in newMessages are queued on the worker's
	 * next pass.
	 */
	public void removeAllMessages() {
		messages.clear();
	}

	// Removes the given message from the queue.
	private synchronized void removeCurrentMessage(TcpMessage msg) {

		// Removal goes by equals, so the first equal entry in the queue is removed.
		messages.remove(msg);
		Log.d("TCP", "Message removed from queue: " + new String(msg.data));
	}

	public void resume(){
		this.isPaused = false;
	}

	/**
	 * Worker loop. Each pass connects if needed, merges staged messages, then either sends one
	 * message and lets its listener read the reply, or long-polls on an empty queue. It runs until
	 * isAlive is cleared or an exception escapes.
	 */
	@Override
	public void run() {
		socket = null;
		in = null;
		out = null;

		isConnected = false;

		// One-byte buffer used only to detect incoming data or end of stream; the byte read is
		// discarded.
		byte[] dummyBuffer = new byte[1];

		isAlive = true;
		try {
			while (isAlive) {

				Log.d("TCP", ">>> Possible open connections: " + openConnections);
				lastTimeAlive = System.currentTimeMillis();
				// lastTimeAlive was set just before this wait, so during a pause it keeps the time
				// the pause began.
				while(isPaused){
				};

				if (isConnected == false) {
					isConnected = this.openConnection();
				}

				// Merged after connecting, so messages staged while a connect was in progress are
				// sent in this same pass.
				addQueuedMessages();


				if (isConnected) {

					TcpMessage msg;
					if (messages.size() > 0) {
						msg = messages.get(0);
					}
					else {
						int readBytes = -1;
						try {
							// Blocks until the server sends a byte, the stream ends, or
							// interruptListening shuts down input. An IOException leaves readBytes
							// at -1 and is handled like end of stream.
							readBytes = in.read(dummyBuffer);
						}
						catch (IOException e) {

						}
						if (readBytes == -1) {
							Log.d("TCP", "Long poll interrupted!");
							FileLogger.logToFile("TCP >>> Long poll interrupted!");
							isConnected = false;
							if (onConnectionLost != null) {
								onConnectionLost.run();
							}
						}
						// Restarts the pass whether or not a byte arrived, so staged messages are
						// picked up next time round.
						continue;
					}

					// The first priority 1 message in the queue replaces the head as the one to
					// send.
					for(int i = 0;i<messages.size();i++){
						final TcpMessage m = messages.get(i);

						if(m.getPriority() == 1){
							msg = m;
							break;
						}
					}

					// The log preview is capped at 100 bytes; a 250-byte message logs only its
					// first 100.
					String s = new String(msg.data, 0, msg.data.length > 100 ? 100
							: msg.data.length);
					Log.d("TCP", ">>> sending " + s);

					// last work indicates that the sending / receiving worked
					// good
					boolean lastWorked = false;
					try {
						out.write(msg.data);
						FileLogger.logToFile("MESSAGE SENT: "+msg.toString());
						// The listener reads the reply from the shared input stream. On SUCCESS
						// the message is removed. On QUEUE_AT_END it is removed and restaged
						// through sendMessage; if it was the only message, sendMessage shuts down
						// input, so the next pass reconnects before resending. Any other code,
						// such as QUEUE_AT_FRONT, leaves it queued for the next pass.
						if (msg.getListener() != null) {
							if (in != null) {
								int listenerReturnCode = msg.getListener()
										.onTcpMessageReceived(msg, in);
								if (listenerReturnCode == ILongPollTcpListener.SUCCESS) {
										removeCurrentMessage(msg);
								} else if (listenerReturnCode == ILongPollTcpListener.QUEUE_AT_END) {
									// Queue at end

									removeCurrentMessage(msg);
									sendMessage(msg);
								}
								lastWorked = true;
							} else {
								lastWorked = false;
							}
						} else {
							// No listener? Then no need to wait for a
							// response.
							removeCurrentMessage(msg);
							lastWorked = true;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Marks the link down so the next pass reconnects. A priority 1 message is
					// aborted and dropped, while others stay queued and are retried after a
					// one-second pause.
					if (lastWorked == false) {
						isConnected = false;

						// High priority messages are aborted and removed instead of retried.
						if(msg.getPriority() == 1){
							msg.getListener().onTcpAborted(msg);
							removeCurrentMessage(msg);
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						continue;
					}
				} else {
					// openConnection failed after its retries. A priority 1 head is aborted and
					// removed without waiting, so the next pass tries again at once; otherwise the
					// worker waits 10 s before reconnecting.
					Log.e("TCP",
							"No connection could be established with '"
									+ targetHostname + ":" + targetPort
									+ "' at the moment.");
					FileLogger.logToFile("TCP >>> No connection could be established with '"
							+ targetHostname + ":" + targetPort +"' at the moment.");
					TcpMessage msg = null;
					boolean removed = false;
					if(messages.size() > 0){
						msg = messages.get(0);
						if(msg.getPriority() == 1){
							msg.getListener().onTcpAborted(msg);
							removeCurrentMessage(msg);
							removed = true;
						}
					}
					if(!removed)
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {

					}
				}
			}
		} catch (Exception ignored) {
			// An exception escaping the loop, for example from a listener, calls stop, which
			// aborts every queued message; streams and socket are closed below in both cases.
			Log.e("TCP", "Worker loop ended by exception", ignored);
			FileLogger.logToFile("TCP >>> Worker loop ended: " + ignored.toString());
			stop();
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e1) {

			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e1) {

			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e1) {

			}
		}

		isAlive = false;
	}

	/**
	 * Callable from any thread; a null message is ignored. If both queues are empty, the worker is
	 * likely blocked in the long-poll read, so input is shut down to wake it, which also forces a
	 * reconnect before sending.
	 */
	public synchronized void sendMessage(TcpMessage msg) {
		if (msg != null) {
			if (msg.getListener() == null)
				throw new IllegalArgumentException(
						"Listener may not be null");

			if(messages.size() == 0 && newMessages.size() == 0)
				interruptListening();
			newMessages.add(msg);
		}
	}

	public void setListener(ILongPollTcpListener listener) {
		this.listener = listener;
	}

	public void setOnConnectionLost(Runnable onConnectionLost) {
		this.onConnectionLost = onConnectionLost;
	}

	/**
	 * Clears the pause and sets isAlive, but starts a new worker thread only when none is running.
	 */
	public synchronized void start() {
		isPaused = false;
		isAlive = true;
		if (myThread == null || !myThread.isAlive()) {
			myThread = (new Thread(this));
			myThread.start();
		}
	}

	/**
	 * The loop exits after its current pass, and interruptListening unblocks a pending read. Each
	 * queued message with a listener gets onTcpAborted, while staged messages are dropped without
	 * notice.
	 */
	public synchronized void stop() {
		isAlive = false;
		interruptListening();

		// Remove all messages to prevent the next connection from receiving old messages...
		for(TcpMessage msg : messages) {
			if(msg.getListener() != null)
				msg.getListener().onTcpAborted(msg);
		}
		messages.clear();
		newMessages.clear();

	}

}
