package mibefen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class has methods for scanning packages in the class path for classes.
 */
class PackageScanner {

     private static final String _ID_ =
        "@(#) $Id: PackageScanner.java,v 1.4 2002/03/25 20:42:53 devuser Exp $";

    /**
     * Returns a collection of {@code Class} objects that correspond to all
     * classes having the given <i>packageName</i> and that can be found in
     * the current compiler's class path.
     *
     * @param packageName the package name (possibly the unnamed package)
     * @return the collection of classes in the given package
     */
    public static Collection getClasses(String packageName) {
        Collection classes = new ArrayList();
	// The pattern is a regular expression, so a run of adjacent separators splits as one and
	// yields no empty entry between them.
	String[] pathList =
	    MibeFen.getClassPath().split(File.pathSeparator + "+");

        // Results follow class path order. A class found under two entries may be added twice.
        for (int i = 0; i < pathList.length; ++i) {
            File entry = new File(pathList[i]);

            if (entry.isDirectory()) {
                classes.addAll(scanDirectory(entry, packageName));
            } else if (entry.isFile()) {
                classes.addAll(scanArchive(entry, packageName));
            }
        }
        return classes;
    }

    /**
     * Loads and returns the {@code Class} named <i>className</i> which is
     * to be found in the package <i>packageName</i>, using
     * {@code Class.forName}.
     *
     * @param packageName the package containing <i>className</i>
     * @param className the class name within the package, maybe with dots
     *                  instead of '$'s for nested classes
     * @return the class
     * @throws ClassNotFoundException if <i>className</i> cannot be found
     */
    public static Class getClass(String packageName, String className)
        throws ClassNotFoundException {

        String prefix = (packageName.length() > 0) ? packageName + "." : "";

        // Every dot in className becomes '$', so className must not carry its package. For
        // example, "a.b" with "Outer.Inner" loads "a.b.Outer$Inner".
        return Class.forName(prefix + className.replace('.', '$'));
    }

    /**
     * Loads and returns the {@code Class} indicated by the import
     * information contained in <i>importInfo</i>.
     *
     * @param importInfo a parser generated object describing the import
     *                   information for a class or interface
     * @return the class
     * @throws ClassNotFoundException if the import does not specify a valid
     *                                class
     */
    public static Class getClass(Parser.ImportInfo importInfo)
        throws ClassNotFoundException {
        return getClass(importInfo.packageName, importInfo.className);
    }

   // ----------------------------------------------------------------------
   //   Helper methods
   // ----------------------------------------------------------------------

    /**
     * Scans the directory <i>dir</i> for class files in the given package
     * (<i>packageName</i>). For each class found, calls
     * {@code MibeFen.findClass} to try to load it.
     *
     * @param dir the directory to scan
     * @param packageName the package name containing the classes
     * @return the collection of MibeFen classes
     */
    private static Collection scanDirectory(File dir, String packageName) {

        Collection classes = new ArrayList();
        File pkgDir = findPackageDir(dir, packageName);

        if (pkgDir != null) {
            String prefix = packageName.length() > 0 ? packageName + "." : "";
            String[] names = pkgDir.list();

            for (int i = 0; i < names.length; ++i) {
                if (names[i].endsWith(".class")) {
                    Class klasse =
                        MibeFen.findClass(packageName,
                                         names[i].substring(0, names[i].length() - 6));
                    // Names that findClass rejects by returning null are left out.
                    if (klasse != null) {
                        classes.add(klasse);
                    }
                }
            }
        }
        return classes;
    }

    /**
     * Descends from the directory <i>dir</i> along the components of the
     * package name <i>thisPack</i>; returns the package directory, or
     * <code>null</code> if it does not exist.
     */
    private static File findPackageDir(File dir, String thisPack) {
        // The recursion consumes one component per call: "a.b.c" descends into a, then b, then c,
        // and ends when the rest is empty.
        if (thisPack.length() == 0) {
            return dir;
        } else {
            String subPack;
            String restPack;
            int period = thisPack.indexOf('.');
            if (period >= 0) {
                subPack = thisPack.substring(0, period);
                restPack = thisPack.substring(period + 1);
            } else {
                subPack = thisPack;
                restPack = "";
            }
            File subDir = new File(dir, subPack);
            // A missing component means the package is absent under this root, and scanDirectory
            // then returns an empty collection.
            if (!subDir.isDirectory()) {
                return null;
            }
            return findPackageDir(subDir, restPack);
        }
    }

    /**
     * Scans the archive file <i>archiveFile</i> for class files in the given package
     * (<i>packageName</i>). For each class found, calls
     * {@code MibeFen.findClass} to try to load it.
     *
     * @param archiveFile the archive to scan
     * @param packageName the package name containing classes
     * @return the collection of MibeFen classes
     */
    private static Collection scanArchive(File archiveFile, String packageName) {

        Collection classes = new ArrayList();
        String subRoot = "";

        if (packageName.length() > 0) {
            subRoot = packageName.replace('.', '/') + "/";
        }

        ZipFile arch;
        try {
            arch = new ZipFile(archiveFile);
        } catch (IOException except) {
            // Any plain file on the path is tried as a zip, and one that cannot be opened adds
            // nothing.
            return classes;
        }

        for (Enumeration e = arch.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry)e.nextElement();
            String name = entry.getName();

            if (!entry.isDirectory() && name.startsWith(subRoot) &&
                name.endsWith(".class") &&
                name.indexOf('/', subRoot.length()) == -1) {
                Class klasse =
                    MibeFen.findClass(packageName,
                                     name.substring(name.lastIndexOf('/') + 1,
                                                    name.length() - 6));
                if (klasse != null) {
                    classes.add(klasse);
                }
            }
        }

        // A failure to close is ignored because the classes are already collected.
        try { arch.close(); } catch (IOException ignore) {}

        return classes;
    }

}
