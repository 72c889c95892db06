/*
 * Reads a whole resource into data, and toImage rebuilds a drawable image from it by adding 5 to
 * every eighth byte in place, putting the 16-byte header constant in front, and passing the result
 * to Image.createImage. The position and length fields are shared by readByte, readShort, skip and
 * the rebuild.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads an image file stored without its PNG header and with shifted bytes, and restores it.
 */
public final class EncryptedImage {

    public byte[] data;
    public int position;
    public int length;
    private final static byte[] PNG_HEADER = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};

    public EncryptedImage() {
        position = 0;
        length = 0;
    }

    public EncryptedImage(String filePath) {
        String path = null;
        try {
            if (!filePath.startsWith("/")) {
                path = new StringBuffer().append("/").append(filePath).toString();
            } else {
                path = filePath;
            }

            InputStream input = getClass().getResourceAsStream(path);

            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream(256);
            byte[] buffer = new byte[256];
            while ((length = input.read(buffer)) != -1) {
                byteArrayOutput.write(buffer, 0, length);
            }

            data = byteArrayOutput.toByteArray();
            input.close();
            byteArrayOutput.close();
            length = data.length;
            position = 0;
        } catch (Exception e) {
            // Reached when the resource is missing or a read fails; a message with the path is
            // printed and data stays null.
            System.out.println((new StringBuffer()).append("\u8bfb\u53d6\u6587\u4ef6\uff1a").
                    append(path).append("\u51fa\u9519").toString());
        }
    }

    public final void reset() {
        data = null;
        length = 0;
        position = 0;
    }

    public final byte readByte() {
        return data[position++];
    }

    public final short readShort() {
        // Big-endian: the first byte is sign-extended as the high part and the second is masked to
        // 0..255, so bytes 0x01, 0xFF give 256 + 255 = 511.
        return (short) ((readByte() << 8) + (readByte() & 255));
    }

    public final void skip(int len) {
        position += len;
        // Moving to or past the end wraps position back to 0.
        if (position >= length) {
            position = 0;
        }
    }

    private byte[] decodeData() {
        length = data.length;
        position = 0;
        int tempLen = length;
        /*
         * undo the shift applied to every eighth byte
         */
        for (int i = 7; i < tempLen; i = i + 8){
             // Touches indices 7, 15, 23 and so on; byte arithmetic wraps, so a stored 124 becomes
             // -127.
             data[i] += 5;
        }
            


        /*
         * put the PNG signature and IHDR header back in front of the data
         */
        tempLen = data.length + PNG_HEADER.length;
        length = tempLen;
        byte[] temp = new byte[tempLen];
        // readByte starts at position 0, so data byte n lands at temp[n + 16]; a 100-byte file
        // gives a 116-byte image.
        for (int i = PNG_HEADER.length; i < tempLen; i++) {
            temp[i] = readByte();
        }

        for (int i = 0; i < PNG_HEADER.length; i++) {
            temp[i] = PNG_HEADER[i];
        }
        data = null;
        data = temp;
        return data;
    }

    public final Image toImage() {
        decodeData();
        return Image.createImage(data, 0, length);
    }
}
