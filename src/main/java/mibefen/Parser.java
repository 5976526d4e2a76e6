/*
 * Parses Java source, which may also use the keyword miclass, into Result, ClassInfo, MethodInfo,
 * FieldInfo and ImportInfo records using regular expressions only. parse first calls strip, which
 * blanks comments and the insides of string and char literals in a DiffString so that braces and
 * semicolons inside them cannot mislead brace matching. It then reads the package and imports, and
 * then top-level class declarations one after another. parseClass and parseClassMembers call each
 * other to descend into nested classes. Matching runs on ever-shorter substrings, so each helper
 * takes a pos offset and adds it to every group position, which keeps each Range pointing into
 * parsedString.
 */
package mibefen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mibefen.DiffString.Range;

/**
 * The MibeFen Parser.
 *
 * It works on Java that is reasonably free of syntax errors; source it
 * cannot parse completely yields null.
 */
final class Parser {

    /**
     * Deepest brace nesting that genNested can express; a body nested deeper fails to match, so
     * its declaration is not recognised.
     */
    private static final int NEST_LEVEL = 100;


    /**
     * One per parse call; every Range in the records below is a position in parsedString.
     */
    public static final class Result {
	public DiffString parsedString;

	public String packageName = "";
	/**
	 * Holds ImportInfo entries; parseImports also adds the package declaration here as an entry
	 * with allClasses set, so names in the same package are handled like a wildcard import.
	 */
	public Collection imports = new ArrayList();

	// classes defined in the source file
	public List/*ClassInfo*/ classes = new ArrayList();
    }


    public static final class ImportInfo {
	// the text of the import statement, with ;
	public Range importText;

	/**
	 * Empty for a single-name import such as import Foo;.
	 */
	public String packageName;
	public boolean allClasses = false; // *
	public String className = null;    // set if allClasses is false
    }


    public static final class FieldInfo {
	/**
	 * Covers the whole declaration from the first modifier through the semicolon, including any
	 * initializer.
	 */
	public Range fieldText;
	public Set modifiers = new HashSet();
	public ClassInfo enclosingClass;

    }

    public static final class ParameterInfo {
	public boolean isFinal;
	public String type;
	public String name;
    }


    public static final class MethodInfo {
	public Range modifierText;  // text of the modifiers
	public Set modifiers = new HashSet();
	/**
	 * Empty for constructors, because constructorDeclP captures an empty group in this position.
	 */
	public String type;
	public Range nameText;
	public String name;

	public Range parameterText;
	public List parameters = new ArrayList(); // ParameterInfo
	/**
	 * Empty, not null, when there is no throws clause, because parseList turns a null group into
	 * an empty list.
	 */
	public Collection exceptions;

	// method body, or the ; of a method without a body
	public Range bodyText;

	public ClassInfo enclosingClass;
    }


    public static final class ClassInfo {
	public Range modifierText;  // text of the modifiers on the class

	public Range classText;
	public boolean isMIClass;
	public boolean isInterface;
	public Set modifiers = new HashSet();

	public Range nameText;
	public String name;

	/**
	 * Without an extends clause this is an empty range just after the name.
	 */
	public Range extendsText;
	public Collection extendedClasses = null; // Names

	public Range implementsText;
	public Collection interfaces = null;  // Names

	public Range bodyText;

	/**
	 * MethodInfo, FieldInfo and nested ClassInfo entries, in source order.
	 */
	public List/*ClassMember*/ members;

	// null for top-level classes
	public ClassInfo enclosingClass = null;

	/**
	 * The Result of the top-level parse; nested classes receive the same one.
	 */
	public Result module;
    }


