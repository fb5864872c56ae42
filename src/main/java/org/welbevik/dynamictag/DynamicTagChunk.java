package org.welbevik.dynamictag;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.ArrayUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * Collects dynamic tags for one chunk key, one container per term. Adds are rejected once freeze()
 * is called, so a flush can read the containers. Adds and freeze() hold this chunk's monitor, so
 * no add is still running once freeze() returns.
 */
public class DynamicTagChunk {
	private String chunkKey;
	private Map<String, DynamicTagContainer> dynamicTags = new ConcurrentHashMap<String, DynamicTagContainer>();
	private volatile boolean frozen = false;

	public DynamicTagChunk(String chunkKey) {
		this.chunkKey = chunkKey;
	}

	public synchronized void addDynamicTag(String chunkKey, String term, int tagHost)
			throws IOException {
		// The key is passed again so that a cell routed to the wrong chunk fails at once instead
		// of mixing into this chunk's tags.
		if (!this.chunkKey.equals(chunkKey)) {
			String msg = "Stream tag " + term
					+ " with chunk key " + chunkKey
					+ " does not belong to current chunk " + this.chunkKey;
			throw new WrongChunkException(msg);
		}

		// Callers are expected to retry elsewhere after ImmutableChunkException; adds do not
		// wait for the flush.
		if (frozen) {
			throw new ImmutableChunkException("Chunk " + chunkKey
					+ " is immutable since it has been freezed for flushing");
		}

		DynamicTagContainer container = dynamicTags.get(term);
		if (container == null) {
			container = new DynamicTagContainer(0);
			// If two threads create the same term, putIfAbsent keeps one container and the other
			// thread adopts it, so no id is lost.
			DynamicTagContainer existContainer = dynamicTags.putIfAbsent(term,
					container);
			if (existContainer != null) {
				container = existContainer;
			}
		}

		// DynamicTagContainer is not thread-safe, so every add and every read while unfrozen holds
		// its monitor.
		synchronized (container) {
			container.add(tagHost);
		}
	}

	public synchronized void freeze() {
		frozen = true;
	}

	public Map<String, DynamicTagContainer> getDynamicTags() {
		return dynamicTags;
	}

	/**
	 * Returns null for an unknown term.
	 */
	public RoaringBitmap bitmap(String tagKey) {
		RoaringBitmap bitmap;
		Integer[] ids;
		DynamicTagContainer container = dynamicTags.get(tagKey);
		if (container == null)
			return null;

		// When frozen and in bitmap mode, the stored bitmap itself is returned, not a copy.
		if (frozen) {
			bitmap = container.bitmap();
		} else {
			// While unfrozen, the result is built as a copy under the lock so later adds don't
			// change it.
			synchronized (container) {
				if (container.isStoredAsBitmap()) {
					bitmap = container.getBitmap().clone();
				} else {
					ids = container.getIds().toArray(new Integer[0]);
					bitmap = RoaringBitmap.bitmapOf(ArrayUtils.toPrimitive(ids));
				}
			}
		}
		return bitmap;
	}

	public String getChunkKey() {
		return chunkKey;
	}
}
