package unnamed;

// Constructor access tag: only selects the package constructor of TextItem2, ThumbnailItem and Candidate (callers pass null)
class AccessTag {}
