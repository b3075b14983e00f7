/*
 * Turns packed map resources into the per-cell layer arrays held by Graphics, renders one 14 by 13
 * screen of those layers into a texture, and then rewrites layers, flags and sprite slots
 * according to story flags for the current stage. loadStageData is the full path: it reads the
 * map, fills every layer plus decor, cell types and cell data, can cache the tile sheets as
 * textures, and ends in applyStageRules, which on one stage also calls applyWallRules. loadStage
 * is a lighter path that fills only the drawable layers and bakes one screen into textureId, which
 * updateScroll draws each frame, shaking it while initScroll has set mode 1 or 2. The other
 * helpers read and set bits in GameState2's packed flag arrays, poll repeating keys through a
 * shared counter, draw a label, draw random numbers and format numbers and names as fixed-width
 * text.
 */
package jp.syvelor.android.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.widget.EditText;

import java.util.Random;

import jp.syvelor.android.els3.Graphics;
import jp.syvelor.android.els3.PartyData;

/**
 * Static helpers for stage loading, drawing, text formatting and packed flags. Graphics' map
 * arrays are indexed [row][col], 128 by 128. mapData is one shared buffer that each load
 * overwrites.
 */
public final class StageRenderer {
   /**
    * Text that showMessage hands to the dialog and that cleanedText filters; cleanedText reads its
    * chars directly, so it must be set before that call.
    */
   public static String displayText;
   public static EditText inputField;
   /**
    * Wall-clock milliseconds recorded by markTime.
    */
   private static long startTime;
   /**
    * Chooses what updateScroll draws: 0 draws the baked screen still, 1 and 2 shake it. loadStage
    * resets it to 0 and initScroll sets it.
    */
   private static int scrollMode;
   /**
    * Length of a shake in GameState2.now() units, measured from scrollStart.
    */
   private static int scrollDuration;
   private static int scrollStep;
   private static int scrollIndex;
   private static int scrollExtra;
   private static long scrollStart;
   /**
    * Time of the last shake offset change; new offsets are only drawn once more than 33 units have
    * passed since it.
    */
   private static long lastScrollTime;
   private static Random random = new Random();
   /**
    * Sheet ids read from the map header by loadStageData. The value -1, set here and by
    * resetTiles, keeps buildTileCache from doing anything until all three are known.
    */
   private static int tileIdA = -1;
   private static int tileIdB = -1;
   private static int overlayId = -1;
   /**
    * Counts polls in a row while a key bit stays held. pollDirectionKey and pollKey share it, and
    * each zeroes it whenever it does not return early for a held key.
    */
   private static int blinkCounter = 0;
   /**
    * Scratch pair for the two bytes of one little-endian value in loadStageData, held as shorts so
    * a negative byte can be lifted by 256 into 0 to 255.
    */
   private static short[] pairBuffer = new short[2];
   /**
    * Must hold a whole map resource: an 8-byte header plus 128 by 128 cells of 20 bytes each is
    * 327688 bytes.
    */
   public static byte[] mapData = new byte[368640];
   /**
    * Id of the texture holding the baked screen; 0 means none, which flushPending relies on.
    */
   private static int textureId = 0;
   /**
    * Current shake offset in pixels, x at index 0 and y at index 1, added to the screen's draw
    * position.
    */
   private static int[] scrollOffset = new int[2];
   /**
    * Read position into displayText, restarted at 0 by each showMessage.
    */
   public static int textPos = 0;
   private static final String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

   /**
    * Tests bit index % 8 of byte index / 8 in lineBuf, lowest bit first; index 47 is byte 5, mask
    * 0x80. The other flag helpers below use the same layout on other arrays.
    */
   public static boolean isFlagSet(int index) {
      return (GameState2.lineBuf[index / 8] & 1 << index % 8) != 0;
   }

   private static boolean isSeenFlag(int index) {
      return (GameState2.extraBuf[index / 8] & 1 << index % 8) != 0;
   }

   // Characters with UTF-8 lead bytes EF BD / EF BE (half-width forms) count as narrow.
   public static int textWidth(String text) {
      char[] chars = text.toCharArray();
      int width = 0;

      for(int index = 0; index < chars.length; ++index) {
         // Encodes one char at a time with String.getBytes, which on Android gives UTF-8, so the
         // byte count sets the width: three bytes count 20 pixels unless it is a half-width form,
         // anything else counts 10. "A" adds 10 and a full-width kana adds 20.
         byte[] bytes = ("" + chars[index]).getBytes();
         if(bytes.length == 3) {
            if(bytes[0] == -17 && (bytes[1] == -66 || bytes[1] == -67)) {
               width += 10;
            } else {
               width += 20;
            }
         } else {
            width += 10;
         }
      }

      return width;
   }

   public static void markTime() {
      startTime = System.currentTimeMillis();
   }

   /**
    * Reads resource m plus the three-digit mapId into mapData, decodes only the five drawable
    * layers of every cell into Graphics, and bakes the screen chosen by screenIndex into textureId
    * with the given mask. Cell types, cell data and decor keep their old values, unlike in
    * loadStageData. Setting scrollMode to 0 cancels any shake, so updateScroll then draws the new
    * screen still.
    */
   public static void loadStage(int mapId, int screenIndex, int maskType) {
      GameState2.loadRawResource("m" + padThree(mapId), mapData);

      for(int row = 0; row < 128; ++row) {
         for(int col = 0; col < 128; ++col) {
            // Each cell is a 20-byte record after an 8-byte header.
            int offset = col * 2560 + row * 20 + 8;
            // Records are stored column by column: 2560 bytes is 128 records of 20, so row 1,
            // column 2 starts at 2*2560 + 1*20 + 8 = 5148. Byte 1 is the floor tile, made unsigned
            // by adding 256 to a negative byte.
            int floor = mapData[offset + 1];
            if(floor < 0) {
               floor += 256;
            }

            // Turns the 16-per-row sheet index into a spot in the 32-per-row template texture,
            // whose left half holds sheet A; bit 0 of byte 6 adds 16 to move into sheet B. Byte 35
            // gives 3 + 2*32 = 67, or 83 with the bit set, drawn from pixel (608, 64).
            int floorTile = floor % 16 + floor / 16 * 32;
            if((mapData[offset + 6] & 1) != 0) {
               floorTile += 16;
            }

            Graphics.floorTiles[row][col] = (short)floorTile;
            int upper = mapData[offset + 2];
            if(upper < 0) {
               upper += 256;
            }

            int upperTile = upper % 16 + upper / 16 * 32;
            if((mapData[offset + 6] & 2) != 0) {
               upperTile += 16;
            }

            // Adding 320 starts the upper layer at tile row 10 of the same template texture.
            upperTile += 320;
            Graphics.shadowTiles[row][col] = (short)upperTile;
            int object = mapData[offset + 3];
            if(object < 0) {
               object += 256;
            }

            Graphics.objectTiles[row][col] = (short)object;
            // Wall and overlay bytes stay signed; values above 127 become negative, and the > 0
            // tests in buildStageBitmap skip them.
            Graphics.wallTiles[row][col] = mapData[offset + 4];
            Graphics.overlayTiles[row][col] = mapData[offset + 5];
            // A raw byte of 0 means an empty layer. These resets are needed because the sheet-B
            // bit or the 320 offset would otherwise make an empty cell non-zero, and it would be
            // drawn.
            if(mapData[offset + 1] == 0) {
               Graphics.floorTiles[row][col] = 0;
            }

            if(mapData[offset + 2] == 0) {
               Graphics.shadowTiles[row][col] = 0;
            }

            if(mapData[offset + 3] == 0) {
               Graphics.objectTiles[row][col] = 0;
            }

            if(mapData[offset + 4] == 0) {
               Graphics.wallTiles[row][col] = 0;
            }

            if(mapData[offset + 5] == 0) {
               Graphics.overlayTiles[row][col] = 0;
            }

            // Stage 94 turns every overlay 27 into 92; stage 95 does the same only once flag 47 is
            // set.
            if(GameState2.stage == 94 && Graphics.overlayTiles[row][col] == 27) {
               Graphics.overlayTiles[row][col] = 92;
            }

            if(GameState2.stage == 95 && isFlagSet(47) && Graphics.overlayTiles[row][col] == 27) {
               Graphics.overlayTiles[row][col] = 92;
            }
         }
      }

      // Header bytes 0 to 2 choose the two template sheets and the object sheet.
      buildStageBitmap(mapData[0], mapData[1], mapData[2], screenIndex, maskType);
      scrollMode = 0;
      System.gc();
   }

