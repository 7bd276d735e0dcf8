/*
 * Closing of the DataSets a query opened.
 */
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

public class DataSetUtils {
    /** Closes each set that was opened. */
    public static void colse(DataSet[] dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
