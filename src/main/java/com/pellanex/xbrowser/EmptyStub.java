/*
 * Declares a package-private class with only an empty constructor.
 */
package com.pellanex.xbrowser;

class EmptyStub {
    EmptyStub() {
    }
}
