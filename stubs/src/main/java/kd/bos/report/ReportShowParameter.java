/* Stand-in of the ERP platform that loads these plug-ins: what a report form is opened with. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    public String toString() {
        return super.toString().replace("}", ", query=" + (queryParam != null) + "}");
    }
}
