package org.bouncycastle.graphics.rt.objects;

import java.io.IOException;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.tools.io.RMLReader;

/**
 * Models a triangle strip
 * <p>
 * A triangle strip is a set of triangles that share edges.  Each new triangle
 * reuses the last two points from the previous triangle.
 * </p>
 */
public class TriangleStrip
    extends IndexedMesh
{
    /**
     * Constructs a tri strip with a points only (no normals or colors).
     *
     * @param vertices the vertices of the tri strip.
     * @param smoothed true if tri is to apply smoothing
     */
    public TriangleStrip(
        Point3f[] vertices,
        boolean     smoothed)
    {
        init(vertices, smoothed);
    }

    /**
     * Constructs a tri strip with points and normals
     *
     * @param vertices the vertices of the tri strip.
     * @param normals the normals of the tri strip.
     * @param smoothed true if tri is to apply smoothing
     */
    public TriangleStrip(
        Point3f[]  vertices,
        Vector3f[] normals,
        boolean       smoothed)
    {
        init(vertices, smoothed);

        if (normals != null)
        {
            // Normals are set after init because they are attached through the indexes init
            // builds.
            setVertexNormals(normals, vertexIndexes());
        }
    }

    /**
     * Constructs a tri strip with points, normals and colors
     *
     * @param vertices the vertices of the tri strip.
     * @param normals the normals of the tri strip.
     * @param colors the colors of the tri strip.
     * @param smoothed true if tri is to apply smoothing
     */
    public TriangleStrip(
        Point3f[]   vertices,
        Vector3f[]  normals,
        Color3f[]   colors,
        boolean        smoothed)
    {
        init(vertices, smoothed);

        if (normals != null)
        {
            setVertexNormals(normals, vertexIndexes());
        }
        if (colors != null)
        {
            setVertexColors(colors, vertexIndexes());
        }
    }

    private TriangleStrip()
    {
    }

    public static TriangleStrip getInstance(
        RMLReader reader)
        throws IOException
    {
        TriangleStrip strip = new TriangleStrip();

        strip.readObject(reader);

        return strip;
    }

    protected void processObject(
        Object tag)
    {
        if (tag instanceof Vertices)
        {
            // The smooth flag is read at the time the Vertices tag is processed.
            init(((Vertices)tag).vertices(), this.smooth);
        }
        else if (tag instanceof Normals)
        {
            // This depends on indexes from an earlier Vertices tag.
            setVertexNormals(((Normals)tag).normals(), vertexIndexes());
        }
        else if (tag instanceof Colors)
        {
            setVertexColors(((Colors)tag).colors(), vertexIndexes());
        }
    }

    protected final void init(
        Point3f[]  vertices,
        boolean       smoothed)
    {
        // n vertices give n-2 triangles. Two vertices give none, and fewer throw
        // NegativeArraySizeException.
        short[][] indexes = new short[vertices.length - 2][];

        for (int i = 0; i != indexes.length; i++)
        {
            indexes[i] = new short[3];

            // Odd triangles list their vertices in reverse so every triangle keeps the same
            // winding. For example, i=0 gives (0,1,2) and i=1 gives (3,2,1).
            if ((i & 0x01) != 0)
            {
                indexes[i][2] = (short)i;
                indexes[i][1] = (short)(i + 1);
                indexes[i][0] = (short)(i + 2);
            }
            else
            {
                // Indexes are stored as short, so vertex positions must fit in a short.
                indexes[i][0] = (short)i;
                indexes[i][1] = (short)(i + 1);
                indexes[i][2] = (short)(i + 2);
            }
        }

        super.init(vertices, indexes, smoothed);
    }
}
