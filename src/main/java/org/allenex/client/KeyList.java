/*
 * Holds the keys returned by an action, or a failure with no keys; iteration, size and contains
 * all treat a missing list as empty. Instances come from package-private factories, and the empty
 * response is one shared instance.
 */
package org.allenex.client;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.allenex.common.Bytes;
import org.allenex.exceptions.ActionException;

/**
 * Standard list of result keys. 
 */
public class KeyList extends ActionResponse implements Iterable<byte[]> {
  public static KeyList EMPTY_LIST = new KeyList(Lists.<byte[]> newArrayList());

  private List<byte[]> keys;
  
  @Override
  public Iterator<byte[]> iterator() {
    if (this.keys == null) {
      return Collections.emptyIterator();
    }
    return this.keys.iterator();
  }  
  
  KeyList(List<byte[]> keys) {
    this.keys = keys;
  }

  KeyList(String message, IOException exception) {
    // The failure form leaves keys null, which is why keys() can return null while iterator(),
    // size() and contains() guard against it.
    withRemoteException(message, exception);
  }
  
  public List<byte[]> keys() {
    return this.keys;
  }
  
  public int size() {
    if (this.keys == null) {
      return 0;
    }
    return this.keys.size();
  }
  
  public boolean contains(byte[] key) {
    if (this.keys == null) {
      return false;
    }
    // Linear scan comparing byte contents, not array identity; two distinct arrays both holding
    // {1, 2} match.
    for (byte[] k : this.keys) {
      if (Bytes.equals(key, k)) {
        return true;
      }
    }
    return false;
  }
  
  static KeyList failureResponse(String message) {
    return new KeyList(message, ActionException.localException(message));
  }
  
  static KeyList failureResponse(String message, IOException exception) {
    return new KeyList(message, exception);
  }
  
  static KeyList normalResponse(List<byte[]> keys) {
    return new KeyList(keys);
  }
  
  static KeyList emptyResponse() {
    return EMPTY_LIST;
  }
}
