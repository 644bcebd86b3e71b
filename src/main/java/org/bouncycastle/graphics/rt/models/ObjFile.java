/*
 * getGeometry parses a file once into a GeometryHdl and keeps it in a static map, so later loads
 * of the same name reuse the same arrays. Face lines become zero-based short index arrays, and
 * four-vertex faces are split into two triangles along with their normal and texture references.
 * The constructor hands only vertices and faces to IndexedMesh. processParameters also passes
 * normals and texture coordinates when the file had them.
 */
package org.bouncycastle.graphics.rt.models;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.objects.IndexedMesh;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * A mesh read from a Wavefront OBJ file, handling vertex, normal,
 * texture and face lines. Parsed geometry is cached by file name.
 */
public class ObjFile
    extends IndexedMesh
{
    /**
     * Keyed by the name given to getGeometry and shared by every instance. The shown code only
     * ever adds entries, never removes them.
     */
    private static HashMap geometries = new HashMap();

    /**
     * Holds the parsed arrays for one file. txtIndexes and normIndexes are sized to match polys,
     * one index array per face. The normal and texture fields stay null when no such lines were
     * read.
     */
    private static class GeometryHdl
    {
        short[][]       polys = null;
        Point3f[]       verts = null;
        short[][]       txtIndexes = null;
        Point3f[]       txtVerts = null;
        short[][]       normIndexes = null;
        Vector3f[]      normals = null;
    }

    public ObjFile(
        String             name,
        boolean            makeTree)
        throws IOException
    {
        // getGeometry is called twice, but the first call caches the handle, so the file is read
        // only once.
        super(getGeometry(name).verts, getGeometry(name).polys, makeTree);
    }

    private ObjFile()
    {
    }

    public static IndexedMesh getInstance(RMLReader aReader)
        throws IOException
    {
        ObjFile object = new ObjFile();

        // The no-argument constructor leaves the mesh empty until readObject supplies its
        // parameters.
        object.readObject(aReader);

        return (object);
    }

    protected void processParameters(
        ParametersMap parameters)
    {
        super.processParameters(parameters);

        try
        {
            // The "name" parameter serves both as the file path and as the cache key.
            GeometryHdl geometry = getGeometry((String)parameters.get("name"));

            init(geometry.verts, geometry.polys);
            // setVertexNormals gets the normal index arrays, which run face by face alongside
            // polys.
            if(geometry.normals != null)
            {
                this.setVertexNormals(geometry.normals, geometry.normIndexes);
            }
            if(geometry.txtVerts != null)
            {
                this.setVertexTextureCoordinates(geometry.txtVerts, geometry.txtIndexes);
            }
        }
        catch(IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Adds a quad's references to list as triangles (0,1,2) and (2,3,0).
     */
    private static void addTriangles(
        ArrayList   list,
        short[]     quad)
    {
        // For example, quad {a, b, c, d} becomes {a, b, c} and {c, d, a}, sharing the a–c
        // diagonal.
        list.add(new short[] { quad[0], quad[1], quad[2] });
        list.add(new short[] { quad[2], quad[3], quad[0] });
    }

    private static GeometryHdl getGeometry(
        String      name)
        throws IOException
    {
        // A cached handle is returned as is, so every mesh built from this name shares its arrays.
        GeometryHdl hdl = (GeometryHdl)geometries.get(name);

        if (hdl != null)
        {
            return (hdl);
        }

        BufferedReader    r = new BufferedReader(new FileReader(name));
        String            line;
        ArrayList         verts = new ArrayList();
        ArrayList         normalVec = new ArrayList();
        ArrayList         normalIndexes = new ArrayList();
        ArrayList         textureVec = new ArrayList();
        ArrayList         textureIndexes = new ArrayList();
        ArrayList         polys = new ArrayList();

        hdl = new GeometryHdl();

        while ((line = r.readLine()) != null)
        {
            StringTokenizer   st = new StringTokenizer(line);
            // Blank lines are skipped. Lines whose first token starts with a character other than
            // 'v' or 'f' (for example '#' or 'g') fall through the switch and are ignored.
            if (st.countTokens() == 0)
            {
                continue;
            }

            String        lineID = st.nextToken();
            switch (lineID.charAt(0))
            {
            case 'v':
                // "v" alone is a position and "vn" is a normal. Any other token starting with 'v',
                // such as "vt", is read as a texture coordinate with two or three values.
                if (lineID.length() == 1)
                {
                    float   x = Float.valueOf(st.nextToken()).floatValue();
                    float   y = Float.valueOf(st.nextToken()).floatValue();
                    float   z = Float.valueOf(st.nextToken()).floatValue();
                    verts.add(new Point3f(x, y, z));
                }
                else if(lineID.charAt(1) == 'n')    // vertex normal
                {
                    float   x = Float.valueOf(st.nextToken()).floatValue();
                    float   y = Float.valueOf(st.nextToken()).floatValue();
                    float   z = Float.valueOf(st.nextToken()).floatValue();
                    normalVec.add(new Vector3f(x, y, z));
                }
                else    // vertex texture
                {
                    float   s = Float.valueOf(st.nextToken()).floatValue();
                    float   t = Float.valueOf(st.nextToken()).floatValue();
                    // the third coordinate is optional
                    float   p = st.hasMoreTokens() ? Float.valueOf(st.nextToken()).floatValue() : 0;
                    textureVec.add(new Point3f(s, t, p));
                }
                break;
            case 'f':
                // countTokens is read before any reference is consumed, so all three arrays get
                // the face's vertex count.
                short[]        indexes = new short[st.countTokens()];
                short[]        normals = new short[st.countTokens()];
                short[]        textures = new short[st.countTokens()];
                // These become true if any reference on the face carries a normal or texture.
                // References without one keep the default 0 in their slot.
                boolean        haveNormals = false;
                boolean        haveTextures = false;

                for (int j = 0; j != indexes.length; j++)
                {
                    // Delimiters are returned as tokens. So "3/5/7" splits into 3, /, 5, /, 7,
                    // leaving 4 tokens after the first. "3//7" leaves 3, "3/5" leaves 2, and a
                    // bare "3" leaves 0, meaning a position only.
                    StringTokenizer    fst = new StringTokenizer(st.nextToken(), "/", true);

                    // OBJ indexes start at 1, so 1 is subtracted. The short cast limits usable
                    // indexes to 0..32767.
                    indexes[j] = (short)(Integer.parseInt(fst.nextToken()) - 1);
                    if (fst.countTokens() == 4)        // texture/normal
                    {
                        haveNormals = true;
                        haveTextures = true;
                        fst.nextToken();
                        textures[j] = (short)(Integer.parseInt(fst.nextToken()) - 1);
                        fst.nextToken();
                        normals[j] = (short)(Integer.parseInt(fst.nextToken()) - 1);
                    }
                    else if (fst.countTokens() == 3)    // normal only, no texture reference
                    {
                        haveNormals = true;
                        fst.nextToken();
                        fst.nextToken();
                        normals[j] = (short)(Integer.parseInt(fst.nextToken()) - 1);
                    }
                    else if (fst.countTokens() == 2)    // texture reference
                    {
                        haveTextures = true;
                        fst.nextToken();
                        textures[j] = (short)(Integer.parseInt(fst.nextToken()) - 1);
                    }
                }

                if (indexes.length == 4)
                {
                    // convert to 2 triangles; normal and texture indexes are split the same way
                    // so they stay parallel to polys.
                    addTriangles(polys, indexes);
                    if (haveNormals)
                    {
                        addTriangles(normalIndexes, normals);
                    }
                    if (haveTextures)
                    {
                        addTriangles(textureIndexes, textures);
                    }
                }
                else
                {
                    // Triangles, and faces with any count other than four, are stored whole.
                    polys.add(indexes);
                    // Faces without normals add nothing to normalIndexes, so that list lines up
                    // with polys only when every face that comes before has normals. The same
                    // holds for texture indexes.
                    if (haveNormals)
                    {
                        normalIndexes.add(normals);
                    }
                    if (haveTextures)
                    {
                        textureIndexes.add(textures);
                    }
                }
                break;
            }
        }

        r.close();

        // The lists are turned into fixed arrays for IndexedMesh.
        hdl.polys = (short[][])polys.toArray(new short[polys.size()][]);
        hdl.verts = (Point3f[])verts.toArray(new Point3f[verts.size()]);
        if(textureVec.size() != 0)
        {
            // The target array is sized to polys. If fewer texture index arrays were collected,
            // the trailing slots stay null.
            hdl.txtIndexes = (short[][])textureIndexes.toArray(new short[polys.size()][]);
            hdl.txtVerts = (Point3f[])textureVec.toArray(new Point3f[textureVec.size()]);
        }
        else
        {
            hdl.txtVerts = null;
        }
        if(normalVec.size() != 0)
        {
            // Same sizing as the texture indexes: one slot per face, with unfilled trailing slots
            // left null.
            hdl.normIndexes = (short[][])normalIndexes.toArray(new short[polys.size()][]);
            hdl.normals = (Vector3f[])normalVec.toArray(new Vector3f[normalVec.size()]);
        }
        else
        {
            hdl.normals = null;
        }

        // The handle is cached only after a full parse, so a read or number error caches nothing
        // for that name.
        geometries.put(name, hdl);

        return (hdl);
    }
}
