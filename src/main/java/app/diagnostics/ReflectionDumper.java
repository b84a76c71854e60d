/*
 * Builds "name=value" text, one line per entry, from a class's public fields and its public
 * zero-argument get/is methods. Each is read with a null receiver, so only static members yield
 * values. Fields that cannot be read print N/A, while getters that fail are left out.
 */
package app.diagnostics;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Prints values of public static fields and static getters with reflection.
 */
public final class ReflectionDumper {

    public static String dumpFields(Class<?> cls) {
        String prefix = "";
        return dumpFieldsWithPrefix(cls, prefix);
    }

    public static String dumpFieldsWithPrefix(Class<?> cls, String prefix) {
        final StringBuilder s = new StringBuilder();
        // getFields includes inherited public fields; an instance field makes f.get(null) throw
        // NullPointerException, which prints "N/A".
        for (Field f : cls.getFields()) {
            // With prefix "Build" a line reads "Build.MODEL=..."; a null or empty prefix prints
            // bare names.
            if (prefix != null && prefix.length() > 0) {
                s.append(prefix);
                s.append('.');
            }
            s.append(f.getName());
            s.append("=");

            try {
                Object o = f.get(null);
                // A null value leaves the line as just "name=".
                if (o != null) {
                    if (o instanceof Object[]) {
                        s.append(Arrays.toString((Object[]) o));
                    } else if (f.getType().isArray()) {
                        // Primitive arrays cannot be cast to Object[], so the array is wrapped and
                        // the outer brackets are cut off: int[] {1, 2} gives "[[1, 2]]", printed
                        // as "[1, 2]".
                        String d = Arrays.deepToString(new Object[] { o });
                        s.append(d, 1, d.length() - 1);
                    } else {
                        s.append(o.toString());
                    }
                }
            } catch (IllegalArgumentException | NullPointerException e) {
                s.append("N/A");
            } catch (IllegalAccessException e) {
                s.append("N/A");
            }
            s.append("\n");
        }
        return s.toString();
    }

    public static String dumpStaticGetters(Class<?> cls) {
        final StringBuilder s = new StringBuilder();
        for (Method m : cls.getMethods()) {
            if (m.getParameterTypes().length == 0
                && (m.getName().startsWith("get") || m.getName().startsWith("is"))
                && !m.getName().equals("getClass"))
            {
                try {
                    // Instance methods throw NullPointerException here and are skipped; the name
                    // is appended only after a call succeeds, so skipped methods leave no partial
                    // line.
                    Object v = m.invoke(null);
                    s.append(m.getName());
                    s.append('=');
                    s.append(v);
                    s.append("\n");

                } catch (IllegalAccessException | IllegalArgumentException
                         | InvocationTargetException | NullPointerException e)
                {}
            }
        }
        return s.toString();
    }
}
