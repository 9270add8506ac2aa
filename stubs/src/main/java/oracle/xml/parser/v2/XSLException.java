/*
 * Stand-in for the vendor's XML parser: its checked error type, declared by the code that parses
 * the address format string.
 */
package oracle.xml.parser.v2;

public class XSLException extends Exception {
}
