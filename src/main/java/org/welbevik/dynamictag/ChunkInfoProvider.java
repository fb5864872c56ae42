/*
 * Maps a row to a ByteBuffer chunk key and compares two rows.
 */
package org.welbevik.dynamictag;

import java.nio.ByteBuffer;

/**
 * @Info : 一个callback接口 ， tagZone的flush的回调，用于获取一个cell的chunkKey，决定刷到哪里
 * 
 */
public interface ChunkInfoProvider {
	ByteBuffer getChunkKey(byte[] row);
	
	int compare(byte[] rowA, byte[] rowB);

}
