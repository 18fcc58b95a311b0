/*
 * Empty interface with no members, so implementing it requires no methods.
 */
package eu.lanmetix.dta;

public interface TestClass {
}
