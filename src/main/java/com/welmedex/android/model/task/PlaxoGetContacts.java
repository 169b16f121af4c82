/*
 * Downloads the user's contacts from a remote contacts service page by page, keeps those that have
 * at least one phone number, and saves them to a private app file. doInBackground authenticates
 * with the user and password stored in preferences and fetches pages of 200 sorted by display
 * name. It hands each page's JSON to readJSON, which appends entries to mParts and returns the
 * server's total, used to decide how many more pages to fetch. Once every page succeeds, write
 * serializes mParts to the file. A 401 on any page clears the stored credentials, and the listener
 * receives true or false plus any error message.
 */
package com.welmedex.android.model.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Phone;
import com.welmedex.android.utils.HttpUtils;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaxoGetContacts extends AsyncTask<Void, Void, Boolean> {

	public interface PlaxoGetContactsListener {
		void onResult(Boolean b);
		void handleError(String errMsg);
	}
	
	private PlaxoGetContactsListener listener;
	private String errMsg;
	/**
	 * Collects parsed contacts across all pages; write reads it only after the last page.
	 */
	private List<ConferenceParticipant> mParts;
	private SharedPreferences prefs;
	private Context context;
	public PlaxoGetContacts(PlaxoGetContactsListener listener, SharedPreferences prefs, Context context) {
		this.errMsg = null;
		this.listener = listener;
		this.mParts = new ArrayList<ConferenceParticipant>();
		this.prefs = prefs;
		this.context = context;
	}

	public void setListener(PlaxoGetContactsListener listener) {
		this.listener = listener;
	}

	/**
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(final Void... params) {
 		String user = prefs.getString("PlaxoUser", null);
		String password = prefs.getString("PlaxoPassword", null);
		
		try{
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Basic credentials offered for any host and realm; if nothing is stored, both values may
		// be null.
		httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY,
		  new UsernamePasswordCredentials(user, password));
		
		int startIndex = 1;
		int pageSize = 200;
		// The host can be overridden by a system property, falling back to the public site;
		// startIndex and count are appended to walk through the results.
		String startUrl = System.getProperty("plaxo.host", "https://www.plaxo.com") + "/pdata/contacts/@me/@all?fields=id%2CdisplayName%2CphoneNumbers%2Cemails%2Corganizations&startIndex=";
		String endUrl = "&sortBy=displayName&sortOrder=ascending";
		StringBuffer sb = new StringBuffer(startUrl);
		sb.append(startIndex);
		sb.append("&count=");
		sb.append(pageSize);
		sb.append(endUrl);
		HttpGet httpget = new HttpGet(sb.toString());
		HttpResponse response = httpclient.execute(httpget);
		
		int rc = response.getStatusLine().getStatusCode();
		if(rc==HttpStatus.SC_OK){
			Header[] contentLengthHeaders = response.getHeaders("Content-Length");
			String result;
			if ((contentLengthHeaders != null) && (contentLengthHeaders.length > 0)) {
				result = HttpUtils.process(
						contentLengthHeaders[0],
						response.getEntity().getContent());
				
			} else {
				result = HttpUtils.process(response.getEntity().getContent());
			}
		
			// Paging uses the total from the first page: with 450 results the loop fetches index
			// 201 (leaving 50) and then 401 (leaving -150), so three pages in all.
			int total = readJSON(result);
			int totalPages = total-pageSize;
			startIndex += pageSize;
			while(totalPages>0){
			    sb = new StringBuffer(startUrl);
				sb.append(startIndex);
				sb.append("&count=");
				sb.append(pageSize);
				sb.append(endUrl);
				httpget = new HttpGet(sb.toString());
				response = httpclient.execute(httpget);
				rc = response.getStatusLine().getStatusCode();
				if(rc==HttpStatus.SC_OK){
					contentLengthHeaders = response.getHeaders("Content-Length");
					
					if ((contentLengthHeaders != null) && (contentLengthHeaders.length > 0)) {
						result = HttpUtils.process(contentLengthHeaders[0],response.getEntity().getContent());
						
					} else {
						result= HttpUtils.process(response.getEntity().getContent());
					}
		
					readJSON(result);
					totalPages -= pageSize;
					startIndex += pageSize;
				}else{
					// A 401 blanks the stored user and password; other codes of 400 or more report
					// the reason phrase, while any other non-200 code below 400 returns false with
					// no message.
					if(rc==HttpStatus.SC_UNAUTHORIZED){
					   errMsg = "Wrong plaxo credentials";
					   SharedPreferences.Editor edt = prefs.edit();
					   edt.putString("PlaxoUser", "");
					   edt.putString("PlaxoPassword", "");
					   edt.commit();
					}else{
						if (rc >= 400) {
							final StatusLine status = response.getStatusLine();
							if (status != null) {							
								errMsg = "Error received from server: "+status.getReasonPhrase();
				
							} else {
								errMsg = "Error received from server, code is "+rc;
							}
				
						}
					}
					return false;
				}
			}
			
			//save plaxo contacts in file
			FileOutputStream os = context.openFileOutput("PlaxoContacts", Context.MODE_PRIVATE);
			try {
				write(os);
			} finally {
				os.close();
			}
			return true;
				
		}else{
				if(rc==HttpStatus.SC_UNAUTHORIZED){
				   errMsg = "Wrong plaxo credentials";
				   SharedPreferences.Editor edt = prefs.edit();
				   edt.putString("PlaxoUser", "");
				   edt.putString("PlaxoPassword", "");
				   edt.commit();
				}else{
					if (rc >= 400) {
						final StatusLine status = response.getStatusLine();
						if (status != null) {							
							errMsg = "Error received from server: "+status.getReasonPhrase();
			
						} else {
							errMsg = "Error received from server, code is "+rc;
						}
			
					}
				}
				return false;
		}
		
		} catch (Throwable t) {
			// Any failure lands here, including a JSON error from readJSON; a Throwable with no
			// message is reported as a null pointer.
			if (t.getMessage() != null) {
				errMsg = "Fatal error: "+t.getMessage();
			} else {
				errMsg = "Fatal error: null pointer";
			}
			return false;
		}
		
	}
	/**
	 * Parses one page of contacts into mParts and returns the total number of results.
	 */
	private int readJSON(final String result) throws JSONException {
		
		// totalResults and entry must exist, or the JSONException aborts the whole download; the
		// fields inside each entry are optional.
		JSONObject root = new JSONObject(result);
		int numRes = root.getInt("totalResults");
		JSONArray		array		= root.getJSONArray("entry");
		for(int i=0;i<array.length();i++){
			String		id		= array.getJSONObject(i).getString("id");
			String 		name = null;
			String 		email = null;
			try{
				JSONObject n = array.getJSONObject(i).getJSONObject("name");
				name = n.getString("formatted");
			}catch(JSONException e){
				
			}
			// displayName, when present, replaces the formatted name read just above; an entry
			// with neither name is skipped.
			try{
				name = array.getJSONObject(i).getString("displayName");
			}catch(JSONException e){
				
			}
			if(name!=null){
				try{
					// The first non-empty email value is kept; if there is none, the email is
					// stored as an empty string.
					JSONArray emails = array.getJSONObject(i).getJSONArray("emails");
					for(int j=0;j<emails.length();j++){
						JSONObject e = emails.getJSONObject(j);
						String val = e.getString("value");
						if(val!=null&&!val.equals("")){
							email = val;
							break;
						}
					}
				}catch(JSONException  e){
					
				}
				try{
					if(email==null){
						email = "";
					}
						
						ConferenceParticipant entry = new ConferenceParticipant();
						entry.setId(id);
						entry.setName(name);
						entry.setEmail(email);
						
						// A missing phoneNumbers array throws into the catch below and drops the
						// entry, and an empty array is not added either; the first phone becomes
						// the main one.
						JSONArray phones = array.getJSONObject(i).getJSONArray("phoneNumbers");
						for(int j=0;j<phones.length();j++){
							JSONObject p = phones.getJSONObject(j);
							String type = p.getString("type");
							String val = p.getString("value");
							entry.getPhones().add(new Phone(val, type));
						}
						if(entry.getPhones().size()>0){
							entry.setPhone(entry.getPhones().get(0));
							mParts.add(entry);
						}
						
						// Organizations are added after the entry went into mParts, so they still
						// show up there; if the array is missing, the entry is kept without them.
						JSONArray orgs =  array.getJSONObject(i).getJSONArray("organizations");
						for(int j=0;j<orgs.length();j++){
							JSONObject o = orgs.getJSONObject(j);
							String orgName = o.getString("name");
							entry.getOrganizations().add(orgName);
						}
					
				}catch(JSONException e){
					
				}
			}
		}
		return numRes;
	}
	
	 /**
	  * Writes mParts in a fixed order that a reader must follow. For each contact it writes id,
	  * name, email and account as UTF strings, then a phone count followed by number and type
	  * pairs, then an organization count followed by the names. A null is written as the marker
	  * "<NULL>".
	  */
	 private void write(OutputStream os) throws IOException  
	    {
		 DataOutputStream ds = new DataOutputStream(os);
		 
		 for(ConferenceParticipant c: mParts){
				if(c.getId()==null){
					ds.writeUTF("<NULL>");
				}else{
					ds.writeUTF(c.getId());
				}
				if(c.getName()==null){
					ds.writeUTF("<NULL>");
				}else{
					ds.writeUTF(c.getName());
				}
				
				if(c.getEmail()==null){
					ds.writeUTF("<NULL>");
				}else{
					ds.writeUTF(c.getEmail());
				}
				if(c.getAccount()==null){
					ds.writeUTF("<NULL>");
				}else{
					ds.writeUTF(c.getAccount());
				}
				
				ds.writeInt(c.getPhones().size());
				for(Phone p: c.getPhones()){
					if(p.getPhone()==null){
						ds.writeUTF("<NULL>");
					}else{
						ds.writeUTF(p.getPhone());
					}
					
					if(p.getType()==null){
						ds.writeUTF("<NULL>");
					}else{
						ds.writeUTF(p.getType());
					}
				
				}
				
				ds.writeInt(c.getOrganizations().size());
				for(String o: c.getOrganizations()){
					if(o==null){
						ds.writeUTF("<NULL>");
					}else{
						ds.writeUTF(o);
					}
				}
		 }
		 
		 // Closing the DataOutputStream also closes the FileOutputStream it wraps.
		 ds.close();
	    }


	/**
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final Boolean result) {
		// The Boolean result is never null here, so onResult always runs, with false on failure,
		// and handleError follows when a message was set.
		if(listener!=null){
			if(result!=null){
				listener.onResult(result);
			}
			if(errMsg!=null){
				listener.handleError(errMsg);
			}
		}
	}

	/**
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
