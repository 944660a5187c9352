/*
 * Pixel helpers over row-major ARGB int arrays and BitmapImage: a fading reflection, solid fills,
 * nearest-neighbour scaling with an optional per-pixel mapper, rotation with three sampling modes,
 * level tables and alpha blending. Rotation first sizes its output box by rotating the source
 * corners in floating point. It then maps every output pixel back into the source with integer
 * math, using sine and cosine tables that the static block fills in 1024ths, and reads the colour
 * there. On that path 1024 stands for one pixel. Invalid arguments throw the shared
 * ExceptionConstants.illegalArgument instance.
 */
package unnamed;

public class ImageTransform {
   /**
    * Sine and cosine for whole degrees 0..359, scaled by 1024; filled once in the static block and
    * read only by rotateVector.
    */
   private static int[] sinTable = null;
   private static int[] cosTable = null;

   /**
    * Builds an upside-down copy of the bottom sourceHeight rows, capped at the image height, whose
    * alpha fades away from the mirror line. transparency is a percentage clamped to 0..100 and
    * scales the strongest row's alpha.
    */
   public static BitmapImage createReflection(BitmapImage bitmap, int sourceHeight, int transparency) {
      int height = bitmap.getSourceHeight() < sourceHeight ? bitmap.getSourceHeight() : sourceHeight;
      int width = bitmap.getSourceWidth();
      int[] rgbData = new int[height * width];
      // Reads only the bottom rows: the start y is the source height minus the copied height.
      bitmap.getRgb(rgbData, 0, width, 0, bitmap.getSourceHeight() - height, width, height);
      int alpha;
      if (transparency > 100) {
         alpha = 255;
      } else if (transparency < 0) {
         alpha = 0;
      } else {
         // e.g. transparency 50 gives alpha 127.
         alpha = 255 * transparency / 100;
      }

      int temp = 0;
      int[] reflectionData = new int[width * height];

      // With height 4 and alpha 200, source row 3 (the bottom one) gets 200 and lands in output
      // row 0. Source row 0 gets 200 - 200*3/4 = 50 and lands in output row 3.
      for(int row = 0; row < height; ++row) {
         // rows are mirrored; the row next to the mirror line keeps the most alpha
         temp = alpha - alpha * (height - row - 1) / height;

         for(int col = 0; col < width; ++col) {
            // Keeps the RGB bits and scales the pixel's own alpha by temp/255; e.g. an opaque
            // pixel in a row with temp 50 ends with alpha 50.
            reflectionData[(height - 1 - row) * width + col] = (rgbData[row * width + col] & 16777215) + (temp * ((rgbData[row * width + col] & -16777216) >>> 24) / 255 << 24);
         }
      }

      return BitmapImage.createFromRgb(reflectionData, width, height, 0, true);
   }

   private static int[] pair = new int[2];

   /**
    * Rotates the integer point in sourceData by angle degrees about the origin, scales x by
    * extendedX and y by extendedY, and rounds half up into targetData. e.g. (0,10) at 90 degrees
    * with both scales 1 gives (-10,0).
    */
   public static void rotatePoint(int[] sourceData, int[] targetData, double extendedX, double extendedY, double angle) {
      try {
         double radians = angle * 3.141592653589793 / 180.0;
         double sine = Math.sin(radians);
         double cosine = Math.cos(radians);
         targetData[0] = (int)Math.floor(extendedX * (cosine * (double)sourceData[0] - sine * (double)sourceData[1]) + 0.5);
         targetData[1] = (int)Math.floor(extendedY * (sine * (double)sourceData[0] + cosine * (double)sourceData[1]) + 0.5);
      } catch (Exception e) {
      }
   }

   /**
    * Returns a width×height image filled with color. Transparency 0 returns null and 100 returns
    * the opaque bitmap. Values in between set alpha to 255*t/100 (e.g. 40 gives 102) and return
    * what render produces; values outside 0..100 throw.
    */
   public static BitmapImage createFilledImage(int width, int height, int color, int transparency) {
      if (transparency >= 0 && transparency <= 100) {
         if (transparency == 0) {
            return null;
         } else {
            BitmapImage bitmap = BitmapImage.create(width, height);
            GraphicsContext context = bitmap.getCanvas();
            context.setColor(color);
            context.fillRect(0, 0, width, height);
            if (transparency < 100) {
               bitmap.setAlpha(255 * transparency / 100);
               return bitmap.render();
            } else {
               return bitmap;
            }
         }
      } else {
         throw ExceptionConstants.illegalArgument;
      }
   }

