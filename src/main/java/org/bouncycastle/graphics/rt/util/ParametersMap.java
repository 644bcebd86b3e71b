/*
 * Stores parameter values as strings under string keys and parses them on demand into points,
 * vectors, colours and primitives. Each getter looks up the key and, when it maps to nothing or to
 * null, uses the caller's default string d instead, so d must hold a value in the same format.
 * Stored values are cast to String, so any other value type fails with a ClassCastException.
 * Parsing is redone on each call and nothing is cached.
 */
package org.bouncycastle.graphics.rt.util;

import java.util.HashMap;
import java.util.StringTokenizer;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A HashMap with some utility methods for parameters from Strings.
 */
public class ParametersMap extends HashMap
{
    /**
     * retrieves the 3D point from <i>key</i>.
     */
    public Point3f getPoint(String key, String d)
    {
        StringTokenizer st;
        Point3f o = null;

        // Components may be separated by spaces, commas or both, so "1, 2.5 3" gives (1, 2.5, 3).
        // Fewer than three tokens makes nextToken throw NoSuchElementException, and extra tokens
        // are ignored.
        if (get(key) != null)
        {
            st = new StringTokenizer((String)get(key), " ,");
        }
        else
        {
            st = new StringTokenizer(d, " ,");
        }

        o = new Point3f();
        o.x = Float.parseFloat(st.nextToken());
        o.y = Float.parseFloat(st.nextToken());
        o.z = Float.parseFloat(st.nextToken());

        return o;
    }

    /**
     * retrieves the 3D vector from <i>key</i>.
     */
    public Vector3f getVector(String key, String d)
    {
        StringTokenizer st;
        Vector3f o = null;

        // Tokenizing works the same way as in getPoint, with the same rules on token count.
        if (get(key) != null)
        {
            st = new StringTokenizer((String)get(key), " ,");
        }
        else
        {
            st = new StringTokenizer(d, " ,");
        }

        o = new Vector3f();
        o.x = Float.parseFloat(st.nextToken());
        o.y = Float.parseFloat(st.nextToken());
        o.z = Float.parseFloat(st.nextToken());

        return o;
    }

    /**
     * retrieves the colour from <i>key</i>; a single value is used for all components.
     */
    public Color3f getColor(String key, String d)
    {
        StringTokenizer st;

        if (get(key) != null)
        {
            st = new StringTokenizer((String)get(key), " ,");
        }
        else
        {
            st = new StringTokenizer(d, " ,");
        }

        Color3f o = new Color3f();
        o.x = Float.parseFloat(st.nextToken());
        // "0.5" gives (0.5, 0.5, 0.5). Exactly two tokens fails when reading the third.
        if (st.hasMoreTokens())
        {
            o.y = Float.parseFloat(st.nextToken());
            o.z = Float.parseFloat(st.nextToken());
        }
        else
        {
            o.y = o.z = o.x;
        }

        return o;
    }

    /**
     * retrieves the float from <i>key</i>.
     */
    public float getFloat(String key, String d)
    {
        if (get(key) != null)
        {
            // Malformed text throws NumberFormatException rather than falling back to d.
            return Float.parseFloat((String)get(key));
        }
        else
        {
            return Float.parseFloat(d);
        }
    }

    /**
     * retrieves the int from <i>key</i>.
     */
    public int getInt(String key, String d)
    {
        if (get(key) != null)
        {
            return Integer.parseInt((String)get(key));
        }
        else
        {
            return Integer.parseInt(d);
        }
    }

    /**
     * retrieves the boolean from <i>key</i>.
     */
    public boolean getBoolean(String key, String d)
    {
        if (get(key) != null)
        {
            // Boolean(String) yields true only for "true" in any letter case, so "yes" yields
            // false.
            return (new Boolean((String)get(key))).booleanValue();
        }
        else
        {
            return (new Boolean(d)).booleanValue();
        }
    }

    /**
     * retrieves the String from <i>key</i>.
     */
    public String getString(String key, String d)
    {
        if (get(key) != null)
        {
            return (String)get(key);
        }
        else
        {
            return d;
        }
    }
}
