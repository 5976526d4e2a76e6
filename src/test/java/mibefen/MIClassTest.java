/*
 * Compiles miclasses whose constructors call their parents' constructors explicitly, and one that
 * inherits a static method, then loads and runs them to check the results. Parent calls are
 * written as A.super(...), with literals or with this, and one constructor delegates through
 * this(...).
 */
package mibefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

public class MIClassTest extends MibeFenTestCase {

    @Test
    public void superCallsWithoutArgumentsAndWithLiterals() throws Exception {
        // C() delegates to C(7), which calls both parents' constructors. A sets n to 1 and B
        // stores "bee", so all() must return "1bee".
        MibeFenCompiler.Result result = compile(new String[] {"C.mi",
            "miclass A {\n"
            + "    private int n;\n"
            + "    public A() { n = 1; }\n"
            + "    public int a() { return n; }\n"
            + "}\n"
            + "miclass B {\n"
            + "    private String s;\n"
            + "    public B(String s) { this.s = s; }\n"
            + "    public String b() { return s; }\n"
            + "}\n"
            + "miclass C extends A, B {\n"
            + "    public C() {\n"
            + "        this(7);\n"
            + "    }\n"
            + "    public C(int k) {\n"
            + "        A.super();\n"
            + "        B.super(\"bee\");\n"
            + "    }\n"
            + "    public String all() { return a() + b(); }\n"
            + "}\n"});
        assertTrue(result.output.toString(), result.success);
        assertEquals("1bee", call(make("$C", new Object[] {null}), "all"));

        // a super call passing this, after a method that returns this
        result = compile(new String[] {"Kid.mi",
            "miclass Owned {\n"
            + "    private Object owner;\n"
            + "    public Owned(Object owner) { this.owner = owner; }\n"
            + "    public Object owner() { return owner; }\n"
            + "}\n"
            + "miclass Kid extends Owned {\n"
            + "    public Object me() { return this; }\n"
            + "    public Kid() { Owned.super(this); }\n"
            + "}\n"});
        assertTrue(result.output.toString(), result.success);
        // $Kid's constructor passes this to Owned.super, which stores it as owner.
        Object kid = make("$Kid", new Object[] {null});
        // Both calls must return the same object, so the this passed up is the object that me()
        // returns.
        assertEquals(call(kid, "me"), call(kid, "owner"));
    }

    @Test
    public void inheritedStaticMethod() throws Exception {
        MibeFenCompiler.Result result = compile(new String[] {"Derived.mi",
            "miclass Base {\n"
            + "    public static String kind() { return \"base\"; }\n"
            + "    public String who() { return kind(); }\n"
            + "}\n"
            + "miclass Derived extends Base {\n"
            + "}\n"});
        assertTrue(result.output.toString(), result.success);
        // load returns the Class itself, so call invokes kind() with a null receiver, on $Derived
        // rather than on Base.
        assertEquals("base", call(load("$Derived", new URL[0]), "kind"));
        // who() is inherited from Base and calls the static kind() through a Derived object.
        assertEquals("base", call(make("$Derived", new Object[] {null}), "who"));
    }
}
