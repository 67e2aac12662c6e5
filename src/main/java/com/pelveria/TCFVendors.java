/*
 * Declares TCFVendors, an empty class with no fields or methods.
 */
package com.pelveria;

public class TCFVendors {
}
