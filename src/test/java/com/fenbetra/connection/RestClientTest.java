package com.fenbetra.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.fenbetra.objects.LoginDataBean;
import com.fenbetra.stubs.ApiServer;
import com.fenbetra.utility.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
	private ApiServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = new ApiServer(0, LLConnection.DEFAULT_SECRET);
		context = RuntimeEnvironment.getApplication();
		Utility.setStringPreference(context, "api_url", server.getUrl());
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void noServerOrErrorStatusGivesNull() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		RestClient nobody = new RestClient("http://127.0.0.1:" + port + "/api/3/");
		assertNull(nobody.get(new Request("list-races")));
		assertNull(nobody.post(new Request("logout")));
		// the server answers 404 to a call it doesn't know
		assertNull(new RestClient(server.getUrl()).get(new Request("no-such-call")));
	}

	@Test
	public void hashFromTheSecretSettingDecidesIsError() throws Exception {
		RestClient client = new RestClient(new LLConnection(context).getBaseUrl());
		Request login = new Request("login");
		login.addParam("username", "promoter");
		login.addParam("password", "checkflag");
		String token = new JSONObject(client.post(login).getResponse()).getJSONObject("loginDetails").getString("token");

		assertEquals("false", classes(client, token).getIsError());

		Utility.setStringPreference(context, "api_secret", "not the server's secret");
		LoginDataBean refused = classes(client, token);
		assertEquals("true", refused.getIsError());
		assertFalse(refused.getErrorMessage().isEmpty());
	}

	// the caller's way: LoginDataBean from the envelope
	private LoginDataBean classes(RestClient client, String token) throws Exception {
		LLConnection con = new LLConnection(context);
		Request request = new Request("get-event-classes");
		request.addParam("postTime", con.getPublicKey());
		request.addParam("hash", con.getApiHash());
		request.addParam("token", token);
		request.addParam("eventId", "101");
		JSONObject reply = new JSONObject(client.get(request).getResponse());
		LoginDataBean bean = new LoginDataBean();
		bean.setErrorMessage(reply.getString("errorMessage"));
		bean.setIsError(reply.getString("isError"));
		return bean;
	}
}