    /**
     * Returns the number of characters consumed, which is where class declarations begin. After
     * each match csq is cut down so lookingAt anchors at the next statement, and totalLen converts
     * match positions back to offsets in the full text.
     */
    private static final int parseImports(CharSequence csq, Collection imports) {
	int totalLen = 0;
	Matcher m = packageP.matcher(csq);
	if (m.lookingAt()) {
	    ImportInfo info = new ImportInfo();
	    // totalLen is still 0 here, so the match positions are already absolute.
	    info.importText = new Range(m.start(1), m.end(1));
	    info.packageName = m.group(2);
	    info.allClasses = true;
	    imports.add(info);
	    totalLen += m.end();
	    csq = csq.subSequence(m.end(), csq.length());
	}

	while (true) {
	    m = importP.matcher(csq);
	    if (!m.lookingAt())
		break;
	    ImportInfo info = new ImportInfo();
	    info.importText = new Range(m.start(1) + totalLen, m.end(1) + totalLen);
	    String name = m.group(2);
	    int i = name.lastIndexOf('.');
	    // Example: import java.util.*; gives package java.util with allClasses true, and import
	    // Foo; gives package "" and class Foo.
	    if (i == -1) {
		info.packageName = "";
		info.className = name;
	    } else {
		info.packageName = name.substring(0, i);
		name = name.substring(i + 1);
		if (name.equals("*")) {
		    info.allClasses = true;
		} else {
		    info.className = name;
		}
	    }
	    imports.add(info);
	    totalLen += m.end();
	    csq = csq.subSequence(m.end(), csq.length());
	}

	return totalLen;
    }


    /**
     * m must already have matched classDeclP against text that starts at offset pos. Groups: 1
     * modifiers, 2 keyword, 3 name, 4 and 7 clause wrappers that always take part, 5 and 8 the
     * clauses themselves, 6 and 9 type lists, 10 the braced body.
     */
    private static final ClassInfo parseClass(Matcher m, int pos, ClassInfo enclosingClass, Result module) {
	ClassInfo info = new ClassInfo();

	info.modifierText = new Range(m.start(1) + pos, m.end(1) + pos);
	info.modifiers.addAll(parseList(m.group(1), "\\s"));
	info.classText = new Range(m.start(2) + pos, m.end(2) + pos);
	info.isMIClass = m.group(2).equals("miclass");
	info.isInterface = m.group(2).equals("interface");
	info.nameText = new Range(m.start(3) + pos, m.end(3) + pos);
	info.name = m.group(3);
	// Group 5 has start -1 when there is no extends clause, and group 4 then matched empty, so the
	// range collapses to start(4)..end(4).
	info.extendsText = new Range((m.start(5) < 0 ? m.start(4) : m.start(5)) + pos, m.end(4) + pos);
	info.extendedClasses = parseList(m.group(6), ",");
	info.implementsText = new Range((m.start(8) < 0 ? m.start(7) : m.start(8)) + pos, m.end(7) + pos);
	info.interfaces = parseList(m.group(9), ",");
	info.bodyText =  new Range(m.start(10) + pos, m.end(10) + pos);
	Matcher m2 = bodyP.matcher(m.group(10));
	// matches() must run before group(1); the greedy DOTALL .* takes everything between the outer
	// braces.
	m2.matches();
	String body = m2.group(1);
	pos += m.start(10) + 1; // +1 to skip {
	info.enclosingClass = enclosingClass;
	info.module = module;
	info.members = parseClassMembers(body, pos, info);

	return info;
    }

    /**
     * Walks the body one member at a time and advances pos by the same amount that classBody is
     * shortened, so offsets stay absolute.
     */
    private static final List parseClassMembers(String classBody, int pos, ClassInfo enclosingClass) {
	List/*ClassMember*/ result = new ArrayList();

	while (true) {
	    Matcher m = spaceP.matcher(classBody);
	    // spaceP can match empty, so lookingAt always succeeds and end() is valid.
	    m.lookingAt();
	    if (m.end() > 0) {
		classBody = classBody.substring(m.end());
		pos += m.end();
	    }

	    Matcher mctor = constructorDeclP.matcher(classBody);
	    Matcher mmtd = methodDeclP.matcher(classBody);
	    Matcher mfld = fieldDeclP.matcher(classBody);
	    Matcher mcls = classDeclP.matcher(classBody);
	    // Constructors are tried first: methodDeclP would accept public Foo() {} as a method named
	    // Foo whose type is public.
	    if (mctor.lookingAt()) {
		result.add(parseMethod(mctor, pos, enclosingClass));
		classBody = classBody.substring(mctor.end());
		pos += mctor.end();
	    } else if (mmtd.lookingAt()) {
		result.add(parseMethod(mmtd, pos, enclosingClass));
		classBody = classBody.substring(mmtd.end());
		pos += mmtd.end();
	    } else if (mfld.lookingAt()) {
		result.add(parseField(mfld, pos, enclosingClass));
		classBody = classBody.substring(mfld.end());
		pos += mfld.end();
	    } else if (mcls.lookingAt()) {
		result.add(parseClass(mcls, pos, enclosingClass, enclosingClass.module));
		classBody = classBody.substring(mcls.end());
		pos += mcls.end();
	    } else {
		// Other text, such as initializer blocks, is skipped up to the nearest semicolon or brace
		// block. The loop stops when neither remains, which is normally only trailing whitespace.
		Matcher m2 = semiOrBodyP.matcher(classBody);
		if (!m2.lookingAt())
		    break;
		classBody = classBody.substring(m2.end());
		pos += m2.end();
	    }
	}

	return result;
    }



