/*
 * Stand-in for Hadoop's SnappyCodec, which needs the native libhadoop that this machine lacks.
 * It keeps Hadoop's block stream format and hands the compression to the served snappy-java.
 * Placed before hadoop-common on the classpath of the tests and of bin/start-hbase.sh (see README).
 */
package org.apache.hadoop.io.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.xerial.snappy.Snappy;

public class SnappyCodec implements Configurable, CompressionCodec {

    private Configuration conf;

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    private int bufferSize() {
        return conf == null ? 256 * 1024 : conf.getInt("io.compression.codec.snappy.buffersize", 256 * 1024);
    }

    @Override
    public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
        return createOutputStream(out, createCompressor());
    }

    @Override
    public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor) throws IOException {
        int bufferSize = bufferSize();
        // the largest snappy expansion of a block, so one compressed block fits the stream's buffer
        int overhead = bufferSize / 6 + 32;
        return new BlockCompressorStream(out, compressor, bufferSize, overhead);
    }

    @Override
    public Class<? extends Compressor> getCompressorType() {
        return SnappyCompressor.class;
    }

    @Override
    public Compressor createCompressor() {
        return new SnappyCompressor();
    }

    @Override
    public CompressionInputStream createInputStream(InputStream in) throws IOException {
        return createInputStream(in, createDecompressor());
    }

    @Override
    public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor) throws IOException {
        return new BlockDecompressorStream(in, decompressor, bufferSize());
    }

    @Override
    public Class<? extends Decompressor> getDecompressorType() {
        return SnappyDecompressor.class;
    }

    @Override
    public Decompressor createDecompressor() {
        return new SnappyDecompressor();
    }

    @Override
    public String getDefaultExtension() {
        return ".snappy";
    }

    /**
     * Collects the input of one block until finish(), then gives out its snappy form.
     */
    public static class SnappyCompressor implements Compressor {
        private byte[] input = new byte[0];
        private int inputLength;
        private byte[] output;
        private int outputOffset;
        private boolean finish;
        private long bytesRead;
        private long bytesWritten;

        @Override
        public void setInput(byte[] b, int off, int len) {
            if (inputLength + len > input.length) {
                input = Arrays.copyOf(input, Math.max(inputLength + len, input.length * 2));
            }
            System.arraycopy(b, off, input, inputLength, len);
            inputLength += len;
            bytesRead += len;
        }

        @Override
        public boolean needsInput() {
            // Unlike Hadoop's SnappyCompressor, which stops taking input once its fixed buffer of
            // bufferSize bytes is full, this one takes input until finish() and grows its array to
            // hold the whole block.
            return !finish;
        }

        @Override
        public void setDictionary(byte[] b, int off, int len) {
        }

        @Override
        public long getBytesRead() {
            return bytesRead;
        }

        @Override
        public long getBytesWritten() {
            return bytesWritten;
        }

        @Override
        public void finish() {
            finish = true;
        }

        @Override
        public boolean finished() {
            return finish && output != null && outputOffset == output.length;
        }

        @Override
        public int compress(byte[] b, int off, int len) throws IOException {
            // Hadoop's compressor compresses whatever input it holds on each call. This one
            // instead returns 0 until finish() has been called, then compresses everything at once
            // and hands the result out over later calls.
            if (!finish) {
                return 0;
            }
            if (output == null) {
                output = new byte[Snappy.maxCompressedLength(inputLength)];
                output = Arrays.copyOf(output, Snappy.compress(input, 0, inputLength, output, 0));
                outputOffset = 0;
            }
            int n = Math.min(len, output.length - outputOffset);
            System.arraycopy(output, outputOffset, b, off, n);
            outputOffset += n;
            bytesWritten += n;
            return n;
        }

        @Override
        public void reset() {
            inputLength = 0;
            output = null;
            outputOffset = 0;
            finish = false;
            bytesRead = 0;
            bytesWritten = 0;
        }

        @Override
        public void end() {
        }

        @Override
        public void reinit(Configuration conf) {
            reset();
        }
    }

    /**
     * Uncompresses each compressed block it is given and hands out the result.
     */
    public static class SnappyDecompressor implements Decompressor {
        private byte[] output = new byte[0];
        private int outputOffset;
        private boolean decompressed;

        @Override
        public void setInput(byte[] b, int off, int len) {
            try {
                output = new byte[Snappy.uncompressedLength(b, off, len)];
                Snappy.uncompress(b, off, len, output, 0);
            } catch (IOException e) {
                throw new IllegalArgumentException("Corrupt snappy block", e);
            }
            outputOffset = 0;
            decompressed = true;
        }

        @Override
        public boolean needsInput() {
            return outputOffset == output.length;
        }

        @Override
        public void setDictionary(byte[] b, int off, int len) {
        }

        @Override
        public boolean needsDictionary() {
            return false;
        }

        @Override
        public boolean finished() {
            return decompressed && outputOffset == output.length;
        }

        @Override
        public int decompress(byte[] b, int off, int len) {
            int n = Math.min(len, output.length - outputOffset);
            System.arraycopy(output, outputOffset, b, off, n);
            outputOffset += n;
            return n;
        }

        @Override
        public int getRemaining() {
            return 0;
        }

        @Override
        public void reset() {
            output = new byte[0];
            outputOffset = 0;
            decompressed = false;
        }

        @Override
        public void end() {
        }
    }
}
