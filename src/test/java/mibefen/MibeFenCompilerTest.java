/*
 * Compiles whole programs and checks them by loading and running the classes written: a miclass
 * with two miclass parents, ordinary classes and interfaces beside miclasses across two files, and
 * a miclass whose parent is found in a jar on the class path. It also checks that a source file
 * that does not exist fails the run with a single error.
 */
package mibefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class MibeFenCompilerTest extends MibeFenTestCase {

    @Test
    public void miclassExtendsTwoMIClasses() throws Exception {
        // Left and Right both define who(), and Both overrides it. Both calls only Right.super,
        // yet Left's field initialiser must still run, so left() gives "left!".
        MibeFenCompiler.Result result = compile(new String[] {"Both.mi",
            "miclass Left {\n"
            + "    private String l = \"left\";\n"
            + "    public String left() { return l + '\\u0021'; }\n"
            + "    public String who() { return \"Left\"; }\n"
            + "    public String greet() { return \"hello from \" + who(); }\n"
            + "}\n"
            + "miclass Right {\n"
            + "    private String r;\n"
            + "    public Right(String r) { this.r = r; }\n"
            + "    public String right() { return r; }\n"
            + "    public String who() { return \"Right\"; }\n"
            + "}\n"
            + "miclass Both extends Left, Right {\n"
            + "    public Both(String r) {\n"
            + "        Right.super(r);\n"
            + "    }\n"
            + "    public String who() { return \"Both\"; }\n"
            + "}\n"});
        assertTrue(result.output.toString(), result.success);

        // $Both's constructor takes a leading null, then Both's own r.
        Object both = make("$Both", new Object[] {null, "right"});
        assertEquals("Both", call(both, "who"));
        assertEquals("left!", call(both, "left"));
        assertEquals("right", call(both, "right"));
        // greet() is inherited from Left, but its call to who() must reach Both's override.
        assertEquals("hello from Both", call(both, "greet"));
    }

    @Test
    public void ordinaryClassesBesideMIClasses() throws Exception {
        // Garden is an ordinary class that builds a miclass through $Square with a leading null,
        // and Path comes from a second, plain .java file. Side 2 gives area 4, and Path adds 5.
        MibeFenCompiler.Result result = compile(new String[] {"Garden.mi",
            "interface Shape {\n"
            + "    int area();\n"
            + "}\n"
            + "miclass Square implements Shape {\n"
            + "    private int side;\n"
            + "    public Square(int side) { this.side = side; }\n"
            + "    public int area() { return side * side; }\n"
            + "}\n"
            + "class Garden {\n"
            + "    private Shape[] beds = { new $Square(null, 2), new Path() };\n"
            + "    public int area() {\n"
            + "        return beds[0].area() + beds[1].area();\n"
            + "    }\n"
            + "}\n",
            "Path.java",
            "class Path implements Shape {\n"
            + "    public int area() { return 5; }\n"
            + "}\n"});
        assertTrue(result.output.toString(), result.success);

        // Garden is not a miclass, so its constructor takes no extra argument.
        Object garden = make("Garden", new Object[0]);
        assertEquals(new Integer(9), call(garden, "area"));
    }

    @Test
    public void miclassFromJarOnClassPath() throws Exception {
        // Writes shapes.Base into the folder lib, which out then names.
        MibeFenCompiler.Result result = compile("lib", ".", new String[] {"shapes/Base.mi",
            "package shapes;\n"
            + "public miclass Base {\n"
            + "    private String name;\n"
            + "    public Base(String name) { this.name = name; }\n"
            + "    public String name() { return name; }\n"
            + "}\n"});
        assertTrue(result.output.toString(), result.success);
        File jar = new File(folder.getRoot(), "shapes.jar");
        // -C changes to the output folder first, so the jar holds the classes under shapes/
        // relative to it.
        Process p = new ProcessBuilder(new String[] {"jar", "cf", jar.getPath(),
            "-C", out.getPath(), "."}).inheritIO().start();
        assertEquals(0, p.waitFor());

        // a missing element before it is passed over
        String missing = new File(folder.getRoot(), "missing.jar").getPath();
        // The second compile writes to out, and the class path lists a jar that does not exist
        // before shapes.jar; Child must still find Base.
        result = compile("out", missing + File.pathSeparator + jar.getPath(), new String[] {"Child.mi",
            "import shapes.Base;\n"
            + "miclass Child extends Base {\n"
            + "    public Child(String name) {\n"
            + "        Base.super(name);\n"
            + "    }\n"
            + "    public String hello() { return \"I am \" + name(); }\n"
            + "}\n"});
        assertTrue(result.output.toString(), result.success);

        // The loader is given the jar besides out, since Base's classes are in lib and the jar but
        // not in out.
        Object child = make("$Child", new Object[] {null, "child"},
                            new URL[] {jar.toURI().toURL()});
        assertEquals("I am child", call(child, "hello"));
    }

    @Test
    public void missingFileFailsTheRun() throws Exception {
        File missing = new File(folder.getRoot(), "Missing.mi");
        // The file is never written, so the run must fail with exactly one error.
        MibeFenCompiler.Result result = MibeFenCompiler.compile(new ArrayList(),
            folder.getRoot(), ".", Collections.singletonList(missing.getPath()));
        assertFalse(result.success);
        assertEquals(1, result.errorCount);
        // Unlike javac's reports, this one must be the very start of output.
        assertTrue(result.output.toString(),
                   result.output.toString().startsWith("error: cannot read: " + missing.getPath()));
    }
}
