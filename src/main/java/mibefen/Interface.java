/*
 * Generates an interface version of one parsed class, deleting every other class in the result. In
 * the target, abstract and final are dropped, the class keyword becomes "interface", and
 * implemented interfaces join the extends list. Each kept method loses its modifiers and body and
 * ends with ";". Static methods get "$static$" before their name. All other member text becomes
 * newlines. A marker constant and a "$set$" method taking the class type are then added before the
 * closing brace. Edits use positions from the parsed string, applied to a fresh DiffString over
 * the same original.
 */
package mibefen;

import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Interface {

    private DiffString ds;
    private DiffString parsedDS;
  
    /**
     * Matches runs of lowercase letters, used to find modifier keywords.
     */
    private static final Pattern wordP = Pattern.compile("[a-z]+");

    public static DiffString generate (Parser.ClassInfo ci, Parser.Result r) {
        return new Interface(ci, r).ds;
    }

    private Interface (Parser.ClassInfo ci, Parser.Result r) {
        parsedDS = r.parsedString;
        ds = new DiffString(parsedDS.getOriginal());

        Iterator it = r.classes.iterator();
        while (it.hasNext()) {
            Parser.ClassInfo cinf = (Parser.ClassInfo)it.next();

            // If not target, delete the entire thing
            if (cinf != ci) { 
                ds.delete(cinf.modifierText.start, cinf.bodyText.end, parsedDS);
            } else {
                modClass(cinf);
            }
        }
    }

    private void modClass (Parser.ClassInfo cinf) {
        Iterator it;

        removeModifiers(cinf.modifierText, new String[]{"abstract", "final"});
        ds.replace(cinf.classText, parsedDS, "interface");
        modExtends(cinf);
        ds.delete(cinf.implementsText, parsedDS);

        // pos tracks where the text after the last kept method begins, in parsed-string positions.
        int pos = cinf.bodyText.start + 1;
        
        it = cinf.members.iterator();
        while (it.hasNext()) {
            Object minf = it.next();

            if (minf instanceof Parser.MethodInfo) {
                Parser.MethodInfo mi = (Parser.MethodInfo)minf;

                // Drops everything between the previous method and this one, such as fields or
                // nested classes, leaving a newline.
                ds.replace(pos, mi.modifierText.start, parsedDS, "\n");
                modMethod(mi);
                pos = mi.bodyText.end;
            }
        }
        
        // Keeps the closing brace by stopping one short of bodyText.end; the trailing text is
        // replaced by the marker constant.
        ds.replace(pos, cinf.bodyText.end - 1, parsedDS, 
                   "\nstatic final boolean $isMIClass$ = true;\n");

        // For a class named Foo this adds "void $set$Foo(Foo o);" before the closing brace.
        ds.insert(cinf.bodyText.end - 1, parsedDS, 
                  "void $set$" + cinf.name+ "("+ cinf.name +" o);\n");
    }

    private void modExtends (Parser.ClassInfo cinf) {
        // With no implemented interfaces the extends clause stays as it is.
        if (cinf.interfaces.size() == 0) {
            return;
        }
        
        CharSequence str = genList(cinf.interfaces);

        // A non-empty extendsText means an extends clause exists, so the list is appended after a
        // comma; otherwise interfaces [A, B] give " extends A,B".
        if (cinf.extendsText.start != cinf.extendsText.end) {
            ds.insert(cinf.extendsText.end, parsedDS, ","+str);
        } 
        else {
            ds.insert(cinf.extendsText.start, parsedDS, " extends "+str);
        }
    }

    private void modMethod (Parser.MethodInfo mi) {
        // A method with empty type text, or one marked private, is removed entirely.
        if (mi.type.length() == 0 || mi.modifiers.contains("private")) {
            ds.delete(mi.modifierText.start, mi.bodyText.end, parsedDS);
            return;
        }

        ds.delete(mi.modifierText, parsedDS);
        ds.replace(mi.bodyText, parsedDS, ";");
        if (mi.modifiers.contains("static")) { 
            // For example, a static method foo is declared as $static$foo.
            ds.insert(mi.nameText.start, parsedDS, "$static$");
        }
    }

    private void removeModifiers (DiffString.Range range, String[] set) {
        // Match positions are relative to range.start. For example, with modifiers "public final"
        // at 10, "final" matches 7..12 and 17..22 is deleted.
        Matcher m = wordP.matcher(parsedDS.subSequence(range.start, range.end));
        int pos = 0;
        while (m.find(pos)) {
            for (int i = 0; i < set.length; ++i) {
                if (m.group().equals(set[i])) {
                    int begin = range.start+m.start();
                    int end = range.start+m.end();
                    ds.delete(begin, end, parsedDS);
                    break;
                }
            }
            pos = m.end();
        }
    }

    /**
     * Joins the elements' string forms with commas and no spaces; an empty collection gives "".
     */
    private static CharSequence genList (Collection col) { 
        StringBuffer list = new StringBuffer();
        boolean isFirst = true;

        Iterator it = col.iterator();
        while (it.hasNext()) {
            if (!isFirst) {
                list.append(",");
            }

            list.append(it.next());
            isFirst = false;
        }

        return list;
    }
    private static final String _ID_ = "@(#) $Id: Interface.java,v 1.7 2002/03/27 18:50:29 devuser Exp $";
}
