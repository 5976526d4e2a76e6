/*
 * Checks that after overlapping deletions a DiffString's first remaining character, 'j', maps back
 * to its original offset 9.
 */
package mibefen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DiffStringTest {

    @Test
    public void deletingOverADeletionMapsBackToTheOriginal() {
        DiffString ds = new DiffString("abcdefghijkl");
        ds.delete(5, 6);
        ds.delete(0, 9);
        assertEquals("jkl", ds.toString());
        assertEquals(9, ds.getOrigLineInfo(0, false).lineOffset);
    }
}
