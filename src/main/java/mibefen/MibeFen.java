package mibefen;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The MibeFen command, a Java compiler whose miclasses may extend
 * several miclasses:
 *
 *     mibefen [-d dir] [-classpath path] [javac options] files...
 */
public class MibeFen {

    // the compiler's class path: the output folder, then the user's path
    static String classPath;

    // loads the classes that the first javac pass compiled
    static ClassLoader loader;

    private static final String _ID_ = "@(#) $Id: MibeFen.java,v 1.1 2026/12/11 00:00:00 devuser Exp $";

    public static void main(String[] args) throws IOException {
        File outputDir = new File(".");
        String userClassPath = ".";
        List options = new ArrayList();
        List files = new ArrayList();

        for (int i = 0; i < args.length; ++i) {
            // Given last, -d or -classpath has no value to take and is passed on to javac as an
            // option.
            if (args[i].equals("-d") && i + 1 < args.length) {
                outputDir = new File(args[++i]);
            } else if ((args[i].equals("-classpath") || args[i].equals("-cp"))
                       && i + 1 < args.length) {
                userClassPath = args[++i];
            } else if (args[i].startsWith("-")) {
                options.add(args[i]);
            } else {
                files.add(args[i]);
            }
        }
        // Exit codes: 2 for usage, 1 for a failed compile, 0 for success.
        if (files.size() == 0) {
            System.err.println("usage: mibefen [-d dir] [-classpath path] [javac options] files...");
            System.exit(2);
        }

        MibeFenCompiler.Result result =
            MibeFenCompiler.compile(options, outputDir, userClassPath, files);
        if (result.errorCount > 0) {
            System.err.println(result.errorCount
                               + (result.errorCount == 1 ? " error" : " errors"));
        }
        System.exit(result.success ? 0 : 1);
    }

    /**
     * Returns the contents of a file.
     */
    static byte[] readFile(File f) throws IOException {
        // The array is sized from the length right now; readFully either fills it all or throws.
        byte[] b = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        try {
            in.readFully(b);
        } finally {
            in.close();
        }
        return b;
    }

    static String getClassPath() {
        return classPath;
    }

    static String getClassPathArgs() {
        return "-classpath " + classPath;
    }

    /**
     * Loads the class <i>className</i> of the package <i>packageName</i>;
     * a nested class may be named with '.'.  Returns null if it can't be
     * found.
     */
    static Class findClass(String packageName, String className) {
        // The default package adds no prefix: ("", "A.B") loads A$B, and ("p", "A.B") loads p.A$B.
        String prefix = (packageName.length() > 0) ? packageName + "." : "";
        try {
            // loader is null until MibeFenCompiler.compile sets it, so this must not run before
            // that.
            return loader.loadClass(prefix + className.replace('.', '$'));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Tells whether a class was generated from a miclass: its interface
     * and its $ class both declare the field $isMIClass$.
     */
    static boolean isMIClass(Class c) {
        // Null counts as not a miclass, so a findClass result can be passed straight in.
        if (c == null) {
            return false;
        }
        try {
            // getDeclaredField ignores inherited fields, so a class that only extends a miclass's
            // class gives false.
            c.getDeclaredField("$isMIClass$");
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }
}
