/* Stand-in of the ERP platform that loads these plug-ins: a holder of one value, filled by the callee. */
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
