/* Stand-in of the ERP platform that loads these plug-ins: the query a report runs when it opens. */
package kd.bos.entity.report;

public class ReportQueryParam {
}
