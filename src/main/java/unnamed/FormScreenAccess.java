package unnamed;

// Constructor access tag: only selects the package constructor of NamedValue (callers pass null)
class FormScreenAccess {}
