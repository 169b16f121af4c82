package com.welmedex.sforce;

import java.io.IOException;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

/** 
 *  Wrapper class for creating and running SQL queries against the SF platform.
 * 
 */
public class Query {

	/**
	 * The SOQL text sent by every execute call; it is never changed after construction.
	 */
	private String query = null;
	
	public Query(String query) {
		super();
		this.query = query;
	}
	
	
	
	/**
	 * 
	 * Verify that Contact records are available on the Remote SalesForce.Com
	 * 
	 * @return <code>true</code> if the records are available
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static boolean isContactAvailable(Session sess) throws IOException, XmlPullParserException {
		boolean avaible = true;
		try {
			Query query = new Query("select FirstName, LastName, Email, Phone, OtherPhone, HomePhone, MobilePhone, AssistantPhone, OwnerId from Contact");
			// A batch size of 1 keeps the probe response small. Only acceptance of the query
			// matters here.
			query.execute(sess, 1);
		} catch (SoapFault e) {
			avaible = false;
		}
		
		return avaible;
	}

	
	
	/**
	 * 
	 * Verify that there are Accounts available on the SalesForce.Com platform
	 * 
	 * @return <code>true</code> if the records are available
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static boolean isAccountAvailable(Session sess) throws IOException, XmlPullParserException  {
		boolean available = true;
		try {
			Query query = new Query("SELECT Account.Name,Account.Phone, Account.OwnerId From Account");
			query.execute(sess, 1);
		} catch (SoapFault e) {
			available = false;
		}
		
		return available;
	}
	
	
	
	/**
	 * 
	 * Verify if there are Leads available
	 * 
	 * @return <code>true</code> if available
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static boolean isLeadAvailable(Session sess) throws IOException, XmlPullParserException {
		boolean available = true;
		
		try {
			// Unlike the other probes, this one filters on IsDeleted, so a fault on that field
			// also reports false.
			Query query = new Query("select FirstName, LastName, Email, Company, Phone, MobilePhone, OwnerId from Lead where IsDeleted=False");
			query.execute(sess, 1);
		} catch (SoapFault e) {
			available = false;
		}
		
		return available;
	}
	
	
	
	/**
	 * 
	 * Check if there are Users (Employees) on the platform
	 * 
	 * @return <code>true</code> if the Users exist on the platform
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static boolean isUserAvailable(Session sess) throws IOException, XmlPullParserException {
		boolean available = true;
		
		try {
			Query query = new Query("select FirstName, LastName, Email, Phone, MobilePhone from User");
			query.execute(sess, 1);
		} catch (SoapFault e) {
			available = false;
		}
		
		return available;
	}
	
	
	
	
	
	/**
	 * No QueryOptions header is sent, so the server picks the batch size.
	 */
	public SoapObject execute(Session sess) throws IOException, XmlPullParserException {
        SoapObject req = new SoapObject("urn:partner.soap.sforce.com", "query");
        req.addProperty("queryString", query);
       return SoapCall.call(req, sess, sess.getSession());
    }
    
    /**
     * The batch size travels in a QueryOptions header next to the session header. If
     * sess.getSession() returns null, SoapCall drops this header too, and the batch size is not
     * sent.
     */
    public SoapObject execute(Session sess, int batchSize) throws IOException, XmlPullParserException {
        SoapObject req = new SoapObject("urn:partner.soap.sforce.com", "query");
        req.addProperty("queryString", query);
        
        Element queryHeader = new Element();
        queryHeader.setName("QueryOptions");
        queryHeader.setNamespace("urn:sobject.partner.soap.sforce.com");
        Element e = queryHeader.createElement("urn:sobject.partner.soap.sforce.com", "batchSize");
        queryHeader.addChild(Element.ELEMENT, e);
        e.addChild(Element.TEXT, String.valueOf(batchSize));
        return SoapCall.call(req, sess, sess.getSession(), queryHeader);
    }
    
    /**
     * The queryLocator comes from an earlier query or queryMore result and is passed on unchanged.
     */
    public SoapObject queryMore(Session sess, String queryLocator) throws IOException, XmlPullParserException {
        SoapObject req = new SoapObject("urn:partner.soap.sforce.com", "queryMore");
        req.addProperty("queryLocator", queryLocator);

        return SoapCall.call(req, sess, sess.getSession());
    }
    
}
