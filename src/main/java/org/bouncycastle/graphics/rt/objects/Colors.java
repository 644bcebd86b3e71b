/*
 * Parses a list of RGB colours from one RMLReader item: its text is split on commas, spaces and
 * tabs, and each group of three numbers becomes a Color3f. Another item must follow, and EOF on
 * either read raises an IOException.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.vecmath.Color3f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public class Colors
{
    Color3f[]   cols;

    private Colors()
    {
    }

    public static Colors getInstance(
        RMLReader   in)
        throws IOException
    {
        Colors          res = new Colors();

        if (in.readNext() != RMLReader.EOF)
        {
            StringTokenizer st = new StringTokenizer(in.toString(), ", \t");

            // Only whole triples are used, so 7 tokens give 2 colours and the seventh is never
            // parsed; a non-numeric token makes parseFloat throw NumberFormatException.
            res.cols = new Color3f[st.countTokens() / 3];

            for (int i = 0; i != res.cols.length; i++)
            {
                Color3f col = new Color3f();

                col.x = Float.parseFloat(st.nextToken());
                col.y = Float.parseFloat(st.nextToken());
                col.z = Float.parseFloat(st.nextToken());

                res.cols[i] = col;
            }

            if (in.readNext() == RMLReader.EOF)
            {
                throw new IOException("unexpected EOF in Colors tag");
            }
        }
        else
        {
            throw new IOException("unexpected EOF in Colors tag");
        }

        return res;
    }

    /**
     * Returns the internal array itself, so changes the caller makes to it are seen here.
     */
    public Color3f[] colors()
    {
        return cols;
    }
}
