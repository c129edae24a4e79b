// Stand-in for the suite base module's DTO of the salary structure of one salary slip: items, summary, pay flow and the other items.
package kd.swc.hsbp.common.dto.salary;

import java.util.List;

import kd.swc.hsbp.common.dto.salary.item.BizItemInfoDTO;
import kd.swc.hsbp.common.dto.salary.item.FetchItemInfoDTO;
import kd.swc.hsbp.common.dto.salary.item.SupportItemInfoDTO;

public class StructureSalaryDTO {
    private List<SalaryItemInfoDTO> salaryItemInfoDTOList;
    private SummaryInfoDTO summaryInfoDTO;
    private List<IssueFlowInfoDTO> issueFlowInfoDTOList;
    private List<BizItemInfoDTO> bizItemInfoDTOList;
    private List<FetchItemInfoDTO> fetchItemInfoDTOList;
    private List<SupportItemInfoDTO> supportItemInfoDTOList;

    public List<SalaryItemInfoDTO> getSalaryItemInfoDTOList() {
        return salaryItemInfoDTOList;
    }

    public StructureSalaryDTO setSalaryItemInfoDTOList(List<SalaryItemInfoDTO> salaryItemInfoDTOList) {
        this.salaryItemInfoDTOList = salaryItemInfoDTOList;
        return this;
    }

    public SummaryInfoDTO getSummaryInfoDTO() {
        return summaryInfoDTO;
    }

    public StructureSalaryDTO setSummaryInfoDTO(SummaryInfoDTO summaryInfoDTO) {
        this.summaryInfoDTO = summaryInfoDTO;
        return this;
    }

    public List<IssueFlowInfoDTO> getIssueFlowInfoDTOList() {
        return issueFlowInfoDTOList;
    }

    public StructureSalaryDTO setIssueFlowInfoDTOList(List<IssueFlowInfoDTO> issueFlowInfoDTOList) {
        this.issueFlowInfoDTOList = issueFlowInfoDTOList;
        return this;
    }

    public List<BizItemInfoDTO> getBizItemInfoDTOList() {
        return bizItemInfoDTOList;
    }

    public StructureSalaryDTO setBizItemInfoDTOList(List<BizItemInfoDTO> bizItemInfoDTOList) {
        this.bizItemInfoDTOList = bizItemInfoDTOList;
        return this;
    }

    public List<FetchItemInfoDTO> getFetchItemInfoDTOList() {
        return fetchItemInfoDTOList;
    }

    public StructureSalaryDTO setFetchItemInfoDTOList(List<FetchItemInfoDTO> fetchItemInfoDTOList) {
        this.fetchItemInfoDTOList = fetchItemInfoDTOList;
        return this;
    }

    public List<SupportItemInfoDTO> getSupportItemInfoDTOList() {
        return supportItemInfoDTOList;
    }

    public StructureSalaryDTO setSupportItemInfoDTOList(List<SupportItemInfoDTO> supportItemInfoDTOList) {
        this.supportItemInfoDTOList = supportItemInfoDTOList;
        return this;
    }
}
