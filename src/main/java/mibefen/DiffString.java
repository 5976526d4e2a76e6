package mibefen;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the original text unchanged beside an edited copy and maps positions both ways, so edits
 * can be addressed by original positions after earlier edits have moved the text.
 */
class DiffString implements CharSequence {

    /**
     * A Range represents an interval [start, end) of integers.
     */
    public static final class Range {
        public int start;
        public int end;

        public Range (int start, int end) { 
            this.start = start;
            this.end = end;
        }
    }

    /**
     * A Mapping stores interval boundaries and offsets between
     * original and value Strings.
     */
    private static final class Mapping {
        private int start;  // start of the interval
        private int offset; // offset for positions from start on

        private Mapping (int start, int offset) {
            this.start = start;
            this.offset = offset;
        }
    }

    /**
     * Line number information for a position in a java String.
     */
    public static final class LineInfo {
        public final String line;
        public final int offset;
        public final int lineNumber;
        public final int lineOffset; // position within the line

        private LineInfo (String line, int offset, int lineNumber, int lineOffset) {
            this.line = line;
            this.offset = offset;
            this.lineNumber = lineNumber; // starting at one
            this.lineOffset = lineOffset;
        }
    }

    private final CharSequence orig;
    private final StringBuffer value;
    /**
     * Both lists are sorted by start and begin with a mapping at 0. An offset holds from its start
     * up to the next mapping's start, and target = pos + offset.
     */
    private final List origToValueMappings = new LinkedList();
    private final List valueToOrigMappings = new LinkedList();
    /**
     * Value ranges holding inserted text, which has no counterpart in orig; sorted by start.
     */
    private final List invalidValueRanges = new LinkedList();
    /**
     * Orig ranges already deleted; edits landing in them are moved to the end of the range.
     */
    private final List invalidOrigRanges = new LinkedList();
    private final SortedMap origLines; // sorted by index
    /**
     * Rebuilt lazily from value and marked stale by every insert or delete.
     */
    private SortedMap valueLines;      // not sorted by index, sorted by line no
    private boolean valueLinesValid = false;
    /**
     * "\r\n" comes before "\r", so a CRLF pair counts as one line end.
     */
    private static final Pattern EOL =
        Pattern.compile("\\r\\n|\\r|\\n|\\u0085|\\u2028|\\u2029");

    /**
     * Constructor, the String should not be modified while it is used
     * by this DiffString.
     *
     * @param orig The original String, that should not be modified.  
     */
    public DiffString (CharSequence orig) {
        this.orig = orig;
        value = new StringBuffer(orig.toString());
        // These mappings at 0 let getOffset and addMapping always find a preceding mapping;
        // positions must not be negative.
        origToValueMappings.add(new Mapping(0, 0));
        valueToOrigMappings.add(new Mapping(0, 0));
        origLines = splitLines(orig, false);
    }

    /**
     * Overrides equals method of Object to compare current state of
     * this value with current state of object passed as parameter.
     */
    public boolean equals (Object obj) {
        if (obj == null) {
            return false;
        } else {
            // Any object whose toString gives the same text compares equal, a String included;
            // hashCode hashes the same text, so the two agree.
            return toString().equals(obj.toString());
        }
    }

    public int hashCode () {
        return toString().hashCode();
    }

    /**
     * Returns current length.
     */
    public int length () {
        return value.length();
    }

    /**
     * Returns the specified char.
     *
     * @param index The index of the char in the current state
     */
    public char charAt (int index) {
        return value.charAt(index);
    }

    /**
     * Returns the specified subSequence.
     *
     * @param start The index of the first char in the current state  
     * @param end The index of the first char not in the subSequence, 
     *            in the current state
     */
    public CharSequence subSequence (int start, int end) {
        return value.subSequence(start, end);
    }

    /**
     * Returns the specified subSequence.
     *
     * @param range The range of indexes of the subSequence in the current state
     */
    public CharSequence subSequence (Range range) {
        return subSequence(range.start, range.end);
    }
  
    /**
     * Returns string representation of current state.
     */
    public String toString () {
        return value.toString();
    }
  
