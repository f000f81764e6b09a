package dalveza.esp.core.util;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Base64 decoding of strings, and streams that decode or encode Base64 as they are read.
 * Built on java.util.Base64; decoding skips line breaks and other characters outside the alphabet.
 */
public class Base64
{
    /** Option of {@link InputStream}: decode the Base64 text read from the wrapped stream. */
    public static final int DECODE = 0;
    /** Option of {@link InputStream}: encode the bytes read from the wrapped stream as Base64 text. */
    public static final int ENCODE = 1;

    /**
     * @param s - Base64 text
     * @return the decoded bytes
     */
    public static byte[] decode(String s)
    {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    /**
     * An input stream that decodes (the default) or encodes Base64 on the fly.
     */
    public static class InputStream extends FilterInputStream
    {
        private final boolean encode;
        private byte[] buffer = new byte[0];
        private int position;

        /**
         * @param in - the stream of Base64 text to decode
         */
        public InputStream(java.io.InputStream in)
        {
            this(in, DECODE);
        }

        /**
         * @param in - the stream to read
         * @param options - {@link Base64#ENCODE} to encode the stream, {@link Base64#DECODE} to decode it
         */
        public InputStream(java.io.InputStream in, int options)
        {
            super((options & ENCODE) == ENCODE ? in : java.util.Base64.getMimeDecoder().wrap(in));
            this.encode = (options & ENCODE) == ENCODE;
        }

        @Override
        public int read() throws IOException
        {
            if (!encode) {
                return super.read();
            }
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            if (!encode) {
                return super.read(b, off, len);
            }
            if (len == 0) {
                return 0;
            }
            if (position == buffer.length) {
                // whole groups of 3 bytes encode to text that can simply be concatenated
                buffer = java.util.Base64.getEncoder().encode(in.readNBytes(3 * 1024));
                position = 0;
                if (buffer.length == 0) {
                    return -1;
                }
            }
            int n = Math.min(len, buffer.length - position);
            System.arraycopy(buffer, position, b, off, n);
            position += n;
            return n;
        }
    }
}
