/*
 * Declares an empty class with no fields or methods.
 */
package com.dorsavik.s680;

public class MeizuTestReceiver {

}