    /**
     * Serves both methodDeclP and constructorDeclP, which share the same group layout; group 6 is
     * either ; or the body.
     */
    private static final MethodInfo parseMethod(Matcher m, int pos, ClassInfo enclosingClass) {
	MethodInfo info = new MethodInfo();

	info.modifiers.addAll(parseList(m.group(1), "\\s"));
	info.modifierText = new Range(m.start(1) + pos, m.end(1) + pos);
	info.type = m.group(2);
	info.nameText = new Range(m.start(3) + pos, m.end(3) + pos);
	info.name = m.group(3);
	// The parameter group always takes part, so an empty list "" splits to one blank entry, which
	// parseList drops.
	List/*String*/ params = parseList(m.group(4), ",");
	for (Iterator i = params.iterator(); i.hasNext(); ) {
	    String s = (String) i.next();
	    info.parameters.add(parseParameter(s));
	}
	info.parameterText = new Range(m.start(4) + pos, m.end(4) + pos);
	info.exceptions = parseList(m.group(5), ",");
	info.bodyText = new Range(m.start(6) + pos, m.end(6) + pos);
	info.enclosingClass = enclosingClass;

	return info;
    }


    /**
     * Stores only the text range and the modifiers; the field's type and name are not captured.
     */
    private static final FieldInfo parseField(Matcher m, int pos, ClassInfo enclosingClass) {
	FieldInfo info = new FieldInfo();

	info.fieldText = new Range(m.start(1) + pos, m.end(1) + pos);
	info.modifiers.addAll(parseList(m.group(2), "\\s"));
	info.enclosingClass = enclosingClass;

	return info;
    }


    private static final ParameterInfo parseParameter(String param) {
	ParameterInfo info = new ParameterInfo();

	Matcher m = parameterP.matcher(param);
	// matches() must be called before group(); the input comes from a list that
	// formalParameterList already accepted.
	m.matches();
	info.isFinal = m.group(1) != null;
	info.name = m.group(3);
	// Brackets written after the name move onto the type: final int a[] gives isFinal true, name a
	// and type int[].
	info.type = m.group(2) + m.group(4);
	return info;
    }

    /**
     * Splits on the separator regex, trims each part and drops empty ones; a null input returns an
     * empty list. Example: "public  static " split on \s gives [public, static].
     */
    private static final List/*String*/ parseList(String names, String separator) {
	List/*String*/ result = new ArrayList();

	if (names == null) {
	    return result;
	}

	String[] parts = names.split(separator);
	for (int i = 0; i < parts.length; ++i) {
	    parts[i] = parts[i].trim();
	    if (parts[i].length() > 0)
		result.add(parts[i]);
	}
	return result;
    }

