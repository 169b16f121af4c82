/*
 * Loads the contact list of one add-on source for an Android loader, optionally narrowed to names
 * that have a word starting with a filter. The lists live in static fields shared by every
 * instance, so the first load reads a private app file and later loads serve the cached list.
 * Before serving, each load checks the user's entitlements and, for any cached source the user has
 * lost, wipes the stored credentials, deletes its files and drops the cache. clear lets other code
 * force one source to be reread.
 */
package com.welmedex.android.model.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ConferenceParticipant.Addon;
import com.welmedex.android.model.Phone;
import com.welmedex.android.model.UserProxy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AddonContactLoader extends AsyncTaskLoader<List<ConferenceParticipant>> {

	private SharedPreferences prefs = null;
	private UserProxy userProxy = null;
	public Addon addon;
	private String filter = null;
	
	/**
	 * One cache per add-on, null or empty until loaded from its file; being static, they outlive
	 * any single loader.
	 */
	private static ArrayList<ConferenceParticipant> plaxoContacts;
	private static ArrayList<ConferenceParticipant> sforceContacts;
	private static ArrayList<ConferenceParticipant> sforceLeads;
	private static ArrayList<ConferenceParticipant> linkedInContacts;

	/**
	 * Dropping a cache makes the next load for that add-on reread its file; add-ons without a
	 * cache fall to the default and are ignored.
	 */
	public static void clear(Addon addOn) {
		switch (addOn) {
			case Plaxo:
				plaxoContacts = null; break;
			case SForceContact:
				sforceContacts = null; break;
			case SForceLead:
				sforceLeads = null; break;
			case Linkedin:
				linkedInContacts = null; break;
			default:
				break;
		}
	}

    public AddonContactLoader(Context context, String filter, Addon addon) {
        super(context);
        // The filter is lowercased once here and each name word is lowercased during matching, so
        // matching ignores case; a null filter returns the whole list.
        if (filter != null) {
			this.filter = filter.toLowerCase();
		}
        this.addon = addon;
		prefs = context.getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE);
		userProxy  = UserProxy.instance(prefs);
    }

    @Override
    public List<ConferenceParticipant> loadInBackground() {
    	
		// These checks run whatever add-on this loader serves, and only when that cache is
		// non-empty, so an entitlement lost before anything was cached is not acted on here.
		if (plaxoContacts != null && plaxoContacts.size() > 0 && !userProxy.isPlaxo()) {
			SharedPreferences.Editor edt = prefs.edit();
			edt.putString("PlaxoUser", "");
			edt.putString("PlaxoPassword", "");
			edt.commit();
			getContext().deleteFile("PlaxoContacts");
			plaxoContacts = null;
		}

		if (linkedInContacts != null && linkedInContacts.size() > 0 && !userProxy.isLinkedIn()) {
			new LinkedinUnregister(null, prefs, getContext()).execute();
			linkedInContacts = null;
		}
		
		// Contacts and leads share one set of CRM credentials, so losing CRM access clears the
		// same keys from either branch.
		if (sforceContacts != null && sforceContacts.size() > 0 && !userProxy.isCRM()) {
			sforceContacts = null;
			SharedPreferences.Editor edt = prefs.edit();
			edt.putString("SForceUsername", "");
			edt.putString("SForcePassword", "");
			edt.putString("SForceToken", "");
			edt.putString("SForceSession", "");
			edt.putString("SForceServerUrl", "");
			edt.putString("SForceUserId", "");
			edt.commit();
			getContext().deleteFile("SForceAccounts");
			getContext().deleteFile("SForceContacts");
		}

		if (sforceLeads != null && sforceLeads.size() > 0 && !userProxy.isCRM()) {
			sforceLeads = null;
			SharedPreferences.Editor edt = prefs.edit();
			edt.putString("SForceUsername", "");
			edt.putString("SForcePassword", "");
			edt.putString("SForceToken", "");
			edt.putString("SForceSession", "");
			edt.putString("SForceServerUrl", "");
			edt.putString("SForceUserId", "");
			edt.commit();
			getContext().deleteFile("SForceLeads");
		}

		// An add-on with no cache gets this empty list back straight away.
		ArrayList<ConferenceParticipant> mParts = new ArrayList<ConferenceParticipant>();
		switch (addon) {
			case Plaxo: mParts = plaxoContacts; break;
			case SForceContact: mParts = sforceContacts; break;
			case SForceLead: mParts = sforceLeads; break;
			case Linkedin: mParts = linkedInContacts; break;
			default: return mParts;
		}
		if (mParts != null && mParts.size() > 0) {
			ArrayList<ConferenceParticipant> list =  mParts;
			if (filter != null) {
				list = new ArrayList<ConferenceParticipant>();
				for (ConferenceParticipant c : mParts) {
					boolean found = false;
					// Example: filter "le" matches "Ann Lee" through its second word but not
					// "Allen Ray", since only the start of each word counts.
					String[] nParts = c.getName() == null ? new String[0] : c.getName().split(" ");
					for (int i=0; i<nParts.length; i++) {
						if (nParts[i].trim().toLowerCase().startsWith(filter)) {
							found = true;
							break;
						}
					}
					if (found) {
						list.add(c);
					}
				}
			}
			return list;
		}
		else {
			// The cache is replaced by a new empty list before reading, so entries are added
			// straight into the shared cache.
			try {
				FileInputStream file = null;
				switch (addon) {
					case Plaxo:
						plaxoContacts = new ArrayList<ConferenceParticipant>();
						mParts = plaxoContacts;
						file =  getContext().openFileInput("PlaxoContacts"); 
						break;
					case SForceContact:
						sforceContacts = new ArrayList<ConferenceParticipant>();
						mParts = sforceContacts;
						file =  getContext().openFileInput("SForceContacts"); 
						break;
					case SForceLead:
						sforceLeads = new ArrayList<ConferenceParticipant>();
						mParts = sforceLeads;
						file =  getContext().openFileInput("SForceLeads"); 
						break;
					case Linkedin:
						linkedInContacts = new ArrayList<ConferenceParticipant>();
						mParts = linkedInContacts;
						file =  getContext().openFileInput("LinkedinContacts"); 
						break;
					default:
						return mParts;
				}
				// The whole file is read into memory at once, with its size taken from
				// available().
				int size = file.available();
	        	byte[] buf = new byte[size];
	        	file.read(buf);
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(buf));
				try { 
					// Records are read until the end of the stream; "<NULL>" marks a missing value, a missing account is empty
					String prevAccount = "";
					for (;;) {
						String id = input.readUTF(); if (id.equals("<NULL>")) { id = null; }
						String name = input.readUTF(); if (name.equals("<NULL>")) { name =  null; }
						String email = input.readUTF(); if (email.equals("<NULL>")) { email =  null; }
						// Each record is id, name, email and account as readUTF strings, then a
						// readInt count of phone and type pairs, then a readInt count of
						// organizations.
						String account = input.readUTF(); if (account.equals("<NULL>")) { account =  ""; }
						ConferenceParticipant entry = new ConferenceParticipant();
						entry.setId(id);
						entry.setName(name);
						entry.setEmail(email);
						// The account is set only when it differs from the previous record's, so
						// accounts A, A, B set it on the first and third records only; a leading
						// run of missing accounts sets none.
						if (!prevAccount.equals(account)) {
							entry.setAccount(account);
						}
						prevAccount = account;
						int numPhones = input.readInt();
						for (int i=0; i<numPhones; i++) {
							String phone = input.readUTF(); if (phone.equals("<NULL>")) { phone =  null; }
							String type = input.readUTF(); if (type.equals("<NULL>")) { type =  null; }
							entry.getPhones().add(new Phone(phone, type));
						}
						// The first listed phone becomes the primary one.
						if (entry.getPhones().size() > 0) {
							entry.setPhone(entry.getPhones().get(0));
						}
						entry.setAddon(addon);
						int numOrg = input.readInt();
						for (int i=0; i<numOrg; i++) {
							String org = input.readUTF(); if (org.equals("<NULL>")) { org =  null; }
							entry.getOrganizations().add(org);
						}
						mParts.add(entry);
					}
				} catch (EOFException e) {
					// finished
				} finally {
					if (file != null) {
						try {
							file.close();
						} catch (IOException e) {
							// be quiet
						} 
					}
				}

			} catch (Exception e) {
				// Any failure, including a missing file, drops this add-on's cache and yields an
				// empty list, so the next load tries the file again.
				e.printStackTrace();
				clear(addon);
				mParts = new ArrayList<ConferenceParticipant>();
			}
			// The contacts just read are filtered from the cache as above
			if (filter != null && mParts.size() > 0) {
				// The recursive call now finds the cache filled and takes the filtering branch; an
				// empty result skips it, since an empty cache would send it back to the file.
				return loadInBackground();
			}
		}
		return mParts;
    }

    @Override
    public void deliverResult(List<ConferenceParticipant> parts) {
        if (isReset()) {
            if (parts != null) {
                onReleaseResources(parts);
            }
        }
        // Results are passed on only while the loader is started; the list is then handed to
        // onReleaseResources.
        List<ConferenceParticipant> oldApps = parts;
        if (isStarted()) {
            super.deliverResult(parts);
        }
        if (oldApps != null) {
            onReleaseResources(oldApps);
        }
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a load; the static cache keeps repeat loads from rereading the file.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(List<ConferenceParticipant> parts) {
        super.onCanceled(parts);
        onReleaseResources(parts);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }

    /**
     * Called with each delivered or cancelled list and does nothing; an unfiltered result is the
     * shared cache itself.
     */
    protected void onReleaseResources(List<ConferenceParticipant> apps) {
    }

}
