/*
 * Runs the compiler on faulty sources and checks how javac's diagnostics reach the user: each
 * error under the source file's own name and line, with that line and a caret, and an exact error
 * count. It also covers javac printing extra output, a rejected option, errors in a file the
 * Parser can't parse, a missing closing brace, and a warning that is shown but not counted.
 */
package mibefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class JavaCompilerTest extends MibeFenTestCase {

    @Test(timeout = 120000)
    public void reportsEveryErrorAtItsLine() throws Exception {
        MibeFenCompiler.Result result = compile(new String[] {"Counter.mi",
            "miclass Counter {\n"
            + "    private int count;\n"
            + "    public int next() {\n"
            + "        return cout + 1;\n"
            + "    }\n"
            + "    public void reset() {\n"
            + "        count = \"zero\";\n"
            + "    }\n"
            + "    public int twice() {\n"
            + "        return next(2);\n"
            + "    }\n"
            + "    protected Counter() { cout = 0; }\n"
            + "}\n"});
        String output = result.output.toString();
        assertEquals(output, 4, result.errorCount);
        // indexOf must be above 0, not just non-negative, so each report must be found and have
        // some text before it.
        assertTrue(output, output.indexOf("Counter.mi:4: error: cannot find symbol\n"
            + "        return cout + 1;\n"
            + "               ^\n"
            + "  symbol:   variable cout\n"
            + "  location: class Counter\n") > 0);
        assertTrue(output, output.indexOf("Counter.mi:7: error: incompatible types: "
            + "String cannot be converted to int\n"
            + "        count = \"zero\";\n"
            + "                ^\n") > 0);
        assertTrue(output, output.indexOf("Counter.mi:10: error: method next in class Counter "
            + "cannot be applied to given types;\n"
            + "        return next(2);\n"
            + "               ^\n") > 0);
        // Only the first three lines of this report are matched, so its symbol and location lines
        // may read as they will.
        assertTrue(output, output.indexOf("Counter.mi:12: error: cannot find symbol\n"
            + "    protected Counter() { cout = 0; }\n"
            + "                          ^\n") > 0);

        // javac's own lines before the errors, and a failure without an error line
        List counter = Collections.singletonList(new File(folder.getRoot(), "Counter.mi").getPath());
        // Compiles the same file straight through MibeFenCompiler, with -verbose making javac
        // print lines of its own among the errors; the count must still be four.
        result = MibeFenCompiler.compile(Collections.singletonList("-verbose"), out, ".", counter);
        assertEquals(4, result.errorCount);
        // javac rejects this option without naming any source line, yet the run must still fail.
        assertFalse(MibeFenCompiler.compile(Collections.singletonList("-Xbogus"), out, ".", counter).success);

        // more errors than a pipe holds, and more of javac's output
        StringBuffer many = new StringBuffer("class Many {\n");
        // 800 'f' characters make each method name, and so each error report, long.
        String name = new String(new char[800]).replace('\0', 'f');
        for (int i = 0; i < 100; ++i) {
            // Each method returns an undeclared g0 to g99, so there is one error per line and 100
            // in all.
            many.append("    int " + name + i + "() { return g" + i + "; }\n");
        }
        result = compile(new String[] {"Many.java", many.append("}\n").toString()});
        assertEquals(100, result.errorCount);
        List manyFile = Collections.singletonList(new File(folder.getRoot(), "Many.java").getPath());
        // With -Xprint the same file must be reported as a success.
        assertTrue(MibeFenCompiler.compile(Collections.singletonList("-Xprint"), out, ".", manyFile).success);
    }

    @Test
    public void miclassWordingAndSyntaxErrorsOnly() throws Exception {
        // Plain is an ordinary class, so Kid extending it breaks a miclass rule. The unknown
        // return type must also be reported with "miclass Kid" as its location, not "class Kid".
        MibeFenCompiler.Result result = compile(new String[] {"Kid.mi",
            "class Plain {\n"
            + "}\n"
            + "miclass Kid extends Plain {\n"
            + "    public Missing get() { return null; }\n"
            + "}\n"});
        String output = result.output.toString();
        assertTrue(output, output.indexOf("Kid.mi:3: error: a miclass can only extend "
            + "another miclass\n"
            + "miclass Kid extends Plain {\n"
            + "                    ^\n") > 0);
        assertTrue(output, output.indexOf("Kid.mi:4: error: cannot find symbol\n"
            + "    public Missing get() { return null; }\n"
            + "           ^\n"
            + "  symbol:   class Missing\n"
            + "  location: miclass Kid\n") > 0);

        // Broken lacks its class's closing brace, so the Parser returns null and the file goes to
        // javac as it stands; javac then finds more than one error.
        result = compile(new String[] {"Broken.mi",
            "class Broken {\n"
            + "    void f() {\n"
            + "        1 + 2;\n"
            + "        int x = 1\n"
            + "    }\n"});
        output = result.output.toString();
        // javac's other error in the file the Parser can't parse is left out
        assertTrue(output, output.indexOf("Broken.mi:4: error: ';' expected\n") > 0);
        // javac's own output keeps the "not a statement" error, while output drops it and two
        // errors are counted.
        assertTrue(result.javaCompilerOutput.indexOf("not a statement") > 0);
        assertFalse(output, output.indexOf("not a statement") >= 0);
        assertEquals(output, 2, result.errorCount);

        result = compile(new String[] {"Open.java",
            "class Open {\n"
            + "    int f() { return 1; }\n"});
        output = result.output.toString();
        assertFalse(result.success);
        assertEquals(output, 1, result.errorCount);
        assertTrue(output, output.indexOf("Open.java:2: error: reached end of file while parsing\n"
            + "    int f() { return 1; }\n") > 0);
    }

    @Test
    public void warningIsShownButNotCounted() throws Exception {
        MibeFenCompiler.Result result = compile(new String[] {"Counter.mi",
            "miclass Counter {\n"
            + "    private Integer start = new Integer(3);\n"
            + "    public int next() { return start.intValue() + 1; }\n"
            + "}\n"});
        String output = result.output.toString();
        assertTrue(output, result.success);
        assertEquals(output, 0, result.errorCount);
        // The warning reaches output while success stays true and the count stays zero.
        assertTrue(output, output.indexOf("Counter.mi:2: warning: [removal]") >= 0);
        // A miclass X is built as $X with a leading null argument; start is 3, so next() gives 4.
        assertEquals(new Integer(4), call(make("$Counter", new Object[] {null}), "next"));
    }
}
