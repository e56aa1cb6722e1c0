/*
 * A string-keyed map that reads and writes JSON through one shared Jackson mapper, plus static
 * helpers that convert between JSON text, maps and typed objects. Each conversion goes through
 * mapper(), so the same settings apply everywhere: nulls are left out of output, unknown
 * properties are ignored on input, dates are written as text and decimals are read as BigDecimal.
 * fromObject and cast work by writing a value to text and parsing it back.
 */
package es.zalsavik.mdm.utils.emas;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class JSON extends HashMap<String, Object> {

    private static ObjectMapper mapper;
    /**
     * Built on first use and then shared; synchronized so that concurrent first calls cannot build
     * two mappers.
     */
    private static synchronized ObjectMapper mapper() {
        if (mapper==null) {
            mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
            // Modules found on the classpath are registered first, and JavaTimeModule is then
            // registered explicitly so java.time values are handled either way.
            mapper.findAndRegisterModules();
            mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
            mapper.registerModule(new JavaTimeModule());
        }
        return mapper;
    }

    private static final long serialVersionUID = 1L;

    public JSON() {
        super();
    }

    public JSON(Map<? extends String, ?> map) {
        super(map);
    }

    @Override
    public Object get(Object key) {
        // Nested maps come back as a new JSON holding a copy of their entries, so changes made to
        // the returned object are not written back into this map.
        Object r = super.get(key);
        if (r instanceof Map) {
            return new JSON((Map<? extends String, ?>)r);
        } else {
            return r;
        }
    }

    /**
     * Because get already wraps maps, the result is a JSON for map values and null both for absent
     * keys and for values of any other type.
     */
    public JSON getJSON(Object key) {
        Object r = get(key);
        if (r instanceof JSON) {
            return (JSON) r;
        } else if (r instanceof Map) {
            return new JSON((Map) r);
        } else {
            return null;
        }
    }



    @Override
    public String toString() {
        return toString(this);
    }

    public static String toString(Object o) {
        // Strings are returned as they are, without quoting, so a String argument is passed on as
        // text that is taken to be JSON already.
        if (o instanceof String) {
            return (String) o;
        } else
            try {
                return mapper().writeValueAsString(o);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
    }

    /**
     * Only a JSON object can be read into the HashMap; other text fails with
     * IllegalArgumentException.
     */
    public static JSON parse(String s) {
        return new JSON(parse(s, (Class<Map<String, Object>>)(Object) HashMap.class));
    }

    public static JSON parse(InputStream s) {
        return new JSON(parse(s, (Class<Map<String, Object>>)(Object) HashMap.class));
    }

    public static <T> T parse(String s, Class<T> valueType) {
        try {
            return mapper().readValue(s, valueType);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T parse(InputStream s, Class<T> valueType) {
        try {
            // The reader uses the platform default charset, and closing it also closes the given
            // stream.
            Reader r = new InputStreamReader(s);
            T j = mapper().readValue(r, valueType);
            r.close();
            return j;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    
    /**
     * Produces {"error": {...}} with exception always set and message, cause and code only when
     * present; a cause of IOException with message "x" is stored as "java.io.IOException:x".
     */
    public static JSON fromException(String code, Throwable e) {
        JSON o = new JSON();
        JSON error = new JSON();
        if (e.getMessage()!=null) {
            error.put("message", e.getMessage());
        }
        error.put("exception", e.getClass().getCanonicalName());
        if (e.getCause()!=null && e.getCause()!=e) {
            error.put("cause", e.getCause().getClass().getCanonicalName()+':'+e.getCause().getMessage());
        }
        if (code!=null) {
            error.put("code", code);
        }
        o.put("error", error);
        return o;
    }

    public static JSON fromException(Throwable e) {
        return fromException(null, e);
    }


    public static JSON fromFields(Object... lista) {
        JSON js = new JSON();
        // Arguments alternate key and value, so fromFields("a", 1, "b", 2) gives {a=1, b=2}; each
        // key is converted with toString.
        for (int i=0; i<lista.length; i+=2) {
            js.put(lista[i].toString(), lista[i+1]);
        }
        return js;
    }

    /**
     * Round-trips through JSON text, so null properties are dropped and the result is a JSON
     * instance.
     */
    public static Map<String,Object> fromObject(Object o) {
        return parse(toString(o));
    }

    public static Map<String,Object> fromObjects(Object... lista) {
        Map<String,Object> js = new HashMap<>();
        for (Object o : lista) {
            // A key present in several objects keeps the value from the last one.
            js.putAll(fromObject(o));
        }
        return js;
    }


    public static <T> T cast(Map<?,?> j, Class<T> clase) {
        return parse(toString(j), clase);
    }


}
