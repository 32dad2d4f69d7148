/*
 * Camera turns a JSON request from the script side into an activity launch and later turns that
 * activity's result into a callback. capture stores the request's options in the fields of one
 * shared instance and starts either a content chooser (sources 0 and 2) or the camera (source 1).
 * onActivityResult then reads those fields, so capture must run first, and a second capture before
 * the result arrives replaces the options. The image is optionally scaled and compressed as JPEG
 * or PNG. It is returned either as Base64 text or as the URI of a new media store entry, inside a
 * one-element JSON array sent to the success or failure callback id.
 */
package com.sencha.nimblekit.plugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Base64;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Camera extends SNW3CAction {

	private static final String TAG = Camera.class.getSimpleName();
	
    /**
     * Created on the first sharedInstance call and reused after that, so every request shares the
     * option fields below.
     */
    private static Camera _instance = null;

	private static final String QUALITY = "quality";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String DESTINATION = "destination";
	private static final String ENCODING = "encoding";
	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	private static final String SOURCE = "source";
	
	/**
	 * Every field from here to _source is overwritten by each capture call.
	 */
	private float _quality = 100.0f;
	private int _width = -1;
	private int _height = -1;
	private int _destination = 0;
	private int _encoding = 0;
	/**
	 * Callback ids handed to SNEngine.invokeCallback; optInt yields 0 when the key is missing.
	 */
	private int _success = -1;
	private int _failure = -1;
	private String _source = null;
	
    private Camera() {}

    public static Camera sharedInstance() {
        if (_instance == null) {
            _instance = new Camera();
        }
        return _instance;
    }

	public void capture(String args) {
		try {
			JSONObject jsonObject = new JSONObject(args);
			int source = jsonObject.optInt(SOURCE);
			
			// optInt gives 0 for a missing or non-numeric value and truncates fractions, so an
			// absent quality is clamped to 1 and 250 is clamped to 100.
			_quality = jsonObject.optInt(QUALITY);
			if (_quality > 100.0f) {
				_quality = 100.0f;
			}
			if (_quality < 1.0f) {
				_quality = 1.0f;
			}

			// A missing width or height becomes 0, which fails the positive-size test in
			// onActivityResult, so the image keeps its size.
			_width = jsonObject.optInt(WIDTH);
			_height = jsonObject.optInt(HEIGHT);
			_destination = jsonObject.optInt(DESTINATION);
			_encoding = jsonObject.optInt(ENCODING);
			
			_success = jsonObject.optInt(SUCCESS);
			_failure = jsonObject.optInt(FAILURE);
			
			// Passed unchanged as the last argument of invokeCallback when the result is reported.
			_source = jsonObject.optString("__source");
			
			// Any other source value launches nothing, and no callback is ever sent, because
			// callbacks go out only from onActivityResult.
			switch (source) {
			
				case 0: // photo library
				case 2: // saved photo album
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					// The returned intent carries the picked item's URI in getData, which the else
					// branch of onActivityResult reads.
					SNEngine.sharedInstance().startActivityForResult(Camera.this, Intent.createChooser(intent, "Choose image"));
				}
					break;
					
				
				case 1: // camera
				{
					// Without an output extra, the camera app returns a small bitmap in the "data"
					// extra, which is the bitmap read below.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					SNEngine.sharedInstance().startActivityForResult(Camera.this, intent);
				}
					break;
					
				default: 
					break;
			}
			
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		// Only RESULT_OK is handled; a cancelled or failed activity sends no callback at all.
		if (resultCode == Activity.RESULT_OK) {
			// This text is reported only if no branch below replaces it, for example a camera
			// result whose destination is neither 0 nor 1; the callback then stays the success id.
			String result = "User has canceled operation";
			int callback = _success;
			
			// An intent with an action comes back from the camera; otherwise it is a picked content URI.
			if (imageReturnedIntent.getAction() != null) {
		        Bundle newBundle = imageReturnedIntent.getExtras();
		        Bitmap sourceBitmap = (Bitmap) newBundle.get("data");
		        Bitmap newBitmap = sourceBitmap;
		        
		        // Both sizes must be positive, and the aspect ratio is not kept: a 160x120 bitmap
		        // with width 100 and height 100 becomes 100x100.
		        if (_width > 0 && _height > 0) {
		        	newBitmap = Bitmap.createScaledBitmap(sourceBitmap, _width, _height, true);
		        }

		        if (_destination == 1) { // file URI
					if (newBitmap != null) {
						try {

							ContentValues values = new ContentValues();
							// Encoding 0 means JPEG and any other value means PNG; compress uses
							// the same mapping, so the stored MIME type matches the bytes.
							values.put(Media.MIME_TYPE, _encoding == 0 ? "image/jpeg" : "image/png");
							Uri uri = null;
							// The external media store is tried first; the internal one is tried
							// only when the external insert throws UnsupportedOperationException.
							try {
								uri = SNEngine.sharedInstance().getRootActivity().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
							} catch (UnsupportedOperationException e) {
								Log.e(TAG, "Can't write to external media storage.");
								try {
									uri = SNEngine.sharedInstance().getRootActivity().getContentResolver().insert(Media.INTERNAL_CONTENT_URI, values);
								} catch (UnsupportedOperationException ex) {
									result = "Can't write to internal media storage.";
									Log.e(TAG, result);
								}
							}
							
							OutputStream os = SNEngine.sharedInstance().getRootActivity().getContentResolver().openOutputStream(uri);
							// The float quality is cast to int; Android ignores the quality
							// argument for PNG, which is lossless.
							newBitmap.compress(_encoding == 0 ? CompressFormat.JPEG : CompressFormat.PNG, (int) _quality, os);
							os.close();
							
				        	result = uri.toString();
						}
						catch (Exception e) {
							Log.e(TAG, e.toString());
							callback = _failure;
						}
					}

				} else if (_destination == 0) { // data URL
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            newBitmap.compress(_encoding == 0 ? CompressFormat.JPEG : CompressFormat.PNG, (int) _quality, baos);     
		            byte[] b = baos.toByteArray();
		            // Only the Base64 body is returned, with no "data:" prefix; Base64.DEFAULT
		            // wraps lines at 76 characters.
		            result = Base64.encodeToString(b, Base64.DEFAULT);
				}
			}
			
			else {
	            Uri selectedImage = imageReturnedIntent.getData();
	            
	            ContentResolver cr = SNEngine.sharedInstance().getRootActivity().getContentResolver();

	            // A picked image sent as Base64 is not scaled, unlike the camera branch and the
	            // file branch below.
	            if (_destination == 0) { // data URL
					try {
						InputStream input = cr.openInputStream(selectedImage);
						Bitmap bitmap = BitmapFactory.decodeStream(input);
						input.close();
			            ByteArrayOutputStream baos = new ByteArrayOutputStream();
			            bitmap.compress(_encoding == 0 ? CompressFormat.JPEG : CompressFormat.PNG, (int) _quality, baos);     
			            byte[] b = baos.toByteArray();
			            result = Base64.encodeToString(b, Base64.DEFAULT);
			            // The bitmap is recycled to free its pixel memory at once, and the gc call
			            // asks for a collection.
			            bitmap.recycle();
			            System.gc();
					} catch (Exception e) { // not found, or not an image (null bitmap)
						result = "Error retrieving image.";
						Log.e(TAG, e.toString());
						callback = _failure;
					}
					
				} else {
					try {

						InputStream input = cr.openInputStream(selectedImage);
						Bitmap bitmap = BitmapFactory.decodeStream(input);
						input.close();

						ContentValues values = new ContentValues();
						values.put(Media.MIME_TYPE, _encoding == 0 ? "image/jpeg" : "image/png");
						Uri uri = null;
						try {
							uri = SNEngine.sharedInstance().getRootActivity().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
						} catch (UnsupportedOperationException e) {
							Log.e(TAG, "Can't write to external media storage.");
							try {
								uri = SNEngine.sharedInstance().getRootActivity().getContentResolver().insert(Media.INTERNAL_CONTENT_URI, values);
							} catch (UnsupportedOperationException ex) {
								result = "Can't write to internal media storage.";
								Log.e(TAG, result);
							}
						}
						
						Bitmap newBitmap = bitmap;
			
						// Scaling runs after decoding and uses the same rule as the camera branch.
						if (_width > 0 && _height > 0) {
							newBitmap = Bitmap.createScaledBitmap(bitmap, _width, _height, true);
						}
						
						OutputStream os = SNEngine.sharedInstance().getRootActivity().getContentResolver().openOutputStream(uri);
						newBitmap.compress(_encoding == 0 ? CompressFormat.JPEG : CompressFormat.PNG, (int) _quality, os);
						os.close();
						
			        	result = uri.toString();
			        	
					}
					catch (Exception e) {
						Log.e(TAG, e.toString());
						callback = _failure;
					}
					
				}
			}
			
			try {
				// The result is wrapped as a one-element array, e.g. ["Error retrieving image."],
				// and goes to whichever callback id is chosen above.
				JSONStringer jsonStringer = new JSONStringer().array().value(result).endArray();
	            SNEngine.sharedInstance().invokeCallback(callback, jsonStringer.toString(), _source);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());	
			}
		}
	}
	
}
