/*
 * Manages eight fixed-size save slots on external storage and one suspend file in app-private
 * storage, all passing through the shared 65536-byte StageRenderer.mapData buffer. Slot saves are
 * encoded byte by byte with decodeTable and guarded by three running sums plus a plain copy of the
 * header. readSlotFile followed by verifyChecksums loads and decodes one slot, after which the
 * GameState2 save getters are used to read its fields. scanSlots fills the per-slot summary arrays
 * and draws a thumbnail sheet, mergeSlotRecords combines progress tables over every valid slot,
 * and the isFlag helpers query those merged bit tables. All state is static, so every call shares
 * one buffer and one sheet.
 */
package jp.syvelor.android.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jp.syvelor.android.els3.Graphics;

public final class SaveManager {
   /**
    * Loop counter used by loadAndVerify and loadSuspendState to zero the buffer; it ends at 65536
    * after each call.
    */
   private static int scanIndex;
   /**
    * Set to 1 when free storage is under 2 MB or mergeSlotRecords finds no valid slot; nothing
    * here sets it back to 0.
    */
   public static int errorCode;
   /**
    * Texture handle for bitmap; 0 means none, and releaseBitmap frees it only when positive.
    */
   public static int bitmapId;
   public static Bitmap bitmap;
   public static boolean anySlotLoaded = false;
   public static boolean[] slotLoaded = new boolean[10];
   public static boolean suspended = false;
   public static byte[] slotType = new byte[8];
   public static long[] slotTimestamp = new long[8];
   public static short[] slotValue = new short[8];
   public static byte[] slotExtra = new byte[8];
   /**
    * 8 marks failed checksums and 9 a type byte other than 13; otherwise it holds save byte 1, and
    * 0 selects the first title colour pair.
    */
   public static byte[] slotStatus = new byte[8];
   /**
    * -1 marks an empty tile record; the other tile arrays are only read when the record's first
    * byte is nonzero.
    */
   public static short[][] tileIndex = new short[8][4];
   public static short[][] tileAttr = new short[8][4];
   public static short[][] tileFlags = new short[8][4];
   public static int[][] tileMode = new int[8][4];
   public static int[] slotScore = new int[8];
   public static String[] slotTitle = new String[8];
   public static byte[] slotStage = new byte[8];
   public static short[] slotLevel = new short[8];
   /**
    * Filled by mergeSlotRecords; zero marks a free entry, so an id of 0 is never stored.
    */
   public static byte[] uniqueIds = new byte[64];
   /**
    * Bit tables merged with OR: flag n lives in byte n / 8, bit n % 8, so the 64-byte tables cover
    * indices 0 to 511.
    */
   public static byte[] pageFlagsA = new byte[64];
   public static byte[] pageFlagsB = new byte[64];
   public static byte[][] pageFlagsDPages = new byte[2][64];
   /**
    * Per-entry maximum over all valid slots, raised to at least 1 after merging.
    */
   public static short[] maxValues = new short[512];
   public static byte[] pageFlagsC = new byte[16];
   // First 256 entries encode a byte for saving, the next 256 decode it on loading
   public static byte[] decodeTable = new byte[512];
   /**
    * Letters appended to thumbnail resource names, picked by a byte from 0 to 13; any other value
    * skips the tile.
    */
   private static final String[] suffixes = new String[]{ "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n" };

   /**
    * With no sheet the previous bitmapId is kept.
    */
   public static void updateBitmapId() {
      if (bitmap != null) {
         bitmapId = Graphics.createTexture(bitmap);
      }
   }

   /**
    * Example: index 10 reads byte 1 with mask 1 << 2 = 4.
    */
   public static boolean isFlagB(int index) { return (pageFlagsB[index / 8] & (1 << (index % 8))) != 0; }

   /**
    * page selects row 0 or 1, filled from save offsets 3392 and 3456.
    */
   public static boolean isFlagD(int index, int page) { return (pageFlagsDPages[page][index / 8] & (1 << (index % 8))) != 0; }

   public static void releaseBitmap() {
      if (bitmapId > 0) {
         Graphics.releaseTexture(bitmapId);
      }

      bitmap = null;
      bitmapId = 0;
   }

   /**
    * Example: index 17 reads byte 2 with mask 1 << 1 = 2.
    */
   public static boolean isFlagA(int index) { return (pageFlagsA[index / 8] & (1 << (index % 8))) != 0; }

