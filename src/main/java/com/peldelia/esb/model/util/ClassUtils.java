/*
 * Loads and initializes the class through the given loader and calls its no-argument constructor;
 * any failure becomes IllegalArgumentException with the cause kept.
 */
package com.peldelia.esb.model.util;

/**
 * Creates objects by class name.
 */
public class ClassUtils {

    public static Object newInstance(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't create an instance of class [" + className + "].", e);
        }
    }
}
