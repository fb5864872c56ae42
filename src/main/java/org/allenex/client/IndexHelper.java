/*
 * Writes index settings as string values into an HBase table descriptor. enableAutoIndex sets the
 * index and auto-index flags, a region count or a split-key string, and the index descriptors as
 * JSON; its region-count form also registers LemonCoprocessor. enableInvertedIndex sets only the
 * index flag and the region count or splits. Each method checks its arguments with Guava
 * Preconditions before it changes the descriptor.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.allenex.index.BitmapIndexDescriptor;
import org.allenex.ipc.LemonCoprocessor;
import org.allenex.json.JsonConverter;

public class IndexHelper {

  public static void enableAutoIndex(HTableDescriptor tableDescriptor, int regions, List<BitmapIndexDescriptor> indexes) {
    Preconditions.checkNotNull(tableDescriptor, "IndexService descriptor is null");
    Preconditions.checkArgument(regions > 0, "Illegal region number");
    Preconditions.checkArgument(indexes != null && indexes.size() > 0, "Index descriptors is empty");

    tableDescriptor.setValue("lemon.index.enabled", "true");
    tableDescriptor.setValue("lemon.autoindex.enabled", "true");
    // The region count is stored as a decimal string, so 8 becomes "8".
    tableDescriptor.setValue("lemon.index.regions", regions + "");

    try {
      // addCoprocessor's checked IOException is rethrown as IllegalStateException, so this method
      // declares no checked exception.
      tableDescriptor.addCoprocessor(LemonCoprocessor.class.getName());
    } catch (IOException e) {
      throw new IllegalStateException("Could not add coprocessor " + LemonCoprocessor.class.getName());
    }

    // All index descriptors are stored together as one JSON string from JsonConverter.
    tableDescriptor.setValue("lemon.index.meta", JsonConverter.convertIndexesToJSON(indexes));
  }

  public static void enableAutoIndex(HTableDescriptor tableDescriptor, String splits, List<BitmapIndexDescriptor> indexes) {
    Preconditions.checkNotNull(tableDescriptor, "IndexService descriptor is null");
    // StringUtils.isEmpty rejects both null and "".
    Preconditions.checkArgument(!StringUtils.isEmpty(splits), "Illegal split keys");
    Preconditions.checkArgument(indexes != null && indexes.size() > 0, "Index descriptors is empty");

    tableDescriptor.setValue("lemon.index.enabled", "true");
    tableDescriptor.setValue("lemon.autoindex.enabled", "true");
    // The split form stores the string as given and adds no coprocessor.
    tableDescriptor.setValue("lemon.index.splits", splits);

    tableDescriptor.setValue("lemon.index.meta", JsonConverter.convertIndexesToJSON(indexes));
  }

  public static void enableInvertedIndex(HTableDescriptor tableDescriptor, int regions) {
    Preconditions.checkNotNull(tableDescriptor, "IndexService descriptor is null");
    Preconditions.checkArgument(regions > 0, "Illegal region number");

    // No auto-index flag or index metadata is written; only the index flag and the layout are set.
    tableDescriptor.setValue("lemon.index.enabled", "true");
    tableDescriptor.setValue("lemon.index.regions", regions + "");
  }

  public static void enableInvertedIndex(HTableDescriptor tableDescriptor, String splits) {
    Preconditions.checkNotNull(tableDescriptor, "IndexService descriptor is null");
    Preconditions.checkArgument(!StringUtils.isEmpty(splits), "Illegal split keys");

    tableDescriptor.setValue("lemon.index.enabled", "true");
    tableDescriptor.setValue("lemon.index.splits", splits);
  }
}