    // Generate a regex String matching text nested between beg and end,
    // where beg opens a level of nesting and end closes it.  Supports
    // up to NEST_LEVEL levels of nesting.
    private final static String genNested(char beg, char end) {

	// Braces and parentheses are escaped so they are literal both in the regex and in its
	// character classes.
	String sbeg = Character.isLetter(beg) ? (""+beg) : ("\\" + beg);
	String send = Character.isLetter(end) ? (""+end) : ("\\" + end);

	// With NEST_LEVEL 2 and braces the result is (?:\{[^{}]*(?:\{[^{}]*\}[^{}]*)*\}[^{}]*)*, so
	// each level allows any number of brace groups containing the next level.
	final StringBuffer nest = new StringBuffer();
	for (int i = 0; i < NEST_LEVEL; ++i)
	    nest.append("(?:" + sbeg + "[^" + sbeg + send + "]*");
	for (int i = 0; i < NEST_LEVEL; ++i)
	    nest.append(send + "[^" + sbeg + send + "]*)*");

	return nest.toString();
    }


    // We need to identify the parts of the class that aren't relevant
    // to our task.  Many things in a java class require carefully accounting
    // {} and (), but they really don't matter to us.  For now, they get
    // discarded.
    private static final String body = "(?:\\{[^\\{\\}]*" + genNested('{', '}') + "[^\\{\\}]*\\})";


    // This is for extracting the class modifiers from file contents.
    private static final String modifier = "(?:public|protected|private|static|abstract|final|native|synchronized|transient|volatile|strictfp)";
    private static final String modifiers = "(?:" + modifier + "(?:\\s+" + modifier + ")*)";
    /**
     * Optional modifier list that must be followed by whitespace.
     */
    private static final String oMods = "(?:" + modifiers + "\\s+)?";


    // match a java identifier
    private static final String javaLetter = "[$_A-Za-z]";
    private static final String javaDigit = "[0-9]";
    private static final String identifier = "(?:" + javaLetter + "(?:" + javaLetter + "|" + javaDigit + ")*)";
    private static final String bracketsOpt = "(?:(?:\\s*\\[\\s*\\])*)";
    private static final String qualifiedIdentifier = "(?:" + identifier + "(?:\\." + identifier + ")*)";
    /**
     * Dotted name with optional array brackets, for example java.lang.String[].
     */
    private static final String type = "(?:" + qualifiedIdentifier + bracketsOpt + ")";
    private static final String typeList = "(?:" + type + "(?:\\s*,\\s*" + type + ")*)";

    private static final String formalParameter = "(?:(?:final\\s+)?" + type + "\\s+" + identifier + bracketsOpt + ")";
    private static final String formalParameterList = "(?:(?:" + formalParameter + "(?:\\s*,\\s*" + formalParameter + ")*)?)";


    /**
     * Group 1 is the statement text and group 2 the package name; leading whitespace is consumed.
     */
    private static final Pattern packageP = Pattern.compile("\\s*(package\\s+(" + qualifiedIdentifier + ")\\s*;)");
    private static final Pattern importP = Pattern.compile("\\s*(import\\s+(" + qualifiedIdentifier + "(?:\\.\\*)?)\\s*;)");
    private static final String classWord = "(?:miclass|class|interface)";
    /**
     * The trailing \s* consumes whitespace after the body, so the next declaration starts right at
     * the match end.
     */
    private static final Pattern classDeclP = Pattern.compile("\\s*(" + oMods + ")(" + classWord + ")\\s+(" + identifier + ")((?:\\s+(extends\\s+(" + typeList + ")))?)((?:\\s+(implements\\s+(" + typeList + ")))?)\\s*(" + body + ")\\s*");
    private static final Pattern bodyP = Pattern.compile("\\{(.*)\\}", Pattern.DOTALL);

    private static final Pattern spaceP = Pattern.compile("\\s*");
    private static final Pattern space1P = Pattern.compile("\\s+");
    private static final Pattern modifierP = Pattern.compile(modifier);
    /**
     * The lazy .*? makes the nearest semicolon or complete brace block end the skipped text.
     */
    private static final Pattern semiOrBodyP = Pattern.compile(".*?(;|" + body + ")", Pattern.DOTALL);


