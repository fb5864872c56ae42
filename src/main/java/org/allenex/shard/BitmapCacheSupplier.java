/*
 * Builds a BitmapCache for a shard. It reads the tag metadata of the shard's entity table with
 * retries, creates the cache, flattens each tag into terms, and registers one empty Bitmap per
 * term, keyed by the term's value. It returns null when the metadata read or the cache creation
 * fails. get does not call initialize, so restoring from a checkpoint stays with the caller.
 */
package org.allenex.shard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Connection;
import org.allenex.bitmap.Bitmap;
import org.allenex.common.RetriableAction;
import org.allenex.meta.MetaScanner;
import org.welbevik.schema.EnumTag;
import org.welbevik.schema.EnumTagItem;
import org.welbevik.schema.FlatTag;
import org.welbevik.schema.Flattable;
import org.welbevik.schema.Tag;

public class BitmapCacheSupplier implements Supplier<BitmapCache> {

  private final static Log LOG = LogFactory.getLog(BitmapCacheSupplier.class);

  private String entityTable;
  private Shard shard;
  private Configuration conf;
  private Connection connection;

  public BitmapCacheSupplier(Shard shard) {
    this.entityTable = shard.getEntityTable();
    this.shard = shard;
    this.conf = shard.getConf();
    this.connection = shard.getConnection();
  }

  @Override
  public BitmapCache get() {
    MetaScanner scanner = new MetaScanner(connection);
    List<Tag> tags = readWithRetries(scanner);
    // A null list is the failure return of TermMetaLoadAction, so no cache is built.
    if (tags == null) {
      return null;
    }

    BitmapCache cache;
    try {
      cache = new BitmapCache(conf, shard);
    } catch (IOException e) {
      LOG.error("Create lemon cache failed.", e);
      return null;
    }

    List<FlatTag> flatTags = new ArrayList<>();

    // A flattable tag gives at most one term. Any other tag is cast to EnumTag and gives one term
    // per item whose term is non-null.
    for (Tag tag : tags) {
      if (tag.isFlattable()) {
        Flattable flattable = (Flattable) tag;
        FlatTag flatTag = flattable.flatTerm();
        if (flatTag != null) {
          flatTags.add(flatTag);
        }
      } else {
        EnumTag enumTag = (EnumTag) tag;
        Iterator<EnumTagItem> iterator = enumTag.iterator();
        while (iterator.hasNext()) {
          EnumTagItem tagItem = iterator.next();
          FlatTag flatTag = tagItem.flatTerm();
          if (flatTag != null) {
            flatTags.add(flatTag);
          }
        }
      }
    }

    // The setting must exactly match the name of a ConsistencyLevel constant; otherwise valueOf
    // throws. SOFT is the default, as in BitmapCache.addNewBitmap.
    Bitmap.ConsistencyLevel consistencyLevel = Bitmap.ConsistencyLevel.valueOf(conf.get
        ("lemon.consistency.level", "SOFT"));

    for (FlatTag flatTag : flatTags) {
      Bitmap bitmap = new Bitmap(flatTag.getTagID(), consistencyLevel);
      // restoreBitmap keeps the first bitmap stored under a key, so a later duplicate term value
      // is ignored.
      cache.restoreBitmap(flatTag.getValue(), bitmap);
    }

    return cache;
  }

  /**
   * Wraps the metadata scan for RetriableAction; its null failure return is what get checks.
   */
  public class TermMetaLoadAction extends RetriableAction<List<Tag>> {

    private String entityTable;
    private MetaScanner scanner;

    public TermMetaLoadAction(String entityTable, MetaScanner scanner, int maxRetries, int
        logDumpThreshold) {
      super(maxRetries, logDumpThreshold);
      this.entityTable = entityTable;
      this.scanner = scanner;
    }

    @Override
    protected String getActionName() {
      return "TermLoadAction";
    }

    @Override
    protected List<Tag> failureReturn() {
      return null;
    }

    @Override
    protected List<Tag> execute() throws IOException {
      return scanner.scanCachableFieldsAsList(entityTable);
    }

  }

  private List<Tag> readWithRetries(MetaScanner scanner) {
    // Same keys and defaults that BitmapCache reads for its own retry settings.
    int maxRetries = conf.getInt("lemon.tagzone.tagloader.maxretries", 100);
    int threshold = conf.getInt("lemon.tagzone.logdump.threshold", 10);
    TermMetaLoadAction loadAction = new TermMetaLoadAction(entityTable, scanner, maxRetries,
        threshold);
    return loadAction.executeWithRetries();
  }

}
