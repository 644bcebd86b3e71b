/*
 * Parses one equation read from standard input and prints it, followed by the results of order,
 * dX, dY and dZ on it.
 */
package org.bouncycastle.math.eqn.test;

import org.bouncycastle.math.eqn.Equation;
import org.bouncycastle.math.eqn.EquationParser;
import org.bouncycastle.math.eqn.ParseException;

public class Test {

  static String eqn =
    "x^{4} + y^{4} + z^{4} + 1 - x^{2} - y^{2} - z^{2} - y^{2}z^{2} - z^{2}x^{2} - x^{2}y^{2} = 0";

  public static void main(String[] args) throws ParseException {
    EquationParser eqnp = new EquationParser(System.in);
    // Any ParseException from malformed input is not caught here and ends main.
    Equation eqn = eqnp.equation();
    System.out.println(eqn);
    System.out.println(eqn.order());
    System.out.println(eqn.dX());
    System.out.println(eqn.dY());
    System.out.println(eqn.dZ());
  }

}
