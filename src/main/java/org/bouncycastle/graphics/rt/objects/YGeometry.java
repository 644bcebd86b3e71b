/*
 * Reads a 4x4 matrix from one text item of the reader, row by row, and then requires a further
 * item. Exactly 16 numbers separated by commas, spaces or tabs are needed; otherwise, or on end of
 * input, an IOException is thrown.
 */
package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Matrix4f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

public class YGeometry
{
    Matrix4f    geometry = new Matrix4f();

    public static YGeometry getInstance(
        RMLReader reader)
        throws IOException
    {
        YGeometry   geo = new YGeometry();

        if (reader.readNext() == RMLReader.EOF)
        {
            throw new IOException("unexpected EOF in geometry tag");
        }

        java.util.StringTokenizer toks = new java.util.StringTokenizer(reader.toString(), ", \t");

        if (toks.countTokens() == 16)
        {
            for (int i = 0; i != 4; i++)
            {
                for (int j = 0; j != 4; j++)
                {
                    // Elements are set as (row i, column j), so the first four numbers form the
                    // top row.
                    geo.geometry.setElement(i, j, Float.parseFloat(toks.nextToken()));
                }
            }
        }
        else
        {
            throw new IOException("badly formatted geometry tag");
        }

        if (reader.readNext() == RMLReader.EOF)
        {
            throw new IOException("unexpected EOF in geometry tag");
        }

        return geo;
    }

    /**
     * Return the current geometry Matrix.
     *
     * @return the current geometry Matrix
     */
    public Matrix4f geometry()
    {
        return geometry;
    }
}
