// Stand-in for the suite base module's DTO of one salary slip of a repeated release: the release's settings and one person's structure.
package kd.swc.hsbp.common.dto.salary;

public class RepeatSalarySlipDTO extends SalarySlipDTO {
    private SalaryCalTableDTO salaryCalTableDTO;

    public SalaryCalTableDTO getSalaryCalTableDTO() {
        return salaryCalTableDTO;
    }

    public void setSalaryCalTableDTO(SalaryCalTableDTO salaryCalTableDTO) {
        this.salaryCalTableDTO = salaryCalTableDTO;
    }
}
