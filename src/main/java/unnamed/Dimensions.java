/*
 * Holds a fixed width, height and depth together with an ObjectList created in the constructor;
 * package-level static getters read each field from a given instance.
 */
package unnamed;

public class Dimensions {  
  
  private int width;  
  
  private int height;  
  
  private int depth;
  
  private ObjectList queue;  

  
  public Dimensions(int arg1, int arg2, int arg3) {  
    this.width = arg1;  
    this.height = arg2;  
    this.depth = arg3;  
    queue = new ObjectList();  
  }  
  static ObjectList getQueue(Dimensions d) {  
    return d.queue;  
  } 
  
  // To get width

  static int getWidth(Dimensions d) {  
    return d.width;  
  }  
  
  // To get height

  static int getHeight(Dimensions d) {  
    return d.height;  
  }  

  // To get depth

  static int getDepth(Dimensions d) {  
    return d.depth;  
  }
}
