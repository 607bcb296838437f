/*
 * Maps a WSDL path and SOAPAction value to an operation name, and keeps each answer in a static
 * map for a limited time. On a miss or an expired entry, the WSDL file is read and searched for
 * the SOAP-binding operation that declares that action. If nothing is found, the action itself is
 * stored as the answer. Every method is static and synchronized, so one shared map is guarded by
 * the class lock.
 */
package com.peldelia.esb.soap.inbound.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;

public class SoapActionCache {

	private SoapActionCache() {
		
	}
	
	/**
	 * Lifetime of an entry in milliseconds: an entry stored at time T is expired after T + 60000.
	 */
	private static long expireTime = 60000; // 缓存过期时间 ms
	private static Map<String, OpCodeExpireTime> cache = new HashMap<String, OpCodeExpireTime>();
	/**
	 * Used twice: as the map size at which inserting a new key first empties the whole map, and as
	 * the hit count that triggers a full clear in get.
	 */
	private static int expireCount = 500000; 
	/**
	 * Counts lookups that found an existing entry, expired or not. When it reaches expireCount it
	 * is reset to zero and the map is cleared.
	 */
	private static int executeCount = 0;
	private static String soapUri = "http://schemas.xmlsoap.org/wsdl/soap/";
	
	/**
	 * Needed only to construct the non-static inner OpCodeExpireTime from static methods via
	 * instance.new.
	 */
	private static SoapActionCache instance = new SoapActionCache();
	
	private class OpCodeExpireTime {
		
		private String operationCode;
		private long expireTime;
		
		private OpCodeExpireTime(String operationCode, long expireTime) {
			this.operationCode = operationCode;
			this.expireTime = expireTime;
		}
		
		private boolean isExpire() {	
			return System.currentTimeMillis() > expireTime;
		}
		
	}
	
	/**
	 * Blank paths or actions are ignored, so get never caches them. The key joins path and action
	 * with '#', for example "a.wsdl#urn:Foo".
	 */
	public static synchronized void put(String wsdlPath, String soapAction, String operationCode) {
		
		if (wsdlPath == null || wsdlPath.trim().length() == 0) {
			return;
		}
		if (soapAction == null || soapAction.trim().length() == 0) {
			return;
		}
		String key = wsdlPath + "#" + soapAction;
		// Replacing an existing key never clears the map. Only a new key arriving at capacity
		// drops all entries.
		if (!cache.containsKey(key) && cache.size() >= expireCount) {
			cache.clear();
		}
		cache.put(key, instance.new OpCodeExpireTime(operationCode, System.currentTimeMillis() + expireTime));
		
	}
	
	
	/**
	 * Returns null only for a blank path or action. Otherwise the result is the cached operation,
	 * the operation found in the WSDL, or the action itself. Caching that fallback means an action
	 * the WSDL lacks does not trigger a re-read of the file until the entry expires.
	 */
	public static synchronized String get(String wsdlPath, String soapAction) {
		
		if (wsdlPath == null || wsdlPath.trim().length() == 0) {
			return null;
		}
		if (soapAction == null || soapAction.trim().length() == 0) {
			return null;
		}
		String key = wsdlPath + "#" + soapAction;
		OpCodeExpireTime entry = cache.get(key);
		String operationCode = null;
		if (entry == null) {
			operationCode = findOperationByWsdl(wsdlPath, soapAction);
			if (operationCode != null) {
				put(wsdlPath, soapAction, operationCode);
			} else {
				operationCode = soapAction;
				put(wsdlPath, soapAction, operationCode);
			}
		} else {
			executeCount++;
			// An expired entry is removed and then resolved exactly like a miss, which also stores
			// a fresh expiry.
			if (entry.isExpire()) {
				cache.remove(key);
				operationCode = findOperationByWsdl(wsdlPath, soapAction);
				if (operationCode != null) {
					put(wsdlPath, soapAction, operationCode);
				} else {
					operationCode = soapAction;
					put(wsdlPath, soapAction, operationCode);
				}
			} else {
				operationCode = entry.operationCode;
			}
		}
		if (executeCount == expireCount) {
			executeCount = 0;
			cache.clear();
		}
		return operationCode;
	}
	
	
	@SuppressWarnings("unchecked")
	private static String findOperationByWsdl(String wsdlPath, String soapAction) {
		
		try {
			Document document = new SAXReader().read(wsdlPath);
			Element root = document.getRootElement();
			String prefix = root.getNamespaceForURI(soapUri).getPrefix();
			// soapAction is bound as an XPath variable instead of being concatenated into the expression
			XPath xpath = root.createXPath("//"+prefix+":operation[@soapAction=$soapAction]");
			SimpleVariableContext variables = new SimpleVariableContext();
			variables.setVariableValue("soapAction", soapAction);
			xpath.setVariableContext(variables);
			List<Element> list = xpath.selectNodes(root);
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Element element = (Element) iterator.next();
				String operationName = element.getParent().attributeValue("name");
				// Only the first match is used, so duplicate soapAction values resolve to the
				// operation that appears first in the document.
				return operationName;
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
