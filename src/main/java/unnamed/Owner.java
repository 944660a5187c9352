package unnamed;

// Constructor access tag: only selects HistoryEntry's package constructor (callers pass null)
class Owner {}
