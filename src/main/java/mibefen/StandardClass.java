package mibefen;

import java.util.Iterator;

// Builds the text of a single class of an MibeFen file by removing
// all of the other top-level classes from the original text.
class StandardClass {

    public static DiffString generate(Parser.ClassInfo classInfo, Parser.Result mibeFenFile) {
	return new StandardClass(classInfo, mibeFenFile).ds;
    }


    // state
    private DiffString ds;


    //------------------------------------------------------------
    // Implementation
    //------------------------------------------------------------

    private StandardClass(Parser.ClassInfo classInfo, Parser.Result mibeFenFile) {
	parsedDS = mibeFenFile.parsedString;
	// The copy starts from the original text, so comments and literals stripped for parsing stay
	// in the output.
	ds = new DiffString(parsedDS.getOriginal());

	// Remove all classes except the one this is for
	for (Iterator it = mibeFenFile.classes.iterator(); it.hasNext(); ) {
	    Parser.ClassInfo other = (Parser.ClassInfo) it.next();
	    if (other == classInfo)
		continue;
	    // Each other top-level class is removed from its modifiers to the end of its body. The
	    // ranges are parsed-string positions, so parsedDS is passed along with them.
	    ds.delete(other.modifierText.start, other.bodyText.end, parsedDS);
	}
    }


    private DiffString parsedDS;

    private final static String _ID_ = "@(#) $Id: StandardClass.java,v 1.1 2002/02/08 21:09:39 devuser Exp $";
}
