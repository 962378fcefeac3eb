/*
 * Unpacks a compact image container: a flag byte, an optional palette-count byte and a 16-bit
 * width and height, followed by up to seven length-prefixed chunk slots chosen by the flag bits.
 * buildPng walks those slots twice, first to size the output and then to rebuild a PNG stream with
 * fresh checksums: signature, IHDR, the chosen PLTE, tRNS, IDAT and IEND. loadImage hands that
 * stream to Image.createImage. findChunk repeats the same walk to locate the frame and font
 * tables, and drawFrames renders one frame record as bit-packed sub-rectangles of an image. The
 * checksum table is filled in the static initializer before any method can use it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PngDecoder {
   /**
    * Copied to the start of every stream that buildPng produces.
    */
   private static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   /**
    * Lookup table for crc32, filled once by initCrcTable from the static block.
    */
   private static final int[] crcTable = new int[256];

   static {
      initCrcTable();
   }

   /**
    * Builds the byte-wise lookup for the reflected CRC-32 that PNG chunks carry. Each entry is its
    * index shifted right eight times, with the constant XORed in whenever a 1 bit drops off the
    * low end.
    */
   private static void initCrcTable() {
      for(int n = 0; n < 256; ++n) {
         int value = n;

         for(byte bit = 0; bit < 8; ++bit) {
            boolean low = (value & 1) == 1;
            // Masking after the signed shift keeps the top bit clear, so this acts as an unsigned
            // shift.
            value = value >> 1 & Integer.MAX_VALUE;
            if (low) {
               value ^= -306674912;
            }
         }

         crcTable[n] = value;
      }

   }

   /**
    * Flag bit 1 of the header byte marks chunk slot 1, which holds the frame table.
    */
   public static boolean hasFrameTable(byte[] data) {
      return (data[0] & 2) != 0;
   }

   private static boolean hasFrameTableAt(byte[] data, int offset) {
      return (data[offset + 0] & 2) != 0;
   }

   /**
    * Returns null when slot 1 is absent. The body starts after that chunk's 4-byte length: one
    * count byte, then count frame records. Each record is 4 + 8 * its first byte long, a 4-byte
    * header plus one 64-bit part per drawFrames entry, so a record whose first byte is 3 is copied
    * as 28 bytes.
    */
   public static byte[][] readFrameTable(byte[] data, int offset, int length) {
      if (!hasFrameTableAt(data, offset)) {
         return null;
      } else {
         int pos = findChunk(data, offset, length, 1) + 4;
         byte count;
         byte[][] frames = new byte[count = data[pos++]][];

         for(int i = 0; i < count; ++i) {
            int size = 4 + 8 * data[pos];
            frames[i] = new byte[size];

            for(int j = pos; j < pos + size; ++j) {
               frames[i][j - pos] = data[j];
            }

            pos += size;
         }

         return frames;
      }
   }

   /**
    * Converts the packed 4-bit transform code into the transform value that drawRegion takes.
    * Codes not listed here map to 0, the same as code 3.
    */
   private static int mapTransform(int code) {
      switch(code) {
         case 1:
            return 1;
         case 3:
            return 0;
         case 4:
            return 6;
         case 6:
            return 7;
         case 9:
            return 3;
         case 11:
            return 2;
         case 12:
            return 4;
         case 14:
            return 5;
         default:
            return 0;
      }
   }

   /**
    * Width is a 12-bit value: all of byte 1 followed by the high nibble of byte 2. For bytes 0x01,
    * 0x23 it is 0x012 = 18.
    */
   public static int getTileWidth(byte[] data) {
      return (data[1] & 255) << 4 | (data[2] & 240) >> 4;
   }

   /**
    * Height is the low nibble of byte 2 followed by byte 3, so bytes 0x23, 0x45 give 0x345 = 837.
    */
   public static int getTileHeight(byte[] data) {
      return (data[2] & 15) << 8 | data[3] & 255;
   }

   private static int getPartCount(byte[] data) {
      return data[0];
   }

   // Each part is packed as six 10-bit values and a 4-bit transform code, starting at bit 32
   public static void drawFrames(Graphics graphics, Image image, byte[] frame, int x, int y) {
      int count = getPartCount(frame);
      // The 4-byte frame header holds the part count and the two 12-bit tile sizes, so the parts
      // start at bit 32, and each part uses exactly 64 bits.
      int bit = 32;
      int i = 0;

      while(i < count) {
         int left = ByteReader.readBits(10, frame, bit);
         bit += 10;
         int top = ByteReader.readBits(10, frame, bit);
         bit += 10;
         int right = ByteReader.readBits(10, frame, bit);
         bit += 10;
         int bottom = ByteReader.readBits(10, frame, bit);
         bit += 10;
         int offsetX = ByteReader.readBits(10, frame, bit);
         bit += 10;
         int offsetY = ByteReader.readBits(10, frame, bit);
         bit += 10;
         int transformCode = ByteReader.readBits(4, frame, bit);
         bit += 4;
         int transform = mapTransform(transformCode);
         // Right and bottom are inclusive, so left 10 and right 19 give a 10-pixel width. Anchor
         // 20 is Graphics.TOP | Graphics.LEFT, so the region's corner lands at the part offset
         // plus x, y.
         graphics.drawRegion(image, left, top, right - left + 1, bottom - top + 1, transform, offsetX + x, offsetY + y, 20);
         ++i;
      }

   }

   /**
    * Flag bit 6 marks chunk slot 6, the font table.
    */
   public static boolean hasFontTable(byte[] data) {
      return (data[0] & 64) != 0;
   }

   /**
    * Copies the body of slot 6 that follows its 4-byte length. findChunk yields -1 when the slot
    * is absent, so this relies on hasFontTable being true for the same data.
    */
   public static byte[] readFontTable(byte[] data, int offset, int length) {
      int chunk = findChunk(data, offset, length, 6);
      int size = ByteReader.readIntAt(data, chunk, true);
      byte[] payload = new byte[size];
      System.arraycopy(data, chunk + 4, payload, 0, size);
      return payload;
   }

   /**
    * Returns null when buildPng rejects the layout or when createImage throws; the exception is
    * only printed.
    */
   public static Image loadImage(byte[] data, int offset, int length, int frame) {
      byte[] png = null;
      Image image = null;
      if ((png = buildPng(data, offset, length, frame)) != null) {
         try {
            image = Image.createImage(png, 0, png.length);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return image;
   }

   // Rebuilds a complete PNG stream from the packed chunk layout, keeping only the palette of the given frame
   private static byte[] buildPng(byte[] data, int offset, int length, int frame) {
      int pos = offset;
      int out = 0;
      int chunkType = 0;
      int frameChunk = 0;
      int chunkIndex = -1;
      // The header is the flag byte plus two 16-bit dimensions; a palette-count byte, present when
      // flag bit 3 is set, makes it six bytes.
      int headerSize = 5;
      int flags;
      int paletteCount;
      if (((flags = data[pos++] & 255) & 8) != 0) {
         paletteCount = data[pos++] & 255;
         ++headerSize;
      } else {
         // Without the palette-count byte there is one palette, so any requested frame is treated
         // as frame 0.
         paletteCount = 1;
         frame = 0;
      }

      int width = (data[pos++] & 255) << 8 | data[pos++] & 255;
      int height = (data[pos++] & 255) << 8 | data[pos++] & 255;
      // Starts from the packed payload size plus 45 fixed bytes: 8 for the signature, 25 for IHDR
      // (length, tag, 13 data bytes and checksum) and 12 for IEND.
      int size = length - headerSize + 45;
      int scan = offset + headerSize;
      int chunk = 0;
      int seen = 0;
      int end = offset + length;

      // This first pass only computes the output size. Each present slot is a 4-byte length plus a
      // body; a dropped slot removes all of that, and a kept slot adds 8 for the tag and checksum
      // that the packed form lacks. With length 100 and a six-byte header the base is 139, and one
      // dropped 10-byte chunk leaves 125.
      while(scan < end) {
         if ((flags & 1 << chunk) != 0) {
            int chunkLength = ByteReader.readIntAt(data, scan, true);
            // Kept are slots 4 and 5 (tRNS and IDAT) and the one palette whose running index
            // equals frame. Slots 0, 1 and 6 and all other palettes are dropped.
            if (chunk != 4 && chunk != 5 && (chunk != 2 && chunk != 3 || seen != frame)) {
               size -= chunkLength + 4;
            } else {
               size += 8;
            }

            scan += chunkLength + 4;
            if (chunk == 2 || chunk == 3) {
               ++seen;
            }
         }

         // Slot 3 repeats until seen reaches paletteCount, so extra palettes follow the one in
         // slot 2. This walk must match the second pass and findChunk.
         if (chunk == 3 && seen != paletteCount) {
            continue;
         }

         ++chunk;
      }

      byte[] png = new byte[size];

      // In the second pass, the first iteration writes the signature and IHDR, and each later
      // iteration copies or skips one packed chunk.
      while(pos < end) {
         boolean skip = false;
         int chunkLength;
         if (out == 0) {
            chunkLength = 13;
            System.arraycopy(pngSignature, 0, png, 0, pngSignature.length);
            out += pngSignature.length;
            System.arraycopy(ByteReader.intToBytes(13), 0, png, out, 4);
            // 1229472850 is the IHDR tag
            System.arraycopy(ByteReader.intToBytes(1229472850), 0, png, out + 4, 4);
            System.arraycopy(ByteReader.intToBytes(width), 0, png, out + 8, 4);
            System.arraycopy(ByteReader.intToBytes(height), 0, png, out + 12, 4);
            out += 16;
            // IHDR body: bit depth 8 and colour type 3 (indexed), then compression, filter and
            // interlace all 0.
            png[out] = 8;
            png[out + 1] = 3;
            png[out + 2] = 0;
            png[out + 3] = 0;
            png[out + 4] = 0;
            out += 5;
         } else {
            // Stays on slot 3 while palettes remain; otherwise moves to the next slot whose flag
            // bit is set.
            if (chunkIndex != 3 || frameChunk == paletteCount) {
               do {
                  ++chunkIndex;
               } while((flags & 1 << chunkIndex) == 0);
            }

            chunkLength = ByteReader.readIntAt(data, pos, true);
            // Slots 0, 6 and 1 are given tags but are always skipped; their bytes are only stepped
            // over.
            if (chunkIndex == 0) {
               chunkType = 1716473428;
               skip = true;
            } else if (chunkIndex == 6) {
               chunkType = 1632452934;
               skip = true;
            } else if (chunkIndex == 1) {
               chunkType = 1632452947;
               skip = true;
            } else if (chunkIndex != 2 && chunkIndex != 3) {
               if (chunkIndex == 4) {
                  // tRNS
                  chunkType = 1951551059;
               } else if (chunkIndex == 5) {
                  // IDAT
                  chunkType = 1229209940;
               }
            } else {
               // PLTE
               chunkType = 1347179589;
               // frameChunk counts the palettes met so far, so only the palette at index frame is
               // written.
               if (frame != frameChunk) {
                  skip = true;
               }

               ++frameChunk;
            }

            if (!skip) {
               // The packed length is copied unchanged, then the PNG tag is written after it,
               // followed by the body.
               System.arraycopy(data, pos, png, out, 4);
               pos += 4;
               System.arraycopy(ByteReader.intToBytes(chunkType), 0, png, out + 4, 4);
               out += 8;
               System.arraycopy(data, pos, png, out, chunkLength);
               out += chunkLength;
               pos += chunkLength;
            } else {
               pos += 4 + chunkLength;
            }
         }

         if (!skip) {
            // The checksum covers the tag and body just written, which start chunkLength + 4 bytes
            // before out; for IHDR that is 17 bytes.
            System.arraycopy(ByteReader.intToBytes(crc32(png, chunkLength + 4, out - chunkLength - 4)), 0, png, out, 4);
            out += 4;
         }
      }

      System.arraycopy(ByteReader.intToBytes(0), 0, png, out, 4);
      // IEND
      System.arraycopy(ByteReader.intToBytes(1229278788), 0, png, out + 4, 4);
      // These fixed bytes fill the checksum position of the empty closing chunk, so crc32 is not
      // run for it.
      System.arraycopy(ByteReader.intToBytes(-1371381630), 0, png, out + 8, 4);
      out += 12;
      // A size mismatch between the two passes means the layout was inconsistent, so null is
      // returned rather than a partial stream.
      if (out != png.length) {
         return null;
      }

      return png;
   }

   /**
    * Skips the flag byte, and the palette-count byte when flag bit 3 is set, then reads a
    * big-endian 16-bit value.
    */
   public static int readWidth(byte[] data, int offset) {
      int pos = offset + (((data[offset] & 255) & 8) != 0 ? 2 : 1);
      int value = (data[pos++] & 255) << 8;
      value |= data[pos] & 255;
      return value;
   }

   /**
    * Same skip as readWidth plus the two width bytes.
    */
   public static int readHeight(byte[] data, int offset) {
      int pos = offset + ((data[offset] & 255 & 8) != 0 ? 4 : 3);
      int value = (data[pos++] & 255) << 8;
      value |= data[pos] & 255;
      return value;
   }

   /**
    * Walks the same slot sequence as buildPng's first pass. Returns the position of the wanted
    * slot's 4-byte length field, or -1 if the end comes first; slots above 3 are reached only
    * after all paletteCount palettes.
    */
   private static int findChunk(byte[] data, int offset, int length, int wanted) {
      int pos = offset + 5;
      int flags;
      int paletteCount;
      if (((flags = data[offset] & 255) & 8) != 0) {
         paletteCount = data[offset + 1] & 255;
         ++pos;
      } else {
         paletteCount = 1;
      }

      int chunk = 0;
      int seen = 0;
      int end = offset + length;

      while(pos < end) {
         if ((flags & 1 << chunk) != 0) {
            if (chunk == wanted) {
               return pos;
            }

            pos += ByteReader.readIntAt(data, pos, true) + 4;
            if (chunk == 2 || chunk == 3) {
               ++seen;
            }
         }

         if (chunk == 3 && seen != paletteCount) {
            continue;
         }

         ++chunk;
      }

      return -1;
   }

   /**
    * Table-driven CRC-32 that starts from all ones and is inverted at the end. Note that the
    * arguments are length first, then offset.
    */
   private static int crc32(byte[] data, int length, int offset) {
      int crc = -1;
      int end = length + offset;

      for(int i = offset; i < end; ++i) {
         // Sign extension of data[i] does no harm, because only the low 8 bits select the table
         // entry.
         crc = crcTable[(crc ^ data[i]) & 255] ^ crc >> 8 & 16777215;
      }

      return ~crc;
   }
}