   /**
    * Nearest-neighbour resize of a row-major array. target must hold targetWidth*targetHeight
    * entries; null arrays or non-positive sizes throw.
    */
   public static final void scaleNearest(int[] source, int sourceWidth, int sourceHeight, int[] target, int targetWidth, int targetHeight) {
      if (source != null && target != null && sourceWidth > 0 && sourceHeight > 0 && targetWidth > 0 && targetHeight > 0) {
         if (sourceWidth == targetWidth && sourceHeight == targetHeight) {
            System.arraycopy(source, 0, target, 0, sourceWidth * sourceHeight);
         } else {
            int[] xIndices = new int[targetWidth];

            int row;
            for(row = 0; row < targetWidth; ++row) {
               // Source column for each target column, about col*sourceWidth/targetWidth with a
               // small bias and clamped to the last column. e.g. sourceWidth 4, targetWidth 8,
               // column 3: (12+2)<<2 = 56, 56/8 = 7, 7>>>2 = 1.
               xIndices[row] = Math.min((row * sourceWidth + 2 << 2) / targetWidth >>> 2, sourceWidth - 1);
            }

            for(row = 0; row < targetHeight; ++row) {
               // Rows are picked by the same formula; equal heights use the row directly.
               int offsetSource = sourceHeight == targetHeight ? row * sourceWidth : Math.min((row * sourceHeight + 2 << 2) / targetHeight >>> 2, sourceHeight - 1) * sourceWidth;
               int offsetTarget = row * targetWidth;
               if (sourceWidth == targetWidth) {
                  // Equal widths copy each whole row at once instead of column by column.
                  System.arraycopy(source, offsetSource, target, offsetTarget, sourceWidth);
               } else {
                  for(int col = 0; col < targetWidth; ++col) {
                     target[offsetTarget + col] = source[offsetSource + xIndices[col]];
                  }
               }
            }
         }

      } else {
         throw ExceptionConstants.illegalArgument;
      }
   }

   /**
    * Same sampling as scaleNearest, but every copied pixel passes through mapper.map. A null
    * mapper throws before the other checks.
    */
   public static final void scaleMapped(int[] source, int sourceWidth, int sourceHeight, int[] target, int targetWidth, int targetHeight, IntMapper mapper) {
      if (mapper == null) {
         throw ExceptionConstants.illegalArgument;
      } else if (source != null && target != null && sourceWidth > 0 && sourceHeight > 0 && targetWidth > 0 && targetHeight > 0) {
         if (sourceWidth == targetWidth && sourceHeight == targetHeight) {
            for(int index = 0; index < sourceWidth * sourceHeight; ++index) {
               target[index] = mapper.map(source[index]);
            }
         } else {
            int[] sampleX = new int[targetWidth];

            int j;
            for(j = 0; j < targetWidth; ++j) {
               sampleX[j] = Math.min((j * sourceWidth + 2 << 2) / targetWidth >>> 2, sourceWidth - 1);
            }

            for(j = 0; j < targetHeight; ++j) {
               int indexSource = sourceHeight == targetHeight ? j * sourceWidth : Math.min((j * sourceHeight + 2 << 2) / targetHeight >>> 2, sourceHeight - 1) * sourceWidth;
               int indexTarget = j * targetWidth;

               for(int k = 0; k < targetWidth; ++k) {
                  target[indexTarget + k] = mapper.map(source[indexSource + sampleX[k]]);
               }
            }
         }

      } else {
         throw ExceptionConstants.illegalArgument;
      }
   }

