package cc.evnolia.tool;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.Charset;

public class ByteBufUtils {

    /**
     * 將{@link ByteBuf} 內的內容轉換成String
     *
     * @param msg     輸入內容
     * @param charset 輸入 Charset
     * @return 轉換後的結果
     */
    public static String byteBuf2String(final ByteBuf msg, final Charset charset) {
        // Sized by readableBytes, so for a partly consumed buffer the copy starts at 0 and can
        // miss the tail; a fresh buffer has reader index 0.
        byte[] bytes = new byte[msg.readableBytes()];
        // Absolute read from index 0, so the reader index is left untouched and the buffer can
        // still be read; bytes before the current reader index are included.
        msg.getBytes(0, bytes);

        return new String(bytes, charset);
    }

    /**
     * 將String 轉換成{@link ByteBuf}
     *
     * @param msg     輸入內容
     * @param charset 輸入 Charset
     * @return 轉換後的結果
     */
    public static ByteBuf string2ByteBuf(String msg, final Charset charset) {
        // A null string gives a null buffer rather than an empty one, so callers must check for
        // null.
        if (msg == null) {
            return null;
        }
        byte[] bytes = msg.getBytes(charset);
        // Wraps the encoded array without copying, and the buffer needs no pooled release.
        return Unpooled.wrappedBuffer(bytes);
    }

    /**
     * Round-trip demo; with the same charset both ways the printed string matches the input.
     */
    public static void main(String[] args) {

        Charset charset = Charset.defaultCharset();

        ByteBuf buf = string2ByteBuf("aHello Netty!", charset);
        System.out.println(buf);
        String str = byteBuf2String(buf, charset);
        System.out.println(str);
    }

}
