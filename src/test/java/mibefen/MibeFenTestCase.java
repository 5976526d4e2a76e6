/*
 * Writes each given source into a JUnit temporary folder and compiles them all through
 * MibeFenCompiler into an output folder there. It then loads, constructs and calls what was
 * written, by reflection. compile must run before load, make or call, since it sets out, the
 * folder they load from.
 */
package mibefen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Compiles sources written to a temporary folder through MibeFenCompiler,
 * as MibeFen.main does, and loads what it wrote.
 */
public abstract class MibeFenTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each compile; classes are written to this folder and loaded from it.
     */
    protected File out;

    // files: a file name, then its text, for each file
    protected MibeFenCompiler.Result compile(String[] files) throws IOException {
        return compile("out", ".", files);
    }

    protected MibeFenCompiler.Result compile(String outputDir, String classPath,
                                             String[] files) throws IOException {
        List names = new ArrayList();
        // Steps by two: files[i] is a name, possibly with folders as in shapes/Base.mi, and
        // files[i + 1] is its text. An array of odd length fails on the missing text.
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(folder.getRoot(), files[i]);
            // Creates any folders the name contains.
            f.getParentFile().mkdirs();
            FileWriter w = new FileWriter(f);
            w.write(files[i + 1]);
            w.close();
            names.add(f.getPath());
        }
        out = new File(folder.getRoot(), outputDir);
        // No javac options are passed, and the source files are compiled in the order given.
        return MibeFenCompiler.compile(new ArrayList(), out, classPath, names);
    }

    protected Class load(String className, URL[] more) throws Exception {
        // out is searched ahead of the extra URLs, such as a jar.
        URL[] urls = new URL[more.length + 1];
        urls[0] = out.toURI().toURL();
        System.arraycopy(more, 0, urls, 1, more.length);
        return new URLClassLoader(urls).loadClass(className);
    }

    // new className(args...); for a miclass X: new $X(null, args...)
    protected Object make(String className, Object[] args, URL[] more) throws Exception {
        Constructor[] ctors = load(className, more).getDeclaredConstructors();
        for (int i = 0; i < ctors.length; ++i) {
            // Takes the first declared constructor with as many parameters as there are arguments,
            // whatever their types. getDeclaredConstructors has no set order, so with two such
            // constructors either may be used.
            if (ctors[i].getParameterTypes().length == args.length) {
                // Allows constructors that are not public to be called.
                ctors[i].setAccessible(true);
                return ctors[i].newInstance(args);
            }
        }
        throw new AssertionError("no constructor for " + args.length + " arguments");
    }

    protected Object make(String className, Object[] args) throws Exception {
        return make(className, args, new URL[0]);
    }

    // calls a method without arguments; a static one on a Class
    protected Object call(Object target, String method) throws Exception {
        // A Class target stands for a static method; getMethod finds only public methods,
        // including inherited ones.
        Class c = (target instanceof Class) ? (Class) target : target.getClass();
        Method m = c.getMethod(method, new Class[0]);
        m.setAccessible(true);
        // A static method is invoked with a null receiver.
        return m.invoke(target instanceof Class ? null : target, new Object[0]);
    }
}