   /**
    * Rotates source by angle degrees into a new array sized to the rotated and scaled bounding
    * box. When result is non-null, the box's width and height go into result[0] and result[1].
    * interpolation picks samplePixel's mode and must be 0, 1 or 2; any other value, or a
    * non-positive size, throws. Pixels that map outside the source become 0, and mapper, if given,
    * changes each sampled colour.
    */
   public static final int[] rotateImage(int[] source, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, double angle, int interpolation, IntMapper mapper, int[] result) {
      if (source != null && sourceWidth > 0 && sourceHeight > 0 && targetWidth > 0 && targetHeight > 0 && (interpolation == 0 || interpolation == 1 || interpolation == 2)) {
         int j = 0;
         int k = 0;
         int index = 0;
         // Scale from source to target size: it stretches the corners here and shrinks the
         // sampling step in the loop.
         double portionX = 1.0 * (double)targetWidth / (double)sourceWidth;
         double portionY = 1.0 * (double)targetHeight / (double)sourceHeight;
         int[] tempCoords = new int[2];
         int[][] corners = new int[4][2];
         // Corner (0,0) stays at the origin; rotatePoint rotates and scales the other three.
         corners[0][0] = 0;
         corners[0][1] = 0;
         tempCoords[0] = 0;
         tempCoords[1] = sourceHeight;
         rotatePoint(tempCoords, corners[1], portionX, portionY, angle);
         tempCoords[0] = sourceWidth;
         tempCoords[1] = sourceHeight;
         rotatePoint(tempCoords, corners[2], portionX, portionY, angle);
         tempCoords[0] = sourceWidth;
         tempCoords[1] = 0;
         rotatePoint(tempCoords, corners[3], portionX, portionY, angle);
         // Bounds start at 0, so the origin corner counts even though the loop skips it.
         int safeHorizontalMax = 0;
         int safeVerticalMax = 0;
         int safeHorizontalMin = 0;
         int safeVerticalMin = 0;

         int maskXSource;
         for(maskXSource = 1; maskXSource < 4; ++maskXSource) {
            if (safeHorizontalMin > corners[maskXSource][0]) {
               safeHorizontalMin = corners[maskXSource][0];
            }

            if (safeHorizontalMax < corners[maskXSource][0]) {
               safeHorizontalMax = corners[maskXSource][0];
            }

            if (safeVerticalMin > corners[maskXSource][1]) {
               safeVerticalMin = corners[maskXSource][1];
            }

            if (safeVerticalMax < corners[maskXSource][1]) {
               safeVerticalMax = corners[maskXSource][1];
            }
         }

         // e.g. a 10×20 source at 90 degrees with an equal target size gives corners (0,0),
         // (-20,0), (-20,10) and (0,10), so the box is 20 wide and 10 high.
         maskXSource = safeHorizontalMax - safeHorizontalMin;
         int maskYSource = safeVerticalMax - safeVerticalMin;
         int[] targetData = new int[maskXSource * maskYSource];
         if (result != null) {
            result[0] = maskXSource;
            result[1] = maskYSource;
         }

         // The loop maps output back to input, so it rotates by the negated angle, rounded to
         // whole degrees and brought into 0..359 for the table lookup. e.g. angle 90 gives -90,
         // and (int)(-90.5) + 360 = 270.
         double rotationAngle = -angle;
         int rotationDegrees = (rotationAngle >= 0.0 ? (int)(rotationAngle + 0.5) : (int)(rotationAngle - 0.5) + 360) % 360;
         // Half the source size in fixed point, because the rotated offsets are measured from the
         // source centre. The next two lines hold the full size as the exclusive upper bound for
         // samples inside the source.
         int maskXTarget = sourceWidth << 9;
         int maskYTarget = sourceHeight << 9;
         int x = sourceWidth << 10;
         int y = sourceHeight << 10;

         // each target pixel is mapped back into the source in fixed point with 10 fractional bits
         for(int maskYTarget2 = 0; maskYTarget2 < maskYSource; ++maskYTarget2) {
            // Offset of this output row from the box centre, in fixed point.
            int rowY = maskYTarget2 - (maskYSource >> 1) << 10;
            index = maskYTarget2 * maskXSource;

            for(int maskXTarget2 = 0; maskXTarget2 < maskXSource; ++maskXTarget2) {
               j = maskXTarget2 - (maskXSource >> 1) << 10;
               // Dividing 1024 by the scale makes the step smaller when the target is larger; e.g.
               // portionX 2.0 gives 512, so one output pixel moves half a source pixel.
               rotateVector(j, rowY, tempCoords, (int)(1024.0 / portionX), (int)(1024.0 / portionY), rotationDegrees);
               j = tempCoords[0];
               k = tempCoords[1];
               j += maskXTarget;
               k += maskYTarget;
               // A position outside [0, size) on either axis stays fully transparent.
               if (j < 0 || j >= x || k < 0 || k >= y) {
                  targetData[index + maskXTarget2] = 0;
                  continue;
               }

               int color = samplePixel(source, sourceWidth, j, k, interpolation);
               if (mapper != null) {
                  color = mapper.map(color);
               }

               targetData[index + maskXTarget2] = color;
            }
         }

         return targetData;
      } else {
         throw ExceptionConstants.illegalArgument;
      }
   }

