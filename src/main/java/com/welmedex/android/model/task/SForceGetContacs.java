/*
 * Downloads SForce contacts and leads over a logged-in Session on a background thread and writes
 * them to two private cache files. doInBackground checks which objects the session can read, then
 * runs readContacts and readLeads in that order, stopping at the first one that returns false.
 * Both page through SOAP query results with queryMore until a page reports done, and turn records
 * into ConferenceParticipant objects that must have at least one phone. writeContactToCache picks
 * the file by Addon. Errors go into errMsg and reach the listener through onPostExecute.
 */
package com.welmedex.android.model.task;

import android.content.Context;
import android.os.AsyncTask;

import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Phone;
import com.welmedex.sforce.Query;
import com.welmedex.sforce.Session;
import com.welmedex.sforce.SoapCall;
import com.welmedex.sforce.Utils;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.ksoap2.serialization.SoapObject;

/**
 * Reads SForce contacts and leads and caches them to files
 */
public class SForceGetContacs extends AsyncTask<Session, Void, Boolean> {

    /**
     * Each catch overwrites this, so it holds the message of the last failure.
     */
    private String errMsg = null;

    private SForceGetContacsListener listener = null;

    /**
     * Needed to open and create the private cache files in writeContactToCache.
     */
    private Context context;

    public SForceGetContacs(SForceGetContacsListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void setListener(SForceGetContacsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Session... params) {
        try {
            // The caller must pass a Session to execute. With no argument, params[0] throws, and
            // the catch reports that as a failure.
            Session session = params[0];

            boolean isContactAvailable = Query.isContactAvailable( session );
            boolean isAccountAvailable = Query.isAccountAvailable( session );

            if ( !readContacts( session, isContactAvailable, isAccountAvailable) )
                return false;

            // Leads are read only after contacts succeed. A lead failure returns false but keeps
            // the contacts file already written.
            if ( !readLeads( session ) )
                return false;

        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }
        return true;
    }

    private boolean readContacts( Session session, boolean isContactAvailable, boolean isAccountAvailable ) {
        try {
            //we cache contacts here
            ArrayList<ConferenceParticipant> contacts = new ArrayList<ConferenceParticipant>();
            String contactsQuery;
            if ( isContactAvailable ) {
                // only read contacts that do not belong to account
                contactsQuery = "select Id,FirstName, LastName, Email, Phone, OtherPhone, HomePhone, MobilePhone, AssistantPhone, OwnerId from Contact where AccountId=null";
                if ( !isAccountAvailable ) {
                    // read all contacts
                    contactsQuery = "select Id, FirstName, LastName, Email, Phone, OtherPhone, HomePhone, MobilePhone, AssistantPhone, OwnerId from Contact";
                }
                Query q = new Query(contactsQuery);
                SoapObject qr = (SoapObject) q.execute(session).getProperty("result");
                // A locator is needed only when the first page is not the last one.
                String queryLocator = null;
                String done = qr.getProperty("done").toString();
                if ( !"true".equalsIgnoreCase( done ) ) {
                    Object queryLocatorObj = qr.getProperty("queryLocator");
                    queryLocator = queryLocatorObj != null ? queryLocatorObj.toString() : null;
                }
                // Each pass parses the current page, then fetches the next one while done is
                // false. For two pages, the first pass parses page 1 and fetches page 2, which
                // reports done; the second pass parses page 2 and sets qr to null, which ends the
                // loop.
                do {
                    // readContactsFromSoap sorts the whole list it is given, so earlier pages are
                    // re-sorted together with each new page.
                    readContactsFromSoap(qr, contacts);
                    if ( !"true".equalsIgnoreCase( done ) ) {
                        qr = (SoapObject) q.queryMore(session, queryLocator).getProperty("result");
                        done = qr.getProperty("done").toString();
                        queryLocator = SoapCall.getProperty( qr, "queryLocator", "" ).toString();
                    } else
                        qr = null;
                } while ( qr != null );
            }

            // read contacts form accounts
            if ( isAccountAvailable ) {
                // The nested select returns each account's contacts as a Contacts sub-result
                // inside the account record.
                String accountString = "SELECT Account.Id,Account.Name," +
                        "(select Contact.Id, Contact.FirstName, Contact.LastName, Contact.Email, Contact.Phone, Contact.OtherPhone, Contact.HomePhone, Contact.MobilePhone, Contact.AssistantPhone, Contact.OwnerId from Account.Contacts) " +
                        "From Account";
                if ( !isContactAvailable ) {
                    return true;
                }

                Query q = new Query(accountString);
                SoapObject qr = (SoapObject) q.execute(session).getProperty("result");
                String queryLocator = null;
                String done = qr.getProperty("done").toString();
                if ( !"true".equalsIgnoreCase( done ) ) {
                    Object queryLocatorObj = qr.getProperty("queryLocator");
                    queryLocator = queryLocatorObj != null ? queryLocatorObj.toString() : null;
                }
                do {
                    ArrayList accts = Utils.readArray(qr, "records");
                    for ( int i = 0; i < accts.size(); i++ ) {
                        // Entries that are not SoapObject records are skipped.
                        if (accts.get( i ) instanceof SoapObject ) {
                            SoapObject account = (SoapObject)accts.get(i);

                            SoapCall.getProperty( account, "Phone", "");
                            ArrayList<ConferenceParticipant> accountContacts = new ArrayList<ConferenceParticipant>();
                            String accountName = account.getProperty("Name").toString();
                            // The default is null when an account has no Contacts property, and
                            // readContactsFromSoap does nothing for null.
                            SoapObject contactsObj = (SoapObject)SoapCall.getProperty( account, "Contacts", null);
                            readContactsFromSoap(contactsObj, accountContacts);
                            for( ConferenceParticipant p : accountContacts ) {
                                // Each of the account's contacts is tagged with the account name,
                                // so the cached record carries it.
                                p.setAccount( accountName );
                                contacts.add( p );
                            }
                        }
                    }
                    if ( !"true".equalsIgnoreCase( done ) ) {
                        qr = (SoapObject) q.queryMore(session, queryLocator).getProperty("result");
                        done = qr.getProperty("done").toString();
                        queryLocator = SoapCall.getProperty( qr, "queryLocator", "" ).toString();
                    } else
                        qr = null;
                } while ( qr != null );
            }
            //cache the contacts
            writeContactToCache(contacts, ConferenceParticipant.Addon.SForceContact);

        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }
        return true;
    }

    private boolean readLeads(Session session) {
        try {
            ArrayList<ConferenceParticipant> leads = new ArrayList<ConferenceParticipant>();
            // Leads depend on their own availability check. When leads cannot be read, no lead
            // file is written and the method still returns true.
            boolean isLeadAvailable = Query.isLeadAvailable( session );
            if ( isLeadAvailable ) {
                // Rows flagged as deleted are excluded by the query.
                String leadQuery = "select Id, FirstName, LastName, Email, Company, Phone, MobilePhone, OwnerId from Lead where IsDeleted=False";
                Query q = new Query( leadQuery );
                SoapObject contactsObj = (SoapObject) q.execute(session).getProperty("result");
                String queryLocator = null;
                String done = contactsObj.getProperty("done").toString();
                if ( !"true".equalsIgnoreCase( done ) ) {
                    Object queryLocatorObj = contactsObj.getProperty("queryLocator");
                    queryLocator = queryLocatorObj != null ? queryLocatorObj.toString() : null;
                }
                do {
                    if ( contactsObj != null ) {
                        ArrayList c = Utils.readArray(contactsObj, "records");
                        for ( int j = 0; j < c.size(); j++ ) {
                            if ( c.get( j ) instanceof SoapObject ) {
                                SoapObject contactObj = (SoapObject)c.get( j );
                                String id = contactObj.getProperty("Id").toString();
								Object phone = SoapCall.getProperty( contactObj, "Phone", null);
                                Object mobilePhone = SoapCall.getProperty( contactObj, "MobilePhone", null);
                                Object company = SoapCall.getProperty( contactObj, "Company", null);
                                Object email = SoapCall.getProperty( contactObj, "Email", "");
                                ConferenceParticipant lead = new ConferenceParticipant();
                                lead.setId( id );
                                // Missing name parts default to "", so a lead with only the last
                                // name Ng becomes " Ng".
                                lead.setName( SoapCall.getProperty( contactObj, "FirstName", "").toString() + " " + SoapCall.getProperty( contactObj, "LastName", "").toString() );
                                lead.setEmail(email.toString());
                                if ( company != null )
                                    lead.getOrganizations().add( company.toString() );
                                if ( phone != null )
                                    lead.getPhones().add( new Phone( phone.toString(), "primary" ) );
                                if ( mobilePhone != null )
                                    lead.getPhones().add( new Phone( mobilePhone.toString(), "mobile" ) );
                                // The first phone found becomes the default: "primary" if Phone is
                                // present, otherwise "mobile". A lead with no phone is left out.
                                if ( lead.getPhones().size() > 0 ) {
                                    lead.setPhone( lead.getPhones().get( 0 ) );
                                    lead.setAddon( ConferenceParticipant.Addon.SForceLead );
                                    leads.add( lead );
                                }

                            }
                        }
                    }
                    // Pages are walked the same way as in readContacts, ending when done reads
                    // "true" in any letter case.
                    if ( !"true".equalsIgnoreCase( done ) ) {
                        contactsObj = (SoapObject) q.queryMore(session, queryLocator).getProperty("result");
                        done = contactsObj.getProperty("done").toString();
                        queryLocator = SoapCall.getProperty( contactsObj, "queryLocator", "" ).toString();
                    } else
                        contactsObj = null;
                } while ( contactsObj != null );
                // Leads are sorted once after all pages are read, unlike contacts, which are
                // sorted page by page.
                Collections.sort(leads);
                //write leads to cache
                writeContactToCache(leads, ConferenceParticipant.Addon.SForceLead);
            }
        } catch (Exception e) {
            errMsg = e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Appends every record of one query result that has at least one phone to the given list and
     * then sorts the whole list. A null result adds nothing and skips the sort.
     */
    private void readContactsFromSoap(SoapObject contactsObj, ArrayList<ConferenceParticipant> contacts) {
        if ( contactsObj != null ) {
            ArrayList c = Utils.readArray(contactsObj, "records");
            for ( int j = 0; j < c.size(); j++ ) {
                if ( c.get( j ) instanceof SoapObject ) {
                    SoapObject contactObj = (SoapObject)c.get( j );
                    String id = contactObj.getProperty("Id").toString();
                    Object phone = SoapCall.getProperty( contactObj, "Phone", null);
                    Object otherPhone = SoapCall.getProperty(contactObj, "OtherPhone", null);
                    Object mobilePhone = SoapCall.getProperty( contactObj, "MobilePhone", null);
                    Object homePhone = SoapCall.getProperty( contactObj, "HomePhone", null);
                    Object assistantPhone = SoapCall.getProperty( contactObj, "AssistantPhone", null);
                    Object email = SoapCall.getProperty( contactObj, "Email", "");
                    ConferenceParticipant contact = new ConferenceParticipant();
                    contact.setId( id );
                    // The display name is "First Last", with a missing part left empty.
                    contact.setName( SoapCall.getProperty( contactObj, "FirstName", "").toString() + " " + SoapCall.getProperty( contactObj, "LastName", "").toString() );
                    contact.setEmail(email.toString());
                    // Phones are added in a fixed order: primary, home, mobile, assistant, other.
                    // The first one present becomes the default phone; a contact with none is
                    // left out.
                    if ( phone != null )
                        contact.getPhones().add( new Phone( phone.toString(), "primary" ) );
                    if ( homePhone != null )
                        contact.getPhones().add( new Phone( homePhone.toString(), "home" ) );
                    if ( mobilePhone != null )
                        contact.getPhones().add( new Phone( mobilePhone.toString(), "mobile" ) );
                    if ( assistantPhone != null )
                        contact.getPhones().add( new Phone( assistantPhone.toString(), "assistant" ) );
                    if ( otherPhone != null )
                        contact.getPhones().add( new Phone( otherPhone.toString(), "other" ) );
                    if ( contact.getPhones().size() > 0 ) {
                        contact.setPhone( contact.getPhones().get( 0 ) );
                        contact.setAddon( ConferenceParticipant.Addon.SForceContact );
                        contacts.add(contact);
                    }
                }
            }
            Collections.sort( contacts );
        }
    }

    /**
     * Writes one record per participant with no leading count, so a reader must stop at end of
     * file. Each record holds id, name, email and account via writeUTF, with "<NULL>" standing for
     * null. Then comes an int phone count followed by number/type pairs, then an int organization
     * count followed by the names. MODE_PRIVATE replaces the old file. writeUTF
     * rejects strings over 65535 encoded bytes; the exception is only printed and the file is left
     * partly written.
     */
    private void writeContactToCache( ArrayList<ConferenceParticipant> contacts, ConferenceParticipant.Addon addon ) {
        try {
            FileOutputStream os;
            // Only the contact and lead addons have a cache file; any other addon returns without
            // writing.
            switch ( addon ) {
                case SForceContact:
                    os = context.openFileOutput("SForceContacts", Context.MODE_PRIVATE);
                    break;
                case SForceLead:
                    os = context.openFileOutput("SForceLeads", Context.MODE_PRIVATE);
                    break;
                default:
                    return;
            }

            // The DataOutputStream writes through to os, so records go straight to the private
            // file.
            DataOutputStream ds = new DataOutputStream(os);

            for ( ConferenceParticipant c : contacts ) {
                if (c.getId() == null) {
                    ds.writeUTF("<NULL>");
                } else {
                    ds.writeUTF(c.getId());
                }
                if (c.getName() == null) {
                    ds.writeUTF("<NULL>");
                } else {
                    ds.writeUTF(c.getName());
                }
                if (c.getEmail() == null) {
                    ds.writeUTF("<NULL>");
                } else {
                    ds.writeUTF(c.getEmail());
                }
                if (c.getAccount() == null) {
                    ds.writeUTF("<NULL>");
                } else {
                    ds.writeUTF(c.getAccount());
                }
                ds.writeInt(c.getPhones().size());
                for ( Phone p : c.getPhones() ) {
                    if (p.getPhone() == null) {
                        ds.writeUTF("<NULL>");
                    } else {
                        ds.writeUTF(p.getPhone());
                    }
                    if (p.getType() == null) {
                        ds.writeUTF("<NULL>");
                    } else {
                        ds.writeUTF(p.getType());
                    }
                }
                ds.writeInt(c.getOrganizations().size());
                for ( String o : c.getOrganizations() ) {
                    if (o == null) {
                        ds.writeUTF("<NULL>");
                    } else {
                        ds.writeUTF(o);
                    }
                }
            }
            ds.close();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // doInBackground always returns a non-null Boolean, so onResult always runs. On failure
        // handleError follows onResult(false) whenever a message was captured.
        if ( listener != null ) {
            if ( result != null )
                listener.onResult(result);
            if ( errMsg != null )
                listener.handleError(errMsg);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public static interface SForceGetContacsListener {
        public void onResult( Boolean result  );
        public void handleError( String errMsg );
    }
}
