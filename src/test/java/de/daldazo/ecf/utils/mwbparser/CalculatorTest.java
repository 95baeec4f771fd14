package de.daldazo.ecf.utils.mwbparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalculatorTest
{
    private static double eval(String msg, String term)
    {
        Calculator calc = new Calculator();
        assertEquals(0, calc.fcalcTerm(msg, msg.length(), term));
        return calc.getResult();
    }

    @Test
    void evaluatesPrecedenceParenthesesHexAndSignedOperands()
    {
        assertEquals(14.0, eval("", "2+3*4"), 1e-9);
        assertEquals(20.0, eval("", "(2+3)*4"), 1e-9);
        assertEquals(32.0, eval("", "0x1F+1"), 1e-9);
        assertEquals(-6.0, eval("", "2*-3"), 1e-9);
    }

    @Test
    void readsMessageBytesUnsignedAndSigned()
    {
        String msg = "\u0001\u00C8";
        assertEquals(200.0, eval(msg, "@2"), 1e-9);
        assertEquals(-56.0, eval(msg, "#2"), 1e-9);
        assertEquals(0.0, eval(msg, "@3"), 1e-9);
    }

    @Test
    void divisionByZeroGivesErrorAndNaN()
    {
        Calculator calc = new Calculator();
        assertEquals(Calculator.DIV0_ERR, calc.fcalcTerm("", 0, "1/0"));
        assertTrue(Double.isNaN(calc.getResult()));
    }
}
