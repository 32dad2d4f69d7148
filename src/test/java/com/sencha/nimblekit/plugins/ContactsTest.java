/*
 * Tests the Contacts commands the page sends through the bridge. Data rows are inserted straight
 * into the device's contacts, then a command naming callback numbers is sent and the callback's
 * argument array is parsed. The cases show how data rows become one JSON object per contact with
 * typed keys, how a photo comes back as a data URI, and how those keys turn into readable labels.
 */
package com.sencha.nimblekit.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.util.Base64;

import com.zenletix.m2mtakip.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ContactsTest extends AppTest {
	/**
	 * Photo bytes stored for contact 1 and compared byte for byte after the base64 round trip.
	 */
	private static final byte[] PHOTO = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

	/** Adds a data row to the device's contacts: column, value, column, value... */
	private void row(long contactId, String mimetype, Object... columns) {
		ContentValues values = new ContentValues();
		values.put(Data.CONTACT_ID, contactId);
		values.put(Data.MIMETYPE, mimetype);
		// Arguments are read as name-value pairs, two at a time, so an odd count fails on the
		// missing last value.
		for (int i = 0; i < columns.length; i += 2) {
			// Byte arrays stay binary; every other value, including the numeric TYPE constants, is
			// stored as its string form.
			if (columns[i + 1] instanceof byte[]) {
				values.put((String) columns[i], (byte[]) columns[i + 1]);
			} else {
				values.put((String) columns[i], columns[i + 1].toString());
			}
		}
		application.getContentResolver().insert(Data.CONTENT_URI, values);
	}

	private String call(String method, String keys, int callback) throws Exception {
		// Earlier page loads are cleared first, so the answer read back belongs to this call.
		page.loads.clear();
		send("{\"command\":\"Contacts#" + method + "\"," + keys + "}");
		return callback(callback);
	}

	@Test
	public void allListsEachContactWithKeyedData() throws Exception {
		row(1, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Ayşe", StructuredName.FAMILY_NAME, "Yılmaz");
		// Two mobile numbers and one home number. The expected keys show that the trailing number
		// is the row's TYPE (TYPE_MOBILE is 2, TYPE_HOME is 1) and the middle one counts repeats
		// of that type: 1 and 2 for the two mobiles, 0 for the lone home number.
		row(1, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-1", Phone.TYPE, Phone.TYPE_MOBILE);
		row(1, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-2", Phone.TYPE, Phone.TYPE_MOBILE);
		row(1, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-3", Phone.TYPE, Phone.TYPE_HOME);
		row(1, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ayse@example.com", Email.TYPE, Email.TYPE_HOME);
		row(1, Note.CONTENT_ITEM_TYPE, Note.NOTE, "depo sorumlusu");
		row(1, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "Atatürk Cd. 1", StructuredPostal.CITY, "İzmir",
				StructuredPostal.REGION, "Ege", StructuredPostal.POSTCODE, "35000", StructuredPostal.COUNTRY, "TR",
				StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
		row(1, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Zenletix", Organization.TITLE, "Teknisyen", Organization.TYPE, Organization.TYPE_WORK);
		row(1, Website.CONTENT_ITEM_TYPE, Website.URL, "http://example.com", Website.TYPE, Website.TYPE_WORK);
		row(2, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Can", StructuredName.FAMILY_NAME, "Demir");

		// The single callback argument is itself a JSON string, so the list is parsed twice.
		JSONArray contacts = new JSONArray(new JSONArray(call("all", "\"success\":1,\"failure\":2", 1)).getString(0));
		assertEquals(2, contacts.length());
		JSONObject ayse = contacts.getJSONObject(0);
		assertEquals("1", ayse.getString("id"));
		assertEquals("Ayşe", ayse.getString("first_name"));
		assertEquals("Yılmaz", ayse.getString("last_name"));
		JSONObject phones = ayse.getJSONObject("phones");
		assertEquals("555-1", phones.getString("phone:1:2"));
		assertEquals("555-2", phones.getString("phone:2:2"));
		assertEquals("555-3", phones.getString("phone:0:1"));
		assertEquals("ayse@example.com", ayse.getJSONObject("emails").getString("email:0:1"));
		assertEquals("depo sorumlusu", ayse.getString("note"));
		assertEquals("İzmir", ayse.getJSONObject("addresses").getJSONObject("address:0:2").getString("city"));
		// Organization and job title sit directly on the contact rather than in a sub-object, both
		// keyed with Organization.TYPE_WORK, which is 1.
		assertEquals("Zenletix", ayse.getString("organization:0:1"));
		assertEquals("Teknisyen", ayse.getString("job_title:0:1"));
		assertEquals("http://example.com", ayse.getJSONObject("urls").getString("url:0:5"));
		JSONObject can = contacts.getJSONObject(1);
		assertEquals("Can", can.getString("first_name"));
		// A contact with only a name gets no empty collections; those keys are left out.
		assertTrue(!can.has("phones") && !can.has("emails") && !can.has("note") && !can.has("addresses") && !can.has("urls"));
	}

	@Test
	public void allWithoutContactsOrWithoutFailure() throws Exception {
		// With no contacts, the success argument is the string of an empty array.
		assertEquals("[\"[]\"]", call("all", "\"success\":1,\"failure\":2", 1));
		page.loads.clear();
		// Without a failure callback the command answers nothing at all, not even on success.
		send("{\"command\":\"Contacts#all\",\"sync\":true,\"success\":1}");
		assertTrue(page.loads.isEmpty());
	}

	@Test
	public void getThumbnailGivesTheStoredPhotoAsADataUri() throws Exception {
		row(1, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, PHOTO);
		row(2, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Can");
		String uri = new JSONArray(call("getThumbnail", "\"id\":1,\"callback\":1", 1)).getString(0);
		assertTrue(uri, uri.startsWith("data:image/jpg;base64,"));
		assertArrayEquals(PHOTO, Base64.decode(uri.substring("data:image/jpg;base64,".length()), Base64.DEFAULT));
		// A contact with no photo row gets a null argument.
		assertEquals("[null]", call("getThumbnail", "\"id\":2,\"callback\":2", 2));
	}

	@Test
	public void getLocalizedLabel() throws Exception {
		// For phones, emails and addresses the type picks the word (phone:2:2 gives Mobile 2,
		// address:0:2 gives Work); for organization and job_title the kind does (Company, Job
		// Title 1). A non-zero middle number is appended, an unknown kind keeps its own word
		// (fax:3:4 gives fax 3), and a label without colons comes back unchanged.
		assertEquals("[\"Mobile 2\"]", call("getLocalizedLabel", "\"label\":\"phone:2:2\",\"callback\":1", 1));
		assertEquals("[\"Home\"]", call("getLocalizedLabel", "\"label\":\"email:0:1\",\"callback\":1", 1));
		assertEquals("[\"Work\"]", call("getLocalizedLabel", "\"label\":\"address:0:2\",\"callback\":1", 1));
		assertEquals("[\"Company\"]", call("getLocalizedLabel", "\"label\":\"organization:0:1\",\"callback\":1", 1));
		assertEquals("[\"Job Title 1\"]", call("getLocalizedLabel", "\"label\":\"job_title:1:1\",\"callback\":1", 1));
		assertEquals("[\"fax 3\"]", call("getLocalizedLabel", "\"label\":\"fax:3:4\",\"callback\":1", 1));
		assertEquals("[\"nickname\"]", call("getLocalizedLabel", "\"label\":\"nickname\",\"callback\":1", 1));
	}
}
