/*
 * Builds a map from font family name to file path by scanning three system font directories and
 * reading each file's family name straight from its binary tables. findFonts creates one
 * FontNameReader and calls readFamilyName for every file. Files the reader cannot parse yield null
 * and are left out of the map.
 */
package com.solderia.rippleeffectmaker.managers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class FontScanner {

    public static HashMap<String, String> findFonts() {
        String[] dirs = new String[]{"/system/fonts", "/system/font", "/data/fonts"};
        HashMap<String, String> fonts = new HashMap<String, String>();
        FontNameReader reader = new FontNameReader();
        // Directories that do not exist or cannot be listed are skipped. When two files report the
        // same name, the path read later replaces the earlier one.
        for (String path : dirs) {
            File dir = new File(path);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = reader.readFamilyName(file.getAbsolutePath());
                        if (name != null) {
                            fonts.put(name, file.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // An empty map when nothing is found (TextOptionsMenu lists its keys).
        return fonts;
    }

    static class FontNameReader {
        /**
         * Opened anew for each file and closed in readFamilyName's finally block, so one reader
         * handles the files one after another.
         */
        private RandomAccessFile file = null;

        public String readFamilyName(String filePath) {
            try {
                this.file = new RandomAccessFile(filePath, "r");
                int version = readInt();
                // Any other version value ends parsing with null before the table directory is
                // read.
                if (!(version == 65536 || version == 1953658213)) {
                    return null;
                }
                // Three 16-bit fields follow the table count; they are read only to advance the
                // position.
                int numTables = readUnsignedShort();
                readUnsignedShort();
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < numTables; i++) {
                    // Each 16-byte directory entry holds a tag, a skipped field, the table's
                    // offset and the table's length.
                    int tag = readInt();
                    readInt();
                    int offset = readInt();
                    int length = readInt();
                    if (tag == 1851878757) {
                        // The whole table is loaded into memory, and every later read indexes this
                        // array.
                        byte[] nameTable = new byte[length];
                        this.file.seek((long) offset);
                        readFully(nameTable);
                        int recordCount = readUnsignedShortAt(nameTable, 2);
                        int storageOffset = readUnsignedShortAt(nameTable, 4);
                        for (int j = 0; j < recordCount; j++) {
                            // Records are 12 bytes long after a 6-byte header, so record 0 starts
                            // at byte 6 and record 1 at byte 18.
                            int entryOffset = (j * 12) + 6;
                            int platformId = readUnsignedShortAt(nameTable, entryOffset);
                            if (readUnsignedShortAt(nameTable, entryOffset + 6) == 4 && platformId == 1) {
                                int nameLength = readUnsignedShortAt(nameTable, entryOffset + 8);
                                int storageBegin = readUnsignedShortAt(nameTable, entryOffset + 10) + storageOffset;
                                // The first matching record whose bytes lie inside the table wins,
                                // and its bytes are decoded with the platform default charset.
                                if (storageBegin >= 0 && storageBegin + nameLength <= nameTable.length)
                                    return new String(nameTable, storageBegin, nameLength);
                            }
                        }
                    }
                }
                return null;
            } catch (FileNotFoundException e) {
            } catch (IOException e2) {
                return null;
            } finally {
                if (this.file != null) {
                    try {
                        this.file.close();
                    } catch (IOException e3) {
                    }
                }
            }
            // A FileNotFoundException ends here after the finally block runs, so a missing file
            // also yields null.
            return null;
        }

        private int readUnsignedByte() throws IOException {
            return this.file.read() & 255;
        }

        private int readUnsignedShort() throws IOException {
            // Big-endian: the bytes 0x01 then 0x02 give 258.
            return (readUnsignedByte() << 8) | readUnsignedByte();
        }

        private int readInt() throws IOException {
            return (((readUnsignedByte() << 24) | (readUnsignedByte() << 16)) | (readUnsignedByte() << 8)) | readUnsignedByte();
        }

        private void readFully(byte[] b) throws IOException {
            // A short read throws, which readFamilyName turns into null.
            if (this.file.read(b) != b.length) {
                throw new IOException();
            }
        }

        private int readUnsignedShortAt(byte[] data, int index) {
            return ((data[index] & 255) << 8) | (data[index + 1] & 255);
        }
    }
}
