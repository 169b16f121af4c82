/*
 * Fetches the user's Linkedin connections from the conference server's Addons SOAP endpoint,
 * authenticating with the OwnNumber and Password preferences, and caches them in the app-private
 * file LinkedinContacts. A zero status code means the reply carries an XML document, which is
 * parsed with DOM. Each person element with an id, a non-empty first or last name and at least one
 * phone becomes a ConferenceParticipant. The kept contacts are serialized by write, replacing any
 * earlier file, and the task reports true; LinkedinUnregister deletes the same file. A nonzero
 * status or an exception reports false, with the status or exception message going to handleError.
 */
package com.welmedex.android.model.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.Phone;
import com.welmedex.android.utils.SoapCall;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LinkedinGetContacts extends AsyncTask<Void, Void, Boolean> {

    public interface LinkedinGetContactsListener {
        public void onResult(Boolean r);

        public void handleError(String error);
    }

    private LinkedinGetContactsListener listener;
    private String errMsg = null;
    private SharedPreferences prefs;
    private Context context;

    public LinkedinGetContacts(LinkedinGetContactsListener listener,
            SharedPreferences prefs, Context context) {
        this.listener = listener;
        this.prefs = prefs;
        this.context = context;
    }

    /**
     * Replacing the listener before the task finishes changes who receives the onPostExecute
     * callbacks; passing null drops them.
     */
    public void setListener(LinkedinGetContactsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ArrayList<ConferenceParticipant> tmp = new ArrayList<ConferenceParticipant>();

            SoapCall callObj = new SoapCall(ParamConstants.getConfServerHost()
                    + "/clicktodial/services/Addons.AddonsHttpsEndpoint/");
            SoapObject rpc = new SoapObject(
                    "http://api.conferencing.example", "getLinkedinContacts");

            String ownNumber = prefs.getString("OwnNumber", null);
            String password = prefs.getString("Password", null);

            rpc.addProperty("authPhone", ownNumber);
            rpc.addProperty("password", password);

            // The reply is walked as return, then status, then statusCode, then code; a missing or
            // differently typed level ends in an exception that the outer catch reports.
            SoapObject res = callObj.call(rpc, null);
            res = (SoapObject) res.getProperty("return");
            SoapObject status = (SoapObject) res.getProperty("status");
            SoapObject statusCode = (SoapObject) status.getProperty("statusCode");

            String code = ((SoapPrimitive) statusCode.getProperty("code"))
                    .toString();
            // The code is compared as text, so only an exact "0" counts as success.
            if (code.equals("0")) {
                String resXml = res.getProperty("xml").toString();
                ByteArrayInputStream is = new ByteArrayInputStream(
                        resXml.getBytes("UTF-8"));

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // keep the parser from resolving external entities in the server response
                factory.setExpandEntityReferences(false);
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // feature not supported by this parser
                }
                DocumentBuilder b = factory.newDocumentBuilder();
                Document d = b.parse(is);

                if (d == null) {
                    errMsg = "Cannot open server response !";
                    return false;
                }

                NodeList nl1 = d.getElementsByTagName("connections");
                // Only the first connections element is read; if there is none, the method falls
                // through to return false with errMsg still null, so the listener gets
                // onResult(false) with no error text and the old file stays.
                if (nl1.getLength() > 0) {

                    NodeList nl2 = nl1.item(0).getChildNodes();
                    for (int i = 0; i < nl2.getLength(); i++) {
                        Node n1 = nl2.item(i);

                        if ("person".equals(n1.getNodeName())) {
                            NodeList nl3 = n1.getChildNodes();
                            String id = null;
                            String firstName = null;
                            String lastName = null;
                            String organization = null;
                            ArrayList<Phone> phones = null;

                            for (int j = 0; j < nl3.getLength(); j++) {
                                Node p = nl3.item(j);

                                // Each field takes the trimmed text of its first child; an element
                                // with no children is ignored, and a repeated element overwrites
                                // the earlier value.
                                if ("id".equals(p.getNodeName()) && p.hasChildNodes())
                                    id = p.getFirstChild().getNodeValue()
                                            .trim();
                                else if ("first-name".equals(p.getNodeName()) && p.hasChildNodes())
                                    firstName = p.getFirstChild().getNodeValue()
                                            .trim();
                                else if ("last-name".equals(p.getNodeName()) && p.hasChildNodes())
                                    lastName = p.getFirstChild().getNodeValue().trim();
                                else if ("headline".equals(p.getNodeName()) && p.hasChildNodes()) {
                                    String headline = p.getFirstChild().getNodeValue().trim();
                                    // The organization is the text after the first "at " found
                                    // past position 0; for "Engineer at Foo" pos is 9 and
                                    // organization becomes "Foo", while a headline starting with
                                    // "at " gives none.
                                    int pos = headline.indexOf("at ");
                                    if (pos > 0)
                                        organization = headline.substring(pos + 3);
                                }
                                else if ("phone-numbers".equals(p.getNodeName())) {
                                    // If a person has several phone-numbers elements the last one
                                    // wins; getPhones returns null when none of its entries has a
                                    // number.
                                    phones = getPhones(p.getChildNodes());
                                }
                            }

                            // A contact needs an id and a non-empty first or last name; since
                            // getPhones never returns an empty list, phones != null also ensures
                            // phones.get(0) exists as the default phone.
                            if (id != null && (((firstName != null && !firstName.equals("")) || (lastName != null && !lastName.equals(""))))) {
                                if (phones != null) {
                                    ConferenceParticipant c = new ConferenceParticipant();
                                    c.setId(id);
                                    // Missing name parts become empty and the trim drops the
                                    // joining space, so first name "Ann" with no last name gives
                                    // "Ann".
                                    c.setName(((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim());
                                    // The organization is added even when null; write stores it as
                                    // the "<NULL>" marker.
                                    c.getOrganizations().add(organization);
                                    c.getPhones().addAll(phones);
                                    c.setPhone(phones.get(0));
                                    c.setAddon(ConferenceParticipant.Addon.Linkedin);
                                    tmp.add(c);
                                }
                            }
                        }
                    }
                    // Reached even when no person qualifies, which writes an empty file and still
                    // reports true.
                    write(tmp);
                    return true;
                }
            } else
                errMsg = status.getProperty("statusMessage").toString();
        } catch (Exception ex) {
            errMsg = ex.getMessage();
        }
        return false;
    }

    /**
     * Builds a Phone for each phone-number child that has a number, with the type defaulting to ""
     * when phone-type is absent. For example, one entry with type "mobile" and number "555" plus
     * one with only a type yields a single Phone("555", "mobile"). Returns null rather than an
     * empty list when nothing qualifies.
     */
    private ArrayList<Phone> getPhones(NodeList nl2) {
        ArrayList<Phone> phones = new ArrayList<Phone>();
        for (int i = 0; i < nl2.getLength(); i++) {
            Node n1 = nl2.item(i);

            if ("phone-number".equals(n1.getNodeName())) {
                String phone = null;
                String type = "";
                NodeList nl3 = n1.getChildNodes();
                for (int j = 0; j < nl3.getLength(); j++) {
                    Node prp = nl3.item(j);
                    if ("phone-type".equals(prp.getNodeName()) && prp.hasChildNodes())
                        type = prp.getFirstChild().getNodeValue().trim();
                    else if ("phone-number".equals(prp.getNodeName()) && prp.hasChildNodes())
                        phone = prp.getFirstChild().getNodeValue().trim();
                }

                if (phone != null)
                    phones.add(new Phone(phone, type));
            }
        }

        if (phones.isEmpty())
            phones = null;

        return phones;
    }

    /**
     * Writes each contact as UTF strings for id, name, email and account, then an int count of
     * phone and type pairs, then an int count of organizations followed by each one, with null
     * strings written as "<NULL>". No contact count comes first, so a reader must stop at end of
     * file. MODE_PRIVATE replaces any earlier file, and writeUTF throws on strings over 65535
     * encoded bytes, which the catch in doInBackground reports.
     */
    private void write(ArrayList<ConferenceParticipant> tmp) throws IOException {
        FileOutputStream os = context.openFileOutput("LinkedinContacts",
                Context.MODE_PRIVATE);
        DataOutputStream ds = new DataOutputStream(os);
        for (ConferenceParticipant c : tmp) {
            if (c.getId() == null)
                ds.writeUTF("<NULL>");
            else
                ds.writeUTF(c.getId());
            if (c.getName() == null)
                ds.writeUTF("<NULL>");
            else
                ds.writeUTF(c.getName());
            if (c.getEmail() == null)
                ds.writeUTF("<NULL>");
            else
                ds.writeUTF(c.getEmail());
            if (c.getAccount() == null)
                ds.writeUTF("<NULL>");
            else
                ds.writeUTF(c.getAccount());
            ds.writeInt(c.getPhones().size());
            for (Phone p : c.getPhones()) {
                if (p.getPhone() == null)
                    ds.writeUTF("<NULL>");
                else
                    ds.writeUTF(p.getPhone());
                if (p.getType() == null)
                    ds.writeUTF("<NULL>");
                else
                    ds.writeUTF(p.getType());
            }
            ds.writeInt(c.getOrganizations().size());
            for (String org : c.getOrganizations()) {
                if (org == null)
                    ds.writeUTF("<NULL>");
                else
                    ds.writeUTF(org);
            }
        }
        ds.close();
        os.close();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            if (result != null)
                listener.onResult(result);
            if (errMsg != null)
                listener.handleError(errMsg);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
