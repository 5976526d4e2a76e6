/*
 * Builds a copy of the parsed source that keeps only the target class and its nested classes as
 * empty shells. A fresh DiffString is made over the same original text as the parse result, so
 * positions taken from the parsed string can be passed as edits. Other classes are deleted,
 * supertypes are dropped, and all other body text becomes newlines.
 */
package mibefen;

import java.util.Iterator;

class EmptyClass {

    private DiffString ds;
    private DiffString parsedDS;
  
    public static DiffString generate (Parser.ClassInfo ci, Parser.Result r) {
        return new EmptyClass(ci, r).ds;
    }

    private EmptyClass (Parser.ClassInfo ci, Parser.Result r) {
        parsedDS = r.parsedString;
        ds = new DiffString(parsedDS.getOriginal());

        Iterator it = r.classes.iterator();
        while (it.hasNext()) {
            Parser.ClassInfo cinf = (Parser.ClassInfo)it.next();

            // If not target, delete the entire thing
            if (cinf != ci) { 
                // Deletes the whole class, from its modifiers through its closing brace.
                ds.delete(cinf.modifierText.start, cinf.bodyText.end, parsedDS);
            } else {
                modClass(cinf);
            }
        }
    }

    private void modClass (Parser.ClassInfo cinf) {
        ds.delete(cinf.extendsText, parsedDS);
        ds.delete(cinf.implementsText, parsedDS);

        Iterator it;

        // Just after the opening brace; pos marks where the text still to be dropped begins.
        int pos = cinf.bodyText.start + 1;

        it = cinf.members.iterator();
        while (it.hasNext()) {
            Object minf = it.next();

            if (minf instanceof Parser.ClassInfo) {
                Parser.ClassInfo ci = (Parser.ClassInfo)minf;

                // Replaces everything between the previous kept point and this nested class with a
                // newline, which removes fields, methods and other members.
                ds.replace(pos, ci.modifierText.start, parsedDS, "\n");
                modClass(ci);
                pos = ci.bodyText.end;
            }
        }
        
        // Stops at bodyText.end - 1 so the closing brace is kept.
        ds.replace(pos, cinf.bodyText.end - 1, parsedDS, "\n");
    }

    private static final String _ID_ = "@(#) $Id: EmptyClass.java,v 1.1 2002/02/08 21:09:39 devuser Exp $";
}
