package com.pribezo.enterpriseRFID.notify;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listens on a TCP port for readers pushing notifications (tag streams, auto-mode
 * notifications). Each accepted connection is read by its own MessageListenerEngine, which
 * hands every decoded Message back to this service; the service passes it on to the
 * MessageListener set with setMessageListener.
 */
public class MessageListenerService implements MessageListener {
	private int listenerPort;
	private ServerSocket serverSocket;
	private MessageListener messageListener;
	private boolean customTagList = false;
	private volatile boolean running = false;
	private Thread acceptor;
	private final List<MessageListenerEngine> engines = new ArrayList<>();

	public MessageListenerService(int listenerPort) {
		this.listenerPort = listenerPort;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	/** Whether pushed text tag lists use the custom format set with TagUtil.setCustomFormatString. */
	public void setIsCustomTagList(boolean customTagList) {
		this.customTagList = customTagList;
	}

	public boolean isCustomTagList() {
		return customTagList;
	}

	/** The port readers connect to; once started, the port actually bound. */
	public int getListenerPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : listenerPort;
	}

	public boolean isRunning() {
		return running;
	}

	/** Binds the port and accepts reader connections on a background thread. */
	public void startService() throws IOException {
		serverSocket = new ServerSocket(listenerPort);
		running = true;
		final ServerSocket server = serverSocket;
		acceptor = new Thread("MessageListenerService") {
			public void run() {
				int engineID = 0;
				try {
					while (running) {
						Socket socket = server.accept();
						if (!running) {
							socket.close(); // accepted while stopService was closing the port
							break;
						}
						MessageListenerEngine engine = new MessageListenerEngine(++engineID, socket, MessageListenerService.this, false);
						synchronized (engines) {
							// engines whose reader has hung up are done: only the open ones are kept
							for (Iterator<MessageListenerEngine> it = engines.iterator(); it.hasNext();)
								if (!it.next().isAlive()) it.remove();
							engines.add(engine);
						}
						engine.start();
					}
				} catch (IOException e) {
					// the server socket was closed by stopService, or failed
				}
				running = false;
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Closes the port (free again when this returns) and every open reader connection. */
	public void stopService() {
		running = false;
		try {
			if (serverSocket != null) serverSocket.close();
			// the port is only released once the accepting thread has left accept()
			if (acceptor != null) acceptor.join(1000);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		synchronized (engines) {
			for (MessageListenerEngine engine : engines) engine.halt();
			engines.clear();
		}
	}

	public void messageReceived(Message message) {
		if (messageListener != null) messageListener.messageReceived(message);
	}
}
