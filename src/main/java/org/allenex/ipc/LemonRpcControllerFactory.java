/*
 * Wraps every controller built by the base RpcControllerFactory in a LemonRpcController, whichever
 * overload is called. The wrapper adds a priority setter keyed on a table: system tables get
 * SYSTEMTABLE_QOS, and all other tables, or a null name, get 2.
 */
package org.allenex.ipc;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CellScannable;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ipc.DelegatingPayloadCarryingRpcController;
import org.apache.hadoop.hbase.ipc.PayloadCarryingRpcController;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;

public class LemonRpcControllerFactory extends RpcControllerFactory {
    public LemonRpcControllerFactory(Configuration conf) {
        super(conf);
    }

    @Override
    public PayloadCarryingRpcController newController() {
        return new LemonRpcController(super.newController());
    }

    @Override
    public PayloadCarryingRpcController newController(CellScanner cellScanner) {
        return new LemonRpcController(super.newController(cellScanner));
    }

    @Override
    public PayloadCarryingRpcController newController(List<CellScannable> cellIterables) {
        return new LemonRpcController(super.newController(cellIterables));
    }

    public static class LemonRpcController extends DelegatingPayloadCarryingRpcController {
        public LemonRpcController(PayloadCarryingRpcController delegate) {
            super(delegate);
        }

        /**
         * Overloads the inherited int setPriority, which receives the chosen value, so a null
         * table name still sets 2 rather than failing.
         */
        public void setPriority(TableName tn) {
            int priority = tn != null && tn.isSystemTable() ? HConstants.SYSTEMTABLE_QOS : 2;
            setPriority(priority);
        }
    }
}
