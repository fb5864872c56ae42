/*
 * Checks the wire forms between the client side and IndexCoprocessor: request filters must keep
 * their payload after HBase turns them into protobuf and back, and per-shard responses must pack
 * into a count cell and an entity-list cell. Requests are read back from the comparator value of
 * the received filter, answers through IndexCellWrapper.
 */
package org.allenex.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.allenex.client.IndexQuery;
import org.allenex.common.Bytes;
import org.allenex.common.IndexCellWrapper;
import org.allenex.filter.IndexQueryFilter;
import org.allenex.filter.ListKeysFilter;
import org.allenex.filter.PagingQueryFilter;
import org.allenex.protobuf.LemonServices;
import org.allenex.shard.QueryService;
import org.junit.Test;

/**
 * The requests and answers between LemonClient and IndexCoprocessor, as they cross HBase's RPC.
 */
public class IndexWireFormatTest {

    /**
     * HBase sends a filter by class name and rebuilds it with the first parseFrom it finds, so the
     * server sees a plain SingleColumnValueFilter: the request must survive that.
     */
    private static SingleColumnValueFilter overTheWire(Filter filter) throws Exception {
        // Converts to the protobuf filter message and back, the same conversion an RPC applies.
        Filter received = ProtobufUtil.toFilter(ProtobufUtil.toFilter(filter));
        assertEquals(SingleColumnValueFilter.class, received.getClass());
        return (SingleColumnValueFilter) received;
    }

    @Test
    public void requestFiltersSurviveHBaseSerialization() throws Exception {
        IndexQuery query = IndexQuery.builder().setQuery("+color:red -size:L").setCaching(5).build();

        // The query request travels as the comparator value, marked by the QUERY_HINT qualifier;
        // request id and start shard go in with it.
        SingleColumnValueFilter q = overTheWire(IndexQueryFilter.builder().setRequest(query).setRequestId(42L)
                .setStartShard(Bytes.toBytes("j")).build());
        assertArrayEquals(RpcRequestWrapper.QUERY_HINT, q.getQualifier());
        LemonServices.QueryRequest request = LemonServices.QueryRequest.parseFrom(q.getComparator().getValue());
        assertEquals("+color:red -size:L", request.getCondition());
        assertEquals(42L, request.getRequestID());
        assertEquals(5, request.getCaching());
        assertFalse(request.getCountOnly());
        assertEquals("j", request.getStartShard().toStringUtf8());

        // 70000 is above 65535, so ids that need more than two bytes must round trip as well.
        SingleColumnValueFilter l = overTheWire(ListKeysFilter.builder().setEntityIds(Arrays.asList(3, 7, 70000)).build());
        assertArrayEquals(RpcRequestWrapper.LISTKEYS_HINT, l.getQualifier());
        assertEquals(Arrays.asList(3, 7, 70000), ListKeysFilter.resolve(l.getComparator().getValue()));

        // The paging form wraps a whole query request, so its condition and id are read through
        // getQuery.
        SingleColumnValueFilter p = overTheWire(PagingQueryFilter.builder().setQuery(query).setRequestId(43L)
                .setStart(10).setLimit(20).build());
        assertArrayEquals(RpcRequestWrapper.PAGING_QUERY_HINT, p.getQualifier());
        LemonServices.PagingQueryRequest paging = PagingQueryFilter.resolve(p.getComparator().getValue());
        assertEquals(10, paging.getStart());
        assertEquals(20, paging.getLimit());
        assertEquals("+color:red -size:L", paging.getQuery().getCondition());
        assertEquals(43L, paging.getQuery().getRequestID());
    }

    private static QueryService.ResponsePerShard response(int shard, boolean failed, Integer... ids) {
        QueryService.ResponsePerShard r = new QueryService.ResponsePerShard();
        r.setShard(shard);
        r.setFailed(failed);
        // The count is the number of ids given, so a failed shard with no ids reports zero.
        r.setCount(ids.length);
        r.setEntities(Arrays.asList(ids));
        return r;
    }

    @Test
    public void packedAnswerCarriesCountsFailuresAndFirstIds() throws Exception {
        ConcurrentSkipListMap<byte[], QueryService.ResponsePerShard> responses =
                new ConcurrentSkipListMap<>(Bytes.BYTES_COMPARATOR);
        // Keys are shard start keys in BYTES_COMPARATOR order; "!!" sorts before "j" and "q", so
        // it is reached last when the walk starts at j and wraps around.
        responses.put(Bytes.toBytes("!!"), response(11, false, 1, 2, 3));
        responses.put(Bytes.toBytes("j"), response(22, true));
        responses.put(Bytes.toBytes("q"), response(33, false, 5, 6));
        LemonServices.QueryRequest request = LemonServices.QueryRequest.newBuilder().setCondition("a")
                .setRequestID(99L).setCaching(4).setStartShard(ByteString.copyFromUtf8("j")).build();

        List<Cell> cells = new ArrayList<>();
        // The first cell holds the counts, the second the entity ids.
        IndexCoprocessor.buildResultCells(99L, request, responses, cells);
        assertEquals(2, cells.size());

        // counts in walk order from the start shard, the failed shard flagged
        List<IndexCellWrapper.Count> counts = IndexCellWrapper.readCount(cells.get(0));
        assertEquals(3, counts.size());
        assertEquals(Arrays.asList(22, 33, 11), Arrays.asList(counts.get(0).getShardId(), counts.get(1).getShardId(),
                counts.get(2).getShardId()));
        assertTrue(counts.get(0).isFailed());
        assertFalse(counts.get(1).isFailed() || counts.get(2).isFailed());
        // The counts 0, 2 and 3 follow from the ids given to shards 22, 33 and 11 in that walk
        // order.
        assertEquals(Arrays.asList(0, 2, 3), Arrays.asList(counts.get(0).getCount(), counts.get(1).getCount(),
                counts.get(2).getCount()));

        // at most 'caching' ids, taken in the same walk order
        List<IndexCellWrapper.EntityList> lists = IndexCellWrapper.readEntityList(cells.get(1));
        // Caching 4 is filled by shard 33's two ids and then 1 and 2 from shard 11; its third id
        // is dropped, and the failed shard, having no ids, gets no list.
        assertEquals(2, lists.size());
        assertEquals(33, (int) lists.get(0).getShardId());
        assertEquals(Arrays.asList(5, 6), lists.get(0).getIds());
        assertEquals(11, (int) lists.get(1).getShardId());
        assertEquals(Arrays.asList(1, 2), lists.get(1).getIds());
        // The entity cell's row starts with the request id 99 as an 8-byte long.
        assertEquals(99L, Bytes.toLong(cells.get(1).getRowArray(), cells.get(1).getRowOffset()));
    }
}
