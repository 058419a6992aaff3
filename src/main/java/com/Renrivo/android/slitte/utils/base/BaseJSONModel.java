/*
 * Maps JSON objects onto subclass fields by reflection and back again. The constructor walks each
 * key, finds a field whose name matches ignoring case and an m_ prefix, searching up the class
 * chain, and converts nested objects, arrays and date strings before assigning. toJson goes the
 * other way over the runtime class's own declared fields, naming each key by dropping m_ and
 * capitalising the first letter, and recursing into nested models and collections.
 */
package com.Renrivo.android.slitte.utils.base;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseJSONModel {
	protected BaseJSONModel(JSONObject jsonObject) throws Exception {
		this(jsonObject, null);
	}

	/**
	 * A null baseClass means the runtime class; passing a superclass restricts the field lookup
	 * and the fillCollection lookup to that class and its ancestors.
	 */
	protected BaseJSONModel(JSONObject jsonObject, Class<? extends BaseJSONModel> baseClass) throws Exception{ 
		if(baseClass == null)
			baseClass = this.getClass();
		try { 
			JSONArray jsonArray = jsonObject.names();
			for(int i = 0; i<jsonArray.length(); i++) {
				String name = jsonArray.getString(i);
				Field field = getField(baseClass, name);
				if(field != null) {
					field.setAccessible(true);
					Object o = jsonObject.get(name);
					// JSON null clears the field rather than leaving its previous value.
					if(o == JSONObject.NULL) {
						field.set(this, null);
					}
					else {
						// Conversion happens only when the raw value cannot be assigned directly,
						// so a String field takes a JSON string unchanged.
						if(!field.getType().isAssignableFrom(o.getClass())) {
							if(JSONObject.class.isAssignableFrom(o.getClass()) && BaseJSONModel.class.isAssignableFrom(field.getType())) {
								Constructor c = field.getType().getConstructor(new Class[] {JSONObject.class});
								if(c != null) {
									o = c.newInstance((JSONObject)o);
								}
								else {
									Exception e = new Exception("Feld '" + field.getName() + "': Klasse '" + field.getType().getName() + "' hat keinen Konstruktor, der ein JSONObject akzeptiert.");
									throw e;
								}
							}
							else if(JSONArray.class.isAssignableFrom(o.getClass()) && Collection.class.isAssignableFrom(field.getType())) {
								JSONArray array = (JSONArray)o;
								// getDeclaredMethod does not search superclasses, so baseClass
								// itself must declare fillCollection(String, JSONArray); it fills
								// the field by name and o is nulled so the field is not
								// overwritten afterwards.
								Method m = baseClass.getDeclaredMethod("fillCollection", new Class[] {String.class, JSONArray.class});
								m.setAccessible(true);
								m.invoke(this, new Object[] {field.getName(),array});
								o = null;
							}
							else if(String.class.isAssignableFrom(o.getClass()) && Date.class.isAssignableFrom(field.getType())) {
								// takes the milliseconds between '(' and '+' of a "/Date(ms+offset)/" string
								String s = (String)o;
								// For "/Date(1500000000000+0200)/" this leaves
								// "1500000000000+0200)/", and the next line cuts it to
								// "1500000000000"; the string must contain a '+' after the '('.
								s = s.substring(s.indexOf('(') + 1);
								s = s.substring(0, s.indexOf('+'));
								o = new Date(Long.parseLong(s));
							}
						}
						// A null here only follows the collection branch, keeping what
						// fillCollection stored.
						if(o != null)
							field.set(this, o);
					}
				}
			}
		}
		catch(Exception ex) {
			throw ex;
		}
	}

	protected BaseJSONModel() {
		
	}
	
	/**
	 * Turns "m_firstName" into "FirstName" and "count" into "Count".
	 */
	private String getProperFieldName(String m_name) {
		if(m_name.startsWith("m_"))
			m_name = m_name.substring(2);
		String s2 = new String(new char[] {m_name.charAt(0)});
		String s = m_name.substring(1);
		s2 = s2.toUpperCase();
		s = s2 + s;		
		return s;
	}
	
	/**
	 * The first field in declaration order whose name, minus m_, equals the key ignoring case
	 * wins, so key "firstname" matches field "m_firstName"; recursion stops when the direct
	 * superclass is BaseJSONModel.
	 */
	private Field getField(Class<? extends BaseJSONModel> c, String name) {
		Field[] fields = c.getDeclaredFields();
		for(int i = 0; i < fields.length; i++) {
			String n = fields[i].getName();
			if(n.startsWith("m_"))
				n = n.substring(2);
			if(n.toLowerCase().equals(name.toLowerCase())) {
				return fields[i];
			}
		}
		if(!c.getSuperclass().equals(BaseJSONModel.class)) {
			return getField((Class<? extends BaseJSONModel>)c.getSuperclass(), name);
		}
		return null;
	}
	
	
	/**
	 * Array elements are written the same way as object values, so nested collections become
	 * nested arrays.
	 */
	private void putJsonValue(JSONArray array, Object o) throws Exception {
		if(o != null) {
		if(BaseJSONModel.class.isAssignableFrom(o.getClass())) {
			array.put(((BaseJSONModel)o).toJson());
		}
		else if(Collection.class.isAssignableFrom(o.getClass())) {
			Collection c = (Collection) o;
			JSONArray arr = new JSONArray();
			for(Object o2 : c) {
				putJsonValue(arr, o2);
			}		
			array.put(arr);
		}
		else {
			array.put(o);

			}
		}
		else {	
			array.put(null);		
		}
	}

	private void putJsonValue(JSONObject obj, String name, Object o) throws Exception {
		if(o != null) {
			if(BaseJSONModel.class.isAssignableFrom(o.getClass())) {
				obj.put(name, ((BaseJSONModel)o).toJson());
			}
			else if(Collection.class.isAssignableFrom(o.getClass())) {
				Collection c = (Collection) o;
				JSONArray arr = new JSONArray();
				for(Object o2 : c) {
					putJsonValue(arr, o2);
				}		
				obj.put(name, arr);
			}
			else {
				obj.put(name, o);

			}
		}
		else {	
			// Putting null into a JSONObject removes the key, so null fields are absent from the
			// output.
			obj.put(name, null);		
		}
	}
	
	/**
	 * Only fields declared on the runtime class itself are written, whereas the constructor also
	 * fills inherited fields; any failure is rethrown wrapped with the cause attached.
	 */
	public JSONObject toJson() throws Exception {
		JSONObject obj = new JSONObject();
		Class c = this.getClass();
		try {
			Field[] fields = c.getDeclaredFields();
			for(int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				name = getProperFieldName(name);
				fields[i].setAccessible(true);
				putJsonValue(obj, name,fields[i].get(this));
			}
		}
		catch(Exception ex) {
			throw new Exception("Fehler beim Umwandeln des JSONModels in ein JSONObject, siehe inner exception.",ex);
		}
		return obj;
	}
	
	

}