    /**
     * Returns the String used in the constructor.
     */
    public CharSequence getOriginal () {
        return orig;
    }

    /**
     * Returns that part of the String used in the constructor,
     * that corresponds to the specified range in the current state.
     * 
     * @param range The range of indexes of the subSequence in the current state
     */
    public CharSequence getOriginal (Range range) {
        Range origRange = getOrigRange(range, this);
        return orig.subSequence(origRange.start, origRange.end);
    }

    /**
     * Returns line number information for a position in the current
     * state.
     *
     * @param valuePos A position in the current state
     * @param evenIfInvalid if true then always return line
     *            information for the position in the orig String,
     *            otherwise return null if the position is not in the
     *            orig part.
     */
    public LineInfo getOrigLineInfo (int valuePos, boolean evenIfInvalid) {
        // False when valuePos lies in inserted text.
        boolean inOrig = inValidRange(valuePos, invalidValueRanges);
        
        if (inOrig || evenIfInvalid) {
            // For inserted text this resolves to the orig position just after the insertion.
            int origPos = getOrigPos(valuePos, this);
            LineInfo li;
            Integer origPosObj = new Integer(origPos); 
            
            li = (LineInfo) origLines.get(origPosObj);

            if (li == null) {
                SortedMap m = origLines.headMap(origPosObj);
                Integer lastPosObj = (Integer) m.lastKey();
                LineInfo oldli = (LineInfo) m.get(lastPosObj);
                li = new LineInfo(oldli.line, origPos, oldli.lineNumber, 
                                  origPos - lastPosObj.intValue());
            }
            return li;
        }
        else {
            return null;
        }
    }

    /**
     * Returns line number information for a given line and column in
     * the current state.  The returned LineInfo may point to a string
     * different from the line specified by lineNumber.
     *
     * @param lineNumber the wanted line number
     * @param column the wanted column 
     * @param evenIfInvalid if true then always calculate a position in the orig
     *            String. Otherwise return null if the position is not in the
     *            orig part.
     */
    public LineInfo getOrigLineInfo (int lineNumber, int column, boolean evenIfInvalid) {
        LineInfo li;

        if (!valueLinesValid) {
            valueLines = splitLines(value, true);
            valueLinesValid = true;
        }
        li = (LineInfo) valueLines.get(new Integer(lineNumber));

        if (li == null) {
            return null;
        }
        else {
            return getOrigLineInfo(li.offset + column, evenIfInvalid);
        }
    }

    /**
     * Inserts what is given by the CharSequence str into the current
     * state at position pos of the orig String.  If the given
     * position is in an invalid range, then the nearest following
     * valid position is used.
     *
     * @param pos The position in orig String
     * @param str The String to be inserted
     */
    public void insert (int pos, CharSequence str) {
        valueLinesValid = false;
        // An insert at an already deleted orig position goes to the end of that deletion, where
        // the surviving text resumes.
        pos = adjustToValidPos(pos, invalidOrigRanges);
        int valuePos = getValuePos(pos);
        value.insert(valuePos, str.toString());
        // Example: inserting "XY" at 2 in "abcdef" gives "abXYcdef"; orig to value gains (2,2), so
        // 'c' maps from 2 to 4, and value to orig gains (4,-2).
        updateMappings(pos, valuePos, str.length());
        // Shifted, because inserted ranges further on in value move right by the inserted length.
        invalidate(valuePos, str.length(), true, invalidValueRanges);
    }

    /**
     * Inserts what is given by the CharSequence str into the current
     * state at the same position (in the orig String) as the one
     * given by pos in the CharSequence dstr.  If the given position
     * is in an invalid range, then the nearest following valid
     * position is used.
     *
     * @param pos The position in dstr
     * @param str The String to be inserted
     */
    public void insert (int pos, DiffString dstr, CharSequence str) {
        insert(getOrigPos(pos, dstr), str);
    }

