/*
 * Reads a 3D Studio file named on the command line, builds materials and triangle meshes from it,
 * and prints the scene's bounding box and the material names. The file is a tree of chunks, each
 * starting with a little-endian 16-bit id and a 32-bit length that counts its own 6-byte header.
 * main calls readChunk(), which descends through readChunk(length, objects), readObjMeshChunk,
 * readObjectBlock and readTriMesh, and each level subtracts its sub-chunks' lengths until its own
 * length is used up. All readers share one stream position, so each case must consume exactly its
 * chunk's bytes. Materials go into shaderTable by name, and a mesh can use a material only if it
 * was read before that mesh.
 */
package org.bouncycastle.graphics.tools;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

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

/**
 * A very basic and limited tool to read 3D studio files.
 */
public class ThreeDStudioDump{
    /**
     * Material read from the file, shaded with the inherited Cook-Torrance terms; name, ambient,
     * alpha and world come from the superclass.
     */
    private static class ThreeDStudioShader
        extends CookTorranceShader
    {
        protected Color3f diffuse = new Color3f();
        protected Color3f specular = new Color3f();
        protected Color3f reflectance = new Color3f();
        protected float roughness = 0.0f;
        protected float reflectionRoughness = 0.0f;
        protected boolean reflectingSurface = false;
        
        /**
         * Reflection depth limit: shade traces no reflected ray once hit.level() reaches 6.
         */
        protected int maxLevel = 6;
        
        public ThreeDStudioShader(
            World   world)
        {
            super(world);
        }
        
        public void setName(
            String  name)
        {
            this.name = name;
        }
        
        public void setAmbient(
            Color3f ambient)
        {
            // Components are copied, so the caller's Color3f may be reused. null, from a colour
            // form readColor does not know, leaves the colour as it was.
            if (ambient != null)
            {
                this.ambient.set(ambient.x, ambient.y, ambient.z);
            }
        }
        
        public void setDiffuse(
            Color3f diffuse)
        {
            if (diffuse != null)
            {
                this.diffuse.set(diffuse.x, diffuse.y, diffuse.z);
            }
        }
        
        public void setSpecular(
            Color3f specular)
        {
            if (specular != null)
            {
                this.specular.set(specular.x, specular.y, specular.z);
            }
        }
        
        /**
         * The argument is a fraction (readPercentage divides by 100), so 0.25 gives roughness
         * 0.75. Values up to 0.01 leave roughness as it was, and a shininess of exactly 1.0 gives
         * roughness 0, so either way isSpecular stays false and no highlight is added.
         */
        public void setShininess(
            double  shininess)
        {
            if (shininess > 0.01)
            {
                this.roughness = (float)(1.0 - shininess);
            }
        }

        /**
         * True if the material was specular.
         */
        public boolean isSpecular()
        {
            // Specular highlights depend only on roughness, which setShininess is the only method
            // here to set.
            return roughness != 0;
        }
        
        /**
         * The flag only ever goes from false to true, so a later all-zero reflectance keeps the
         * surface reflecting.
         */
        public void setReflectance(
            double  r,
            double  g,
            double  b)
        {
            reflectance.set((float)r, (float)g, (float)b);
            if (r != 0 || g != 0 || b != 0)
            {
                reflectingSurface = true;
            }
        }
        
        /**
         * The argument must be non-null; unlike the colour setters, this one reads its fields
         * straight away.
         */
        public void setReflectance(
            Color3f reflectance)
        {
            setReflectance(reflectance.x, reflectance.y, reflectance.z);
        }

        public boolean isReflecting()
        {
            return reflectingSurface;
        }
        
        public void setReflectionRoughness(
            double   r)
        {
            reflectionRoughness = (float)r;
        }
        
        /**
         * Builds the pixel in a fixed order: reset to black, add ambient, diffuse and specular,
         * stop at the depth limit, then add the reflected ray's colour and finally scale by alpha.
         * Returning at the depth limit also skips the alpha scaling.
         */
        public void shade(
            Hit         hit,
            Pixel       pixel)
        {
            //
            // start with black
            //
            pixel.set(0, 0, 0, 1);

            //
            // add the ambient contribution
            //
            pixel.scaledAdd(hit.color(), this.ambientContribution(this.world));

            //
            // add the diffuse contribution
            //
            LightDataList   lights = hit.visibleLights(this.world);
            // The diffuse term is the light contribution scaled by both the hit's colour and this
            // material's diffuse colour.
            pixel.scaledAdd(hit.color(), diffuse, this.diffuseContribution(lights, hit));

            //
            // if we have a roughness, find the specular highlights as well
            //
            if (this.isSpecular())
            {
                pixel.add(this.specularContribution(lights, hit, roughness));
            }

            //
            // If we'd get too deep just return here.
            //
            if (hit.level() >= maxLevel)
            {
                return;
            }

            //
            // Reflect as required.
            //
            if (reflectionRoughness != 0)
            {
                // The normal is perturbed before reflectedRay is built, so a rough reflection
                // scatters the ray; doing it later would have no effect on this hit's reflection.
                hit.perturbN(reflectionRoughness);
            }
            
            if (this.isReflecting())
            {
                Ray ray = hit.reflectedRay();
                Pixel pixelResult = new Pixel();

                // trace the ray
                ray.trace(world, pixelResult);

                pixel.add(pixelResult);
                
                // The ray is disposed only after its result has been added to the pixel.
                ray.dispose();
            }
            
            pixel.scale(alpha);
        }
    }

