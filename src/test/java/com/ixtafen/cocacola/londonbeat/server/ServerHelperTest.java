/*
 * Plain JUnit tests without Robolectric. One builds SaveBeat request bodies with
 * ServerHelper.jsonInit, first for an email user and then for a Facebook user on the same
 * UserData. The other sends a body through ServerHelper.SendToServer to an in-process HttpServer
 * that echoes it. The echo answers with length 0, which for the JDK server means a chunked reply
 * with no declared length, so the client must read to the end of the stream. The non-ASCII first
 * name checks that UTF-8 survives the trip both ways.
 */
package com.ixtafen.cocacola.londonbeat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;

/** The SaveBeat body: the email template or the Facebook user id template, the loop inlined as stems; and its round trip. */
public class ServerHelperTest {

	@Test
	public void bodyCarriesEmailOrFacebookIdAndTheLoopAsStems() throws Exception {
		UserData user = new UserData();
		user.initFromEmail("ann@mail.example", "Ann", "idontcare", "GBR");
		// The trailing newline in the loop text must not matter: stems comes back as a parsed
		// array, not a string.
		JSONObject body = new JSONObject(ServerHelper.jsonInit(user, "[{\"id\":31,\"stemVolume\":\"0.0,1.0\"},{\"id\":16}]\n"));
		assertEquals("ann@mail.example", body.getString("email"));
		assertFalse(body.has("userId"));
		// deviceType 2 and lang "en" are expected for both users, whatever the country.
		assertEquals("Ann GBR 2 en", body.getString("firstName") + " " + body.getString("countryId") + " "
				+ body.getInt("deviceType") + " " + body.getString("lang"));
		assertEquals("[{\"id\":31,\"stemVolume\":\"0.0,1.0\"},{\"id\":16}]", body.getJSONArray("stems").toString());

		// Reusing the UserData with initFromFB must replace the email identity, so the body has
		// userId and no email.
		user.initFromFB("1234", "Bo", "idontcare", "ITA");
		body = new JSONObject(ServerHelper.jsonInit(user, "[{\"id\":17}]"));
		assertEquals("1234", body.getString("userId"));
		assertFalse(body.has("email"));
		assertEquals("Bo ITA 2 en", body.getString("firstName") + " " + body.getString("countryId") + " "
				+ body.getInt("deviceType") + " " + body.getString("lang"));
		assertEquals(17, body.getJSONArray("stems").getJSONObject(0).getInt("id"));
	}

	@Test
	public void bodyGoesOutAsUtf8AndAReplyWithoutLengthComesBackWhole() throws Exception {
		// Port 0 lets the operating system pick a free port, which is read back through getAddress
		// for the URL.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		try {
			String body = "{\"success\":\"true\",\"firstName\":\"Łucja\"}";
			// The echo returns the request bytes unchanged, so equality means the encoding and the
			// read of the reply both kept the text whole.
			assertEquals(body, ServerHelper.SendToServer("http://127.0.0.1:" + echo.getAddress().getPort() + "/SaveBeat", body));
		} finally {
			echo.stop(0);
		}
	}
}