    /**
     * Deletes from current state.
     *
     * @param range Range of indexes to be deleted in the orig String
     */
    public void delete (Range range) {
        valueLinesValid = false;
        range = adjustToValidRange(range, invalidOrigRanges);
        Range valueRange = getValueRange(range);
        value.delete(valueRange.start, valueRange.end);
        updateMappings(range, valueRange);
        // Orig positions never move, so the deleted range is marked without shifting others.
        invalidate(range, invalidOrigRanges);
        // Inserted text inside the deleted value range is gone, and later inserted ranges move
        // back.
        removeFromRanges(valueRange, invalidValueRanges);
    }

    /**
     * Deletes from current state.
     *
     * @param start The index of the first char to be deleted
     * @param end The index of the first char not to be deleted
     */
    public void delete (int start, int end) {
        delete(new Range(start, end));
    }

    /**
     * Deletes the position range given as parameter in the orig
     * String of the DiffString dstr.
     */
    public void delete (Range range, DiffString dstr) {
        delete(getOrigRange(range, dstr));
    }

    /**
     * Deletes the range given as parameters in the orig String of the
     * DiffString dstr.
     */
    public void delete (int start, int end, DiffString dstr) {
        delete(new Range(start, end), dstr);
    }

    /**
     * Replaces in current state.
     *
     * @param range Range of indexes to be replaced in the orig String
     * @param str The String to be used in this replacement
     */
    public void replace (Range range, CharSequence str) {
        // After the delete, range.start lies in a deleted orig range, so insert moves to
        // range.end, which maps to where the removed text was. Example: replacing [1,3) of
        // "abcdef" with "Z" gives "aZdef".
        delete(range);
        insert(range.start, str);
    }

    /**
     * Replaces in the current state.
     *
     * @param start The index of the first char to be replaced
     * @param end The index of the first char not to be replaced
     * @param str The String to be used in this replacement
     */
    public void replace (int start, int end, CharSequence str) {
        replace(new Range(start, end), str);
    }
  
    /**
     * Replaces the position range given as parameter in the orig
     * String of the DiffString dstr.
     */
    public void replace (Range range, DiffString dstr, CharSequence str) {
        replace(getOrigRange(range, dstr), str);
    }

    /**
     * Replaces the range given as parameters in the orig String of
     * the DiffString dstr.
     */
    public void replace (int start, int end, DiffString dstr, CharSequence str) {
        replace(new Range(start, end), dstr, str);
    }

    private void updateMappings (int pos, int valuePos, int offset) {
        updateMappings(pos, offset, origToValueMappings);
        // The opposite offset makes value positions after the insertion map back to the same orig
        // chars.
        updateMappings(valuePos, -offset, valueToOrigMappings);
    }

    private void updateMappings (Range range, Range valueRange) {
        int o = valueRange.end-valueRange.start; // length deleted from value
        updateMappings(range.end, -o, origToValueMappings);
        // Example: deleting orig [1,3) from "abcdef" adds (3,-2) to orig to value and (1,2) to
        // value to orig, so value 1 ('d') maps to orig 3.
        updateMappings(valueRange.end, o, valueToOrigMappings);
    }

    private void updateMappings (int pos, int update, List mappings) {
        // A zero-length edit adds no mapping.
        if (update == 0) {
            return;
        }

        ListIterator li = addMapping(pos, mappings);

        boolean first = true;

        while (li.hasNext()) {
            // Update mappings starting at or after pos

            // remove the mappings left inside a deleted value range
            if (first && mappings == valueToOrigMappings) {
                // Done once, before the first shifted mapping: value to orig mappings that started
                // inside a deleted value range are dropped so they don't collide with the shifted
                // ones.
                removeFromList(li, pos, update);
            }
            first = false;

            Mapping mi = (Mapping) li.next();

            // if we're updating valueToOrigMappings.
            if (mappings == valueToOrigMappings) {
                // Value positions after the edit move by the edited length, so their starts move
                // too; orig starts never move.
                mi.start -= update;
            }

            mi.offset += update;
        }
    }

