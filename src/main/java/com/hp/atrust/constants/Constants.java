/*
 * Collects the values of a class's public static fields by reflection for the constant classes
 * that extend it.
 */
package com.hp.atrust.constants;

import com.hp.atrust.explorer.CommonData;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class that extracts constants from its descendants.
 */
public class Constants {
    /**
     * Protected, so getFields never returns it; only public NO_GROUP fields such as Billing's take
     * part in the check.
     */
    protected static final String NO_GROUP = "NO_GROUP".intern();

    public static Set getClassConstants(Class cls) {
        Set set = new HashSet();

        Field fa[] = cls.getFields();
        for (int i=0; i<fa.length; i++) {
            try {
                Field f = fa[i];
                // Declared by cls itself, NO_GROUP empties the result and stops; inherited, it is
                // only skipped.
                if (!NO_GROUP.equals(f.getName())) set.add(f.get(null));
                else if (f.getDeclaringClass() == cls) {
                    set.clear();
                    break;
                }
            } catch (IllegalAccessException x) {
                CommonData.getInstance().tracer.traceError(x);
            }
        }
        return set;
    }

}
