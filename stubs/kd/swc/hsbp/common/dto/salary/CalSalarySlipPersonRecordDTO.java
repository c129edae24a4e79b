// Stand-in for the suite base module's DTO of one cal person's release state in a release batch's result.
package kd.swc.hsbp.common.dto.salary;

public class CalSalarySlipPersonRecordDTO {
    private Long calPersonId;
    private String releaseState;

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public String getReleaseState() {
        return releaseState;
    }

    public void setReleaseState(String releaseState) {
        this.releaseState = releaseState;
    }
}