   /**
    * Composes one screen of 14 by 13 tiles into the top-left 448 by 416 pixels of a 512 by 512
    * bitmap, then uploads it with Graphics.createTexture and keeps the id in textureId. Template
    * sheets tem plus two digits are pasted side by side into a 1024 by 512 scratch bitmap, sheet A
    * at x 0 and sheet B at x 512. A sheet id of 99 leaves that half cleared. The object sheet teo
    * and the shadow sheet are decoded whole.
    */
   private static void buildStageBitmap(int templateA, int templateB, int objectSet, int screenIndex, int maskType) {
      Bitmap stageBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
      Canvas stageCanvas = new Canvas(stageBitmap);
      stageCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
      Bitmap templateBitmap = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
      Canvas templateCanvas = new Canvas(templateBitmap);
      templateCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
      if(templateA != 99) {
         int identifier = GameState2.resources.getIdentifier("tem" + twoDigits(templateA), "drawable", GameState2.packageName);
         Bitmap sheet = BitmapFactory.decodeResource(GameState2.resources, identifier);
         templateCanvas.drawBitmap(sheet, 0.0F, 0.0F, GameState2.paint);
         sheet.recycle();
      }

      if(templateB != 99) {
         int identifier = GameState2.resources.getIdentifier("tem" + twoDigits(templateB), "drawable", GameState2.packageName);
         Bitmap sheet = BitmapFactory.decodeResource(GameState2.resources, identifier);
         templateCanvas.drawBitmap(sheet, 512.0F, 0.0F, GameState2.paint);
         sheet.recycle();
      }

      int objectIdentifier = GameState2.resources.getIdentifier("teo" + twoDigits(objectSet), "drawable", GameState2.packageName);
      Bitmap objectBitmap = BitmapFactory.decodeResource(GameState2.resources, objectIdentifier);
      int shadowIdentifier = GameState2.resources.getIdentifier("shadow", "drawable", GameState2.packageName);
      Bitmap shadowBitmap = BitmapFactory.decodeResource(GameState2.resources, shadowIdentifier);
      // Alpha is forced to 255 so tiles draw opaque whatever an earlier draw left on the shared
      // paint.
      GameState2.paint.setAlpha(255);

      // One screen is 13 rows by 14 columns; screens are laid out 8 per row of the map.
      for(int screenRow = 0; screenRow < 13; ++screenRow) {
         for(int screenCol = 0; screenCol < 14; ++screenCol) {
            // Screens are counted 8 to a map row, so screen 10 covers map rows 13 to 25 and
            // columns 28 to 41. A screenIndex above 71 would reach past row 127.
            int row = screenIndex / 8 * 13 + screenRow;
            int col = screenIndex % 8 * 14 + screenCol;
            Rect target = null;
            short floorTile = Graphics.floorTiles[row][col];
            // Draw order is floor, wall, object, overlay, then the upper layer, so later layers
            // cover earlier ones. Floor and upper tiles index the 32-wide template texture; walls
            // index the shadow sheet and objects the object sheet, both 16 tiles wide.
            if(floorTile > 0) {
               stageCanvas.drawBitmap(templateBitmap, new Rect(floorTile % 32 * 32, floorTile / 32 * 32, floorTile % 32 * 32 + 32, floorTile / 32 * 32 + 32), new Rect(screenCol * 32, screenRow * 32, screenCol * 32 + 32, screenRow * 32 + 32), GameState2.paint);
            }

            byte wallTile = Graphics.wallTiles[row][col];
            if(wallTile > 0) {
               stageCanvas.drawBitmap(shadowBitmap, new Rect(wallTile % 16 * 32, wallTile / 16 * 32, wallTile % 16 * 32 + 32, wallTile / 16 * 32 + 32), new Rect(screenCol * 32, screenRow * 32, screenCol * 32 + 32, screenRow * 32 + 32), GameState2.paint);
            }

            short objectTile = Graphics.objectTiles[row][col];
            if(objectTile > 0) {
               stageCanvas.drawBitmap(objectBitmap, new Rect(objectTile % 16 * 32, objectTile / 16 * 32, objectTile % 16 * 32 + 32, objectTile / 16 * 32 + 32), new Rect(screenCol * 32, screenRow * 32, screenCol * 32 + 32, screenRow * 32 + 32), GameState2.paint);
            }

            int overlayTile = Graphics.overlayTiles[row][col];
            if(overlayTile > 0) {
               // Overlays share the object sheet starting 160 tiles in, which is row 10. Overlay
               // 27 is drawn from tile 187, at pixel (352, 352).
               overlayTile += 160;
               stageCanvas.drawBitmap(objectBitmap, new Rect(overlayTile % 16 * 32, overlayTile / 16 * 32, overlayTile % 16 * 32 + 32, overlayTile / 16 * 32 + 32), new Rect(screenCol * 32, screenRow * 32, screenCol * 32 + 32, screenRow * 32 + 32), GameState2.paint);
            }

            short upperTile = Graphics.shadowTiles[row][col];
            if(upperTile > 0) {
               stageCanvas.drawBitmap(templateBitmap, new Rect(upperTile % 32 * 32, upperTile / 32 * 32, upperTile % 32 * 32 + 32, upperTile / 32 * 32 + 32), new Rect(screenCol * 32, screenRow * 32, screenCol * 32 + 32, screenRow * 32 + 32), GameState2.paint);
            }
         }
      }

      GameState2.paint.setAlpha(255);
      // The 128 by 118 mask image is stretched to 448 by 416 to cover the used area. Type 9 uses
      // wmask at alpha 216 until flag 94 is set; after that it takes bmask at alpha 180, like any
      // type above 2. Types 1 and 2 use bmask at 255 and 216.
      if(maskType > 0) {
         if(maskType == 9 && !isFlagSet(94)) {
            int maskIdentifier = GameState2.resources.getIdentifier("wmask", "drawable", GameState2.packageName);
            Bitmap mask = BitmapFactory.decodeResource(GameState2.resources, maskIdentifier);
            GameState2.paint.setAlpha(216);
            stageCanvas.drawBitmap(mask, new Rect(0, 0, 128, 118), new Rect(0, 0, 448, 416), GameState2.paint);
            mask.recycle();
            GameState2.paint.setAlpha(255);
         } else {
            int maskIdentifier = GameState2.resources.getIdentifier("bmask", "drawable", GameState2.packageName);
            Bitmap mask = BitmapFactory.decodeResource(GameState2.resources, maskIdentifier);
            if(maskType == 1) {
               GameState2.paint.setAlpha(255);
            } else if(maskType == 2) {
               GameState2.paint.setAlpha(216);
            } else {
               GameState2.paint.setAlpha(180);
            }

            stageCanvas.drawBitmap(mask, new Rect(0, 0, 128, 118), new Rect(0, 0, 448, 416), GameState2.paint);
            mask.recycle();
            GameState2.paint.setAlpha(255);
         }
      }

      // The top four bits of the stage's fifth entry give how dark the stage is.
      int darkness = (PartyData.commandRows[GameState2.stage][4] & 0xf000) >> 12;
      // Darkness n lays black at alpha n*16 over the whole bitmap, so 0 adds nothing and the top
      // value 15 gives alpha 240.
      if(darkness > 0) {
         GameState2.paint.setColor(Color.argb(darkness * 16, 0, 0, 0));
         GameState2.paint.setStyle(Paint.Style.FILL);
         stageCanvas.drawRect(new Rect(0, 0, 512, 512), GameState2.paint);
         GameState2.paint.setAlpha(255);
      }

      // The texture is made before the recycle calls below free the pixels of every bitmap built
      // here.
      textureId = Graphics.createTexture(stageBitmap);
      stageBitmap.recycle();
      templateBitmap.recycle();
      objectBitmap.recycle();
      shadowBitmap.recycle();
   }

   /**
    * Copies a width by height block of every tile layer from (srcX, srcY) to (destX, destY), where
    * x is the column and y the row. With withCells it also copies the cell type and its six data
    * values. Both blocks must lie within 0 to 127 on each axis. copyTileBlock(4, 14, 0, 50, 3, 3,
    * true) copies rows 50 to 52, columns 0 to 2, onto rows 14 to 16, columns 4 to 6.
    */
   private static void copyTileBlock(int destX, int destY, int srcX, int srcY, int width, int height, boolean withCells) {
      for(int dy = 0; dy < height; ++dy) {
         for(int dx = 0; dx < width; ++dx) {
            Graphics.floorTiles[destY + dy][destX + dx] = Graphics.floorTiles[srcY + dy][srcX + dx];
            Graphics.shadowTiles[destY + dy][destX + dx] = Graphics.shadowTiles[srcY + dy][srcX + dx];
            Graphics.objectTiles[destY + dy][destX + dx] = Graphics.objectTiles[srcY + dy][srcX + dx];
            Graphics.overlayTiles[destY + dy][destX + dx] = Graphics.overlayTiles[srcY + dy][srcX + dx];
            Graphics.wallTiles[destY + dy][destX + dx] = Graphics.wallTiles[srcY + dy][srcX + dx];
            Graphics.decorTiles[destY + dy][destX + dx] = Graphics.decorTiles[srcY + dy][srcX + dx];
            if(withCells) {
               Graphics.cellTypes[destY + dy][destX + dx] = Graphics.cellTypes[srcY + dy][srcX + dx];

               for(int slot = 0; slot < 6; ++slot) {
                  Graphics.cellData[destY + dy][destX + dx][slot] = Graphics.cellData[srcY + dy][srcX + dx][slot];
               }
            }
         }
      }

   }

   /**
    * Same bit layout as isFlagSet, in row table of pairFlags.
    */
   public static boolean isBitSet(int index, int table) {
      return (GameState2.pairFlags[table][index / 8] & 1 << index % 8) != 0;
   }

   // Keeps printable characters up to a width of 8 narrow units, skipping the ideographic space.
   public static String cleanedText() {
      // The width cap of 8 units keeps at most 8 characters, so the 32-char buffer is never
      // filled.
      char[] buffer = new char[32];

      for(int index = 0; index < 32; ++index) {
         buffer[index] = '\0';
      }

      char[] chars = displayText.toCharArray();
      int width = 0;
      int length = 0;

      for(int index = 0; index < chars.length; ++index) {
         // Each kept character costs 1 or 2 width units and is taken only while it still fits
         // under 8: narrow ones while width is at most 7, wide ones while it is at most 6. Four
         // full-width characters fill the width, so a fifth is dropped.
         byte[] bytes = ("" + chars[index]).getBytes();
         if(bytes.length == 3) {
            if(bytes[0] != -29 || bytes[1] != -128 || bytes[2] != -128) {
               if(bytes[0] == -17 && (bytes[1] == -66 || bytes[1] == -67)) {
                  if(width <= 7) {
                     buffer[length] = chars[index];
                     ++length;
                     ++width;
                  }
               } else if(width <= 6) {
                  buffer[length] = chars[index];
                  ++length;
                  width += 2;
               }
            }
         } else if(bytes[0] > 32 && width <= 7) {
            buffer[length] = chars[index];
            ++length;
            ++width;
         }
      }

      String result = "";

      // Builds the result from the kept prefix of the buffer, one char at a time.
      for(int index = 0; index < length; ++index) {
         result = new StringBuilder(String.valueOf(result)).append(buffer[index]).toString();
      }

      return result;
   }

