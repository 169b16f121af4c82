/*
 * Stand-in for Salesforce's partner SOAP API (sforce.SoapCall.SFORCE_LOGIN_URL and the serverUrl
 * its login answers), which can't be had here. It listens on 127.0.0.1, holds one user and a few
 * records (Contact, Account, Lead; no User) and answers login, query and queryMore from them: a
 * session from the SessionHeader, the fields a SOQL select names, queryLocator/done paging by
 * the QueryOptions batchSize (else batchSize below), and a Fault (HTTP 500) for a wrong login or
 * session, an object it doesn't hold or a field it doesn't know.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SalesforceServer {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final Pattern SELECT = Pattern.compile(
			"select\\s+(.+)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SUBSELECT = Pattern.compile(
			"\\(\\s*select\\s+(.+)\\s+from\\s+(?:\\w+\\.)?(\\w+)\\s*\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final String[] CONTACT = { "Id", "FirstName", "LastName", "Email", "Phone", "OtherPhone",
			"HomePhone", "MobilePhone", "AssistantPhone", "OwnerId", "AccountId" };
	private static final String[] ACCOUNT = { "Id", "Name", "Phone", "OwnerId" };
	private static final String[] LEAD = { "Id", "FirstName", "LastName", "Email", "Company", "Phone",
			"MobilePhone", "OwnerId", "IsDeleted" };
	private static final String OWNER = "005000000000001";

	/** A SOAP Fault to answer. */
	private static class Fault extends Exception {
		final String code;

		Fault(final String code, final String message) {
			super(code + ": " + message);
			this.code = code;
		}
	}

	/** The rest of a query's records, for queryMore. */
	private static class Cursor {
		final List<String> records;
		final int batch;

		Cursor(final List<String> records, final int batch) {
			this.records = records;
			this.batch = batch;
		}
	}

	private final HttpServer http;

	/** The user's login: the password is sent with the security token appended. */
	public String username = "mia.berg@example.com";
	public String password = "sf-pass";
	public String token = "TK42";
	public boolean passwordExpired;

	/** Records a query returns at most, when it asks for no batch size. */
	public int batchSize = 500;

	/** The records held, by object. */
	public final Map<String, List<Map<String, String>>> objects = new LinkedHashMap<String, List<Map<String, String>>>();

	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, Cursor> cursors = new HashMap<String, Cursor>();
	private int next = 1;

	public SalesforceServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		add("Account", ACCOUNT, "001000000000001", "Acme Corp", "+14155550100", OWNER);
		add("Account", ACCOUNT, "001000000000002", "Globex", "+14155550200", OWNER);
		add("Contact", CONTACT, "003000000000001", "Mia", "Berg", "mia@example.com", "+14155550111", null, null,
				"+14155550112", null, OWNER, null);
		add("Contact", CONTACT, "003000000000002", "Liam", "Chen", null, null, null, null, "+14155550113", null,
				OWNER, null);
		add("Contact", CONTACT, "003000000000003", "Noah", "Diaz", "noah@example.com", null, null,
				"+14155550114", null, null, OWNER, null);
		add("Contact", CONTACT, "003000000000004", "Olga", "Fox", "olga@acme.example", "+14155550115", null,
				null, null, null, OWNER, "001000000000001");
		add("Contact", CONTACT, "003000000000005", "Paul", "Gray", null, null, null, null, "+14155550116",
				"+14155550120", OWNER, "001000000000001");
		add("Contact", CONTACT, "003000000000006", "Rita", "Hale", "rita@globex.example", "+14155550117", null,
				null, null, null, OWNER, "001000000000002");
		add("Lead", LEAD, "00Q000000000001", "Sara", "Ives", "sara@initech.example", "Initech", "+14155550118",
				null, OWNER, "false");
		add("Lead", LEAD, "00Q000000000002", "Tom", "Jung", null, "Umbrella", null, "+14155550119", OWNER,
				"false");
		add("Lead", LEAD, "00Q000000000003", "Una", "Kerr", null, "Hooli", "+14155550121", null, OWNER, "true");
	}

	/** Starts a server and points the app's login at it (system property sforce.login.url). */
	public static SalesforceServer start() throws IOException {
		SalesforceServer server = new SalesforceServer();
		server.http.start();
		System.setProperty("sforce.login.url", server.url() + "/services/Soap/u/9.0");
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	private void add(final String object, final String[] fields, final String... values) {
		Map<String, String> record = new LinkedHashMap<String, String>();
		for (int i = 0; i < fields.length; i++) {
			record.put(fields[i], values[i]);
		}
		if (!objects.containsKey(object)) {
			objects.put(object, new ArrayList<Map<String, String>>());
		}
		objects.get(object).add(record);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(
					new ByteArrayInputStream(ConferenceServer.readAll(exchange.getRequestBody())));
			Element call = firstChild(request.getElementsByTagNameNS(ENV, "Body").item(0));
			synchronized (this) {
				body = answer(call, request);
			}
		} catch (Fault f) {
			status = 500;
			body = "<soapenv:Fault><faultcode>sf:" + f.code + "</faultcode><faultstring>" + escape(f.getMessage())
					+ "</faultstring></soapenv:Fault>";
		} catch (Exception e) {
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></soapenv:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
				+ "\" xmlns=\"urn:partner.soap.sforce.com\" xmlns:sf=\"urn:sobject.partner.soap.sforce.com\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private String answer(final Element call, final Document request) throws Fault {
		String op = call.getLocalName();
		if ("login".equals(op)) {
			if (!username.equals(text(call, "username")) || !(password + token).equals(text(call, "password"))) {
				throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
			}
			String session = "00D000000000001!S" + next++;
			// Sessions stay valid until this server stops, unlike Salesforce sessions, which time
			// out.
			sessions.add(session);
			return "<loginResponse><result><passwordExpired>" + passwordExpired + "</passwordExpired><serverUrl>"
					+ url() + "/services/Soap/u/9.0/00D000000000001</serverUrl><sessionId>" + session
					+ "</sessionId><userId>" + OWNER + "</userId></result></loginResponse>";
		}
		if (!sessions.contains(text(request.getDocumentElement(), "sessionId"))) {
			throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
		}
		if ("query".equals(op)) {
			String batch = text(request.getDocumentElement(), "batchSize");
			List<String> records = select(text(call, "queryString"), null, null);
			return "<queryResponse>" + page(new Cursor(records, batch == null ? batchSize : Integer.parseInt(batch)),
					0, "01g00000000000" + next++) + "</queryResponse>";
		}
		if ("queryMore".equals(op)) {
			String locator = String.valueOf(text(call, "queryLocator"));
			int dash = locator.lastIndexOf('-');
			Cursor cursor = dash < 0 ? null : cursors.get(locator.substring(0, dash));
			if (cursor == null) {
				throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
			}
			return "<queryMoreResponse>" + page(cursor, Integer.parseInt(locator.substring(dash + 1)),
					locator.substring(0, dash)) + "</queryMoreResponse>";
		}
		throw new Fault("UNKNOWN_EXCEPTION", "No operation available for request " + op);
	}

	/** One page of records from start, with the locator of the rest while there is more. */
	private String page(final Cursor cursor, final int start, final String id) {
		// Any batch size of 1 or more is used exactly. Salesforce treats batchSize only as a
		// request, within a range of 200 to 2000.
		int end = Math.min(cursor.records.size(), start + Math.max(1, cursor.batch));
		boolean done = end >= cursor.records.size();
		if (!done) {
			cursors.put(id, cursor);
		}
		StringBuilder xml = new StringBuilder("<result><done>" + done + "</done>");
		xml.append(done ? "<queryLocator xsi:nil=\"true\"/>" : "<queryLocator>" + id + "-" + end + "</queryLocator>");
		for (String record : cursor.records.subList(start, end)) {
			xml.append(record);
		}
		return xml.append("<size>" + cursor.records.size() + "</size></result>").toString();
	}

	/**
	 * The records a SOQL select names, each as a records element; parent is the record (of
	 * parentObject) whose related records a sub-select reads, by their parentObject + "Id" field.
	 */
	private List<String> select(final String soql, final String parentObject, final Map<String, String> parent)
			throws Fault {
		Matcher m = (parent == null ? SELECT : SUBSELECT).matcher(soql.trim());
		if (!m.matches()) {
			throw new Fault("MALFORMED_QUERY", "unexpected token: " + soql);
		}
		// A sub-select's relationship name becomes an object name by dropping one trailing "s", so
		// Contacts gives Contact. Its rows are then joined on parentObject + "Id", for example
		// AccountId for an Account. Salesforce instead resolves relationship names from its
		// schema.
		String object = parent == null ? m.group(2) : m.group(2).replaceAll("s$", "");
		List<Map<String, String>> rows = null;
		for (Map.Entry<String, List<Map<String, String>>> held : objects.entrySet()) {
			if (held.getKey().equalsIgnoreCase(object)) {
				object = held.getKey();
				rows = held.getValue();
			}
		}
		if (rows == null) {
			throw new Fault("INVALID_TYPE", "sObject type '" + object + "' is not supported.");
		}
		List<String> fields = fields(m.group(1));
		List<String> records = new ArrayList<String>();
		for (Map<String, String> row : rows) {
			if (parent == null ? where(row, m.group(3), object) : parent.get("Id").equals(row.get(parentObject + "Id"))) {
				records.add(record(object, row, fields));
			}
		}
		return records;
	}

	private String record(final String object, final Map<String, String> row, final List<String> fields)
			throws Fault {
		StringBuilder xml = new StringBuilder("<records xsi:type=\"sf:sObject\"><sf:type>" + object + "</sf:type>");
		for (String field : fields) {
			if (field.startsWith("(")) {
				Matcher sub = SUBSELECT.matcher(field);
				String relation = sub.matches() ? sub.group(2) : field;
				List<String> related = select(field, object, row);
				xml.append(related.isEmpty() ? "<sf:" + relation + " xsi:nil=\"true\"/>"
						: "<sf:" + relation + " xsi:type=\"QueryResult\">"
								+ page(new Cursor(related, related.size()), 0, null).replaceAll("^<result>|</result>$", "")
								+ "</sf:" + relation + ">");
				continue;
			}
			String name = column(field, object, row);
			String value = row.get(name);
			xml.append(value == null ? "<sf:" + name + " xsi:nil=\"true\"/>"
					: "<sf:" + name + ">" + escape(value) + "</sf:" + name + ">");
		}
		return xml.append("</records>").toString();
	}

	/** The field's name without its object prefix; a Fault for one the object hasn't. */
	private static String column(final String field, final String object, final Map<String, String> row)
			throws Fault {
		String name = field.startsWith(object + ".") ? field.substring(object.length() + 1) : field;
		if (!row.containsKey(name)) {
			throw new Fault("INVALID_FIELD", "No such column '" + name + "' on entity '" + object + "'.");
		}
		return name;
	}

	/** Whether the row meets the where clause: conditions field=value joined by and. */
	private static boolean where(final Map<String, String> row, final String clause, final String object)
			throws Fault {
		if (clause == null) {
			return true;
		}
		// Conditions are split only at "and", and each must be field=value; real SOQL also allows
		// or, parentheses and operators such as !=, like, in and <, which this stub either rejects
		// as MALFORMED_QUERY or compares as plain text.
		for (String condition : clause.trim().split("(?i)\\s+and\\s+")) {
			String[] sides = condition.split("=", 2);
			if (sides.length < 2) {
				throw new Fault("MALFORMED_QUERY", "unexpected token: " + condition);
			}
			String value = row.get(column(sides[0].trim(), object, row));
			String wanted = sides[1].trim();
			if (wanted.equalsIgnoreCase("null") ? value != null
					: !wanted.replaceAll("^'|'$", "").equalsIgnoreCase(String.valueOf(value))) {
				return false;
			}
		}
		return true;
	}

	/** The select list split at its top-level commas. */
	private static List<String> fields(final String list) {
		List<String> fields = new ArrayList<String>();
		int depth = 0;
		StringBuilder field = new StringBuilder();
		for (char c : (list + ",").toCharArray()) {
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0) {
				fields.add(field.toString().trim());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		return fields;
	}

	static Element firstChild(final Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				return (Element) child;
			}
		}
		throw new IllegalArgumentException("empty " + node.getLocalName());
	}

	/** The text of the first element named name under parent, or null. */
	static String text(final Element parent, final String name) {
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	static String escape(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
