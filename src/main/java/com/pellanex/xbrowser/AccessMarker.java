package com.pellanex.xbrowser;

// Tag type that selects the package-visible FileItem, DownloadItemView and PageTransitionView constructors.
class AccessMarker {}
