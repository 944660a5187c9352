package com.pellanex.xbrowser;

// Tag type that selects TitleLabel's package-visible constructor.
class TitlePanelAccess {}
