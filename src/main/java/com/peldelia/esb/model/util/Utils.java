/*
 * Static helper that builds an object from a class name through the thread context class loader
 * and casts it to the requested type.
 */
package com.peldelia.esb.model.util;

public class Utils {

	private Utils() {
	}
	
	public static <T> T createInstence(String className, Class<T> clazz) throws ClassCastException {
		// A blank or whitespace-only name is rejected; for example "  " trims to length 0.
		if (className != null && className.trim().length() == 0) {
			throw new ClassCastException("Create class[" + clazz.getName()
					+ "] failure,because of lose Class Name.");
		}
		if (clazz == null) {
			throw new ClassCastException(
					"Create class failure,because of lose clazz.");
		}
		// loads through the thread context class loader
		Object dataExchange = com.peldelia.esb.model.util.ClassUtils
				.newInstance(className, Thread.currentThread()
						.getContextClassLoader());
		// If the created object is not of the requested type, Class.cast throws
		// ClassCastException.
		return clazz.cast(dataExchange);
	}
}
