/*
 * Loads the triangle meshes and materials of a binary 3D Studio file into a ray-tracing aggregate.
 * The reader walks nested chunks, each a little-endian 16-bit id and a 32-bit length that counts
 * its own 6-byte header, going from the main chunk down through the object/mesh chunk to materials
 * and object blocks. Materials become shaders stored by name in a table shared with this
 * aggregate, and each triangle mesh becomes an IndexedMesh with a shader index per face. A
 * material chunk must come before any mesh that names it. An instance is built from a file name,
 * or from an RML description whose parameters and shader objects are taken in before the file is
 * read.
 */
package org.bouncycastle.graphics.rt.models;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import org.bouncycastle.graphics.rt.Hit;
import org.bouncycastle.graphics.rt.LightDataList;
import org.bouncycastle.graphics.rt.Pixel;
import org.bouncycastle.graphics.rt.Ray;
import org.bouncycastle.graphics.rt.Shader;
import org.bouncycastle.graphics.rt.World;
import org.bouncycastle.graphics.rt.objects.Aggregate;
import org.bouncycastle.graphics.rt.objects.IndexedMesh;
import org.bouncycastle.graphics.rt.shaders.CookTorranceShader;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * Aggregate which loads its contents from a 3D Studio file.
 *
 */
public class ThreeDStudioFile
    extends Aggregate
{
    /**
     * World handed to the reader and to every shader it creates.
     */
    private World               outerWorld = null;
    /**
     * Keys taken from the "ignore" parameter; only "materials" is looked up here, and its presence
     * stops per-face shaders being assigned.
     */
    private HashMap             ignoreFlags = new HashMap();
    /**
     * Material name to Shader, filled by processObject and by readMaterial and passed to the
     * reader as the same map, so every mesh draws its shaders from it.
     */
    private HashMap             shaderTable = new HashMap();
    /**
     * Name of the 3D Studio file to load, set by the public constructor or by processParameters
     * from the "geometry" parameter.
     */
    private String          _geometry;

    /**
     * Cook-Torrance-derived shader holding one 3D Studio material; ambient, alpha, name and world
     * are inherited fields.
     */
    private static class ThreeDStudioShader
        extends CookTorranceShader
    {
        protected Color3f     diffuse = new Color3f();
        protected Color3f     specular = new Color3f();
        protected Color3f     reflectance = new Color3f();
        protected float     roughness = 0.0f;
        protected float     reflectionRoughness = 0.0f;
        protected boolean     reflectingSurface = false;

        /**
         * Recursion limit for reflections: a hit whose level is 6 or more gets no reflected ray.
         */
        protected int       maxLevel = 6;

        public ThreeDStudioShader(
            World               world)
        {
            super(world);
        }

        public void setName(
            String              name)
        {
            this.name = name;
        }

        public void setAmbient(
            Color3f     color)
        {
            // null, from a colour form readColor does not know, leaves the colour as it was
            if (color != null)
            {
                ambient.set(color.x, color.y, color.z);
            }
        }

        public void setDiffuse(
            Color3f     color)
        {
            if (color != null)
            {
                diffuse.set(color.x, color.y, color.z);
            }
        }

        public void setSpecular(
            Color3f     color)
        {
            if (color != null)
            {
                specular.set(color.x, color.y, color.z);
            }
        }

        /**
         * Maps a 0..1 shininess to roughness = 1 - shininess, so 0.75 gives 0.25; values of 0.01
         * or less leave roughness as it was, 0 for a new shader, and a shininess of exactly 1.0
         * also gives 0, so either way isSpecular stays false.
         */
        public void setShininess(
            double      shininess)
        {
            if (shininess > 0.01)
            {
                roughness = (float)(1.0 - shininess);
            }
        }

        public boolean isSpecular()
        {
            return roughness != 0.0f;
        }

        /**
         * Any non-zero component marks the surface as reflecting; setting all zero later does not
         * clear the flag.
         */
        public void setReflectance(
            double      red,
            double      green,
            double      blue)
        {
            reflectance.set((float)red, (float)green, (float)blue);

            if (red != 0.0 || green != 0.0 || blue != 0.0)
            {
                reflectingSurface = true;
            }
        }

        public void setReflectance(
            Color3f     color)
        {
            setReflectance(color.x, color.y, color.z);
        }

        public boolean isReflecting()
        {
            return reflectingSurface;
        }

        public void setReflectionRoughness(
            double      roughness)
        {
            reflectionRoughness = (float)roughness;
        }

        /**
         * Builds the colour in order: ambient, diffuse from the visible lights, optional specular,
         * then an optional traced reflection, and finally scales the sum by alpha.
         */
        public void shade(
            Hit                 hit,
            Pixel               pixel)
        {
            // Starts from opaque black so the contributions below simply add up.
            pixel.set(0.0f, 0.0f, 0.0f, 1.0f);

            pixel.scaledAdd(hit.color(), ambientContribution(world));

            // The same visible-light list feeds both the diffuse and the specular terms, so the
            // lights are gathered once.
            LightDataList       list = hit.visibleLights(world);

            pixel.scaledAdd(hit.color(), diffuse, diffuseContribution(list, hit));

            if (isSpecular())
            {
                pixel.add(specularContribution(list, hit, roughness));
            }

            // Stops here at the depth limit, before any reflected ray is traced, so recursion
            // through reflective surfaces ends.
            if (hit.level() >= maxLevel)
            {
                return;
            }

            // The normal is perturbed before reflectedRay is taken, so a non-zero reflection
            // roughness blurs the reflection direction.
            if (reflectionRoughness != 0.0f)
            {
                hit.perturbN(reflectionRoughness);
            }

            if (isReflecting())
            {
                Ray         ray = hit.reflectedRay();
                Pixel       reflected = new Pixel();

                // Tracing into a separate Pixel keeps the local result intact until the reflection
                // is added on.
                ray.trace(world, reflected);

                pixel.add(reflected);

                ray.dispose();
            }

            pixel.scale(alpha);
        }
    }

    /**
     * Recursive-descent parser for the chunk tree; every read method must consume exactly the
     * bytes of its chunk so the parent loop stays aligned on the next header.
     */
    private static class ThreeDStudioReader
    {
        InputStream in;
        HashMap     shaderTable;
        World       world;
        HashMap     ignoreFlags;

        /*
         * chunk identifiers
         */
        private static final int UNKNOWN_1 =               0x0002;

        private static final int MAIN_CHUNK =              0x4D4D;
        private static final int MASTER_SCALE_CHUNK =      0x0100;

        private static final int OBJMESH_CHUNK =           0x3D3D;
        private static final int UNKNOWN_2 =               0x3D3E;

        private static final int MATERIAL_CHUNK =          0xAFFF;
        private static final int MATERIAL_NAME_CHUNK =     0xA000;
        private static final int MATERIAL_MAPNAME_CHUNK = 0xA300;

        private static final int AMBIENT_COLOR_CHUNK =     0xA010;
        private static final int DIFFUSE_COLOR_CHUNK =     0xA020;
        private static final int SPECULAR_COLOR_CHUNK =    0xA030;
        private static final int SHININESS_CHUNK =         0xA040;
        private static final int SHININESS2_CHUNK =        0xA041;
        private static final int TRANSPARENCY_CHUNK =      0xA050;

        private static final int RGB_FLOAT_CHUNK =         0x0010;
        private static final int RGB_BYTE_CHUNK =          0x0011;
        private static final int RGB_BYTE_LIN_CHUNK =      0x0012;

        private static final int PERCENT_INT_CHUNK =       0x0030;
        private static final int PERCENT_FLOAT_CHUNK =     0x0031;

        private static final int OBJECT_BLOCK_CHUNK =      0x4000;
        private static final int TRIMESH_CHUNK =           0x4100;
        private static final int VERTEX_LIST_CHUNK =       0x4110;
        private static final int FACE_LIST_CHUNK =         0x4120;
        private static final int MESH_MAT_CHUNK =          0x4130;
        private static final int TEX_VERTEX_CHUNK =        0x4140;
        private static final int SMOOTH_CHUNK =            0x4150;
        private static final int TRANSFORM_CHUNK =         0x4160;
        private static final int MESH_COLOR_CHUNK =        0x4165;

        private static final int DIRECT_LIGHT_CHUNK =      0x4600;
        private static final int CAMERA_CHUNK =            0x4700;

        private static final int KF_CHUNK =                0xB000;
        private static final int KFHDR_CHUNK =             0xB00A;
        private static final int VIEWPORT_LAYOUT_CHUNK =   0x7001;
        private static final int KF_SEG_CHUNK =            0xB008;
        private static final int KF_CURTIME_CHUNK =        0xB009;

        private static final int OBJECT_NODE_TAG_CHUNK =   0xB002;
        private static final int NODEHDR_CHUNK =           0xB010;

        private static final int DUMMY_CHUNK =             0xFFFF;

        /**
         * Keeps references to the caller's maps, so materials read here land in the outer
         * aggregate's shaderTable.
         */
        ThreeDStudioReader(
            InputStream     i,
            World           w,
            HashMap         ig,
            HashMap         st)
        {
            in = i;
            world = w;
            ignoreFlags = ig;
            shaderTable = st;
        }

        /**
         * Little-endian unsigned 16-bit read, 0..65535; the result is negative if the stream ends
         * on either byte, which the chunk loops use as their end-of-data test.
         */
        int read16()
            throws IOException
        {
            int result = in.read();
            result = result | (in.read() << 8);

            return result;
        }

        /**
         * Little-endian unsigned 32-bit read as a long, for example bytes 10 00 00 00 give 16.
         */
        long read32()
            throws IOException
        {
            long result = in.read();
            result = result | ((long)in.read() << 8);
            result = result | ((long)in.read() << 16);
            result = result | ((long)in.read() << 24);

            return result;
        }

        /**
         * Assembles four little-endian bytes into IEEE 754 bits, so bytes 00 00 80 3F give
         * 0x3F800000, which is 1.0f.
         */
        float readFloat()
            throws IOException
        {
            int result = in.read();
            result = result | (in.read() << 8);
            result = result | (in.read() << 16);
            result = result | (in.read() << 24);

            return Float.intBitsToFloat(result);
        }

        /**
         * Reads bytes up to and including a zero terminator or the end of stream; a leading zero
         * byte gives an empty name.
         */
        String readName()
            throws IOException
        {
            ByteArrayOutputStream   name = new ByteArrayOutputStream();
            int                     ch;

            while ((ch = in.read()) > 0)
            {
                name.write(ch);
            }

            // Bytes are decoded with the platform default charset.
            return new String(name.toByteArray());
        }

        /**
         * Reads the first sub-chunk of a percentage chunk of chunkLength bytes and skips the rest
         * of that chunk.
         */
        float readPercentage(
            long    chunkLength)
            throws IOException
        {
            // The first sub-chunk header sits straight after the outer header, which the caller
            // has already consumed.
            int         id = read16();
            long        length = read32();
            float       percentage = 0.0f;

            switch (id)
            {
            case PERCENT_INT_CHUNK:
                // An integer percentage such as 50 becomes 0.5; an unrecognised sub-chunk type
                // leaves 0.
                percentage = read16() / 100.0f;
                break;
            case PERCENT_FLOAT_CHUNK:
                percentage = (readFloat() / 100.0f);
                break;
            default:
                skipChunk(length);
            }

            // Skips whatever follows the first sub-chunk: a 14-byte shininess chunk holding one
            // 8-byte PERCENT_INT sub-chunk skips 14 - 6 - 8 = 0 bytes.
            in.skip(chunkLength - 6 - length);

            return percentage;
        }

        /**
         * Reads the first sub-chunk of a colour chunk of chunkLength bytes and skips the rest of
         * that chunk: 3D Studio writes a colour twice, as a 0x0011 and a 0x0012 sub-chunk.
         */
        Color3f readColor(
            long    chunkLength)
            throws IOException
        {
            int     id = read16();
            long    length = read32();
            Color3f result = null;

            switch (id)
            {
            case RGB_FLOAT_CHUNK:
                result = new Color3f(readFloat(), readFloat(), readFloat());
                break;
            case RGB_BYTE_CHUNK:
            case RGB_BYTE_LIN_CHUNK:
                // Byte components are scaled to 0..1, so 255 gives 1.0f and 0 gives 0.0f.
                result = new Color3f(
                    in.read() / 255.0f,
                    in.read() / 255.0f,
                    in.read() / 255.0f);
                break;
            default:
                skipChunk(length);
            }

            // With a 24-byte colour chunk holding two 9-byte byte-colour sub-chunks, this skips 24
            // - 6 - 9 = 9 bytes, the second copy.
            in.skip(chunkLength - 6 - length);

            return result;
        }

        /**
         * Parses one material into a new shader, registering it in shaderTable unless a shader of
         * that name is already there.
         */
        Shader readMaterial(
            long    length)
            throws IOException
        {
            ThreeDStudioShader  shader = new ThreeDStudioShader(world);

            // remaining counts the body bytes; each sub-chunk subtracts its full length, so a
            // 40-byte material with a 10-byte name chunk and a 24-byte colour chunk goes 34, 24, 0
            // and stops.
            long remaining = length - 6;

            for (;;)
            {
                int id = read16();

                if (id < 0)
                {
                    // no more chunks
                    break;
                }

                length = read32();
                remaining -= length;

                switch (id)
                {
                // readName consumes the name and its terminator, which is the whole body of this
                // sub-chunk.
                case MATERIAL_NAME_CHUNK:
                    shader.setName(readName());
                    break;
                case AMBIENT_COLOR_CHUNK:
                    shader.setAmbient(readColor(length));
                    break;
                case DIFFUSE_COLOR_CHUNK:
                    shader.setDiffuse(readColor(length));
                    break;
                case SPECULAR_COLOR_CHUNK:
                    shader.setSpecular(readColor(length));
                    break;
                case SHININESS_CHUNK:
                    shader.setShininess(readPercentage(length));
                    break;
                // Read only to consume the sub-chunk and keep the stream aligned.
                case SHININESS2_CHUNK:
                    readPercentage(length);
                    // ignored
                    break;
                case TRANSPARENCY_CHUNK:
                    readPercentage(length);
                    // ... not supported
                    break;
                case DUMMY_CHUNK:
                    skipChunk(length);
                    break;
                default:
                    skipChunk(length);
                }

                if (remaining <= 0)
                {
                    break;
                }
            }

            // The first shader registered under a name wins, so a shader supplied through
            // processObject is not replaced by a file material of the same name; a later duplicate
            // is still returned but not stored.
            if (shaderTable.get(shader.getName()) == null)
            {
                shaderTable.put(shader.getName(), shader);
            }

            return shader;
        }

        void readLight()
            throws IOException
        {
            float   x = readFloat();
            float   y = readFloat();
            float   z = readFloat();
            int     flags = read16();
            long    length = read32();
            Color3f color = readColor(length);
        }

        void readCamera()
            throws IOException
        {
            float   x, y, z;

            x = readFloat(); y = readFloat(); z = readFloat();

            float   target_x, target_y, target_z;

            target_x = readFloat(); target_y = readFloat(); target_z = readFloat();

            float   bank = readFloat();
            float   lens = readFloat();
        }

        /**
         * Reads an unsigned 16-bit vertex count, then three floats per vertex, appending Point3f
         * values in file order so that face indices refer to list positions.
         */
        Object readVertices(
            ArrayList       vertexList)
            throws IOException
        {
            int             flags = read16();

            for (int i = 0; i < flags; i++)
            {
                float   x = readFloat();
                float   y = readFloat();
                float   z = readFloat();

                vertexList.add(new Point3f(x, y, z));
            }

            return null;
        }

        /**
         * Reads the face list, adding one short[3] of vertex indices per face and a null
         * placeholder in faces at the same position, then handles the sub-chunks that follow the
         * faces.
         */
        Object readFaces(
            long            length,
            Aggregate       aggregate,
            ArrayList       triangles,
            ArrayList       vertexList,
            ArrayList       faces)
            throws IOException
        {
            int flags = read16();

            for (int i = 0; i < flags; i++)
            {
                // The fourth value of each face is read only to move past its 8 bytes.
                int     trivertex1 = read16();
                int     trivertex2 = read16();
                int     trivertex3 = read16();
                int     flag = read16();

                short[]     triangle = new short[3];

                // The casts keep the low 16 bits, so an index above 32767 is stored as a negative
                // short.
                triangle[0] = (short)trivertex1;
                triangle[1] = (short)trivertex2;
                triangle[2] = (short)trivertex3;

                triangles.add(triangle);
                // The null stands for "no material" until readMeshMaterials sets this slot by face
                // index.
                faces.add(null);
            }

            // The chunk's 6-byte header, the face count and 8 bytes a face are used; what is
            // left is sub-chunks.
            long    remaining = length - 6 - (flags * 8 + 2);

            while (remaining > 0)
            {
                int id = read16();

                if (id < 0)
                {
                    break;
                }

                length = read32();
                remaining -= length;

                switch (id)
                {
                case MESH_MAT_CHUNK:
                    readMeshMaterials(length, faces);
                    break;
                case OBJECT_BLOCK_CHUNK:
                    readObjectBlock(length, aggregate);
                    break;
                case SMOOTH_CHUNK:
                    skipChunk(length);
                    break;
                default:
                    skipChunk(length);
                }
            }

            return null;
        }

        /**
         * Consumes twelve floats, 48 bytes, filling the first three columns of each of the four
         * rows.
         */
        void readTransform()
            throws IOException
        {
            float[][]       matrix = new float[4][];

            matrix[0] = new float[4];
            matrix[1] = new float[4];
            matrix[2] = new float[4];
            matrix[3] = new float[4];

            matrix[0][0] = readFloat();
            matrix[0][1] = readFloat();
            matrix[0][2] = readFloat();

            matrix[1][0] = readFloat();
            matrix[1][1] = readFloat();
            matrix[1][2] = readFloat();

            matrix[2][0] = readFloat();
            matrix[2][1] = readFloat();
            matrix[2][2] = readFloat();

            matrix[3][0] = readFloat();
            matrix[3][1] = readFloat();
            matrix[3][2] = readFloat();
        }

        /**
         * A name with no entry in shaderTable gives a null shader, so those faces keep the plain
         * white fallback; materials must therefore be read before the mesh that uses them.
         */
        void readMeshMaterials(
            long        length,
            ArrayList   faces)
            throws IOException
        {
            // assign the named material to each listed face
            String          name = readName();
            Shader          shader = (Shader)shaderTable.get(name);

            int             flags = read16();

            for (int i = 0; i < flags; i++)
            {
                int faceId = read16();

                // faceId must be below the number of faces read so far, otherwise set throws
                // IndexOutOfBoundsException.
                faces.set(faceId, shader);
            }
        }

        void readTextureVertices()
            throws IOException
        {
            int     flags = read16();

            for (int i = 0; i < flags; i++)
            {
                float x = readFloat();
                float y = readFloat();
            }
        }

        void readSmoothGroup()
            throws IOException
        {
            // not needed yet
        }

        /**
         * Collects the vertices, faces and face materials of one triangle mesh, builds an
         * IndexedMesh from them and adds it to the aggregate.
         */
        void readTriMesh(
            long            length,
            Aggregate       aggregate)
            throws IOException
        {
            long            remaining = length - 6;
            ArrayList       triangles = new ArrayList();
            ArrayList       vertexList = new ArrayList();
            ArrayList       faces = new ArrayList();

            for (;;)
            {
                int id = read16();

                if (id < 0)
                {
                    break;
                }

                length = read32();
                remaining -= length;

                switch (id)
                {
                case VERTEX_LIST_CHUNK:
                    readVertices(vertexList);
                    break;
                case FACE_LIST_CHUNK:
                    readFaces(length, aggregate, triangles, vertexList, faces);
                    break;
                case TEX_VERTEX_CHUNK:
                    readTextureVertices();
                    break;
                case TRANSFORM_CHUNK:
                    readTransform();
                    break;
                case MESH_COLOR_CHUNK:
                    // Consumes only one byte of this chunk's body.
                    int meshColour = in.read();
                    break;
                case DUMMY_CHUNK:
                    skipChunk(length);
                    break;
                default:
                    skipChunk(length);
                }

                if (remaining <= 0)
                {
                    break;
                }
            }

            // Converts the collected lists to the arrays IndexedMesh takes; an empty mesh gives
            // zero-length arrays.
            short[][]       t = new short[triangles.size()][];

            t = (short[][])triangles.toArray(t);

            Point3f[]       p = new Point3f[vertexList.size()];

            p = (Point3f[])vertexList.toArray(p);

            IndexedMesh     mesh = new IndexedMesh(p, t);

            if (ignoreFlags.get("materials") == null)
            {
                HashMap         shaderSet = new HashMap();
                Short           index;
                short           next = 0;
                ArrayList       shaderList = new ArrayList();

                // Gives every shader in the table an index in HashMap iteration order, so each
                // mesh gets the whole table as its palette, not only the shaders its faces use.
                Iterator        it = shaderTable.keySet().iterator();

                while (it.hasNext())
                {
                    Object  shader = shaderTable.get(it.next());

                    index = new Short(next++);

                    shaderSet.put(shader, index);

                    shaderList.add(shader);
                }

                // A face with no material, or one not in shaderTable, has null as its shader,
                // which takes a plain white one.
                ThreeDStudioShader  plain = new ThreeDStudioShader(world);

                plain.setDiffuse(new Color3f(1, 1, 1));
                shaderSet.put(null, new Short(next++));
                shaderList.add(plain);

                short []        material = new short[faces.size()];

                for (int i = 0; i != material.length; i++)
                {
                    // Looks the face's shader object up in shaderSet; a null face entry resolves
                    // through the null key to the plain shader's index.
                    material[i] = ((Short)shaderSet.get(faces.get(i))).shortValue();
                }

                mesh.setShader((Shader[])shaderList.toArray(new Shader[shaderList.size()]), material);
            }

            aggregate.add(mesh);
        }

        /**
         * Reads an object block: a zero-terminated name, then sub-chunks, of which only triangle
         * meshes are read and the rest are skipped.
         */
        Object readObjectBlock(
            long        length,
            Aggregate   aggregate)
            throws IOException
        {
            long        remaining = length - 6;

            // A block of only its 6-byte header has no body, and returning here avoids reading
            // into the next chunk.
            if (remaining == 0)
            {
                return null;
            }

            String      name = readName();

            // The name's characters plus its zero terminator come off the remaining count.
            remaining -= name.length() + 1;

            for (;;)
            {
                int id = read16();

                if (id < 0)
                {
                    break;
                }

                length = read32();
                remaining -= length;

                switch (id)
                {
                case TRIMESH_CHUNK:
                    readTriMesh(length, aggregate);
                    break;
                default:
                    skipChunk(length);
                }

                if (remaining <= 0)
                {
                    break;
                }
            }

            return null;
        }

        /**
         * Reads the body of the object/mesh chunk, where materials fill shaderTable and object
         * blocks add meshes, in file order.
         */
        Object readObjMeshChunk(
            long        length,
            Aggregate   aggregate)
            throws IOException
        {
            long        remaining = length - 6;

            if (remaining == 0)
            {
                return null;
            }

            for (;;)
            {
                int id = read16();

                if (id < 0)
                {
                    break;
                }

                length = read32();
                remaining -= length;

                switch (id)
                {
                case MATERIAL_CHUNK:
                    readMaterial(length);
                    break;
                case OBJECT_BLOCK_CHUNK:
                    readObjectBlock(length, aggregate);
                    break;
                case MASTER_SCALE_CHUNK:
                    // Consumes the 4-byte scale so the next sub-chunk header is read in the right
                    // place.
                    float   masterScale = readFloat();
                    break;
                case UNKNOWN_2:
                    skipChunk(length);
                    break;
                default:
                    skipChunk(length);
                }

                if (remaining <= 0)
                {
                    break;
                }
            }

            return null;
        }

        /**
         * Reads the body of the main chunk, dispatching its sub-chunks; unknown ids are reported
         * on standard output and skipped by their length.
         */
        Object readChunk(
            long        length,
            Aggregate   aggregate)
            throws IOException
        {
            long        remaining = length - 6;

            if (remaining == 0)
            {
                return null;
            }

            for (;;)
            {
                int id = read16();

                if (id < 0)
                {
                    break;
                }

                length = read32();
                remaining -= length;

                switch (id)
                {
                case UNKNOWN_1:
                    skipChunk(length);
                    break;
                case OBJMESH_CHUNK:
                    readObjMeshChunk(length, aggregate);
                    break;
                case KF_CHUNK:
                    // The keyframe chunk is walked by this same method, so its sub-chunks are
                    // reported as unknown and skipped.
                    readChunk(length, aggregate);
                    break;
                default:
                    System.out.println("unknown chunk ignored (" + Integer.toString(id, 16) + ")");
                    skipChunk(length);
                }

                if (remaining <= 0)
                {
                    break;
                }
            }

            return new Integer(1);
        }

        /**
         * Entry point: reads the single top-level chunk header and parses it if it is the main
         * chunk; bytes after that chunk are not read, and an empty stream returns at once.
         */
        void readChunk(
            Aggregate   aggregate)
            throws IOException
        {
            int             id = read16();

            if (id < 0)
            {
                return;
            }

            long            length = read32();

            switch (id)
            {
            case MAIN_CHUNK:
                readChunk(length, aggregate);
                break;
            default:
                System.out.println("unknown chunk ignored in main (" + Integer.toString(id, 16) + ")");
                skipChunk(length);
            }
        }

        /**
         * The 6-byte header has already been read by the caller, so only the rest of the length is
         * skipped.
         */
        void skipChunk(
            long       length)
            throws IOException
        {
            in.skip(length - 6);
        }
    }

    /**
     * Loads the file at once, so the shaders available to its meshes are only those defined in the
     * file itself.
     */
    public ThreeDStudioFile(
        World           outerWorld,
        String      geometry)
        throws IOException
    {
        this.outerWorld = outerWorld;
        this._geometry = geometry;
        addGeometry(geometry);
    }

    /**
     * Leaves _geometry unset, so addGeometry may only be called once processParameters has filled
     * it in.
     */
    private ThreeDStudioFile(World aWorld)
    {
        this.outerWorld = aWorld;
    }

    /**
     * Builds an aggregate from an RML description: the object is read first so its parameters and
     * shaders are in place, then the 3D Studio file is loaded.
     */
    public static Aggregate getInstance(World aWorld, RMLReader aRMLReader) throws IOException
    {
        ThreeDStudioFile result = new ThreeDStudioFile(aWorld);
        result.readObject(aRMLReader);
        result.addGeometry(result._geometry);
        return result;
    }

    /**
     * Any shader object read alongside this aggregate is registered by name, replacing an earlier
     * entry, and takes precedence over file materials of that name.
     */
    protected void processObject(Object anObject)
    {
        super.processObject(anObject);
        if (anObject instanceof Shader)
        {
            Shader theShader = (Shader)anObject;
            shaderTable.put(theShader.getName(), theShader);
        }
    }

    protected void processParameters(ParametersMap someParameters)
    {
        super.processParameters(someParameters);
        String       ignore = someParameters.getString("ignore", null);

        if (ignore != null)
        {
            // Splits on spaces and commas, so "materials, lights" gives the keys "materials" and
            // "lights".
            StringTokenizer      st = new StringTokenizer(ignore, " ,");

            while (st.hasMoreTokens())
            {
                 ignoreFlags.put(st.nextToken(), Boolean.TRUE);
            }
        }

        // A missing "geometry" parameter leaves the file name null.
        _geometry = (String)someParameters.get("geometry");
    }

    /**
     * Opens the named file and parses it into this aggregate, sharing the ignore flags and shader
     * table with the reader.
     */
    private void addGeometry(
        String      filename)
        throws IOException
    {
        InputStream                 in = new FileInputStream(filename);
        ThreeDStudioReader          reader = new ThreeDStudioReader(in, outerWorld, ignoreFlags, shaderTable);

        try
        {
            reader.readChunk(this);
        }
        finally
        {
            // The stream is closed in finally, so it is released even when parsing throws.
            in.close();
        }
    }
}