   /**
    * Lays out one 64-pixel row per slot and one 64-pixel column per tile, each image 64x48, so
    * eight slots fill the 512-pixel height; titles go at x 280, right of the 256 pixels of tiles.
    */
   public static void scanSlots() {
      // Reused for every slot; each title overwrites all 48 bytes.
      byte[] titleBytes = new byte[48];
      int[] pixels = new int[256];
      anySlotLoaded = false;
      suspended = false;
      // Frees the old texture and clears titles before bitmap is replaced.
      resetSlots();
      SystemStatus.refresh();
      // Below 2 MB free the scan stops before touching files, leaving every slot unloaded.
      if (SystemStatus.storageFreeMb < 2) {
         errorCode = 1;
         return;
      }

      ensureSaveDirs();
      bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // The CLEAR mode leaves the sheet fully transparent where no tile is drawn.
      canvas.drawColor(0, PorterDuff.Mode.CLEAR);

      for (int slot = 0; slot < 8; slot++) {
         // A missing file or one not exactly 65536 bytes stays unloaded.
         if (!readSlotFile(slot)) {
            continue;
         }

         // A file of the right size counts as loaded even if it then fails the checks below.
         slotLoaded[slot] = true;
         anySlotLoaded = true;
         // Must come before the reads below, since it decodes the buffer in place.
         if (!verifyChecksums()) {
            slotStatus[slot] = 8;
            continue;
         }

         slotType[slot] = GameState2.getSaveByte(0);
         if (slotType[slot] != 13) {
            slotStatus[slot] = 9;
            continue;
         }

         slotStatus[slot] = GameState2.getSaveByte(1);
         slotTimestamp[slot] = GameState2.getSaveLong();
         slotValue[slot] = GameState2.getSaveShort(2);
         slotExtra[slot] = GameState2.getSaveByte(906);
         slotScore[slot] = GameState2.getSaveInt(1001);
         slotStage[slot] = GameState2.getSaveByte(1005);
         slotLevel[slot] = GameState2.getSaveShort(1022);

         // Four 256-byte tile records start at 20480
         for (int tile = 0; tile < 4; tile++) {
            int base = tile * 256 + 20480;
            if (GameState2.getSaveByte(base) == 0) {
               tileIndex[slot][tile] = -1;
            } else {
               tileIndex[slot][tile] = GameState2.getSaveShort(base + 1);
               tileAttr[slot][tile] = GameState2.getSaveShort(base + 3);
               tileFlags[slot][tile] = GameState2.getSaveShort(base + 75);
               tileMode[slot][tile] = GameState2.getSaveInt(base + 62);
            }
         }

         if (tileIndex[slot][0] != -1) {
            for (int n = 0; n < 48; n++) {
               titleBytes[n] = GameState2.getSaveByte(n + 20680);
            }
            // Uses the platform default charset; slots whose first tile is empty keep the "" title
            // from resetSlots.
            slotTitle[slot] = new String(titleBytes);
         }

         for (int tile = 0; tile < 4; tile++) {
            if (tileIndex[slot][tile] >= 0) {
               short imageId = GameState2.getWordAt(tileIndex[slot][tile], 0);
               // Tile 0 takes its letter from the slot's stage byte, the others from byte 2 of
               // their map entry.
               byte suffix = tile == 0 ? slotStage[slot] : GameState2.getMapByte(tileIndex[slot][tile], 2);
               if (suffix < 0 || suffix >= suffixes.length) {
                  continue;
               }
               // The name is "w", the padded image id, then the letter, so suffix 2 appends "c".
               int identifier = GameState2.resources.getIdentifier("w" + StageRenderer.padThree(imageId) + suffixes[suffix], "drawable", GameState2.packageName);
               canvas.drawBitmap(BitmapFactory.decodeResource(GameState2.resources, identifier),
                     new Rect(0, 0, 64, 48),
                     new Rect(tile * 64, slot * 64, tile * 64 + 64, slot * 64 + 48), GameState2.paint);

               // Grey out inactive tiles, tint the others by their flags
               for (int row = 0; row < 48; row++) {
                  // Works one row at a time; only the first 64 entries of pixels are used.
                  bitmap.getPixels(pixels, 0, 64, tile * 64, slot * 64 + row, 64, 1);
                  for (int px = 0; px < 64; px++) {
                     // Keeps the top byte so transparency survives the recolouring.
                     int alpha = pixels[px] & ~0xffffff;
                     int red = (pixels[px] & 0xff0000) >> 16;
                     int green = (pixels[px] & 0xff00) >> 8;
                     int blue = pixels[px] & 0xff;
                     // Inactive tiles turn dark grey: red 200, green 100, blue 50 give 58 + 58 + 6
                     // = 122, and 122 * 2 / 3 = 81.
                     if (tileMode[slot][tile] <= 0) {
                        int gray = (red * 29 / 100 + green * 58 / 100 + blue * 12 / 100) * 2 / 3;
                        pixels[px] = alpha | gray << 16 | gray << 8 | gray;
                     } else if ((tileFlags[slot][tile] & 2) != 0) {
                        pixels[px] = alpha | ((red / 2 + 36) << 16) | ((green / 2) << 8) | (blue / 2 + 80);
                     } else if ((tileFlags[slot][tile] & 1) != 0) {
                        pixels[px] = alpha | ((red / 2) << 16) | ((green / 2 + 48) << 8) | (blue / 2);
                     }
                  }
                  bitmap.setPixels(pixels, 0, 64, tile * 64, slot * 64 + row, 64, 1);
               }

               if (slotStatus[slot] == 0) {
                  GameState2.drawText(canvas, 280, slot * 64 + 8, slotTitle[slot], 1061024, 12644607);
               } else {
                  GameState2.drawText(canvas, 280, slot * 64 + 8, slotTitle[slot], 10498224, 15778047);
               }
            }
         }
      }

      // Reads only the marker byte of the suspend file.
      suspended = hasSuspendFile();
   }