   public static void setFlag(int index) {
      GameState2.lineBuf[index / 8] |= 1 << index % 8;
   }

   public static void setBit(int index, int table) {
      GameState2.pairFlags[table][index / 8] |= 1 << index % 8;
   }

   /**
    * Stores the text and rewinds textPos first, then has the activity run a NameEditDialog on the
    * UI thread, so the dialog sees the new text.
    */
   public static void showMessage(String text) {
      displayText = text;
      textPos = 0;
      GameState2.activity.runOnUiThread(new NameEditDialog());
   }

   // A held key repeats after a delay, then every few calls.
   public static int pollDirectionKey() {
      // Repeat speed comes from settings[2]: 1 gives a delay of 8 polls and 2 gives 4. Zero or
      // less keeps a delay of 16 but repeats every third poll instead of every second, and other
      // values keep 16 and 2.
      int interval = 2;
      int key = 0;
      int delay = 16;
      if(GameState2.settings[2] == 1) {
         delay = 8;
      }

      if(GameState2.settings[2] == 2) {
         delay /= 4;
      }

      if(GameState2.settings[2] <= 0) {
         interval = 3;
      }

      // Codes are checked in the order 19, 20, 21, 22, each consumeFlag test before its matching
      // touchX bit. A held bit returns at once, so while bit 0 is held a consumeFlag hit for 20 is
      // not seen in that poll. With a delay of 16 and an interval of 2, a held key fires on polls
      // 16, 18, 20 and so on.
      if(GameState2.consumeFlag(19)) {
         key = 19;
      } else if((GameState2.touchX & 1) != 0) {
         if(++blinkCounter >= delay && blinkCounter % interval == 0) {
            key = 19;
         }

         // A held key returns here without zeroing blinkCounter, so the count keeps rising across
         // polls; a consumeFlag hit or no key at all falls through to the reset.
         return key;
      } else if(GameState2.consumeFlag(20)) {
         key = 20;
      } else if((GameState2.touchX & 2) != 0) {
         if(++blinkCounter >= delay && blinkCounter % interval == 0) {
            key = 20;
         }

         return key;
      } else if(GameState2.consumeFlag(21)) {
         key = 21;
      } else if((GameState2.touchX & 4) != 0) {
         if(++blinkCounter >= delay && blinkCounter % interval == 0) {
            key = 21;
         }

         return key;
      } else if(GameState2.consumeFlag(22)) {
         key = 22;
      } else if((GameState2.touchX & 8) != 0) {
         if(++blinkCounter >= delay && blinkCounter % interval == 0) {
            key = 22;
         }

         return key;
      } else {
         key = 0;
      }

      blinkCounter = 0;
      return key;
   }

   // Formats hundredths as a right-aligned decimal with one fraction digit.
   public static String formatSigned(int value, int mode) {
      boolean negative;
      if(value < 0) {
         value *= -1;
         negative = true;
      } else {
         negative = false;
      }

      String text;
      // Values under 100 keep a two-character lead so short numbers line up: 5 gives "  0.5". For
      // 1234 the lead is " 12", the tens digit of 34 gives " 123" and the last digit ".4", so mode
      // 0 returns " 123.4%". For -56 the sign goes into the lead: " -5.6%". Any mode other than 0
      // drops the percent sign.
      if(!negative) {
         if(value / 100 > 0) {
            text = " " + value / 100;
            value %= 100;
         } else {
            text = "  ";
         }
      } else if(value / 100 > 0) {
         text = "-" + value / 100;
         value %= 100;
      } else {
         text = " -";
      }

      text = text + value / 10;
      int fraction = value % 10;
      return text + "." + fraction + (mode == 0 ? "%" : "");
   }

   public static void clearFlag(int index) {
      GameState2.lineBuf[index / 8] &= ~(1 << index % 8);
   }

   /**
    * Two-direction form of pollDirectionKey, with the same blinkCounter and delays but a repeat
    * every fourth poll when settings[2] is 0 or less. A consumeFlag hit returns 117 for code 19
    * and 119 for code 20, while a held touchX bit repeats as 19 or 20, so the result differs
    * between the two cases.
    */
   public static int pollKey() {
      int key = 0;
      int interval = 2;
      int delay = 16;
      if(GameState2.settings[2] == 1) {
         delay = 8;
      }

      if(GameState2.settings[2] == 2) {
         delay /= 4;
      }

      if(GameState2.settings[2] <= 0) {
         interval = 4;
      }

      if(GameState2.consumeFlag(19)) {
         key = 117;
      } else if((GameState2.touchX & 1) != 0) {
         if(++blinkCounter >= delay && blinkCounter % interval == 0) {
            key = 19;
         }

         return key;
      } else if(GameState2.consumeFlag(20)) {
         key = 119;
      } else if((GameState2.touchX & 2) != 0) {
         if(++blinkCounter >= delay && blinkCounter % interval == 0) {
            key = 20;
         }

         return key;
      } else {
         key = 0;
      }

      blinkCounter = 0;
      return key;
   }

   /**
    * Swaps two entries of GameState2.players by reference; a first index of -1 leaves the array
    * alone, and otherwise both indices must be valid slots.
    */
   public static void swapSlots(int first, int second) {
      new Character();
      if(first != -1) {
         Character held = GameState2.players[first];
         GameState2.players[first] = GameState2.players[second];
         GameState2.players[second] = held;
      }

      System.gc();
   }

   /**
    * Same bit layout as isFlagSet, on wallTypes.
    */
   public static boolean isWallTypeFlag(int index) {
      return (GameState2.wallTypes[index / 8] & 1 << index % 8) != 0;
   }

   /**
    * Posts event 2 with the tile that stageTile picks for the current stage.
    */
   public static void sendStageEvent() {
      GameState2.module.postEventWithArg(2, stageTile(GameState2.stage));
   }

   public static void setWallTypeFlag(int index) {
      GameState2.wallTypes[index / 8] |= 1 << index % 8;
   }

   /**
    * Starts a scroll mode timed from now, with the offsets at 0. Zeroing lastScrollTime lets the
    * first updateScroll in a shake mode draw offsets straight away, once now() is past 33.
    */
   public static void initScroll(int mode, int duration) {
      scrollMode = mode;
      scrollDuration = duration;
      scrollStep = 0;
      scrollIndex = 0;
      scrollExtra = 0;
      scrollStart = GameState2.now();
      lastScrollTime = 0L;
      scrollOffset[1] = 0;
      scrollOffset[0] = 0;
   }

   public static void sendStageOrBonus() {
      // A non-zero shakeCount goes out with the tile as event 14 and is then zeroed, so each count
      // is reported once; otherwise plain event 2 is sent.
      if(GameState2.shakeCount == 0) {
         GameState2.module.postEventWithArg(2, stageTile(GameState2.stage));
      } else {
         GameState2.module.postEventWithArgs(14, stageTile(GameState2.stage), GameState2.shakeCount);
         GameState2.shakeCount = 0;
      }
   }

   /**
    * Same bit layout on moveCounts.
    */
   public static boolean isMoveCountFlag(int index) {
      return (GameState2.moveCounts[index / 8] & 1 << index % 8) != 0;
   }

   public static int stageTileId() {
      return stageTile(GameState2.stage);
   }

   public static void setMoveCountFlag(int index) {
      GameState2.moveCounts[index / 8] |= 1 << index % 8;
   }

   /**
    * Draws three nested rectangles: a translucent black shadow, a yellow band 4 pixels in and a
    * dark red panel 2 pixels further in, then the word in white. The text alpha is 0.7 plus 0.3
    * times alphas[3], so it moves with that value. Alpha is set back to 1 so later drawing is not
    * faded.
    */
   public static void drawSupportLabel() {
      Graphics.setAlpha(0.7F);
      Graphics.setTintRgb(0.0F, 0.0F, 0.0F);
      Graphics.fillRect(24.0F, 150.0F, 140.0F, 36.0F);
      Graphics.setAlpha(0.95F);
      Graphics.setTintRgb(0.9F, 0.9F, 0.35F);
      Graphics.fillRect(28.0F, 154.0F, 132.0F, 28.0F);
      Graphics.setAlpha(0.95F);
      Graphics.setTintRgb(0.45F, 0.15F, 0.15F);
      Graphics.fillRect(30.0F, 156.0F, 128.0F, 24.0F);
      Graphics.setTintRgb(1.0F, 1.0F, 1.0F);
      Graphics.setAlpha(GameState2.alphas[3] * 0.3F + 0.7F);
      Graphics.drawText2(38, 161, "SUPPORT", 0, 100);
      Graphics.setAlpha(1.0F);
   }

   public static void setSeenFlag(int index) {
      GameState2.extraBuf[index / 8] |= 1 << index % 8;
   }

