package unnamed;

// Constructor access tag: only selects the package constructor of RenderThread and ScreenCanvas (callers pass null)
class Marker {}
