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
        // Sized by readableBytes, so only the unread bytes are copied.
        byte[] bytes = new byte[msg.readableBytes()];
        // Absolute read from the reader index, so the reader index is left untouched and the
        // buffer can still be read.
        msg.getBytes(msg.readerIndex(), bytes);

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