    /**
     * Parses the chunk tree from one stream, collecting materials in shaderTable and meshes in the
     * Aggregate passed down from readChunk().
     */
    private static class ThreeDStudioReader
    {
        InputStream     in;
        /**
         * Material name to shader; when two materials share a name the first one read stays in the
         * table.
         */
        HashMap         shaderTable = new HashMap();

        World           world;
        /**
         * A non-null value under the key "materials" makes readTriMesh build meshes without
         * shaders.
         */
        HashMap         ignoreFlags = new HashMap();

        ThreeDStudioReader(
            InputStream     in)
        {
            this.in = in;
        }

        /**
         * Little-endian unsigned 16-bit read; bytes 0x4D, 0x4D give 0x4D4D. At end of stream
         * in.read() returns -1, and -1 OR'd with anything shifted stays negative, so callers test
         * for a result below 0 to detect the end.
         */
        int read16()
            throws IOException
        {
            return in.read() | (in.read() << 8);
        }

        /**
         * Little-endian unsigned 32-bit read; the top byte is widened to long so lengths of 2^31
         * and above stay positive. Bytes 0x10, 0, 0, 0 give 16.
         */
        long read32()
            throws IOException
        {
            return in.read() | (in.read() << 8) | (in.read() << 16) | ((long)in.read() << 24);
        }

        float readFloat()
            throws IOException
        {
            // Assembles the four little-endian bytes into IEEE 754 bits; the top byte landing in
            // the sign bit is what a negative float needs.
            return Float.intBitsToFloat(in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24));
        }

        /**
         * Reads bytes up to a zero terminator, which is consumed but not kept; end of stream also
         * ends the name. Bytes are decoded with the platform's default charset, and
         * readObjectBlock counts the name as length() + 1 bytes.
         */
        String readName()
            throws IOException
        {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            int ch;

            while ((ch = in.read()) > 0)
            {
                bOut.write(ch);
            }

            return new String(bOut.toByteArray());
        }

        /**
         * Reads the first sub-chunk of a percentage chunk of enclosingLength bytes and skips the
         * rest of that chunk.
         */
        float readPercentage(
            long    enclosingLength)
            throws IOException
        {
            // Called just after the enclosing percentage chunk's 6-byte header has been read, so
            // the next bytes are the first sub-chunk's header.
            int             chunkId = this.read16();
            long            segLength = read32();
            float           percentage = 0;

            switch (chunkId)
            {
            case PERCENT_INT_CHUNK:
                // Integer percentages are whole numbers, so 75 becomes 0.75.
                percentage = this.read16() / 100.0f;
                break;
            case PERCENT_FLOAT_CHUNK:
                percentage = this.readFloat() / 100.0f;
                break;
            default:
                this.skipChunk(segLength);
            }

            // What remains of the enclosing chunk is its length minus its own header minus the
            // sub-chunk's full length. For a 14-byte shininess chunk holding one 8-byte integer
            // sub-chunk, this skips 0 bytes.
            in.skip(enclosingLength - 6 - segLength);

            return percentage;
        }

