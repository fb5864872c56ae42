package org.welbevik.ipc;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.Region;
import org.allenex.common.Bytes;
import org.allenex.common.HBaseUtils;
import org.allenex.common.Utils;
import org.allenex.common.WelbevikConstants;
import org.allenex.exceptions.IllegalTermException;
import org.allenex.index.ColumnValues;
import org.allenex.meta.MetaScanner;
import org.allenex.meta.MetaTable;
import org.allenex.schema.InvertedField;
import org.allenex.types.DataType;
import org.welbevik.schema.FieldType;
import org.welbevik.schema.TagValidation;

/**
 * Maintains static tag definitions in the tag source region and pushes each add or delete to every
 * tag zone table; an added tag is declared in the lemon meta table of each table's group, which
 * gives its id there. A name split on ':' into BOOLTAG_OR_TAGTYPE_PARTS parts uses the whole name as
 * its row. A name with ENUMTAG_PARTS parts uses parts[0] as the row and '!_' + parts[1] as the
 * value column.
 */
public class HBaseTagSourceExecutor implements TagSourceExecutor {
	protected static final Log LOG = LogFactory
			.getLog(HBaseTagSourceExecutor.class);
	private HRegion region;
	private Connection connection;
	/**
	 * -1 means not loaded yet. The first getNextTagId seeds it from the region's current max tag
	 * id.
	 */
	protected AtomicInteger indexCounter = new AtomicInteger(-1);
	private final Object INDEX_LOCK = new Object();

	public HBaseTagSourceExecutor(Connection connection, HRegion region) {
		this.connection = connection;
		this.region = region;
	}

	@Override
	public void addStaticTag(String tagName) throws IOException {
		TagValidation.validateTerm(tagName);

		// The row lock on the tag name serializes check-then-insert for the same name.
		Region.RowLock rowLock = region.getRowLock(Bytes.toBytes(tagName));
		try {
			// check to see if existed
			boolean existed = checkStaticTagExisted(tagName);

			// if not existed, insert the static tag to tag source
			if (!existed) {
				insertStaticTag(tagName);
			}

		} finally {
			// release the rowLock
			if (rowLock != null) {
				rowLock.release();
			}
		}
	}

	@Override
	public void deleteStaticTag(String tagName) throws IOException {
		TagValidation.validateTerm(tagName);

		Region.RowLock rowLock = region.getRowLock(Bytes.toBytes(tagName));
		try {
			// check whether the tagField exists and get the tagValue count
			int checkResult = checkTagExistedAndCountTagValue(tagName);

			// if existed, remove the static tag from tag source
			if (checkResult != -1) {
				removeStaticTag(tagName, checkResult);
			}

		} finally {
			// release the rowLock
			if (rowLock != null) {
				rowLock.release();
			}
		}

	}

