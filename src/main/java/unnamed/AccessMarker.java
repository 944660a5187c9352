package unnamed;

// Constructor access tag: only selects the package constructor of TwoLineItem (callers pass null)
class AccessMarker {}
