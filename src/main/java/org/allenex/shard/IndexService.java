/*
 * Declares an index's write entry points: synchronous single and batch writes of WriteStatus
 * records, and an asynchronous batch write that returns a future.
 */
package org.allenex.shard;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface IndexService {

    /**
     * 数据写入接口
     *
     */
    void write(WriteStatus writeStatus) throws IOException;

    /**
     * 数据写入接口
     *
     */
    void write(List<WriteStatus> writeStatus) throws IOException;

    /**
     * 异步方式写入数据
     */
    CompletableFuture<Void> writeAsync(List<WriteStatus> writeStatuses);

}