        /**
         * Reads the first sub-chunk of a colour chunk of enclosingLength bytes and skips the rest
         * of that chunk: 3D Studio writes a colour twice, as a 0x0011 and a 0x0012 sub-chunk.
         */
        Color3f readColor(
            long    enclosingLength)
            throws IOException
        {
            // Returns null for an unknown colour form; the shader setters treat null as no change.
            int             chunkId = this.read16();
            long            segLength = read32();
            Color3f         color = null;

            switch (chunkId)
            {
            case RGB_FLOAT_CHUNK:
                color = new Color3f(this.readFloat(), this.readFloat(), this.readFloat());
                break;
            case RGB_BYTE_CHUNK:
            case RGB_BYTE_LIN_CHUNK:
                // Byte colours are scaled to 0..1, so 255 becomes 1.0 and 128 about 0.5.
                color = new Color3f(in.read() / 255.0f, in.read() / 255.0f, in.read() / 255.0f);
                break;
            default:
                this.skipChunk(segLength);
            }

            // For a 24-byte colour chunk holding two 9-byte byte-colour sub-chunks, this skips 9
            // bytes, passing over the second copy.
            in.skip(enclosingLength - 6 - segLength);

            return color;
        }

        /**
         * Builds one shader from the sub-chunks of a material chunk, whose header the caller has
         * already read.
         */
        Shader readMaterial(
            long    totalMaterialLength)
            throws IOException
        {
            ThreeDStudioShader          shader = new ThreeDStudioShader(world);
            long                        chunkLength;
            long                        length;
            int                         chunkId;

            // length tracks the material's bytes not yet accounted for, and each sub-chunk's full
            // length is taken off before it is read, so it reaches 0 right after the last one.
            length = totalMaterialLength - 6;

            do
            {
                // A negative id means the stream ended inside the material.
                if ((chunkId = this.read16()) < 0)
                {
                    break;
                }
                chunkLength = read32();
                length -= chunkLength;

                switch (chunkId)
                {
                case AMBIENT_COLOR_CHUNK:
                    shader.setAmbient(this.readColor(chunkLength));
                    break;
                case DIFFUSE_COLOR_CHUNK:
                    shader.setDiffuse(this.readColor(chunkLength));
                    break;
                case SPECULAR_COLOR_CHUNK:
                    shader.setSpecular(this.readColor(chunkLength));
                    break;
                case SHININESS_CHUNK:
                    shader.setShininess(this.readPercentage(chunkLength));
                    break;
                case SHININESS2_CHUNK:
                    this.readPercentage(chunkLength);
                    break;
                case TRANSPARENCY_CHUNK:
                    this.readPercentage(chunkLength);
                    break;
                case MATERIAL_NAME_CHUNK:
                    // The name chunk is expected to hold only the zero-terminated name, since
                    // readName stops at the terminator and nothing skips any bytes after it.
                    shader.setName(this.readName());
                    break;
                default:
                    skipChunk(chunkLength);
                    break;
                case DUMMY_CHUNK:
                    skipChunk(chunkLength);
                    break;
                }
            }
            while (length > 0);

            // The table keeps the first material of each name; the shader returned is still the
            // new one.
            if (this.shaderTable.get(shader.getName()) == null)
            {
                this.shaderTable.put(shader.getName(), shader);
            }

            return shader;
        }

        /**
         * Reads a light's position and its colour chunk; all values are discarded.
         */
        void readLight()
            throws IOException
        {
            float   x = this.readFloat();
            float   y = this.readFloat();
            float   z = this.readFloat();

            int     chunkId = this.read16();
            long    chunkLength = read32();

            Color3f color = this.readColor(chunkLength);
        }

