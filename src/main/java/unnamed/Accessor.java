package unnamed;

// Constructor access tag: only selects the package constructor of InputSlot (callers pass null)
class Accessor {}