	private void insertStaticTag(String tagName) throws IOException {
		String[] parts = StringUtils.splitPreserveAllTokens(tagName, ':');
		Put put;
		int tagId = getNextTagId();

		LOG.info("Inserting a new tag: name=" + tagName + ", id=" + tagId);
		if (parts.length == TagValidation.BOOLTAG_OR_TAGTYPE_PARTS) {
			put = new Put(Bytes.toBytes(tagName));
			put.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
					WelbevikConstants.QUA_TAG_TYPE_BT, Bytes.toBytes(String
							.valueOf(FieldType.BOOLEAN.getV())));
			put.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
					WelbevikConstants.QUA_TAG_ID_BT,
					Bytes.toBytes(String.valueOf(tagId)));
		} else if (parts.length == TagValidation.ENUMTAG_PARTS) {
			// Enum values share their first part's row, and each value's id sits in its own '!_'
			// column.
			put = new Put(Bytes.toBytes(parts[0]));
			put.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
					WelbevikConstants.QUA_TAG_TYPE_BT,
					Bytes.toBytes(String.valueOf(FieldType.ENUM.getV())));
			put.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
					Bytes.toBytes("!_" + parts[1]),
					Bytes.toBytes(String.valueOf(tagId)));
		} else {
			throw new IllegalTermException(tagName, "");
		}

		// The region write comes first, so tag zones are only told about tags already stored.
		region.put(put);

		// notify tag zone table
		notifyTagZone(false, tagName, tagId);
	}

	private void removeStaticTag(String tagName, int tagValueCount)
			throws IOException {
		String[] parts = StringUtils.splitPreserveAllTokens(tagName, ':');
		Delete delete = null;

		if (parts.length == TagValidation.BOOLTAG_OR_TAGTYPE_PARTS) {
			delete = new Delete(Bytes.toBytes(tagName));
			delete.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
					WelbevikConstants.QUA_TAG_TYPE_BT);
			delete.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
					WelbevikConstants.QUA_TAG_ID_BT);
		} else if (parts.length == TagValidation.ENUMTAG_PARTS) {
			delete = new Delete(Bytes.toBytes(parts[0]));
			delete.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
					Bytes.toBytes("!_" + parts[1]));
			if (tagValueCount <= 1) {
				// Every value's put wrote a version of the type column, so all of them go.
				delete.addColumns(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
						WelbevikConstants.QUA_TAG_TYPE_BT);
			}
		} else {
			throw new IllegalTermException(tagName, "");
		}

		region.delete(delete);
		// notify tag zone table
		notifyTagZone(true, tagName, WelbevikConstants.INITIAL_TAGID);
	}

	private boolean checkStaticTagExisted(String tagName) throws IOException {
		String[] parts = StringUtils.splitPreserveAllTokens(tagName, ':');
		Get get = null;

		if (parts.length == TagValidation.BOOLTAG_OR_TAGTYPE_PARTS) {
			get = new Get(Bytes.toBytes(tagName));
			get.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
					WelbevikConstants.QUA_TAG_TYPE_BT);
		} else if (parts.length == TagValidation.ENUMTAG_PARTS) {
			get = new Get(Bytes.toBytes(parts[0]));
			get.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
					Bytes.toBytes("!_" + parts[1]));
		} else {
			throw new IOException("TagName is invalid. fieldName=" + tagName);
		}

		Result result = region.get(get);
		if (result != null && !result.isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param tagName
	 * @return -1 if the tag does not exist, otherwise the number of tag
	 *         value columns found
	 * @throws IOException
	 */
	private int checkTagExistedAndCountTagValue(String tagName)
			throws IOException {
		String[] parts = StringUtils.splitPreserveAllTokens(tagName, ':');
		Get get = null;

		// setup get command
		if (parts.length == TagValidation.BOOLTAG_OR_TAGTYPE_PARTS) {
			get = new Get(Bytes.toBytes(tagName));
			get.addColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES,
					WelbevikConstants.QUA_TAG_TYPE_BT);
		} else if (parts.length == TagValidation.ENUMTAG_PARTS) {
			// The whole row, so that the count covers every value stored beside this one.
			get = new Get(Bytes.toBytes(parts[0]));
			get.addFamily(WelbevikConstants.TAGSOURCE_FAMILY_BYTES);
		} else {
			throw new IOException("TagName is invalid. fieldName=" + tagName);
		}

		// execute get command
		Result result = region.get(get);
		if (result == null || result.isEmpty() || (parts.length == TagValidation.ENUMTAG_PARTS
				&& !result.containsColumn(WelbevikConstants.TAGSOURCE_FAMILY_BYTES, Bytes.toBytes("!_" + parts[1])))) {
			return -1;
		} else {
			Cell[] cells = result.rawCells();
			int count = 0;
			for (Cell cell : cells) {
				String qualifier = Bytes.toString(CellUtil.cloneQualifier(cell));
				// Only '!_' qualifiers are enum values, so the type column is never counted.
				if (qualifier.startsWith("!_")) {
					count++;
				}
			}
			return count;
		}
	}

	/**
	 * Ids continue after the stored max. For example, a max of 41 makes the next id 42.
	 */
	int getNextTagId() throws IOException {
		initCurrMaxTagId();
		return indexCounter.addAndGet(1);
	}

	void initCurrMaxTagId() throws IOException {
		// Double-checked so that only one thread scans the region. The AtomicInteger makes the
		// seeded value visible to the others.
		if (indexCounter.get() < 0) {
			synchronized (INDEX_LOCK) {
				if (indexCounter.get() < 0) {
					int currMaxPosition = MetaScanner.scanForMaxTagId(region);
					indexCounter.set(currMaxPosition);
				}
			}
		}
	}

	/**
	 * Declares a static tag in the lemon meta table of a tag zone table's group, where its zones
	 * and the loaders read the group's tags, and returns the id that the meta table gives it in
	 * that group. A tag already declared there keeps its id.
	 */
	private int declareStaticTag(String tagZoneTable, String tagName) throws IOException {
		String group = Utils.getTagHostGroupName(tagZoneTable);
		String[] parts = StringUtils.splitPreserveAllTokens(tagName, ':');
		ColumnValues values = parts.length == TagValidation.ENUMTAG_PARTS
				? ColumnValues.enumerableValues(Collections.singletonList(parts[1]))
				: ColumnValues.booleanValue();
		new MetaTable(connection).setCachingFields(TableName.valueOf(group),
				new InvertedField(parts[0], values, DataType.STRING, true));
		return Utils.getTagId(new MetaScanner(connection).scanCachableFieldsAsMap(group), tagName, null);
	}

	// notify tag zone table, delete=true, just delete a tag; false, add a tag with the id of the
	// table's group
	private void notifyTagZone(boolean delete, String tagName, int tagId) {
		// Notification is best effort. If the table lookup fails, notification is skipped. A
		// failure on one table, whether a zone refused or the call threw, is logged as an error and
		// the remaining tables are still notified; the caller never sees an error.
		List<String> tagZoneTables = null;
		try {
			tagZoneTables = HBaseUtils
					.getTagZoneTableNamesFromTagSource(region);
		} catch (IOException e) {
			LOG.warn("Get tag zone table name from tag source table failed.", e);
			return;
		}
		for (String tableName : tagZoneTables) {
			try {
				int zoneTagId = delete ? tagId : declareStaticTag(tableName, tagName);
				WelbevikClient welbevikClient = new WelbevikClient(connection,
						TableName.valueOf(tableName));
				if (welbevikClient.mutateStaticTag(delete, tagName, zoneTagId)) {
					LOG.info("Notify tag zone table successed : name=" + tagName
							+ ", id=" + zoneTagId);
				} else {
					LOG.error("Notify tag zone table " + tableName + " failed when "
							+ (delete ? "delete" : "add") + " a tag, fieldName="
							+ tagName);
				}
			} catch (Throwable t) {
				LOG.error("Notify tag zone table " + tableName + " failed when "
						+ (delete ? "delete" : "add") + " a tag, fieldName="
						+ tagName, t);
			}
		}
	}
}
