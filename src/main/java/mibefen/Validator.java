package mibefen;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**************************************************************************
    Performs token-based validations on MibeFen code. This class validates
    only those thing which can be validated using a parse tree.
 **************************************************************************/
class Validator
{
    /**
     * Offsets passed to displayError are positions in this parse result's parsedString.
     */
    private final Parser.Result parseResult;// parse result of file being validated
    private final String fileName;          // filename of file being verified
    /**
     * Collects every reported message and the error count for the whole compile run.
     */
    private final MibeFenCompiler.Result compileResult;

    private static final String _ID_ = "@(#) $Id: Validator.java,v 1.18 2002/03/28 20:07:25 devuser Exp $";

    /**********************************************************************
        Make sure that the given file exists and is readable. If not, then
        display an error on standard error and add the error to the given
        result.
     **********************************************************************/
    public static boolean validateSourceFile(String fileName
            , MibeFenCompiler.Result result)
    {
        // canRead is also false when the file does not exist, so a missing file gets the same
        // error.
        File f = new File(fileName);
        if (!f.canRead()) {
            String message = "error: cannot read: " + fileName;
            System.err.println(message);
            result.appendOutput(message);
            result.incrementErrorCount();
            return false;
        }
        return true;
    }

    /**********************************************************************
        Validates the given class as either an interface, class, or
        miclass.  Display any errors on standard error, and adds them to
        the given result.
        @return true iff validation succeeded with no errors.
     **********************************************************************/
    public static boolean validateInterface(Parser.ClassInfo clazz
                                        , Parser.Result result
                                        , String fileName
                                        , MibeFenCompiler.Result compileResult)
    {
        Validator validator = new Validator(result, fileName, compileResult);
        // Passing false runs the full set of checks on the top-level class; inner classes are
        // validated from there with onlyInner set.
        return validator.validateInterface(clazz, false);
    }

    /**********************************************************************
        Validates the given class as an miclass.  Display any errors on
        standard error, and adds them to the given result.  Returns true iff
        validation succeeded with no errors.
     **********************************************************************/
    public static boolean validateMIClass(Parser.ClassInfo clazz
                                        , Parser.Result result
                                        , String fileName
                                        , MibeFenCompiler.Result compileResult)
    {
        Validator validator = new Validator(result, fileName, compileResult);
        return validator.validateMIClass(clazz);
    }

    private Validator(Parser.Result parseResult
                     , String fileName
                     , MibeFenCompiler.Result compileResult)
    {
        this.parseResult = parseResult;
        this.fileName = fileName;
        this.compileResult = compileResult;
    }

    /**********************************************************************
        Validates the given class as either an interface, class, or miclass.
        Returns true iff validation succeeded with no errors. If onlyInner is
        true, then only inner classes are validated. This is to prevent
        duplicates from being reported.
     **********************************************************************/
    private boolean validateInterface(Parser.ClassInfo clazz, boolean onlyInner) {
        InterfaceValidator validator = new InterfaceValidator(clazz, onlyInner);
        return validator.validate();
    }


    /**********************************************************************
        Validates the given class as an miclass.
        Returns true iff validation succeeded with no errors.
     **********************************************************************/
    private boolean validateMIClass(Parser.ClassInfo clazz) {
        MIClassValidator validator = new MIClassValidator(clazz);
        return validator.validate();
    }