   /**
    * Limits value to 0..255; e.g. 300 gives 255 and -5 gives 0.
    */
   public static final int clampByte(int value) {
      return Math.max(Math.min(value, 255), 0);
   }

   /**
    * Table that maps each channel value v to v*level/100, clamped to 0..255; level 150 maps 100 to
    * 150 and 200 to 255.
    */
   public static final int[] buildLevelTable(int level) {
      int[] lookupTable = new int[256];

      for(int initializationIndex = 0; initializationIndex < 256; ++initializationIndex) {
         lookupTable[initializationIndex] = clampByte(initializationIndex * level / 100);
      }

      return lookupTable;
   }

   /**
    * Reads a colour at a fixed-point position (10 fractional bits) in a row-major array. Mode 0
    * rounds to the nearest pixel, mode 1 averages the 2×2 block at the truncated position, and any
    * other value blends linearly. Indices past the end, and any exception, give 0.
    */
   public static int samplePixel(int[] source, int sourceWidth, int xFixed, int yFixed, int interpolation) {
      try {
         if (interpolation == 0) {
            // nearest neighbour, rounded
            int index = (yFixed + 512 >> 10) * sourceWidth + (xFixed + 512 >> 10);
            if (index < source.length) {
               return source[index];
            }

            return 0;
         } else if (interpolation == 1) {
            // average of the four surrounding pixels
            int index = (yFixed >> 10) * sourceWidth + (xFixed >> 10);
            // The right, lower and diagonal neighbours must all lie inside the array, otherwise 0.
            if (index + sourceWidth + 1 < source.length && index + sourceWidth < source.length && index + 1 < source.length) {
               int originalPixel1 = source[index];
               int originalPixel2 = source[index + 1];
               int originalPixel3 = source[index + sourceWidth];
               int originalPixel4 = source[index + sourceWidth + 1];
               int sampleBlue1 = originalPixel1 & 255;
               int sampleGreen1 = (originalPixel1 & '\uff00') >>> 8;
               int sampleRed1 = (originalPixel1 & 16711680) >>> 16;
               int sampleAlpha1 = (originalPixel1 & -16777216) >>> 24;
               int sampleBlue2 = originalPixel2 & 255;
               int sampleGreen2 = (originalPixel2 & '\uff00') >>> 8;
               int sampleRed2 = (originalPixel2 & 16711680) >>> 16;
               int sampleAlpha2 = (originalPixel2 & -16777216) >>> 24;
               int sampleBlue3 = originalPixel3 & 255;
               int sampleGreen3 = (originalPixel3 & '\uff00') >>> 8;
               int sampleRed3 = (originalPixel3 & 16711680) >>> 16;
               int sampleAlpha3 = (originalPixel3 & -16777216) >>> 24;
               int sampleBlue4 = originalPixel4 & 255;
               int sampleGreen4 = (originalPixel4 & '\uff00') >>> 8;
               int sampleRed4 = (originalPixel4 & 16711680) >>> 16;
               // Alpha is the mean of the four; if that is 0 the result is 0 and the colour
               // channels are dropped.
               int alpha = sampleAlpha1 + sampleAlpha2 + sampleAlpha3 + ((originalPixel4 & -16777216) >>> 24) >> 2;
               if (alpha == 0) {
                  return 0;
               } else {
                  // e.g. reds 10, 20, 30 and 40 sum to 100, and shifting right by 2 gives 25.
                  int red = sampleRed1 + sampleRed2 + sampleRed3 + sampleRed4 >> 2;
                  int green = sampleGreen1 + sampleGreen2 + sampleGreen3 + sampleGreen4 >> 2;
                  int blue = sampleBlue1 + sampleBlue2 + sampleBlue3 + sampleBlue4 >> 2;
                  return alpha << 24 | red << 16 | green << 8 | blue;
               }
            } else {
               return 0;
            }
         } else {
            int xIndex = 0;
            int yIndex = 0;
            int x = xFixed >> 10;
            int y = yFixed >> 10;
            // Fraction of a pixel in 1024ths; x 1792 gives pixel 1 with fraction 768.
            int xfrac = xFixed % 1024;
            int yfrac = yFixed % 1024;
            int indexCoordinate = y * sourceWidth + x;
            // A position exactly on a pixel returns that pixel unchanged.
            if (xfrac == 0 && yfrac == 0) {
               return source[indexCoordinate];
            } else {
               int alpha;
               int blue;
               int green;
               int red;
               int originalPixel1;
               int sampleBlue1;
               int sampleGreen1;
               int sampleRed1;
               int sampleAlpha1;
               // Only y has a fraction, so the pixel is blended with the one below it.
               if (xfrac == 0) {
                  if (indexCoordinate + sourceWidth >= source.length) {
                     return 0;
                  } else {
                     originalPixel1 = source[indexCoordinate];
                     int originalPixel2 = source[indexCoordinate + sourceWidth];
                     sampleBlue1 = originalPixel1 & 255;
                     sampleGreen1 = (originalPixel1 & '\uff00') >>> 8;
                     sampleRed1 = (originalPixel1 & 16711680) >>> 16;
                     sampleAlpha1 = (originalPixel1 & -16777216) >>> 24;
                     int sampleBlue2 = originalPixel2 & 255;
                     int sampleGreen2 = (originalPixel2 & '\uff00') >>> 8;
                     int sampleRed2 = (originalPixel2 & 16711680) >>> 16;
                     int sampleAlpha2 = (originalPixel2 & -16777216) >>> 24;
                     // Linear blend in 1024ths; alpha 0 to 255 at yfrac 512 gives (0 +
                     // 255*512)>>10 = 127.
                     alpha = (sampleAlpha1 << 10) + (sampleAlpha2 - sampleAlpha1) * yfrac >> 10;
                     if (alpha == 0) {
                        return 0;
                     } else {
                        blue = (sampleBlue1 << 10) + (sampleBlue2 - sampleBlue1) * yfrac >> 10;
                        green = (sampleGreen1 << 10) + (sampleGreen2 - sampleGreen1) * yfrac >> 10;
                        red = (sampleRed1 << 10) + (sampleRed2 - sampleRed1) * yfrac >> 10;
                        return alpha << 24 | red << 16 | green << 8 | blue;
                     }
                  }
               } else if (yfrac == 0) {
                  if (indexCoordinate + 1 >= source.length) {
                     return 0;
                  } else {
                     originalPixel1 = source[indexCoordinate];
                     int originalPixel2 = source[indexCoordinate + 1];
                     sampleBlue1 = originalPixel1 & 255;
                     sampleGreen1 = (originalPixel1 & '\uff00') >>> 8;
                     sampleRed1 = (originalPixel1 & 16711680) >>> 16;
                     sampleAlpha1 = (originalPixel1 & -16777216) >>> 24;
                     int sampleBlue2 = originalPixel2 & 255;
                     int sampleGreen2 = (originalPixel2 & '\uff00') >>> 8;
                     int sampleRed2 = (originalPixel2 & 16711680) >>> 16;
                     int sampleAlpha2 = (originalPixel2 & -16777216) >>> 24;
                     alpha = (sampleAlpha1 << 10) + (sampleAlpha2 - sampleAlpha1) * xfrac >> 10;
                     if (alpha == 0) {
                        return 0;
                     } else {
                        blue = (sampleBlue1 << 10) + (sampleBlue2 - sampleBlue1) * xfrac >> 10;
                        green = (sampleGreen1 << 10) + (sampleGreen2 - sampleGreen1) * xfrac >> 10;
                        red = (sampleRed1 << 10) + (sampleRed2 - sampleRed1) * xfrac >> 10;
                        return alpha << 24 | red << 16 | green << 8 | blue;
                     }
                  }
               } else if (indexCoordinate + sourceWidth + 1 < source.length && indexCoordinate + sourceWidth < source.length && indexCoordinate + 1 < source.length) {
                  originalPixel1 = source[indexCoordinate];
                  int originalPixel2 = source[indexCoordinate + 1];
                  int originalPixel3 = source[indexCoordinate + sourceWidth];
                  int originalPixel4 = source[indexCoordinate + sourceWidth + 1];
                  sampleBlue1 = originalPixel1 & 255;
                  sampleGreen1 = (originalPixel1 & '\uff00') >>> 8;
                  sampleRed1 = (originalPixel1 & 16711680) >>> 16;
                  sampleAlpha1 = (originalPixel1 & -16777216) >>> 24;
                  int sampleBlue2 = originalPixel2 & 255;
                  int sampleGreen2 = (originalPixel2 & '\uff00') >>> 8;
                  int sampleRed2 = (originalPixel2 & 16711680) >>> 16;
                  int sampleAlpha2 = (originalPixel2 & -16777216) >>> 24;
                  int sampleBlue3 = originalPixel3 & 255;
                  int sampleGreen3 = (originalPixel3 & '\uff00') >>> 8;
                  int sampleRed3 = (originalPixel3 & 16711680) >>> 16;
                  int sampleAlpha3 = (originalPixel3 & -16777216) >>> 24;
                  int sampleBlue4 = originalPixel4 & 255;
                  int sampleGreen4 = (originalPixel4 & '\uff00') >>> 8;
                  int sampleRed4 = (originalPixel4 & 16711680) >>> 16;
                  int sampleAlpha4 = (originalPixel4 & -16777216) >>> 24;
                  // bilinear interpolation; the fourth term is the cross term of the four corners
                  int diffAlpha2 = sampleAlpha2 - sampleAlpha1;
                  int diffAlpha3 = sampleAlpha3 - sampleAlpha1;
                  int diffAlpha4 = sampleAlpha4 + sampleAlpha1 - sampleAlpha2 - sampleAlpha3;
                  // e.g. alphas 0, 255, 255 and 255 at xfrac = yfrac = 512 give diffs 255, 255 and
                  // -255. The cross term is -130560>>10 = -128, so (130560 + 127*512)>>10 = 191.
                  alpha = (sampleAlpha1 << 10) + diffAlpha2 * xfrac + (diffAlpha3 + (diffAlpha4 * xfrac >> 10)) * yfrac >> 10;
                  if (alpha <= 0) {
                     return 0;
                  } else {
                     int diffBlue2 = sampleBlue2 - sampleBlue1;
                     int diffBlue3 = sampleBlue3 - sampleBlue1;
                     int diffBlue4 = sampleBlue4 + sampleBlue1 - sampleBlue2 - sampleBlue3;
                     int diffGreen2 = sampleGreen2 - sampleGreen1;
                     int diffGreen3 = sampleGreen3 - sampleGreen1;
                     int diffGreen4 = sampleGreen4 + sampleGreen1 - sampleGreen2 - sampleGreen3;
                     int diffRed2 = sampleRed2 - sampleRed1;
                     int diffRed3 = sampleRed3 - sampleRed1;
                     int diffRed4 = sampleRed4 + sampleRed1 - sampleRed2 - sampleRed3;
                     blue = (sampleBlue1 << 10) + diffBlue2 * xfrac + (diffBlue3 + (diffBlue4 * xfrac >> 10)) * yfrac >> 10;
                     green = (sampleGreen1 << 10) + diffGreen2 * xfrac + (diffGreen3 + (diffGreen4 * xfrac >> 10)) * yfrac >> 10;
                     red = (sampleRed1 << 10) + diffRed2 * xfrac + (diffRed3 + (diffRed4 * xfrac >> 10)) * yfrac >> 10;
                     // Channels are floored at 0, because a negative value would set the high bits
                     // of the other channels when packed.
                     if (blue < 0) {
                        blue = 0;
                     }

                     if (green < 0) {
                        green = 0;
                     }

                     if (red < 0) {
                        red = 0;
                     }

                     return alpha << 24 | red << 16 | green << 8 | blue;
                  }
               } else {
                  return 0;
               }
            }
         }
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Integer rotation by a whole-degree table angle, then scaling. Inputs and scales are in
    * 1024ths, so the output stays in 1024ths. angle must be 0..359 to index the tables.
    */
   private static void rotateVector(int inputX, int inputY, int[] outputCoords, int scaleX, int scaleY, int angle) {
      int sine = sinTable[angle];
      int cosine = cosTable[angle];
      int newX = (cosine * inputX >> 10) - (sine * inputY >> 10);
      int newY = (sine * inputX >> 10) + (cosine * inputY >> 10);
      outputCoords[0] = scaleX * newX >> 10;
      outputCoords[1] = scaleY * newY >> 10;
   }

   /**
    * Float form of rotatePoint, with no rounding.
    */
   public static void rotatePointF(float[] inputCoords, float[] outputCoords, float scaleX, float scaleY, float angle) {
      try {
         double radians = angle * 3.141592653589793 / 180.0;
         float sine = (float)Math.sin(radians);
         float cosine = (float)Math.cos(radians);
         outputCoords[0] = scaleX * (cosine * inputCoords[0] - sine * inputCoords[1]);
         outputCoords[1] = scaleY * (sine * inputCoords[0] + cosine * inputCoords[1]);
      } catch (Exception e) {
      }

   }

   static {
      sinTable = new int[360];
      cosTable = new int[360];

      // Rounded half up; e.g. sin 30° is stored as 512 and cos 0° as 1024.
      for(int i = 0; i < 360; ++i) {
         double angleRadians = Math.toRadians((double)i);
         sinTable[i] = (int)Math.floor(1024.0 * Math.sin(angleRadians) + 0.5);
         cosTable[i] = (int)Math.floor(1024.0 * Math.cos(angleRadians) + 0.5);
      }

   }

   /**
    * Draws a width×height block of source, starting at (sx, sy), over target at (tx, ty). Each
    * array is row-major with its own row width. Fully transparent source pixels are skipped and
    * leave the target pixel as it was.
    */
   public static void blendOver(int[] source, int sx, int sy, int width, int height, int sourceWidth, int[] target, int tx, int ty, int targetWidth) {
      for(int j = 0; j < height; ++j) {
         int sourceOffset = (sy + j) * sourceWidth + sx;
         int targetOffset = (ty + j) * targetWidth + tx;

         for(int i = 0; i < width; ++i) {
            int sourceAlpha = (source[sourceOffset + i] & -16777216) >>> 24;
            if (sourceAlpha != 0) {
               int sourcePixel = source[sourceOffset + i];
               int targetPixel = target[targetOffset + i];
               int targetAlpha = (targetPixel & -16777216) >>> 24;
               // Output alpha is sa + ta*(1 - sa) in 0..255 terms, shifted by 8 bits; e.g. sa 255
               // gives 255*255>>8 = 254.
               int combinedAlpha = sourceAlpha * 255 + targetAlpha * (255 - sourceAlpha) >> 8;
               int sr = (sourcePixel & 16711680) >> 16;
               int sg = (sourcePixel & '\uff00') >> 8;
               int sb = sourcePixel & 255;
               int tr = (targetPixel & 16711680) >> 16;
               int tg = (targetPixel & '\uff00') >> 8;
               int tb = targetPixel & 255;
               // Each channel is weighted by the alpha its pixel adds, and >>16 stands for
               // dividing by 255*255; e.g. opaque source red 200 gives 200*255*255>>16 = 198.
               int comR = sr * sourceAlpha * 255 + tr * targetAlpha * (255 - sourceAlpha) >> 16;
               int comG = sg * sourceAlpha * 255 + tg * targetAlpha * (255 - sourceAlpha) >> 16;
               int comB = sb * sourceAlpha * 255 + tb * targetAlpha * (255 - sourceAlpha) >> 16;
               target[targetOffset + i] = combinedAlpha << 24 | comR << 16 | comG << 8 | comB;
            }
         }
      }

   }
}
