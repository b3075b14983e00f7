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

/**
 * Static helpers for stage loading, drawing, text formatting and packed flags. GameRenderer's map
 * arrays are indexed [row][col], 128 by 128. mapData is one shared buffer that each load
 * overwrites.
 */
final class StageRenderer {
   public static String displayText;
   public static EditText inputField;
   private static long startTime;
   private static int scrollMode;
   private static int scrollDuration;
   private static int scrollStep;
   private static int scrollIndex;
   private static int scrollExtra;
   private static long scrollStart;
   private static long lastScrollTime;
   private static Random random = new Random();
   private static int tileIdA = -1;
   private static int tileIdB = -1;
   private static int overlayId = -1;
   private static int blinkCounter = 0;
   private static short[] pairBuffer = new short[2];
   public static byte[] mapData = new byte[368640];
   private static int textureId = 0;
   private static int[] scrollOffset = new int[2];
   public static int textPos = 0;
   private static final String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

   /**
    * Flags are packed eight per byte, lowest bit first, so index 11 is bit 3 (mask 0x08) of byte
    * 1. The other bit helpers here use the same layout on their own arrays.
    */
   public static boolean isFlagSet(int index) {
      return (Game.lineBuf[index / 8] & 1 << index % 8) != 0;
   }

   private static boolean isSeenFlag(int index) {
      return (Game.seenBits[index / 8] & 1 << index % 8) != 0;
   }

