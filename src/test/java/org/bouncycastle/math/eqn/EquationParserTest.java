package org.bouncycastle.math.eqn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.bouncycastle.graphics.rt.objects.Algebraic;
import org.junit.Test;

/**
 * The grammar's rules. The parser is static and may be built only once in a JVM, so it is built
 * as the program builds it, by Algebraic, and then pointed at new input.
 */
public class EquationParserTest
{
    static
    {
        new Algebraic("x = 1");
    }

    static String parse(String text)
        throws ParseException
    {
        EquationParser.ReInit(new StringReader(text));

        return EquationParser.equation().toString();
    }

    @Test
    public void powerBindsBeforeJuxtaposition()
        throws ParseException
    {
        assertEquals("2.0x^{2}-1.0", parse("2x^{2} = 1"));
        assertEquals("3.0x^{2}y^{2}z-1.0", parse("3 * x^{2}y^{2} z = 1"));
    }

    @Test
    public void parenthesesTakeAPower()
        throws ParseException
    {
        assertEquals("1.0x^{2}+2.0x+1.0", parse("(x+1)^{2} = 0"));
    }

    @Test
    public void equalsMovesTheRightSideOver()
        throws ParseException
    {
        assertEquals("1.0x-1.0y-2.0", parse("x = y + 2"));
    }

    @Test
    public void divisionAndUnaryMinus()
        throws ParseException
    {
        assertEquals("-0.5x^{2}+0.25y-1.0", parse("-x^{2}/2 - -y/4 = 1"));
    }

    @Test
    public void badInputEndsInParseException()
    {
        String[] bad = { "x^{2} + = 1", "x @ y = 1", "x + 1", "x = 1 )", "x^{1.5} = 0" };

        for (int i = 0; i != bad.length; i++)
        {
            try
            {
                parse(bad[i]);
                fail(bad[i]);
            }
            catch (ParseException e)
            {
                // expected
            }
        }
    }
}
