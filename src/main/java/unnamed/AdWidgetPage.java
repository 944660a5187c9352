/*
 * Full-screen animated page that covers the display with randomly placed bubble sprites and then
 * brings in a set of ad sprites. needsReload fills two parallel coordinate lists. Each update call
 * then turns one randomly chosen coordinate into a wobbling bubble and removes it. Once ten or
 * fewer remain, update adds the title, ad, banner and logo sprites a single time. A key press in
 * isLoaded either calls finishHiding or shakes the ad sprite, and when that Shaker reports back
 * through onAdded the page sends a command with a URL and calls finishHiding.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

public class AdWidgetPage extends AbstractAnimatedWidget
   implements ItemObserver
{
   /**
    * applyAnchor picks one image at random from this pool per bubble, so it must be non-empty
    * before the first update; onHide clears it.
    */
   private BitmapImage[] bubbleImages;
   private BitmapImage   backgroundImage3;
   private BitmapImage   logoImage;
   private BitmapImage   titleImage;
   private BitmapImage   bannerImage;

   /**
    * Entry i of xPositions pairs with entry i of yPositions, so both lists must always be added to
    * and removed from at the same index.
    */
   private ObjectList   xPositions;
   private ObjectList   yPositions;
   private boolean      adShown;
   private GroupComponent stage;
   /**
    * Stays null until update builds the ad sprites; until then isLoaded ignores the shake key.
    */
   private ImageSprite adSprite;
   private String       adKey;

   public AdWidgetPage(String adKey)
   {
      super(1, 0, 0, DisplayManager.getWidth(), DisplayManager.getHeight());
      this.adKey = adKey;
      xPositions = new ObjectList();
      yPositions = new ObjectList();
   }

   protected boolean needsReload()
   {
      int screenWidth = DisplayManager.getWidth();
      int screenHeight = DisplayManager.getHeight();

      int gridCellSize = 40;
      int cellDrop = 50;
      // Rows run from 50 px below the bottom edge upward in 50 px steps while above -50, and
      // columns from -40 in 40 px steps while below the width, so the grid overhangs every edge.
      // On a 240 by 320 screen that gives rows 370, 320, ..., -30 (9 rows) and columns -40, 0,
      // ..., 200 (7 columns), 63 points in all; points are appended, not replaced.
      for (int yPos = screenHeight + 50, xPos = -40; (yPos > (-50));
           yPos -= 50, xPos = -40)
      {
         while (xPos < screenWidth)
         {
            xPositions.add(new Integer(xPos));
            yPositions.add(new Integer(yPos));
            xPos += 40;
         }
      }

      // Clearing the flag lets the ad sprites be built again after the grid is refilled.
      adShown = false;
      return true;
   }

   /**
    * Adds at most one bubble per call and reports true when something was added. With 63 points
    * the 53rd call leaves 10, so the ad sprites are built on that same call; false is returned
    * only once the lists are empty and the ad is shown.
    */
   protected boolean update()
   {
      boolean changed = false;
      if (xPositions.size() > 0)
      {
         applyAnchor();
         changed = true;
      }
      if ((xPositions.size() <= 10) && !adShown)
      {
         // Any adKey other than the one compared here gets the second layout.
         if (adKey.equals("widget_ad_wow"))
         {
            ImageSprite titleSprite = new ImageSprite(1, titleImage);
            titleSprite.x = width - titleSprite.getWidth() - 8;
            titleSprite.y = height - titleSprite.getHeight() - 5;

            adSprite = new ImageSprite(1, backgroundImage3);
            // The ad starts fully off the left edge and 100 px below its bottom-aligned spot, and
            // moves toward x = -60 with its bottom on the screen's bottom edge. One argument is
            // 20% of the horizontal distance: a 200 px wide sprite starts at -200, giving (-60 +
            // 200) * 0.2 = 28.
            adSprite.x = -adSprite.getWidth();
            adSprite.y = (height - adSprite.getHeight()) + 100;
            CurveMotion adMotion = new CurveMotion(1,
                                                   2,
                                                   adSprite.x,
                                                   adSprite.y,
                                                   -60,
                                                   height
                                                   - adSprite.getHeight(),
                                                   18,
                                                   (-60 - adSprite.x) * .2f,
                                                   -20);
            adSprite.setTransition(adMotion);

            ImageSprite bannerSprite = new ImageSprite(1, bannerImage);
            // The banner starts 30 px above the top edge and bounces down to y = 0.
            bannerSprite.y = -bannerSprite.getHeight() - 30;
            TimedAnimation bannerMotion = new BounceTween(1,
                                                          bannerSprite.x,
                                                          bannerSprite.y,
                                                          bannerSprite.x,
                                                          0,
                                                          30);
            bannerMotion.start2(2, 20);
            bannerSprite.setTransition(bannerMotion);

            ImageSprite logoSprite = new ImageSprite(1, logoImage);
            logoSprite.x = width;
            logoSprite.y = height - logoSprite.getHeight() - 14;
            TimedAnimation logoMotion = new CurveMotion(1,
                                                        2,
                                                        logoSprite.x,
                                                        logoSprite.y,
                                                        52,
                                                        logoSprite.y,
                                                        15,
                                                        (52 - logoSprite.x) * .4f,
                                                        0);
            logoMotion.start2(2, 60);
            logoSprite.setTransition(logoMotion);

            addComponent(bannerSprite);
            addComponent(adSprite);
            addComponent(logoSprite);
            addComponent(titleSprite);
         }
         else
         {
            ImageSprite titleSprite = new ImageSprite(1, titleImage);
            titleSprite.x = width - titleSprite.getWidth() - 8;
            titleSprite.y = height - titleSprite.getHeight() - 5;

            adSprite = new ImageSprite(1, backgroundImage3);
            // The ad enters from the right edge and settles at width - adWidth + 10, leaving 10 px
            // of it past that edge.
            adSprite.x = width;
            adSprite.y = 0;
            ElasticMover elastic = new ElasticMover(1,
                                                    adSprite.x,
                                                    adSprite.y,
                                                    width
                                                    - adSprite.getWidth() + 10,
                                                    adSprite.y,
                                                    30,
                                                    .5,
                                                    15);
            adSprite.setTransition(elastic);

            ImageSprite bannerSprite = new ImageSprite(1, bannerImage);
            bannerSprite.x = width;
            bannerSprite.y = 73;
            TimedAnimation bannerMotion = new CurveMotion(1,
                                                          2,
                                                          bannerSprite.x,
                                                          bannerSprite.y,
                                                          12,
                                                          height
                                                          - bannerSprite.getHeight()
                                                          - 24,
                                                          20,
                                                          (12 - bannerSprite.x) * .3f,
                                                          0);
            bannerMotion.start2(2, 40);
            bannerSprite.setTransition(bannerMotion);

            ImageSprite logoSprite = new ImageSprite(1, logoImage);
            logoSprite.x = width;
            logoSprite.y = height - bannerSprite.getHeight() - 24;
            TimedAnimation logoMotion = new CurveMotion(1,
                                                        2,
                                                        logoSprite.x,
                                                        logoSprite.y,
                                                        8,
                                                        73,
                                                        20,
                                                        (8 - logoSprite.x) * .3f,
                                                        0);
            logoMotion.start2(2, 40);
            logoSprite.setTransition(logoMotion);

            addComponent(adSprite);
            addComponent(bannerSprite);
            addComponent(logoSprite);
            addComponent(titleSprite);
         }
         adShown = true;
         changed = true;
      }
      return changed;
   }

   protected void paint(GraphicsContext g)
   {
      paintWithEffects(g);
   }

   /**
    * The chosen point is jittered by 0 to 19 px on each axis and given a repeating ChaseTween
    * between the point offset by 3 px and the point itself. Removing the same index from both
    * lists keeps them paired, so no point is used twice. Bubbles go to stage rather than to this
    * page, so stage must be set before update runs.
    */
   private void applyAnchor()
   {
      if (xPositions.size() > 0)
      {
         int index = RandomUtil.random.nextInt(xPositions.size());
         int x = ((Integer)xPositions.get(index)).intValue()
            + RandomUtil.random.nextInt(20);
         int y = ((Integer)yPositions.get(index)).intValue()
            + RandomUtil.random.nextInt(20);

         ImageSprite sprite = new ImageSprite(1,
                                              bubbleImages[RandomUtil.random.nextInt(bubbleImages.length)]);
         sprite.x = x;
         sprite.y = y;
         ChaseTween chase = new ChaseTween(1, x + 3, y + 3, x, y, 15, 360);
         chase.setRepeat(true);
         sprite.setTransition(chase);
         stage.addComponent(sprite);
         xPositions.removeAt(index);
         yPositions.removeAt(index);
      }
   }

   /**
    * The raw key is compared with the right soft key, while the value from
    * BrowserUtils.translateKey is compared with 8. Every key is reported as handled.
    */
   public boolean isLoaded(int key)
   {
      int translatedKey = BrowserUtils.translateKey(key);
      if (key == Platform.softKeyRight)
      {
         finishHiding();
      }
      else if (translatedKey == 8)
      {
         if (adSprite != null)
         {
            Shaker shaker = new Shaker(1, adSprite.x, adSprite.y, 10, 0, 4);
            // Owning the Shaker routes its completion to onAdded, which sends the follow-up
            // command.
            shaker.setOwner(this);
            adSprite.setTransition(shaker);
         }
      }
      return true;
   }

   public boolean isPending(int key)
   {
      return true;
   }

   public boolean isFailed(int key)
   {
      return true;
   }

   /**
    * After this, update needs the images assigned again before it can build bubbles or ad sprites.
    */
   protected void onHide()
   {
      releaseBackground();
      bubbleImages = null;
      backgroundImage3 = null;
      logoImage = null;
      titleImage = null;
      bannerImage = null;
   }

   protected void onShow()
   {
   }

   protected void layoutContent()
   {
   }

   protected void paintBase(GraphicsContext g)
   {
   }

   /**
    * TimedAnimation.onCycle calls onAdded on its owner when a run ends, and only a Shaker is acted
    * on. The URL follows adKey just as the layout choice in update does. The command is sent only
    * when an event handler is set, but finishHiding runs either way.
    */
   public void onAdded(Animation animation)
   {
      if (animation instanceof Shaker)
      {
         if (eventHandler != null)
         {
            String url;
            if (adKey.equals("widget_ad_wow"))
            {
               url = "http://www.game-ad.example/";
            }
            else
            {
               url = "http://www.news-portal.example/";
            }
            eventHandler.commandAction2(this, 259, url, 0);
         }
         finishHiding();
      }
   }

   public void onChanged(Animation animation)
   {
   }

   public void onRemoved(Animation animation)
   {
   }
}
