/*
 * Abstract view base: a component group that registers itself as its container's flag listener on
 * attach and removes that listener on detach. The flag queries default to false and the titles to
 * empty strings, so subclasses override only what they report; layoutContent and refresh are left
 * to them.
 */
package unnamed;

public abstract class BaseView extends GroupComponent implements Attachable, FlagQuery {
   protected BitmapImage contentPane;
   protected FormScreen focusOwner = null;

   protected BaseView(int id) {
      super(1, 0, 0, 0, id);
   }

   public void attach() {
      if (this.container != null) {
         this.container.setListener((FlagQuery)this);
      }

   }

   public void detach() {
      if (this.container != null) {
         this.container.setListener((FlagQuery)null);
      }

   }

   public boolean isLoaded(int id) {
      return false;
   }

   public boolean isFailed(int id) {
      return false;
   }

   public boolean isPending(int id) {
      return false;
   }

   public String getTitle() {
      return "";
   }

   public String getSubtitle() {
      return "";
   }

   public void show() {
   }

   public void hide() {
   }

   public abstract void layoutContent();

   public abstract void refresh();

   public FormScreen getFocusOwner() {
      return this.focusOwner;
   }
}
