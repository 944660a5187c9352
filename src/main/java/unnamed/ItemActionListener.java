package unnamed;

public interface ItemActionListener {
   /**
    * Receives the string selected in an UpdateChecker dialog.
    */
   void onText(UpdateChecker dlg, String selected);

   /**
    * Called when the UpdateChecker dialog is done.
    */
   void onDone(UpdateChecker dlg);
}
