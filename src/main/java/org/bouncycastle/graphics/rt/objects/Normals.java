/*
 * Parses a list of normal vectors from the text content of an RML element, reading numbers in
 * groups of three, and keeps them for lookup through normals().
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public class Normals
{
    Vector3f[] norms;

    private Normals()
    {
        
    }

    public static Normals getInstance(
        RMLReader reader)
        throws IOException
    {
        Normals   coords = new Normals();

        if (reader.readNext() != RMLReader.EOF)
        {
            // Commas, spaces and tabs all separate numbers. A count not divisible by three drops
            // the remainder, so 7 tokens give 2 normals.
            StringTokenizer s = new StringTokenizer(reader.toString(), ", \t");

            coords.norms = new Vector3f[s.countTokens() / 3];

            for (int i = 0; i != coords.norms.length; i++)
            {
                Vector3f c = new Vector3f();

                c.x = Float.parseFloat(s.nextToken());
                c.y = Float.parseFloat(s.nextToken());
                c.z = Float.parseFloat(s.nextToken());

                coords.norms[i] = c;
            }

            // This read consumes the item after the text, which is expected to close the element.
            if (reader.readNext() == RMLReader.EOF)
            {
                throw new IOException("unexpected EOF in Normals tag");
            }

            return coords;
        }

        throw new IOException("unexpected EOF in Normals tag");
    }

    public Vector3f[] normals()
    {
        // Returns the stored array itself, so changes made by the caller show here.
        return norms;
    }
}
