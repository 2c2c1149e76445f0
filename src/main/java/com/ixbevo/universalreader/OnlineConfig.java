/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixbevo.universalreader;

public class OnlineConfig {
}
