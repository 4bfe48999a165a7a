/*
 * Drives AlienClass1Reader against a LanReader listening on a free local port. Each test gets a
 * new LanReader through setUp, and tearDown closes both ends. The first test covers login,
 * commands, EPC programming, a Text tag stream pushed to a MessageListenerService, and a discovery
 * heartbeat. The second checks which exception each failure gives.
 */
package com.pribezo.enterpriseRFID.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenbetra.stubs.LanReader;
import com.pribezo.enterpriseRFID.discovery.DiscoveryItem;
import com.pribezo.enterpriseRFID.discovery.DiscoveryListener;
import com.pribezo.enterpriseRFID.discovery.NetworkDiscoveryListenerService;
import com.pribezo.enterpriseRFID.notify.Message;
import com.pribezo.enterpriseRFID.notify.MessageListenerService;
import com.pribezo.enterpriseRFID.tags.Tag;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlienClass1ReaderTest {
	private LanReader lanReader;
	private final AlienClass1Reader reader = new AlienClass1Reader();

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port. The username and password here must match what the reader
		// sends.
		lanReader = new LanReader(0, "alien", "password");
		reader.setConnection("127.0.0.1", lanReader.getPort());
		reader.setUsername("alien");
		reader.setPassword("password");
	}

	@After
	public void tearDown() {
		reader.close();
		lanReader.close();
	}

	@Test
	public void loginCommandsTagStreamAndDiscovery() throws Exception {
		lanReader.addTag("E2003411B8020113833012AB");
		reader.open();
		assertEquals(3, reader.getMaxAntenna());
		// Expects four zero bytes back.
		assertArrayEquals(new byte[4], reader.g2Read(0, 2, 2));

		// the write job: program the EPC of the masked tag, then find it in the tag list
		reader.setAcqG2Mask(1, 56, 40, "11 B8 02 01 13");
		reader.programEPC("300000000000000000000042");
		reader.setAcqG2Mask("0");
		Tag[] list = reader.getTagList();
		// Spaces are removed because tag IDs may come back grouped.
		assertEquals("300000000000000000000042", list[0].getTagID().replace(" ", ""));

		// the scoring stream: the reader pushes Text tag messages to the listener
		BlockingQueue<Message> received = new LinkedBlockingQueue<>();
		MessageListenerService tagService = new MessageListenerService(0);
		tagService.setMessageListener(received::add);
		tagService.startService();
		try {
			// The stream goes to the listener's free port on loopback.
			reader.setTagStreamAddress("127.0.0.1", tagService.getListenerPort());
			reader.setTagStreamFormat("Text");
			reader.setTagStreamMode(1);
			reader.autoModeReset();
			reader.setAutoMode(1);
			reader.close();
			Message message = received.poll(5, TimeUnit.SECONDS);
			assertNotNull(message);
			// Expects one tag carrying the EPC programmed above.
			assertEquals(1, message.getTagCount());
			assertEquals("300000000000000000000042", message.getTag(0).getTagID().replace(" ", ""));
		} finally {
			tagService.stopService();
		}

		BlockingQueue<DiscoveryItem> found = new LinkedBlockingQueue<>();
		NetworkDiscoveryListenerService discovery = new NetworkDiscoveryListenerService();
		discovery.setDiscoveryListener(new DiscoveryListener() {
			public void readerAdded(DiscoveryItem item) { found.add(item); }
			public void readerRemoved(DiscoveryItem item) { }
			public void readerRenewed(DiscoveryItem item) { }
		});
		discovery.startService(false);
		try {
			// Sent to the port the discovery service listens on.
			lanReader.sendHeartbeat(NetworkDiscoveryListenerService.HEARTBEAT_PORT);
			DiscoveryItem item = found.poll(5, TimeUnit.SECONDS);
			assertNotNull(item);
			assertEquals("127.0.0.1", item.getReaderAddress());
			// The announced command port must be the LanReader's port.
			assertEquals(lanReader.getPort(), item.getCommandPort());
		} finally {
			discovery.stopService();
		}
	}

	@Test
	public void errorRepliesAndFailedLoginsThrow() throws Exception {
		try {
			// Any command before open must fail with a connection exception.
			reader.clearTagList();
			fail("command before open");
		} catch (AlienReaderConnectionException expected) {
		}
		reader.open();
		try {
			// No tag was added in this test, so the read gets an error reply.
			reader.g2Read(0, 2, 2);
			fail("no tag in the field");
		} catch (AlienReaderException e) {
			assertTrue(e.getMessage().startsWith("Error"));
		}
		reader.setPassword("wrong");
		try {
			// The same LanReader refuses the changed password.
			reader.open();
			fail("wrong password");
		} catch (AlienReaderNotValidException expected) {
		}
		lanReader.close();
		try {
			// With the LanReader closed nothing accepts the connection.
			reader.open();
			fail("nothing listening");
		} catch (AlienReaderConnectionException expected) {
		}
	}
}
