// Stand-in for the object mapper of Firebase Realtime Database: converts the app's classes to
// plain values and back through their public fields and bean getters/setters, honouring
// @Exclude and @IgnoreExtraProperties, with the real SDK's conversion rules.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ClassMapper {

    private static final Map<Class<?>, BeanMapper> mappers = new ConcurrentHashMap<>();

    private ClassMapper() {
    }

    /**
     * A value to write, as plain maps, lists, strings, numbers and booleans.
     */
    static Object serialize(Object o) {
        // Any Number passes through here, including Short, Byte and BigDecimal, unlike the SDK,
        // which writes only Integer, Long, Float and Double and throws for other number types.
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Character) {
            throw new DatabaseException("Characters are not supported, please use Strings");
        }
        if (o instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                result.put((String) e.getKey(), serialize(e.getValue()));
            }
            return result;
        }
        if (o instanceof Collection) {
            if (!(o instanceof List)) {
                throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
            }
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) o) {
                result.add(serialize(item));
            }
            return result;
        }
        if (o.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        // Nesting has no depth limit here, so an object that refers back to itself recurses until
        // the stack overflows, whereas the SDK throws a DatabaseException once nesting grows too
        // deep.
        return mapper(o.getClass()).serialize(o);
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        return (T) deserialize(value, type);
    }

    private static BeanMapper mapper(Class<?> type) {
        BeanMapper m = mappers.get(type);
        if (m == null) {
            m = new BeanMapper(type);
            mappers.put(type, m);
        }
        return m;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object deserialize(Object o, Type type) {
        if (o == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            // The Map's key type argument is never checked here, unlike the SDK, which throws for
            // a Map whose key type is not String.
            if (Map.class.isAssignableFrom(raw)) {
                if (!(o instanceof Map)) {
                    throw new DatabaseException("Expected a Map while deserializing, but got a " + o.getClass());
                }
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                    result.put(e.getKey(), deserialize(e.getValue(), pt.getActualTypeArguments()[1]));
                }
                return result;
            }
            if (List.class.isAssignableFrom(raw)) {
                if (!(o instanceof List)) {
                    throw new DatabaseException("Expected a List while deserializing, but got a " + o.getClass());
                }
                List<Object> result = new ArrayList<>();
                for (Object item : (List<Object>) o) {
                    result.add(deserialize(item, pt.getActualTypeArguments()[0]));
                }
                return result;
            }
            return deserialize(o, raw);
        }
        if (!(type instanceof Class)) {
            return o;
        }
        Class<?> c = (Class<?>) type;
        if (c == Object.class) {
            return o;
        }
        if (c == String.class) {
            if (o instanceof String) {
                return o;
            }
            throw failed(o, "String");
        }
        if (c == Boolean.class || c == boolean.class) {
            if (o instanceof Boolean) {
                return o;
            }
            throw failed(o, "boolean");
        }
        if (c == Long.class || c == long.class) {
            return toLong(o);
        }
        if (c == Integer.class || c == int.class) {
            long l = toLong(o);
            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + o);
            }
            return (int) l;
        }
        if (c == Double.class || c == double.class) {
            // A Long beyond 2^53 is silently rounded when widened here, unlike the SDK, which
            // throws on loss of precision when a long is read as a double.
            if (o instanceof Number) {
                return ((Number) o).doubleValue();
            }
            throw failed(o, "double");
        }
        if (c == Float.class || c == float.class) {
            if (o instanceof Number) {
                return ((Number) o).floatValue();
            }
            throw failed(o, "float");
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Character.class) {
            throw new DatabaseException("Deserializing values to " + c.getSimpleName() + " is not supported");
        }
        // A raw Map or List target gets a shallow copy whose values stay unconverted, unlike the
        // SDK, which rejects any class with type parameters and asks for a GenericTypeIndicator;
        // other generic classes fall through to bean mapping here.
        if (Map.class.isAssignableFrom(c)) {
            if (o instanceof Map) {
                return new HashMap<>((Map) o);
            }
            throw new DatabaseException("Expected a Map while deserializing, but got a " + o.getClass());
        }
        if (List.class.isAssignableFrom(c)) {
            if (o instanceof List) {
                return new ArrayList<>((List) o);
            }
            throw new DatabaseException("Expected a List while deserializing, but got a " + o.getClass());
        }
        if (c.isEnum()) {
            if (o instanceof String) {
                try {
                    return Enum.valueOf((Class<Enum>) c, (String) o);
                } catch (IllegalArgumentException e) {
                    throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + o + "\"");
                }
            }
            throw failed(o, c.getName());
        }
        if (c.isArray()) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        if (!(o instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + o.getClass().getName()
                    + " to type " + c.getName());
        }
        return mapper(c).deserialize((Map<String, Object>) o);
    }

    private static long toLong(Object o) {
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).longValue();
        }
        if (o instanceof Double) {
            double d = (Double) o;
            if (d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                return (long) d;
            }
            throw new DatabaseException("Numeric value out of 64-bit long range: " + d);
        }
        throw failed(o, "long");
    }

    private static DatabaseException failed(Object o, String target) {
        return new DatabaseException("Failed to convert value of type " + o.getClass().getName()
                + " to " + target);
    }

    /**
     * "getURL" and "setUrl" both name the property "url": the prefix is dropped and the leading
     * capitals are lowered.
     */
    private static String propertyName(String methodName) {
        String stripped = methodName.startsWith("is") ? methodName.substring(2) : methodName.substring(3);
        char[] chars = stripped.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static final class BeanMapper {
        private final Class<?> type;
        private final boolean ignoreExtra;
        private final Map<String, Method> getters = new LinkedHashMap<>();
        private final Map<String, Field> fields = new LinkedHashMap<>();
        private final Map<String, Method> setters = new HashMap<>();
        private Constructor<?> constructor;

        BeanMapper(Class<?> type) {
            this.type = type;
            ignoreExtra = type.isAnnotationPresent(IgnoreExtraProperties.class);
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                constructor = null;
            }
            for (Method m : type.getMethods()) {
                String name = m.getName();
                if ((name.startsWith("get") && name.length() > 3 || name.startsWith("is") && name.length() > 2)
                        && m.getDeclaringClass() != Object.class
                        && !Modifier.isStatic(m.getModifiers())
                        && m.getReturnType() != void.class
                        && m.getParameterTypes().length == 0
                        && !m.isBridge()
                        && !m.isAnnotationPresent(Exclude.class)) {
                    // A second getter for the same property, such as getFoo beside isFoo, silently
                    // replaces the first, unlike the SDK, which throws on conflicting properties;
                    // @PropertyName is not read, so names come only from propertyName.
                    getters.put(propertyName(name), m);
                }
            }
            for (Field f : type.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())
                        && !f.isAnnotationPresent(Exclude.class)) {
                    fields.put(f.getName(), f);
                }
            }
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().startsWith("set") && m.getName().length() > 3
                            && !Modifier.isStatic(m.getModifiers())
                            && m.getReturnType() == void.class
                            && m.getParameterTypes().length == 1
                            && !m.isBridge()
                            && !m.isAnnotationPresent(Exclude.class)) {
                        String property = propertyName(m.getName());
                        if (!setters.containsKey(property)) {
                            m.setAccessible(true);
                            setters.put(property, m);
                        }
                    }
                }
                for (Field f : c.getDeclaredFields()) {
                    if (getters.containsKey(f.getName()) && !fields.containsKey(f.getName())
                            && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        fields.put(f.getName(), f);
                    }
                }
            }
        }

        Map<String, Object> serialize(Object o) {
            Map<String, Object> result = new HashMap<>();
            try {
                for (Map.Entry<String, Method> e : getters.entrySet()) {
                    result.put(e.getKey(), ClassMapper.serialize(e.getValue().invoke(o)));
                }
                for (Map.Entry<String, Field> e : fields.entrySet()) {
                    if (!getters.containsKey(e.getKey())) {
                        result.put(e.getKey(), ClassMapper.serialize(e.getValue().get(o)));
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new DatabaseException("Could not serialize object of class " + type.getName(), e);
            }
            return result;
        }

        Object deserialize(Map<String, Object> values) {
            if (constructor == null) {
                throw new DatabaseException("Class " + type.getName()
                        + " does not define a no-argument constructor.");
            }
            try {
                Object instance = constructor.newInstance();
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    Method setter = setters.get(e.getKey());
                    Field field = fields.get(e.getKey());
                    if (setter != null) {
                        setter.invoke(instance,
                                ClassMapper.deserialize(e.getValue(), setter.getGenericParameterTypes()[0]));
                    } else if (field != null) {
                        field.set(instance, ClassMapper.deserialize(e.getValue(), field.getGenericType()));
                    } else if (!ignoreExtra) {
                        Log.w("ClassMapper", "No setter/field for " + e.getKey() + " found on class "
                                + type.getName());
                    }
                }
                return instance;
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new DatabaseException("Could not deserialize object of class " + type.getName(), e);
            }
        }
    }
}