   // Characters with UTF-8 lead bytes EF BD / EF BE (half-width forms) count as narrow.
   public static int textWidth(String text) {
      // getBytes uses the platform default charset, UTF-8 on Android. Every other 3-byte character
      // counts 20, and every 1- or 2-byte character counts 10, so "A" plus one full-width
      // character measures 30.
      char[] chars = text.toCharArray();
      int width = 0;

      for(int index = 0; index < chars.length; ++index) {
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

   public static void loadStage(int mapId, int screenIndex, int maskType) {
      // Decodes only the tile layers of map mapId, not cell types, data or decor, and builds the
      // stage texture for one screen. The shake is stopped.
      Game.loadRawResource("m" + padThree(mapId), mapData);

      // Records are stored column by column, 2560 bytes (128 records) per column, so cell row 3,
      // col 1 starts at 2560 + 60 + 8 = 2628. The last record ends at 8 + 128 * 128 * 20 = 327688,
      // inside the 368640-byte buffer.
      for(int row = 0; row < 128; ++row) {
         for(int col = 0; col < 128; ++col) {
            // Each cell is a 20-byte record after an 8-byte header.
            int offset = col * 2560 + row * 20 + 8;
            int floor = mapData[offset + 1];
            if(floor < 0) {
               floor += 256;
            }

            // The low nibble picks the column and the high nibble the row in a sheet 32 tiles
            // wide, so byte 0x25 (37) gives 5 + 2 * 32 = 69. Bit 0 of byte 6 adds 16, which moves
            // the tile into the second template, drawn at x 512.
            int floorTile = floor % 16 + floor / 16 * 32;
            if((mapData[offset + 6] & 1) != 0) {
               floorTile += 16;
            }

            GameRenderer.floorTiles[row][col] = (short)floorTile;
            int upper = mapData[offset + 2];
            if(upper < 0) {
               upper += 256;
            }

            int upperTile = upper % 16 + upper / 16 * 32;
            if((mapData[offset + 6] & 2) != 0) {
               upperTile += 16;
            }

            // Upper tiles sit 10 sheet rows (320 tiles) lower, so upper byte 1 gives 321.
            upperTile += 320;
            GameRenderer.shadowTiles[row][col] = (short)upperTile;
            int object = mapData[offset + 3];
            if(object < 0) {
               object += 256;
            }

            GameRenderer.objectTiles[row][col] = (short)object;
            GameRenderer.wallTiles[row][col] = mapData[offset + 4];
            GameRenderer.overlayTiles[row][col] = mapData[offset + 5];
            // A raw byte of 0 means an empty layer. Without these resets the sheet bit or the 320
            // offset would turn it into a drawable tile, since drawing skips only values of 0 or
            // less.
            if(mapData[offset + 1] == 0) {
               GameRenderer.floorTiles[row][col] = 0;
            }

            if(mapData[offset + 2] == 0) {
               GameRenderer.shadowTiles[row][col] = 0;
            }

            if(mapData[offset + 3] == 0) {
               GameRenderer.objectTiles[row][col] = 0;
            }

            if(mapData[offset + 4] == 0) {
               GameRenderer.wallTiles[row][col] = 0;
            }

            if(mapData[offset + 5] == 0) {
               GameRenderer.overlayTiles[row][col] = 0;
            }

            // On stage 94, and on stage 95 once flag 47 is set, overlay 27 is stored as 92.
            if(Game.stage == 94 && GameRenderer.overlayTiles[row][col] == 27) {
               GameRenderer.overlayTiles[row][col] = 92;
            }

            if(Game.stage == 95 && isFlagSet(47) && GameRenderer.overlayTiles[row][col] == 27) {
               GameRenderer.overlayTiles[row][col] = 92;
            }
         }
      }

      buildStageBitmap(mapData[0], mapData[1], mapData[2], screenIndex, maskType);
      scrollMode = 0;
      System.gc();
   }

   /**
    * Composes one screen of 14 by 13 tiles (448 by 416 pixels) into a 512 by 512 texture. Template
    * A goes at x 0 and template B at x 512 of a 1024-wide sheet, and an id of 99 leaves that half
    * transparent. Layers draw in the order floor, wall, object, overlay, upper, so upper tiles
    * cover the rest.
    */
   private static void buildStageBitmap(int templateA, int templateB, int objectSet, int screenIndex, int maskType) {
      Bitmap stageBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
      Canvas stageCanvas = new Canvas(stageBitmap);
      stageCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
      Bitmap templateBitmap = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
      Canvas templateCanvas = new Canvas(templateBitmap);
      templateCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
      if(templateA != 99) {
         int identifier = Game.resources.getIdentifier("tem" + twoDigits(templateA), "drawable", Game.packageName);
         Bitmap sheet = BitmapFactory.decodeResource(Game.resources, identifier);
         templateCanvas.drawBitmap(sheet, 0.0F, 0.0F, Game.paint);
         sheet.recycle();
      }

      if(templateB != 99) {
         int identifier = Game.resources.getIdentifier("tem" + twoDigits(templateB), "drawable", Game.packageName);
         Bitmap sheet = BitmapFactory.decodeResource(Game.resources, identifier);
         templateCanvas.drawBitmap(sheet, 512.0F, 0.0F, Game.paint);
         sheet.recycle();
      }

      int objectIdentifier = Game.resources.getIdentifier("teo" + twoDigits(objectSet), "drawable", Game.packageName);
      Bitmap objectBitmap = BitmapFactory.decodeResource(Game.resources, objectIdentifier);
      int shadowIdentifier = Game.resources.getIdentifier("shadow", "drawable", Game.packageName);
      Bitmap shadowBitmap = BitmapFactory.decodeResource(Game.resources, shadowIdentifier);
      Game.paint.setAlpha(255);

      // One screen is 13 rows by 14 columns; screens are laid out 8 per row of the map.
      for(int screenRow = 0; screenRow < 13; ++screenRow) {
         for(int screenCol = 0; screenCol < 14; ++screenCol) {
            // Screen 9 covers rows 13 to 25 and columns 14 to 27. Eight screens of 14 columns use
            // 112 of the 128 columns, and rows must stay below 128, so screenIndex / 8 may be at
            // most 8.
            int row = screenIndex / 8 * 13 + screenRow;
            int col = screenIndex % 8 * 14 + screenCol;
            Rect target = null;
            short floorTile = GameRenderer.floorTiles[row][col];
            if(floorTile > 0) {
               stageCanvas.drawBitmap(templateBitmap, new Rect(floorTile % 32 * 32, floorTile / 32 * 32, floorTile % 32 * 32 + 32, floorTile / 32 * 32 + 32), new Rect(screenCol * 32, screenRow * 32, screenCol * 32 + 32, screenRow * 32 + 32), Game.paint);
            }

            byte wallTile = GameRenderer.wallTiles[row][col];
            if(wallTile > 0) {
               // Wall and object sheets are 16 tiles wide, unlike the 32-wide template sheet.
               stageCanvas.drawBitmap(shadowBitmap, new Rect(wallTile % 16 * 32, wallTile / 16 * 32, wallTile % 16 * 32 + 32, wallTile / 16 * 32 + 32), new Rect(screenCol * 32, screenRow * 32, screenCol * 32 + 32, screenRow * 32 + 32), Game.paint);
            }

            short objectTile = GameRenderer.objectTiles[row][col];
            if(objectTile > 0) {
               stageCanvas.drawBitmap(objectBitmap, new Rect(objectTile % 16 * 32, objectTile / 16 * 32, objectTile % 16 * 32 + 32, objectTile / 16 * 32 + 32), new Rect(screenCol * 32, screenRow * 32, screenCol * 32 + 32, screenRow * 32 + 32), Game.paint);
            }

            int overlayTile = GameRenderer.overlayTiles[row][col];
            if(overlayTile > 0) {
               // Overlays use the object sheet from row 10 on, so overlay 1 becomes 161, at x 32,
               // y 320.
               overlayTile += 160;
               stageCanvas.drawBitmap(objectBitmap, new Rect(overlayTile % 16 * 32, overlayTile / 16 * 32, overlayTile % 16 * 32 + 32, overlayTile / 16 * 32 + 32), new Rect(screenCol * 32, screenRow * 32, screenCol * 32 + 32, screenRow * 32 + 32), Game.paint);
            }

            short upperTile = GameRenderer.shadowTiles[row][col];
            if(upperTile > 0) {
               stageCanvas.drawBitmap(templateBitmap, new Rect(upperTile % 32 * 32, upperTile / 32 * 32, upperTile % 32 * 32 + 32, upperTile / 32 * 32 + 32), new Rect(screenCol * 32, screenRow * 32, screenCol * 32 + 32, screenRow * 32 + 32), Game.paint);
            }
         }
      }

      Game.paint.setAlpha(255);
      // Type 9 uses "wmask" only while flag 94 is unset; after that it takes the "bmask" branch at
      // alpha 180. Either 128 by 118 mask is stretched over the 448 by 416 screen.
      if(maskType > 0) {
         if(maskType == 9 && !isFlagSet(94)) {
            int maskIdentifier = Game.resources.getIdentifier("wmask", "drawable", Game.packageName);
            Bitmap mask = BitmapFactory.decodeResource(Game.resources, maskIdentifier);
            Game.paint.setAlpha(216);
            stageCanvas.drawBitmap(mask, new Rect(0, 0, 128, 118), new Rect(0, 0, 448, 416), Game.paint);
            mask.recycle();
            Game.paint.setAlpha(255);
         } else {
            int maskIdentifier = Game.resources.getIdentifier("bmask", "drawable", Game.packageName);
            Bitmap mask = BitmapFactory.decodeResource(Game.resources, maskIdentifier);
            if(maskType == 1) {
               Game.paint.setAlpha(255);
            } else if(maskType == 2) {
               Game.paint.setAlpha(216);
            } else {
               Game.paint.setAlpha(180);
            }

            stageCanvas.drawBitmap(mask, new Rect(0, 0, 128, 118), new Rect(0, 0, 448, 416), Game.paint);
            mask.recycle();
            Game.paint.setAlpha(255);
         }
      }

      // The top four bits of the stage's fifth entry give how dark the stage is.
      int darkness = (StageTables.stageInfo[Game.stage][4] & 0xf000) >> 12;
      // The fill alpha is darkness * 16, so 0x3000 in the entry gives 3 and alpha 48, and the
      // largest value, 15, gives 240.
      if(darkness > 0) {
         Game.paint.setColor(Color.argb(darkness * 16, 0, 0, 0));
         Game.paint.setStyle(Paint.Style.FILL);
         stageCanvas.drawRect(new Rect(0, 0, 512, 512), Game.paint);
         Game.paint.setAlpha(255);
      }

      // The stage bitmap is recycled right after createTexture, so the texture must not refer to
      // it afterwards.
      textureId = GameRenderer.createTexture(stageBitmap);
      stageBitmap.recycle();
      templateBitmap.recycle();
      objectBitmap.recycle();
      shadowBitmap.recycle();
   }

   /**
    * Copies a width by height block of every layer from (srcX, srcY) to (destX, destY), where x is
    * the column and y the row. There is no bounds check, so both blocks must lie within 0 to 127.
    * Cells are copied in increasing order, so overlapping blocks would reread cells already
    * overwritten. When withCells is false the destination keeps its own cell types and data.
    */
   private static void copyTileBlock(int destX, int destY, int srcX, int srcY, int width, int height, boolean withCells) {
      for(int dy = 0; dy < height; ++dy) {
         for(int dx = 0; dx < width; ++dx) {
            GameRenderer.floorTiles[destY + dy][destX + dx] = GameRenderer.floorTiles[srcY + dy][srcX + dx];
            GameRenderer.shadowTiles[destY + dy][destX + dx] = GameRenderer.shadowTiles[srcY + dy][srcX + dx];
            GameRenderer.objectTiles[destY + dy][destX + dx] = GameRenderer.objectTiles[srcY + dy][srcX + dx];
            GameRenderer.overlayTiles[destY + dy][destX + dx] = GameRenderer.overlayTiles[srcY + dy][srcX + dx];
            GameRenderer.wallTiles[destY + dy][destX + dx] = GameRenderer.wallTiles[srcY + dy][srcX + dx];
            GameRenderer.decorTiles[destY + dy][destX + dx] = GameRenderer.decorTiles[srcY + dy][srcX + dx];
            if(withCells) {
               GameRenderer.cellTypes[destY + dy][destX + dx] = GameRenderer.cellTypes[srcY + dy][srcX + dx];

               for(int slot = 0; slot < 6; ++slot) {
                  GameRenderer.cellData[destY + dy][destX + dx][slot] = GameRenderer.cellData[srcY + dy][srcX + dx][slot];
               }
            }
         }
      }

   }

   public static boolean isBitSet(int index, int table) {
      return (Game.tableA[table][index / 8] & 1 << index % 8) != 0;
   }

   // Keeps printable characters up to a width of 8 narrow units, skipping the ideographic space.
   public static String cleanedText() {
      // A kept character adds at least 1 to a width capped at 8, so at most 8 characters are kept
      // and the 32-char buffer never fills.
      char[] buffer = new char[32];

      for(int index = 0; index < 32; ++index) {
         buffer[index] = '\0';
      }

      char[] chars = displayText.toCharArray();
      int width = 0;
      int length = 0;

      for(int index = 0; index < chars.length; ++index) {
         byte[] bytes = ("" + chars[index]).getBytes();
         if(bytes.length == 3) {
            if(bytes[0] != -29 || bytes[1] != -128 || bytes[2] != -128) {
               if(bytes[0] == -17 && (bytes[1] == -66 || bytes[1] == -67)) {
                  // Narrow characters count 1 and wide ones 2, and each is kept only if the total
                  // stays at 8 or less. A wide character arriving at width 7 is dropped, but a
                  // later narrow one can still fit.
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

      for(int index = 0; index < length; ++index) {
         result = new StringBuilder(String.valueOf(result)).append(buffer[index]).toString();
      }

      return result;
   }

   public static void setFlag(int index) {
      Game.lineBuf[index / 8] |= 1 << index % 8;
   }

   public static void setBit(int index, int table) {
      Game.tableA[table][index / 8] |= 1 << index % 8;
   }

   public static void showMessage(String text) {
      // The text and position are set before the dialog runnable goes to the UI thread, which may
      // run it later.
      displayText = text;
      textPos = 0;
      Game.soundPlayer.runOnUiThread(new NameEditDialog());
   }

   // A held key repeats after a delay, then every few calls.
   public static int pollDirectionKey() {
      // A fresh press returns at once and resets the repeat counter. While a direction is held,
      // the counter rises each call, and the key repeats once the counter reaches delay and
      // divides by interval. Setting 0 repeats at calls 18, 21, 24; setting 1 at 8, 10, 12;
      // setting 2 at 4, 6, 8. The held branches return before the reset so the count survives
      // between calls. Directions are checked in the order 19, 20, 21, 22.
      int interval = 2;
      int key = 0;
      int delay = 16;
      if(Game.settings[2] == 1) {
         delay = 8;
      }

      if(Game.settings[2] == 2) {
         // This quarters the initial 16, not 8, because settings 1 and 2 exclude each other.
         delay /= 4;
      }

      if(Game.settings[2] <= 0) {
         interval = 3;
      }

      if(Game.consumeFlag(19)) {
         key = 19;
      } else if((Game.touchX & 1) != 0) {
         if(++blinkCounter >= delay && blinkCounter % interval == 0) {
            key = 19;
         }

         return key;
      } else if(Game.consumeFlag(20)) {
         key = 20;
      } else if((Game.touchX & 2) != 0) {
         if(++blinkCounter >= delay && blinkCounter % interval == 0) {
            key = 20;
         }

         return key;
      } else if(Game.consumeFlag(21)) {
         key = 21;
      } else if((Game.touchX & 4) != 0) {
         if(++blinkCounter >= delay && blinkCounter % interval == 0) {
            key = 21;
         }

         return key;
      } else if(Game.consumeFlag(22)) {
         key = 22;
      } else if((Game.touchX & 8) != 0) {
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
      Game.lineBuf[index / 8] &= ~(1 << index % 8);
   }

   /**
    * A fresh press returns 117 or 119, while repeats from a held key return 19 or 20, so callers
    * can tell them apart. Only the first two direction bits are read. Timing matches
    * pollDirectionKey except that setting 0 uses an interval of 4, repeating at 16, 20, 24.
    */
   public static int pollKey() {
      int key = 0;
      int interval = 2;
      int delay = 16;
      if(Game.settings[2] == 1) {
         delay = 8;
      }

      if(Game.settings[2] == 2) {
         delay /= 4;
      }

      if(Game.settings[2] <= 0) {
         interval = 4;
      }

      if(Game.consumeFlag(19)) {
         key = 117;
      } else if((Game.touchX & 1) != 0) {
         if(++blinkCounter >= delay && blinkCounter % interval == 0) {
            key = 19;
         }

         return key;
      } else if(Game.consumeFlag(20)) {
         key = 119;
      } else if((Game.touchX & 2) != 0) {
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

   public static void swapSlots(int first, int second) {
      new Actor();
      // A first slot of -1 swaps nothing.
      if(first != -1) {
         Actor held = Game.players[first];
         Game.players[first] = Game.players[second];
         Game.players[second] = held;
      }

      System.gc();
   }

   public static boolean isWallTypeFlag(int index) {
      return (Game.wallTypes[index / 8] & 1 << index % 8) != 0;
   }

   public static void sendStageEvent() {
      Game.scene.sendEvent(2, stageTile(Game.stage));
   }

   public static void setWallTypeFlag(int index) {
      Game.wallTypes[index / 8] |= 1 << index % 8;
   }

   /**
    * Mode 0 draws the still stage, and modes 1 and 2 shake. Any other mode draws nothing in
    * updateScroll.
    */
   public static void initScroll(int mode, int duration) {
      scrollMode = mode;
      scrollDuration = duration;
      scrollStep = 0;
      scrollIndex = 0;
      scrollExtra = 0;
      scrollStart = Game.now();
      // Zero forces fresh offsets on the first shaking frame.
      lastScrollTime = 0L;
      scrollOffset[1] = 0;
      scrollOffset[0] = 0;
   }

   public static void sendStageOrBonus() {
      // A nonzero shakeCount is sent once with event 14 and then cleared, so the next call sends
      // the plain event 2.
      if(Game.shakeCount == 0) {
         Game.scene.sendEvent(2, stageTile(Game.stage));
      } else {
         Game.scene.sendEventWithValue(14, stageTile(Game.stage), Game.shakeCount);
         Game.shakeCount = 0;
      }
   }

   public static boolean isMoveCountFlag(int index) {
      return (Game.moveCounts[index / 8] & 1 << index % 8) != 0;
   }

   public static int stageTileId() {
      return stageTile(Game.stage);
   }

   public static void setMoveCountFlag(int index) {
      Game.moveCounts[index / 8] |= 1 << index % 8;
   }

   public static void drawSupportLabel() {
      // Draws three nested boxes: a black 140 by 36 shadow, a yellow frame inset 4 pixels, then a
      // dark red fill inset 2 more. The text alpha is 0.7 + 0.3 * alphas[3], so 0.7 at 0 and 1.0
      // at 1. Alpha ends at 1.0 and the tint white.
      GameRenderer.setAlpha(0.7F);
      GameRenderer.setTintRgb(0.0F, 0.0F, 0.0F);
      GameRenderer.fillRect(24.0F, 150.0F, 140.0F, 36.0F);
      GameRenderer.setAlpha(0.95F);
      GameRenderer.setTintRgb(0.9F, 0.9F, 0.35F);
      GameRenderer.fillRect(28.0F, 154.0F, 132.0F, 28.0F);
      GameRenderer.setAlpha(0.95F);
      GameRenderer.setTintRgb(0.45F, 0.15F, 0.15F);
      GameRenderer.fillRect(30.0F, 156.0F, 128.0F, 24.0F);
      GameRenderer.setTintRgb(1.0F, 1.0F, 1.0F);
      GameRenderer.setAlpha(Game.alphas[3] * 0.3F + 0.7F);
      GameRenderer.drawText2(38, 161, "SUPPORT", 0, 100);
      GameRenderer.setAlpha(1.0F);
   }

   public static void setSeenFlag(int index) {
      Game.seenBits[index / 8] |= 1 << index % 8;
   }

   public static boolean hasClass21Troop() {
      boolean found = false;

      for(int index = 0; index < 12; ++index) {
         if(Game.players[index].unitClass == 21) {
            found = true;
            break;
         }
      }

      return found;
   }

   public static boolean isStatFlag(int index) {
      return (Game.stats[index / 8] & 1 << index % 8) != 0;
   }

   public static void setStatFlag(int index) {
      Game.stats[index / 8] |= 1 << index % 8;
   }

   public static boolean hasReadyTroop() {
      for(int index = 0; index < 12; ++index) {
         // A class 19 unit with status 1, 2 or 4 counts. All 12 player slots must be filled.
         if(Game.players[index].unitClass == 19 && (Game.players[index].status == 1 || Game.players[index].status == 2 || Game.players[index].status == 4)) {
            return true;
         }
      }

      return false;
   }

   public static void updateMaxLevels() {
      // Applies only when player 0's unitId is below 4. UnitIds outside 0 to 399 are skipped so
      // weightsB is indexed in range, and each entry keeps the highest level seen.
      if(Game.players[0].unitId < 4) {
         for(int index = 0; index < 12; ++index) {
            if(Game.players[index].unitId >= 0 && Game.players[index].unitId <= 399 && Game.players[index].level > Game.weightsB[Game.players[index].unitId]) {
               Game.weightsB[Game.players[index].unitId] = Game.players[index].level;
            }
         }
      }
   }

   public static void setHitFlag(int index) {
      Game.hitFlags[index / 8] |= 1 << index % 8;
   }

   public static int randomSigned(int range) {
      // Returns a uniform value from -(range - 1) to range - 1, so range 3 gives -2 to 2. Ranges
      // of 1 or less return 0, which keeps nextInt from getting a bound of zero or less, which it
      // rejects.
      return range <= 1 ? 0 : random.nextInt(range * 2 - 1) - (range - 1);
   }

   public static void resetTiles() {
      overlayId = -1;
      tileIdB = -1;
      tileIdA = -1;
   }

   public static int randomBelow(int bound) {
      // A bound of 1 or less returns 0 instead of calling nextInt, which rejects a bound of zero
      // or less.
      return bound <= 1 ? 0 : random.nextInt(bound);
   }

   public static void buildTileCache() {
      // Runs only after loadStageData has set all three ids; resetTiles sets them to -1, so this
      // is skipped until then. The ids come from signed map bytes, so a value above 127 also skips
      // it. The combined template sheet goes to texture slot 10 and the object sheet to slot 11.
      if(tileIdA >= 0 && tileIdB >= 0 && overlayId >= 0) {
         Bitmap cache = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(cache);
         canvas.drawColor(0, PorterDuff.Mode.CLEAR);
         if(tileIdA != 99) {
            int identifier = Game.resources.getIdentifier("tem" + twoDigits(tileIdA), "drawable", Game.packageName);
            Bitmap sheet = BitmapFactory.decodeResource(Game.resources, identifier);
            canvas.drawBitmap(sheet, 0.0F, 0.0F, Game.paint);
            sheet.recycle();
         }

         if(tileIdB != 99) {
            int identifier = Game.resources.getIdentifier("tem" + twoDigits(tileIdB), "drawable", Game.packageName);
            Bitmap sheet = BitmapFactory.decodeResource(Game.resources, identifier);
            canvas.drawBitmap(sheet, 512.0F, 0.0F, Game.paint);
            sheet.recycle();
         }

         System.gc();
         GameRenderer.replaceTexture(10, cache);
         cache.recycle();
         System.gc();
         GameRenderer.loadTextureAt("teo" + twoDigits(overlayId), 11);
      }

   }

   public static String twoDigits(int value) {
      // 5 gives "05".
      return value >= 10 ? "" + value : "0" + value;
   }

   public static void loadCurrentStage() {
      loadStageData(0);
   }

   public static String padLeft3(int value) {
      // 7 gives "  7" and 42 gives " 42".
      return value >= 100 ? "" + value : value >= 10 ? " " + value : "  " + value;
   }

   public static void flushPending() {
      // A textureId of 0 means no stage texture is held, and resetting it keeps a second call from
      // releasing twice.
      if(textureId > 0) {
         GameRenderer.releaseTexture(textureId);
         textureId = 0;
      }

   }

   public static String padThree(int value) {
      // 7 gives "007", as in resource name "m007".
      return value >= 100 ? "" + value : value >= 10 ? "0" + value : "00" + value;
   }

   // Modes 1 and 2 shake the stage for the scroll duration.
   public static void updateScroll() {
      switch(scrollMode) {
      case 0:
         // The offsets -14, -8 and the 448 by 416 region match the screen built by
         // buildStageBitmap.
         GameRenderer.drawTextureRegionAt(textureId, -14, -8, 448, 416, 0, 0);
         break;
      case 1:
      case 2:
         // New shake offsets come at most every 33 ms. Mode 1 moves x by up to 4 and y by up to 3
         // pixels; mode 2 moves them by up to 7 and 5.
         if(Game.now() - lastScrollTime > 33L) {
            scrollOffset[0] = randomSigned(scrollMode * 3 + 2);
            scrollOffset[1] = randomSigned(scrollMode * 2 + 2);
            lastScrollTime = Game.now();
         }

         GameRenderer.drawTextureRegionAt(textureId, scrollOffset[0] - 14, scrollOffset[1] - 8, 448, 416, 0, 0);
         // Once scrollDuration has passed since initScroll, the stage returns to the still view.
         if((int)(Game.now() - scrollStart) > scrollDuration) {
            scrollMode = 0;
            scrollOffset[1] = 0;
            scrollOffset[0] = 0;
         }
         break;
      default:
         break;
      }
   }

   public static String hexString(int value) {
      // Always four uppercase digits taken from the low 16 bits, so 0x1A2F gives "1A2F" and
      // 0x12345 gives "2345".
      return new StringBuilder(String.valueOf(hexDigits[(0xf000 & value) >> 12])).append(hexDigits[(value & 0xf00) >> 8]).append(hexDigits[(value & 0xf0) >> 4]).append(hexDigits[value & 0xf]).toString();
   }

   public static void applyStageRules() {
      short mapId = StageTables.stageInfo[Game.stage][0];
      // Example: a player at tile (40, 70) is in area column 1, row 2, and keeps rows 64 to 95 and
      // columns 32 to 63. From area row 3 and column 2 on, the block of rows 96 to 127 and columns
      // 64 to 127 is kept instead.
      if(mapId == 15 || mapId == 37 || mapId == 49) {
         int areaX = Game.players[0].tileX / 32;
         int areaY = Game.players[0].tileY / 32;
         if(areaY >= 3 && areaX >= 2) {
            for(int row = 0; row < 128; ++row) {
               for(int col = 0; col < 128; ++col) {
                  if(row < 96 || col < 64) {
                     GameRenderer.floorTiles[row][col] = 0;
                     GameRenderer.shadowTiles[row][col] = 0;
                     GameRenderer.objectTiles[row][col] = 0;
                     GameRenderer.overlayTiles[row][col] = 0;
                     GameRenderer.wallTiles[row][col] = 0;
                     GameRenderer.decorTiles[row][col] = 0;
                     GameRenderer.cellTypes[row][col] = 0;

                     for(int slot = 0; slot < 6; ++slot) {
                        GameRenderer.cellData[row][col][slot] = 0;
                     }
                  }
               }
            }
         } else {
            // Clear everything outside the player's 32x32 area.
            for(int row = 0; row < 128; ++row) {
               for(int col = 0; col < 128; ++col) {
                  if(row / 32 != areaY || col / 32 != areaX) {
                     GameRenderer.floorTiles[row][col] = 0;
                     GameRenderer.shadowTiles[row][col] = 0;
                     GameRenderer.objectTiles[row][col] = 0;
                     GameRenderer.overlayTiles[row][col] = 0;
                     GameRenderer.wallTiles[row][col] = 0;
                     GameRenderer.decorTiles[row][col] = 0;
                     GameRenderer.cellTypes[row][col] = 0;

                     for(int slot = 0; slot < 6; ++slot) {
                        GameRenderer.cellData[row][col][slot] = 0;
                     }
                  }
               }
            }
         }
      }

      if(Game.stage == 108 && isFlagSet(75)) {
         for(int col = 0; col < 128; ++col) {
            for(int row = 0; row < 128; ++row) {
               // Floor tiles from the second template (sheet columns 16 to 31) become the same
               // tile of the first template.
               if(GameRenderer.floorTiles[row][col] % 32 >= 16) {
                  GameRenderer.floorTiles[row][col] = (short)(GameRenderer.floorTiles[row][col] - 16);
               }
            }
         }
      }

      if(Game.stage >= 116 && Game.stage <= 119) {
         for(int col = 0; col < 128; ++col) {
            for(int row = 0; row < 128; ++row) {
               if(isFlagSet(76)) {
                  if(GameRenderer.overlayTiles[row][col] == 90) {
                     GameRenderer.overlayTiles[row][col] = 0;
                  }

                  if(GameRenderer.objectTiles[row][col] == 154) {
                     GameRenderer.objectTiles[row][col] = 88;
                  }
               }

               if(isFlagSet(77)) {
                  if(GameRenderer.overlayTiles[row][col] == 92) {
                     GameRenderer.overlayTiles[row][col] = 0;
                  }

                  if(GameRenderer.objectTiles[row][col] == 156) {
                     GameRenderer.objectTiles[row][col] = 88;
                  }
               }

               if(isFlagSet(78)) {
                  if(GameRenderer.overlayTiles[row][col] == 94) {
                     GameRenderer.overlayTiles[row][col] = 0;
                  }

                  if(GameRenderer.objectTiles[row][col] == 158) {
                     GameRenderer.objectTiles[row][col] = 88;
                  }
               }
            }
         }
      }

      if(Game.stage == 199) {
         applyWallRules();
      }

      if(Game.stage == 164) {
         int others = 0;

         for(int index = 1; index < 12; ++index) {
            if(Game.players[index].unitId > 0) {
               ++others;
            }
         }

         if(others == 0) {
            GameRenderer.cellTypes[101][22] = 0;
         }
      }

      if(Game.stage == 165) {
         if(isFlagSet(163)) {
            GameRenderer.cellTypes[118][124] = 0;
            GameRenderer.cellTypes[118][118] = 0;
            GameRenderer.cellTypes[118][112] = 0;
            GameRenderer.cellTypes[118][106] = 0;
         }

         for(int step = 0; step < 7; ++step) {
            if(isFlagSet(step + 150)) {
               for(int index = 0; index < 4; ++index) {
                  GameRenderer.cellTypes[112 - step * 10][index * 6 + 106] = 0;
                  GameRenderer.floorTiles[111 - step * 10][index * 6 + 105] = 32;
               }
            }
         }
      }

      int wallTypeCount = 0;

      // Flag 240 is set once at least 690 of wall-type flags 0 to 699 are set; nothing here clears
      // it.
      for(int index = 0; index < 700; ++index) {
         if(isWallTypeFlag(index)) {
            ++wallTypeCount;
         }
      }

      if(wallTypeCount >= 690 && !isFlagSet(240)) {
         setFlag(240);
      }

      if(Game.stage != 174) {
         clearFlag(220);
      }

      if(Game.stage != 175) {
         clearFlag(222);
      }

      if(isFlagSet(200)) {
         if(Game.stage == 210 || Game.stage == 217) {
            copyTileBlock(21, 40, 125, 16, 3, 4, true);
         }

         if(Game.stage == 211) {
            copyTileBlock(4, 14, 0, 50, 3, 3, true);
         }
      }

      if(isFlagSet(201)) {
         if(Game.stage == 210 || Game.stage == 217) {
            copyTileBlock(85, 40, 125, 24, 3, 4, true);
         }

         if(Game.stage == 212) {
            copyTileBlock(24, 14, 0, 56, 3, 3, true);
         }
      }

      if(isFlagSet(202)) {
         if(Game.stage == 210 || Game.stage == 217) {
            copyTileBlock(21, 35, 125, 20, 3, 4, true);
         }

         if(Game.stage == 211) {
            copyTileBlock(4, 38, 0, 53, 3, 3, true);
         }
      }

      if(isFlagSet(203)) {
         if(Game.stage == 210 || Game.stage == 217) {
            copyTileBlock(85, 35, 125, 28, 3, 4, true);
         }

         if(Game.stage == 212) {
            copyTileBlock(24, 38, 0, 59, 3, 3, true);
         }
      }

      if(isFlagSet(204) && (Game.stage == 210 || Game.stage == 217)) {
         copyTileBlock(53, 36, 125, 0, 3, 4, true);
      }

      if(isFlagSet(205)) {
         if(Game.stage == 210 || Game.stage == 217) {
            copyTileBlock(53, 29, 125, 4, 3, 4, true);
         }

         if(Game.stage == 214) {
            copyTileBlock(50, 123, 125, 125, 3, 3, true);
         }
      }

      if(isFlagSet(206)) {
         if(Game.stage == 210 || Game.stage == 217) {
            copyTileBlock(49, 20, 125, 8, 3, 4, true);
         }

         if(Game.stage == 215) {
            copyTileBlock(77, 48, 0, 62, 3, 3, true);
         }
      }

      if(isFlagSet(207)) {
         if(Game.stage == 210 || Game.stage == 217) {
            copyTileBlock(57, 20, 125, 12, 3, 4, true);
         }

         if(Game.stage == 215) {
            copyTileBlock(103, 48, 0, 65, 3, 3, true);
         }
      }

      if(isFlagSet(189) && Game.stage == 213) {
         copyTileBlock(50, 34, 125, 0, 3, 4, false);
      }

      if(isFlagSet(197) && Game.stage == 216) {
         copyTileBlock(109, 78, 0, 69, 7, 3, false);
      }

      if(isFlagSet(199) && Game.stage == 216) {
         copyTileBlock(111, 96, 3, 65, 3, 3, true);
      }

      if(Game.stage >= 220 && Game.stage <= 223) {
         if(isFlagSet(210)) {
            copyTileBlock(45, 83, 0, 40, 7, 11, true);
            copyTileBlock(56, 120, 0, 36, 2, 2, false);
         } else {
            copyTileBlock(39, 120, 0, 36, 2, 2, false);
         }
      }

      if((Game.bonus & 1) != 0) {
         if(Game.stage == 2) {
            GameRenderer.objectTiles[94][117] = 106;
            GameRenderer.objectTiles[95][117] = 122;
            GameRenderer.decorTiles[95][117] = 0;
            GameRenderer.decorTiles[94][117] = 0;
         }

         if(Game.stage == 3) {
            GameRenderer.objectTiles[94][3] = 106;
            GameRenderer.objectTiles[95][3] = 122;
            GameRenderer.decorTiles[95][3] = 0;
            GameRenderer.decorTiles[94][3] = 0;
         }
      }

      if(Game.stage == 224) {
         if(isFlagSet(250)) {
            copyTileBlock(41, 5, 10, 40, 15, 6, false);
         }

         if(isFlagSet(249)) {
            copyTileBlock(36, 1, 96, 108, 25, 18, false);
         }
      }

      if(isFlagSet(242) && Game.stage == 171) {
         copyTileBlock(6, 7, 118, 0, 9, 9, false);
      }

      if(isFlagSet(243) && Game.stage == 171) {
         copyTileBlock(6, 7, 118, 10, 9, 9, false);
      }

      if(isFlagSet(244) && Game.stage == 171) {
         copyTileBlock(6, 7, 118, 20, 9, 9, false);
      }

      // Outside stages 228 to 232, these flags and tilesB[44] are reset on every load.
      if(Game.stage <= 227 || Game.stage >= 233) {
         clearFlag(228);
         clearFlag(229);
         clearFlag(230);
         clearFlag(231);
         Game.tilesB[44] = 0;
      }

      if(Game.stage == 229) {
         for(int gateX = 0; gateX < 5; ++gateX) {
            for(int gateY = 0; gateY < 4; ++gateY) {
               // Gate states 0 to 19 cover a 5 by 4 grid of 3 by 7 blocks, indexed gateX * 4 +
               // gateY. States 20 to 39 cover the 7 by 3 blocks, indexed 20 + gateY * 4 + gateX.
               // Example: gateX 2, gateY 1 uses state 9 and a block at column 93, row 29. A block
               // is also copied while player 0 stands on its listed tile.
               if(Game.gateStates[gateX * 4 + gateY] == 1) {
                  copyTileBlock(gateX * 10 + 73, gateY * 10 + 19, 125, 121, 3, 7, false);
               }

               if(Game.players[0].tileX == gateX * 10 + 74 && Game.players[0].tileY == gateY * 10 + 22) {
                  copyTileBlock(gateX * 10 + 73, gateY * 10 + 19, 125, 121, 3, 7, false);
               }
            }
         }

         for(int gateY = 0; gateY < 5; ++gateY) {
            for(int gateX = 0; gateX < 4; ++gateX) {
               if(Game.gateStates[gateY * 4 + 20 + gateX] == 1) {
                  copyTileBlock(gateX * 10 + 76, gateY * 10 + 16, 118, 125, 7, 3, false);
               }

               if(Game.players[0].tileX == gateX * 10 + 79 && Game.players[0].tileY == gateY * 10 + 17) {
                  copyTileBlock(gateX * 10 + 76, gateY * 10 + 16, 118, 125, 7, 3, false);
               }
            }
         }
      }

      if(Game.stage == 231) {
         for(int col = 0; col < 128; ++col) {
            for(int row = 0; row < 128; ++row) {
               if(GameRenderer.objectTiles[row][col] >= 12 && GameRenderer.objectTiles[row][col] <= 15) {
                  GameRenderer.cellTypes[row][col] = 4;
                  GameRenderer.cellData[row][col][0] = (short)(GameRenderer.objectTiles[row][col] + 4968);
               }
            }
         }
      }

      if(isFlagSet(248)) {
         if(Game.stage == 10 && !isFlagSet(217)) {
            GameRenderer.objectTiles[16][25] = 112;
            GameRenderer.overlayTiles[15][25] = 16;
         }

         if(Game.stage == 158) {
            GameRenderer.overlayTiles[97][111] = 92;
         }
      }

      if(Game.stage == 183 && Game.flags[54] == 0) {
         GameRenderer.cellData[41][36][2] = 54;
      }

      if(Game.stage == 4 && isFlagSet(176)) {
         GameRenderer.objectTiles[90][66] = 131;
         GameRenderer.objectTiles[90][67] = 132;
         GameRenderer.objectTiles[90][68] = 133;
         GameRenderer.decorTiles[90][67] = 0;
         GameRenderer.objectTiles[91][66] = 134;
         GameRenderer.objectTiles[91][67] = 135;
         GameRenderer.objectTiles[91][68] = 136;
         GameRenderer.decorTiles[91][67] = 0;
         GameRenderer.objectTiles[92][66] = 137;
         GameRenderer.objectTiles[92][67] = 138;
         GameRenderer.objectTiles[92][68] = 139;
         GameRenderer.decorTiles[92][67] = 0;
         GameRenderer.objectTiles[93][66] = 140;
         GameRenderer.objectTiles[93][67] = 141;
         GameRenderer.objectTiles[93][68] = 142;
         GameRenderer.decorTiles[93][67] = 0;
      }

      if(Game.stage == 168) {
         for(int blockX = 0; blockX < 9; ++blockX) {
            for(int blockY = 0; blockY < 9; ++blockY) {
               // Checks one cell per 10 by 10 block, at columns 23 to 103 and rows 22 to 102.
               if(GameRenderer.objectTiles[blockY * 10 + 22][blockX * 10 + 23] == 123) {
                  GameRenderer.cellTypes[blockY * 10 + 22][blockX * 10 + 23] = 5;
                  GameRenderer.cellData[blockY * 10 + 22][blockX * 10 + 23][0] = 4449;
               }
            }
         }
      }

      // Patch rows: stage, flag (1000 and up means the flag minus 1000 must be unset), x, y, kind, value, decor, cell data.
      for(int index = 0; index < 384; ++index) {
         // A row applies when its first column equals the current stage and its flag test passes.
         // Flag 47 needs flag 47 set, and flag 1047 needs flag 47 unset. Rows run in table order
         // after the fixed stage rules above, so a later row overwrites an earlier row or a fixed
         // rule on the same cell.
         if(StageTables.stagePatches[index][0] == Game.stage && (StageTables.stagePatches[index][1] < 1000 || !isFlagSet(StageTables.stagePatches[index][1] - 1000)) && (StageTables.stagePatches[index][1] >= 1000 || isFlagSet(StageTables.stagePatches[index][1]))) {
            short patchX = StageTables.stagePatches[index][2];
            short patchY = StageTables.stagePatches[index][3];
            // Values of 1000 and above pick the second template for the floor and upper kinds.
            // Example: value 1037 gives sheet 1 and value 37, so kind 0 stores 16 + 5 + 2 * 32 =
            // 85.
            int value = StageTables.stagePatches[index][5] % 1000;
            int sheet;
            if(StageTables.stagePatches[index][5] >= 1000) {
               sheet = 1;
            } else {
               sheet = 0;
            }

            // Kinds 500 and up run fixed block copies and ignore the row's x, y, value and decor
            // columns.
            if(StageTables.stagePatches[index][4] >= 500) {
               switch(StageTables.stagePatches[index][4]) {
               case 500:
                  copyTileBlock(85, 7, 115, 0, 5, 4, true);
                  break;
               case 501:
                  if(isFlagSet(47)) {
                     for(int row = 0; row < 128; ++row) {
                        for(int col = 0; col < 128; ++col) {
                           if(GameRenderer.overlayTiles[row][col] == 27) {
                              GameRenderer.overlayTiles[row][col] = 92;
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
                  GameRenderer.floorTiles[patchY][patchX] = (short)(sheet * 16 + (value % 16 + value / 16 * 32));
                  break;
               case 1:
                  GameRenderer.shadowTiles[patchY][patchX] = (short)(sheet * 16 + (value % 16 + value / 16 * 32) + 320);
                  break;
               case 2:
                  GameRenderer.objectTiles[patchY][patchX] = (short)value;
                  break;
               case 3:
                  GameRenderer.overlayTiles[patchY][patchX] = (byte)value;
                  break;
               case 4:
                  GameRenderer.wallTiles[patchY][patchX] = (byte)value;
                  break;
               case 5:
                  GameRenderer.cellTypes[patchY][patchX] = (byte)value;
                  // A cell-data column of -1 leaves that slot as loaded.
                  if(StageTables.stagePatches[index][7] != -1) {
                     GameRenderer.cellData[patchY][patchX][0] = StageTables.stagePatches[index][7];
                  }

                  if(StageTables.stagePatches[index][8] != -1) {
                     GameRenderer.cellData[patchY][patchX][1] = StageTables.stagePatches[index][8];
                  }

                  if(StageTables.stagePatches[index][9] != -1) {
                     GameRenderer.cellData[patchY][patchX][2] = StageTables.stagePatches[index][9];
                  }
                  break;
               case 6:
                  // For kind 6 the value is a slot number, so it must be 0 to 5.
                  GameRenderer.cellData[patchY][patchX][value] = StageTables.stagePatches[index][7];
                  break;
               case 9:
                  GameRenderer.objectTiles[patchY][patchX] = 0;
                  GameRenderer.overlayTiles[patchY][patchX] = 0;
                  break;
               case 55:
                  GameRenderer.cellTypes[patchY][patchX] = 0;
                  GameRenderer.objectTiles[patchY][patchX] = 10;
                  break;
               default:
                  break;
               }

               // Decor column 0 or 1 sets the cell; any other value leaves it as it was.
               switch(StageTables.stagePatches[index][6]) {
               case 0:
                  GameRenderer.decorTiles[patchY][patchX] = 0;
                  break;
               case 1:
                  GameRenderer.decorTiles[patchY][patchX] = 1;
                  break;
               default:
                  break;
               }
            }
         }
      }

      if(isFlagSet(198) && (Game.stage == 211 || Game.stage == 212)) {
         copyTileBlock(43, 103, 4, 50, 5, 6, true);
      }

      if(!isFlagSet(217) && Game.progressCounts[8] >= 6) {
         setFlag(217);
      }

      // A tickCounter of 0 to 11 places sprite 56, and any other value hides it with stageId -1.
      // Value 11 also sets flag 216.
      switch(Game.tickCounter) {
      case 0:
         Game.sprites[56].stageId = 60;
         Game.sprites[56].tileX = 67;
         Game.sprites[56].tileY = 75;
         Game.sprites[56].direction = 0;
         break;
      case 1:
         Game.sprites[56].stageId = 83;
         Game.sprites[56].tileX = 69;
         Game.sprites[56].tileY = 105;
         Game.sprites[56].direction = 0;
         break;
      case 2:
         Game.sprites[56].stageId = 94;
         Game.sprites[56].tileX = 9;
         Game.sprites[56].tileY = 41;
         Game.sprites[56].direction = 0;
         break;
      case 3:
         Game.sprites[56].stageId = 137;
         Game.sprites[56].tileX = 54;
         Game.sprites[56].tileY = 108;
         Game.sprites[56].direction = 2;
         break;
      case 4:
         Game.sprites[56].stageId = 129;
         Game.sprites[56].tileX = 95;
         Game.sprites[56].tileY = 46;
         Game.sprites[56].direction = 0;
         break;
      case 5:
         Game.sprites[56].stageId = 191;
         Game.sprites[56].tileX = 83;
         Game.sprites[56].tileY = 5;
         Game.sprites[56].direction = 0;
         break;
      case 6:
         Game.sprites[56].stageId = 193;
         Game.sprites[56].tileX = 2;
         Game.sprites[56].tileY = 44;
         Game.sprites[56].direction = 0;
         break;
      case 7:
         Game.sprites[56].stageId = 215;
         Game.sprites[56].tileX = 56;
         Game.sprites[56].tileY = 5;
         Game.sprites[56].direction = 0;
         break;
      case 8:
         Game.sprites[56].stageId = 161;
         Game.sprites[56].tileX = 69;
         Game.sprites[56].tileY = 24;
         Game.sprites[56].direction = 0;
         break;
      case 9:
         Game.sprites[56].stageId = 208;
         Game.sprites[56].tileX = 2;
         Game.sprites[56].tileY = 37;
         Game.sprites[56].direction = 0;
         break;
      case 10:
         Game.sprites[56].stageId = 232;
         Game.sprites[56].tileX = 100;
         Game.sprites[56].tileY = 62;
         Game.sprites[56].direction = 2;
         break;
      case 11:
         Game.sprites[56].stageId = 151;
         Game.sprites[56].tileX = 36;
         Game.sprites[56].tileY = 84;
         Game.sprites[56].direction = 0;
         setFlag(216);
         break;
      default:
         Game.sprites[56].stageId = -1;
         Game.sprites[56].tileX = 0;
         Game.sprites[56].tileY = 0;
         Game.sprites[56].direction = 0;
         break;
      }

      // The three sprites move to the next arrangement every 8 combo counts and repeat after 40.
      // On stages 156 and 158, overlay 92 is also written beside each sprite. A negative combo
      // gives a negative remainder, which leaves them unchanged.
      switch(Game.combo / 8 % 5) {
      case 0:
         Game.sprites[88].stageId = 156;
         Game.sprites[88].tileX = 106;
         Game.sprites[88].tileY = 99;
         Game.sprites[88].direction = 3;
         if(Game.stage == 156) {
            GameRenderer.overlayTiles[99][108] = 92;
         }

         Game.sprites[89].stageId = 156;
         Game.sprites[89].tileX = 93;
         Game.sprites[89].tileY = 99;
         Game.sprites[89].direction = 3;
         if(Game.stage == 156) {
            GameRenderer.overlayTiles[99][95] = 92;
         }

         Game.sprites[90].stageId = 158;
         Game.sprites[90].tileX = 66;
         Game.sprites[90].tileY = 116;
         Game.sprites[90].direction = 2;
         if(Game.stage == 158) {
            GameRenderer.overlayTiles[116][64] = 92;
         }
         break;
      case 1:
         Game.sprites[88].stageId = 156;
         Game.sprites[88].tileX = 97;
         Game.sprites[88].tileY = 96;
         Game.sprites[88].direction = 2;
         if(Game.stage == 156) {
            GameRenderer.overlayTiles[96][95] = 92;
         }

         Game.sprites[89].stageId = 156;
         Game.sprites[89].tileX = 106;
         Game.sprites[89].tileY = 99;
         Game.sprites[89].direction = 3;
         if(Game.stage == 156) {
            GameRenderer.overlayTiles[99][108] = 92;
         }

         Game.sprites[90].stageId = 158;
         Game.sprites[90].tileX = 68;
         Game.sprites[90].tileY = 112;
         Game.sprites[90].direction = 2;
         if(Game.stage == 158) {
            GameRenderer.overlayTiles[112][66] = 92;
         }
         break;
      case 2:
         Game.sprites[88].stageId = 156;
         Game.sprites[88].tileX = 112;
         Game.sprites[88].tileY = 104;
         Game.sprites[88].direction = 3;
         if(Game.stage == 156) {
            GameRenderer.overlayTiles[104][114] = 92;
         }

         Game.sprites[89].stageId = 156;
         Game.sprites[89].tileX = 113;
         Game.sprites[89].tileY = 97;
         Game.sprites[89].direction = 2;
         if(Game.stage == 156) {
            GameRenderer.overlayTiles[97][111] = 92;
         }

         Game.sprites[90].stageId = 158;
         Game.sprites[90].tileX = 66;
         Game.sprites[90].tileY = 116;
         Game.sprites[90].direction = 2;
         if(Game.stage == 158) {
            GameRenderer.overlayTiles[116][64] = 92;
         }
         break;
      case 3:
         Game.sprites[88].stageId = 156;
         Game.sprites[88].tileX = 93;
         Game.sprites[88].tileY = 99;
         Game.sprites[88].direction = 3;
         if(Game.stage == 156) {
            GameRenderer.overlayTiles[99][95] = 92;
         }

         Game.sprites[89].stageId = 156;
         Game.sprites[89].tileX = 112;
         Game.sprites[89].tileY = 104;
         Game.sprites[89].direction = 3;
         if(Game.stage == 156) {
            GameRenderer.overlayTiles[104][114] = 92;
         }

         Game.sprites[90].stageId = 158;
         Game.sprites[90].tileX = 68;
         Game.sprites[90].tileY = 112;
         Game.sprites[90].direction = 2;
         if(Game.stage == 158) {
            GameRenderer.overlayTiles[112][66] = 92;
         }
         break;
      case 4:
         Game.sprites[88].stageId = 156;
         Game.sprites[88].tileX = 113;
         Game.sprites[88].tileY = 97;
         Game.sprites[88].direction = 2;
         if(Game.stage == 156) {
            GameRenderer.overlayTiles[97][111] = 92;
         }

         Game.sprites[89].stageId = 156;
         Game.sprites[89].tileX = 97;
         Game.sprites[89].tileY = 96;
         Game.sprites[89].direction = 2;
         if(Game.stage == 156) {
            GameRenderer.overlayTiles[96][95] = 92;
         }

         Game.sprites[90].stageId = -1;
         Game.sprites[90].tileX = 0;
         Game.sprites[90].tileY = 0;
         Game.sprites[90].direction = 0;
         break;
      default:
         break;
      }

      // Sprites 0 to 127 persist across stages: they are only hidden, then reactivated when their
      // stageId matches. Sprites 128 to 191 are cleared and refilled below.
      for(int index = 0; index < 128; ++index) {
         Game.sprites[index].hide();
      }

      for(int index = 128; index < 192; ++index) {
         Game.sprites[index].clear();
      }

      for(int index = 0; index < 128; ++index) {
         if(Game.sprites[index].stageId == Game.stage) {
            Game.sprites[index].activate();
         }
      }

      // Slots 128 to 191 take the event sprites of the current stage.
      int slot = 128;

      // At most 64 events fill slots 128 to 191 exactly, so this loop needs no slot check.
      // Cell-type-3 cells then take whatever slots remain, and any excess is ignored. On stage 202
      // no event sprite appears until wall-type flag 375 is set. An event whose tilesB entry is
      // nonzero gets image 0.
      for(int event = 0; event < 64; ++event) {
         if(EventTable.rangeTable[event][1] >= 0 && EventTable.rangeTable[event][1] == Game.stage && (Game.stage != 202 || isWallTypeFlag(375))) {
            short image = 0;
            if(Game.tilesB[event] == 0) {
               image = EventTable.rangeTable[event][0];
            }

            Game.sprites[slot].setup(123, image, Game.stage, EventTable.rangeTable[event][2], EventTable.rangeTable[event][3], event, Game.tilesB[event] == 0 ? EventTable.rangeTable[event][0] + 100 : 100);
            Game.sprites[slot].activate();
            ++slot;
         }
      }

      for(int row = 0; row < 128; ++row) {
         for(int col = 0; col < 128 && slot < 192; ++col) {
            if(GameRenderer.cellTypes[row][col] == 3 && GameRenderer.cellData[row][col][4] == Game.stage) {
               Game.sprites[slot].setup(GameRenderer.cellData[row][col][0], GameRenderer.cellData[row][col][1], Game.stage, col, row, GameRenderer.cellData[row][col][2], GameRenderer.cellData[row][col][3]);
               Game.sprites[slot].activate();
               ++slot;
            }
         }
      }

   }

   // Formats tenths right-aligned with one fraction digit.
   public static String formatTenths(int value) {
      // Example: 12345 gives "1234.5", 1005 gives "100.5", 45 gives "  4.5" and 5 gives "  0.5". A
      // zero hundreds digit becomes a space unless a thousands part was printed.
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

   public static void applyWallRules() {
      // Clears every overlay value from 90 up, then draws fixed lines down columns 105, 109, 61,
      // 65, 96, 30, 68, 58 and 41. Set flags shorten a line; for example, column 96 runs 54 cells
      // from row 45, but only 2 once wall-type flag 382 is set.
      int lowerLength = 6;
      int gateLength = 2;

      for(int col = 0; col < 128; ++col) {
         for(int row = 0; row < 128; ++row) {
            if(GameRenderer.overlayTiles[row][col] >= 90) {
               GameRenderer.overlayTiles[row][col] = 0;
            }
         }
      }

      for(int index = 0; index < 6; ++index) {
         GameRenderer.overlayTiles[index + 45][105] = 92;
         GameRenderer.overlayTiles[index + 45][109] = 92;
      }

      for(int index = 0; index < 8; ++index) {
         GameRenderer.overlayTiles[index + 35][61] = 90;
         GameRenderer.overlayTiles[index + 35][65] = 90;
      }

      int upperLength = isWallTypeFlag(383) ? 2 : 6;

      for(int index = 0; index < upperLength; ++index) {
         GameRenderer.overlayTiles[index + 93][61] = 90;
      }

      if(isWallTypeFlag(384)) {
         lowerLength = 2;
      }

      for(int index = 0; index < lowerLength; ++index) {
         GameRenderer.overlayTiles[index + 93][65] = 90;
      }

      int length96 = isWallTypeFlag(382) ? 2 : 54;

      for(int index = 0; index < length96; ++index) {
         GameRenderer.overlayTiles[index + 45][96] = 92;
      }

      int length30 = isFlagSet(177) ? 15 : 54;

      for(int index = 0; index < length30; ++index) {
         GameRenderer.overlayTiles[index + 45][30] = 92;
      }

      int length68 = isWallTypeFlag(389) ? 10 : 55;

      for(int index = 0; index < length68; ++index) {
         GameRenderer.overlayTiles[index + 69][68] = 92;
      }

      int length58 = isWallTypeFlag(387) ? 10 : 55;

      for(int index = 0; index < length58; ++index) {
         GameRenderer.overlayTiles[index + 69][58] = 92;
      }

      int fullLength = 54;
      if(!isSeenFlag(39)) {
         fullLength = 47;
      }

      // An unset seen flag 38 gives 31 even when flag 39 is unset too. The chosen length applies
      // only while wall-type flag 386 is unset; otherwise the line is 2 long.
      if(!isSeenFlag(38)) {
         fullLength = 31;
      }

      if(!isWallTypeFlag(386)) {
         gateLength = fullLength;
      }

      for(int index = 0; index < gateLength; ++index) {
         GameRenderer.overlayTiles[index + 45][41] = 92;
      }

      FieldMover.handleSpecialTiles();
   }

   public static String formatPercent(int value) {
      return formatSigned(value, 0);
   }

   public static int stageTile(int stageId) {
      // Overrides apply in order and later ones win, so flag 176 on stages 184 to 186 gives 26
      // even after an earlier rule matched. The lastKey rule tests the current stage, not stageId,
      // when keeping the table value.
      short tile = StageTables.stageInfo[stageId][2];
      if(isFlagSet(11) && (stageId == 39 || stageId == 40)) {
         tile = 13;
      }

      if(Game.lastKey == 2) {
         tile = 30;
         if(Game.stage == 140) {
            tile = StageTables.stageInfo[stageId][2];
         }
      }

      short result = isFlagSet(115) && (stageId == 146 || stageId == 147 || stageId == 148) ? (short)13 : tile;
      return isFlagSet(176) && (stageId == 184 || stageId == 185 || stageId == 186) ? 26 : (int)result;
   }

   public static void loadStageData(int mode) {
      // Fills every layer, cell type and cell data from the current stage's map, then runs the
      // stage rules, which must come after decoding so they overwrite file data. Mode 0 also
      // rebuilds the tile textures; other modes only refresh the arrays.
      byte[] collisionA = new byte[256];
      byte[] collisionB = new byte[256];
      byte[] objectFlags = new byte[256];
      Game.loadRawResource("m" + padThree(StageTables.stageInfo[Game.stage][0]), mapData);
      tileIdA = mapData[0];
      tileIdB = mapData[1];
      overlayId = mapData[2];
      // The substitution changes the collision tables loaded below as well as the textures.
      if(Game.stage >= 220 && Game.stage <= 224 && isFlagSet(250)) {
         tileIdA = 47;
         overlayId = 17;
      }

      if(mode == 0) {
         buildTileCache();
      }

      // Each table has 256 entries, indexed by an unsigned tile byte.
      Game.loadRawResource("hm" + twoDigits(tileIdA), collisionA);
      Game.loadRawResource("hm" + twoDigits(tileIdB), collisionB);
      Game.loadRawResource("ho" + twoDigits(overlayId), objectFlags);

      for(int row = 0; row < 128; ++row) {
         for(int col = 0; col < 128; ++col) {
            int offset = col * 2560 + row * 20 + 8;
            GameRenderer.cellTypes[row][col] = mapData[offset];
            // Tile decoding repeats loadStage, and the two must stay in step.
            int floor = mapData[offset + 1];
            if(floor < 0) {
               floor += 256;
            }

            int floorTile = floor % 16 + floor / 16 * 32;
            if((mapData[offset + 6] & 1) != 0) {
               floorTile += 16;
            }

            GameRenderer.floorTiles[row][col] = (short)floorTile;
            int upper = mapData[offset + 2];
            if(upper < 0) {
               upper += 256;
            }

            int upperTile = upper % 16 + upper / 16 * 32;
            if((mapData[offset + 6] & 2) != 0) {
               upperTile += 16;
            }

            upperTile += 320;
            GameRenderer.shadowTiles[row][col] = (short)upperTile;
            int object = mapData[offset + 3];
            if(object < 0) {
               object += 256;
            }

            GameRenderer.objectTiles[row][col] = (short)object;
            GameRenderer.wallTiles[row][col] = mapData[offset + 4];
            GameRenderer.overlayTiles[row][col] = mapData[offset + 5];
            if(mapData[offset + 1] == 0) {
               GameRenderer.floorTiles[row][col] = 0;
            }

            if(mapData[offset + 2] == 0) {
               GameRenderer.shadowTiles[row][col] = 0;
            }

            if(mapData[offset + 3] == 0) {
               GameRenderer.objectTiles[row][col] = 0;
            }

            if(mapData[offset + 4] == 0) {
               GameRenderer.wallTiles[row][col] = 0;
            }

            if(mapData[offset + 5] == 0) {
               GameRenderer.overlayTiles[row][col] = 0;
            }

            // Six little-endian 16-bit values follow the tile bytes.
            for(int slot = 0; slot < 6; ++slot) {
               short[] cell = GameRenderer.cellData[row][col];
               // Bytes 8 to 19 of the record hold the values low byte first, so 0x34 then 0x12
               // gives 0x1234. Values from 0x8000 up become negative shorts.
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

            // Decor starts from the collision table of the template the floor tile uses. Object
            // flag bit 1 then forces it on and bit 2 forces it off, and the clear wins because it
            // runs last.
            if((mapData[offset + 6] & 1) != 0) {
               GameRenderer.decorTiles[row][col] = (byte)(collisionB[floorIndex] == 0 ? 0 : 1);
            } else {
               GameRenderer.decorTiles[row][col] = (byte)(collisionA[floorIndex] == 0 ? 0 : 1);
            }

            int objectIndex = mapData[offset + 3];
            if(objectIndex < 0) {
               objectIndex += 256;
            }

            if((objectFlags[objectIndex] & 1) != 0) {
               GameRenderer.decorTiles[row][col] |= 1;
            }

            if((objectFlags[objectIndex] & 2) != 0) {
               GameRenderer.decorTiles[row][col] = 0;
            }

            // Type 6 cells add 10 to slot 3 when the wall-type flag named by slot 0 is set. Type
            // 12 cells vanish once the seen flag named by slot 0 is set.
            if(GameRenderer.cellTypes[row][col] == 6 && isWallTypeFlag(GameRenderer.cellData[row][col][0])) {
               GameRenderer.cellData[row][col][3] += 10;
            }

            if(GameRenderer.cellTypes[row][col] == 12 && isSeenFlag(GameRenderer.cellData[row][col][0])) {
               GameRenderer.cellTypes[row][col] = 0;
            }
         }
      }

      applyStageRules();
      System.gc();
   }
}
