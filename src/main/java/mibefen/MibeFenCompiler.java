package mibefen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The driver: reads, parses and validates the MibeFen files, and hands
 * what the generators make of them to javac in two passes.
 */
class MibeFenCompiler {

    public static final class Result {
	public boolean success = true;
	public int errorCount = 0;

	// the errors, as reported to the user
	public final StringBuffer output = new StringBuffer();

	// javac's own output
	public final StringBuffer javaCompilerOutput = new StringBuffer();

	public void appendOutput(CharSequence s) {
	    output.append(s);
	}

	public void appendJavaCompilerOutput(CharSequence s) {
	    javaCompilerOutput.append(s);
	}

	public void incrementErrorCount() {
	    ++errorCount;
	    success = false;
	}
    }


    private final Collection options;
    private final File outputDir;
    private final File tempDir;
    private final Result result = new Result();

    private final List parseResults = new ArrayList(); // Parser.Result
    private final List fileNames = new ArrayList();    // the file of each

    private final static String _ID_ = "@(#) $Id: MibeFenCompiler.java,v 1.1 2026/12/11 00:00:00 devuser Exp $";


    /**
     * Compiles the given MibeFen files into <i>outputDir</i>, with javac's
     * <i>options</i>, the class path being <i>classPath</i> with the
     * output folder in front.
     */
    public static Result compile(Collection options, File outputDir,
				 String classPath, Collection files) throws IOException {
	// javac sees the output folder first, so first-pass classes are found before older copies:
	// with -d out and -cp lib this gives out:lib (';' on Windows).
	MibeFen.classPath = outputDir.getPath() + File.pathSeparator + classPath;
	// Both are static, so each call replaces what the one before set, and the loader searches in
	// the same order as javac.
	MibeFen.loader = new ClassLoader();
	MibeFen.loader.setClassPath(classPath);
	MibeFen.loader.prependToClassPath(outputDir.getPath());

	MibeFenCompiler compiler = new MibeFenCompiler(options, outputDir);
	try {
	    compiler.compile(files);
	} finally {
	    // The temporary sources are removed even when compiling throws.
	    delete(compiler.tempDir);
	}
	return compiler.result;
    }


    private MibeFenCompiler(Collection options, File outputDir) throws IOException {
	this.options = options;
	this.outputDir = outputDir;
	// The folder is made here, so if this throws there is nothing for compile to delete.
	tempDir = Files.createTempDirectory("mibefen").toFile();
    }


    private void compile(Collection files) throws IOException {
	List pass = new ArrayList(); // JavaCompiler.FileInfo

	for (Iterator it = files.iterator(); it.hasNext(); ) {
	    String fileName = (String) it.next();
	    // A file that fails validation is skipped, but the rest are still read so each is
	    // reported; success is then false and no pass runs.
	    if (!Validator.validateSourceFile(fileName, result))
		continue;
	    String source = new String(MibeFen.readFile(new File(fileName)));
	    Parser.Result parsed = Parser.parse(source);
	    // The source goes to javac whole, under the file name less its last extension: Broken.mi
	    // is written as Broken.java in the temporary root.
	    if (parsed == null) {
		// javac names the syntax error
		String name = new File(fileName).getName().replaceFirst("\\.[^.]*$", "");
		pass.add(source(fileName, name, new DiffString(source),
				JavaCompiler.FileInfo.TYPE_ERROR_FILE));
	    } else {
		parseResults.add(parsed);
		fileNames.add(fileName);
	    }
	}
	// Each step runs only if every earlier one succeeded, so the first errors stop all later
	// steps.
	if (result.success)
	    eachClass(VALIDATE, null);
	if (result.success) {
	    eachClass(FIRST_PASS, pass);
	    // This pass writes into outputDir, which heads the loader's path, so the next step can
	    // load its classes.
	    JavaCompiler.compile(options, pass, outputDir, result);
	}
	// the first pass's classes can now be loaded
	if (result.success)
	    eachClass(VALIDATE_MICLASS, null);
	if (result.success) {
	    // Cleared so first-pass sources, including a file that failed to parse, are not compiled
	    // again.
	    pass.clear();
	    eachClass(SECOND_PASS, pass);
	    JavaCompiler.compile(options, pass, outputDir, result);
	}
    }


    private static final int VALIDATE = 0;
    private static final int FIRST_PASS = 1;
    private static final int VALIDATE_MICLASS = 2;
    private static final int SECOND_PASS = 3;

    // Takes a step on each top-level class.  The first pass compiles the
    // interface of each miclass and every other class emptied; the second
    // the $ class of each miclass and every other class whole.
    private void eachClass(int step, List pass) throws IOException {
	for (int i = 0; i < parseResults.size(); ++i) {
	    Parser.Result parsed = (Parser.Result) parseResults.get(i);
	    String fileName = (String) fileNames.get(i);
	    // One folder per file keeps same-named classes apart: class A of the second file goes to
	    // 1/A.java.
	    String dir = i + File.separator; // a folder for each of the files
	    for (Iterator it = parsed.classes.iterator(); it.hasNext(); ) {
		Parser.ClassInfo ci = (Parser.ClassInfo) it.next();
		// A miclass X yields X.java, its interface, in the first pass, then $X.java in the second.
		if (step == VALIDATE)
		    Validator.validateInterface(ci, parsed, fileName, result);
		else if (step == FIRST_PASS && ci.isMIClass)
		    pass.add(source(fileName, dir + ci.name, Interface.generate(ci, parsed),
				    JavaCompiler.FileInfo.TYPE_MICLASS_INTERFACE));
		else if (step == FIRST_PASS)
		    pass.add(source(fileName, dir + ci.name, EmptyClass.generate(ci, parsed),
				    JavaCompiler.FileInfo.TYPE_EMPTY_CLASS));
		else if (step == VALIDATE_MICLASS && ci.isMIClass)
		    Validator.validateMIClass(ci, parsed, fileName, result);
		else if (step == SECOND_PASS && ci.isMIClass)
		    pass.add(source(fileName, dir + "$" + ci.name, MIClass.generate(ci, parsed),
				    JavaCompiler.FileInfo.TYPE_MICLASS));
		else if (step == SECOND_PASS)
		    pass.add(source(fileName, dir + ci.name, StandardClass.generate(ci, parsed),
				    JavaCompiler.FileInfo.TYPE_NORMAL_CLASS));
	    }
	}
    }


    // Writes a generated text to a temporary source named after its class.
    private JavaCompiler.FileInfo source(String fileName, String name, DiffString text,
					 int type) throws IOException {
	File f = new File(tempDir, name + ".java");
	// Creates the numbered folder the first time one of its classes is written.
	f.getParentFile().mkdirs();
	Writer w = new FileWriter(f);
	w.write(text.toString());
	w.close();
	return new JavaCompiler.FileInfo(fileName, f.getPath(), text, type);
    }


    private static void delete(File f) {
	// listFiles gives null for a plain file, so the loop is skipped and only the file is deleted.
	File[] files = f.listFiles();
	for (int i = 0; files != null && i < files.length; ++i)
	    delete(files[i]);
	// Children go first, because a folder must be empty to be deleted.
	f.delete();
    }
}
