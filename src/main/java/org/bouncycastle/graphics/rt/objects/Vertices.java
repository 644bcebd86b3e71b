/*
 * Parses a vertex list from one text item of the reader into points, three numbers per point, then
 * requires one more item before returning. Numbers may be separated by commas, spaces or tabs;
 * reaching end of input either before or after the list throws an IOException.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.vecmath.Point3f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

/**
 * A Vertices Tag.
 */
public class Vertices
{
    Point3f[]   verts;

    private Vertices()
    {
    }

    public static Vertices getInstance(
        RMLReader reader)
        throws IOException
    {
        Vertices    verts = new Vertices();

        if (reader.readNext() != RMLReader.EOF)
        {
            StringTokenizer toks = new StringTokenizer(reader.toString(), ", \t");

            // Integer division drops leftover tokens: "0,0,0 1,0,0 0,1" has 8 tokens and yields 2
            // points.
            verts.verts = new Point3f[toks.countTokens() / 3];

            for (int i = 0; i != verts.verts.length; i++)
            {
                Point3f   point = new Point3f();

                point.x = Float.parseFloat(toks.nextToken());
                point.y = Float.parseFloat(toks.nextToken());
                point.z = Float.parseFloat(toks.nextToken());

                verts.verts[i] = point;
            }
        }
        else
        {
            throw new IOException("unexpected EOF in Vertices tag");
        }

        if (reader.readNext() == RMLReader.EOF)
        {
            throw new IOException("unexpected EOF in Vertices tag");
        }

        return verts;
    }

    public Point3f[] vertices()
    {
        return this.verts;
    }
}