    /**
     * Ensures that there is a mapping in list that starts at position
     * pos.  Sets the cursor of the returned ListIterator right before
     * the mapping with start == pos.
     */
    private static ListIterator addMapping (int pos, List list) {

        ListIterator li = list.listIterator();

        Mapping mi;

        while (li.hasNext()) {
            mi = (Mapping)li.next();

            if (mi.start == pos) {

                li.previous();

                return li;

            } else if (mi.start > pos) { 
                // Insert a new mapping before this one, inheriting
                // the offset of the preceding mapping

                li.previous();
                // A previous mapping exists because the first one starts at 0 and pos is not
                // negative.
                mi = (Mapping)li.previous();
                li.next();

                // The new mapping inherits the offset of the one it splits, so no position maps
                // differently until the caller updates it.
                li.add(new Mapping(pos, mi.offset));
                li.previous();
                return li;
            }
        }

        // append a new mapping at the end

        mi = (Mapping) li.previous();
        // The list is never empty, so previous returns the last mapping.
        li.next();
        li.add(new Mapping(pos, mi.offset));
        li.previous();
        return li;
    }

    private static void removeFromList (ListIterator li, int pos, int offset) {
        // offset is the negative of the shift: for a deletion [min, max) is the removed value
        // range; for an insertion it starts at pos and matches nothing before the cursor.
        int end = pos-offset;

        int end1 = Math.min(pos,end);
        int end2 = Math.max(pos,end);

        while (li.hasPrevious()) {
            Mapping m = (Mapping) li.previous();

            // Mappings are sorted, so the walk back stops at the first one below the range.
            if (end2 > m.start && m.start >= end1) {
                li.remove();
            } else {
                li.next();
                return;
            }
        }
    }

   /**
     * Updates a list of invalid ranges so that the given range is
     * invalid; if shift, the later ranges move by size.
     */
    private static void invalidate (int pos, int size, boolean shift, List invalidRanges) {
        if (size == 0) {
            return;
        }

        // Update positions in the list

        ListIterator li;
        boolean found = false;

        li = invalidRanges.listIterator();

        while (!found && li.hasNext()) {
            Range ivRange = (Range) li.next();

            // A range starting at pos grows; one that merely ends at pos stays separate.
            if (ivRange.start == pos) {
                found = true;
                ivRange.end += size;
            }
            else if (ivRange.start > pos) {
                // add new invalid region
                li.previous();
                // Added before the first range starting after pos, which keeps the list sorted.
                li.add(new Range(pos, pos+size));
                found = true;
            }
        }

        if (!found) {
            // Past all ranges, so nothing after it needs shifting.
            li.add(new Range(pos, pos+size));
        }
        else if (shift) {
          while (li.hasNext()) {
                Range ivRange = (Range) li.next();
                ivRange.start += size;
                ivRange.end += size;
            }
        }
    }

    /**
     * Updates a list of invalid ranges so that the given range is
     * invalid.
     */
    private static void invalidate (Range irange, List invalidRange) {
        int size = irange.end - irange.start;
        invalidate(irange.start, size, false, invalidRange);
    }

    /**
     * Updates a list of invalid ranges when the given range is
     * deleted: ranges in it are removed, later ones move back.
     */
    private static void removeFromRanges (Range range, List invalidRanges) {
        ListIterator li = invalidRanges.listIterator();

        while (li.hasNext()) {
            Range ivRange = (Range) li.next();

            // Ranges starting at or after the deleted range move back by its length; those
            // starting inside it are dropped.
            if (ivRange.start >= range.end) {
                ivRange.start -= range.end - range.start;
                ivRange.end -= range.end - range.start;
            }
            else if (ivRange.start >= range.start) {
                li.remove();
            }
        }
    }

    private static int getOffset (int pos, List mappings) {
        ListIterator li = mappings.listIterator();
        while (li.hasNext()) {
            Mapping mi = (Mapping) li.next();
            // Stops at the last mapping whose start is at most pos.
            if (mi.start > pos) {
                li.previous();
                break;
            }
        }
        Mapping mi = (Mapping) li.previous();
        return mi.offset;
    }

    private static boolean inValidRange (int pos, List regions) {
        // If pos is not in any invalid region, then it must be a valid position

        ListIterator li = regions.listIterator();
        while (li.hasNext()) {
            Range r = (Range) li.next();
            
            // The list is sorted by start, so the first range starting after pos ends the search.
            if (r.start <= pos && pos < r.end) {
                return false;
            } else if (pos < r.start) {
                return true;
            }
        }
        return true;
    }

