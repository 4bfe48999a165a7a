/*
 * Sends the listener service two NUL-terminated notifications over one TCP connection. The first
 * is a well-formed XML tag notification and the second is cut short. The test expects a decoded
 * Message for the first and an ErrorMessage for the second.
 */
package com.pribezo.enterpriseRFID.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageListenerServiceTest {

	@Test
	public void xmlNotificationIsDecodedAndBadXmlGivesAnErrorMessage() throws Exception {
		BlockingQueue<Message> received = new LinkedBlockingQueue<>();
		// Port 0 lets the service take a free port, read back through getListenerPort.
		MessageListenerService service = new MessageListenerService(0);
		// The queue lets the test wait up to 5 seconds for each message delivered by the service.
		service.setMessageListener(received::add);
		service.startService();
		try (Socket reader = new Socket(InetAddress.getLoopbackAddress(), service.getListenerPort())) {
			OutputStream out = reader.getOutputStream();
			// The second notification never closes ReaderName, which makes its XML invalid.
			out.write(("<Alien-RFID-Reader-Auto-Notification>\r\n <ReaderName>Gate</ReaderName>\r\n"
					+ " <IPAddress>127.0.0.9</IPAddress>\r\n <CommandPort>23</CommandPort>\r\n <Time>2024/05/01 10:00:00</Time>\r\n"
					+ " <Alien-RFID-Tag-List>\r\n  <Alien-RFID-Tag><TagID>E200 0001</TagID><RSSI>-55</RSSI></Alien-RFID-Tag>\r\n"
					+ "  <Alien-RFID-Tag><TagID>E200 0002</TagID></Alien-RFID-Tag>\r\n </Alien-RFID-Tag-List>\r\n"
					+ "</Alien-RFID-Reader-Auto-Notification>\r\n\0"
					+ "<Alien-RFID-Reader-Auto-Notification><ReaderName>Gate</Alien-RFID-Reader-Auto-Notification>\0")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();

			Message message = received.poll(5, TimeUnit.SECONDS);
			assertNotNull(message);
			// The address comes from the IPAddress element, not from the loopback socket the data
			// arrived on.
			assertEquals("127.0.0.9", message.getReaderIPAddress());
			assertEquals(2, message.getTagCount());
			assertEquals("E200 0001", message.getTag(0).getTagID());
			// Only the first tag carries RSSI.
			assertEquals(-55, (int) message.getTag(0).getRSSI());
			assertEquals("E200 0002", message.getTag(1).getTagID());
			assertTrue(received.poll(5, TimeUnit.SECONDS) instanceof ErrorMessage);
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			service.stopService();
		}
	}
}
