/*
 * Holds a posting-list builder around a fixed-size ByteBuffer and two static writers that take a
 * term with one or many entity keys.
 */
package org.allenex.ipc;

import java.nio.ByteBuffer;

public class PostingListProto {

    /**
     * As a non-static inner class, a builder can only be created through an enclosing
     * PostingListProto instance.
     */
    public class PostingListBuilder {
        private ByteBuffer buffer;

        public PostingListBuilder(int size) {
            this.buffer = ByteBuffer.allocate(size);
        }

        public ByteBuffer addTermAndEntities() {

            return buffer;
        }
    }

    public static byte[] writeTermAndEntityIDs(byte[] term, byte[] entityKey) {
        return null;
    }

    public static byte[] writeTermAndEntityIDs(byte[] term, byte[][] entityKeys) {
        return null;
    }

}
