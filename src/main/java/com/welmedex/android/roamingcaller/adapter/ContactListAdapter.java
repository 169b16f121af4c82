/*
 * Shows device contacts as checkable rows, each with a name, a photo and a checkbox, read from a
 * cursor whose column 0 is the contact id and column 1 is the display name. newView stores the
 * row's subviews in a holder set as the row tag. bindView fills that holder and checks the box
 * when the contact's id is in the shared selected list. When a box changes, the adapter queries
 * the phone and email data for that contact and builds a ConferenceParticipant. It then hands that
 * participant to the static listener's add, or hands its id to remove.
 */
package com.welmedex.android.roamingcaller.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Phone;
import com.welmedex.android.roamingcaller.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactListAdapter extends SimpleCursorAdapter {
	/**
	 * Taken from the constructor's context; used for the photo lookups and for the phone and email
	 * queries in the checkbox callback.
	 */
	private ContentResolver crv;
	/**
	 * The caller's list, which is only read here; a row is checked when an entry's id string
	 * equals the row's contact id.
	 */
	private ArrayList<ConferenceParticipant> selected;
	/**
	 * Static, so every instance of this adapter shares one listener and the latest
	 * setContactsCheckBoxListener call wins; it must be set before any box is toggled, because the
	 * callback calls it directly.
	 */
	static ContactsCheckBoxListener sListener;
	
	/**
	 * Holder kept in each row's tag; the name buffer is reused on every bind, so names are copied
	 * into it instead of being read as new strings.
	 */
	static final class ContactListItemCache {
		public TextView nameView;
		public ImageView photoView;
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public CheckBox checkBox; 
	}
	
	/**
	 * add receives a participant already filled from the contacts provider; remove receives only
	 * the contact id as a decimal string.
	 */
	public interface ContactsCheckBoxListener {
		public void add(ConferenceParticipant p);
		public void remove(String id);
	}
	
	public ContactListAdapter(Context context, int layout, Cursor c, ArrayList<ConferenceParticipant> selected) {
		// The empty from/to arrays mean SimpleCursorAdapter binds no columns itself; bindView does
		// all the binding.
		super(context, layout, c, new String[]{}, new int[]{});
		this.crv = context.getContentResolver();
		this.selected = selected;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ContactListItemCache cache = (ContactListItemCache) view.getTag();
		// Column 0 must hold the contact id; for example, id 42 is matched against selected
		// entries whose id is "42".
		long contactId = cursor.getLong(0);
		
		cursor.copyStringToBuffer(1, cache.nameBuffer);
		// sizeCopied is the number of characters actually copied, so only that prefix of the
		// buffer is shown.
		int size = cache.nameBuffer.sizeCopied;
		cache.nameView.setText(cache.nameBuffer.data, 0, size);
		
		Bitmap bitmap = this.getPhoto(cursor);
	    // A contact with no photo gets the default contact picture.
	    if(bitmap == null){
	        cache.photoView.setImageResource(R.drawable.ic_contact_picture);
	    } else {
	        cache.photoView.setImageBitmap(bitmap);
	    }
	    Boolean isChecked = false;
	    // A linear scan for each bound row; any matching entry checks the box.
	    for(ConferenceParticipant p : selected) 
	    	if(p.getId().equals(Long.toString(contactId)))
	    		isChecked = true;
	    
	    // The row's state is set with no listener, so binding a row reports nothing; only a check
	    // or uncheck afterwards calls sListener, with this row's contact id.
	    cache.checkBox.setOnCheckedChangeListener(null);
	    // The id is kept on the box because the callback runs later, after the cursor has moved to
	    // other rows.
	    cache.checkBox.setTag(new Long(cursor.getLong(0)));
	    
	    if(isChecked)
	    	cache.checkBox.setChecked(true);
	    else cache.checkBox.setChecked(false);
	    
	    // Runs on both check and uncheck; the participant is rebuilt from the provider each time,
	    // though remove uses only its id.
	    cache.checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()  {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				long cId = (Long) buttonView.getTag();
				
				ConferenceParticipant p = new ConferenceParticipant();
				p.setId(Long.toString(cId));
				
				// One row per phone number of the contact, added to the participant in the order
				// the provider returns them.
				Cursor pCur = crv.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{Long.toString(cId)}, null);
				while(pCur.moveToNext()) {
					String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					String typeStr = "";
					// Number types other than home, mobile and work keep an empty label.
					switch (type) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						typeStr = "home";
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						typeStr = "mobile";
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
						typeStr = "work";
						break;	
					}
					
					p.getPhones().add(new Phone(phone, typeStr));
					
					// The name is read from each phone row, so the last row's name is the one
					// kept; with no phone rows the name stays unset.
					int nidx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			        if(nidx > -1) {
				        String name = pCur.getString(nidx);
				        p.setName(name);
			        }
				}
				
				pCur.close();
				
				// The first number becomes the participant's default phone; a contact with no
				// numbers has no phone set.
				if(p.getPhones().size() > 0) {
					p.setPhone(p.getPhones().get(0));
				}
				
				if(p.getPhones().size() == 1) {
					p.setPhone(p.getPhones().get(0));
				}
				
			    Cursor emailCur = crv.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
			    		ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{Long.toString(cId)}, null);
			    while (emailCur.moveToNext()) {
			        // Each email row with non-null data overwrites the last, so the final row's
			        // address is kept.
			        if(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)) != null) {	
				        String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				        p.setEmail(email);
			        }
			    }
			    
			    emailCur.close();
			    
			    // The participant holds the photo as raw bytes (null when there is none), which
			    // ParticipantListAdapter decodes later.
			    p.setPhoto(getPhoto(cId));
			    
			    // This isChecked is the box's new state passed to the callback, not the value
			    // computed during binding.
			    if(isChecked)
			    	sListener.add(p);
			    else 
			    	sListener.remove(p.getId());
			}
	    });
	    
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// super inflates the layout given to the constructor.
		final View view = super.newView(context, cursor, parent);
		final ContactListItemCache cache = new ContactListItemCache();
		cache.nameView = (TextView) view.findViewById(R.id.contact_name);
		cache.photoView = (ImageView) view.findViewById(R.id.ContactIcon);
		cache.checkBox = (CheckBox) view.findViewById(R.id.contactCheckBox);
		
		// bindView casts this tag back to the holder, so every row must come from newView.
		view.setTag(cache);
		
		return view;
	}
	
	public void setContactsCheckBoxListener(ContactsCheckBoxListener listener) {
		sListener = listener;			
	}
	
	/**
	 * Returns the decoded contact photo, or null when the provider has no photo stream; a failure
	 * on close is ignored.
	 */
	private Bitmap getPhoto(Cursor cursor) {			
		      
		long contactId = cursor.getLong(0);
	
	    Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(crv, contactPhotoUri);
	    Bitmap photo =  (photoDataStream == null) ? null : BitmapFactory.decodeStream(photoDataStream);
	    try {
	    	if (photoDataStream != null) photoDataStream.close();
	    } catch (IOException e) {}
	    
	    return photo;
	}
	
	/**
	 * Reads the whole photo stream in 1024-byte chunks; returns null when there is no photo or
	 * when a read throws.
	 */
	private byte[] getPhoto(long contactId) {			
		byte[] bytes = null;
	    Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(crv, contactPhotoUri);
	    
	    if(photoDataStream != null) {
		    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		    
		    int bufferSize = 1024;
		    byte[] buffer = new byte[bufferSize];
		
		    try {
			    int len = 0;
			    while ((len = photoDataStream.read(buffer)) != -1) {
			        byteBuffer.write(buffer, 0, len);
			    }
		    } catch(Exception e) {
		    	// The finally block still closes the stream before this null is returned.
		    	return bytes;
		    } finally {
		    	try {
		    		photoDataStream.close();
		    	} catch (IOException e) {}
		    }
		    
		    bytes = byteBuffer.toByteArray();
	    } 
	    
	    return bytes;
	}
	
}
