package unnamed;

// Constructor access tag: only selects the package constructors of TextRecord, ItemSpec, StyleState and ObjectStreamCodec (callers pass null)
class Extra {}
