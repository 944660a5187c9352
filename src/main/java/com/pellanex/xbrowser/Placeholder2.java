/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pellanex.xbrowser;

class Placeholder2 {
}
