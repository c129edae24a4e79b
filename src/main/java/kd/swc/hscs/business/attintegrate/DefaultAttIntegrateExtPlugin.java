/*
 * Default no-op implementation of the attendance integration extension point.
 */
package kd.swc.hscs.business.attintegrate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.business.extpoint.attinteg.IAttIntegrateExtPlugin;
import kd.sdk.swc.hsas.common.events.attinteg.AfterCreateBizDataEvent;

public class DefaultAttIntegrateExtPlugin implements IAttIntegrateExtPlugin {

	private static final Log log = LogFactory.getLog(DefaultAttIntegrateExtPlugin.class);

	@Override
	public void afterCreateBizData(AfterCreateBizDataEvent evt) {
		// Only logs that the hook ran; created business data is left as is.
		log.info("method afterCreateBizData called");
	}
}
