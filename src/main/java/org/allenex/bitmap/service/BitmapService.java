package org.allenex.bitmap.service;

/**
 * a facade interface for bitmap service
 */
public interface BitmapService extends BitmapQueryService, BitmapWriteService, BitmapAdminService {

}
