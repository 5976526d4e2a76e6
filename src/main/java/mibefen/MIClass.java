package mibefen;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mibefen.Parser.ClassInfo;
import mibefen.Parser.ImportInfo;
import mibefen.Parser.MethodInfo;
import mibefen.Parser.ParameterInfo;
import mibefen.Parser.Result;

/**
 * Main class that does the actual file transformation. Generates the
 * factory class (named by prepending '$' to the original class name),
 * performs the necessary replacements in the factory class, and inserts
 * the support members it needs.
 */
class MIClass {
    private DiffString ds;
    private DiffString parsedDS;
    
    /**
     * Top-level method for transforming a class.
     * @param info ClassInfo of the class being transformed.
     * @param pinfo Parser result of the <i>file</i> being tranformed. (Note the
     * class may be an inner class and may not be the class for which the file
     * is named.)
     * @return DiffString of the file being transformed.
     */
    public static DiffString generate(ClassInfo info, Result pinfo) {
        return new MIClass(info, pinfo).ds;
    }

    private MIClass(ClassInfo info, Result pinfo) {
        // ds begins as the original text. Every edit gives positions in parsedDS and passes
        // parsedDS with them, so offsets from the parse result are used as they are, even after
        // earlier edits to ds.
        this.parsedDS = pinfo.parsedString;
        ds = new DiffString(parsedDS.getOriginal());
        
        // Update imports.
        modImports(pinfo);
        
        // Process the classes in the file.
        Iterator itr = pinfo.classes.iterator();
        while (itr.hasNext()) {
            ClassInfo ci = (ClassInfo)itr.next();
            // Compared by identity. Every other class in the file is removed from its modifiers
            // through the end of its body.
            if (ci != info) {
                // A class that is not the class being transformed.
                // It should be deleted from the file.
                ds.delete(ci.modifierText.start, ci.bodyText.end, parsedDS);
            } else {
                // Transform the class.
                modClass(ci);
            }
        }
    }
    
    /**
     * Modifies the imports section of a transformed Java file.
     * For all MIBEFEN-imports that are not .* imports (e.g., import
     * java.util.*), add an import statement for the corresponding $<i>ClassName</i>
     * factory class.
     */
    private void modImports(Result pinfo) {
        Iterator itr = pinfo.imports.iterator();
        while (itr.hasNext()) {
            ImportInfo ii = (ImportInfo)itr.next();
            if (!ii.allClasses) {
                if (MibeFen.isMIClass(MibeFen.findClass(ii.packageName, ii.className)))
                    ds.insert(ii.importText.end,
                              parsedDS,
                              " import " + ii.packageName + ".$" + ii.className + ";");
            }
        }
    }

    /**
     * Transforms a single class body in a MibeFen file.
     */
    private void modClass(ClassInfo info) {
        // Classes that are not MI classes are left as they are.
        if (!info.isMIClass) return;
        
        // Replace the class keyword.
        ds.replace(info.classText, parsedDS, "class");
        // Change class name.
        ds.insert(info.nameText.start, parsedDS, "$");
        // Add an "implements clause" for the interface.
        ds.insert(info.nameText.end, parsedDS, " implements " + genInterfaceName(info) + " ");
        // Remove the "extends clause".
        if (info.extendsText.start >= 0) ds.delete(info.extendsText, parsedDS);
        // Remove the "implements clause"
        if (info.implementsText.start >= 0) ds.delete(info.implementsText, parsedDS);
        
        boolean foundConstructor = false;
        // Process the methods and constructors.
        Iterator itr = info.members.iterator();
        while (itr.hasNext()) {
            Object member = itr.next();
            if (member instanceof MethodInfo) {
                MethodInfo mi = (MethodInfo)member;
                // A member with an empty return type is a constructor.
                if (mi.type.length() == 0) {
                    foundConstructor = true;
                    modConstructor(mi);
                } else {
                    modMethod(mi);
                }
            }
            // All other members can be ignored except for
            // replacing "this" with "($s$ == null ? this : $s$)",
            // which is handled by replaceReferences().
        }
        
        // Insert auxiliary methods, fields, and the constructor.
        insertMethods(info);
        insertFields(info);
        // Without a declared constructor, a public one taking only $s$ is added, so the class can
        // still be created as a part of another object.
        if (!foundConstructor) insertConstructor(info);
        
        // Do "this" => "$s$" replacements.
        replaceReferences(info);
    }
    
