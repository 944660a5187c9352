package unnamed;

public interface ItemListener {
   /**
    * Receives a text payload from a WeatherLoader.
    */
   void onText(WeatherLoader cache, String payload);

   /**
    * Called when the WeatherLoader is done.
    */
   void onDone(WeatherLoader cache);
}
