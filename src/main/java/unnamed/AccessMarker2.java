package unnamed;

// Constructor access tag: only selects the package constructor of MenuEntry (callers pass null)
class AccessMarker2 {}
