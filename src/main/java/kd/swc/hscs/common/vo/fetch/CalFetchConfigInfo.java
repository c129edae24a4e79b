package kd.swc.hscs.common.vo.fetch;

import java.io.Serializable;

/**
 * 读数配置：是否在计算过程中取数
 */
public class CalFetchConfigInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean calculationfetch;

    public boolean getCalculationfetch() {
        return calculationfetch;
    }

    public void setCalculationfetch(boolean calculationfetch) {
        this.calculationfetch = calculationfetch;
    }
}
