/*
 * Declares an empty model type with no fields or methods.
 */
package com.solrovel.gps.model;

public class Contact {
}
