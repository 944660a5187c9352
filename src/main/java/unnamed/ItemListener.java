package unnamed;

public interface ItemListener {
   /**
    * Receives the error text from a WeatherLoader.
    */
   void onError(WeatherLoader cache, String payload);

   /**
    * Called when the WeatherLoader is done.
    */
   void onComplete(WeatherLoader cache);
}