        /**
         * Reads a camera's position, target, roll and lens, 32 bytes in all, and discards them.
         */
        void readCamera()
            throws IOException
        {
            float   x = this.readFloat();
            float   y = this.readFloat();
            float   z = this.readFloat();

            float   tx = this.readFloat();
            float   ty = this.readFloat();
            float   tz = this.readFloat();

            float   roll = this.readFloat();
            float   lens = this.readFloat();
        }


        //
        // Mesh loading
        //

        Object readVertices(
            ArrayList   points)
            throws IOException
        {
            // The vertex count is 16-bit, so a list holds at most 65535 points of 12 bytes each.
            // Points are appended in file order, so a list index is the vertex number that faces
            // refer to.
            int     size = this.read16();

            for (int i = 0; i < size; i++)
            {
                float   x = this.readFloat();
                float   y = this.readFloat();
                float   z = this.readFloat();

                points.add(new Point3f(x, y, z));
            }

            return null;
        }

        /**
         * Reads the face list into vIndex and then the sub-chunks that follow the faces inside the
         * same chunk, such as material assignments.
         */
        Object readFaces(
            long        length,
            Aggregate   objects,
            ArrayList   vIndex,
            ArrayList   pIndex,
            ArrayList   shaders)
            throws IOException
        {
            int                 size = this.read16();

            int     a;

            for (int i = 0; i < size; i++)
            {
                // Each face is three vertex indices followed by a flags word, which is read and
                // discarded.
                a = this.read16();
                int b = this.read16();
                int c = this.read16();
                int flags = this.read16();

                vIndex.add(new short[]{(short)a, (short)b, (short)c});

                // One null per face gives readMeshMaterials a slot for each face index; a null
                // still left later means the face gets the plain shader.
                shaders.add(null);
            }

            // Each face takes 8 bytes (three indices and a flags word), the face count takes 2
            // and the chunk's header 6. For example, 10 faces use 88 bytes.
            long          meshLeftLength = length - 6 - (8 * size + 2);
            long            chunkLength = 0;
            int             chunkId;

            // The loop reads only while bytes remain, so a face list with no sub-chunks reads
            // nothing more.
            while (meshLeftLength > 0)
            {
                if ((chunkId = this.read16()) < 0)
                {
                    return null;
                }
                chunkLength = read32();
                meshLeftLength -= chunkLength;

                switch (chunkId)
                {
                case OBJECT_BLOCK_CHUNK:
                    // nested object block, read into the current aggregate
                    readObjectBlock(chunkLength, objects);
                    break;
                case MESH_MAT_CHUNK:
                    readMeshMaterials(chunkLength, shaders);
                    break;
                case SMOOTH_CHUNK:
                    skipChunk(chunkLength);
                    break;
                default:
                    skipChunk(chunkLength);
                    break;
                }
            }

            return null;
        }
        
        /**
         * Reads a 4x3 matrix, three axes and an origin, into the first three columns of a 4x4
         * array; the matrix is discarded.
         */
        void readTransform()
            throws IOException
        {
            float       a[][] = new float[4][];

            a[0] = new float[4];
            a[1] = new float[4];
            a[2] = new float[4];
            a[3] = new float[4];

            a[0][0] = this.readFloat(); a[0][1] = this.readFloat(); a[0][2] = this.readFloat();
            a[1][0] = this.readFloat(); a[1][1] = this.readFloat(); a[1][2] = this.readFloat();
            a[2][0] = this.readFloat(); a[2][1] = this.readFloat(); a[2][2] = this.readFloat();
            a[3][0] = this.readFloat(); a[3][1] = this.readFloat(); a[3][2] = this.readFloat();
        }

        /**
         * The chunk holds a material name, a count and that many face indices. Faces must already
         * be in shaders, since ArrayList.set throws for an index beyond its size. A name not yet
         * in shaderTable yields null, so those faces keep the plain shader.
         */
        void readMeshMaterials(
            long        length,
            ArrayList   shaders)
            throws IOException
        {
            String          shaderName = this.readName();

            int             size = this.read16();
            Shader          shader = (Shader)shaderTable.get(shaderName);

            for (int i = 0; i < size; i++)
            {
                int     a = this.read16();

                shaders.set(a, shader);
            }
        }

