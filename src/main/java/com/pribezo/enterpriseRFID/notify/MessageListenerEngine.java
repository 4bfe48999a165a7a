package com.pribezo.enterpriseRFID.notify;

import com.pribezo.enterpriseRFID.externalio.ExternalIOUtil;
import com.pribezo.enterpriseRFID.tags.TagUtil;
import com.pribezo.enterpriseRFID.util.Converters;
import com.pribezo.enterpriseRFID.util.XMLReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

/**
 * <p>Thread used to parse for messages on a socket. 
 * <p>Each set of messages originating from the reader to a given tcp/ip address should just
 * use one instance of this engine. It parses each message and then formats and delivers it 
 * to an interested party via the <a href=MessageListener.html>MessageListener</a> interface. 
 * <p>The delivery of messages from the reader occurs 
 * on the socket that was passed to this engine in the constructor. This engine is 
 * usually used by the <a href=MessageListenerService.html>MessageListenerService</a>.
 */
/*
- one thread per instance
- handles a socket from 1 reader
- sends messages to the listener as it formats them
*/
class MessageListenerEngine extends Thread implements MessageListener {
	private Message messageTemplate;
	private Socket socket = null;
	private String readerAddress = "";
	private volatile boolean stillRunning = true;
	private SimpleDateFormat dateTimeFormat 
		= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private boolean isDebug;
	protected int engineID;
	private MessageListenerService listenerService;
	private MessageListener listener;
	
	/**
	* <p>Constructor.</p>
	* @param engineID int id assigned to this engine that is unique from 
	* other engines passed to the same MessageListener.
	* @param socket the socket to communicate with the reader.
	* @param listenerService the MessageListenerService the engine works for.
	* It receives the decoded messages; if null, this engine receives them itself.
	* @param isDebug boolean to turn on debugging, just keep it false for most uses.
	*/
	public MessageListenerEngine( 
			int engineID, 
			Socket socket, 
			MessageListenerService listenerService, 
			boolean isDebug) {
		super("MessageListenerEngine");
		this.socket = socket;
		this.isDebug = isDebug;
		this.engineID = engineID;
		this.listenerService = listenerService;
		if (listenerService != null) {
			this.listener = listenerService;
		} else {
			this.listener = this;
		}	
	}
	
