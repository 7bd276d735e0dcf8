/* Stand-in of the ERP platform that loads these plug-ins: a business error shown to the user. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
