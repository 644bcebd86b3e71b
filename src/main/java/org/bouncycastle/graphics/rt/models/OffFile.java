/*
 * Builds an indexed mesh from OFF text files: a geometry file of vertex positions and polygon
 * index lists, plus an optional face-colour file (.ipc) or vertex-normal file (.vnm). Each file is
 * parsed at most once per successful read, and the result is kept in a static map keyed by file
 * name, so later meshes naming the same file share the same arrays. Meshes come from the public
 * constructors, which take file names, or from getInstance, where processParameters takes the file
 * names from the parameters "geometry", "faceColors" and "vertexNormals". Indices in all files are
 * one-based and are stored zero-based.
 */
package org.bouncycastle.graphics.rt.models;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.bouncycastle.graphics.rt.objects.IndexedMesh;
import org.bouncycastle.graphics.rt.tools.io.RMLReader;
import org.bouncycastle.graphics.rt.util.ParametersMap;

/**
 * Off file class.
 */
public class OffFile extends IndexedMesh {
	
	// geometries parsed from off-files
	//
	private static HashMap geometries = new HashMap();
	
	// face color vectors parsed from off-ipc-files
	//
	private static HashMap faceColors = new HashMap();
	
	// vertex normal vectors parsed from off-vnm-files
	//
	private static HashMap vertexNormals = new HashMap();
	
	/**
	 * Storage class for geometries parsed from off-files
	 */
	private static class GeometryHdl {
		/**
		 * Shared by every mesh built from the same file name, so changes to these arrays show in
		 * all of them.
		 */
		Point3f[] verts;
		short[][] polys;
	} // ~ Class
	
	/**
	 * Storage class for face color vectors parsed from off-ipc-files
	 */
	private static class FaceColorsHdl {
		int nColors = 0;
		Color3f[] colors = null;
		short[] colorIndexes = null;
	} // ~ Class
	
	/**
	 * Storage class for vertex normal vectors parsed from off-vnm-files
	 */
	private static class VertexNormalsHdl {
		Vector3f[] norms;
		short[][] polys;
	} // ~ Class
	
	/**
	 * Constructor.
	 */
	public OffFile(String fileName) throws IOException {
		// The second getGeometry call is a cache hit, because the first call stored the parsed
		// result, so the file is read only once.
		super(getGeometry(fileName).verts, getGeometry(fileName).polys);
	}
	
	/**
	 * Constructor.
	 */
	public OffFile(String fileName, boolean cw) throws IOException {
		super(getGeometry(fileName).verts, getGeometry(fileName).polys, cw);
	}
	
	/**
	 * Constructor.
	 */
	public OffFile(String geom, String auxInf, boolean solid) throws IOException {
		super(getGeometry(geom).verts, getGeometry(geom).polys, solid);
		// The auxiliary file's kind is chosen only by its suffix; any other suffix adds nothing to
		// the mesh.
		if (auxInf.endsWith(".ipc")) {
			FaceColorsHdl hdl = getIpcFile(auxInf);
			setColors(hdl.colors, hdl.colorIndexes);
		}
		else if (auxInf.endsWith(".vnm")) {
			VertexNormalsHdl hdl = getVnmFile(auxInf);
			setVertexNormals(hdl.norms, hdl.polys);
		}
	}
	
	/**
	 * Constructor.
	 */
	private OffFile() {
	}
	
	/**
	 * Create geometry read from rml reader.
	 */
	public static IndexedMesh getInstance(RMLReader reader) throws IOException {
		// This constructor sets no geometry; in this class, processParameters is where geometry,
		// colours and normals are set from the parameter map.
		OffFile instance = new OffFile();
		instance.readObject(reader);
		return instance;
	}
	
