/*
 * Runs the Salesforce login, Query and the utils SoapCall client against an in-process HttpServer
 * on a free loopback port that answers canned SOAP envelopes. The handler records each request's
 * path and body in calls, picks a reply by path and body, and wraps it in one envelope declaring
 * the partner namespaces. The login reply's serverUrl points back at the same server, so the
 * Session built from it sends later queries there. The sforce.login.url system property is set to
 * the server's /login before each test and cleared after.
 */
package com.welmedex.sforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;

import com.sun.net.httpserver.HttpServer;

/**
 * The Salesforce login and queries, and utils.SoapCall, against a SOAP server on 127.0.0.1.
 */
public class SforceSoapTest {

	/**
	 * Path part of the serverUrl handed out at login; later queries are expected to be posted to
	 * this path.
	 */
	private static final String SF = "/services/Soap/u/9.0/00D";

	private HttpServer server;

	/**
	 * Set only after start, once the bound port is known; the handler reads it when each request
	 * arrives, so the login reply can embed it.
	 */
	private String base;

	/** "path request" of each call. */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The \A delimiter makes next() return the whole body as one token; an empty body
			// would make next() throw NoSuchElementException.
			String req = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			String path = ex.getRequestURI().getPath();
			calls.add(path + " " + req);
			int status = 200;
			String body;
			if (path.equals("/login"))
				body = "<loginResponse><result><passwordExpired>false</passwordExpired><serverUrl>" + base + SF
						+ "</serverUrl><sessionId>SID-1</sessionId><userId>005A</userId></result></loginResponse>";
			else if (path.equals("/addons"))
				body = "<ns:startLinkedinOAuthResponse xmlns:ns=\"http://api.conferencing.example\"><ns:return>"
						+ "<status><statusCode><code>0</code></statusCode></status><OAuthURL>http://oauth/1</OAuthURL>"
						+ "</ns:return></ns:startLinkedinOAuthResponse>";
			else if (!req.contains("from Lead"))
				body = "<queryResponse><result><done>true</done><queryLocator xsi:nil=\"true\"/>"
						+ "<records xsi:type=\"sf:sObject\"><sf:type>Contact</sf:type><sf:Id>003A</sf:Id><sf:Id>003A</sf:Id>"
						+ "<sf:FirstName>Ann</sf:FirstName><sf:Email xsi:nil=\"true\"/></records>"
						+ "<records xsi:type=\"sf:sObject\"><sf:Id>003B</sf:Id></records><size>2</size></result></queryResponse>";
			else {
				// Bodies containing "from Lead" get HTTP 500 with a SOAP fault whose faultstring
				// the client is expected to raise as a SoapFault message; every other query gets a
				// two-record Contact result whose first record repeats sf:Id and has a nil Email.
				status = 500;
				body = "<soapenv:Fault><faultcode>sf:INVALID_TYPE</faultcode><faultstring>INVALID_TYPE: sObject type 'Lead' is not supported."
						+ "</faultstring><detail><sf:InvalidSObjectFault><sf:exceptionCode>INVALID_TYPE</sf:exceptionCode>"
						+ "</sf:InvalidSObjectFault></detail></soapenv:Fault>";
			}
			byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns=\"urn:partner.soap.sforce.com\" xmlns:sf=\"urn:sobject.partner.soap.sforce.com\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
					+ "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The length passed is the encoded byte count, not the string length, so multi-byte
			// characters stay correctly framed.
			ex.sendResponseHeaders(status, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("sforce.login.url", base + "/login");
	}

	@After
	public void stopServer() {
		System.clearProperty("sforce.login.url");
		// A delay of 0 stops the server at once without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void loginThenQueriesWithSessionAndFaults() throws Exception {
		// the login call as SForceGetSession makes it
		SoapObject rpc = new SoapObject("urn:partner.soap.sforce.com", "login");
		rpc.addProperty("username", "ann@example.com");
		rpc.addProperty("password", "secretTOKEN");
		// With both trailing arguments null the request carries no SessionHeader, which the
		// assertions on the first recorded call check.
		SoapObject r = (SoapObject) SoapCall.call(rpc, null, null).getProperty("result");
		assertEquals("false", r.getProperty("passwordExpired").toString());
		assertTrue(calls.get(0).startsWith("/login "));
		assertTrue(calls.get(0).contains("password>secretTOKEN<"));
		assertFalse(calls.get(0).contains("SessionHeader"));

		Session sess = new Session();
		sess.setSession(r.getProperty("sessionId").toString());
		sess.setServerUrl(r.getProperty("serverUrl").toString());
		sess.setUserId(r.getProperty("userId").toString());

		// The availability probe is the second recorded call: it must go to the serverUrl path
		// carrying the session id and a batch size of one.
		assertTrue(Query.isContactAvailable(sess));
		String probe = calls.get(1);
		assertTrue(probe.startsWith(SF + " ") && probe.contains(">SID-1<") && probe.contains("batchSize>1<"));
		// The Lead probe draws the 500 fault, and availability comes back false rather than
		// throwing.
		assertFalse(Query.isLeadAvailable(sess));

		SoapObject result = (SoapObject) new Query("select Id, FirstName, Email from Contact").execute(sess).getProperty("result");
		assertEquals("true", result.getProperty("done").toString());
		// readArray gathers the repeated records elements; two are expected, matching the canned
		// size.
		List records = Utils.readArray(result, "records");
		assertEquals(2, records.size());
		SoapObject ann = (SoapObject) records.get(0);
		assertEquals("003A", ann.getProperty("Id").toString());
		assertEquals("Ann", SoapCall.getProperty(ann, "FirstName", "").toString());
		// A nil Email returns the default given, here "", and an absent Phone returns its default
		// "none".
		assertEquals("", SoapCall.getProperty(ann, "Email", "")); // nil
		assertEquals("none", SoapCall.getProperty(ann, "Phone", "none")); // absent
		assertEquals("003B", ((SoapObject) records.get(1)).getProperty("Id").toString());

		try {
			new Query("select Id from Lead").execute(sess);
			// Reached only if execute returns normally; the fault reply is expected to make it
			// throw SoapFault instead.
			fail("no fault");
		} catch (SoapFault f) {
			assertEquals("INVALID_TYPE: sObject type 'Lead' is not supported.", f.getMessage());
		}
	}

	@Test
	public void utilsSoapCallReadsNestedAnswer() throws Exception {
		// as LinkedinGetOAuthUrl reads it
		SoapObject rpc = new SoapObject("http://api.conferencing.example", "startLinkedinOAuth");
		rpc.addProperty("authPhone", "15550100");
		// The utils client is given the full endpoint URL; the reply's return element nests
		// status, statusCode and code alongside OAuthURL.
		SoapObject res = (SoapObject) new com.welmedex.android.utils.SoapCall(base + "/addons").call(rpc, null).getProperty("return");
		SoapObject status = (SoapObject) res.getProperty("status");
		assertEquals("0", ((SoapObject) status.getProperty("statusCode")).getProperty("code").toString());
		assertEquals("http://oauth/1", res.getProperty("OAuthURL").toString());
		assertTrue(calls.get(0).contains(">15550100<"));
	}
}