    private static int adjustToValidPos (int pos, List regions) {
        ListIterator li = regions.listIterator();
        // The loop goes on after a move, since the next range may start right there. Example:
        // ranges [2,4) and [4,6) move pos 3 to 6.
        while (li.hasNext()) {
            Range r = (Range) li.next();
            
            if (r.start <= pos && pos < r.end) {
                // don't know if next region is directly after

                pos = r.end;
            } else if (pos < r.start) {
                break;
            }
        }
        return pos;
    }

    /**
     * Returns the range with both ends moved to the nearest following
     * valid position.
     *
     * @param range the specified range
     * @param invalidRanges a list of Range objects
     */
    private static Range adjustToValidRange (Range range, List invalidRanges) {
        int start = range.start;
        int end = range.end;

        start = adjustToValidPos(start, invalidRanges);
        end = adjustToValidPos(end, invalidRanges);

        return new Range(start, end);
    }

    /**
     * Returns the position in the current state that corresponds to
     * the given position in the orig String.
     *
     * @param pos the specified position
     */
    private int getValuePos (int pos) {
        int offset = getOffset(pos, origToValueMappings);
        return pos+offset;
    }

    private int getOrigPos (int valuePos, DiffString dstr) {
        // Both must share the same orig object, not merely equal text, because positions are
        // translated through it.
        if (orig != dstr.orig) {
            throw new RuntimeException("This DiffString does not have the same original String as the given DiffString");
        }
        // A position inside text inserted in dstr moves to the end of that text, so it maps to the
        // orig position after the insertion.
        valuePos = adjustToValidPos(valuePos, dstr.invalidValueRanges);
        int offset = getOffset(valuePos, dstr.valueToOrigMappings);
        return valuePos+offset;
    }

    /**
     * Returns the range in the current state that corresponds to
     * the given range in the orig String.
     *
     * @param origRange the specified range
     */
    private Range getValueRange (Range origRange) {
        int start = origRange.start + getOffset(origRange.start, origToValueMappings);
        int end = origRange.end + getOffset(origRange.end, origToValueMappings);

        return new Range(start, end);
    }

    private Range getOrigRange (Range valueRange, DiffString dstr) {
        if (orig != dstr.orig) {
            throw new RuntimeException("This DiffString does not have the same original String as the given DiffString");
        }
        valueRange = adjustToValidRange(valueRange, dstr.invalidValueRanges);

        int start = valueRange.start + getOffset(valueRange.start, dstr.valueToOrigMappings);
        int end = valueRange.end + getOffset(valueRange.end, dstr.valueToOrigMappings);

        return new Range(start, end);
    }

    /**
     * Splits the java code in lines excluding the line-terminators.
     * The last line may also be empty.
     *
     * @param sequence the String to be split
     * @param sortByLineNumber if true then sort by lineNumber else
     *             sort by offset
     */
    private static SortedMap splitLines (CharSequence sequence, boolean sortByLineNumber) {
        // Keys are line numbers or line start offsets; every entry has lineOffset 0.
        SortedMap lines = new TreeMap();
        Matcher matcher = EOL.matcher(sequence);
        int pos = 0;
        int lineNumber = 1;

        while (matcher.find(pos)) {
            String line = sequence.subSequence(pos, matcher.start()).toString();

            if (sortByLineNumber) {
                lines.put(new Integer(lineNumber), new LineInfo(line, pos, lineNumber, 0));
            } else {
                lines.put(new Integer(pos), new LineInfo(line, pos, lineNumber, 0));
            }
            pos = matcher.end();
            lineNumber++;
        }

        String line = sequence.subSequence(pos, sequence.length()).toString();
        if (sortByLineNumber) {
            lines.put(new Integer(lineNumber), new LineInfo(line, pos, lineNumber, 0));
        } else {
            lines.put(new Integer(pos), new LineInfo(line, pos, lineNumber, 0));
        }

        return lines;
    }
    private static final String _ID_ = "@(#) $Id: DiffString.java,v 1.6 2002/03/13 21:37:05 devuser Exp $";
}