        /**
         * Each texture vertex is two floats, 8 bytes, read and discarded.
         */
        void readTextureVertices()
            throws IOException
        {
            int     size = this.read16();

            for (int i = 0; i < size; i++)
            {
                float   x = this.readFloat();
                float   y = this.readFloat();
            }
        }

        void readSmoothGroup()
            throws IOException
        {
        }

        /**
         * Turns one triangle-mesh chunk into an IndexedMesh and adds it to objects. Vertices,
         * faces and material assignments are collected in the three lists while the sub-chunks are
         * read, and the mesh is built only after all of them are done.
         */
        void readTriMesh(
            long            length,
            Aggregate       objects)
            throws IOException
        {
            // The 6 bytes of this chunk's header were read by the caller.
            long            meshLeftLength = length - 6;
            long            chunkLength;
            int             chunkId;
            ArrayList       vIndex = new ArrayList();
            ArrayList       pIndex = new ArrayList();
            ArrayList       shaders = new ArrayList();

            do
            {
                if ((chunkId = this.read16()) < 0)
                {
                    break;
                }
                chunkLength = read32();
                meshLeftLength -= chunkLength;

                switch (chunkId)
                {
                case VERTEX_LIST_CHUNK:
                    this.readVertices(pIndex);
                    break;
                case FACE_LIST_CHUNK:
                    this.readFaces(chunkLength, objects, vIndex, pIndex, shaders);
                    break;
                case TEX_VERTEX_CHUNK:
                    this.readTextureVertices();
                    break;
                case MESH_COLOR_CHUNK:
                    // The mesh colour body is taken as one byte, which is read and discarded.
                    int     meshColor = in.read();
                    break;
                case TRANSFORM_CHUNK:
                    this.readTransform();
                    break;
                default:
                    skipChunk(chunkLength);
                    break;
                case DUMMY_CHUNK:
                    skipChunk(chunkLength);
                    break;
                }
            }
            while (meshLeftLength > 0);

            // Face and vertex arrays keep file order, so the face indices still point at the right
            // points.
            short[][]               indexArray = (short[][])vIndex.toArray(new short[vIndex.size()][]);
            Point3f[]               points = (Point3f[])pIndex.toArray(new Point3f[pIndex.size()]);

            IndexedMesh             mesh = new IndexedMesh(points, indexArray);

            // Index every material read so far, not just those this mesh uses, then give the plain
            // shader the last index. With two materials in the table they get 0 and 1 in HashMap
            // order, plain gets 2, and each face whose shader is null maps to 2.
            if (ignoreFlags.get("materials") == null)       // we're including the materials
            {
                HashMap         shaderSet = new HashMap();
                short           sIndex = 0;
                ArrayList       shaderList = new ArrayList();

                for (Iterator i = this.shaderTable.keySet().iterator(); i.hasNext();)
                {
                    Shader  shader = (Shader)this.shaderTable.get(i.next());

                    shaderSet.put(shader, new Short(sIndex++));
                    shaderList.add(shader);
                }

                // A face with no material, or one not in the table, has null as its shader,
                // which takes a plain white one.
                ThreeDStudioShader  plain = new ThreeDStudioShader(world);

                plain.setDiffuse(new Color3f(1, 1, 1));
                shaderSet.put(null, new Short(sIndex++));
                shaderList.add(plain);

                short[]     s = new short[shaders.size()];

                for (int j = 0; j != s.length; j++)
                {
                    // Each non-null entry came from shaderTable, so it always has an index in
                    // shaderSet.
                    s[j] = ((Short)shaderSet.get(shaders.get(j))).shortValue();
                }

                mesh.setShader((Shader[])shaderList.toArray(new Shader[shaderList.size()]), s);
            }

            objects.add(mesh);
        }

