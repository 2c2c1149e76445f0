/*
 * Reads a whole file into a JSONObject when constructed. read() returns that object, or null if
 * anything failed.
 */
package com.ixbevo.universalreader.util;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * 打開JSON文件讀取數據
 */
public class OpenJSON {
    JSONObject jObject;

    public OpenJSON(String sdCardFile) {
        try {
            File f = new File(sdCardFile);

            // Any failure, such as a missing file or text that is not a JSON object, is printed
            // and leaves jObject null.
            FileInputStream is = new FileInputStream(f);
            String jString = null;
            try {
                FileChannel fc = is.getChannel();
                // The file is memory-mapped and decoded with the platform default charset, so its
                // text must be in that encoding.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                jString = Charset.defaultCharset().decode(bb).toString();
            } finally {
                is.close();
            }

            this.jObject = new JSONObject(jString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject read() {
        return  jObject;
    }
}
