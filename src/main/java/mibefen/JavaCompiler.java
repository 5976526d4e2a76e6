package mibefen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Interface to the javac compiler. This class is designed to
 * capture all of the compiler's output for further analysis.
 */
class JavaCompiler {
  
  private static final String _ID_ = 
      "@(#) $Id: JavaCompiler.java,v 1.16 2002/03/27 18:50:29 devuser Exp $";

  public static void compile(Collection options, Collection files,
    File outputDir, MibeFenCompiler.Result result) throws IOException {

    // Returns before starting javac, leaving result unchanged.
    if (files.size() == 0) {
      return;// avoid compiling an empty set of files.
    }

    StringBuffer cmdBuf = new StringBuffer("javac");
    for (Iterator i = options.iterator(); i.hasNext(); )
      cmdBuf.append(" " + i.next());
    cmdBuf.append(" " + MibeFen.getClassPathArgs());
    cmdBuf.append(" -d " + outputDir.getCanonicalPath());

    Map tempNameMap = new HashMap();
    for (Iterator i = files.iterator(); i.hasNext(); ) {
      FileInfo fileinfo = (FileInfo)i.next();
      cmdBuf.append(" " + fileinfo.tempFileName);
      // Keyed by temp name because javac reports the temp files. A repeated name keeps the last
      // FileInfo.
      tempNameMap.put(fileinfo.tempFileName, fileinfo);
    }

    // javac's output and errors come as one stream, so that javac never
    // blocks on a full pipe.
    Process process = new ProcessBuilder(cmdBuf.toString().split(" "))
      .redirectErrorStream(true).start();
    ConvertOutput output = new ConvertOutput(process.getInputStream(), System.err, tempNameMap, result);

    try {
      // read and convert the compiler output before waiting.
      output.print();
      // A nonzero exit marks failure even when no error block was parsed.
      if (process.waitFor() != 0) result.success = false;
    }
    catch (InterruptedException e) {
      result.success = false;
      process.destroy(); // kill the compiler process.
    }
  }

  private static final class ConvertOutput {

    public ConvertOutput(InputStream in, PrintStream out, Map fileNameInfoMap, MibeFenCompiler.Result compileResult) {
      this.in = in;
      this.out = out;
      this.fileNameInfoMap = fileNameInfoMap;
      this.compileResult = compileResult;
    }
    
    public void print() throws IOException {
      StringBuffer buf = new StringBuffer();
      int numread;
      byte[] bytes = new byte[4096];

      while ((numread = in.read(bytes)) > 0) {
        String str = new String(bytes, 0, numread);
        compileResult.appendJavaCompilerOutput(str);
        buf.append(str);
      }
      
      Matcher matcher;
      // Each pass rebuilds the matcher on the shrinking buffer. A block whose conversion is null
      // or empty is dropped without being echoed, and any text after the last block is never
      // printed.
      while ((matcher = errStmtP.matcher(buf)).find()) {
        // pass over javac's lines before the error block
        buf.delete(0, matcher.start());
        // After the leading text is deleted, the block starts at index 0. Anchoring here makes
        // every start(n) offset valid inside matcher.group(), which defaultConvert edits by those
        // offsets.
        matcher.reset().lookingAt();
        CharSequence converted = convertToOrig(matcher);
        if (converted != null && converted.length() > 0) {
          // Warnings are still output but not counted as errors.
          if (!matcher.group(3).startsWith("warning: "))
            compileResult.incrementErrorCount();
          compileResult.appendOutput(converted);
          // echo to the stream this output came from.
          out.print(converted);
        }
        buf.delete(0, matcher.end());
      }
      in.close();
    }
    
    /**
     * A converter returns null to pass the block to the next one, or "" to drop it. A null from
     * defaultConvert inside an earlier converter also falls through.
     */
    private CharSequence convertToOrig(Matcher matcher) {
      CharSequence converted;
      if ((converted = convertExtendClass(matcher)) != null)
        return converted;
      if ((converted = convertUnresolvedSymbols(matcher)) != null)
        return converted;
      if ((converted = ignoreNonSyntaxErrors(matcher)) != null)
        return converted;
      return defaultConvert(matcher, false, null);
    }
    
