/*
 * Declares an empty package-private class with no members.
 */
package mibefen;

class DiffStringClosure {
}
