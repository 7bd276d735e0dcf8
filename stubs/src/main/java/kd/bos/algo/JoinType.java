/* Stand-in of the ERP platform that loads these plug-ins: how two DataSets are joined. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
