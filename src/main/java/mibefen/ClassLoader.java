/*
 * Loads classes from its own list of directories and zip archives before asking the parent loader,
 * so classes found on that list shadow the parent's copies. The list is searched in order and the
 * first entry holding the class file wins, so the order set by setClassPath and prependToClassPath
 * decides which copy is defined. Directory entries are read as plain files, and any other entry is
 * opened as a zip archive.
 */
package mibefen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ClassLoader extends java.lang.ClassLoader {
    private List classPath = new ArrayList();

    protected Class loadClass (String className, boolean resolve)
        throws ClassNotFoundException
    {
        // Reuse a class this loader already defined, since defining the same name again would
        // fail.
        Class c = findLoadedClass(className);

        if (c == null) { 
            try {
                // Own path first, against the usual parent-first order; the parent is asked only
                // when no entry has the class.
                c = findClass(className);
            }
            catch (ClassNotFoundException e) {

                // Let the parent class loader find it

                c = getParent().loadClass(className);
            }
        }

        if (resolve) { 
            resolveClass(c);
        }

        return c;
    }

    protected Class findClass (String className)
        throws ClassNotFoundException
    {
        Class c;
        // "a.b.C" becomes "a/b/C", the relative path of the class file inside a directory or
        // archive.
        String relfname = className.replace('.', '/');
        byte[] b = null;
        boolean found = false;

        Iterator path = classPath.iterator();

        // The loop stops at the first hit, so earlier entries take precedence.
        while (path.hasNext() && !found) {
            String pathname = (String) path.next();

            File f = new File(pathname);

            if (f.isDirectory()) {
                f = new File(pathname, relfname + ".class");

                if (f.canRead()) {
                    try {
                        b = MibeFen.readFile(f);
                        found = true;
                    }
                    catch (IOException e) {
                        // A readable but failing file ends the search instead of trying later
                        // entries.
                        throw new ClassNotFoundException(className, e);
                    }
                }
            }
            else { // must be an archive
                try {
                    // An unreadable or non-zip entry throws IOException, which is ignored so the
                    // next entry is tried.
                    if ((b = readArchive(f, relfname + ".class")) != null) {
                        found = true;
                    }
                }
                catch (IOException e) {
                    // not an archive that can be read: try the next element
                }
            }
        }

        if (found) {
            c = defineClass(className, b, 0, b.length);
        }
        else {
            throw new ClassNotFoundException(className);
        }

        return c;
    }

    protected void setClassPath (String newClassPath) {
        classPath.clear();

        // The '+' lets a run of separators count as one, so "a::b" gives two entries rather than
        // an empty one between them.
        String[] path = newClassPath.split(File.pathSeparator + '+');

        for (int i = 0; i < path.length; ++i) {
            classPath.add(path[i]);
        }
    }

    protected void prependToClassPath (String path) {
        // Index 0 is searched first, so this entry overrides all others.
        classPath.add(0, path);
    }

    private static final byte[] readArchive (File f, String entryName)
        throws IOException
    {
        ZipFile zf = new ZipFile(f);

        ZipEntry ze = zf.getEntry(entryName);

        if (ze == null) {
            zf.close();
            return null;
        }

        int size = (int) ze.getSize();
        byte[] b = new byte[size];

        InputStream is = zf.getInputStream(ze);

        // A read may return fewer bytes than asked, so the loop continues until all bytes are in
        // or the stream ends.
        for (int off = 0; size > 0; ) {
            int numRead = is.read(b, off, size);

            if (numRead == -1) {
                break;
            }

            off += numRead;
            size -= numRead;
        }

        zf.close();

        return b;
    }

    private static final String _ID_ = "@(#) $Id: ClassLoader.java,v 1.5 2002/03/25 20:42:52 devuser Exp $";
}
