package com.pellanex.xbrowser;

// Tag type that selects LetterButton's package-visible constructor.
class Config {}
