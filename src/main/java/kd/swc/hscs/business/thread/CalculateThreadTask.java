/*
 * Runs one CalculationService pass for one slice of person ids, as a Callable for a thread pool.
 * The constructor only stores its inputs. call() restores the caller's request context, hands
 * every input to a new CalculationService and runs calculate(). The result is always null, so a
 * caller waiting on the Future learns only that the work finished or the exception it threw.
 */
package kd.swc.hscs.business.thread;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.service.CalculationService;
import kd.swc.hscs.common.vo.CalParamVO;

/**
 * 计算多线程任务
 *
 */
public class CalculateThreadTask implements Callable<String> {

    /**
     * 单次取数人员
     */
    private List<Long> calPersonIdList ;

    /**
     * 计算对象
     */
    private FormulaParse formulaParse ;

    /**
     * 计算对象
     */
    private FormulaParse convertFormulaCal ;

    /**
     * 线程计算对象
     */
    private volatile Map<String, FormulaParse> threadClassMap ;

    /**
     * 计算参数
     */
    private CalParamVO calParamVO ;

    /**
     * 请求上下文
     */
    private RequestContext requestContext ;

    /**
     * The map and both FormulaParse objects are stored as given, not copied. Every task built with
     * the same instances therefore reaches the same objects through its CalculationService.
     */
    public CalculateThreadTask(List<Long> calPersonIdList, FormulaParse formulaParse, Map<String, FormulaParse> threadClassMap,
                               CalParamVO calParamVO, RequestContext requestContext,FormulaParse convertFormulaCal) {
        super();
        this.calPersonIdList = calPersonIdList;
        this.formulaParse = formulaParse;
        this.threadClassMap = threadClassMap;
        this.calParamVO = calParamVO ;
        this.requestContext = requestContext ;
        this.convertFormulaCal = convertFormulaCal ;
    }

    @Override
    public String call() {
        // Set first so the service built below and its calculate() call run under the caller's
        // context.
        RequestContext.copyAndSet(this.requestContext);
        CalculationService calculationService = new CalculationService(calPersonIdList,formulaParse,threadClassMap,this.calParamVO,convertFormulaCal);
        calculationService.calculate();
        // Null is returned on purpose; the work happens through the side effects of calculate().
        return null;
    }
}
