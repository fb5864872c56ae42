/*
 * Encodes a TFilter as a serialized TaggingValue whose host ids are the UTF-8 bytes of each id,
 * and decodes those bytes back into raw id arrays in the same order.
 */
package org.allenex.filter;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welbevik.protobuf.WelbevikServiceProtos.TaggingValue;

/**
 * Carries a TFilter in a query request: its tag host ids as the host ids of a TaggingValue.
 */
public class WelbevikFilterUtil {

    public static ByteString toFilter(TFilter filter) {
        TaggingValue.Builder builder = TaggingValue.newBuilder();
        for (String tagHostId : filter.getTagHostIds()) {
            builder.addTagHostIds(ByteString.copyFromUtf8(tagHostId));
        }
        return builder.build().toByteString();
    }

    /**
     * @return the tag host ids of a filter made by toFilter
     */
    public static List<byte[]> toTagHostIds(ByteString filter) throws IOException {
        List<byte[]> tagHostIds = new ArrayList<>();
        // Throws InvalidProtocolBufferException, an IOException, when the bytes are not a
        // TaggingValue; the ids come back as bytes, not decoded into strings.
        for (ByteString tagHostId : TaggingValue.parseFrom(filter).getTagHostIdsList()) {
            tagHostIds.add(tagHostId.toByteArray());
        }
        return tagHostIds;
    }
}
