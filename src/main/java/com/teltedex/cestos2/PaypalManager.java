/*
 * Declares a public class with no fields, methods or constructors.
 */
package com.teltedex.cestos2;

public class PaypalManager {
}
