/*
 * Wraps Java reflection so callers can load classes by name, read and write fields, and invoke
 * methods, turning the checked reflection exceptions into ReflectionException with a message
 * naming the member and class. Class lookups by name go through a shared cache, which the
 * static-field and static-method helpers also use. Field reads by name search up the superclass
 * chain for a declared field of any visibility, while field writes by name reach only public
 * fields. Instance methods are found from the arguments' runtime classes, from explicit types
 * given as Pairs, or by taking the first declared method with a matching name.
 */
package com.valsafen.android.internal.util.reflection;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ReflectionUtil {

    /**
     * Shared by all threads; the synchronized wrapper makes each single get or put atomic, but the
     * containsKey-then-get below is two calls, so two threads can both miss and both load and
     * store the class.
     */
    private static Map<String, Class> classMap = Collections.synchronizedMap(new HashMap<>());

    public static Class getClassForName(String className)
            throws ReflectionException {
        try {
            // On a cache hit the stored Class is returned; on a miss Class.forName loads it
            // through ReflectionUtil's own class loader and the result is cached.
            if (classMap.containsKey(className)) {
                Class clazz = classMap.get(className);
                if (clazz != null) {
                    return clazz;
                }
            }
            Class clazz = Class.forName(className);
            classMap.put(className, clazz);
            return clazz;
        } catch (@SuppressWarnings("java:S1989") ClassNotFoundException e) {
            // Nothing is cached on failure, so a later call with the same name tries to load the
            // class again.
            throw new ReflectionException("Cannot find class " + className, e);
        }
    }

    public static Object getFieldValue(Object instance, String fieldName)
            throws ReflectionException {
        // The search starts at the instance's runtime class, so a field declared privately in a
        // superclass is still found.
        return getFieldValue(instance, getFirstPrivateField(instance.getClass(), fieldName));
    }

    public static Object getFieldValue(Object instance, Field field)
            throws ReflectionException {
        try {
            // For a static field the instance argument is ignored, which is how getStaticField can
            // pass null.
            return field.get(instance);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Cannot get field value " + field + ", on object " + instance.getClass().getCanonicalName(), e);
        }
    }

    public static void setFieldValue(Object instance, String fieldName, Object value)
            throws ReflectionException {
        try {
            // getField sees only public fields, inherited ones included, so unlike
            // getFieldValue(Object, String) a private field cannot be set by name.
            Field field = instance.getClass().getField(fieldName);
            field.setAccessible(true);
            setFieldValue(instance, field, value);
        } catch (@SuppressWarnings("java:S1989") NoSuchFieldException e) {
            throw new ReflectionException("Cannot find field  " + fieldName + ", on object " + instance.getClass().getCanonicalName(), e);
        }
    }

    public static void setFieldValue(Object instance, Field field, Object value)
            throws ReflectionException {
        try {
            // A value of the wrong type makes Field.set throw IllegalArgumentException, which is
            // not caught and reaches the caller unwrapped.
            field.set(instance, value);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Cannot set field value " + field + ", on object " + instance.getClass().getCanonicalName(), e);
        }
    }

    public static Field getFirstPrivateField(Class clazz, String fieldName)
            throws ReflectionException {
        Class currentClass = clazz;
        // The nearest declaration wins. Example: with B extends A and the field declared only in
        // A, B.getDeclaredField throws, the loop moves to A and returns A's field.
        while (currentClass != null) {
            try {
                Field field = currentClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (@SuppressWarnings("java:S1989") NoSuchFieldException e) {
                currentClass = currentClass.getSuperclass();
            }
        }
        // Reached once getSuperclass returns null past Object, meaning no class in the chain
        // declares the name.
        throw new ReflectionException("Cannot find private field " + fieldName + " in class " + clazz.getCanonicalName());
    }

    public static Object getStaticField(String className, String fieldName)
            throws ReflectionException {
        Class clazz = getClassForName(className);
        return getStaticField(clazz, fieldName);
    }

    public static Object getStaticField(Class clazz, String fieldName)
            throws ReflectionException {
        try {
            // The field must be static; for an instance field, get(null) throws
            // NullPointerException.
            Field field = clazz.getField(fieldName);
            return getFieldValue(null, field);
        } catch (@SuppressWarnings("java:S1989") NoSuchFieldException e) {
            throw new ReflectionException("Cannot get field " + fieldName + " from class " + clazz, e);
        }
    }

    public static Object callStaticMethod(String className, String methodName, Object... parameters)
            throws ReflectionException {
        Class clazz = getClassForName(className);
        return callStaticMethod(clazz, methodName, parameters);
    }

    public static Object callStaticMethod(Class clazz, String methodName, Object... parameters)
            throws ReflectionException {
        // Types come from each argument's runtime class, so matching is exact: passing 5 gives
        // Integer.class, which finds foo(Integer) but not foo(int) or foo(Object). A null element
        // makes getClass throw NullPointerException.
        Class[] parameterTypes = null;
        if (parameters != null) {
            parameterTypes = new Class[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                parameterTypes[i] = parameters[i].getClass();
            }
        }
        try {
            // Only methods declared in clazz itself are searched, not inherited ones;
            // setAccessible lets private methods be invoked. A null parameterTypes array is
            // treated as no parameters.
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(null, parameters);
        } catch (@SuppressWarnings("java:S1989") NoSuchMethodException e) {
            throw new ReflectionException("There is no such " + methodName + " method in " + clazz.getCanonicalName());
        } catch (@SuppressWarnings("java:S1989") InvocationTargetException e) {
            // InvocationTargetException wraps whatever the invoked method threw; it is kept as the
            // cause.
            throw new ReflectionException("Exception happend in " + methodName + " method in " + clazz.getCanonicalName() + ". " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Cannot get access to " + methodName + " method in " + clazz.getCanonicalName() + ". " + e.getMessage(), e);
        }
    }

    public static Object callMethod(Object instance, String methodName, Object... parameters)
            throws ReflectionException {
        Class[] parameterTypes = null;
        if (parameters != null) {
            parameterTypes = new Class[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                parameterTypes[i] = parameters[i].getClass();
            }
        }
        return invokeDeclaredMethod(instance, methodName, parameterTypes, parameters);
    }

    /**
     * Explicit types let callers reach methods the runtime-class overload cannot, for example
     * Pair.create(int.class, 5) to match foo(int).
     */
    public static Object callMethod(Object instance, String methodName, Pair<Class, Object>... parameters)
            throws ReflectionException {
        Class[] parameterTypes = null;
        Object[] values = null;
        if (parameters != null) {
            parameterTypes = new Class[parameters.length];
            values = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Pair<Class, Object> pair = parameters[i];
                parameterTypes[i] = pair.first;
                values[i] = pair.second;
            }
        }
        return invokeDeclaredMethod(instance, methodName, parameterTypes, values);
    }

    public static Object invokeDeclaredMethod(Object instance, String methodName, Class[] parameterTypes, Object[] values)
            throws ReflectionException {
        try {
            Method method;
            // Uses the runtime class of the instance, so a method declared only in a superclass is
            // reported as missing.
            method = instance.getClass().getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(instance, values);
        } catch (@SuppressWarnings("java:S1989") NoSuchMethodException e) {
            throw new ReflectionException("There is no such " + methodName + " method in " + instance.getClass().getCanonicalName());
        } catch (@SuppressWarnings("java:S1989") InvocationTargetException e) {
            throw new ReflectionException("Exception happend in " + methodName + " method in " + instance.getClass().getCanonicalName() + ". " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Cannot get access to " + methodName + " method in " + instance.getClass().getCanonicalName() + ". " + e.getMessage(), e);
        }
    }

    /**
     * No parameter types are checked: the first declared method whose name matches is invoked.
     * getDeclaredMethods returns methods in no set order, so with overloads the chosen one is not
     * predictable, and a mismatched argument list makes invoke throw IllegalArgumentException,
     * which is not wrapped.
     */
    public static Object callFirstMethod(Object instance, String methodName, Object... parameters)
            throws ReflectionException {
        try {
            Class clazz = instance.getClass();
            Method[] declaredMethods = clazz.getDeclaredMethods();
            for (Method method : declaredMethods) {
                if (method.getName().equals(methodName)) {
                    method.setAccessible(true);
                    return method.invoke(instance, parameters);
                }
            }
            // Thrown inside the try but not caught by the clauses below, so it reaches the caller
            // as is.
            throw new ReflectionException("There is no such " + methodName + " method in " + instance.getClass().getCanonicalName());
        } catch (@SuppressWarnings("java:S1989") InvocationTargetException e) {
            throw new ReflectionException("Exception happend in " + methodName + " method in " + instance.getClass().getCanonicalName() + ". " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("Cannot get access to " + methodName + " method in " + instance.getClass().getCanonicalName() + ". " + e.getMessage(), e);
        }
    }
}