    // Replace the message of an "interface expected here" error
    // with: a miclass can only extend another miclass
    private CharSequence convertExtendClass(Matcher matcher) {
      // "interface expected here"
      if (!matcher.group(3).equals("interface expected here"))
        return null;
      return defaultConvert(matcher, false, "a miclass can only extend another miclass");
    }
    
    private CharSequence convertUnresolvedSymbols(Matcher matcher) {
      // "cannot find symbol"
      String msg = matcher.group(3);
      String symb = matcher.group(4);
      String loc = matcher.group(5);
      // Only the lookahead form, with both symbol and location lines, is treated as unresolved.
      if (!msg.equals("cannot find symbol") ||
          symb == null || loc == null)
        return null;
      
      return defaultConvert(matcher, true, null);
    }
    
    private CharSequence ignoreNonSyntaxErrors(Matcher matcher) {
      FileInfo fileinfo;
      // only errors in an error file are filtered here.  In this case, a javac
      // syntax error may have caused cascading errors.
      String fileName = matcher.group(1);
      // Only files of TYPE_ERROR_FILE are filtered here.
      if ((fileinfo = (FileInfo)fileNameInfoMap.get(fileName)) == null ||
          fileinfo.type != FileInfo.TYPE_ERROR_FILE)
        return null;
      
      // Keep all error messages containing: unclosed, expected,
      // illegal start of expression, reached end of file while parsing
      String msg = matcher.group(3);
      // "interface expected here" also contains "expected", but convertExtendClass handles it
      // first.
      if (msg.startsWith("unclosed") || msg.indexOf("expected") >= 0 || msg.equals("illegal start of expression")
          || msg.equals("reached end of file while parsing"))
        return null;

      // every other message should be ignored.
      return "";
    }
    
    private CharSequence defaultConvert(Matcher matcher, boolean originalSymbolExist, String msgLabel) {
      // convert all of the errors reported in the temp java file into the original
      // file.
      DiffString errmsg = new DiffString(matcher.group());
  
      FileInfo fileinfo;
      String fileName = matcher.group(1);
      String lineNumber = matcher.group(2);
      String line   = matcher.group(6);
      String offset = matcher.group(7);
  
      if ((fileinfo = (FileInfo)fileNameInfoMap.get(fileName)) == null ||
          fileinfo.contents == null) {
        // Messages for files not in the map, or without contents, are dropped.
        return "";
      }
  
      // Convert all of the error messages which occured in a .java file into
      // the original file name, line number and fixed offset.
      DiffString.LineInfo origlineinfo = getOrigLineInfo(
         fileinfo.contents, Integer.parseInt(lineNumber), toLineOffset(offset), originalSymbolExist);
      // Null when the temp position has no original line.
      if (origlineinfo == null)
        return null;
      
      // ok to mangle errmsg now.
      // replace file name
      errmsg.replace(matcher.start(1), matcher.end(1), fileinfo.givenFileName);
      // replace line number
      errmsg.replace(matcher.start(2), matcher.end(2),
                         Integer.toString(origlineinfo.lineNumber));
      if (msgLabel != null) {
        // replace error label
        errmsg.replace(matcher.start(3), matcher.end(3), msgLabel);
      }
      // replace line
      errmsg.replace(matcher.start(6), matcher.end(6), origlineinfo.line);
      // replace caret pointer
      errmsg.replace(matcher.start(7), matcher.end(7), toPointer(origlineinfo.lineOffset));

      // get rid of any mibefen symbol references.

      // javac keyword 'interface' mapped to 'miclass'
      if (fileinfo.type == FileInfo.TYPE_MICLASS_INTERFACE && matcher.group(5) != null) {
        int indexIntf = matcher.group(5).indexOf("interface");
        if (indexIntf >= 0) {
          // 9 is the length of "interface".
          errmsg.replace(matcher.start(5) + indexIntf, matcher.start(5) + indexIntf + 9, "miclass");
        }
      }
      // remove '$' from any miclass names.
      return miClassNameP.matcher(errmsg).replaceAll("$1");
    }