   /**
    * Covers indices 0 to 127 from 16 bytes.
    */
   public static boolean isFlagC(int index) { return (pageFlagsC[index / 8] & (1 << (index % 8))) != 0; }

   public static void mergeSlotRecords() {
      int slotMarker = 0;
      // Starts from zeroed tables so only valid slots contribute.
      resetSlots();
      SystemStatus.refresh();
      if (SystemStatus.storageFreeMb < 2) {
         errorCode = 1;
         return;
      }

      ensureSaveDirs();
      for (int slot = 0; slot < 8; slot++) {
         // Order matters: verifyChecksums runs only on a loaded buffer, and the type check reads
         // the decoded byte.
         if (readSlotFile(slot) && verifyChecksums() && GameState2.getSaveByte(0) == 13) {
            for (int i = 0; i < 64; i++) {
               pageFlagsA[i] |= GameState2.getSaveByte(i + 3200);
            }

            for (int i = 0; i < 16; i++) {
               pageFlagsC[i] |= GameState2.getSaveByte(i + 3264);
            }

            for (int i = 0; i < 64; i++) {
               pageFlagsB[i] |= GameState2.getSaveByte(i + 14912);
            }

            for (int i = 0; i < 64; i++) {
               pageFlagsDPages[0][i] |= GameState2.getSaveByte(i + 3392);
            }

            for (int i = 0; i < 64; i++) {
               pageFlagsDPages[1][i] |= GameState2.getSaveByte(i + 3456);
            }

            for (int i = 0; i < 512; i++) {
               // The 512 shorts occupy offsets 14976 to 15999, just before the id list at 16000.
               short value = GameState2.getSaveShort(i * 2 + 14976);
               if (maxValues[i] < value) {
                  maxValues[i] = value;
               }
            }

            // Add each id not yet listed to the first free entry
            for (int i = 0; i < 64; i++) {
               byte id = GameState2.getSaveByte(i + 16000);
               if (id != 0) {
                  // Stops at a matching id, so duplicates are skipped; entries fill from the
                  // front, so the first zero ends the list, and with 64 other ids stored the new
                  // one is dropped.
                  for (int k = 0; k < 64 && uniqueIds[k] != id; k++) {
                     if (uniqueIds[k] == 0) {
                        uniqueIds[k] = id;
                        break;
                     }
                  }
               }
            }

            slotMarker++;
         }
      }

      for (int i = 0; i < 512; i++) {
         // Entries no valid slot raised above 0 become 1.
         if (maxValues[i] <= 0) {
            maxValues[i] = 1;
         }
      }

      // Only the absence of any valid slot is reported as error 1.
      if (slotMarker == 0) {
         errorCode = 1;
      }
   }

   /**
    * Zeroing first means a file that fails the size check leaves zeros, not older data; a loaded
    * buffer is decoded whether or not the sums match.
    */
   public static boolean loadAndVerify(int index) {
      scanIndex = 0;

      while (scanIndex < 65536) {
         StageRenderer.mapData[scanIndex] = 0;
         ++scanIndex;
      }

      if (readSlotFile(index)) {
         return verifyChecksums();
      }
      return false;
   }

