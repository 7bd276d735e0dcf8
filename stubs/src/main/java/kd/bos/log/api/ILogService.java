/* Stand-in of the ERP platform that loads these plug-ins: the operation log service. */
package kd.bos.log.api;

public interface ILogService {
}
