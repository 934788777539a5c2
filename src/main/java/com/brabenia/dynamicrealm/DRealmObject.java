/*
 * Base class for typed wrappers around one DynamicRealmObject row. Subclasses read and write its
 * columns through obj, and CreateInstance builds them reflectively.
 */
package com.brabenia.dynamicrealm;

import io.realm.DynamicRealmObject;

import java.lang.reflect.Constructor;

public abstract class DRealmObject {

    private static String TAG = DRealmObject.class.getCanonicalName();

    /**
     * Package-private so that DRealmIterable can unwrap elements directly; it is set once and
     * never replaced.
     */
    final DynamicRealmObject obj;

    // Instantiates the subclass through its DynamicRealmObject constructor
    @Deprecated
    public static <T extends DRealmObject> T CreateInstance(DynamicRealmObject dObj, Class<T> clazz)
    {
        if(dObj == null) {
            return null;
        }

        T tObj = null;
        try {
            // Only public constructors are found, and any failure is printed and turns into a null
            // result.
            Constructor<T> constructor = clazz.getConstructor(DynamicRealmObject.class);
            tObj = constructor.newInstance(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tObj;
    }

    @Deprecated
    DRealmObject(DynamicRealmObject dObj)
    {
        obj = dObj;
    }

    @Deprecated
    DynamicRealmObject getRawObject()
    {
        return obj;
    }

}