    /**********************************************************************
        Maps the offset back to the original source text and reports the
        error with the offending line and a caret marker.
     **********************************************************************/
    private void displayError(DiffString original
                            , int offset
                            , String message)
    {
        // Converts an offset in this layer into line information for the text this layer was
        // derived from.
        DiffString.LineInfo lineInfo = original.getOrigLineInfo(offset, false);
        CharSequence leastOriginal = original.getOriginal();
        // Parsed text may be layered over several DiffStrings. Recursion follows lineInfo.offset
        // down each layer until the innermost text, so the reported line and column are in the
        // user's source file.
        if (leastOriginal instanceof DiffString) {
            displayError((DiffString)leastOriginal, lineInfo.offset, message);
            return;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(
            fileName
            + ":" + lineInfo.lineNumber
            + ": " + message
            + "\n"
        );
        buffer.append(lineInfo.line + "\n");
        // Pads with one space per column so the caret sits under the offending character. For
        // example, lineOffset 4 puts '^' in the fifth column.
        for (int i = 0; i < lineInfo.lineOffset; i++) { buffer.append(' '); }
        buffer.append("^\n");
        System.err.print(buffer);
        compileResult.appendOutput(buffer);
        compileResult.incrementErrorCount();
    }

    private void displayError(int offset, String message) {
        displayError(parseResult.parsedString, offset, message);
    }

    /**********************************************************************
        Returns a map which contains the non-inherited methods of the given
        class.  The keys of the map are the method signatures, and the values are
        arrays of parameter types.
     **********************************************************************/
    private static final Map getMethods(Class clazz) {
        Map result = new HashMap();

        Method methods[] = clazz.getDeclaredMethods();
        for (int i=0; i<methods.length; i++) {
            result.put(methodSignature(methods[i].getName(), methods[i].getParameterTypes()).toString(),
                       methods[i].getParameterTypes());
        }

        return result;
    }

    /**************************************************************************
        Return a string which represents the the given method.
     **************************************************************************/
    private static final CharSequence methodSignature(
        String methodName
      , Class[] argTypes)
    {
        StringBuffer result = new StringBuffer(methodName);
        result.append("(");
        for (int i=0; i<argTypes.length; i++) {
            if (i != 0) { result.append(","); }
            result.append(argTypes[i].getName());
        }
        result.append(")");

        return result;
    }

    /**********************************************************************
        Performs validation on an MIClass
     **********************************************************************/
    private final class MIClassValidator {
        private Parser.ClassInfo clazz;
        private Class reflectClass;

        /** Non-inherited methods by the class */
        Map classMethods;   // map of method signature to parameter types
        /** Maps inherited class to map of inherited methods */
        Map inheritedMethods = new HashMap();

        private MIClassValidator(Parser.ClassInfo clazz) {
            this.clazz = clazz;
            reflectClass = MibeFen.findClass(
                clazz.module.packageName
                ,clazz.name);

            classMethods = getMethods(reflectClass);
        }

        private boolean validate() {
            // A class that is not a miclass yields false without any message being reported.
            if (!clazz.isMIClass) {
                return false;
            }

            boolean success = true;
            // Each directly implemented interface is checked against all interfaces processed
            // before it, so order follows getInterfaces.
            Class[] superTypes = reflectClass.getInterfaces();
            for (int i=0; i<superTypes.length; i++) {
                if (!validateSuperClass(superTypes[i])) {
                    success = false;
                }

                if (!validateMethods(superTypes[i])) {
                    success = false;
                }
            }

            return success;
        }

        /**********************************************************************
            Validation hook for an inherited super type; currently accepts
            every type.
         **********************************************************************/
        private boolean validateSuperClass(Class superType) {
            return true;
        }

        /**********************************************************************
            Validates that the methods which are inherented by this miclass
            don't cause confusion, i.e. inherit two methods with the same name.
         **********************************************************************/
        private boolean validateMethods(Class superType) {
            boolean success = true;

            // getMethods includes methods inherited by the super type, so conflicts through its
            // own ancestors are caught too.
            Method[] methods = superType.getMethods();

            Iterator iter = inheritedMethods.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                Class otherClass = (Class)entry.getKey();

                for (int i=0; i<methods.length; i++) {
                    String methodName = methods[i].getName();
                    Class[] paramTypes = methods[i].getParameterTypes();
                    Map otherMethodsMap = (Map)entry.getValue();

                    Method otherMethod = (Method)otherMethodsMap.get(
                        methodSignature(methodName, paramTypes).toString());

                    if (otherMethod != null
                        && Arrays.equals(
                            paramTypes
                        	, otherMethod.getParameterTypes()))
                    {
                        // The same Method reached through a shared ancestor is equal and is not a
                        // conflict. Only distinct declarations with one signature are reported.
                        if (!otherMethod.equals(methods[i])) {
                            // An explicit definition in the miclass itself resolves the ambiguity,
                            // so no error is reported in that case.
                            if (!classDefines(methodName, paramTypes)) {
                                // The error points at the start of the extends clause, because no
                                // single member of the class causes it.
                                displayError(
                                    clazz.extendsText.start,
                                    "miclasses " + superType.getName() + " and "
                                    +otherClass.getName()
                                    + " both define a method "
                                    +methodSignature(methodName, paramTypes)
                                    +", "
                                    + "therefore miclass " + clazz.name
                                    + " must "
                                    + "explicitly define the method.");

                                success = false;
                            }
                        }
                    }
                }
            }

            // Recorded only after the comparison, so a super type is never compared with itself.
            // The first super type therefore never reports a conflict.
            Map methodsMap = new HashMap();
            for (int i=0; i<methods.length; i++) {
                methodsMap.put(methodSignature(methods[i].getName(),
                    methods[i].getParameterTypes()).toString(), methods[i]);
            }
            inheritedMethods.put(superType, methodsMap);

            return success;
        }

        /**
         * True only when the miclass itself declares a method with exactly this name and these
         * parameter types; inherited methods do not count.
         */
        private boolean classDefines(String methodName, Class[] args) {
            String signature = methodSignature(methodName, args).toString();
            if (!classMethods.containsKey(signature)) {
                return false;
            }

            return Arrays.equals(args, (Class[])classMethods.get(signature));
        }
    }

