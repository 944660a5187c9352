package com.pellanex.xbrowser;

// Tag type that selects the package-visible BrowserDialog constructor.
class Marker {
}