	/**
	 * Close the socket and set the halt flag so the main loop will stop.
	 */
	public void halt() {
		stillRunning = false;
		if (socket!=null && socket.isConnected()) {
			try {
				socket.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}		
	}

	/*
	 * Reads and delivers messages from the socket until it ends, then closes the socket.
	 */
	public void run() {
		// socket is now connected, do a little prep...
		readerAddress = socket.getInetAddress().getHostAddress();
		messageTemplate = new Message();
		// set the most basic and important data
		messageTemplate.setReaderIPAddress(readerAddress);
		
		if (isDebug) System.out.println("\nMessage Listener " + engineID + ": Reader Connected from " + readerAddress);
		
		InputStreamReader in = null;
		OutputStream out = null;
		try {
			in = new InputStreamReader(socket.getInputStream());
			out = socket.getOutputStream();
		} catch(IOException e) {
			Message m = new ErrorMessage();
			m.setReaderIPAddress(readerAddress);
			m.setReason(e.getMessage());
			deliverMessageToListener(m);
		}

		// main loop
		if ((in!=null) && (out!=null)) {
			readMessages(in,out);
		}
		
		try { 
			socket.close();
			socket = null;
			if (isDebug) System.out.println("Message Listener " + engineID + ": Reader Closed");
		} catch(IOException e) {
			// clean up even though it has already thrown here
			if (socket != null) {
				try { 
					socket.close();
				} catch(Exception f) { }
				socket = null;
			}
			// now deliver a message that might get the server thread to stop
			Message m = new ErrorMessage();
			m.setReason("Message Listener " + engineID + ": Error - stopped service: " + e.getMessage());
			deliverMessageToListener(m);
		}
	}

	/*
	 * Read messages until the input stream ends or the engine is halted.
	 * Each message is terminated by a 0 character; it gets handed to one of the
	 * decode() methods and then delivered to the listener.
	 */
	private void readMessages(InputStreamReader in, OutputStream out) {
		if ((in == null)  || (out == null)) return;
		
		StringBuffer buffer = new StringBuffer();
		do {
			try {
				int b = in.read();
				if (b > 0) {
					buffer.append((char)b);
				} else {
					if (b == 0) {
						// successfully read a message \r\n 0
						String req = buffer.toString().trim(); // trim \r\n
						if (isDebug) System.out.println("\nMessage Listener " + engineID + ": Read = \n" + Converters.toAsciiString(req) + " ...DONE");
						messageTemplate = new Message();
						messageTemplate.setReaderIPAddress(readerAddress);
						Message m = null;
						if (req.startsWith("<")) {
							m = decodeMessageXML(req);
						} else {
							m = decodeMessageText(req);
						}
						// ready to send to the listener
						deliverMessageToListener(m);
						buffer = new StringBuffer();

					} else {
						// end of the input stream, \r\n left over?
						if (isDebug && buffer.length() > 0) System.out.println("\nMessage Listener " + engineID + ": Read = \n" + Converters.toAsciiString(buffer.toString()) + " ...TIMEOUT");
						break;
					}
				}
			} catch(IOException e) {
				Message m = new ErrorMessage();
				m.setReaderIPAddress(readerAddress);
				m.setReason(e.getMessage());
				m.setRawData(buffer.toString());
				deliverMessageToListener(m);
				break;
			} 		
		} while (stillRunning); // generally always true, set to false to kill the engine
	}
	
	/*
	 * Send a message on to the listener if there is a message and
	 * a listener. If there is an exception in the callback, catch it
	 * and report that the message was not delivered.
	 */
	private boolean deliverMessageToListener(Message message) {
		if (message != null) {
			if (listener != null) {
					try {
						listener.messageReceived(message);
					} catch (Exception t) {
						if (isDebug) System.out.println("\nMessage Listener " + engineID + ": Caught unchecked exception in messageReceived() callback:\n" + t.getMessage());
						return false; // no delivery
					} // eat it, it's in their code, let's keep going
			}
		}
		return true;
	}	

	
	/**
	 * Inspects message for header to make sure its a notification message and 
	 * then delegates to decodeMessageXMLBody to process the body of the message.
	 * @param req the message text to decode.
	 * @return a Message objecting containing the parsed values or an ErrorMessage
	 * object containing the error text if there was a problem.
	 */
	// XML ******
	public Message decodeMessageXML(String req) {
			
		messageTemplate.setRawData(req);
		XMLReader xmlTree = new XMLReader(req);
		Hashtable map=null;
		try {
			map = xmlTree.readXML();
		} catch(ParseException e) {
			Message m = new ErrorMessage();
			m.setReaderIPAddress(readerAddress);
			m.setReason(e.getMessage());
			m.setRawData(req);
			return m;
		}
		// header stuff
		String body = (String) map.get("ALIEN-RFID-READER-AUTO-NOTIFICATION");
		if (body == null) {
			// beware - this might be a combination body - complete case in decode
			body = (String) map.get("ALIEN-RFID-READER-IO-STREAM");
			if (body != null) {			
				messageTemplate.setReason("IO STREAM");
			} else {
				body = (String) map.get("ALIEN-RFID-READER-TAG-STREAM");
				if (body != null) {
					messageTemplate.setReason("TAG STREAM");
				} else {
					body = req; // some other unknown format...
				}
			}
		}		
		try {
			decodeMessageXMLBody(messageTemplate, body);
			return messageTemplate;
		} catch(AlienMessageFormatException e) {
			Message m = new ErrorMessage();
			m.setReaderIPAddress(readerAddress);
			m.setReason(e.getMessage());
			m.setRawData(req);
			return m;
		}
	}
	
	/**
	 * Delegates to XMLReader.readXML to convert the message to a hashtable. 
	 * It then inspects values in the hashtable and copies them to the 
	 * correct containers in the Message object.
	 * @param newMessage the Message object to fill in.
	 * @param body the body string of the message.
	 * @throws AlienMessageFormatException if there was a problem formatting 
	 * the message.
	 */
	// XML ******
	public void decodeMessageXMLBody(Message newMessage, String body) throws AlienMessageFormatException {
		
		XMLReader xmlTree = new XMLReader(body);
		try {
			Hashtable map = xmlTree.readXML();
			// look for header values first
			String value = (String) map.get("READERNAME");
			if (value != null) {
				newMessage.setReaderName(value);
			}
			value = (String) map.get("READERTYPE");
			if (value != null) {
				newMessage.setReaderType(value);
			}
			value = (String) map.get("IPADDRESS");
			if (value != null) {
				newMessage.setReaderIPAddress(value);
			}
			value = (String) map.get("MACADDRESS");
			if (value != null) {
				newMessage.setReaderMACAddress(value);
			}
			value = (String) map.get("COMMANDPORT");
			if (value != null) {
				newMessage.setReaderCommandPort(new Integer(value));
			}
			value = (String) map.get("HOSTNAME");
			if (value != null) {
				newMessage.setReaderHostname(value);
			}
			value = (String) map.get("REASON");
			if (value != null) {
				newMessage.setReason(value);
			}
			try {
				value = (String) map.get("STARTTRIGGERLINES");
				if (value != null)
					newMessage.setStartTriggerLines(new Integer(value));
				value = (String) map.get("STOPTRIGGERLINES");
				if (value != null)
					newMessage.setStopTriggerLines(new Integer(value));
			} catch(NumberFormatException e) { 
				// 0 is default
				newMessage.setStartTriggerLines(0);
				newMessage.setStopTriggerLines(0);
			}				
			value = (String) map.get("TIME");
			if (value != null) {
				newMessage.setDate(dateTimeFormat.parse(value));
			}
			/*
			 * Tag List
			 */
			// might be a tag list first
			String listString = (String) map.get("ALIEN-RFID-TAG-LIST");
			if (listString != null) {
				newMessage.setTagList(TagUtil.decodeXMLTagList(listString));
			} else {				
				newMessage.setTagList(TagUtil.decodeXMLTagList(body));
			}
			// might be a io list
			listString = (String) map.get("ALIEN-RFID-IO-LIST");
			if (listString != null) {
				newMessage.setIOList(ExternalIOUtil.decodeXMLIOList(listString));
			} else {
				newMessage.setIOList(ExternalIOUtil.decodeXMLIOList(body));
			}
		} catch(NumberFormatException e) {
			throw new AlienMessageFormatException("Message Listener " + engineID + ": Unable to parse a value. " + e.getMessage());			
		} catch (ParseException e1) {
			throw new AlienMessageFormatException(e1.getMessage());			
		}
	}
	
	/**
	 * Delegates out to the TagUtil and ExternalIOUtil classes to 
	 * to decode the tag list or external I/O info.
	 * @param req the message text to decode.
	 * @return a Message objecting containing the parsed values or an ErrorMessage
	 * object containing the error text if there was a problem.
	 */
	public Message decodeMessageText(String req) {
		
		messageTemplate.setRawData(req);
		// quick check to figure out what kind of notification
		if (req.startsWith("#Alien RFID Reader Tag Stream")) {
			// tag only body, easy
			messageTemplate.setReason("TAG STREAM");
		} else if (req.startsWith("#Alien RFID Reader IO Stream")) {
			// io only body, easy
			messageTemplate.setReason("IO STREAM");
		}  
		// else can't figure it out yet

		String value = extractTextMessageData(req, "#ReaderName: ");
		if (value != null) {
			messageTemplate.setReaderName(value);
		}
		
		value = extractTextMessageData(req, "#ReaderType: ");
		if (value != null) {
			messageTemplate.setReaderType(value);
		}
		
		value = extractTextMessageData(req, "#IPAddress: ");
		if (value != null) {
			messageTemplate.setReaderIPAddress(value);
		}
		
		value = extractTextMessageData(req, "#CommandPort: ");
		if (value != null) {
			try {
				messageTemplate.setReaderCommandPort(new Integer(value));
			} catch (NumberFormatException e) {
				Message m = new ErrorMessage();
				m.setReaderIPAddress(messageTemplate.getReaderIPAddress());
				m.setReason("Message Listener " + engineID + ": Unable to parse a value. " + e.getMessage());
				m.setRawData(req);
				return m;
			}
		}
		
		value = extractTextMessageData(req, "MACAddress: ");
		if (value != null) {
			messageTemplate.setReaderMACAddress(value);
		}
		
		value = extractTextMessageData(req, "Hostname: ");
		if (value != null) {
			messageTemplate.setReaderHostname(value);
		}
		
		value = extractTextMessageData(req, "#Reason: ");
		if (value != null) {
			messageTemplate.setReason(value);
		}
		
		try {
			value = extractTextMessageData(req, "#StartTriggerLines: ");
			if (value != null)
				messageTemplate.setStartTriggerLines(new Integer(value));
			value = extractTextMessageData(req, "#StopTriggerLines: ");
			if (value != null)
				messageTemplate.setStopTriggerLines(new Integer(value));
		} catch(NumberFormatException e) { 
			// 0 is default
			messageTemplate.setStartTriggerLines(0);
			messageTemplate.setStopTriggerLines(0);
		}
		
		value = extractTextMessageData(req, "#Time: ");
		if (value != null) {
			try {
				messageTemplate.setDate(dateTimeFormat.parse(value));
			} catch (ParseException e1) {
				Message m = new ErrorMessage();
				m.setReaderIPAddress(messageTemplate.getReaderIPAddress());
				m.setReason(e1.getMessage());
				m.setRawData(req);
				return m;
			}
		}
		
		//
		// Tag List
		//
		
		// look for tag list start
		int tagListStart = req.indexOf("#StopTriggerLines:");
		if (tagListStart == -1) {
			tagListStart = req.indexOf("#Reason:");
			if (tagListStart == -1) {
				tagListStart = 0;
			}
		}
		// skip two characters past the marker when a line break follows it
		if (tagListStart > 0 && req.indexOf("\r\n", tagListStart) > 0) {
			tagListStart+=2;
		}
		// now look for tag list end, start of IO list
		int tagListEnd = req.indexOf("IO:", tagListStart);
		if (tagListEnd == -1) {			
			tagListEnd = req.indexOf("#End of Notification Message");
			if (tagListEnd == -1) {
				tagListEnd = req.length();			
			}
		}
		String tagList = req.substring(tagListStart, tagListEnd);
		if (listenerService != null && listenerService.isCustomTagList()) {
			messageTemplate.setTagList(TagUtil.decodeCustomTagList(tagList));
		} else {
			messageTemplate.setTagList(TagUtil.decodeTagList(tagList));
		}
		
		//
		// IO List
		//
		int IOEnd = req.indexOf("#End of Notification Message", tagListEnd);
		if (IOEnd == -1) {
			IOEnd = req.length();
		} 
		// since no start tag is used in the notification message
		String IOList = req.substring(tagListEnd, IOEnd);

		messageTemplate.setIOList(ExternalIOUtil.decodeIOList(IOList));

		return messageTemplate;
	}

	// return null if no key
	// req will have \r\n at the end, msg might not
	private String extractTextMessageData(String req, String key) {
	
		// look for key - if found, get the rest of the line
		int startBegin = req.indexOf(key);
		if (startBegin >= 0) {
			startBegin += key.length();
			int startEnd = req.indexOf("\r\n", startBegin);
			if (startEnd > startBegin) {
				return req.substring(startBegin, startEnd);
			}
		}
		return null;
	}
	
	/**
	 * Default listener callback, used when no MessageListenerService is given.
	 * It does nothing with the message.
	 */
	public void messageReceived(Message message) {
		// no-op
	}
}
