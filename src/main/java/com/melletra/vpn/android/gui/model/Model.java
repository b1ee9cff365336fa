package com.melletra.vpn.android.gui.model;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * 
 * Model is a super class that maintains a collection of elements in
 * a sort of Dictionary collection.  Keys into the collection is specified
 * by integer values - this is simple and easy to implement and access.
 *
 *
 */
public class Model {
  /**
   * Created on first use. Go through getFields() instead of reading m_Fields directly, because the
   * field is null until that first call.
   */
  protected Hashtable<Integer, Object> m_Fields = null; 

  /**
   * @return the fields (never null)
   */
  public Hashtable<Integer, Object> getFields(){
	if ( m_Fields == null ) {
      m_Fields = new Hashtable<Integer, Object>();
    }
    return m_Fields;
  }

  /**
   * Set a field into the model.  The conversion from primitive to Object
   * is done automatically with autoboxing.  Please remember to unbox!
   * 
   * @param key the key to use to access the model
   * @param value the value to store
   * @return always true
   */
  public boolean setField (int key, int value) {
      // The value is stored as an Integer. getField returns it as an Object, so the caller has to
      // cast and unbox it.
      Integer keyVal = new Integer(key);
      Integer objVal = new Integer(value);
      return setField (keyVal, objVal);
  }

  /**
   * Set a field into the model.
   * 
   * @param key the key to use to access the model
   * @param value the value to store
   * @return always true
   */
  public boolean setField (int key, Object value) {
      Integer keyVal = new Integer(key);
      return setField (keyVal, value);
  }

  /**
   * Get a field from the list 
   * 
   * @param key the key of the value to get
   * 
   * @return the found value
   */
  public Object getField (int key) {	  
	  Integer keyVal = new Integer (key);
	  return getField (keyVal);
  }
   
	/**
	 * Set a field into the model
	 * 
	 * @param key the key to use to access the model
	 * @param value the value to store
	 * @return always true
	 */
	public boolean setField(java.lang.Integer key, Object value) {
		// Hashtable throws NullPointerException for a null key or value, so setField cannot store
		// null. Call removeField to clear an entry.
		getFields().put (key, value);
		return true;
	}
	
  /**
   * Get a field from the list 
   * 
   * @param key the key of the value to get
   * 
   * @return the found value, or null if not found
   */
  public Object getField (Integer key) {
      Object res = null;
      // A null key returns null here, so it never reaches Hashtable, which would throw.
      if (key != null) {
          res = getFields().get (key);
      }
      return res;
  }
   
  /**
   * @return the count of fields in the model
   */
  public int getCount() {
      return getFields().size();
  }
  
  public boolean assignFromModel (Model in, int key) {
      Integer keyVal = new Integer(key);
      return assignFromModel (in, keyVal);
  }
  
  //
  // Assigns from the model to this model based on the key
  // specified. If the key is found in the input model, then
  // it is placed into this model (overwriting the existing
  // key if it does)
  //
  public boolean assignFromModel (Model in, Integer key) {
	  boolean res = false;
	  if ( in != null ) {
                  // A Hashtable never holds null, so a null value means the key is absent. In that
                  // case this model is left unchanged and the method returns false.
                  Object value = in.getField (key);
		  if ( value != null ) {
		      // The same object is placed in both models. Mutable values are shared between them
		      // and are not copied.
		      res = this.setField (key, value);
		  }
	  }
	  return res;
  }
  
  //
  // Assigns the values from the input model into this model.
  // and return true only if the assignment was correctly
  // performed.
  //
  public boolean assignAllFromModel (Model in) {  	
	  // A null or empty input model counts as success and leaves this model untouched.
	  boolean res = true;
	  do {
		  if ( in == null ) {
		        break;
		 }
		Enumeration<Integer> keys = in.getFields().keys();
		if ( keys == null || ! keys.hasMoreElements() ) { 
		  	break;
		}
		try {
		  	while ( keys.hasMoreElements() ) {
		  		Integer keyVal = keys.nextElement();
		  		// &= keeps the result false once any single key fails to copy, while the loop
		  		// still copies the remaining keys.
		  		res &= assignFromModel (in, keyVal);
		  	}
		} 
		catch (NoSuchElementException ex) {
			res = false;
		}
	  } while (false);
	  return res;	  
  }
	/**
	 * Remove a field from the list 
	 */
	public void removeField (java.lang.Integer key) {
		getFields().remove(key);
	}

	/**
	 * Remove a field from the list 
	 */
	public void removeField (int key) {
	  Integer keyVal = new Integer (key);
	  getFields().remove (keyVal);
	}
}
