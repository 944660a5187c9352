/*
 * Contract for views that attach, detach, show and hide.
 */
package unnamed;

public interface Attachable {
   void attach();

   void detach();

   void show();

   void hide();
}