        /**
         * An object block holds a zero-terminated name followed by sub-chunks; only triangle
         * meshes are read and all other sub-chunks are skipped.
         */
        Object readObjectBlock(
            long            length,
            Aggregate       objects)
            throws IOException
        {
            long            meshLeftLength = length - 6;
            long            chunkLength;
            int             chunkId;

            // A chunk of exactly 6 bytes has no body, so nothing more is read.
            if (meshLeftLength == 0)
            {
                return null;
            }

            String        objectName = this.readName();

            // The name used its characters plus one terminator byte, so a 4-character name takes 5
            // bytes.
            meshLeftLength -= objectName.length() + 1;

            do
            {
                if ((chunkId = this.read16()) < 0)
                {
                    return null;
                }
                chunkLength = read32();

                meshLeftLength -= chunkLength;

                switch (chunkId)
                {
                case TRIMESH_CHUNK:
                    this.readTriMesh(chunkLength, objects);
                    break;
                default:
                    this.skipChunk(chunkLength);
                    break;
                }
            }
            while (meshLeftLength > 0);

            return null;
        }

        /**
         * Reads the editor section: master scale, materials and object blocks, all in file order.
         */
        Object readObjMeshChunk(
            long            length,
            Aggregate       objects)
            throws IOException
        {
            long        meshLeftLength = length - 6;
            long        chunkLength;
            int         chunkId;

            if (meshLeftLength == 0)
            {
                return null;
            }

            do
            {
                if ((chunkId = this.read16()) < 0)
                {
                    return null;
                }
                chunkLength = read32();
                meshLeftLength -= chunkLength;

                switch (chunkId)
                {
                case MASTER_SCALE_CHUNK:
                    // The master scale chunk body is a single 4-byte float, read and discarded.
                    this.readFloat();
                    break;
                case UNKNOWN_2:
                    this.skipChunk(chunkLength);
                    break;
                case MATERIAL_CHUNK:
                    this.readMaterial(chunkLength);
                    break;
                case OBJECT_BLOCK_CHUNK:
                    this.readObjectBlock(chunkLength, objects);
                    break;
                default:
                    this.skipChunk(chunkLength);
                    break;
                }
            }
            while (meshLeftLength > 0);

            return null;
        }

        /**
         * Reads the sub-chunks of the main chunk and returns Integer 1 once they are used up, or
         * null for an empty chunk or end of stream.
         */
        Object readChunk(
            long            length,
            Aggregate       objects)
            throws IOException
        {
            long        meshLeftLength = length - 6;
            long        chunkLength;
            int         chunkId;

            if (meshLeftLength == 0)
            {
                return null;
            }

            do
            {
                if ((chunkId = this.read16()) < 0)
                {
                    return null;
                }
                chunkLength = read32();
                meshLeftLength -= chunkLength;

                switch (chunkId)
                {
                case KF_CHUNK:
                    // The keyframe chunk is read with this same method, so its own sub-chunks take
                    // the default case and are reported as unknown.
                    this.readChunk(chunkLength, objects);
                    break;
                case OBJMESH_CHUNK:
                    this.readObjMeshChunk(chunkLength, objects);
                    break;
                case UNKNOWN_1:
                    this.skipChunk(chunkLength);
                    break;
                default:
                    System.out.println("unknown chunk ignored (" + Integer.toString(chunkId, 16) + ")");
                    this.skipChunk(chunkLength);
                    break;
                }
            }
            while (meshLeftLength > 0);

            return new Integer(1);
        }

        /**
         * Reads the top-level chunk into a new Aggregate and prints the results. An empty stream
         * returns before anything is printed.
         */
        void readChunk()
            throws IOException
        {
            long        chunkLength;
            int         chunkId;

            if ((chunkId = this.read16()) < 0)
            {
                return;
            }

            Aggregate   objects = new Aggregate();

            chunkLength = read32();

            switch (chunkId)
            {
            case MAIN_CHUNK:
                this.readChunk(chunkLength, objects);
                break;
            default:
                System.out.println("unknown chunk ignored in main (" + Integer.toString(chunkId, 16) + ")");
                this.skipChunk(chunkLength);
                break;
            }

            System.out.println("Bounding Box");
            // The bounding box covers every mesh added while the chunk tree was read.
            System.out.println(objects.bBox());
            System.out.println("Materials");
            // Material names print in HashMap order, not file order.
            Iterator it = shaderTable.keySet().iterator();
            while (it.hasNext())
            {
                Shader shader = (Shader)shaderTable.get(it.next());

                System.out.println("material: '" + shader.getName() + "'");
            }
        }