    /**
     * Matches a body's opening brace followed directly by a this(...) call, with group 1 holding
     * the argument text. The lazy group stops at the first ")" followed by ";", so "{ this(f(a));"
     * yields "f(a)".
     */
    private final static Pattern thisP =
        Pattern.compile("\\{\\s*this\\s*\\((.*?)\\)\\s*;", Pattern.DOTALL);
    private final static Pattern spaceP =
        Pattern.compile("\\s*");

     /**
     * Modifies a single standard method definition.
     * Non-private methods are made public. If the method is
     * not static, its name is modified to contain a "$" prefix.
     */
    private void modMethod(MethodInfo info) {
        // Private methods keep their name and access.
        if (info.modifiers.contains("private")) return;
        // Only non-static methods are renamed.
        if (!info.modifiers.contains("static")) {
            // Change the method name.
            ds.insert(info.nameText.start, parsedDS, "$");
        }
        makePublic(info);
    }
    
    /**
     * Modifies the constructor. Renames it, adds the $s$ parameter, and
     * replaces the super() invocations with equivalent constructor calls
     * to the extended classes.
     */
    private void modConstructor(MethodInfo info) {
        // Change the method name.
        ds.insert(info.nameText.start, parsedDS, "$");
        // Add "$s$" argument to the constructor.
        String params = info.name + " $s$";
        // Example: for class Foo, "(int x)" becomes "(Foo $s$,int x)". With no parameters there is
        // no trailing comma.
        if (info.parameters.size() > 0) params += ",";
        ds.insert(info.parameterText.start, parsedDS, params);
        
        // Process the constructor body.
        String bodyString = parsedDS.subSequence(info.bodyText).toString();
        Matcher m = thisP.matcher(bodyString);
        // lookingAt anchors the match at the body's opening brace, so only a this(...) call as the
        // first statement counts, as Java requires. Without one, this constructor assigns the
        // final $s$ field and registers itself. With one, it only passes $s$ along, because the
        // delegated constructor assigns $s$ and a final field cannot be assigned twice.
        if (!m.lookingAt()) {
            // If there's no this() call, then
            // Initialize $s$ field and initialize this into $s$.
            ds.insert(info.bodyText.start + 1, parsedDS,
                      "this.$s$ = $s$;\n" +
                      "if ($s$ != null) $s$.$set$" + info.name + "(this);\n");
            
            // For each super constructor, we either replace
            // the explicit "super" invocation with a "new $" call,
            // or insert a new "$" call.
            Iterator itr2 = info.enclosingClass.extendedClasses.iterator();
            while (itr2.hasNext()) {
                String superClassName = (String)itr2.next();
                Matcher m2 = Pattern.compile(superClassName + "\\.super\\s*\\((.*?)\\)\\s*;",
                                             Pattern.DOTALL).matcher(bodyString);
                if (m2.find()) {
                    // Replace the "super" call.
                    int from = info.bodyText.start + m2.start();
                    // 6 is the length of ".super", so the range covers "Name.super" and becomes
                    // "new $Name". For "Base.super(x);" the ten characters "Base.super" are
                    // replaced, giving "new $Base(x);" before the $s$ argument is added below.
                    int to = from + superClassName.length() + 6;
                    // The new part is not stored here. Its constructor calls $s$.$set$Name(this)
                    // on the outermost object, and the $set$ method inserted for that extended
                    // class assigns it to the matching $Name field.
                    ds.replace(from, to, parsedDS, "new $" + superClassName);
                    // Add the "$s$" argument to the argument list.
                    // Use ternary operator to handle case
                    // when $ construtor is being invoked with null argument
                    String s = "($s$ == null ? this : $s$)";
                    // matches() needs the whole argument text to be whitespace or empty, so the
                    // comma is added only when arguments follow.
                    if (!spaceP.matcher(m2.group(1)).matches()) s += ",";
                    // Inserted at the start of group 1, right after the opening parenthesis.
                    ds.insert(info.bodyText.start + m2.start(1), parsedDS, s);
                } else {
                    // Insert the "$" call with the "$s$" argument.
                    // Use ternary operator to handle case
                    // when $ construtor is being invoked with null argument
                    String s = "new $" + superClassName + "($s$ == null ? this : $s$);\n";
                    ds.insert(info.bodyText.start + 1, parsedDS, s);
                }
            }
        } else {
            // Handle "this" call by adding "$s$" to
            // the argument list.
            String s = "$s$";
            if (!spaceP.matcher(m.group(1)).matches()) s += ",";
            // Example: "{ this(a);" becomes "{ this($s$,a);", and "{ this();" becomes "{
            // this($s$);".
            ds.insert(info.bodyText.start + m.start(1), parsedDS, s);
        }

        // Make it public unless it's private.
        if (!info.modifiers.contains("private")) makePublic(info);
    }

