/*
 * Mutable holder for one item's integration outcome: an ignore flag, a check result and a failure
 * reason code. Value equality over all three fields lets states be compared or used as map keys.
 */
package kd.swc.hscs.business.attintegrate;

import java.util.Objects;

/**
 * 集成状态
 */
public class IntegrateState {

	/**
	 * 忽略标识
	 */
	private boolean ignored;

	/**
	 * 校验状态： true为通过，false为不通过
	 */
	private boolean checkPass = true;

	/**
	 * 失败原因编码
	 */
	private String reasonCode;

	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	public boolean isCheckPass() {
		return checkPass;
	}

	public void setCheckPass(boolean checkPass) {
		this.checkPass = checkPass;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	/**
	 * Leaves ignored false, checkPass true and reasonCode null.
	 */
	public IntegrateState() {
	}

	public IntegrateState(boolean ignored, boolean checkPass, String reasonCode) {
		this.ignored = ignored;
		this.checkPass = checkPass;
		this.reasonCode = reasonCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof IntegrateState))
			return false;
		IntegrateState that = (IntegrateState) o;
		// Objects.equals lets two null reason codes compare equal.
		return ignored == that.ignored && checkPass == that.checkPass
				&& Objects.equals(reasonCode, that.reasonCode);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ignored, checkPass, reasonCode);
	}

	@Override
	public String toString() {
		return "IntegrateState{" +
				"ignored=" + ignored +
				", checkPass=" + checkPass +
				", reasonCode='" + reasonCode + '\'' +
				'}';
	}
}
