/*
 * Reads, writes and calls non-public fields and no-argument methods by name through reflection,
 * making each one accessible before use.
 */
package com.obrera.library.services;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads, writes and calls private members declared by the given class. Failures are thrown as
 * RuntimeException.
 */
public class ReflectionSupport {

    public static Object getFieldValue(Object object, Class<?> type, String name) {
        try {
            // For a static field the object argument is ignored and may be null.
            return getField(type, name).get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setFieldValue(Object object, Class<?> type, String name, Object value) {
        try {
            getField(type, name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object callMethod(Object object, Class<?> type, String name) {
        try {
            // getDeclaredMethod finds only methods declared on type itself, not inherited ones,
            // and here only the overload without arguments.
            final Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(object);
        } catch (Exception e) {
            // An exception thrown by the called method arrives wrapped twice, first in
            // InvocationTargetException and then in RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private static Field getField(Class<?> type, String name) {
        try {
            // Inherited fields are not found, so the class that declares the field must be passed
            // as type.
            final Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
