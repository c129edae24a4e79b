// Stand-in for the suite base module's DTO of a salary slip's notice: channel and template scene.
package kd.swc.hsbp.common.dto.salary;

public class CalSalarySlipMSGDTO {
    private String notifyType;
    private String tplScenel;

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTplScenel() {
        return tplScenel;
    }

    public void setTplScenel(String tplScenel) {
        this.tplScenel = tplScenel;
    }
}
