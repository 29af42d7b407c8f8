/*
 * Declares an empty helper class with no members.
 */
package com.mm.helper;

public class DialogHelper {
}