	/**
	 * Set parameters read from file.
	 */
	protected void processParameters(ParametersMap params) {
		super.processParameters(params);
		
		// IOException is not declared here, so it is rethrown unchecked, keeping only its message
		// text.
		try {
			GeometryHdl hdl = getGeometry((String)params.get("geometry"));
			init(hdl.verts, hdl.polys);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		// Colours and normals are independent, so both may be applied, colours first.
		if (params.get("faceColors") != null) {
			try {
				FaceColorsHdl hdl = getIpcFile((String)params.get("faceColors"));
				setColors(hdl.colors, hdl.colorIndexes);
			}
			catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
		}
		if (params.get("vertexNormals") != null) {
			try {
				VertexNormalsHdl hdl = getVnmFile((String)params.get("vertexNormals"));
				setVertexNormals(hdl.norms, hdl.polys);
			}
			catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
		}
	}
	
	/**
	 * Get geometry from OFF-file.
	 */
	private static GeometryHdl getGeometry(String fileName) throws IOException {
		// check cache
		//
		GeometryHdl hdl = (GeometryHdl)geometries.get(fileName);
		// A cached entry is returned as is, without checking whether the file has changed since.
		if (hdl != null) {
			return hdl;
		}
		
		// open file
		//
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		hdl = new GeometryHdl();
		
		// get header
		//
		String line = reader.readLine();
		// The header must have exactly three whitespace-separated counts: vertices, polygons and a
		// third count.
		StringTokenizer strtok = new StringTokenizer(line);
		if (strtok.countTokens() != 3) {
			throw new IOException("OffFile: bad header in off file.");
		}
		int nVerts = Integer.parseInt(strtok.nextToken());
		int nPlys = Integer.parseInt(strtok.nextToken());
		int nInds = Integer.parseInt(strtok.nextToken());
		
		// get vertices
		//
		hdl.verts = new Point3f[nVerts];
		// Each vertex line must hold exactly three numbers, parsed as x, y and z.
		for (int index = 0; index != nVerts; index++) {
			line = reader.readLine();
			strtok = new StringTokenizer(line);
			if (strtok.countTokens() != 3) {
				throw new IOException("OffFile: bad vertex line in off file.");
			}
			hdl.verts[index] = new Point3f(Float.valueOf(strtok.nextToken()).floatValue(),
					Float.valueOf(strtok.nextToken()).floatValue(),
					Float.valueOf(strtok.nextToken()).floatValue());
		}
		
		// get indexes lists
		//
		hdl.polys = new short[nPlys][];
		for (int index = 0; index != nPlys; index++) {
			line = reader.readLine();
			strtok = new StringTokenizer(line);
			// The first token gives the polygon's index count; for example "3 1 2 4" gives {0, 1,
			// 3}. If the line runs out of tokens early, the remaining entries stay 0.
			short[] indexes = new short[Integer.parseInt(strtok.nextToken())];
			for (int i = 0; (i != indexes.length) && strtok.countTokens() != 0; i++) {
				// Converting from one-based to zero-based happens here, and the cast keeps only
				// the low 16 bits of the value.
				indexes[i] = (short)(Integer.parseInt(strtok.nextToken()) - 1);
			}
			hdl.polys[index] = indexes;
		}
		
		reader.close();
		
		// store new geometry instance to cache
		//
		geometries.put(fileName, hdl);
		
		return hdl;
	}
	
	/**
	 * Get face colors vector from OFF-IPC-file.
	 */
	private FaceColorsHdl getIpcFile(String fileName) throws IOException {
		// check cache
		//
		FaceColorsHdl hdl = (FaceColorsHdl)faceColors.get(fileName);
		if (hdl != null) {
			return hdl;
		}
		
		// open file
		//
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		hdl = new FaceColorsHdl();
		
		// get header
		//
		String line = reader.readLine();
		StringTokenizer strtok = new StringTokenizer(line);
		// The header must hold exactly two counts: colours, then colour indexes.
		if (strtok.countTokens() != 2) {
			throw new IOException("OffFile: bad header in off-ipc file.");
		}
		hdl.nColors = Integer.parseInt(strtok.nextToken());
		int nInds = Integer.parseInt(strtok.nextToken());
		
		hdl.colors = new Color3f[hdl.nColors];
		for (int index = 0; index != hdl.nColors; index++) {
			line = reader.readLine();
			strtok = new StringTokenizer(line);
			if (strtok.countTokens() != 3) {
				throw new IOException("OffFile: bad color line in off-ipc file.");
			}
			hdl.colors[index] = new Color3f(Float.valueOf(strtok.nextToken()).floatValue(),
					Float.valueOf(strtok.nextToken()).floatValue(),
					Float.valueOf(strtok.nextToken()).floatValue());
		}
		
		// The index count from the header sets how many index lines follow.
		hdl.colorIndexes = new short[nInds];
		for (int index = 0; index != hdl.colorIndexes.length; index++) {
			line = reader.readLine();
			// Each index sits alone on its own line and is parsed without trimming, so surrounding
			// spaces cause a NumberFormatException; for example "2" selects colors[1].
			hdl.colorIndexes[index] = (short)(Integer.parseInt(line) - 1);
		}
		
		reader.close();
		
		// store new face color instance to cache
		//
		faceColors.put(fileName, hdl);
		
		return hdl;
	}
	
	/**
	 * Get vertex normals vector from OFF-VNM-file.
	 */
	private VertexNormalsHdl getVnmFile(String fileName) throws IOException {
		// check cache
		//
		VertexNormalsHdl hdl = (VertexNormalsHdl)vertexNormals.get(fileName);
		if (hdl != null) {
			return hdl;
		}
		
		// open file
		//
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		hdl = new VertexNormalsHdl();
		
		// get header
		//
		String line = reader.readLine();
		StringTokenizer strtok = new StringTokenizer(line);
		// The header holds the normal count, the polygon count and a third count, in the same
		// layout as the geometry header.
		if (strtok.countTokens() != 3) {
			throw new IOException("OffFile: bad header in off-ipc file.");
		}
		int nNorms = Integer.parseInt(strtok.nextToken());
		int nPlys = Integer.parseInt(strtok.nextToken());
		int nInds = Integer.parseInt(strtok.nextToken());
		
		hdl.norms = new Vector3f[nNorms];
		for (int index = 0; index != nNorms; index++) {
			line = reader.readLine();
			strtok = new StringTokenizer(line);
			if (strtok.countTokens() != 3) {
				throw new IOException("OffFile: bad normal line in .vnm file.");
			}
			hdl.norms[index] = new Vector3f(Float.valueOf(strtok.nextToken()).floatValue(),
					Float.valueOf(strtok.nextToken()).floatValue(),
					Float.valueOf(strtok.nextToken()).floatValue());
		}
		
		// get index lists
		//
		hdl.polys = new short[nPlys][];
		// Polygon lines have the same layout as in the geometry file, but their indices select
		// entries of norms rather than vertices.
		for (int index = 0; index != nPlys; index++) {
			line = reader.readLine();
			strtok = new StringTokenizer(line);
			short[] indexes = new short[Integer.parseInt(strtok.nextToken())];
			for (int i = 0; (i != indexes.length) && strtok.countTokens() != 0; i++) {
				indexes[i] = (short)(Integer.parseInt(strtok.nextToken()) - 1);
			}
			hdl.polys[index] = indexes;
		}
		
		reader.close();
		
		// store new normal instance to cache
		//
		vertexNormals.put(fileName, hdl);
		
		return hdl;
	}
	
} // ~ Class
