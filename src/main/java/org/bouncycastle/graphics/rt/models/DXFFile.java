/*
 * Turns a DXF drawing file into ray-tracer geometry and adds it to this aggregate: 3D faces,
 * solids, extruded lines and polylines, meshes and thick circles become polygons, triangles and
 * cylinders. The inner reader walks the file as pairs of lines, a numeric group code and then its
 * value. It keeps a map of named block aggregates from the BLOCKS section so that INSERT entities
 * can add transformed copies of them. Each entity reader consumes pairs up to the next code 0 line
 * and leaves the following entity name line for its caller. Shaders collected while the scene
 * description is read are matched by name against each entity's layer, the value of group code 8.
 */
package org.bouncycastle.graphics.rt.models;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.Renderable;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.TraceableIterator;
import org.bouncycastle.graphics.rt.Transform;
import org.bouncycastle.graphics.rt.objects.Aggregate;
import org.bouncycastle.graphics.rt.objects.Cylinder;
import org.bouncycastle.graphics.rt.objects.Polygon;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * Top-level entities from the ENTITIES section are added straight to this aggregate. Block
 * contents stay inside the reader and reach this object only as copies made by INSERT.
 */
public class DXFFile
    extends Aggregate
{
    /**
     * Maps a shader name to its shader. Readers look up each entity's group 8 value here while
     * parsing, so entries must already exist when parsing starts. An entity whose layer name has
     * no entry gets a null shader.
     */
    private HashMap shaderTable = new HashMap();

    /**
     * Path handed to FileReader in addGeometry. It is set either by the public constructor or from
     * the "geometry" parameter.
     */
    private String  geometry;

    /**
     * Stateful parser over one BufferedReader. Every read method advances the same stream, so the
     * methods depend on one another stopping at exactly the right line. The blocks map lives as
     * long as the reader, so blocks read in BLOCKS are visible to later INSERTs in ENTITIES.
     */
    private static class DXFFileReader
    {
        /**
         * One slot for each of the group codes 70 through 75; a code is stored at index code - 70.
         */
        private static final int NUM_FLAGS = 6;

        /**
         * Indexes into a flags array: slot 0 holds the code 70 bit flags, and slots 1 and 2 hold
         * codes 71 and 72, which the polymesh branch reads as row and column counts.
         */
        private static final int BIT_FLAG  = 0;
        private static final int M         = 1;
        private static final int N         = 2;

        /**
         * Bits tested against the code 70 value. CLOSED adds the wall from the last vertex back to
         * the first and decides whether a plain polyline becomes a polygon at all.
         */
        private static final int CLOSED    = 1;
        private static final int THREEDPOLYLINE = 8;

        /**
         * When both mesh bits are set, the THREEDPOLYMESH branch runs because it is tested first.
         * Extrusion is tested before either bit and takes precedence over both.
         */
        private static final int THREEDPOLYMESH = 16;
        private static final int POLYFACEMESH = 64;

        /**
         * Holds one VERTEX record. For polyface face records, flags slots 1 to 3 hold vertex
         * indices rather than anything geometric.
         */
        private class DXFVertex
        {
            Point3f point  = new Point3f();
            float   extLen = 0.0f;
            int[]   flags  = new int[NUM_FLAGS];
        }

        private BufferedReader in;
        /**
         * Maps a block name to the Aggregate built from its entities. readBlock fills it and
         * readInsert reads it. A second block with the same name replaces the first.
         */
        private HashMap        blocks = new HashMap();
        private HashMap        shaderTable;

        DXFFileReader(
            BufferedReader in,
            HashMap        shaderTable)
        {
            this.in = in;
            this.shaderTable = shaderTable;
        }

        /**
         * Called just after a "BLOCK" line has been matched. It reads header pairs up to the first
         * code 0 line, then dispatches entity names to the same readers used at top level, but
         * into a fresh Aggregate. At ENDBLK the aggregate is stored under the name from code 2, so
         * a block with no code 2 is parsed and then discarded.
         */
        void readBlock()
            throws IOException
        {

            Aggregate object = new Aggregate();

            int[]  flags = new int[NUM_FLAGS];
            String name = null;

            String s;

            while ((s = in.readLine()) != null)
            {
                // Integer.parseInt throws NumberFormatException if a code line is not numeric, and
                // that exception ends the whole load.
                int code = Integer.parseInt(s.trim());
                if (code == 0)
                {
                    // now we expect a new TAG - read until ENDBLK
                    while ((s = in.readLine()) != null)
                    {
                        if (s.equals("3DFACE"))
                        {
                            read3DFace(object);
                        }
                        else if (s.equals("CIRCLE"))
                        {
                            readCircle(object);
                        }
                        else if (s.equals("POLYLINE"))
                        {
                            readPolyline(object);
                        }
                        else if (s.equals("LINE"))
                        {
                            readLine(object);
                        }
                        else if (s.equals("SOLID"))
                        {
                            readSolid(object);
                        }
                        else if (s.equals("INSERT"))
                        {
                            readInsert(object);
                        }
                        else if (s.equals("ENDBLK"))
                        {
                            if (name != null)
                            {
                                blocks.put(name, object);
                            }
                            return;
                        }
                        else
                        {
                            skipEntity(); // a bit inefficent as we should check for ENDBLK too.
                        }
                    }
                    // Reached only when the stream ends before ENDBLK; the method then returns
                    // without storing the block.
                    break;
                }

                // The value line is read before the switch so that every pair consumes exactly two
                // lines, even when its code is ignored.
                s = in.readLine();
                switch (code)
                {
                case 2:
                    name = s;
                    break;
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                    // For example, code 71 with the value "4" stores 4 in flags[1].
                    flags[code - 70] = Integer.parseInt(s.trim());
                    break;
                case 1:
                case 3:
                case 5:
                case 8:
                case 10:
                case 20:
                case 30:
                    break;
                default:
                    System.out.println("unknown code encountered in block: " + code);
                }
            }
        }

        /**
         * Matches whole raw lines, so everything that is neither "BLOCK" nor "ENDSEC" is passed
         * over. This includes the ENDBLK pairs that readBlock leaves unread.
         */
        void readBlocks()
            throws IOException
        {
            in.readLine(); // read 0
            String s;
            while ((s = in.readLine()) != null)
            {
                if (s.equals("BLOCK"))
                {
                    readBlock();
                }
                else if (s.equals("ENDSEC"))
                {
                    break;
                }
            }
        }

        /**
         * Only a circle with nonzero thickness (code 39) produces geometry: a cylinder of the
         * given radius whose axis starts at the centre and runs thickness units along the normal
         * from codes 210/220/230. The normal defaults to (0, 0, 1). A flat circle is consumed and
         * yields nothing.
         */
        void readCircle(Aggregate parentObject)
            throws IOException
        {
            Shader shader = null;

            int[]   flags  = new int[NUM_FLAGS];
            float   radius = 0.0f;
            float   thickness = 0.0f;
            float   x = 0.0f;
            float   y = 0.0f;
            float   z = 0.0f;
            float   nx = 0.0f;
            float   ny = 0.0f;
            float   nz = 1.0f;
            String  s;
            while ((s = in.readLine()) != null)
            {
                int code = Integer.parseInt(s.trim());
                if (code == 0)
                {
                    if (thickness != 0)
                    {
                        // Example: centre (1, 2, 0), thickness 3 and the default normal give an
                        // axis from (1, 2, 0) to (1, 2, 3). A negative thickness points the axis
                        // the other way.
                        Cylinder c = new Cylinder(new Point3f(x, y, z),
                            new Point3f(x + thickness * nx, y + thickness * ny, z + thickness * nz), radius);
                        c.setShader(shader);
                        parentObject.add(c);
                    }
                    return;
                }

                s = in.readLine();
                switch (code)
                {
                case 10:
                    x = Float.parseFloat(s);
                    break;
                case 20:
                    y = Float.parseFloat(s);
                    break;
                case 30:
                    z = Float.parseFloat(s);
                    break;
                case 39:
                    thickness = Float.parseFloat(s);
                    break;
                case 40:
                    radius = Float.parseFloat(s);
                    break;
                case 210:
                    nx = Float.parseFloat(s);
                    break;
                case 220:
                    ny = Float.parseFloat(s);
                    break;
                case 230:
                    nz = Float.parseFloat(s);
                    break;
                case 8:
                    shader = (Shader)shaderTable.get(s);
                    break;
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                    flags[code - 70] = Integer.parseInt(s.trim());
                    break;
                case 5:
                case 62:
                case 67:
                    break;
                default:
                    System.out.println("unknown code encountered in Circle: " + code);
                }
            }

            // Reached only if the stream ends before the code 0 line that should close the circle.
            throw new IOException("malformed Circle");
        }

        /**
         * Reads one vertex's pairs through its terminating code 0 line and returns the record. If
         * the stream ends first, it returns null.
         */
        private DXFVertex readVertex()
            throws IOException
        {
            DXFVertex vertex = new DXFVertex();
            String    s;
            while ((s = in.readLine()) != null)
            {
                int code = Integer.parseInt(s.trim());
                if (code == 0)
                {
                    return vertex;
                }

                s = in.readLine();
                switch (code)
                {
                // Codes 10 through 16 all write x, and likewise 2x write y and 3x write z, so the
                // last value of each axis wins.
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    vertex.point.x = Float.parseFloat(s);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                    vertex.point.y = Float.parseFloat(s);
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    vertex.point.z = Float.parseFloat(s);
                    break;
                case 39:
                    vertex.extLen = Float.parseFloat(s);
                    break;
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                    // For a polyface face record, codes 71 to 73 land in slots 1 to 3, and
                    // readPolyline reads them as vertex indices.
                    vertex.flags[code - 70] = Integer.parseInt(s.trim());
                    break;
                case 5:
                case 6:
                case 8:
                case 41:
                case 42:
                case 43:
                case 50:
                case 62:
                case 67:
                    break;
                default:
                    System.out.println("unknown code encountered in vertex: " + code);
                }
            }

            return null;
        }

        /**
         * Builds one wall quad by lifting the segment p1-p2 by thickness along normal. For
         * example, p1 (0,0,0), p2 (1,0,0), thickness 2 and normal (0,0,1) give (0,0,0), (1,0,0),
         * (1,0,2), (0,0,2). pts is the caller's four-slot array and is overwritten on every call.
         */
        private void addPolygon(Aggregate parentObject, Point3f[] pts, Point3f p1, Point3f p2, float thickness, Vector3f normal, Shader shader)
        {
            pts[0] = p1;
            pts[1] = p2;
            pts[2] = new Point3f(pts[1].x + thickness * normal.x, pts[1].y + thickness * normal.y, pts[1].z + thickness * normal.z);
            pts[3] = new Point3f(pts[0].x + thickness * normal.x, pts[0].y + thickness * normal.y, pts[0].z + thickness * normal.z);

            // Catching the exception here means one zero-area wall does not stop the rest of the
            // entity from being built.
            try
            {
                Polygon polygon = new Polygon(pts);

                polygon.setShader(shader);

                parentObject.add(polygon);
            }
            catch (IllegalArgumentException e)
            {
                // degenerate polygons are skipped
            }
        }

        /**
         * Collects corner points with consecutive duplicates dropped, reorders four corners, and
         * adds the base polygon. If any extrusion code was present, it also adds one wall per edge
         * and a cap polygon shifted by thickness along the extrusion direction.
         */
        void readSolid(Aggregate parentObject)
            throws IOException
        {
            Shader      shader = null;
            ArrayList   pts = new ArrayList();
            Point3f     lPoint = null;
            boolean     extrude = false;
            Vector3f    extrudeDirection = new Vector3f(0, 0, 1);
            float       thickness = 0.0f;

            int[] flags = new int[NUM_FLAGS];
            // x, y and z keep their values across corners, so a corner that omits an axis reuses
            // the previous corner's value on that axis.
            float z = 0.0f;
            float y = 0.0f;
            float x = 0.0f;
            String s;
            while ((s = in.readLine()) != null)
            {
                int code = Integer.parseInt(s.trim());
                if (code == 0)
                {
                    // DXF gives a solid's corners in Z order, so four kept corners are rearranged
                    // from a, b, c, d into a, b, d, c before the polygon is built: its outline
                    // runs 1, 2, 4, 3. This only happens when exactly four distinct consecutive
                    // corners were kept. A solid whose fourth corner repeats the third arrives
                    // here with three points and is used as read.
                    if (pts.size() == 4)
                    {
                        Object tmp = pts.get(3);
                        pts.set(3, pts.get(2));
                        pts.set(2, tmp);
                    }
                    Point3f[] p = (Point3f[])pts.toArray(new Point3f[pts.size()]);
                    Polygon polygon = new Polygon(p);

                    polygon.setShader(shader);

                    parentObject.add(polygon);

                    // Any of codes 39, 210, 220 or 230 sets extrude. If only direction codes
                    // appear, thickness stays 0.
                    if (extrude)
                    {
                        Point3f[] ep = new Point3f[4];

                        // Walls are built for edges i to i+1 plus the closing edge from the last
                        // point to the first, so four corners give four walls and three give
                        // three.
                        for (int i = 0; i != p.length - 1; i++)
                        {
                            addPolygon(parentObject, ep, p[i], p[i + 1], thickness, extrudeDirection, shader);
                        }
                        addPolygon(parentObject, ep, p[p.length - 1], p[0], thickness, extrudeDirection, shader);

                        // The cap reuses the same Point3f objects, moved in place. Example:
                        // thickness 2 and direction (0,0,1) move (1,1,0) to (1,1,2).
                        for (int i = 0; i != p.length; i++)
                        {
                            p[i].x += thickness * extrudeDirection.x;
                            p[i].y += thickness * extrudeDirection.y;
                            p[i].z += thickness * extrudeDirection.z;
                        }

                        polygon = new Polygon(p);

                        polygon.setShader(shader);

                        parentObject.add(polygon);
                    }

                    return;
                }

                s = in.readLine();
                switch (code)
                {
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    if (code <= 16) // 10..16
                    {
                        x = Float.parseFloat(s);
                    }
                    else if (code <= 26) // 20..26
                    {
                        y = Float.parseFloat(s);
                    }
                    else
                    {
                        // A corner is completed when its z arrives, so this code expects x and y
                        // before z. It is compared only with the corner just before it: corners
                        // (0,0,0), (1,0,0), (1,1,0), (1,1,0) keep three points.
                        z = Float.parseFloat(s);
                        if (lPoint != null)
                        {
                            if (lPoint.x == x && lPoint.y == y && lPoint.z == z)
                            {
                                break;
                            }
                            lPoint = new Point3f(x, y, z);
                            pts.add(lPoint);
                        }
                        else
                        {
                            lPoint = new Point3f(x, y, z);
                            pts.add(lPoint);
                        }
                    }
                    break;
                case 39:
                    extrude = true;
                    thickness = Float.parseFloat(s);
                    break;
                case 210:
                    extrude = true;
                    extrudeDirection.x = Float.parseFloat(s);
                    break;
                case 220:
                    extrude = true;
                    extrudeDirection.y = Float.parseFloat(s);
                    break;
                case 230:
                    extrude = true;
                    extrudeDirection.z = Float.parseFloat(s);
                    break;
                case 8:
                    shader = (Shader)shaderTable.get(s);
                    break;
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                    flags[code - 70] = Integer.parseInt(s.trim());
                    break;
                case 5:
                case 62:
                    break;
                default:
                    if (code < 1000) // codes of 1000 and above are ignored silently
                    {
                        System.out.println("unknown code encountered in solid: " + code);
                    }
                }
            }

            throw new IOException("malformed solid");
        }

        /**
         * Adds a copy of a previously read block: every traceable in the block is cloned,
         * transformed by rotation about z (code 50), scale (41/42/43) and translation (10/20/30),
         * and gathered into a new Aggregate added to parentObject. A block must be defined before
         * the INSERT is parsed, because the lookup happens when the insert's code 0 is reached.
         */
        void readInsert(Aggregate parentObject)
            throws IOException
        {
            Shader       shader = null;
            int[]                    flags = new int[NUM_FLAGS];
            String                    name = null;
            float            rotationAngle = 0.0f;
            float                        z = 0.0f;
            float                        y = 0.0f;
            float                        x = 0.0f;
            float                    sx = 1.0f;
            float                    sy = 1.0f;
            float                    sz = 1.0f;

            String            s;
            while ((s = in.readLine()) != null)
            {
                int code = Integer.parseInt(s.trim());
                if (code == 0)
                {
                    // An INSERT with no code 2 name is consumed and adds nothing.
                    if (name != null)
                    {
                        Aggregate block = (Aggregate)blocks.get(name);
                        if (block != null) // inserts of unknown blocks are skipped
                        {
                            Aggregate        copy = new Aggregate();
                            Transform    transform = new Transform();

                            // The transform calls are made in rotate, scale, translate order.
                            // Scale defaults to 1 and the other values to 0.
                            transform.rotate(0, 0, 1, rotationAngle);
                            transform.scale(sx, sy, sz);
                            transform.translate(x, y, z);

                            TraceableIterator  e = block.traceables();

                            while (e.hasNext())
                            {
                                try
                                {
                                    // The clone, not the block's own member, is transformed and
                                    // added. A member whose clone throws
                                    // CloneNotSupportedException is reported on stderr and left
                                    // out of the copy.
                                    Renderable  robj = (Renderable)e.next().clone();

                                    robj.transform(transform);
                                    copy.add(robj);
                                }
                                catch (CloneNotSupportedException e1)
                                {
                                    System.err.println(e1);
                                }
                            }

                            parentObject.add(copy);
                        }
                    }
                    return;
                }

                // Unlike the other readers, this trims the value line, so block names and layer
                // keys are matched without surrounding spaces.
                s = in.readLine().trim();
                switch (code)
                {
                case 2:
                    name = s;
                    break;
                case 8:
                    shader = (Shader)shaderTable.get(s);
                    break;
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                    flags[code - 70] = Integer.parseInt(s);
                    break;
                case 10:
                    x = Float.parseFloat(s);
                    break;
                case 20:
                    y = Float.parseFloat(s);
                    break;
                case 30:
                    z = Float.parseFloat(s);
                    break;
                case 41:
                    sx = Float.parseFloat(s);
                    break;
                case 42:
                    sy = Float.parseFloat(s);
                    break;
                case 43:
                    sz = Float.parseFloat(s);
                    break;
                case 50:
                    rotationAngle = Float.parseFloat(s);
                    break;
                case 51:
                    // The value is parsed and then dropped through to the following break.
                    Float.parseFloat(s); // oblique angle - ignored
                case 5:
                case 6:
                case 62:
                case 67:
                    break;
                default:
                    if (code < 1000) // codes of 1000 and above are ignored silently
                    {
                        System.out.println("unknown code encountered in insert: " + code);
                    }
                }
            }

            throw new IOException("malformed insert");
        }

        /**
         * A LINE produces geometry only when extruded: one wall quad from p1 (codes 1x/2x/3x with
         * 0) to p2 (codes 11/21/31), lifted by thickness along the extrusion direction. A plain
         * line is consumed and adds nothing.
         */
        void readLine(Aggregate parentObject)
            throws IOException
        {
            Shader      shader = null;
            boolean     extrude = false;
            int[]       flags = new int[NUM_FLAGS];
            Vector3f    extrudeDirection = new Vector3f(0, 0, 1);
            float       thickness = 0.0f;
            Point3f     p1 = new Point3f();
            Point3f     p2 = new Point3f();
            String      s;
            while ((s = in.readLine()) != null)
            {
                int code = Integer.parseInt(s.trim());
                if (code == 0)
                {
                    // end of line
                    if (extrude)
                    {
                        Point3f[]   p = new Point3f[4];

                        // Zero-length lines are dropped before a wall is built. A line with p1
                        // (0,0,0) and p2 (0,0,0) yields no polygon even when it has a thickness.
                        if (!p1.equals(p2))
                        {
                            addPolygon(parentObject, p, p1, p2, thickness, extrudeDirection, shader);
                        }
                    }

                    return;
                }

                s = in.readLine();
                switch (code)
                {
                case 10:
                    p1.x = Float.parseFloat(s);
                    break;
                case 11:
                    p2.x = Float.parseFloat(s);
                    break;
                case 20:
                    p1.y = Float.parseFloat(s);
                    break;
                case 21:
                    p2.y = Float.parseFloat(s);
                    break;
                case 30:
                    p1.z = Float.parseFloat(s);
                    break;
                case 31:
                    p2.z = Float.parseFloat(s);
                    break;
                case 39:
                    extrude = true;
                    thickness = Float.parseFloat(s);
                    break;
                case 210:
                    extrude = true;
                    extrudeDirection.x = Float.parseFloat(s);
                    break;
                case 220:
                    extrude = true;
                    extrudeDirection.y = Float.parseFloat(s);
                    break;
                case 230:
                    extrude = true;
                    extrudeDirection.z = Float.parseFloat(s);
                    break;
                case 8:
                    shader = (Shader)shaderTable.get(s);
                    break;
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                    flags[code - 70] = Integer.parseInt(s.trim());
                    break;
                case 5:
                case 6:
                case 62:
                case 67:
                    break;
                default:
                    if (code < 1000) // codes of 1000 and above are ignored silently
                    {
                        System.out.println("unknown code encountered in line: " + code);
                    }
                }
            }

            throw new IOException("malformed line");
        }

        /**
         * Adds a single polygon from pts and skips it if Polygon rejects it. readPolyline reuses
         * one three-slot array for every call.
         */
        private void addTriangle(
            Aggregate   parentObject,
            Shader         shader,
            Point3f[]       pts)
        {
            try
            {
                Polygon polygon = new Polygon(pts);

                polygon.setShader(shader);

                parentObject.add(polygon);
            }
            catch (IllegalArgumentException e)
            {
                // degenerate polygons are skipped
            }
        }

        /**
         * Reads the polyline header pairs and then, at the header's code 0, its VERTEX records up
         * to SEQEND, and turns them into geometry. Extrusion builds walls along the vertex chain.
         * Otherwise, the code 70 bits choose a polygon mesh grid, polyface triangles, or a single
         * polygon for a closed plain polyline.
         */
        void readPolyline(
            Aggregate      parentObject)
            throws IOException
        {
            Shader      shader = null;
            ArrayList   points = new ArrayList();
            boolean     extrude = false;
            int[]       flags = new int[NUM_FLAGS];
            Vector3f    extrudeDirection = new Vector3f(0, 0, 1);
            float       thickness = 0.0f;
            DXFVertex   vertex = new DXFVertex();

            String            s;
            while ((s = in.readLine()) != null)
            {
                int code = Integer.parseInt(s.trim());
                if (code == 0)
                {
                    // The line after the header's code 0 is the first entity name. The header is
                    // expected to be followed directly by its VERTEX records.
                    if ((s = in.readLine()).equals("VERTEX"))
                    {
                        while (s.equals("VERTEX"))
                        {
                            // readVertex stops after its code 0 line, so the readLine that follows
                            // fetches the next entity name.
                            vertex = readVertex();
                            points.add(vertex);

                            s = in.readLine();
                        }
                        if (s.equals("SEQEND"))
                        {
                            // Consumes the SEQEND pairs through the code 0 line that precedes the
                            // next entity, keeping the caller's position consistent.
                            skipEntity();

                            // p holds the vertices' own Point3f objects in file order, including
                            // polyface face records, whose points are also in this list.
                            Point3f[]   p = new Point3f[points.size()];

                            for (int i = 0; i != p.length; i++)
                            {
                                p[i] = ((DXFVertex)points.get(i)).point;
                            }

                            // Walls join consecutive distinct vertices. An open polyline with n
                            // vertices gives at most n - 1 walls, and a closed one adds the wall
                            // from the last vertex to the first.
                            if (extrude)
                            {
                                Point3f[]   ep = new Point3f[4];

                                for (int i = 0; i != p.length - 1; i++)
                                {
                                    DXFVertex v1 = (DXFVertex)points.get(i);
                                    DXFVertex v2 = (DXFVertex)points.get(i + 1);

                                    if (!v1.point.equals(v2.point))
                                    {
                                        addPolygon(parentObject, ep, v1.point, v2.point, thickness, extrudeDirection, shader);
                                    }
                                }

                                if ((flags[BIT_FLAG] & CLOSED) != 0)
                                {
                                    DXFVertex v1 = (DXFVertex)points.get(p.length - 1);
                                    DXFVertex v2 = (DXFVertex)points.get(0);

                                    if (!v1.point.equals(v2.point))
                                    {
                                        addPolygon(parentObject, ep, v1.point, v2.point, thickness, extrudeDirection, shader);
                                    }
                                }
                            }
                            else if ((flags[BIT_FLAG] & THREEDPOLYMESH) != 0)
                            {
                                Point3f[]  tri = new Point3f[3];

                                // Vertices form flags[M] rows of flags[N] columns, stored row by
                                // row. Example: N = 3, row 0, column 1 gives a = p[1], b = p[2], c
                                // = p[5], d = p[4].
                                for (int r = 0; r != flags[M] - 1; r++)
                                {
                                    for (int col = 0; col != flags[N] - 1; col++)
                                    {
                                        Point3f    a = p[r * flags[N] + col];
                                        Point3f    b = p[r * flags[N] + col + 1];

                                        // A cell is skipped when a equals b, b equals c or c
                                        // equals d.
                                        if (a.equals(b))
                                        {
                                            continue;
                                        }

                                        Point3f c = p[(r + 1) * flags[N] + col + 1];

                                        if (b.equals(c))
                                        {
                                            continue;
                                        }

                                        Point3f d = p[(r + 1) * flags[N] + col];

                                        if (c.equals(d))
                                        {
                                            continue;
                                        }

                                        // n is the average of the four corners. The cell is drawn
                                        // as four triangles fanning around it, one per cell edge.
                                        Point3f    n = new Point3f((a.x + b.x + c.x + d.x) / 4, (a.y + b.y + c.y + d.y) / 4, (a.z + b.z + c.z + d.z) / 4);

                                        tri[0] = a;
                                        tri[1] = b;
                                        tri[2] = n;
                                        addTriangle(parentObject, shader, tri);

                                        tri[0] = b;
                                        tri[1] = c;
                                        tri[2] = n;
                                        addTriangle(parentObject, shader, tri);

                                        tri[0] = c;
                                        tri[1] = d;
                                        tri[2] = n;
                                        addTriangle(parentObject, shader, tri);

                                        tri[0] = d;
                                        tri[1] = a;
                                        tri[2] = n;
                                        addTriangle(parentObject, shader, tri);
                                    }
                                }
                            }
                            else if ((flags[BIT_FLAG] & POLYFACEMESH) != 0)
                            {
                                Point3f[]  tri = new Point3f[3];

                                // Each vertex record whose codes 71 to 73 are all nonzero
                                // describes a triangle. Those values are 1-based positions in p.
                                for (int i = 0; i != p.length; i++)
                                {
                                    DXFVertex v = (DXFVertex)points.get(i);

                                    // Only the magnitude of each index is used, so -2 and 2 select
                                    // the same vertex. The record's flags are changed in place.
                                    if (v.flags[1] < 0)
                                    {
                                        v.flags[1] = -v.flags[1];
                                    }

                                    if (v.flags[2] < 0)
                                    {
                                        v.flags[2] = -v.flags[2];
                                    }

                                    if (v.flags[3] < 0)
                                    {
                                        v.flags[3] = -v.flags[3];
                                    }

                                    // only records with three vertex indices describe a face
                                    if (v.flags[1] == 0 || v.flags[2] == 0 || v.flags[3] == 0)
                                    {
                                        continue;
                                    }

                                    // Example: indices 1, 2 and 3 pick p[0], p[1] and p[2].
                                    tri[0] = p[v.flags[1] - 1];
                                    tri[1] = p[v.flags[2] - 1];
                                    tri[2] = p[v.flags[3] - 1];

                                    // Triangles with two coincident corners are skipped. These are
                                    // not wrapped in a try, so skipping them here keeps the
                                    // Polygon constructor from seeing them.
                                    if (tri[0].equals(tri[1]) || tri[1].equals(tri[2]) || tri[2].equals(tri[0]))
                                    {
                                        continue;
                                    }

                                    Polygon polygon = new Polygon(tri);

                                    polygon.setShader(shader);

                                    parentObject.add(polygon);
                                }
                            }
                            else
                            {
                                // A plain polyline without the CLOSED bit has no area and produces
                                // nothing.
                                if ((flags[BIT_FLAG] & CLOSED) != 0)
                                {
                                    Polygon tmp = new Polygon(p);
                                    tmp.setShader(shader);
                                    parentObject.add(tmp);
                                }
                            }

                            return;
                        }
                    }
                }

                s = in.readLine();
                switch (code)
                {
                // Header position and width codes are consumed without effect, so the geometry
                // comes only from the vertices.
                case 10:
                case 20:
                case 30:
                case 40:
                case 41:
                case 5:
                case 6:
                case 62:
                case 66:    // entities follow
                case 67:
                    break;
                case 39:
                    extrude = true;
                    thickness = Float.parseFloat(s);
                    break;
                case 210:
                    extrude = true;
                    extrudeDirection.x = Float.parseFloat(s);
                    break;
                case 220:
                    extrude = true;
                    extrudeDirection.y = Float.parseFloat(s);
                    break;
                case 230:
                    extrude = true;
                    extrudeDirection.z = Float.parseFloat(s);
                    break;
                case 8:
                    shader = (Shader)shaderTable.get(s);
                    break;
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                    flags[code - 70] = Integer.parseInt(s.trim());
                    break;
                default:
                    System.out.println("unknown code encountered in polyline: " + code);
                }
            }

            throw new IOException("malformed polyline");
        }

        /**
         * Collects the face's corners in read order, dropping a corner equal to the one just
         * before it, and adds them as one polygon. Unlike readSolid, it does not reorder the
         * corners. A face whose fourth corner repeats the third becomes a triangle.
         */
        void read3DFace(Aggregate parentObject)
            throws IOException
        {
            Shader      shader = null;
            ArrayList   pts = new ArrayList();
            Point3f     lPoint = null;
            int[]       flags = new int[NUM_FLAGS];
            float   z = 0.0f;
            float   y = 0.0f;
            float   x = 0.0f;
            String      s;
            while ((s = in.readLine()) != null)
            {
                int code = Integer.parseInt(s.trim());
                if (code == 0)
                {
                    try
                    {
                        Polygon polygon = new Polygon((Point3f[])pts.toArray(new Point3f[pts.size()]));

                        polygon.setShader(shader);

                        parentObject.add(polygon);
                    }
                    catch (IllegalArgumentException e)
                    {
                            // degenerate faces are skipped
                    }
                    return;
                }

                s = in.readLine();
                switch (code)
                {
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    if (code <= 16) // 10..16
                    {
                        x = Float.parseFloat(s);
                    }
                    else if (code <= 26) // 20..26
                    {
                        y = Float.parseFloat(s);
                    }
                    else
                    {
                        // As in readSolid, the corner is completed when its z arrives, and x and y
                        // carry over from the previous corner.
                        z = Float.parseFloat(s);
                        if (lPoint != null)
                        {
                            if (lPoint.x == x && lPoint.y == y && lPoint.z == z)
                            {
                                break;
                            }
                            lPoint = new Point3f(x, y, z);
                            pts.add(lPoint);
                        }
                        else
                        {
                            lPoint = new Point3f(x, y, z);
                            pts.add(lPoint);
                        }
                    }
                    break;
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                    flags[code - 70] = Integer.parseInt(s.trim());
                    break;
                case 5:
                case 62:
                case 67:
                    break;
                case 8:
                    shader = (Shader)shaderTable.get(s);
                    break;
                default:
                    System.out.println("unknown code encountered in 3D Face: " + code);
                }
            }

            throw new IOException("malformed 3D face");
        }

        /**
         * Consumes pairs through the next code 0 line, so the caller's next read is the following
         * entity name. It also returns quietly at end of stream.
         */
        void skipEntity()
            throws IOException
        {
            String          s;
            while ((s = in.readLine()) != null)
            {
                if (Integer.parseInt(s.trim()) == 0)
                {
                    return;
                }
                in.readLine(); // there's a value here
            }
        }

        /**
         * Dispatches each entity name to its reader, adding results to parentObject, until an
         * "EOF" line or the end of the stream. Unrecognised entity types are skipped pair by pair.
         */
        void readEntities(Aggregate parentObject)
            throws IOException
        {
            // Consumes the group code line between "ENTITIES" and the first entity name.
            int type = Integer.parseInt(in.readLine().trim());

            String          s;
            while ((s = in.readLine()) != null)
            {
                if (s.equals("3DFACE"))
                {
                    read3DFace(parentObject);
                }
                else if (s.equals("CIRCLE"))
                {
                    readCircle(parentObject);
                }
                else if (s.equals("POLYLINE"))
                {
                    readPolyline(parentObject);
                }
                else if (s.equals("LINE"))
                {
                    readLine(parentObject);
                }
                else if (s.equals("SOLID"))
                {
                    readSolid(parentObject);
                }
                else if (s.equals("INSERT"))
                {
                    readInsert(parentObject);
                }
                else if (s.equals("EOF"))
                {
                    break;
                }
                else
                {
                    skipEntity();
                }
            }
        }

        /**
         * Scans the whole stream for section names. BLOCKS is handled whenever it appears, but
         * only blocks read before ENTITIES can be inserted there.
         */
        void readObjects(Aggregate parentObject)
            throws IOException
        {
            boolean entitiesFound = false;
            String  s;
            while ((s = in.readLine()) != null)
            {
                if (s.equals("BLOCKS"))
                {
                    readBlocks();
                }
                else if (s.equals("ENTITIES"))
                {
                    entitiesFound = true;
                    readEntities(parentObject);
                }
            }

            // A file with blocks but no ENTITIES section still fails, after its blocks have been
            // read.
            if (!entitiesFound)
            {
                throw new IOException("no entity block found!");
            }
        }
    }

    /**
     * Parses the file at once. The shader table is still empty at this point, so every entity gets
     * a null shader.
     */
    public
	DXFFile(
    String geometry)
    throws IOException
    {
        super();
        this.geometry = geometry;
        addGeometry(geometry);
    }

    /**
     * Used only by getInstance, which fills in the path and shaders from the reader before loading
     * the file.
     */
    private
	DXFFile()
    {

    }

    /**
     * Reads this object's description first and loads the file afterwards. The geometry path and
     * the shader table are consumed only by addGeometry, so they must be set before it runs.
     */
    public static Aggregate getInstance(RMLReader reader)
        throws IOException
    {
        DXFFile geom = new DXFFile();
        geom.readObject(reader);

        geom.addGeometry(geom.geometry);

        return geom;
    }

    /**
     * Also registers each shader under its name, which is what lets an entity's layer name select
     * that shader.
     */
    protected void processObject(
    Object obj)
    {
        super.processObject(obj);
        if (obj instanceof Shader)
        {
            Shader    shader = (Shader)obj;

            shaderTable.put(shader.getName(), shader);
        }
    }

    protected void processParameters(
    ParametersMap params)
    {
        super.processParameters(params);
        // The value is cast to String, so a "geometry" parameter of any other type fails with
        // ClassCastException. If the parameter is absent, geometry becomes null.
        geometry = (String)params.get("geometry");
    }

    /**
     * Opens the file at the given path and parses every section into this aggregate.
     */
    private void addGeometry(
    String geometry)
    throws IOException
    {
        BufferedReader rd = new BufferedReader(new FileReader(geometry));

        DXFFileReader obj = new DXFFileReader(rd, shaderTable);

        try
        {
            obj.readObjects(this);
        }
        finally
        {
            // The reader is closed on both success and failure, and any parse exception still
            // propagates to the caller.
            rd.close();
        }
    }
}
