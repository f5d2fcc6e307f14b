package cn.telvilia.certification.tools;

/**
 * Callback that receives the message type of the closed custom dialog.
 */
public interface OnCloseDialogListener {

	/**
	 * 当弹出自定义消息对话框后，可以进行不同按键的判断
	 * 
	 * @param _iMessageType
	 *            消息类型
	 */
	public void onCloseDialog(int _iMessageType);
}