   /**
    * Suspend data is neither encoded nor checksummed; only its marker byte is checked.
    */
   public static boolean loadSuspendState() {
      scanIndex = 0;

      while (scanIndex < 65536) {
         StageRenderer.mapData[scanIndex] = 0;
         ++scanIndex;
      }
      return readSuspendFile();
   }

   /**
    * Encodes the buffer in place, so afterwards it holds the encoded form and must be rebuilt or
    * reloaded before another save. Offsets 17404 onward must already hold the plain header, since
    * verifyChecksums compares them with the decoded header and this method never writes them.
    */
   public static boolean saveSlot(int index) {
       int checksum1 = 0;
       int checksum2 = 0;
       int checksum3 = 0;

       // Header bytes feed all three sums; offsets 3068 to 3071 are left for checksum1.
       for (int i = 0; i <= 3067; i++) {
           int val = StageRenderer.mapData[i];
           // Turns a signed byte into an index 0 to 255, e.g. -1 becomes 255.
           if (val < 0) val += 256;
           StageRenderer.mapData[i] = decodeTable[val];
           checksum3 += StageRenderer.mapData[i] & 0xFF;
           checksum2 += StageRenderer.mapData[i] & 0xFF;
           checksum1 += StageRenderer.mapData[i] & 0xFF;
       }

       // This range feeds checksum2 and checksum3 but not the header sum.
       for (int i = 3072; i <= 17403; i++) {
           int val = StageRenderer.mapData[i];
           if (val < 0) val += 256;
           StageRenderer.mapData[i] = decodeTable[val];
           checksum3 += StageRenderer.mapData[i] & 0xFF;
           checksum2 += StageRenderer.mapData[i] & 0xFF;
       }

       // Copy of the header, stored without encoding
       for (int i = 17404; i <= 20475; i++) {
           int val = StageRenderer.mapData[i];
           if (val < 0) val += 256;
           checksum2 += val;
           checksum3 += val;
       }

       // Feeds only checksum2; 20476 to 20479 hold checksum3 and 65532 to 65535 checksum2.
       for (int i = 20480; i <= 65531; i++) {
           int val = StageRenderer.mapData[i];
           if (val < 0) val += 256;
           StageRenderer.mapData[i] = decodeTable[val];
           checksum2 += StageRenderer.mapData[i] & 0xFF;
       }

       // Written after encoding into the gaps the loops skip, so the sums stay unencoded; the
       // largest, at most 65532 * 255 = 16,710,660, fits in an int.
       GameState2.setSaveInt(3068, checksum1);
       GameState2.setSaveInt(20476, checksum3);
       GameState2.setSaveInt(65532, checksum2);

       return writeSlotFile(index);
   }

   /**
    * Writes the buffer as is, with no encoding or sums.
    */
   public static boolean saveSuspendState() {
      return writeSuspendFile();
   }

