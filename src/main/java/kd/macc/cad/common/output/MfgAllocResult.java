/*
 * What an allocation run hands back to the page: the messages of the bills it could not allocate
 * and how the run ended (AllocResultEnum).
 */
package kd.macc.cad.common.output;

import java.util.ArrayList;
import java.util.List;

public class MfgAllocResult {
    private List<String> verifyMsgs = new ArrayList<>();
    private String allocStatus;

    public List<String> getVerifyMsgs() {
        return verifyMsgs;
    }

    public void setVerifyMsgs(List<String> verifyMsgs) {
        this.verifyMsgs = verifyMsgs;
    }

    public String getAllocStatus() {
        return allocStatus;
    }

    public void setAllocStatus(String allocStatus) {
        this.allocStatus = allocStatus;
    }
}