    private static final Pattern methodDeclP = Pattern.compile("(" + oMods + ")(" + type + ")\\s+(" + identifier + ")\\s*\\(\\s*(" + formalParameterList + ")\\s*\\)(?:\\s+throws\\s+(" + typeList + "))?\\s*(;|" + body + ")");
    /**
     * The empty group 2 keeps group numbers the same as in methodDeclP; a constructor needs a body
     * and has no type.
     */
    private static final Pattern constructorDeclP = Pattern.compile("(" + modifiers + "\\s+)?()(" + identifier + ")\\s*\\(\\s*(" + formalParameterList + ")\\s*\\)(?:\\s+throws\\s+(" + typeList + "))?\\s*(" + body + ")");

    /**
     * The initializer may not contain a semicolon; strip has already emptied string literals, so
     * semicolons inside them do not count.
     */
    private static final Pattern fieldDeclP = Pattern.compile("((" + modifiers + "\\s+)?" + type + "\\s+" + identifier + bracketsOpt + "(?:\\s*=\\s*[^;]*)?\\s*;)");

    private static final Pattern parameterP = Pattern.compile("(final\\s+)?(" + type + ")\\s+(" + identifier + ")(" + bracketsOpt + ")");

    /**
     * Finds the start of a block comment, line comment, string or char literal.
     */
    private static final Pattern stripStart = Pattern.compile("(/\\*)|(//)|\"|\'");
    private static final Pattern comment1End = Pattern.compile(".*?\\*/", Pattern.DOTALL);
    /**
     * Without DOTALL this stops before the newline, so a line comment is removed but its line
     * break stays.
     */
    private static final Pattern comment2End = Pattern.compile(".*");
    /**
     * An escaped character is consumed as a pair, so \" does not end the string.
     */
    private static final Pattern stringEnd = Pattern.compile("([^\"\\\\]|\\\\.)*\"");
    private static final Pattern charEnd = Pattern.compile("([^\'\\\\]|\\\\.)*\'");

    private final static String _ID_ = "@(#) $Id: Parser.java,v 1.11 2002/03/27 18:50:29 devuser Exp $";


    public static final Result parse(CharSequence source) {
	Result result = new Result();

	result.parsedString = strip(source);

	// parseImports matches the package again; this match only records the name.
	Matcher m = packageP.matcher(result.parsedString);
	if (m.lookingAt()) {
	    result.packageName = m.group(2);
	}

	int pos = parseImports(result.parsedString, result.imports);

	CharSequence r = result.parsedString.subSequence(pos, result.parsedString.length());

	while (true) {
	    Matcher m2 = classDeclP.matcher(r);
	    if (!m2.lookingAt())
		break;
	    ClassInfo info = parseClass(m2, pos, null, result);
	    result.classes.add(info);
	    pos += m2.end();
	    r = r.subSequence(m2.end(), r.length());
	}

	// Any text left after the last class, such as a stray token or an unbalanced brace, makes the
	// whole parse fail.
	if (pos != result.parsedString.length())
	    return null;
	return result;
    }


    // removes all comments which properly nest, and the text between the
    // quotes of each quoted string or char, keeping the quotes.  Once we do
    // this, brace matching is much easier.
    // The removed parts are marked in the DiffString, which keeps the
    // original text.
    private static DiffString strip(CharSequence source) {
	DiffString result = new DiffString(source);
	int pos = 0;
	int sourceEnd = source.length();

	for (Matcher m1 = stripStart.matcher(source);
	     m1.find(pos); ) {
	    String kind = m1.group();
	    Pattern endPat = null;
	    if (kind.equals("/*")) endPat = comment1End;
	    else if (kind.equals("//")) endPat = comment2End;
	    else if (kind.equals("\"")) endPat = stringEnd;
	    else if (kind.equals("'")) endPat = charEnd;

	    // endPat is always set, because stripStart matches only these four starts.
	    Matcher end = endPat.matcher(source.subSequence(m1.end(), sourceEnd));
	    if (!end.lookingAt()) {
		// An unterminated comment or literal is deleted through the end of the source.
		result.delete(m1.start(), sourceEnd);
		break;
	    }


	    // The search resumes after the whole construct, so // inside a string is not treated as a
	    // comment.
	    pos = m1.end() + end.end();
	    int quote = kind.length() == 1 ? 1 : 0;
	    result.delete(m1.start() + quote, pos - quote);
	}

	return result;
    }
}