    /**
     * Inserts a stub constructor. The stub constructor takes the $s$
     * argument and creates the $ objects of the extended classes (or
     * forwards to the this() call). It then calls $init$ when $s$ is null.
     */
    private void insertStubConstructor(MethodInfo info) {
        // Build the new constructor
        String accessModifier = "public";
        if (info.modifiers.contains("private")) accessModifier = "private";
        StringBuffer sb = new StringBuffer(accessModifier + " $" + info.name + "(" + info.name + " $s$");
        Iterator itr2 = info.parameters.iterator();
        while (itr2.hasNext()) {
            ParameterInfo pi = (ParameterInfo)itr2.next();
            sb.append(", " + (pi.isFinal ? "final " : "") + pi.type + " " + pi.name);
        }
        sb.append(")" + genThrows(info.exceptions) + "{\n");
        CharSequence bodyText = parsedDS.subSequence(info.bodyText);
        Matcher m = thisP.matcher(bodyText);
        if (!m.lookingAt()) {
            // Initialize $s$ field and initialize this into $s$.
            sb.append("\t this.$s$ = $s$;\n");
            Iterator itr = info.enclosingClass.extendedClasses.iterator();
            while (itr.hasNext()) {
                String superClassName = (String)itr.next();
                sb.append("\t $" + superClassName + " = new $" + superClassName + "($s$ == null ? this : $s$);\n");
            }
        } else {
            // Handle "this" call by adding "$s$" to
            // the argument list.
            String s = "$s$";
            if (!spaceP.matcher(m.group(1)).matches()) s += ",";
            sb.append(bodyText.subSequence(1, m.start(1)) + s + bodyText.subSequence(m.start(1), m.end()) + "\n");
            sb.append("\t $init$(" + m.group(1) + ");\n");
        }
        sb.append("\t if ($s$ == null) $init$" + genParams(info.parameters, false) + ";\n");
        sb.append("}\n");
        ds.insert(info.enclosingClass.bodyText.end - 1, parsedDS, sb);
    }

    /**
     * Inserts the default constructor.
     */
    private void insertDefaultConstructor(ClassInfo info) {
        // Build the new constructor
        StringBuffer sb = new StringBuffer("public $" + info.name + "(" + info.name + " $s$) {\n" +
                                           // Initialize $s$ field.
                                           "\t this.$s$ = $s$;\n");
        Iterator itr = info.extendedClasses.iterator();
        while (itr.hasNext()) {
            String superClassName = (String)itr.next();
            sb.append("\t $" + superClassName + " = new $" + superClassName + "($s$ == null ? this : $s$);\n");
       }
        sb.append("}\n");
        ds.insert(info.bodyText.end - 1, parsedDS, sb);
    }
    
    private void insertMethods(ClassInfo info) {
        Class c = MibeFen.findClass(info.module.packageName, info.name);
        // getInterfaces lists only directly implemented interfaces. getMethods on an interface
        // also returns the methods of its super-interfaces.
        Class[] interfaces = c.getInterfaces();
        Set methodsDefined = new HashSet();
        
        // For all of the implemented interfaces, insert all inherited methods.
        for (int i = 0; i < interfaces.length; i++) {
            if (MibeFen.isMIClass(interfaces[i])) {
                Method[] methods = interfaces[i].getMethods();
                for (int j = 0; j < methods.length; j++) {
                    // Method.equals compares the declaring class, name, parameter and return
                    // types. So methodsDefined only drops a method reached again through another
                    // interface that inherits the same declaration. Methods the class declares
                    // itself are skipped because its own renamed method and stub already cover
                    // them.
                    if (!(classDefines(c, methods[j]) || methodsDefined.contains(methods[j]))) {
                        insertInheritedMethod(info, methods[j], interfaces[i]);
                        insertStubMethod(info, methods[j]);
                        methodsDefined.add(methods[j]);
                    }
                }
            }
        }
        
        // Insert the stub method for all of the methods
        // declared in this class (including the static methods).
        Method[] methods = c.getDeclaredMethods();
        for (int j = 0; j < methods.length; j++) {
            insertStubMethod(info, methods[j]);
        }
        
        // Finally, insert the $set$ methods.
        insertSetMethods(info);
    }

