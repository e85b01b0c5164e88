/*
 * Wraps an input stream and keeps a running total of the bytes consumed by each read and skip,
 * throwing InvalidContentLengthException as soon as that total goes past the threshold given at
 * construction. Available, close, mark and reset pass straight to the wrapped stream; reset leaves
 * the count unchanged, so bytes read again after a reset are counted again.
 */
package oracle.cloud.connector.impl;

import java.io.IOException;
import java.io.InputStream;

import oracle.cloud.connector.impl.filter.bodylength.InvalidContentLengthException;

/**
 * Wrapper around inputstream to count number of bytes read.
 */
public class CountingInputStream extends InputStream{
        private InputStream _in;
        private long _count = 0;
        /**
         * The count may equal this value: with a threshold of 100, reading exactly 100 bytes
         * passes, and the read that brings the count to 101 throws.
         */
        private long _threshold = 0;

        public CountingInputStream(InputStream inputStream, long threshold){
            _in = inputStream;
            _threshold = threshold;
        }

        @Override
        public int read() throws IOException {
            // A result of -1 (end of stream) adds nothing, but validate still runs.
            int read = _in.read();
            if (read != -1)
               ++_count;
            validate();
            return read;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int read = _in.read(b);
            if (read != -1)
                _count += read;
            validate();
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = _in.read(b, off, len);
            if (read != -1)
                _count += read;
            validate();
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = _in.skip(n);
            if (skipped != -1)
                _count += skipped;
            validate();
            return skipped;
        }

        @Override
        public int available() throws IOException {
            return _in.available();
        }

        @Override
        public void close() throws IOException {
            _in.close();
        }

        @Override
        public void mark(int limit) {
            _in.mark(limit);
        }

        @Override
        public void reset() throws IOException {
            _in.reset();
        }

        @Override
        public boolean markSupported() {
            return _in.markSupported();
        }

        /**
         * Return current count of bytes read.
         * @return number of bytes read.
         */
        public long getCount(){
            return _count;
        }

        private void validate(){
            if (_count > _threshold){
                // Thrown before the read returns, so the bytes just taken from the wrapped stream
                // never reach the caller.
                throw new InvalidContentLengthException(_threshold, _count);
            }
        }
    }