    private static int toLineOffset(String str) {
      // The caret group always holds '^', so this is the count of spaces before it.
      return str.indexOf('^');
    }

    /**
     * For example, offset 3 gives "   ^".
     */
    private static CharSequence toPointer(int lineOffset) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < lineOffset; i++)
        buf.append(' ');
      buf.append('^');
      return buf;
    }

    /**
     * Follows a chain of DiffStrings back to the first original. A null at any level gives null.
     */
    private static DiffString.LineInfo getOrigLineInfo( DiffString str, int lineNum, int lineOffset, boolean originalSymbolExist) {
      DiffString.LineInfo info = str.getOrigLineInfo(lineNum, lineOffset, originalSymbolExist);
      if (info == null)
	return null;

      CharSequence origOfStr = str.getOriginal();
      // Is the original also a diffstring?
      // If so, recursively fix the original line information.
      if (origOfStr instanceof DiffString)
        return getOrigLineInfo((DiffString)origOfStr, info.lineNumber, info.lineOffset, originalSymbolExist);
      // This was the last diff string, so the file's original name and line number will be correct.
      return info;
    }
    
    private static final String EOL        = "(?:\\r\\n|\\r|\\n|\\u0085|\\u2028|\\u2029)";
    /**
     * Groups: 1 file, 2 line, 3 message, 4 symbol, 5 location, 6 source line, 7 caret. Groups 4
     * and 5 sit in an optional lookahead and are null when no symbol/location lines follow.
     * Trailing indented lines are consumed with the block.
     */
    private static final Pattern errStmtP  = Pattern.compile(
      "(.+?):([0-9]+): (?:error: )?(.*)" + EOL +
      "(?=.*" + EOL + " *\\^" + EOL + "  symbol: +(.*)" + EOL +
      "  location: (.*)" + EOL + ")?" +
      "(?:found   : .*" + EOL +
      "required: .*" + EOL + ")?" +
      "(.*)" + EOL +
      "( *\\^)" + EOL + "(?:  .*" + EOL + ")*");
    // javaLetter approximates \p{javaJavaIdentifierStart} // $, _, A-Z, a-z
    private static final String javaLetter = "[$_A-Za-z]";
    // javaDigit == \d
    private static final String javaDigit = "[0-9]";
    // join javaLetter & javaDigit
    private static final String identifier = "(?:" + javaLetter + "(?:" + javaLetter + "|" + javaDigit + ")*)";
    /**
     * The '$' must follow whitespace or a dot, so "a.$Foo" becomes "a.Foo" while "a$b" is kept.
     */
    private static final Pattern miClassNameP  = Pattern.compile("(?<=\\s|\\.)\\$(" + identifier + ")");
    private final InputStream in;
    private final PrintStream out;
    private final Map fileNameInfoMap;
    private final MibeFenCompiler.Result compileResult;
  }
  
  
  
  /**
   * Links a temp file javac compiles to the name given by the user and to its chain of DiffString
   * contents.
   */
  public static final class FileInfo {
    public FileInfo(String givenFileName, String tempFileName, DiffString contents, int type) {
      this.givenFileName = givenFileName;
      this.tempFileName  = tempFileName;
      this.contents      = contents;
      this.type          = type;
    }

    private final String     givenFileName;
    private final String     tempFileName;
    private final DiffString contents;
    private final int        type;
    public static final int TYPE_NORMAL_CLASS = 0;
    public static final int TYPE_MICLASS_INTERFACE = 1;
    public static final int TYPE_EMPTY_CLASS = 2;
    public static final int TYPE_MICLASS = 3;
    public static final int TYPE_ERROR_FILE = 4;
  }

}
