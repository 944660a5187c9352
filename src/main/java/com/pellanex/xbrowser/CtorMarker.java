package com.pellanex.xbrowser;

// 构造器访问标记
class CtorMarker {}