    /**********************************************************************
        Performs validation on a interface, class, or an miclass.
     **********************************************************************/
    private final class InterfaceValidator {
        private Parser.ClassInfo clazz;
        private boolean onlyInner;

        /**
         * Matches a super( call not preceded by an identifier character or '.'. A qualified call
         * such as "A.super(" is therefore not matched here.
         */
        private final Pattern nonQualifiedSuperP = Pattern.compile(
            "(?<![a-zA-Z0-9_\\$\\.])super\\s*\\(");

        /**
         * Matches "super." unless an identifier character comes right before it. For example,
         * "mysuper." is not matched.
         */
        private final Pattern superP = Pattern.compile(
            "(?<![a-zA-Z0-9_\\$])super\\.");

        private InterfaceValidator(Parser.ClassInfo clazz, boolean onlyInner)
        {
            this.clazz = clazz;
            this.onlyInner = onlyInner;
        }

        private boolean validate() {
            boolean success = true;

            // With onlyInner set, only the inner-class recursion runs. Checks already reported for
            // the enclosing pass are not repeated.
            if (!onlyInner) { if (!validateAbstract()) { success = false; } }

            Iterator iter = clazz.members.iterator();
            while (iter.hasNext()) {
                Object member = iter.next();

                if (!validateInnerClass(member)) { success = false; }
                if (!onlyInner) {
                    if (!validatePrivateField(member)) { success = false; }
                    if (!validateConstructor(member)) { success = false; }
                    if (!validateSuper(member)) { success = false; }
                }
            }

            return success;
        }

        /**********************************************************************
            Finds an 'abstract' modifier if one exists and displays an error,
            otherwise returns true.
         **********************************************************************/
        private boolean validateAbstract() {
            if (!clazz.isMIClass) { return true; }
            if (!clazz.modifiers.contains("abstract")) { return true; }

            // index is relative to the modifier text. For example, a modifierText "public
            // abstract" starting at 40 gives index 7 and reports at 47.
            int index = parseResult.parsedString.subSequence(
                clazz.modifierText).toString().indexOf("abstract");
            displayError(clazz.modifierText.start + index
                , "a miclass may not be declared abstract");
            return false;
        }

        /**********************************************************************
            Finds any inner class and performs validation on it. Returns false
            if one or more validation errors are found
         **********************************************************************/
        private boolean validateInnerClass(Object member) {
            if (!(member instanceof Parser.ClassInfo)) {
                return true;
            }

            boolean success = true;
            Parser.ClassInfo innerClass = (Parser.ClassInfo)member;

            if (clazz.isMIClass) {
                displayError(innerClass.classText.start
                    , "a miclass may not contain inner classes");
                success = false;
            }

            if (innerClass.isMIClass) {
                displayError(innerClass.classText.start
                    , "a miclass may not be defined as an inner classes");
                success = false;
            }

            // Recurses with onlyInner true. Nested classes at any depth get the inner-class
            // checks, but no field, constructor, super or abstract checks.
            if (!validateInterface(innerClass, true)) {
                success = false;
            }

            return success;
        }