    /**
     * Tests if a class itself declares a method with the same
     * name and parameter types.
     */
    private static boolean classDefines(Class c, Method m) {
        try {
            c.getDeclaredMethod(m.getName(), m.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Inserts a method that is defined in an inherited interface.
     * Calls the corresponding method in that interface's own $ class.
     */
    private void insertInheritedMethod(ClassInfo info, Method m, Class iface) {
        String methodName = "$" + m.getName();
        String interfaceName = getClassName(iface.getName());
        // The interface's own $set$ method is not forwarded. Other $set$ names drop the added "$",
        // so the generated method keeps the name it has in the interface.
        if (methodName.equals("$$set$" + interfaceName)) return;
        if (methodName.startsWith("$$set$")) methodName = methodName.substring(1);
        String returnType = convertType(m.getReturnType().getName()).toString();
        CharSequence modifiers = makePublic(m.getModifiers());
        
        // Build the new method
        StringBuffer sb = new StringBuffer(modifiers + " ");
        // Calls go to the member named "$" plus the interface's simple name. For static methods,
        // the cast below makes the call resolve to the class.
        String target = "$" + interfaceName;
        // "$$static$" is 9 characters long, so a method named "$static$foo" becomes a static
        // method "foo".
        if (methodName.startsWith("$$static$")) {
            sb.append("static ");
            methodName = methodName.substring(9);
            // the class, not the field of the same name
            target = "((" + target + ") null)";
        }
        sb.append(returnType + " " + methodName + genParams(m.getParameterTypes(), true) + " " + genThrows(m.getExceptionTypes()) + " {\n" +
                  "\t");
        if (!returnType.equals("void")) sb.append("return ");
        sb.append(target + "." + methodName + genParams(m.getParameterTypes(), false) + ";\n" +
                  "}\n");
        ds.insert(info.bodyText.end - 1, parsedDS, sb);
    }

    /**
     * Insert a stub method for a method. The stub forwards to $s$ if it
     * is set, otherwise to the corresponding "$<i>name</i>" method.
     */
    private void insertStubMethod(ClassInfo info, Method m) {
        String methodName = "$" + m.getName();
        // $set$ methods get no stub. A method named "$static$foo" gets a stub of that name whose
        // fallback calls "foo".
        if (methodName.startsWith("$$set$")) return;
        if (methodName.startsWith("$$static$")) methodName = methodName.substring(9);
        String returnType = convertType(m.getReturnType().getName()).toString();
        CharSequence modifiers = makePublic(m.getModifiers());
        StringBuffer sb =
            new StringBuffer(modifiers + " " + returnType + " " + m.getName() + genParams(m.getParameterTypes(), true) +
                             " " + genThrows(m.getExceptionTypes()) + " {\n");
        // A call on a part whose $s$ is set goes to the outermost object, so overrides there win.
        // The outermost object has a null $s$ and runs its local "$name" implementation.
        sb.append("\tif ($s$ != null) ");
        if (!returnType.equals("void")) sb.append("return ");
        sb.append("$s$." + m.getName() + genParams(m.getParameterTypes(), false) + "; else ");
        if (!returnType.equals("void")) sb.append("return ");
        sb.append(methodName + genParams(m.getParameterTypes(), false) + ";\n" +
                  "}\n");
        ds.insert(info.bodyText.end - 1, parsedDS, sb);
    }
    
    private void insertSetMethods(ClassInfo info) {
        CharSequence modifiers = "public";
        // $s$ is declared with this class's type, and every constructor calls
        // $s$.$set$<name>(this). So the class needs a $set$ for its own name, and that one does
        // nothing.
        ds.insert(info.bodyText.end - 1, parsedDS,
                  modifiers + " void $set$" + info.name + "(" + info.name + " o) {}\n");

        Iterator itr = info.extendedClasses.iterator();
        while (itr.hasNext()) {
            String className = getClassName((String)itr.next());
            ds.insert(info.bodyText.end - 1, parsedDS,
                      modifiers + " void $set$" + className + "(" + className + " o) {\n" +
                      "\t $" + className + " = ($" + className + ") o;\n" +
                      "}\n");
        }
    }

    /**
     * Inserts the fields for the class.
     */
    private void insertFields(ClassInfo info) {
        // private final <intface> $s$;
        // private static final boolean $isMIClass$ = true;
        // private $<i>SuperClassName</i> $<i>SuperClassName</i>;
        ds.insert(info.bodyText.end - 1, parsedDS,
                  "private final " + info.name + " $s$;\n");
        ds.insert(info.bodyText.end - 1, parsedDS,
                  "private static final boolean $isMIClass$ = true;\n");

        Iterator itr = info.extendedClasses.iterator();
        while (itr.hasNext()) {
            String className = getClassName((String)itr.next());
            ds.insert(info.bodyText.end - 1, parsedDS,
                      "private $" + className + " $" + className + ";\n");
        }
    }

    /**
     * Inserts a constructor that allows overloading of extended classes.
     */
    private void insertConstructor(ClassInfo info) {
        // Build the new constructor
        StringBuffer sb = new StringBuffer("public $" + info.name + "(" + info.name + " $s$) {\n" +
                                           "\t this.$s$ = $s$;\n" +
                                           "\t if ($s$ != null) $s$.$set$" + info.name + "(this);\n");
        Iterator itr = info.extendedClasses.iterator();
        while (itr.hasNext()) {
            String superClassName = getClassName((String)itr.next());
            sb.append("\t new $" + superClassName + "($s$ == null ? this : $s$);\n");
       }
        sb.append("}\n");
        ds.insert(info.bodyText.end - 1, parsedDS, sb);
    }
    
    // A "this" by itself that's not preceded or followed by alphet or number or as part of a "this()" call.
    private final static Pattern thisVarP =
        Pattern.compile("(?<![a-zA-Z0-9_\\$])this(?![a-zA-Z0-9_\\$\\.]|\\s*\\()");

    /**
     * Replaces "this" by "($s$ == null ? this : $s$)" in the transformed class's body.
     */
    private void replaceReferences(ClassInfo info) {
        CharSequence bodyText = parsedDS.subSequence(info.bodyText);
        Matcher m = thisVarP.matcher(bodyText);
        int previndex = 0;
        // Matching runs over parsedDS, not ds, so the "this" inside the replacement text and
        // inside members inserted earlier is never matched. find(previndex) resumes after the
        // previous match.
        while (m.find(previndex)) {
            ds.replace(info.bodyText.start + m.start(), info.bodyText.start + m.end(), parsedDS,
                       "($s$ == null ? this : $s$)");
            previndex = m.end();
        }
    }
    
    private static final Pattern protectedP = Pattern.compile("protected");
    private static final Pattern privateP = Pattern.compile("private");
    private static final String _ID_ = "@(#) $Id: MIClass.java,v 1.10 2002/03/27 18:50:29 devuser Exp $";

    /**
     * Forcibly replaces the access modifiers with "public".
     */
    private void makePublic(MethodInfo info) {
        CharSequence s = parsedDS.subSequence(info.modifierText.start, info.modifierText.end);
        // Replace "protected".
        Matcher m = protectedP.matcher(s);
        if (m.find()) ds.replace(info.modifierText.start + m.start(),
                                 info.modifierText.start + m.end(),
                                 parsedDS,
                                 "public");
        // Replace "private".
        Matcher m2 = privateP.matcher(s);
        if (m2.find()) ds.replace(m2.start(), m2.end(), parsedDS, "public");
        // Insert "public" if necessary.
        if (!info.modifiers.contains("private") &&
            !info.modifiers.contains("protected") &&
            !info.modifiers.contains("public"))
            ds.insert(info.modifierText.start, parsedDS, "public ");
    }
    
    /**
     * Makes a copy of modifiers in given set, replaces all
     * access modifiers with "public".
     */
    private static Set makePublic(Set modifiers) {
        Set mods = new HashSet(modifiers);
        mods.remove("protected");
        mods.remove("private");
        mods.add("public");
        return mods;
    }

    /**
     * Example: Modifier.toString gives "private static", which becomes " static" after the delete
     * and then "public static". "abstract" is dropped because every generated method has a body.
     */
    private static CharSequence makePublic(int modifiers) {
        StringBuffer sb = new StringBuffer(Modifier.toString(modifiers));
        int ndx = sb.indexOf("private");
        if (ndx >= 0) sb.delete(ndx, ndx + 7);
        ndx = sb.indexOf("protected");
        if (ndx >= 0) sb.delete(ndx, ndx + 9);
        ndx = sb.indexOf("public");
        if (ndx < 0) sb.insert(0, "public");
        ndx = sb.indexOf("abstract");
        if (ndx >= 0) sb.delete(ndx, ndx + 8);
        return sb;
    }

    private static CharSequence genList(Collection names, String delim) {
        StringBuffer sb = new StringBuffer();
        boolean isFirst = true;
        Iterator itr = names.iterator();
        while (itr.hasNext()) {
            if (!isFirst) sb.append(delim);
            sb.append(itr.next());
            isFirst = false;
        }
        return sb;
    }
    
    /**
     * Uses the declared parameter names. With types this gives "(int x,String s)", without them
     * "(x,s)".
     */
    private static CharSequence genParams(List parameters, boolean includeType) {
        StringBuffer sb = new StringBuffer();
        sb.append('(');
        int index = 0;
        Iterator itr = parameters.iterator();
        while (itr.hasNext()) {
            ParameterInfo pi = (ParameterInfo)itr.next();
            if (index != 0) sb.append(',');
            if (includeType) sb.append(pi.type + " ");
            sb.append(pi.name);
            index++;
        }
        sb.append(')');
        return sb;
    }
    
    /**
     * Parameters are named by position. {int, String[]} gives "(int _0,java.lang.String[] _1)"
     * with types and "(_0,_1)" without, so a generated declaration and its forwarding call line
     * up.
     */
    private static CharSequence genParams(Class[] parameters, boolean includeType) {
        StringBuffer sb = new StringBuffer();
        sb.append('(');
        for (int i = 0; i < parameters.length; i++) {
            if (i != 0) sb.append(',');
            if (includeType) sb.append(convertType(parameters[i].getName()) + " ");
            sb.append("_" + i);
        }
        sb.append(')');
        return sb;
    }
    
    /**
     * With nothing thrown the result is empty, so callers can concatenate it unconditionally.
     * Otherwise it gives e.g. "throws java.io.IOException,java.lang.Exception".
     */
    private static CharSequence genThrows(Class[] throwsList) {
        StringBuffer sb = new StringBuffer();
        if (throwsList.length == 0) return sb;
        sb.append("throws ");
        for (int i = 0; i < throwsList.length; i++) {
            if (i != 0) sb.append(',');
            sb.append(convertType(throwsList[i].getName()));
        }
        return sb;
    }
    
    private static CharSequence genThrows(Collection throwsList) {
        StringBuffer sb = new StringBuffer();
        if (throwsList.size() == 0) return sb;
        sb.append("throws ");
        sb.append(genList(throwsList, ","));
        return sb;
    }
    
    private static String getPackageName(String fullClassName) {
        int index = fullClassName.lastIndexOf('.');
        if (index < 0) return null;
        return fullClassName.substring(0, index);
    }
    
    /**
     * "a.b.C" gives "C". A name without a dot is returned whole.
     */
    private static String getClassName(String fullClassName) {
        int index = fullClassName.lastIndexOf('.');
        if (index < 0) return fullClassName;
        return fullClassName.substring(index + 1);
    }
    
    /**
     * Converts a Class.getName() result to source syntax. "[[I" has two dimensions and becomes
     * "int[][]". "[Ljava.lang.String;" becomes "java.lang.String[]". Non-array names such as "int"
     * or "java.lang.String" are returned unchanged.
     */
    private static CharSequence convertType(String c) {
        int dimensions = 0;
        while (c.charAt(dimensions) == '[') dimensions++;
        if (dimensions == 0) return c;
        StringBuffer sb;
        switch (c.charAt(dimensions)) {
        case 'L':
            int ndx = c.indexOf(';', dimensions + 1);
            sb = new StringBuffer(c.substring(dimensions + 1, ndx));
            break;
        case 'Z':
            sb = new StringBuffer("boolean");
            break;
        case 'B':
            sb = new StringBuffer("byte");
            break;
        case 'C':
            sb = new StringBuffer("char");
            break;
        case 'S':
            sb = new StringBuffer("short");
            break;
        case 'I':
            sb = new StringBuffer("int");
            break;
        case 'F':
            sb = new StringBuffer("float");
            break;
        case 'J':
            sb = new StringBuffer("long");
            break;
        case 'D':
            sb = new StringBuffer("double");
            break;
        case 'V':
            sb = new StringBuffer("void");
            break;
        default:
            // Shouldn't happen.
            sb = new StringBuffer();
        }
        for (int i = 0; i < dimensions; i++) sb.append("[]");
        return sb;
    }
    
    /**
     * Generates the name of the interface for a class, qualified by
     * the names of its enclosing classes (e.g., "Foo.Bar").
     */
    protected static StringBuffer genInterfaceName(ClassInfo ci) {
        StringBuffer sb = new StringBuffer();
        if (ci.enclosingClass != null) sb.append(genInterfaceName(ci.enclosingClass) + ".");
        sb.append(ci.name);
        return sb;
    }
}
