/*
 * Exposes Web SQL style database operations to script callers, taking JSON strings as input and
 * using SQLCipher databases in an app-private directory. A metadata database maps each origin and
 * name pair to a numeric uid, version, display name and estimated size, and that uid names the
 * data file "<uid>.db". openDatabase must succeed for an id in this process before the other calls
 * accept that id. createTransaction then opens a connection and keeps it under a counter-based id;
 * beginTransaction and executeStatement use it until commitTransaction or rollbackTransaction
 * closes and drops it. Results go into the inherited result field, or to script callbacks in
 * createTransaction.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SQLite extends SNW3CAction
{	
	private static final String TAG = SQLite.class.getSimpleName();

	// ----------------------------------------------------------------------
	// JSON KEYS
	// ----------------------------------------------------------------------
	
	private static final String SUCCESS             = "success";
	private static final String FAILURE             = "failure";
	private static final String NAME                = "name";
	private static final String VERSION             = "version";
	private static final String DISPLAY_NAME        = "displayName";
	private static final String ESTIMATED_SIZE      = "estimatedSize";
	private static final String CREATION_CALLBACK   = "creationCallback";
	private static final String READ_ONLY           = "readOnly";
	private static final String TRANSACTION_ID      = "transactionId";
	private static final String DATABASE_ID         = "databaseId";
	private static final String SQL_STATEMENT       = "sqlStatement";
	private static final String ARGUMENTS           = "arguments";
	private static final String PASSPHRASE          = "passphrase";

	
	// ----------------------------------------------------------------------
	// SINGLETON (INSTANCE)
	// ----------------------------------------------------------------------
	
	public static SQLite sharedInstance()
	{
		// Created lazily on first call; the constructor opens the metadata database, so the first
		// call does disk work.
		if(_instance == null)
		{
			_instance = new SQLite();
		}
		return _instance;
	}
	
	private static SQLite _instance = null;

	/**
	 * hide constructor, singleton class
	 */	
	private SQLite()
	{
		// mkdirs returns false when the directory already exists, so isDirectory covers that case;
		// if neither holds, _databasesDb stays null and each operation method below does nothing.
		File dbPath = this.databasesDirectory();
		if (dbPath.mkdirs() || dbPath.isDirectory())
		{
			File dbFile = new File(dbPath, ".databases.db");
			try
			{
				// Kept open for the whole instance lifetime; a SQLiteException leaves it null with
				// the same effect as a missing directory.
				_databasesDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null, null);
	
				// uid is an INTEGER PRIMARY KEY, so it equals the rowid that openDatabase reads
				// back with last_insert_rowid after an insert.
				String create = "CREATE TABLE IF NOT EXISTS Databases (uid INTEGER PRIMARY KEY, origin TEXT, name TEXT, version TEXT, "
						+ "displayName TEXT, estimatedSize INTEGER)";
				_databasesDb.execSQL(create);
			}
			catch (SQLiteException e){}
		}
		
		// Initialize instance variables
		_databasesMap = new HashMap<String, String>();
		_transactionsMap = new HashMap<String, SQLiteDatabase>();
		// Pre-incremented in createTransaction, so the first id is 1 and 0 can mean that no
		// transaction was created.
		_lastTransactionUid = 0;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// Closes every connection still held for an open transaction before closing the metadata
		// database.
		for (SQLiteDatabase database : _transactionsMap.values())
			database.close();
		
		_databasesDb.close();
		
		super.finalize();
	}
	
	// -- static database intialization ---------------------------------------
	
    static {
    	// Runs when the class loads, before any database is opened, so the native libraries are in
    	// place; it needs SNEngine to already have a root activity.
    	Context context = SNEngine.sharedInstance().getRootActivity();
    	SQLiteDatabase.loadLibs(context);
    }

	// ----------------------------------------------------------------------
	// METHODS
	// ----------------------------------------------------------------------
    
    public void openDatabase(String param) 
	{
    	try
		{
			// name, version, displayName and estimatedSize are required, and a missing one throws
			// JSONException, which is only logged, leaving no result; passphrase and __source
			// default to "" and creationCallback to 0.
			JSONObject json = new JSONObject(param);
			
			// Get parameters
			String passphrase = json.optString(PASSPHRASE);
			String name = json.getString(NAME);
			String version = json.getString(VERSION);
			String displayName = json.getString(DISPLAY_NAME);
			long estimatedSize = json.getLong(ESTIMATED_SIZE);
			int creationCallback = json.optInt(CREATION_CALLBACK);
			String source = json.optString("__source");

			if (_databasesDb != null)
			{
				// Open database meta-data
				try
				{
					long databaseUid = 0; 
					String databaseVersion = null;
					boolean isNewDatabase = false;
					boolean isVersionError = false;
	
					// generate instance origin
					Uri uri = Uri.parse(source); 
					String origin = String.format((java.util.Locale) null, "%s_%s_%d", 
							uri.getScheme(), (uri.getHost() != null) ? uri.getHost() : "" , 
							(uri.getPort() != -1) ? uri.getPort() : 0); 
					
					String select = "SELECT uid, version FROM Databases WHERE origin=? AND name=?";
					Cursor cursor = _databasesDb.rawQuery(select, new String[]{origin, name});
	
					if (cursor.moveToFirst())
					{
						// Database already exists -> Check version, ignore empty version
						long existingUid = cursor.getLong(0);
						if (cursor.isNull(1)) databaseVersion = null;
						else databaseVersion = cursor.getString(1);
						
						// Accepts an empty requested version or one equal to the stored one; a
						// stored NULL matches only an empty request. For example, stored "1.0" and
						// requested "2.0" sets isVersionError, leaving databaseUid at 0.
						if (version == null || version.length() == 0 || (databaseVersion !=null) && (version.compareTo(databaseVersion) == 0))
						{
							// Update display name and estimated size
							try
							{
								String update = "UPDATE Databases SET displayName=?, estimatedSize=? WHERE uid=?";
								// Overwrites displayName and estimatedSize on a match; a failure
								// here leaves databaseUid at 0 and sets no result.
								_databasesDb.execSQL(update, new Object[]{displayName, estimatedSize, existingUid});
								databaseUid = existingUid;
							}
							catch (SQLiteException e){}
						}
						else isVersionError = true;
					}
					else
					{
						// Database does not yet exist -> Create database entry
						isNewDatabase = true;
	
						try
						{
							// With a creation callback the new entry is stored with an empty
							// version, and that empty version is what the result reports.
							if (creationCallback > 0) version = "";
							String insert = "INSERT INTO Databases (origin, name, version, displayName, estimatedSize) VALUES (?, ?, ?, ?, ?)";
							_databasesDb.execSQL(insert, new Object[]{origin, name, version, displayName, estimatedSize});
	
							// Returns 0 if the query fails, which skips opening the file below.
							databaseUid = lastInsertRowid(_databasesDb);
							databaseVersion = version;
						}
						catch (SQLiteException e){}
					}
					cursor.close();
					
					// Positive only after a successful update or insert; if there is neither a uid
					// nor a version error, result is left unset.
					if (databaseUid > 0)
					{
						// Open Database
						try
						{
							String databaseId = Long.toString(databaseUid);
							File dbFile = new File(this.databasesDirectory(), String.format("%s.db", databaseId));
							
							// Opening creates the file and checks the passphrase; the connection
							// closes at once because each transaction opens its own, and the
							// remembered passphrase is what later calls reuse.
							SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbFile, passphrase, null);
							_databasesMap.put(databaseId, passphrase);
							
							database.close();
							
							// Build result
							JSONStringer stringer = new JSONStringer().object();
							// Produces, for example, {"id":"3","version":"1.0"}.
							stringer.key("id").value(databaseId).key(VERSION).value(databaseVersion);
							stringer.endObject();

							this.result = stringer.toString();

							if (isNewDatabase && creationCallback > 0)
							{
								// Fires only for newly inserted entries, after result is set, with
								// no arguments.
								SNEngine.sharedInstance().invokeCallback(creationCallback, null, source);
							}
						}
						catch (SQLiteException e)
						{
							// Build error result
							JSONStringer stringer = new JSONStringer().object();
							stringer.key("error").value(e.getMessage());
							stringer.endObject();

							this.result = stringer.toString();
						}
					}
					else if (isVersionError)
					{
						// Build error result
						JSONStringer stringer = new JSONStringer().object();
						stringer.key("error").value("Unable to open database: version mismatch");
						stringer.endObject();

						this.result = stringer.toString();
					}
				}
				catch (SQLiteException e){}
			}
		}
		catch(JSONException e)
		{
			// Malformed JSON or missing required keys are logged only.
			Log.e(TAG, e.toString());
		}
	}
	
	public void getVersion(String param) 
	{
		try
		{
			JSONObject json = new JSONObject(param);
			
			// Get parameters
			String databaseId = json.getString(DATABASE_ID);
			
			// Validate Database Id
			if (_databasesDb != null && _databasesMap.containsKey(databaseId))
			{
				// Wraps the stored version in quotes, e.g. 1.0 becomes "1.0"; a missing version
				// becomes "null" in quotes.
				this.result = "\"" + databaseVersion(databaseId) + "\"";
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, e.toString());
		}
	}
	
	public void setVersion(String param) 
	{
		try
		{
			JSONObject json = new JSONObject(param);
			
			// Get parameters
			String databaseId = json.getString(DATABASE_ID);
			String version = json.getString(VERSION);
			
			// Validate Database Id
			if (_databasesDb != null && _databasesMap.containsKey(databaseId))
			{
				try
				{
					// Ids in _databasesMap come from Long.toString of a uid, so this parse matches
					// them; only the metadata row changes, and result becomes "true".
					long databaseUid = Long.parseLong(databaseId);
					
					String update = "UPDATE Databases SET version=? WHERE uid=?";
					_databasesDb.execSQL(update, new Object[]{version, databaseUid});

					this.result = "true";
				}
				catch (SQLiteException e){}
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, e.toString());
		}
	}
	
	public void createTransaction(String param) 
	{
		try
		{
			JSONObject json = new JSONObject(param);
			
			// Get parameters
			String databaseId = json.getString(DATABASE_ID);
			// readOnly defaults to false; success and failure are required callback ids.
			boolean readOnly = json.optBoolean(READ_ONLY);
			int successCallback = json.getInt(SUCCESS);
			int failureCallback = json.getInt(FAILURE);
			String source = json.optString("__source");

			// Validate Database Id
			if (_databasesDb != null && _databasesMap.containsKey(databaseId))
			{
				long transactionUid = 0;
				
				String error = null;
				SQLiteDatabase database = null;
				try
				{
					// Open database
					File dbFile = new File(this.databasesDirectory(), String.format("%s.db", databaseId));
					String passphrase = _databasesMap.get(databaseId);

					// Each transaction gets its own connection using the passphrase stored by
					// openDatabase, opened read-only or read-write as requested.
					database = SQLiteDatabase.openDatabase(dbFile.getPath(), passphrase, null, (readOnly) ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);

					// Generate unique transactionId
					transactionUid = ++_lastTransactionUid;
				}
				catch (SQLiteException e)
				{
					error = "Could not create transaction: " + e.getMessage();
				}
				
				// Build result		
				if (transactionUid > 0)
				{
					String transactionId = Long.toString(transactionUid);
					
					// Save transaction reference
					_transactionsMap.put(transactionId, database);

					// Build success result
					JSONStringer stringer = new JSONStringer().array().value(transactionId).endArray();
					// The success callback receives a JSON array holding the id, e.g. ["1"].
					SNEngine.sharedInstance().invokeCallback(successCallback, stringer.toString(), source);
				}
				else
				{
	    			if (database != null) database.close();

					// Build error result
					JSONStringer stringer = new JSONStringer().array().value(error).endArray();
					// The failure callback receives a JSON array holding the error message.
					SNEngine.sharedInstance().invokeCallback(failureCallback, stringer.toString(), source);
				}
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, e.toString());
		}
	}
	
	public void beginTransaction(String param) 
	{
		try
		{
			JSONObject json = new JSONObject(param);
			
			// Get parameters
			String transactionId = json.getString(TRANSACTION_ID);

			// Validate Database and Transaction Id
			SQLiteDatabase database = _transactionsMap.get(transactionId);
			// Unknown transaction ids leave result unchanged; read-only connections skip
			// beginTransaction, so commit and rollback later skip ending them too.
			if (_databasesDb != null && database != null)
			{
				String error = null;
				
				// Begin transaction (if not read-only)
				if (!database.isReadOnly())
				{
					try
					{
						database.beginTransaction();
					}
					catch (SQLiteException e)
					{
						error = "Could not begin transaction: " + e.getMessage();
					}
				}
				
				// Build result
				if (error == null)
				{
					this.result = null;
				}
				else
				{
					// The error text is wrapped in quotes as-is.
					this.result = "\"" + error + "\"";
				}
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, e.toString());
		}
	}
	
	public void commitTransaction(String param) 
	{
		try
		{
			JSONObject json = new JSONObject(param);
			
			// Get parameters
			String transactionId = json.getString(TRANSACTION_ID);

			// Validate Database and Transaction Id
			SQLiteDatabase database = _transactionsMap.get(transactionId);
			if (_databasesDb != null && database != null)
			{
				String error = null;

				// Commit transaction (if not read-only and begun)
				if (!database.isReadOnly() && database.inTransaction())
				{
					try
					{
						database.setTransactionSuccessful();
					}
					catch (SQLiteException e)
					{
						error = "Could not commit transaction: " + e.getMessage();
					}
					finally
					{
						database.endTransaction();
					}
				}
				
				// Build result
				if (error == null)
				{
					// Release transaction reference
					_transactionsMap.remove(transactionId);

	    			database.close();
					
					this.result = null;
				}
				else
				{
					this.result = "\"" + error + "\"";
				}
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, e.toString());
		}
	}
	
	public void rollbackTransaction(String param) 
	{
		try
		{
			JSONObject json = new JSONObject(param);
			
			// Get parameters
			String transactionId = json.getString(TRANSACTION_ID);

			// Validate Database and Transaction Id
			SQLiteDatabase database = _transactionsMap.get(transactionId);
			if (_databasesDb != null && database != null)
			{
				// End transaction (if not read-only and begun)
				if (!database.isReadOnly() && database.inTransaction()) database.endTransaction();
				
				// Release transaction reference
				_transactionsMap.remove(transactionId);

    			database.close();

				this.result = null;
			}				
		}
		catch(JSONException e)
		{
			Log.e(TAG, e.toString());
		}
	}
	
	public void executeStatement(String param) 
	{
		try
		{
			JSONObject json = new JSONObject(param);
			
			// Get parameters
			String transactionId = json.getString(TRANSACTION_ID);
			String databaseId = json.getString(DATABASE_ID);
			// All four keys are required; databaseId is used only for the version check, while the
			// statement runs on the transaction's connection.
			String version = json.getString(VERSION);
			String sqlStatement = json.getString(SQL_STATEMENT);
			
			JSONArray jsonArray;
			ArrayList<String> arguments = null;
			try
			{
				// arguments is a string field holding a JSON array, and each element binds as its
				// toString text, so [1,"a"] binds "1" and "a"; a missing or unparsable field
				// leaves arguments null and binds nothing.
				jsonArray = new JSONArray(json.getString(ARGUMENTS));
				arguments = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++)
				{
					arguments.add(jsonArray.get(i).toString());
				}
			}
			catch (JSONException e){}
			
			// Validate Database and Transaction Id
			SQLiteDatabase database = _transactionsMap.get(transactionId);
			if (_databasesDb != null && database != null)
			{
				JSONArray names = null;
				JSONArray rows = null;
				
				String error = null;
				
				// Check version, ignore empty version
				String databaseVersion = databaseVersion(databaseId);
				// Same version rule as openDatabase, checked against the metadata row for
				// databaseId.
				if (version == null || version.length() == 0 || (databaseVersion !=null) && (version.compareTo(databaseVersion) == 0))
				{
					// Execute statement
					String sqlString = sqlStatement.trim().toUpperCase();
					// Statements whose trimmed, upper-cased text starts with BEGIN, COMMIT, END or
					// ROLLBACK are refused, leaving transaction boundaries to the begin, commit
					// and rollback methods; for example " commit" is refused.
					if ((sqlString.indexOf("BEGIN") != 0) && (sqlString.indexOf("COMMIT") != 0) && 
							(sqlString.indexOf("END") != 0) && (sqlString.indexOf("ROLLBACK") != 0))
					{
						Cursor cursor = null;
						try
						{
							// rawQuery is used for every kind of statement, and the column names
							// come from the cursor it returns.
							cursor = database.rawQuery(sqlStatement, (arguments != null) ? arguments.toArray(new String[arguments.size()]) : null);

							// Process resultSet
							int columnCount = cursor.getColumnCount();

							// Process column names
							names = new JSONArray();
							for (int i = 0; i < columnCount; i++)
								names.put(cursor.getColumnName(i));

							// Process row values
							rows = new JSONArray();
							while (cursor.moveToNext())
							{
								JSONArray row = new JSONArray();
								for (int i = 0; i < columnCount; i++)
								{
									String value = null;
									// SQL NULL cells stay JSON null.
									if (!cursor.isNull(i))
									{
										try
										{
											// Text value
											value = cursor.getString(i);
										}
										catch (SQLiteException e)
										{
											// getString is tried first; if it throws, the cell is
											// read as a blob and written as two lowercase hex
											// digits per byte, e.g. bytes 0x0A,0xFF give "0aff";
											// if that also fails the cell stays null.
											try
											{
												// Blob value (return as a hexadecimal string)
												byte[] bytes = cursor.getBlob(i);
												int length = bytes.length;
												StringBuilder hexString = new StringBuilder();
												for (int j = 0; j < length; j++)
												    hexString.append(String.format("%02x", bytes[j]));
												value = hexString.toString();
											}
											catch (SQLiteException f){}
										}
									}
									row.put(value);	
								}
								rows.put(row);
							}

							cursor.close();
						}
						catch (Exception e)
						{
							// Any exception, including from rawQuery itself, becomes the error
							// message after the cursor is closed.
							if (cursor != null) cursor.close();
							error = "Could not execute statement: " + e.getMessage();
						}
					}
					else error = "Could not execute statement: not authorized";
				}
				else error = "Could not execute statement: version mismatch";
				
				// Build result
				if (error == null)
				{
					// Build success result
					JSONStringer stringer = new JSONStringer().object();
					// Read from last_insert_rowid() and changes() on this connection after the
					// statement, so a SELECT reports values left by the last earlier write, e.g.
					// {"insertId":5,"rowsAffected":1,"names":[...],"rows":[[...]]}.
					stringer.key("insertId").value(lastInsertRowid(database));
					stringer.key("rowsAffected").value(changesCount(database));
					stringer.key("names").value(names);
					stringer.key("rows").value(rows);
					stringer.endObject();

					this.result = stringer.toString();
				}
				else
				{
					// Build error result
					JSONStringer stringer = new JSONStringer().object();
					stringer.key("error").value(error);
					stringer.endObject();

					this.result = stringer.toString();
				}
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, e.toString());
		}
	}

	// ----------------------------------------------------------------------
	// AUXILIARY PRIVATE METHODS
	// ----------------------------------------------------------------------
    
	private File databasesDirectory()
    {
    	Context context = SNEngine.sharedInstance().getRootActivity(); 
    	// Context.getDir creates this private directory when it is absent, and both the metadata
    	// file and every data file live in it.
    	return context.getDir("sqlite_databases", Context.MODE_PRIVATE);
    }
    
    private long lastInsertRowid(SQLiteDatabase database)
    {
    	// Stays 0 if the query fails; SQLite itself reports 0 before any insert on the connection.
    	long result = 0;
    	try
    	{
    		SQLiteStatement statement = database.compileStatement("SELECT last_insert_rowid()");
    		result = statement.simpleQueryForLong();
    		statement.close();
    	}
    	catch (SQLiteException e){}
    	return result;
    }
    
    private int changesCount(SQLiteDatabase database)
    {
    	int result = 0;
    	try
    	{
    		SQLiteStatement statement = database.compileStatement("SELECT changes()");
    		// changes() counts rows altered by the most recent INSERT, UPDATE or DELETE on this
    		// connection, narrowed here to int.
    		result = (int)statement.simpleQueryForLong();
    		statement.close();
    	}
    	catch (SQLiteException e){}
    	return result;
    }

    private String databaseVersion(String databaseId)
    {
    	// Stays null when the metadata database is absent, no row matches, the column is NULL or a
    	// SQLiteException occurs.
    	String result = null;
    	try
    	{
			if (_databasesDb != null)
			{
				// Expects a numeric id; non-numeric text throws NumberFormatException, which the
				// catch below does not handle.
				long databaseUid = Long.parseLong(databaseId);
				
				// The uid is formatted with %d from a parsed long, so the query text holds only
				// digits.
				String select = String.format((java.util.Locale) null, "SELECT version FROM Databases WHERE uid=%d", databaseUid);
				Cursor cursor = _databasesDb.rawQuery(select, null);
				if (cursor.moveToFirst())
				{
					// Database exists
					if (cursor.isNull(0)) result = null;
					else result = cursor.getString(0);
				}
				cursor.close();
			}
    	}
    	catch(SQLiteException e)
    	{}
    	return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){}
	
	// ----------------------------------------------------------------------
	// DATA MEMBERS
	// ----------------------------------------------------------------------

    // Databases metadata database
	private SQLiteDatabase _databasesDb = null;

	/**
	 * Maps database id to its passphrase; membership is what makes a databaseId acceptable to the
	 * other methods.
	 */
	private HashMap<String, String> _databasesMap = null;
	/**
	 * Maps transaction id to its open connection until commit or rollback.
	 */
	private HashMap<String, SQLiteDatabase> _transactionsMap = null;
	private long _lastTransactionUid = 0;
}