   /**
    * Slot 0 maps to els3save.s1; returns false when the file does not exist or cannot be removed.
    */
   public static boolean deleteSlotFile(int index) {
      String path = Environment.getExternalStorageDirectory() + "/GAMESTUDIO/ELS3/els3save.s" + (index + 1);
      try {
         return new File(path).delete();
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * A lone 0 byte no longer matches the 111 marker, so hasSuspendFile and readSuspendFile treat
    * the state as absent.
    */
   public static void clearSuspendFlag() {
      try {
         OutputStream out = GameState2.context.openFileOutput("aj0015suspend.bin", 0);
         out.write(0);
         out.close();
      } catch (Exception e) {
      }
   }

   private static boolean readSlotFile(int index) {
      boolean ok = true;
      String path = Environment.getExternalStorageDirectory() + "/GAMESTUDIO/ELS3/els3save.s" + (index + 1);

      try {
         File file = new File(path);
         // File.length gives 0 for a missing file, so that case fails here too.
         if (file.length() != 65536L) {
            ok = false;
         }
      } catch (Exception e) {
         ok = false;
      }

      if (ok) {
         try {
            FileInputStream in = new FileInputStream(path);
            in.read(StageRenderer.mapData, 0, 65536);
            in.close();
         } catch (Exception e) {
            ok = false;
         }
      }

      return ok;
   }

   private static void resetSlots() {
      for (int i = 0; i < 8; ++i) {
         slotLoaded[i] = false;
         slotTitle[i] = "";
      }

      releaseBitmap();

      for (int i = 0; i < 64; ++i) {
         pageFlagsA[i] = 0;
         pageFlagsDPages[0][i] = 0;
         pageFlagsDPages[1][i] = 0;
         pageFlagsB[i] = 0;
         uniqueIds[i] = 0;
      }

      for (int i = 0; i < 16; ++i) {
         pageFlagsC[i] = 0;
      }

      for (int i = 0; i < 512; ++i) {
         maxValues[i] = 0;
      }
   }

   private static boolean writeSlotFile(int index) {
      boolean ok = true;
      String path = Environment.getExternalStorageDirectory() + "/GAMESTUDIO/ELS3/els3save.s" + (index + 1);
      ensureSaveDirs();

      try {
         FileOutputStream out = new FileOutputStream(path);
         // Replaces any previous file with the whole 65536-byte buffer.
         out.write(StageRenderer.mapData, 0, 65536);
         out.close();
      } catch (Exception e) {
         ok = false;
      }

      return ok;
   }

   private static void ensureSaveDirs() {
      try {
         // mkdir creates one level at a time, so the parent must exist before ELS3 is made;
         // failures are ignored.
         File folder = new File(Environment.getExternalStorageDirectory() + "/GAMESTUDIO/");
         folder.mkdir();
         folder = new File(Environment.getExternalStorageDirectory() + "/GAMESTUDIO/ELS3/");
         folder.mkdir();
      } catch (Exception e) {
      }
   }

   private static boolean readSuspendFile() {
      boolean ok;

      try {
         ok = true;
         InputStream in = GameState2.context.openFileInput("aj0015suspend.bin");
         // A first byte of 111 marks a stored state; the 65536 bytes after it go into the buffer.
         if (in.read() == 111) {
            in.read(StageRenderer.mapData, 0, 65536);
         } else {
            ok = false;
         }

         in.close();
      } catch (Exception e) {
         ok = false;
      }

      return ok;
   }

   private static boolean writeSuspendFile() {
      boolean ok = true;

      try {
         OutputStream out = GameState2.context.openFileOutput("aj0015suspend.bin", 0);
         out.write(111);
         out.write(StageRenderer.mapData, 0, 65536);
         out.close();
      } catch (Exception e) {
         ok = false;
      }

      return ok;
   }

   private static boolean hasSuspendFile() {
      boolean found = false;

      try {
         InputStream in = GameState2.context.openFileInput("aj0015suspend.bin");
         int marker = in.read();
         in.close();
         if (marker == 111) {
            found = true;
         }
      } catch (Exception e) {
      }

      return found;
   }

   // Decodes the loaded save in place and checks the sums of the still encoded bytes
   private static boolean verifyChecksums() {
      // headerSum covers 0 to 3067, bodySum runs up to 20475 and totalSum up to 65531, matching
      // checksum1, checksum3 and checksum2 in saveSlot.
      int totalSum = 0;
      int bodySum = 0;
      int headerSum = 0;

      for (int i = 0; i <= 3067; i++) {
         int val = StageRenderer.mapData[i];
         if (val < 0) {
            val += 256;
         }

         StageRenderer.mapData[i] = decodeTable[val + 256];
         bodySum += val;
         totalSum += val;
         headerSum += val;
      }

      for (int i = 3072; i <= 17403; i++) {
         int val = StageRenderer.mapData[i];
         if (val < 0) {
            val += 256;
         }

         StageRenderer.mapData[i] = decodeTable[val + 256];
         bodySum += val;
         totalSum += val;
      }

      // The plain header copy is summed but not decoded.
      for (int i = 17404; i <= 20475; i++) {
         int val = StageRenderer.mapData[i];
         if (val < 0) {
            val += 256;
         }

         totalSum += val;
         bodySum += val;
      }

      for (int i = 20480; i <= 65531; i++) {
         int val = StageRenderer.mapData[i];
         if (val < 0) {
            val += 256;
         }

         StageRenderer.mapData[i] = decodeTable[val + 256];
         totalSum += val;
      }

      // The stored sums are read after decoding, which leaves them intact because the loops skip
      // their offsets.
      boolean valid = headerSum == GameState2.getSaveInt(3068);
      if (bodySum != GameState2.getSaveInt(20476)) {
         valid = false;
      }

      if (totalSum != GameState2.getSaveInt(65532)) {
         valid = false;
      }

      // The decoded header has to match its plain copy
      for (int i = 0; i <= 3067; i++) {
         // A mismatch returns false at once; the buffer stays decoded either way.
         if (StageRenderer.mapData[i] != StageRenderer.mapData[i + 17404]) {
            return false;
         }
      }

      return valid;
   }
}
