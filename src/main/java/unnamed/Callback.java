package unnamed;

// Constructor access tag: only selects the package constructor of ForecastCard (callers pass null)
class Callback {}