        /**********************************************************************
            Validates that the given member is a private field if this is a miclass
         **********************************************************************/
        private boolean validatePrivateField(Object member) {
            if (!clazz.isMIClass) { return true; }
            if (!(member instanceof Parser.FieldInfo)) { return true; }

            Parser.FieldInfo field = (Parser.FieldInfo)member;

            if (field.modifiers.contains("private")) { return true; }
            // Static fields are exempt and may have any access.
            if (field.modifiers.contains("static")) { return true; }

            displayError(field.fieldText.start
                , "all fields in a miclass must be declared private");

            return false;
        }

        /**********************************************************************
            If this is a miclass and the method is a constructor, every call
            to super() must be prefixed with a miclass name, and each
            extended class's constructor may be called at most once.
         **********************************************************************/
        private boolean validateConstructor(Object member) {
            if (!clazz.isMIClass) { return true; }
            if (!(member instanceof Parser.MethodInfo)) { return true; }

            Parser.MethodInfo method = (Parser.MethodInfo)member;
            Matcher matcher;

            // A non-empty type means an ordinary method. An empty type is either a constructor or
            // a method missing its return type, which the name comparison tells apart.
            if (method.type.length() != 0) { return true; } // method
            if (!method.name.equals(clazz.name)) {
                // illegal return type
                displayError(method.nameText.start
                    , "invalid method declaration; return type required");
                return false;
            }

            CharSequence methodBody = parseResult.parsedString
                .subSequence(method.bodyText);
            matcher = nonQualifiedSuperP.matcher(methodBody);
            // Only the first unqualified super( call is reported, and the method stops there.
            if (matcher.find()) {
                // invalid call to super.
                displayError(method.bodyText.start + matcher.start(),
                    "all calls to super() within a miclass must be prefixed with a miclass name");
                return false;
            }

            // also validate that each extended class is not called more
            // than once
            Iterator iter = clazz.extendedClasses.iterator();
            while (iter.hasNext()) {
                String className = (String)iter.next();

                // The class name goes into the regex unchanged.
                matcher = Pattern.compile(
                    className+"\\.super\\s*\\(").matcher(methodBody);
                // find(int) resets the matcher and searches from the end of the first match. If it
                // succeeds, matcher.start() is the second call, and that is where the error
                // points.
                if (matcher.find() && matcher.find(matcher.end())) {
                    // called second time
                    displayError(method.bodyText.start + matcher.start()
                        , className + ".super() may not be called more "
                            + "than once");
                    return false;
                }
            }

            return true;
        }

        /**********************************************************************
            If this is a miclass, makes sure no member calls a super class's
            method through a "super." prefix.
         **********************************************************************/
        private boolean validateSuper(Object member) {
            if (!clazz.isMIClass) { return true; }
            // Inner classes are skipped here; validateInnerClass handles them.
            if (member instanceof Parser.ClassInfo) { return true; }

            // For fields the whole field text is scanned, so initializers are checked as well; for
            // methods only the body is scanned.
            DiffString.Range memberText;
            if (member instanceof Parser.FieldInfo) {
                memberText = ((Parser.FieldInfo)member).fieldText;
            } else {
                memberText = ((Parser.MethodInfo)member).bodyText;
            }

            CharSequence methodBody = parseResult.parsedString
                .subSequence(memberText);
            Matcher matcher;

            matcher = superP.matcher(methodBody);
            if (matcher.find()) {
                // illegal super call found
                displayError(
                      memberText.start + matcher.start()
                    , "Calls to a super class's method may not be prefixed"
                        + " with \"super.\". Specify the super class's name "
                        + "instead");
                return false;
            }

            return true;
        }
    }
}
