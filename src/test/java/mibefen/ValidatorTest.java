/*
 * Compiles miclasses that break the miclass rules and checks that each broken rule is reported
 * with its message under the file name and line. The number of errors must equal the number of
 * messages expected. It also checks that two parents defining the same method force the child to
 * define it, and that a child which does so compiles and runs.
 */
package mibefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorTest extends MibeFenTestCase {

    /**
     * Every message must occur after the start of output, and the count must match exactly, so a
     * missing or extra report fails.
     */
    private static void assertReports(MibeFenCompiler.Result result, String[] messages) {
        String output = result.output.toString();
        // The messages are only looked up, so their order in output is free.
        for (int i = 0; i < messages.length; ++i) {
            assertTrue(output, output.indexOf(messages[i]) > 0);
        }
        assertEquals(output, messages.length, result.errorCount);
    }

    @Test
    public void reportsEachRuleAtItsLine() throws Exception {
        assertReports(compile(new String[] {"Counter.mi",
            "abstract miclass Counter {\n"
            + "    int count;\n"
            + "    public Counter() {\n"
            + "        super();\n"
            + "    }\n"
            + "    public int next() {\n"
            + "        return super.hashCode() + count;\n"
            + "    }\n"
            + "    class Inner { }\n"
            + "}\n",
            "Rules.mi",
            "miclass A {\n"
            + "}\n"
            + "miclass B extends A {\n"
            + "    public B() {\n"
            + "        A.super();\n"
            + "        A.super();\n"
            + "    }\n"
            + "    public Bee() {\n"
            + "    }\n"
            + "}\n"
            + "class Outer {\n"
            + "    miclass In {\n"
            + "    }\n"
            + "}\n"}), new String[] {
            "Counter.mi:1: a miclass may not be declared abstract\n"
            + "abstract miclass Counter {\n^\n",
            "Counter.mi:2: all fields in a miclass must be declared private\n",
            "Counter.mi:4: all calls to super() within a miclass must be prefixed "
            + "with a miclass name\n",
            "Counter.mi:7: Calls to a super class's method may not be prefixed with "
            + "\"super.\". Specify the super class's name instead\n"
            + "        return super.hashCode() + count;\n"
            + "               ^\n",
            "Counter.mi:9: a miclass may not contain inner classes\n",
            "Rules.mi:6: A.super() may not be called more than once\n",
            "Rules.mi:8: invalid method declaration; return type required\n"
            + "    public Bee() {\n"
            + "           ^\n",
            "Rules.mi:12: a miclass may not be defined as an inner classes\n"});
    }

    @Test
    public void parentsDefiningTheSameMethod() throws Exception {
        // P and Q each define both hi() and hi(int).
        String parents = "miclass P {\n"
            + "    public String hi() { return \"P\"; }\n"
            + "    public String hi(int n) { return \"P\" + n; }\n"
            + "}\n"
            + "miclass Q {\n"
            + "    public String hi() { return \"Q\"; }\n"
            + "    public String hi(int n) { return \"Q\" + n; }\n"
            + "}\n";
        assertReports(compile(new String[] {"R.mi", parents
            + "miclass R extends P, Q {\n"
            + "}\n"}), new String[] {
            "R.mi:9: miclasses Q and P both define a method hi(), therefore "
            + "miclass R must explicitly define the method.\n",
            "R.mi:9: miclasses Q and P both define a method hi(int), therefore "
            + "miclass R must explicitly define the method.\n"});

        // S defines both methods itself, so the run succeeds.
        MibeFenCompiler.Result result = compile(new String[] {"S.mi", parents
            + "miclass S extends P, Q {\n"
            + "    public String hi() { return \"S\"; }\n"
            + "    public String hi(int n) { return \"S\" + n; }\n"
            + "}\n"});
        assertTrue(result.output.toString(), result.success);
        // hi() on $S must run S's own version.
        assertEquals("S", call(make("$S", new Object[] {null}), "hi"));
    }
}
