/*
 * Holds entity ids for one tag, first in a list and, once the list reaches THRESHOLD_SIZE entries,
 * in a RoaringBitmap; add performs that switch and storeAsBitmap is never reset, while bitmap()
 * and size() read whichever form is current. Nothing here locks, so callers must synchronize.
 */
package org.welbevik.dynamictag;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * 注意这个类的方法是不是线程安全的，需要加synchronized锁
 * 
 */
public class DynamicTagContainer {

	public static final int THRESHOLD_SIZE = 100;

	private List<Integer> ids;
	private RoaringBitmap bitmap;
	private boolean storeAsBitmap;

	public DynamicTagContainer(int capacity) {
		// A capacity above 100 starts as a bitmap; zero or negative gets a default-sized list.
		if (capacity > THRESHOLD_SIZE) {
			bitmap = new RoaringBitmap();
			storeAsBitmap = true;
		} else {
			if (capacity > 0) {
				ids = new ArrayList<Integer>(capacity);
			} else {
				ids = new ArrayList<Integer>();
			}
			storeAsBitmap = false;
		}
	}

	public void add(int entityID) {
		if (!storeAsBitmap) {
			ids.add(entityID);
			// At 100 ids the list becomes a bitmap and is dropped; duplicates count toward the
			// 100, so the bitmap may hold fewer.
			if (ids.size() >= THRESHOLD_SIZE) {
				Integer[] tagIDs = ids.toArray(new Integer[0]);
				bitmap = RoaringBitmap.bitmapOf(ArrayUtils.toPrimitive(tagIDs));
				storeAsBitmap = true;
				ids = null;
			}
		} else {
			bitmap.add(entityID);
		}
	}

	public boolean isStoredAsBitmap() {
		return storeAsBitmap;
	}

	public List<Integer> getIds() {
		return ids;
	}

	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}

	public RoaringBitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(RoaringBitmap bitmap) {
		this.bitmap = bitmap;
	}

	public RoaringBitmap bitmap() {
		RoaringBitmap bitmap;
		if (storeAsBitmap) {
			bitmap = this.bitmap;
		} else {
			Integer[] tagHostArray = ids.toArray(new Integer[0]);
			bitmap = RoaringBitmap.bitmapOf(ArrayUtils.toPrimitive(tagHostArray));
		}
		return bitmap;
	}

	public int size() {
		if (storeAsBitmap) {
			return bitmap.getCardinality();
		} else {
			return ids.size();
		}
	}
}
