/*
 * Empty class; HistoryBar's package-private constructor takes one as an ignored argument.
 */
package com.pellanex.xbrowser;

class Placeholder {
}
