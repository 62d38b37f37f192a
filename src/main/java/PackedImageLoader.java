/*
 * Rebuilds an image from a packed .rsp resource. loadImage reads an 8-byte header, checks its
 * version word and reads the payload. It then reverses the byte transform into a buffer 16 bytes
 * longer, puts the fixed header table in front and hands the result to Image.createImage. readInt
 * reads from buffer at position, so position is reset after each fill.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// 专用于读入打包图像数据
public final class PackedImageLoader {
    InputStream input;                                                 // 文件IO流
    private byte[] buffer;                                             // 读缓冲
    private int position;                                              //	缓冲当前位置
    int length;                                                        // 打包资源长度
    private byte[] header = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};

    // 构造器
    public PackedImageLoader() {

        position = 0;
    }

    // 从缓冲当前位置读取一个整数
    private int readInt() {
        // Little-endian: bytes 01 02 00 00 give 513, and (b + 256 & 0xff) turns each signed byte
        // into 0..255.
        return (buffer[position++] + 256 & 0xff) + ((buffer[position++] + 256 & 0xff) << 8)
                + ((buffer[position++] + 256 & 0xff) << 16) + ((buffer[position++] + 256 & 0xff) << 24);
    }

    // 资源卸载
    public void reset() {
        position = 0;
        buffer = null;
        length = 0;
        header = null;
        input = null;

    }

    // 读入一个打包图像，并还原成PNG文件。然后用Image.createImage()创建。
    public Image loadImage(String filename) {
        // Only text before the first dot is kept, so "a.b.png" loads "a.rsp".
        int i = filename.indexOf(".");

        if (i > -1)        // 去掉扩展名，改为读入.rsp文件
            filename = filename.substring(0, i);

        // 读入图像
        try {
            input = getClass().getResourceAsStream(filename + ".rsp");
            buffer = new byte[8];

            // 获得打包图像格式版本表示
            input.read(buffer, 0, 8);
            position = 0;

            // 判断是否与本类支持的版本一致
            if (readInt() != 825110832) {
                System.out.println("RSPacker version error.Please update your RSPacker.exe.");
                return null;
            }

            // The second header word is the payload size; the 16 extra bytes leave room for the
            // header table.
            length = 16 + readInt();
            buffer = null;
            buffer = new byte[length];

            // 读入全部内容
            input.read(buffer, 0, length - 16);
            position = 0;
            input.close();
        } catch (IOException e) {
            System.out.println("Resource() error:" + e);
        }

        // 对图像数据进行解密
        for (int i1 = length - 1; i1 > 15; i1--)
            buffer[i1] = (byte) ~(buffer[i1 - 16] - 0xaa);

        // The loop above runs from the end downward because each byte is built from the one 16
        // places earlier, which is still unchanged; for example a source byte 0x10 becomes ~(0x10
        // - 0xaa), which is 0x99. Afterward the first 16 slots are free for the table.
        for (int j1 = 0; j1 < 16; j1++)
            buffer[j1] = (byte) header[j1];

        Image image = null;
        image = Image.createImage(buffer, 0, length);
        buffer = null;
        return image;
    }

}
