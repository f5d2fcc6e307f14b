/*
 * Two callbacks an implementer supplies, one for each disclaimer answer.
 */
package cn.telvilia.certification.tools;

public interface OnDisclamerListener {
	/**
	 * 继续按键处绑定或实现
	 */
	public void onAgree();

	/**
	 * 退出按键处绑定
	 */
	public void onDisagree();
}
