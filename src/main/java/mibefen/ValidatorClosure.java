/*
 * Declares an empty package-private class in mibefen, with no fields or methods.
 */
package mibefen;

class ValidatorClosure {}
