package unnamed;

public interface ItemActionListener {
   /**
    * Receives the error text from an UpdateChecker.
    */
   void onError(UpdateChecker dlg, String selected);

   /**
    * Called when the UpdateChecker is done.
    */
   void onComplete(UpdateChecker dlg);
}
