/*
 * A string key and value node; NextValue links nodes into a singly linked chain, starting as null.
 */
package ch.velbetor.hub;

public class KeyValue {
	public String Key;
	public String Value;
	public KeyValue NextValue;
	
	public KeyValue(String key, String value) {
		
		Key = key;
		Value = value;
		NextValue = null;
	}
}
