package org.bouncycastle.graphics.rt.util;

import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * Generates gradient noise at a specified point.
 * This class utilizes the singleton pattern to prevent rebuilding the random
 * tables every time a new instance is created.
 */
public class NoiseGenerator
{

  /**
   * B and NUMPTS must stay equal powers of two, because B - 1 is used as a mask over lattice
   * indices that index tables filled for NUMPTS points.
   */
  final static int B = 0x200;

  final static int NUMPTS = 0x200;

  static double EPSILON = 0.0001;

  static int[] p;

  static Vector3f[] g;

  /**
   * This must be declared before generator. Static fields initialise in textual order, and the
   * constructor below draws from rand.
   */
  private static RandomTable rand = new RandomTable();

  private static NoiseGenerator generator = new NoiseGenerator();

  private NoiseGenerator()
  {
    // The tables are static, so they are built only once, even if another instance is created.
    if (g != null)
    {
      return;
    }
    // The size is 2 * 512 + 2 = 1026, so the doubled lookups such as p[i + r1[1]] and g[b + r1[2]]
    // (at most 1022) never need wrapping.
    g = new Vector3f[B + B + 2];
    p = new int[B + B + 2];
    int i;
    // Generate a random set of unit vectors to be used as the gradient
    // vectors.
    for (i = 0; i < NUMPTS; i++)
    {
      Vector3f v = new Vector3f();
      double l;
      do
      {
        v.set(2.0f * rand.getRandNum() - 1.0f, 2.0f * rand.getRandNum() - 1.0f,
            2.0f * rand.getRandNum() - 1.0f);
        l = v.dot(v);
      } while (l > 1.0 || l < EPSILON);
      v.normalize();
      g[i] = v;
    }
    for (i = 0; i < NUMPTS; i++)
    {
      p[i] = i;
    }
    // Generate the permutation tables
    int j, k;
    for (i = 0; i < NUMPTS; i++)
    {
      // j lies in 0..510. Since RandomTable is a fixed sequence, the tables and all noise values
      // are identical on every run.
      j = (int) (rand.getRandNum() * (NUMPTS - 1));
      k = p[i];
      p[i] = p[j];
      p[j] = k;
    }
    // Duplicate the permutation tables
    for (i = 0; i < (NUMPTS + 2); i++)
    {
      p[NUMPTS + i] = p[i];
      g[NUMPTS + i] = g[i];
    }
  }

  // Curve value used to hide the linear interpolation step
  private float s_curve(float t)
  {
    // This is 3t^2 - 2t^3. It has zero slope at t = 0 and t = 1, so the lattice cells join
    // smoothly. For example, s(0.5) = 0.5.
    return t * t * (3.0f - 2.0f * t);
  }

  // Linear interpolation between a and b
  private float lerp(float t, float a, float b)
  {
    return a + t * (b - a);
  }

  // Dot product of the gradient with the offset to the lattice point
  private float at(Vector3f gradient, float rx, float ry, float rz)
  {
    return rx * gradient.x + ry * gradient.y + rz * gradient.z;
  }

  public static NoiseGenerator getInstance()
  {
    return generator;
  }

  public float getNoise(Tuple3f p1)
  {
    float u, v, w;
    float s0, s1;
    int[] r1 = new int[3];
    int[] r2 = new int[3];
    int b00, b10, b01, b11;
    float x0, y0, z0;
    float rx0, rx1, ry0, ry1, rz0, rz1;
    int i, j;
    // Offset the coordinates into the positive range
    x0 = p1.x + 10000.0f;
    if (x0 < 0.0)
    {
      x0 += 10000.0f;
    }
    r1[0] = ((int) x0 & (B - 1));
    r2[0] = (r1[0] + 1) & (B - 1);
    rx0 = x0 - (int) x0;
    rx1 = rx0 - 1.0f;
    y0 = p1.y + 10000.0f;
    if (y0 < 0.0)
    {
      y0 += 10000.0f;
    }
    r1[1] = ((int) y0 & (B - 1));
    r2[1] = (r1[1] + 1) & (B - 1);
    ry0 = y0 - (int) y0;
    ry1 = ry0 - 1.0f;
    z0 = p1.z + 10000.0f;
    if (z0 < 0.0)
    {
      z0 += 10000.0f;
    }
    r1[2] = ((int) z0 & (B - 1));
    r2[2] = (r1[2] + 1) & (B - 1);
    rz0 = z0 - (int) z0;
    rz1 = rz0 - 1.0f;
    i = p[r1[0]];
    j = p[r2[0]];
    b00 = p[i + r1[1]];
    b10 = p[j + r1[1]];
    b01 = p[i + r2[1]];
    b11 = p[j + r2[1]];
    u = s_curve(rx0);
    v = s_curve(ry0);
    w = s_curve(rz0);
    s0 = lerp(v, lerp(u, at(g[b00 + r1[2]], rx0, ry0, rz0), at(g[b10 + r1[2]],
            rx1, ry0, rz0)), lerp(u, at(g[b01 + r1[2]], rx0, ry1, rz0), at(
            g[b11 + r1[2]], rx1, ry1, rz0)));
    s1 = lerp(v, lerp(u, at(g[b00 + r2[2]], rx0, ry0, rz1), at(g[b10 + r2[2]],
            rx1, ry0, rz1)), lerp(u, at(g[b01 + r2[2]], rx0, ry1, rz1), at(
            g[b11 + r2[2]], rx1, ry1, rz1)));
    return 1.5f * lerp(w, s0, s1);
  }

  static float OFFSET1 = 1000.1234f;
  static float OFFSET2 = 2000.1234f;
  static float OFFSET3 = 4000.1233f;

  public Vector3f getNoiseV(Tuple3f p1)
  {
    Vector3f n = new Vector3f();
    // Three widely separated sample points give three components that do not visibly track each
    // other.
    n.set(p1.x - OFFSET1, p1.y - OFFSET1, p1.z - OFFSET1);
    float u, v, w;
    u = getNoise(n);
    n.set(p1.x + OFFSET1, p1.y - OFFSET2, p1.z + OFFSET3);
    v = getNoise(n);
    n.set(p1.x + OFFSET2, p1.y + OFFSET2, p1.z + OFFSET2);
    w = getNoise(n);
    n.set(u, v, w);
    return n;
  }
}
