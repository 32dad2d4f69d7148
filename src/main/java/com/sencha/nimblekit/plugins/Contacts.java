/*
 * Answers contact requests that arrive as JSON strings and replies to each one through
 * SNEngine.invokeCallback with a one-element JSON array. all() walks every contact in the platform
 * ContactsContract provider. It gathers names, phones, emails, a note, postal addresses,
 * organization and websites into maps whose list keys take the form kind:index:type.
 * getLocalizedLabel() turns such a key back into readable text, and getThumbnail() returns a
 * contact's photo as a base64 data URI through openPhoto(). Each provider lookup uses the
 * ContentResolver or resources of the root activity that SNEngine holds.
 */
package com.sencha.nimblekit.plugins;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.sencha.nimblekit.SNCommon;
import com.sencha.nimblekit.SNEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * A single shared instance, reached through sharedInstance(). The private constructor stops other
 * code from creating more.
 */
public class Contacts extends SNW3CAction {

	/**
	 * Log tag used by every catch block in this class.
	 */
	private static final String TAG = Contacts.class.getSimpleName();

	/**
	 * Created on the first sharedInstance() call and reused after that.
	 */
	private static Contacts _instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Contacts sharedInstance() {
		if (_instance == null) {
			_instance = new Contacts();
		}
		return _instance;
	}

	private Contacts() {
	}

	/**
	 * Argument keys that hold the callback ids read by all(). Both must be present, but only
	 * success is invoked.
	 */
	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	/**
	 * Separates the kind, index and type parts of a label key such as phone:1:2.
	 */
	private static final String DIVIDER = ":";
	/**
	 * Argument key that holds the callback id for getThumbnail() and getLocalizedLabel().
	 */
	private static final String CALLBACK = "callback";

