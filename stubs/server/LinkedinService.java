/*
 * Part of the conference server stand-in: LinkedIn through the Addons SOAP endpoint
 * (ParamConstants.ADDON_ENDPOINT, namespace http://api.conferencing.example), standing in for the
 * server's link to LinkedIn, which can't be had here. startLinkedinOAuth answers an OAuth URL on
 * this server; opening it grants access as LinkedIn's page would, and gives a user without
 * connections a few. getLinkedinContacts answers the user's connections (User.linkedinConnections)
 * as LinkedIn's connections XML once access is granted; unregisterLinkedin takes the access back.
 */
package server;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import server.ConferenceServer.Exchange;
import server.ConferenceServer.User;

class LinkedinService {

	private static final String PATH = "/clicktodial/services/Addons.AddonsHttpsEndpoint/";
	private static final String GRANT = "/clicktodial/linkedin/oauth";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS = "http://api.conferencing.example";

	private final ConferenceServer server;

	/** Users who granted access, and the OAuth tokens waiting to be granted. */
	private final Set<User> granted = new HashSet<User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private int nextToken = 1;

	LinkedinService(final ConferenceServer server) {
		this.server = server;
		server.route(PATH, -1, this::serve);
		server.route(GRANT, -1, this::grant);
	}

	private void serve(final Exchange exchange) throws java.io.IOException {
		Element call;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.requestBody));
			call = SalesforceServer.firstChild(request.getElementsByTagNameNS(ENV, "Body").item(0));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		String op = call.getLocalName();
		User user = server.userByPhone(SalesforceServer.text(call, "authPhone"));
		String status;
		String more = "";
		if (user == null || !user.password.equals(SalesforceServer.text(call, "password"))) {
			status = status(1, "Wrong phone number or password.");
		} else if (!user.linkedin && !"unregisterLinkedin".equals(op)) {
			status = status(2, "LinkedIn is not part of your plan.");
		} else if ("startLinkedinOAuth".equals(op)) {
			String token = "tk" + nextToken++;
			tokens.put(token, user);
			status = status(0, "OK");
			more = "<OAuthURL>" + server.url() + GRANT + "?oauth_token=" + token + "</OAuthURL>";
		} else if ("getLinkedinContacts".equals(op)) {
			if (granted.contains(user)) {
				status = status(0, "OK");
				more = "<xml>" + SalesforceServer.escape(connectionsXml(user.linkedinConnections)) + "</xml>";
			} else {
				status = status(3, "LinkedIn access has not been granted.");
			}
		} else if ("unregisterLinkedin".equals(op)) {
			granted.remove(user);
			status = status(0, "OK");
		} else {
			throw new IllegalArgumentException("Unknown operation " + op);
		}
		// unregisterLinkedin answers its statusCode directly, the others within a status
		if ("unregisterLinkedin".equals(op)) {
			status = status.replaceAll("^<status>|</status>$", "");
		}
		exchange.body("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
				+ "\"><soapenv:Body><ns:" + op + "Response xmlns:ns=\"" + NS + "\"><ns:return>" + status + more
				+ "</ns:return></ns:" + op + "Response></soapenv:Body></soapenv:Envelope>", "text/xml; charset=utf-8");
	}

	/** The OAuth page: opening it with a token grants that token's user access. */
	private void grant(final Exchange exchange) {
		User user = tokens.remove(exchange.param("oauth_token"));
		if (user == null) {
			exchange.body("<html><body>This authorization link has expired.</body></html>", "text/html");
			return;
		}
		granted.add(user);
		if (user.linkedinConnections.isEmpty()) {
			user.linkedinConnections.add(new String[] { "li-Kx1", "Vera", "Lind", "Product manager at Northwind",
					"mobile", "+46705550131" });
			user.linkedinConnections.add(new String[] { "li-Kx2", "Ahmed", "Saleh", "Consultant", "work",
					"+97145550132", "mobile", "+971505550133" });
			user.linkedinConnections.add(new String[] { "li-Kx3", "Jonas", "Berg", "Engineer at Contoso" });
		}
		exchange.body("<html><body>Access granted. Go back to the app and press OK.</body></html>", "text/html");
	}

	private static String status(final int code, final String message) {
		return "<status><statusCode><code>" + code + "</code></statusCode><statusMessage>" + message
				+ "</statusMessage></status>";
	}

	private static String connectionsXml(final List<String[]> connections) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
				+ "<connections total=\"" + connections.size() + "\">\n");
		for (String[] c : connections) {
			xml.append("  <person>\n    <id>" + c[0] + "</id>\n    <first-name>" + c[1] + "</first-name>\n"
					+ "    <last-name>" + c[2] + "</last-name>\n    <headline>" + c[3] + "</headline>\n");
			if (c.length > 4) {
				xml.append("    <phone-numbers total=\"" + (c.length - 4) / 2 + "\">\n");
				for (int i = 4; i < c.length; i += 2) {
					xml.append("      <phone-number>\n        <phone-type>" + c[i] + "</phone-type>\n"
							+ "        <phone-number>" + c[i + 1] + "</phone-number>\n      </phone-number>\n");
				}
				xml.append("    </phone-numbers>\n");
			}
			xml.append("  </person>\n");
		}
		return xml.append("</connections>\n").toString();
	}
}
