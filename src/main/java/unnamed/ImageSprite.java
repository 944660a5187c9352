/*
 * Widget that shows one bitmap at the widget's size, drawn about the widget's centre.
 */
package unnamed;

public class ImageSprite extends Widget
{
   protected BitmapImage image;

   public ImageSprite(int anchor, BitmapImage image)
   {
      super(anchor, 0, 0, 0, 0);
      setImage(image);
   }

   /**
    * Null is rejected with the shared exception, and the widget takes the source image's size.
    */
   public void setImage(BitmapImage image)
   {
      if (image == null)
         throw ExceptionConstants.illegalArgument;
      this.image = new BitmapImage(image);
      setSize(image.getSourceWidth(), image.getSourceHeight());
   }

   /**
    * Keeps the widget and image sizes equal.
    */
   public void setSize(int width, int height)
   {
      super.setSize(width, height);
      this.image.setSize(width, height);
   }

   public BitmapImage createSnapshot()
   {
      return image.render();
   }

   protected boolean update()
   {
      return false;
   }

   protected void paint(GraphicsContext g)
   {
      image.draw(g, width / 2, height / 2, 3);
   }
}
