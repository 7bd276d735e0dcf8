/*
 * Runs a parameter dialog for a calculation task. In beforeBindData it fills the form fields from
 * a JSON string that the opening form passes as the "defaultparam" custom parameter. When OK is
 * clicked, it writes the fields back into an Acawipcalwizard, serializes that to JSON, hands it to
 * the parent and closes. The same Acawipcalwizard type is used for reading and writing, so the
 * JSON the parent gets back has the same shape it sent. The "hideflag" parameter hides the OK and
 * Cancel buttons, which leaves the dialog with no way to return data.
 */
package kd.macc.cad.formplugin.settle;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.model.Acawipcalwizard;

import org.apache.commons.lang3.ObjectUtils;

public class CalcparamPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CalcparamPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered, so click() never sees Cancel and Cancel returns
        // nothing to the parent.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            this.returnDataToParent();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object defaultparam = getView().getFormShowParameter().getCustomParam("defaultparam");
        // When no parameter is passed, the fields keep their form defaults and hideflag is never
        // read.
        if(ObjectUtils.isNotEmpty(defaultparam)){
            Acawipcalwizard acawipcalwizard = null;
            try {
                acawipcalwizard = SerializationUtils.fromJsonString((String) defaultparam, Acawipcalwizard.class);
            }catch (Exception ex) {
                logger.info("CalcparamPlugin -> beforeBindData -> fromJsonString");
                acawipcalwizard = new Acawipcalwizard();
            }
            getModel().setValue("matlevelonecalout" ,acawipcalwizard.getMatlevelonecalout());
            getModel().setValue("allinvmatcalout" ,acawipcalwizard.getAllinvmatcalout());
            getModel().setValue("calcreduct" ,acawipcalwizard.getCalcreduct());
            getModel().setValue("calccmpanal" ,acawipcalwizard.getCalccmpanal());
            getModel().setValue("nestmatautorework" ,acawipcalwizard.getNestmatautorework());
            getModel().setValue("importfacttransfer" ,acawipcalwizard.getImportfacttransfer());
            getModel().setValue("calcsize" ,acawipcalwizard.getCalcsize());
            getModel().setValue("negaunitpricedeal" ,acawipcalwizard.getNegaunitpricedeal());
            // The scheme travels in the JSON as an id; returnDataToParent reads the field back as
            // a DynamicObject and stores its "id" again.
            getModel().setValue("calscheme" ,acawipcalwizard.getCalscheme());

            // This sits inside the defaultparam branch, so the buttons are hidden only when a
            // parameter string was also supplied.
            Boolean hideflag = (Boolean)this.getView().getFormShowParameter().getCustomParam("hideflag");
            if(hideflag != null && hideflag){
                this.getView().setVisible(false, new String[]{"btncancel","btnok"});
            }
        }
    }

    /**
     * Builds a new object from the current field values. The checkboxes are cast to Boolean and
     * calcsize to Integer. The scheme id is set only when a scheme is selected; otherwise the
     * object keeps its default. Data is returned before close() so the parent receives it.
     */
    private void returnDataToParent() {
        Acawipcalwizard acawipcalwizard = new Acawipcalwizard();
        acawipcalwizard.setMatlevelonecalout((Boolean) getModel().getValue("matlevelonecalout"));
        acawipcalwizard.setAllinvmatcalout((Boolean) getModel().getValue("allinvmatcalout"));
        acawipcalwizard.setCalcreduct((Boolean) getModel().getValue("calcreduct"));
        acawipcalwizard.setCalccmpanal((Boolean) getModel().getValue("calccmpanal"));
        acawipcalwizard.setNestmatautorework((Boolean) getModel().getValue("nestmatautorework"));
        acawipcalwizard.setImportfacttransfer((Boolean) getModel().getValue("importfacttransfer"));
        acawipcalwizard.setCalcsize((Integer) getModel().getValue("calcsize"));
        acawipcalwizard.setNegaunitpricedeal((Boolean) getModel().getValue("negaunitpricedeal"));
        DynamicObject calScheme = (DynamicObject) getModel().getValue("calscheme");
        if(calScheme != null)
            acawipcalwizard.setCalscheme(calScheme.getLong("id"));
        String filterString = SerializationUtils.toJsonString(acawipcalwizard);
        getView().returnDataToParent(filterString);
        getView().close();
    }
}