   /**
    * Stops at the first of the 12 player slots with typeId 21; every slot must hold a player.
    */
   public static boolean hasClass21Troop() {
      boolean found = false;

      for(int index = 0; index < 12; ++index) {
         if(GameState2.players[index].typeId == 21) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Same bit layout on stats.
    */
   public static boolean isStatFlag(int index) {
      return (GameState2.stats[index / 8] & 1 << index % 8) != 0;
   }

   public static void setStatFlag(int index) {
      GameState2.stats[index / 8] |= 1 << index % 8;
   }

   public static boolean hasReadyTroop() {
      for(int index = 0; index < 12; ++index) {
         // A member with typeId 19 and styleIndex 1, 2 or 4 counts. All 12 player slots must be
         // filled.
         if(GameState2.players[index].typeId == 19 && (GameState2.players[index].styleIndex == 1 || GameState2.players[index].styleIndex == 2 || GameState2.players[index].styleIndex == 4)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Two players with turnState 7 at levels 30 and 25 raise weightsB[7] to 30 when it held less,
    * and leave it as it was otherwise.
    */
   public static void updateMaxLevels() {
      // Applies only when player 0's turnState is below 4. Ids outside 0 to 399 are skipped so
      // weightsB is indexed in range, and each entry keeps the highest level seen.
      if(GameState2.players[0].turnState < 4) {
         for(int index = 0; index < 12; ++index) {
            if(GameState2.players[index].turnState >= 0 && GameState2.players[index].turnState <= 399 && GameState2.players[index].level > GameState2.weightsB[GameState2.players[index].turnState]) {
               GameState2.weightsB[GameState2.players[index].turnState] = GameState2.players[index].level;
            }
         }
      }
   }

   public static void setHitFlag(int index) {
      GameState2.boardFlags[index / 8] |= 1 << index % 8;
   }

   /**
    * Gives a value from -(range-1) to range-1, each equally likely: range 3 draws nextInt(5) and
    * subtracts 2, giving -2 to 2. A range of 1 or less returns 0, which also keeps nextInt from
    * getting a bound below 1.
    */
   public static int randomSigned(int range) {
      return range <= 1 ? 0 : random.nextInt(range * 2 - 1) - (range - 1);
   }

   /**
    * Sets all three sheet ids back to -1, so buildTileCache does nothing until loadStageData reads
    * a new header.
    */
   public static void resetTiles() {
      overlayId = -1;
      tileIdB = -1;
      tileIdA = -1;
   }

   /**
    * Random.nextInt throws for a bound of 0 or less, so bounds up to 1 return 0 instead;
    * randomBelow(6) gives 0 to 5.
    */
   public static int randomBelow(int bound) {
      return bound <= 1 ? 0 : random.nextInt(bound);
   }

   // True about once in odds calls.
   public static boolean chance(int odds) {
      // Odds of 1 or less always give true, since randomBelow then returns 0; chance(4) is true
      // about a quarter of the time.
      return randomBelow(odds) == 0;
   }

   /**
    * Runs only once loadStageData has set all three ids. Pastes template sheets A and B side by
    * side into a 1024 by 512 bitmap, as buildStageBitmap does, and loads it as texture slot 10,
    * then loads the object sheet teo as slot 11. An id of 99 leaves its half empty.
    */
   public static void buildTileCache() {
      if(tileIdA >= 0 && tileIdB >= 0 && overlayId >= 0) {
         Bitmap cache = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(cache);
         canvas.drawColor(0, PorterDuff.Mode.CLEAR);
         if(tileIdA != 99) {
            int identifier = GameState2.resources.getIdentifier("tem" + twoDigits(tileIdA), "drawable", GameState2.packageName);
            Bitmap sheet = BitmapFactory.decodeResource(GameState2.resources, identifier);
            canvas.drawBitmap(sheet, 0.0F, 0.0F, GameState2.paint);
            sheet.recycle();
         }

         if(tileIdB != 99) {
            int identifier = GameState2.resources.getIdentifier("tem" + twoDigits(tileIdB), "drawable", GameState2.packageName);
            Bitmap sheet = BitmapFactory.decodeResource(GameState2.resources, identifier);
            canvas.drawBitmap(sheet, 512.0F, 0.0F, GameState2.paint);
            sheet.recycle();
         }

         System.gc();
         Graphics.loadTexture(10, cache);
         cache.recycle();
         System.gc();
         Graphics.loadTextureFromResource("teo" + twoDigits(overlayId), 11);
      }

   }

   /**
    * Pads 0 to 9 to two digits for resource names, so 7 gives "07" and tem07 is looked up.
    */
   public static String twoDigits(int value) {
      return value >= 10 ? "" + value : "0" + value;
   }

   public static void loadCurrentStage() {
      loadStageData(0);
   }

   /**
    * Right-aligns to width three with spaces: 5 gives "  5" and 42 gives " 42".
    */
   public static String padLeft3(int value) {
      return value >= 100 ? "" + value : value >= 10 ? " " + value : "  " + value;
   }

   /**
    * Releases the baked screen texture and zeroes textureId, so further calls do nothing until a
    * stage is built again.
    */
   public static void flushPending() {
      if(textureId > 0) {
         Graphics.releaseTexture(textureId);
         textureId = 0;
      }

   }

   /**
    * Zero-pads to three digits, so map 7 loads resource m007.
    */
   public static String padThree(int value) {
      return value >= 100 ? "" + value : value >= 10 ? "0" + value : "00" + value;
   }

   // Modes 1 and 2 shake the stage for the scroll duration.
   public static void updateScroll() {
      switch(scrollMode) {
      case 0:
         // Mode 0 draws the 448 by 416 baked screen at (-14, -8).
         Graphics.drawTextureRegionAt(textureId, -14, -8, 448, 416, 0, 0);
         break;
      case 1:
      case 2:
         // Offsets change at most once per 33 units of now(). Through randomSigned, mode 1 draws x
         // from -4 to 4 and y from -3 to 3, and mode 2 draws x from -7 to 7 and y from -5 to 5.
         if(GameState2.now() - lastScrollTime > 33L) {
            scrollOffset[0] = randomSigned(scrollMode * 3 + 2);
            scrollOffset[1] = randomSigned(scrollMode * 2 + 2);
            lastScrollTime = GameState2.now();
         }

         Graphics.drawTextureRegionAt(textureId, scrollOffset[0] - 14, scrollOffset[1] - 8, 448, 416, 0, 0);
         // Once scrollDuration has passed since initScroll, the shake stops and later frames draw
         // unshifted. Modes other than 0 to 2 draw nothing.
         if((int)(GameState2.now() - scrollStart) > scrollDuration) {
            scrollMode = 0;
            scrollOffset[1] = 0;
            scrollOffset[0] = 0;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Gives the low 16 bits as four uppercase hex digits and ignores higher bits: 4660 gives "1234"
    * and 255 gives "00FF".
    */
   public static String hexString(int value) {
      return new StringBuilder(String.valueOf(hexDigits[(0xf000 & value) >> 12])).append(hexDigits[(value & 0xf00) >> 8]).append(hexDigits[(value & 0xf0) >> 4]).append(hexDigits[value & 0xf]).toString();
   }

   /**
    * Runs after a full stage load and edits the Graphics layers, flags and sprite slots for
    * GameState2.stage. Fixed per-stage rules come first, then the stagePatches table, so table
    * rows can override them. Sprite slots are rebuilt last, after the tiles they read are final.
    */
   public static void applyStageRules() {
      short mapId = PartyData.commandRows[GameState2.stage][0];
      // Maps 15, 37 and 49 keep only the 32 by 32 area holding player 0 and clear every layer
      // elsewhere. A player at grid (70, 40) is in area (2, 1), so rows 32 to 63 and columns 64 to
      // 95 survive.
      if(mapId == 15 || mapId == 37 || mapId == 49) {
         int areaX = GameState2.players[0].gridX / 32;
         int areaY = GameState2.players[0].gridY / 32;
         // From area row 3 and area column 2 on, the kept part is wider: all of rows 96 to 127
         // across columns 64 to 127.
         if(areaY >= 3 && areaX >= 2) {
            for(int row = 0; row < 128; ++row) {
               for(int col = 0; col < 128; ++col) {
                  if(row < 96 || col < 64) {
                     Graphics.floorTiles[row][col] = 0;
                     Graphics.shadowTiles[row][col] = 0;
                     Graphics.objectTiles[row][col] = 0;
                     Graphics.overlayTiles[row][col] = 0;
                     Graphics.wallTiles[row][col] = 0;
                     Graphics.decorTiles[row][col] = 0;
                     Graphics.cellTypes[row][col] = 0;

                     for(int slot = 0; slot < 6; ++slot) {
                        Graphics.cellData[row][col][slot] = 0;
                     }
                  }
               }
            }
         } else {
            // Clear everything outside the player's 32x32 area.
            for(int row = 0; row < 128; ++row) {
               for(int col = 0; col < 128; ++col) {
                  if(row / 32 != areaY || col / 32 != areaX) {
                     Graphics.floorTiles[row][col] = 0;
                     Graphics.shadowTiles[row][col] = 0;
                     Graphics.objectTiles[row][col] = 0;
                     Graphics.overlayTiles[row][col] = 0;
                     Graphics.wallTiles[row][col] = 0;
                     Graphics.decorTiles[row][col] = 0;
                     Graphics.cellTypes[row][col] = 0;

                     for(int slot = 0; slot < 6; ++slot) {
                        Graphics.cellData[row][col][slot] = 0;
                     }
                  }
               }
            }
         }
      }

      if(GameState2.stage == 108 && isFlagSet(75)) {
         // With flag 75 on stage 108, floor tiles taken from sheet B, columns 16 to 31 of the
         // template texture, move to the same tile on sheet A; 83 becomes 67.
         for(int col = 0; col < 128; ++col) {
            for(int row = 0; row < 128; ++row) {
               if(Graphics.floorTiles[row][col] % 32 >= 16) {
                  Graphics.floorTiles[row][col] = (short)(Graphics.floorTiles[row][col] - 16);
               }
            }
         }
      }

      // On stages 116 to 119, flags 76, 77 and 78 each remove one overlay value (90, 92, 94) and
      // turn one object (154, 156, 158) into object 88.
      if(GameState2.stage >= 116 && GameState2.stage <= 119) {
         for(int col = 0; col < 128; ++col) {
            for(int row = 0; row < 128; ++row) {
               if(isFlagSet(76)) {
                  if(Graphics.overlayTiles[row][col] == 90) {
                     Graphics.overlayTiles[row][col] = 0;
                  }

                  if(Graphics.objectTiles[row][col] == 154) {
                     Graphics.objectTiles[row][col] = 88;
                  }
               }

               if(isFlagSet(77)) {
                  if(Graphics.overlayTiles[row][col] == 92) {
                     Graphics.overlayTiles[row][col] = 0;
                  }

                  if(Graphics.objectTiles[row][col] == 156) {
                     Graphics.objectTiles[row][col] = 88;
                  }
               }

               if(isFlagSet(78)) {
                  if(Graphics.overlayTiles[row][col] == 94) {
                     Graphics.overlayTiles[row][col] = 0;
                  }

                  if(Graphics.objectTiles[row][col] == 158) {
                     Graphics.objectTiles[row][col] = 88;
                  }
               }
            }
         }
      }

      if(GameState2.stage == 199) {
         applyWallRules();
      }

      // On stage 164, cell [101][22] loses its type when none of players 1 to 11 has a turnState
      // above 0.
      if(GameState2.stage == 164) {
         int others = 0;

         for(int index = 1; index < 12; ++index) {
            if(GameState2.players[index].turnState > 0) {
               ++others;
            }
         }

         if(others == 0) {
            Graphics.cellTypes[101][22] = 0;
         }
      }

      if(GameState2.stage == 165) {
         if(isFlagSet(163)) {
            Graphics.cellTypes[118][124] = 0;
            Graphics.cellTypes[118][118] = 0;
            Graphics.cellTypes[118][112] = 0;
            Graphics.cellTypes[118][106] = 0;
         }

         // Flags 150 to 156 each open one row of four cells, ten rows apart. Flag 150 clears the
         // types at row 112, columns 106, 112, 118 and 124, and sets floor tile 32 one row up and
         // one column left of each; flag 156 works on row 52.
         for(int step = 0; step < 7; ++step) {
            if(isFlagSet(step + 150)) {
               for(int index = 0; index < 4; ++index) {
                  Graphics.cellTypes[112 - step * 10][index * 6 + 106] = 0;
                  Graphics.floorTiles[111 - step * 10][index * 6 + 105] = 32;
               }
            }
         }
      }

      // Once 690 of the first 700 wall type flags are set, flag 240 is set; nothing here clears it
      // again.
      int wallTypeCount = 0;

      for(int index = 0; index < 700; ++index) {
         if(isWallTypeFlag(index)) {
            ++wallTypeCount;
         }
      }

      if(wallTypeCount >= 690 && !isFlagSet(240)) {
         setFlag(240);
      }

      // Flags 220 and 222 survive only while on stages 174 and 175.
      if(GameState2.stage != 174) {
         clearFlag(220);
      }

      if(GameState2.stage != 175) {
         clearFlag(222);
      }

      // Flags 200 to 207 copy ready-made blocks into place: on stages 210 and 217 a 3 by 4 block
      // from columns 125 to 127, and on stages 211 to 215 a 3 by 3 block, most of them from
      // columns 0 to 2. Flag 200 on stage 211 copies rows 50 to 52 onto rows 14 to 16, columns 4
      // to 6.
      if(isFlagSet(200)) {
         if(GameState2.stage == 210 || GameState2.stage == 217) {
            copyTileBlock(21, 40, 125, 16, 3, 4, true);
         }

         if(GameState2.stage == 211) {
            copyTileBlock(4, 14, 0, 50, 3, 3, true);
         }
      }

      if(isFlagSet(201)) {
         if(GameState2.stage == 210 || GameState2.stage == 217) {
            copyTileBlock(85, 40, 125, 24, 3, 4, true);
         }

         if(GameState2.stage == 212) {
            copyTileBlock(24, 14, 0, 56, 3, 3, true);
         }
      }

      if(isFlagSet(202)) {
         if(GameState2.stage == 210 || GameState2.stage == 217) {
            copyTileBlock(21, 35, 125, 20, 3, 4, true);
         }

         if(GameState2.stage == 211) {
            copyTileBlock(4, 38, 0, 53, 3, 3, true);
         }
      }

      if(isFlagSet(203)) {
         if(GameState2.stage == 210 || GameState2.stage == 217) {
            copyTileBlock(85, 35, 125, 28, 3, 4, true);
         }

         if(GameState2.stage == 212) {
            copyTileBlock(24, 38, 0, 59, 3, 3, true);
         }
      }

      if(isFlagSet(204) && (GameState2.stage == 210 || GameState2.stage == 217)) {
         copyTileBlock(53, 36, 125, 0, 3, 4, true);
      }

      if(isFlagSet(205)) {
         if(GameState2.stage == 210 || GameState2.stage == 217) {
            copyTileBlock(53, 29, 125, 4, 3, 4, true);
         }

         if(GameState2.stage == 214) {
            copyTileBlock(50, 123, 125, 125, 3, 3, true);
         }
      }

      if(isFlagSet(206)) {
         if(GameState2.stage == 210 || GameState2.stage == 217) {
            copyTileBlock(49, 20, 125, 8, 3, 4, true);
         }

         if(GameState2.stage == 215) {
            copyTileBlock(77, 48, 0, 62, 3, 3, true);
         }
      }

      if(isFlagSet(207)) {
         if(GameState2.stage == 210 || GameState2.stage == 217) {
            copyTileBlock(57, 20, 125, 12, 3, 4, true);
         }

         if(GameState2.stage == 215) {
            copyTileBlock(103, 48, 0, 65, 3, 3, true);
         }
      }

      // Flags 189 and 197 copy only the layers and leave cell types and data in place.
      if(isFlagSet(189) && GameState2.stage == 213) {
         copyTileBlock(50, 34, 125, 0, 3, 4, false);
      }

      if(isFlagSet(197) && GameState2.stage == 216) {
         copyTileBlock(109, 78, 0, 69, 7, 3, false);
      }

      if(isFlagSet(199) && GameState2.stage == 216) {
         copyTileBlock(111, 96, 3, 65, 3, 3, true);
      }

      // Stages 220 to 223 take the same 2 by 2 block at column 56 when flag 210 is set, together
      // with the 7 by 11 block, and at column 39 when it is not.
      if(GameState2.stage >= 220 && GameState2.stage <= 223) {
         if(isFlagSet(210)) {
            copyTileBlock(45, 83, 0, 40, 7, 11, true);
            copyTileBlock(56, 120, 0, 36, 2, 2, false);
         } else {
            copyTileBlock(39, 120, 0, 36, 2, 2, false);
         }
      }

      // Bit 0 of bonus puts objects 106 and 122 in rows 94 and 95, column 117 on stage 2 and
      // column 3 on stage 3, and clears their decor.
      if((GameState2.bonus & 1) != 0) {
         if(GameState2.stage == 2) {
            Graphics.objectTiles[94][117] = 106;
            Graphics.objectTiles[95][117] = 122;
            Graphics.decorTiles[95][117] = 0;
            Graphics.decorTiles[94][117] = 0;
         }

         if(GameState2.stage == 3) {
            Graphics.objectTiles[94][3] = 106;
            Graphics.objectTiles[95][3] = 122;
            Graphics.decorTiles[95][3] = 0;
            Graphics.decorTiles[94][3] = 0;
         }
      }

      if(GameState2.stage == 224) {
         if(isFlagSet(250)) {
            copyTileBlock(41, 5, 10, 40, 15, 6, false);
         }

         if(isFlagSet(249)) {
            copyTileBlock(36, 1, 96, 108, 25, 18, false);
         }
      }

      // Flags 242 to 244 copy to the same 9 by 9 spot on stage 171, from rows 0, 10 and 20. The
      // highest set flag runs last, so its block is what remains.
      if(isFlagSet(242) && GameState2.stage == 171) {
         copyTileBlock(6, 7, 118, 0, 9, 9, false);
      }

      if(isFlagSet(243) && GameState2.stage == 171) {
         copyTileBlock(6, 7, 118, 10, 9, 9, false);
      }

      if(isFlagSet(244) && GameState2.stage == 171) {
         copyTileBlock(6, 7, 118, 20, 9, 9, false);
      }

      // Leaving stages 228 to 232 clears flags 228 to 231 and tilesB[44].
      if(GameState2.stage <= 227 || GameState2.stage >= 233) {
         clearFlag(228);
         clearFlag(229);
         clearFlag(230);
         clearFlag(231);
         GameState2.tilesB[44] = 0;
      }

      // Stage 229 has twenty vertical gates (nameBuf 0 to 19) and twenty horizontal ones (nameBuf
      // 20 to 39). A gate gets its block from column 125 or row 125 when its nameBuf entry is 1 or
      // when player 0 stands on its cell. Gate (1, 2) is nameBuf[6], placed at column 83, row 39,
      // and is opened by a player at (84, 42).
      if(GameState2.stage == 229) {
         for(int gateX = 0; gateX < 5; ++gateX) {
            for(int gateY = 0; gateY < 4; ++gateY) {
               if(GameState2.nameBuf[gateX * 4 + gateY] == 1) {
                  copyTileBlock(gateX * 10 + 73, gateY * 10 + 19, 125, 121, 3, 7, false);
               }

               if(GameState2.players[0].gridX == gateX * 10 + 74 && GameState2.players[0].gridY == gateY * 10 + 22) {
                  copyTileBlock(gateX * 10 + 73, gateY * 10 + 19, 125, 121, 3, 7, false);
               }
            }
         }

         for(int gateY = 0; gateY < 5; ++gateY) {
            for(int gateX = 0; gateX < 4; ++gateX) {
               if(GameState2.nameBuf[gateY * 4 + 20 + gateX] == 1) {
                  copyTileBlock(gateX * 10 + 76, gateY * 10 + 16, 118, 125, 7, 3, false);
               }

               if(GameState2.players[0].gridX == gateX * 10 + 79 && GameState2.players[0].gridY == gateY * 10 + 17) {
                  copyTileBlock(gateX * 10 + 76, gateY * 10 + 16, 118, 125, 7, 3, false);
               }
            }
         }
      }

      // On stage 231, objects 12 to 15 become cell type 4 whose first value is the object plus
      // 4968, so 4980 to 4983.
      if(GameState2.stage == 231) {
         for(int col = 0; col < 128; ++col) {
            for(int row = 0; row < 128; ++row) {
               if(Graphics.objectTiles[row][col] >= 12 && Graphics.objectTiles[row][col] <= 15) {
                  Graphics.cellTypes[row][col] = 4;
                  Graphics.cellData[row][col][0] = (short)(Graphics.objectTiles[row][col] + 4968);
               }
            }
         }
      }

      // Flag 248 adds objects on stage 10 only while flag 217 is unset. Flag 217 can be set
      // further down in this same pass, so that change only counts here on the next call.
      if(isFlagSet(248)) {
         if(GameState2.stage == 10 && !isFlagSet(217)) {
            Graphics.objectTiles[16][25] = 112;
            Graphics.overlayTiles[15][25] = 16;
         }

         if(GameState2.stage == 158) {
            Graphics.overlayTiles[97][111] = 92;
         }
      }

      if(GameState2.stage == 183 && GameState2.flags[54] == 0) {
         Graphics.cellData[41][36][2] = 54;
      }

      // Flag 176 on stage 4 places objects 131 to 142 as a 3 by 4 block in rows 90 to 93, columns
      // 66 to 68, and clears the decor down the middle column.
      if(GameState2.stage == 4 && isFlagSet(176)) {
         Graphics.objectTiles[90][66] = 131;
         Graphics.objectTiles[90][67] = 132;
         Graphics.objectTiles[90][68] = 133;
         Graphics.decorTiles[90][67] = 0;
         Graphics.objectTiles[91][66] = 134;
         Graphics.objectTiles[91][67] = 135;
         Graphics.objectTiles[91][68] = 136;
         Graphics.decorTiles[91][67] = 0;
         Graphics.objectTiles[92][66] = 137;
         Graphics.objectTiles[92][67] = 138;
         Graphics.objectTiles[92][68] = 139;
         Graphics.decorTiles[92][67] = 0;
         Graphics.objectTiles[93][66] = 140;
         Graphics.objectTiles[93][67] = 141;
         Graphics.objectTiles[93][68] = 142;
         Graphics.decorTiles[93][67] = 0;
      }

      // On stage 168, a 9 by 9 grid of cells ten apart, rows 22 to 102 and columns 23 to 103,
      // turns object 123 into cell type 5 with value 4449.
      if(GameState2.stage == 168) {
         for(int blockX = 0; blockX < 9; ++blockX) {
            for(int blockY = 0; blockY < 9; ++blockY) {
               if(Graphics.objectTiles[blockY * 10 + 22][blockX * 10 + 23] == 123) {
                  Graphics.cellTypes[blockY * 10 + 22][blockX * 10 + 23] = 5;
                  Graphics.cellData[blockY * 10 + 22][blockX * 10 + 23][0] = 4449;
               }
            }
         }
      }

      // Patch rows: stage, flag (1000 and up means the flag minus 1000 must be unset), x, y, kind, value, decor, cell data.
      for(int index = 0; index < 384; ++index) {
         // A flag column below 1000 needs that flag set, and 1000 and up needs the flag minus 1000
         // unset, so 1047 applies only while flag 47 is clear. Rows run in table order, so a later
         // row for the same cell wins.
         if(StageTables.stagePatches[index][0] == GameState2.stage && (StageTables.stagePatches[index][1] < 1000 || !isFlagSet(StageTables.stagePatches[index][1] - 1000)) && (StageTables.stagePatches[index][1] >= 1000 || isFlagSet(StageTables.stagePatches[index][1]))) {
            short patchX = StageTables.stagePatches[index][2];
            short patchY = StageTables.stagePatches[index][3];
            // A value of 1000 or more picks sheet B: 1035 on kind 0 gives 16 + 3 + 2*32 = 83, the
            // same as map byte 35 with the sheet bit.
            int value = StageTables.stagePatches[index][5] % 1000;
            int sheet;
            if(StageTables.stagePatches[index][5] >= 1000) {
               sheet = 1;
            } else {
               sheet = 0;
            }

            // Kinds 500 to 504 run fixed block copies or an overlay swap and ignore the row's
            // coordinates and decor column.
            if(StageTables.stagePatches[index][4] >= 500) {
               switch(StageTables.stagePatches[index][4]) {
               case 500:
                  copyTileBlock(85, 7, 115, 0, 5, 4, true);
                  break;
               case 501:
                  if(isFlagSet(47)) {
                     for(int row = 0; row < 128; ++row) {
                        for(int col = 0; col < 128; ++col) {
                           if(Graphics.overlayTiles[row][col] == 27) {
                              Graphics.overlayTiles[row][col] = 92;
                           }
                        }
                     }
                  }
                  break;
               case 502:
                  copyTileBlock(19, 74, 2, 74, 7, 14, true);
                  break;
               case 503:
                  copyTileBlock(92, 101, 0, 88, 5, 5, false);
                  break;
               case 504:
                  copyTileBlock(104, 101, 6, 88, 5, 5, false);
                  break;
               default:
                  break;
               }
            } else {
               switch(StageTables.stagePatches[index][4]) {
               case 0:
                  Graphics.floorTiles[patchY][patchX] = (short)(sheet * 16 + (value % 16 + value / 16 * 32));
                  break;
               case 1:
                  Graphics.shadowTiles[patchY][patchX] = (short)(sheet * 16 + (value % 16 + value / 16 * 32) + 320);
                  break;
               case 2:
                  Graphics.objectTiles[patchY][patchX] = (short)value;
                  break;
               case 3:
                  Graphics.overlayTiles[patchY][patchX] = (byte)value;
                  break;
               case 4:
                  Graphics.wallTiles[patchY][patchX] = (byte)value;
                  break;
               // Kind 5 sets the cell type and, for each of columns 7 to 9 that is not -1, the
               // matching data slot 0 to 2. Kind 6 writes column 7 into the slot the value names,
               // which must be 0 to 5.
               case 5:
                  Graphics.cellTypes[patchY][patchX] = (byte)value;
                  if(StageTables.stagePatches[index][7] != -1) {
                     Graphics.cellData[patchY][patchX][0] = StageTables.stagePatches[index][7];
                  }

                  if(StageTables.stagePatches[index][8] != -1) {
                     Graphics.cellData[patchY][patchX][1] = StageTables.stagePatches[index][8];
                  }

                  if(StageTables.stagePatches[index][9] != -1) {
                     Graphics.cellData[patchY][patchX][2] = StageTables.stagePatches[index][9];
                  }
                  break;
               case 6:
                  Graphics.cellData[patchY][patchX][value] = StageTables.stagePatches[index][7];
                  break;
               case 9:
                  Graphics.objectTiles[patchY][patchX] = 0;
                  Graphics.overlayTiles[patchY][patchX] = 0;
                  break;
               case 55:
                  Graphics.cellTypes[patchY][patchX] = 0;
                  Graphics.objectTiles[patchY][patchX] = 10;
                  break;
               default:
                  break;
               }

               // Decor column 0 clears the cell's decor and 1 sets it; other values leave it as it
               // is.
               switch(StageTables.stagePatches[index][6]) {
               case 0:
                  Graphics.decorTiles[patchY][patchX] = 0;
                  break;
               case 1:
                  Graphics.decorTiles[patchY][patchX] = 1;
                  break;
               default:
                  break;
               }
            }
         }
      }

      if(isFlagSet(198) && (GameState2.stage == 211 || GameState2.stage == 212)) {
         copyTileBlock(43, 103, 4, 50, 5, 6, true);
      }

      // Flag 217 is set once counters[8] reaches 6.
      if(!isFlagSet(217) && GameState2.counters[8] >= 6) {
         setFlag(217);
      }

      // A tickCounter of 0 to 11 places sprite 56, and any other value hides it with animId -1.
      // Value 11 also sets flag 216.
      switch(GameState2.tickCounter) {
      case 0:
         GameState2.sprites[56].animId = 60;
         GameState2.sprites[56].countY = 67;
         GameState2.sprites[56].countX = 75;
         GameState2.sprites[56].direction = 0;
         break;
      case 1:
         GameState2.sprites[56].animId = 83;
         GameState2.sprites[56].countY = 69;
         GameState2.sprites[56].countX = 105;
         GameState2.sprites[56].direction = 0;
         break;
      case 2:
         GameState2.sprites[56].animId = 94;
         GameState2.sprites[56].countY = 9;
         GameState2.sprites[56].countX = 41;
         GameState2.sprites[56].direction = 0;
         break;
      case 3:
         GameState2.sprites[56].animId = 137;
         GameState2.sprites[56].countY = 54;
         GameState2.sprites[56].countX = 108;
         GameState2.sprites[56].direction = 2;
         break;
      case 4:
         GameState2.sprites[56].animId = 129;
         GameState2.sprites[56].countY = 95;
         GameState2.sprites[56].countX = 46;
         GameState2.sprites[56].direction = 0;
         break;
      case 5:
         GameState2.sprites[56].animId = 191;
         GameState2.sprites[56].countY = 83;
         GameState2.sprites[56].countX = 5;
         GameState2.sprites[56].direction = 0;
         break;
      case 6:
         GameState2.sprites[56].animId = 193;
         GameState2.sprites[56].countY = 2;
         GameState2.sprites[56].countX = 44;
         GameState2.sprites[56].direction = 0;
         break;
      case 7:
         GameState2.sprites[56].animId = 215;
         GameState2.sprites[56].countY = 56;
         GameState2.sprites[56].countX = 5;
         GameState2.sprites[56].direction = 0;
         break;
      case 8:
         GameState2.sprites[56].animId = 161;
         GameState2.sprites[56].countY = 69;
         GameState2.sprites[56].countX = 24;
         GameState2.sprites[56].direction = 0;
         break;
      case 9:
         GameState2.sprites[56].animId = 208;
         GameState2.sprites[56].countY = 2;
         GameState2.sprites[56].countX = 37;
         GameState2.sprites[56].direction = 0;
         break;
      case 10:
         GameState2.sprites[56].animId = 232;
         GameState2.sprites[56].countY = 100;
         GameState2.sprites[56].countX = 62;
         GameState2.sprites[56].direction = 2;
         break;
      case 11:
         GameState2.sprites[56].animId = 151;
         GameState2.sprites[56].countY = 36;
         GameState2.sprites[56].countX = 84;
         GameState2.sprites[56].direction = 0;
         setFlag(216);
         break;
      default:
         GameState2.sprites[56].animId = -1;
         GameState2.sprites[56].countY = 0;
         GameState2.sprites[56].countX = 0;
         GameState2.sprites[56].direction = 0;
         break;
      }

      // The cycle moves one step every 8 combo counts, through five positions for sprites 88 and
      // 89 (animId 156) and sprite 90 (animId 158). On stages 156 and 158 an overlay 92 is placed
      // with each position, and position 4 hides sprite 90.
      switch(GameState2.combo / 8 % 5) {
      case 0:
         GameState2.sprites[88].animId = 156;
         GameState2.sprites[88].countY = 106;
         GameState2.sprites[88].countX = 99;
         GameState2.sprites[88].direction = 3;
         if(GameState2.stage == 156) {
            Graphics.overlayTiles[99][108] = 92;
         }

         GameState2.sprites[89].animId = 156;
         GameState2.sprites[89].countY = 93;
         GameState2.sprites[89].countX = 99;
         GameState2.sprites[89].direction = 3;
         if(GameState2.stage == 156) {
            Graphics.overlayTiles[99][95] = 92;
         }

         GameState2.sprites[90].animId = 158;
         GameState2.sprites[90].countY = 66;
         GameState2.sprites[90].countX = 116;
         GameState2.sprites[90].direction = 2;
         if(GameState2.stage == 158) {
            Graphics.overlayTiles[116][64] = 92;
         }
         break;
      case 1:
         GameState2.sprites[88].animId = 156;
         GameState2.sprites[88].countY = 97;
         GameState2.sprites[88].countX = 96;
         GameState2.sprites[88].direction = 2;
         if(GameState2.stage == 156) {
            Graphics.overlayTiles[96][95] = 92;
         }

         GameState2.sprites[89].animId = 156;
         GameState2.sprites[89].countY = 106;
         GameState2.sprites[89].countX = 99;
         GameState2.sprites[89].direction = 3;
         if(GameState2.stage == 156) {
            Graphics.overlayTiles[99][108] = 92;
         }

         GameState2.sprites[90].animId = 158;
         GameState2.sprites[90].countY = 68;
         GameState2.sprites[90].countX = 112;
         GameState2.sprites[90].direction = 2;
         if(GameState2.stage == 158) {
            Graphics.overlayTiles[112][66] = 92;
         }
         break;
      case 2:
         GameState2.sprites[88].animId = 156;
         GameState2.sprites[88].countY = 112;
         GameState2.sprites[88].countX = 104;
         GameState2.sprites[88].direction = 3;
         if(GameState2.stage == 156) {
            Graphics.overlayTiles[104][114] = 92;
         }

         GameState2.sprites[89].animId = 156;
         GameState2.sprites[89].countY = 113;
         GameState2.sprites[89].countX = 97;
         GameState2.sprites[89].direction = 2;
         if(GameState2.stage == 156) {
            Graphics.overlayTiles[97][111] = 92;
         }

         GameState2.sprites[90].animId = 158;
         GameState2.sprites[90].countY = 66;
         GameState2.sprites[90].countX = 116;
         GameState2.sprites[90].direction = 2;
         if(GameState2.stage == 158) {
            Graphics.overlayTiles[116][64] = 92;
         }
         break;
      case 3:
         GameState2.sprites[88].animId = 156;
         GameState2.sprites[88].countY = 93;
         GameState2.sprites[88].countX = 99;
         GameState2.sprites[88].direction = 3;
         if(GameState2.stage == 156) {
            Graphics.overlayTiles[99][95] = 92;
         }

         GameState2.sprites[89].animId = 156;
         GameState2.sprites[89].countY = 112;
         GameState2.sprites[89].countX = 104;
         GameState2.sprites[89].direction = 3;
         if(GameState2.stage == 156) {
            Graphics.overlayTiles[104][114] = 92;
         }

         GameState2.sprites[90].animId = 158;
         GameState2.sprites[90].countY = 68;
         GameState2.sprites[90].countX = 112;
         GameState2.sprites[90].direction = 2;
         if(GameState2.stage == 158) {
            Graphics.overlayTiles[112][66] = 92;
         }
         break;
      case 4:
         GameState2.sprites[88].animId = 156;
         GameState2.sprites[88].countY = 113;
         GameState2.sprites[88].countX = 97;
         GameState2.sprites[88].direction = 2;
         if(GameState2.stage == 156) {
            Graphics.overlayTiles[97][111] = 92;
         }

         GameState2.sprites[89].animId = 156;
         GameState2.sprites[89].countY = 97;
         GameState2.sprites[89].countX = 96;
         GameState2.sprites[89].direction = 2;
         if(GameState2.stage == 156) {
            Graphics.overlayTiles[96][95] = 92;
         }

         GameState2.sprites[90].animId = -1;
         GameState2.sprites[90].countY = 0;
         GameState2.sprites[90].countX = 0;
         GameState2.sprites[90].direction = 0;
         break;
      default:
         break;
      }

      // Sprites 0 to 127 persist across stages: they are only hidden, then reactivated when their
      // animId matches. Sprites 128 to 191 are cleared and refilled below.
      for(int index = 0; index < 128; ++index) {
         GameState2.sprites[index].stop();
      }

      for(int index = 128; index < 192; ++index) {
         GameState2.sprites[index].reset();
      }

      for(int index = 0; index < 128; ++index) {
         if(GameState2.sprites[index].animId == GameState2.stage) {
            GameState2.sprites[index].restart();
         }
      }

      // Slots 128 to 191 take the event sprites of the current stage.
      int slot = 128;

      for(int event = 0; event < 64; ++event) {
         // Each of the 64 EventTable rows whose column 1 names this stage takes a slot; on stage
         // 202 none do until wall type flag 375 is set. A non-zero tilesB entry shows image 0 with
         // count 100, otherwise the row's image with image + 100. With 64 rows and 64 slots, these
         // alone cannot run past slot 191.
         if(EventTable.rangeTable[event][1] >= 0 && EventTable.rangeTable[event][1] == GameState2.stage && (GameState2.stage != 202 || isWallTypeFlag(375))) {
            short image = 0;
            if(GameState2.tilesB[event] == 0) {
               image = EventTable.rangeTable[event][0];
            }

            GameState2.sprites[slot].configureWithCount(123, image, GameState2.stage, EventTable.rangeTable[event][2], EventTable.rangeTable[event][3], event, GameState2.tilesB[event] == 0 ? EventTable.rangeTable[event][0] + 100 : 100);
            GameState2.sprites[slot].restart();
            ++slot;
         }
      }

      // Cells of type 3 whose data slot 4 names this stage fill the remaining slots in row order,
      // with their column and row as position; no more are placed once slot 192 is reached.
      for(int row = 0; row < 128; ++row) {
         for(int col = 0; col < 128 && slot < 192; ++col) {
            if(Graphics.cellTypes[row][col] == 3 && Graphics.cellData[row][col][4] == GameState2.stage) {
               GameState2.sprites[slot].configureWithCount(Graphics.cellData[row][col][0], Graphics.cellData[row][col][1], GameState2.stage, col, row, Graphics.cellData[row][col][2], Graphics.cellData[row][col][3]);
               GameState2.sprites[slot].restart();
               ++slot;
            }
         }
      }

   }

   // Formats tenths right-aligned with one fraction digit.
   public static String formatTenths(int value) {
      // Traces: 1234 gives "123.4", 50 gives "  5.0", 5 gives "  0.5", and 1005 gives "100.5",
      // where the 0 after the thousands digit holds the hundreds place.
      boolean hasThousands = false;
      String text;
      if(value / 1000 > 0) {
         hasThousands = true;
         text = "" + value / 1000;
         value %= 1000;
      } else {
         text = " ";
      }

      if(value / 100 > 0) {
         text = text + value / 100;
         value %= 100;
      } else if(!hasThousands) {
         text = text + ' ';
      } else {
         text = text + '0';
      }

      if(value / 10 > 0) {
         text = text + value / 10;
         value %= 10;
      } else {
         text = text + '0';
      }

      return text + '.' + value;
   }

   /**
    * Rebuilds barrier overlays from flags; applyStageRules calls it on stage 199. It clears every
    * overlay of 90 or more, draws vertical runs of overlay 92 or 90 down fixed columns, with flags
    * shortening some runs, then calls FieldMover.handleSpecialTiles.
    */
   public static void applyWallRules() {
      int lowerLength = 6;
      int gateLength = 2;

      for(int col = 0; col < 128; ++col) {
         for(int row = 0; row < 128; ++row) {
            if(Graphics.overlayTiles[row][col] >= 90) {
               Graphics.overlayTiles[row][col] = 0;
            }
         }
      }

      for(int index = 0; index < 6; ++index) {
         Graphics.overlayTiles[index + 45][105] = 92;
         Graphics.overlayTiles[index + 45][109] = 92;
      }

      for(int index = 0; index < 8; ++index) {
         Graphics.overlayTiles[index + 35][61] = 90;
         Graphics.overlayTiles[index + 35][65] = 90;
      }

      // Wall type flags 383 and 384 cut the runs from row 93 in columns 61 and 65 from 6 cells to
      // 2.
      int upperLength = isWallTypeFlag(383) ? 2 : 6;

      for(int index = 0; index < upperLength; ++index) {
         Graphics.overlayTiles[index + 93][61] = 90;
      }

      if(isWallTypeFlag(384)) {
         lowerLength = 2;
      }

      for(int index = 0; index < lowerLength; ++index) {
         Graphics.overlayTiles[index + 93][65] = 90;
      }

      // Column 96 runs 54 cells from row 45, down to row 98, or 2 cells with wall type flag 382.
      // Column 30 runs 54, or 15 with flag 177, and columns 68 and 58 run 55 cells from row 69, or
      // 10 with wall type flags 389 and 387.
      int length96 = isWallTypeFlag(382) ? 2 : 54;

      for(int index = 0; index < length96; ++index) {
         Graphics.overlayTiles[index + 45][96] = 92;
      }

      int length30 = isFlagSet(177) ? 15 : 54;

      for(int index = 0; index < length30; ++index) {
         Graphics.overlayTiles[index + 45][30] = 92;
      }

      int length68 = isWallTypeFlag(389) ? 10 : 55;

      for(int index = 0; index < length68; ++index) {
         Graphics.overlayTiles[index + 69][68] = 92;
      }

      int length58 = isWallTypeFlag(387) ? 10 : 55;

      for(int index = 0; index < length58; ++index) {
         Graphics.overlayTiles[index + 69][58] = 92;
      }

      // Column 41 is 2 cells long once wall type flag 386 is set. Otherwise its length comes from
      // the seen flags: 54 with 38 and 39 both set, 47 with only 38, and 31 whenever 38 is unset,
      // since that test runs last.
      int fullLength = 54;
      if(!isSeenFlag(39)) {
         fullLength = 47;
      }

      if(!isSeenFlag(38)) {
         fullLength = 31;
      }

      if(!isWallTypeFlag(386)) {
         gateLength = fullLength;
      }

      for(int index = 0; index < gateLength; ++index) {
         Graphics.overlayTiles[index + 45][41] = 92;
      }

      FieldMover.handleSpecialTiles();
   }

   /**
    * Shorthand for formatSigned in mode 0, which appends the percent sign.
    */
   public static String formatPercent(int value) {
      return formatSigned(value, 0);
   }

   /**
    * Starts from column 2 of the stage's commandRows entry and applies overrides in order. Stages
    * 39 and 40 get 13 under flag 11. Any lastKey of 2 gives 30, except that while the current
    * stage is 140 the base value comes back, undoing the flag 11 case too. Stages 146 to 148 get
    * 13 under flag 115, and stages 184 to 186 get 26 under flag 176, which beats all the others.
    */
   public static int stageTile(int stageId) {
      short tile = PartyData.commandRows[stageId][2];
      if(isFlagSet(11) && (stageId == 39 || stageId == 40)) {
         tile = 13;
      }

      if(GameState2.lastKey == 2) {
         tile = 30;
         if(GameState2.stage == 140) {
            tile = PartyData.commandRows[stageId][2];
         }
      }

      short result = isFlagSet(115) && (stageId == 146 || stageId == 147 || stageId == 148) ? (short)13 : tile;
      return isFlagSet(176) && (stageId == 184 || stageId == 185 || stageId == 186) ? 26 : (int)result;
   }

   /**
    * Full stage load. Reads the map named by column 0 of the stage's commandRows entry and records
    * the three sheet ids. Builds the tile cache textures only when mode is 0. Loads two 256-byte
    * collision tables hm and one object flag table ho, and decodes every cell into all the
    * Graphics arrays before applyStageRules runs.
    */
   public static void loadStageData(int mode) {
      byte[] collisionA = new byte[256];
      byte[] collisionB = new byte[256];
      byte[] objectFlags = new byte[256];
      GameState2.loadRawResource("m" + padThree(PartyData.commandRows[GameState2.stage][0]), mapData);
      tileIdA = mapData[0];
      tileIdB = mapData[1];
      overlayId = mapData[2];
      // With flag 250, stages 220 to 224 use template 47 and object set 17 in place of the
      // header's; sheet B stays.
      if(GameState2.stage >= 220 && GameState2.stage <= 224 && isFlagSet(250)) {
         tileIdA = 47;
         overlayId = 17;
      }

      if(mode == 0) {
         buildTileCache();
      }

      GameState2.loadRawResource("hm" + twoDigits(tileIdA), collisionA);
      GameState2.loadRawResource("hm" + twoDigits(tileIdB), collisionB);
      GameState2.loadRawResource("ho" + twoDigits(overlayId), objectFlags);

      for(int row = 0; row < 128; ++row) {
         for(int col = 0; col < 128; ++col) {
            int offset = col * 2560 + row * 20 + 8;
            // Byte 0 of each record is the cell type; the layer decode below matches loadStage.
            Graphics.cellTypes[row][col] = mapData[offset];
            int floor = mapData[offset + 1];
            if(floor < 0) {
               floor += 256;
            }

            int floorTile = floor % 16 + floor / 16 * 32;
            if((mapData[offset + 6] & 1) != 0) {
               floorTile += 16;
            }

            Graphics.floorTiles[row][col] = (short)floorTile;
            int upper = mapData[offset + 2];
            if(upper < 0) {
               upper += 256;
            }

            int upperTile = upper % 16 + upper / 16 * 32;
            if((mapData[offset + 6] & 2) != 0) {
               upperTile += 16;
            }

            upperTile += 320;
            Graphics.shadowTiles[row][col] = (short)upperTile;
            int object = mapData[offset + 3];
            if(object < 0) {
               object += 256;
            }

            Graphics.objectTiles[row][col] = (short)object;
            Graphics.wallTiles[row][col] = mapData[offset + 4];
            Graphics.overlayTiles[row][col] = mapData[offset + 5];
            if(mapData[offset + 1] == 0) {
               Graphics.floorTiles[row][col] = 0;
            }

            if(mapData[offset + 2] == 0) {
               Graphics.shadowTiles[row][col] = 0;
            }

            if(mapData[offset + 3] == 0) {
               Graphics.objectTiles[row][col] = 0;
            }

            if(mapData[offset + 4] == 0) {
               Graphics.wallTiles[row][col] = 0;
            }

            if(mapData[offset + 5] == 0) {
               Graphics.overlayTiles[row][col] = 0;
            }

            // Six little-endian 16-bit values follow the tile bytes.
            for(int slot = 0; slot < 6; ++slot) {
               short[] cell = Graphics.cellData[row][col];
               // Bytes 8 to 19 of the record, each pair low byte first, so 0x34 then 0x12 gives
               // 0x1234, which is 4660. Results above 0x7FFF become negative shorts.
               int dataOffset = offset + 8 + slot * 2;
               pairBuffer[0] = mapData[dataOffset];
               if(pairBuffer[0] < 0) {
                  pairBuffer[0] += 256;
               }

               pairBuffer[1] = mapData[dataOffset + 1];
               if(pairBuffer[1] < 0) {
                  pairBuffer[1] += 256;
               }

               cell[slot] = (short)(pairBuffer[1] << 8 | pairBuffer[0]);
            }

            int floorIndex = mapData[offset + 1];
            if(floorIndex < 0) {
               floorIndex += 256;
            }

            // Decor comes from the collision table of the sheet the floor tile uses, indexed by
            // the unsigned floor byte; any non-zero entry gives 1.
            if((mapData[offset + 6] & 1) != 0) {
               Graphics.decorTiles[row][col] = (byte)(collisionB[floorIndex] == 0 ? 0 : 1);
            } else {
               Graphics.decorTiles[row][col] = (byte)(collisionA[floorIndex] == 0 ? 0 : 1);
            }

            int objectIndex = mapData[offset + 3];
            if(objectIndex < 0) {
               objectIndex += 256;
            }

            // Object flag bit 0 forces decor to 1 and bit 1 forces it to 0. Bit 1 is checked last,
            // so it wins when both are set.
            if((objectFlags[objectIndex] & 1) != 0) {
               Graphics.decorTiles[row][col] |= 1;
            }

            if((objectFlags[objectIndex] & 2) != 0) {
               Graphics.decorTiles[row][col] = 0;
            }

            // A type 6 cell whose first value names a set wall type flag gets 10 added to its
            // fourth value. A type 12 cell whose first value names a set seen flag is emptied.
            if(Graphics.cellTypes[row][col] == 6 && isWallTypeFlag(Graphics.cellData[row][col][0])) {
               Graphics.cellData[row][col][3] += 10;
            }

            if(Graphics.cellTypes[row][col] == 12 && isSeenFlag(Graphics.cellData[row][col][0])) {
               Graphics.cellTypes[row][col] = 0;
            }
         }
      }

      // Stage rules run last because they edit the layers and cell data just decoded.
      applyStageRules();
      System.gc();
   }
}
