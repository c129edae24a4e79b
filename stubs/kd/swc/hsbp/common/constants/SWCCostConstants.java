// Stand-in for the suite base module's cost constants: the source types of cost configurations and the mapping objects.
package kd.swc.hsbp.common.constants;

public class SWCCostConstants {
    /** 薪酬项目 */
    public static final Long COST_TYPE_ITEM = 1010L;
    /** 行政组织 */
    public static final Long COST_TYPE_DEPT = 1030L;
    /** 岗位 */
    public static final Long COST_TYPE_POST = 1050L;
    /** 人员 */
    public static final Long COST_TYPE_EMP = 1060L;
    /** 薪资档案 */
    public static final Long COST_TYPE_SALARYFILE = 1070L;
    /** 薪资档案-薪酬项目 */
    public static final Long COST_TYPE_SALARYFILEITEM = 1080L;
    /** 映射对象：薪酬项目 */
    public static final Long MAPOBJ_SALARYITEM = 1010L;
    /** 映射对象：计薪人员分组 */
    public static final Long MAPOBJ_PAYROLLGROUP = 1020L;
}
