/*
 * Parses a comma-separated distinguished-name string into a map from upper-cased attribute key to
 * the list of its values, kept in input order. Lookups take either a key string or a numeric id
 * that idMap turns into a key. When nothing matches they return an empty string, zero or null
 * instead of throwing. toStringSameWithSignCtrl walks ids 0 to 15 and prints the first value of
 * each present attribute after the prefix stored at the same index of dnNamesSignCtrl.
 */
package com.tellafen.crypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DN {
	
	public static final String COMMON_NAME = "CN";
	public static final String COUNTRY = "C";
	public static final String ORG = "O";
	public static final String ORG_UNIT = "OU";
	public static final String STATE = "S";
	public static final String LOCALITY = "L";
	public static final String EMAIL = "EMAILADDRESS";
	public static final String GIVEN_NAME = "GIVENNAME";
	public static final String ALIAS = "2.5.4.1";
	public static final String TITLE = "T";
	public static final String SURNAME = "SURNAME";
	public static final String PHONE = "2.5.4.20";
	public static final String DS_GLJG = "1.2.156.112586.1.1";
	public static final String DS_JSJDM = "1.2.156.112586.1.2";
	public static final String DS_JSJDM2 = "1.2.156.112586.1.3";
	
	
	/**
	 * Numeric ids serve as idMap keys and as indexes into dnNamesSignCtrl; 11 to 14 are
	 * unassigned, so those prefix slots hold null.
	 */
	public static final int ID_COMMON_NAME = 0;
	public static final int ID_COUNTRY = 1;
	public static final int ID_ORG = 2;
	public static final int ID_ORG_UNIT = 3;
	public static final int ID_STATE = 4;
	public static final int ID_LOCALITY = 5;
	public static final int ID_EMAIL = 6;
	public static final int ID_GIVEN_NAME = 7;
	public static final int ID_ALIAS = 8;
	public static final int ID_TITLE = 9;
	public static final int ID_SURNAME = 10;
	public static final int ID_PHONE = 15;
	public static final int ID_DS_GLJG = 16;
	public static final int ID_DS_JSJDM = 17;
	public static final int ID_DS_JSJDM2 = 18;
	
	
	/**
	 * Prefix i is printed before the value of id i; since the rendering loop stops at index 15,
	 * ids 16 to 18 are never printed.
	 */
	private static final String[] dnNamesSignCtrl = {
		"CN=", "C=", "O=", "OU=", "S=", "L=", "E=", "G=", "ALIAS=", "T=", "SN=", null, null, null, null, "PHONE="
	};
	
	private static final Map<Integer, String> idMap = new HashMap<Integer, String>();
	
	static {
		idMap.put(ID_COMMON_NAME, COMMON_NAME);
		idMap.put(ID_COUNTRY, COUNTRY);
		idMap.put(ID_ORG, ORG);
		idMap.put(ID_ORG_UNIT, ORG_UNIT);
		idMap.put(ID_STATE, STATE);
		idMap.put(ID_LOCALITY, LOCALITY);
		idMap.put(ID_EMAIL, EMAIL);
		idMap.put(ID_GIVEN_NAME, GIVEN_NAME);
		idMap.put(ID_ALIAS, ALIAS);
		idMap.put(ID_TITLE, TITLE);
		idMap.put(ID_SURNAME, SURNAME);
		idMap.put(ID_PHONE, PHONE);
		idMap.put(ID_DS_GLJG, DS_GLJG);
		idMap.put(ID_DS_JSJDM, DS_JSJDM);
		idMap.put(ID_DS_JSJDM2, DS_JSJDM2);
	}
	
	private Map<String, List<String>> dns = new HashMap<String, List<String>>();
	
	public DN(String dn) {
		// Splitting on every comma and then on every '=' breaks apart any value containing either
		// character, and a piece giving other than exactly two parts is dropped. Example: "cn = a
		// , ou=b,ou=c, x" gives CN -> [a] and OU -> [b, c], while "x" is skipped.
		String []ns = dn.split(",");
		
		
		for(String n: ns) {
			String [] kv = n.trim().split("=");
			
			if(kv.length != 2) {
				continue;
			}
			
			// Keys are upper-cased here but lookups are not, so getItem(String...) and
			// getItemCount(String) need the upper-case form such as "CN".
			kv[0] = kv[0].trim().toUpperCase();
			kv[1] = kv[1].trim();
			
			if (kv[0].isEmpty() || kv[1].isEmpty()) {
				continue;
			}
			
			String key = kv[0];
			String value = kv[1];
			
			if (dns.containsKey(key)) {
				if (dns.get(key) == null) {
					List<String> lv = new ArrayList<String>();
					lv.add(value);
					dns.put(key, lv);
				} else {
					dns.get(key).add(value);
				}
			} else {
				List<String> lv = new ArrayList<String>();
				lv.add(value);
				dns.put(key, lv);
			}
			
		}
	}
	
	public String getItem(String key, int idx) {
		if(dns.containsKey(key)) {
			List<String> l = dns.get(key);
			
			if (l == null) {
				return "";
			}
			
			if (idx < 0 || idx >= l.size()) {
				return "";
			}
			
			return dns.get(key).get(idx);
		}
		
		return "";
	}
	
	public String getItem(int type, int idx) {
		if (idMap.containsKey(type)) {
			return getItem(idMap.get(type), idx);
		}
		
		return "";
	}
	
	/**
	 * Returns the stored list itself, not a copy, so changes made through it alter this DN; null
	 * when the key is absent.
	 */
	public List<String> getItem(String key) {
		if(dns.containsKey(key)) {
			return dns.get(key);
		}
		
		return null;
	}
	
	public List<String> getItem(int type) {
		if (idMap.containsKey(type)) {
			return getItem(idMap.get(type));
		}
		
		return null;
	}
	
	public int getItemCount(String key) {
		if(dns.containsKey(key)) {
			List<String> l = dns.get(key);
			
			if (l == null) {
				return 0;
			}
			
			return l.size();
		}
		
		return 0;
	}
	
	public int getItemCount(int type) {
		if (idMap.containsKey(type)) {
			return getItemCount(idMap.get(type));
		}
		
		return 0;
	}
	
	public Set<String> itemSet() {
		return dns.keySet();
	}
	
	/**
	 * Example: "CN=a,EMAILADDRESS=m,OU=b,OU=c" yields "CN=a,OU=b,E=m", in fixed id order, with
	 * only the first OU and EMAILADDRESS shown as E=. A key written as "E" is not found, because
	 * id 6 maps to EMAILADDRESS.
	 */
	public String toStringSameWithSignCtrl() {
		String s = "";
		
		for(int i = 0; i < dnNamesSignCtrl.length; i++) {
			String str = getItem(i, 0);
			
			if(str.equals("")) continue;
			if(s.length() != 0) s += ",";
			
			s += dnNamesSignCtrl[i] + str;
		}
		
		return s;
	}
	
}
