package com.quatevia.sharkfest.datasources.local;

import com.litl.leveldb.DB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * This is the starting point for our local database.
 * All the local dbs are extending this class
 *
 */
public class FlipletDb extends DB {
	/**
	 * DB Constructor
	 * @param path the path of the DB
	 */
	FlipletDb(File path) {
		super(path);
	}

	/**
	 * Generic method used for saving data locally into the db
	 * @param key the key or primary key to add into our db
	 * @param value value of the key
	 */
	public void put(Object key, Object value) {
		// convert both key and value into byte array and save it into our db
		this.put(toByteArray(key), toByteArray(value));
	}

	/**
	 * Generic method used for loading data from our local db
	 * @param key the key or the primary key to look for into our db
	 * @return the stored object, or null if there is none
	 */
	public Object get(Object key) {
		// convert the key into a byte array then use 
		// the super class method get(byte[] key)
        byte[] value = super.get(toByteArray(key));
        // Null both when the key is absent and when the stored bytes cannot be deserialized.
        Object response = null;
        if (value != null)
            response = toObject(value);
        // return the response
		return response;
	}

	/**
	 * Generic method used for deleting data from our local db
	 * @param key the key or the primary key to look for into our db
	 */
	public void delete(Object key) {
        super.delete(toByteArray(key));
    }
	
	/**
	 * The method used to convert an object into a byte arrray
	 * @param o the object to convert
	 * @return the object as byte array
	 */
	byte[] toByteArray(Object o) {
		// create a byte array output stream
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// declare the Object output stream
		ObjectOutput out = null;
		// declare the resulting byte array
		byte[] result = null;
		// Returns null if serialization fails, for example when the object is not Serializable.
		try {
			// create an instance of the object output stream class
			out = new ObjectOutputStream(bos);
			// use it to write the object
			out.writeObject(o);
			// get the resulting byte array
			result = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// close all the streams
				out.close();
				bos.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * The method used to convert a byte array into an object
	 * @param arr the byte array to convert
	 * @return the object obtained from the byte array
	 */
	Object toObject(byte[] arr) {
		// create a byte array input stream
		ByteArrayInputStream bis = new ByteArrayInputStream(arr);
		// declare the Object input stream
	    ObjectInput in = null;
	    // declare the resulting object
	    Object o = null;
	    // Returns null if the stored class is no longer present or the bytes are not a serialized
	    // object. Callers only cast the result, so a null reaches them unchanged.
	    try {
	      // create an instance of the object input stream class
	      in = new ObjectInputStream(bis);
	      // use it to read the object
	      o = in.readObject(); 
	    } catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// close all the streams
				bis.close();
				in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	    return o;
	}
}
