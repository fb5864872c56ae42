/*
 * Static tag operations that TagSourceCoprocessor forwards each RPC to.
 */
package org.welbevik.ipc;

import java.io.IOException;

public interface TagSourceExecutor {
    
    void addStaticTag(String tagName) throws IOException;
    
    void deleteStaticTag(String tagName) throws IOException;
}