        //
        // skip the rest of a chunk whose 6 byte header has already been read
        //
        void skipChunk(
            long    length)
            throws IOException
        {
            // The length passed is a chunk's full length, so 6 is taken off for the header already
            // read.
            in.skip(length - 6);
        }

        //
        // constants
        //
        private static final int    UNKNOWN_1 = 0x2;

        //
        // Main chunk types
        //
        private static final int    MAIN_CHUNK = 0x4D4D;
        private static final int    MASTER_SCALE_CHUNK = 0x0100;
        private static final int    OBJMESH_CHUNK = 0x3D3D;
        private static final int    UNKNOWN_2 = 0x3D3E;

        private static final int    MATERIAL_CHUNK  = 0xAFFF;
        private static final int    MATERIAL_NAME_CHUNK = 0xA000;
        private static final int    MATERIAL_MAPNAME_CHUNK = 0xA300;
        private static final int    AMBIENT_COLOR_CHUNK   = 0xA010;
        private static final int    DIFFUSE_COLOR_CHUNK   = 0xA020;
        private static final int    SPECULAR_COLOR_CHUNK  = 0xA030;
        private static final int    SHININESS_CHUNK       = 0xA040;
        private static final int    SHININESS2_CHUNK      = 0xA041;
        private static final int    TRANSPARENCY_CHUNK    = 0xA050;

        //
        // material chunks
        //
        private static final int    RGB_FLOAT_CHUNK = 0x10;
        private static final int    RGB_BYTE_CHUNK = 0x11;
        private static final int    RGB_BYTE_LIN_CHUNK = 0x12;

        private static final int    PERCENT_INT_CHUNK = 0x30;
        private static final int    PERCENT_FLOAT_CHUNK = 0x31;

        private static final int    OBJECT_BLOCK_CHUNK = 0x4000;
        private static final int    TRIMESH_CHUNK = 0x4100;
        private static final int    VERTEX_LIST_CHUNK = 0x4110;
        private static final int    FACE_LIST_CHUNK = 0x4120;
        private static final int    MESH_MAT_CHUNK = 0x4130;
        private static final int    TEX_VERTEX_CHUNK = 0x4140;
        private static final int    SMOOTH_CHUNK = 0x4150;
        private static final int    TRANSFORM_CHUNK = 0x4160;
        private static final int    MESH_COLOR_CHUNK = 0x4165;
        private static final int    DIRECT_LIGHT_CHUNK = 0x4600;
        private static final int    CAMERA_CHUNK = 0x4700;

        private static final int    KF_CHUNK = 0xB000;
        private static final int    KFHDR_CHUNK = 0xB00A;
        private static final int    VIEWPORT_LAYOUT_CHUNK = 0x7001;
        private static final int    KF_SEG_CHUNK = 0xB008;
        private static final int    KF_CURTIME_CHUNK = 0xB009;
        private static final int    OBJECT_NODE_TAG_CHUNK = 0xB002;
        private static final int    NODEHDR_CHUNK = 0xB010;

        /**
         * This id is skipped in readMaterial and readTriMesh like any unknown chunk.
         */
        private static final int    DUMMY_CHUNK = 0xffff;
    }

    /**
     * Expects exactly one argument, the file name, and exits with status 1 on wrong usage or on an
     * error while reading.
     */
    public static void main(
        String[]  args)
    {
        if (args.length != 1)
        {
            System.err.println("usage: 3dsdump file_name");
            System.exit(1);
        }
        
        try
        {
            FileInputStream   s = new FileInputStream(args[0]);
            
            // Only the first top-level chunk is read; any bytes after it are ignored.
            new ThreeDStudioReader(s).readChunk();
        }
        catch (EOFException e)
        {
            System.err.println("3dsdump: can't open file " + args[0]);
            System.exit(1);
        }
        catch (IOException e)
        {
            System.err.println("3dsdump: problem reading file " + args[0] + " - " + e.toString());
            System.exit(1);
        }
    }
}