	/**
	 * Appends the contact id to the contacts content URI and asks the provider for that contact's
	 * photo. Returns null when there is no photo. Otherwise it returns a stream whose bytes are
	 * the photo already base64-encoded, because the final true selects encoding rather than
	 * decoding. The caller owns the stream and must close it.
	 */
	public Base64InputStream openPhoto(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                SNEngine.sharedInstance().getRootActivity().getContentResolver(), contactUri);
		if (input == null) {
			return null;
		}
		return new Base64InputStream(input, Base64.DEFAULT, true);
	}

	/**
	 * Argument key that carries the numeric contact id for getThumbnail().
	 */
	private static final String PERSON_ID = "id";
	/**
	 * Expects args such as {"id": 12, "callback": 3}. It answers callback 3 with an array holding
	 * the data URI, or a JSON null when the contact has no photo. If id or callback is missing or
	 * not numeric, a JSONException is thrown and only logged, so no callback fires.
	 */
	public void getThumbnail(final String args) {
		
		int callback = -1;
		
		try {
			JSONObject jsonObject = new JSONObject(args);
			long personID = jsonObject.getLong(PERSON_ID);
			callback = jsonObject.getInt(CALLBACK);
            // optString gives an empty string when __source is absent, so a value is always passed
            // on to invokeCallback.
            String source = jsonObject.optString("__source");
			JSONStringer jsonStringer = new JSONStringer().array().value(getBase64StringForThumbnail(personID)).endArray();
			SNEngine.sharedInstance().invokeCallback(callback, jsonStringer.toString(), source);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		
	}
	
	/**
	 * Reads the encoded photo stream to its end and puts a JPEG data URI header in front of it.
	 * Returns null when openPhoto() finds no photo.
	 */
	private String getBase64StringForThumbnail(long personId) {
        Base64InputStream inputStream = openPhoto(personId);
        if (inputStream == null) {
            return null;
        }
        
        // The stream is read to its end; available() counts only what is already encoded.
        byte[] buf = new byte[0];
        
        try {
            // If reading fails, buf keeps its empty starting value, and the result is the header
            // alone with no image data.
            buf = IOUtils.toByteArray(inputStream);
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
		
		// Base64 output is plain ASCII, so turning the bytes into a String gives the encoded text
		// unchanged.
		return "data:image/jpg;base64," + new String(buf);
	}	
	
	/**
	 * Argument key that holds the label key to translate.
	 */
	private static final String LABEL = "label";
	
	/**
	 * Converts a key built by all() into display text and sends it to the callback as a
	 * one-element array. For example, "phone:2:1" splits into kind phone, index 2 and type 1, and
	 * gives the provider's phone label for type 1 followed by " 2". "organization:0:1" gives
	 * "Company" with no suffix.
	 */
	public void getLocalizedLabel(final String args) {
		
		String str_label;
		String returnLabel;
		
		int callback = -1;
			
		try {
			JSONObject jsonObject = new JSONObject(args);
			str_label = jsonObject.getString(LABEL);
			callback = jsonObject.getInt(CALLBACK);
            String source = jsonObject.optString("__source");

			// Labels that do not split into exactly three parts are sent back unchanged.
			returnLabel = str_label;
			String index = "";
			
			// Label format: [kind]:[index]:[type]
			String components[] = str_label.split(DIVIDER);

			if (components.length == 3) {

                Context context = SNEngine.sharedInstance().getRootActivity();

                returnLabel = components[0];

                // Index 0 marks the only entry of its type, so no number is added. Any other index
                // is added after a space.
                if (components[1].equals("0")) {
                    index = "";
                } else {
                    index = " " + components[1];
                }

                // A type part that is not a number throws NumberFormatException, which the
                // JSONException handler below does not catch.
                int typeInt = Integer.parseInt(components[2]);
				
				// Check the key to see what sort of data we are dealing with...
				if (components[0].equals(KEY_PHONE)) {
					// getTypeLabel returns the localized name for a built-in type. For the custom
					// type it returns the label argument, which here is the kind itself.
					returnLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), typeInt, components[0]);
				} else if
				(components[0].equals(KEY_EMAIL)) {
					returnLabel = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), typeInt, components[0]);
				} else if
				(components[0].equals(KEY_ADDRESS)) {
					returnLabel = (String) ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), typeInt, components[0]);
				} else if
				(components[0].equals(KEY_ORGANIZATION)) {
					// Organization and job title labels are fixed English text, whatever the type.
					// Kinds not matched here, such as url, keep the bare kind, so "url:2:1" gives
					// "url 2".
					returnLabel = "Company";
				} else if
				(components[0].equals(KEY_JOB_TITLE)) {
					returnLabel = "Job Title";
				}
				
			}
			
			// The index suffix is added after whichever label was chosen, including the unchanged
			// label.
			JSONStringer jsonStringer = new JSONStringer().array().value(returnLabel + index).endArray();
			SNEngine.sharedInstance().invokeCallback(callback,  jsonStringer.toString(), source);

		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		} 			
		
	}

	/**
	 * Keys of each contact map that all() builds. The kind constants also serve as the label key
	 * prefixes that getLocalizedLabel() recognizes.
	 */
	private static final String KEY_FIRST_NAME = "first_name";
	private static final String KEY_LAST_NAME = "last_name";	
	private static final String KEY_ORGANIZATION = "organization";
	private static final String KEY_JOB_TITLE = "job_title";
	private static final String KEY_NOTE = "note";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_STREET = "street";
	private static final String KEY_CITY = "city";
	private static final String KEY_STATE = "state";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_ZIP = "zip";
	private static final String KEY_URL = "url";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_ID = "id";
    private static final String KEY_THUMBNAIL = "thumbnail";
	private static final String KEY_EMAILS = "emails";
	private static final String KEY_PHONES = "phones";
	private static final String KEY_ADDRESSES = "addresses";
	private static final String KEY_URLS = "urls";

    /**
     * Builds one map per contact and sends the list to the success callback. A JSONException while
     * reading args or building the reply is only logged, and no callback fires.
     */
    public void all(final String args) {

		int success = -1;

		try {
			JSONObject jsonObject = new JSONObject(args);
			
			success = jsonObject.getInt(SUCCESS);
			// Read only to check that it is present. getInt throws when failure is missing or not
			// a number, which stops the method before any query runs.
			jsonObject.getInt(FAILURE);
            String source = jsonObject.optString("__source");
						
	        ArrayList<HashMap<String, Object>> contactsArray = new ArrayList<HashMap<String, Object>>();
	        
			// Get all contacts
			
	        ContentResolver cr = SNEngine.sharedInstance().getRootActivity().getContentResolver();        
	        // With no projection or filter, this query returns every contact row with all of its
	        // columns.
	        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null); 
	        
	        if (cur.getCount() > 0) {

		        while (cur.moveToNext()) {

	        		HashMap<String, Object> contactDictionary = new HashMap<String, Object>();
	        		// The map is added to the list before it is filled. Later puts still appear
	        		// because the list holds the same object.
	        		contactsArray.add(contactDictionary);

		            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                    contactDictionary.put(KEY_ID, id);

                    final boolean WITH_THUMBNAIL = false;
                    if (WITH_THUMBNAIL) {
                        try {
                            long contactId = Long.parseLong(id);
                            String thumbnailString = getBase64StringForThumbnail(contactId);
                            if (thumbnailString != null) {
                                contactDictionary.put(KEY_THUMBNAIL, thumbnailString);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                    // Matches only the structured-name data rows of this contact.
                    String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
					String[] whereParameters = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id};
					Cursor nameCur = cr.query(
							ContactsContract.Data.CONTENT_URI,                    
							null, 
							where,
							whereParameters,
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
					);
					
					// Each row overwrites first_name and last_name, so when there are several name
					// rows, the last one in GIVEN_NAME order wins.
					while (nameCur.moveToNext()) {
						
		                String first_name = nameCur.getString(nameCur
		                		.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
		                
		                contactDictionary.put(KEY_FIRST_NAME, first_name);

		                String last_name = nameCur.getString(nameCur
		                		.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
		                
		                contactDictionary.put(KEY_LAST_NAME, last_name);
						
					}
	                
	                nameCur.close();

					HashMap<String, Object> phoneDictionary = new HashMap<String, Object>();
	                Cursor pCur = cr.query( 
		                       ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		                       null, 
		                       ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
		                       new String[]{id}, 
		                       null);
	                
	                if (pCur.getCount() > 0) {
		                	
	                	// Maps each phone type to the last index given to it for this contact.
	                	Map<Integer,Integer> count = new HashMap();
	                	
		                while (pCur.moveToNext()) {
		                	
		                	String phone = pCur.getString(
			                          pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

		                	int type = pCur.getInt(
			                          pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		                	// First time a type is seen, scan ahead: a type that occurs once gets index 0, repeated ones start at 1
		                	if (!count.containsKey(type)) {
		                		boolean isSingle = true;
		                		// The look-ahead leaves the cursor past the last row. The saved
		                		// position is restored so the outer loop goes on to the next row
		                		// instead of ending.
		                		int pos = pCur.getPosition();
			                	while(pCur.moveToNext()) {
			                		int cmp = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			                		if (cmp == type) {
			                			isSingle = false;
			                		}
			                	}
			                	pCur.moveToPosition(pos);
			                	if(isSingle) {
			                		// A start of -1 makes the single entry index 0. A start of 0
			                		// numbers repeated types 1, 2 and so on.
			                		count.put(type, -1);
			                	} else {
			                		count.put(type, 0);
			                	}
		                	}
		                	
		                	// Example: types 2, 1, 2 in that order give phone:1:2, phone:0:1 and
		                	// phone:2:2. The first type-2 row finds a later 2 and starts at 1.
		                	// Type 1 has no repeat and gets 0. The second type-2 row goes on to 2.
		                	Integer newVal = count.get(type) + 1;
		                	count.remove(type);
		                	count.put(type, newVal);
		                	
		                	// Create String for type... [phone]:[index]:[type]... "phone:0:2"
		                	
		                	String key = KEY_PHONE + DIVIDER + newVal + DIVIDER + type;
		                	
		                	phoneDictionary.put(key, phone);

		                }
		                // phones is set only when the contact has at least one number, so the key
		                // is absent rather than empty otherwise.
		                contactDictionary.put(KEY_PHONES, phoneDictionary);
	                
	                }
	                
	                pCur.close();
				
	                // Emails
					
					HashMap<String, Object> emailDictionary = new HashMap<String, Object>();
	                
					pCur = cr.query( 
			                       ContactsContract.CommonDataKinds.Email.CONTENT_URI,
			                       null, 
			                       ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = ?", 
			                       new String[]{id}, 
			                       null);
			                
			                if (pCur.getCount() > 0) {
			        	
			                	Map<Integer,Integer> count = new HashMap();
			                	
					            while (pCur.moveToNext()) {
					                	
					            	String email = pCur.getString(
							              pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

					            	int type = pCur.getInt(
							               pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
					            	
		                	    	// Uses the same look-ahead indexing as phones: a type that
		                	    	// occurs once gets 0, and repeated types count from 1.
		                	    	if (!count.containsKey(type)) {
		                				boolean isSingle = true;
		                	    		int pos = pCur.getPosition();
				                    	while(pCur.moveToNext()) {
				                    		int cmp = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				                    		if (cmp == type) {
				                    			isSingle = false;
				                    		}
				                    	}
				                    	pCur.moveToPosition(pos);
				                    	if(isSingle) {
				                    		count.put(type, -1);
				                    	} else {
				                    		count.put(type, 0);
				                    	}
		                	    	}
		                	    	
		                	    	Integer newVal = count.get(type) + 1;
		                	    	count.remove(type);
		                	    	count.put(type, newVal);
		                	    	
		                	    	// Create String for type... [email]:[index]:[type]... "email:0:2"
		                	    	
		                	    	String key = KEY_EMAIL + DIVIDER + newVal + DIVIDER + type;
		                	    	
					            	emailDictionary.put(key, email);
					            	
					            }
					            
					            // Like phones, emails is set only when the contact has email rows.
					            contactDictionary.put(KEY_EMAILS, emailDictionary);
					        
			                }
			                
			                pCur.close();
			
			                
		                    // Note
		            
			                String noteWhere = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
			                String[] noteWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
			                Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
						    
			                String notes = "";
		              
			                // Only the first note row is read. The note key is added only when the
			                // text is non-empty.
			                if (noteCur.moveToFirst()) {
			                    String note = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
			                    notes += note;
			                }
			              
			                noteCur.close();
			              
			                if (!notes.equals("")) {
			            	  	contactDictionary.put(KEY_NOTE, notes);
			              	}
		

			                // Address

			                String addressWhere = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
			                String[] addressWhereParams = new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
			                Cursor addressCur = cr.query(ContactsContract.Data.CONTENT_URI, null, addressWhere, addressWhereParams, null);
					    
			                if (addressCur.getCount() > 0) {
			                	
			                	HashMap<String, Object> addressMap = new HashMap<String, Object>();
			            		
			                	Map<Integer,Integer> count = new HashMap();
			                	
					            // Each address becomes its own map of country, street, city, zip
					            // and state, stored in addresses under an address:index:type key.
					            while (addressCur.moveToNext()) {

					            	HashMap<String, Object> addressDictionary = new HashMap<String, Object>();
					            	
					            	String street = addressCur.getString(
					            			addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
					            	String city = addressCur.getString(
					            			addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
					            	String state = addressCur.getString(
					            			addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
					            	String postalcode = addressCur.getString(
					            			addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
					            	String country = addressCur.getString(
					            			addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));							               

					            	int type = addressCur.getInt(
							               addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
							               
                                    addressDictionary.put(KEY_COUNTRY, country);
                                    addressDictionary.put(KEY_STREET, street);
                                    addressDictionary.put(KEY_CITY, city);
                                    addressDictionary.put(KEY_ZIP, postalcode);
                                    addressDictionary.put(KEY_STATE, state);

                                    if (!count.containsKey(type)) {
			                			boolean isSingle = true;
		                	    		int pos = addressCur.getPosition();
				                    	while(addressCur.moveToNext()) {
				                    		int cmp = addressCur.getInt(addressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
				                    		if (cmp == type) {
				                    			isSingle = false;
				                    		}
				                    	}
				                    	// Returns to the row before the look-ahead so the outer
				                    	// loop continues with the next address.
				                    	addressCur.moveToPosition(pos);
				                    	if(isSingle) {
				                    		count.put(type, -1);
				                    	} else {
				                    		count.put(type, 0);
				                    	}
		                	    	}					
					            	
		                	    	Integer newVal = count.get(type) + 1;
		                	    	count.remove(type);
		                	    	count.put(type, newVal);
		                	    	
					            	String key = KEY_ADDRESS + DIVIDER + newVal + DIVIDER + type;
					            	
					            	addressMap.put(key, addressDictionary);
					            	
					            	
					            }
					        
					            contactDictionary.put(KEY_ADDRESSES, addressMap);

				            
			                }
			                
			                addressCur.close();
			                
			                // Company and Title 
			                
			                String organizationWhere = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
			                String[] organizationWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
			                Cursor organizationCur = cr.query(ContactsContract.Data.CONTENT_URI, null, organizationWhere, organizationWhereParams, null);

			                if (organizationCur.getCount() > 0) { 
				              
				                // Only the first organization row is used. Company and job title
				                // go straight into the contact map rather than a nested one. Their
				                // index is always 0, so getLocalizedLabel() adds no number.
				                if (organizationCur.moveToFirst()) {						            	 
			                		
					                String company = organizationCur.getString(organizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
					                String title = organizationCur.getString(organizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
							   
					                int type = organizationCur.getInt(
								              organizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
					                							  
					                // Keys built manually as [kind]:0:[type]
					                
					                String companyString = "organization:0:";        
					                companyString += type;
					                
					                String titleString = "job_title:0:";
					                titleString += type;
					                
				                	contactDictionary.put(companyString, company);
				                	contactDictionary.put(titleString, title);
					               
				                }
			              } 
			              
			              organizationCur.close();

			              
			              // URL
			                
			              String urlWhere = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
			              // urlMap is created for each contact, but urls is set only when the
			              // contact has website rows.
			              HashMap<String, Object> urlMap = new HashMap<String, Object>();
			              String[] urlWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
			              Cursor urlCur = cr.query(ContactsContract.Data.CONTENT_URI, null, urlWhere, urlWhereParams, null);
					              
			              if (urlCur.getCount() > 0) {
			                	
			                Map<Integer,Integer> count = new HashMap();					            	 
			                
			                while (urlCur.moveToNext()) {

			                	String url = urlCur.getString(urlCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
			                	int type = urlCur.getInt(urlCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));

			                	// Uses the same look-ahead indexing as the other lists, so each
			                	// url:index:type key is unique.
			                	if (!count.containsKey(type)) {
			                		boolean isSingle = true;
		                	    	int pos = urlCur.getPosition();
			                    	while(urlCur.moveToNext()) {
			                    		int cmp = urlCur.getInt(urlCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
			                    		if (cmp == type) {
			                    			isSingle = false;
			                    		}
			                    	}
			                    	urlCur.moveToPosition(pos);
			                    	if(isSingle) {
			                    		count.put(type, -1);
			                    	} else {
			                    		count.put(type, 0);
			                    	}
		                	    }
			                	
			                	Integer newVal = count.get(type) + 1;
		                	    count.remove(type);
		                	    count.put(type, newVal);
		                	    	
			                	String key = KEY_URL + DIVIDER + newVal + DIVIDER + type;

			                	urlMap.put(key, url);

				            }
			                contactDictionary.put(KEY_URLS, urlMap);
			              } 
			                            
			              urlCur.close();
		                
		        }
		        
		    }
	        // Each per-contact cursor is closed inside the loop; this closes the outer contact
	        // cursor once all contacts are done.
	        cur.close();
			        
	        // SNCommon.listToJSON serializes the list, and the result goes into the callback array
	        // as a single string value, so the receiver gets JSON text that it must parse again.
	        JSONStringer jsonStringer = new JSONStringer().array().value(SNCommon.listToJSON(contactsArray).toString()).endArray();
			SNEngine.sharedInstance().invokeCallback(success,  jsonStringer.toString(), source);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
    }

    /**
     * No activity results are handled; the method is empty.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent){}
}
