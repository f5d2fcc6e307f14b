/*
 * Checks form input against fixed rules and shows a short Toast naming the rule when a value
 * fails. Pattern checks go through isLegal, which compiles the regex and needs a whole-string
 * match. ID numbers are checked for length and digits, and 18-character ones also for a weighted
 * check character. Each check returns true only when the value passes.
 */
package cn.telvilia.certification.tools;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexHelper {
	private static final String TAG = "RegexHelper";

	/**
	 * 为了减少函数中的多次调用，制定本函数
	 * 
	 * @param context
	 *            程序的上下文
	 * @param strSource
	 *            源字符串
	 * @param strCheck
	 *            校验式
	 * @param strTip
	 *            提示语
	 * @return 是否匹配
	 */
	private static boolean isLegal(Context context, String strSource,
			String strCheck, String strTip) {
		boolean bReturn = false;
		// matches() needs the whole string to fit, so isName's pattern behaves as anchored even
		// without ^ and $.
		Pattern p = Pattern.compile(strCheck);
		Matcher m = p.matcher(strSource);
		if (m.matches()) {
			bReturn = true;
		} else {
			Toast.makeText(context, strTip, Toast.LENGTH_SHORT).show();
		}
		return bReturn;
	}

	public static boolean isUserName(Context context, String strSource) {
		boolean bReturn = false;
		String strCheck = "^[a-zA-Z0-9]+$";
		String strTip = "用户名须为字母或数字";
		bReturn = isLegal(context, strSource, strCheck, strTip);
		return bReturn;
	}

	public static boolean isPssWd(Context context, String strSource) {
		boolean bReturn = false;
		// For example, "abc123" passes, while "abc12" (five characters) and "abc_123" fail.
		String strCheck = "^[a-zA-Z0-9]{6,18}$";
		String strTip = "密码须为6-18位字母或数字";
		bReturn = isLegal(context, strSource, strCheck, strTip);
		return bReturn;
	}

	public static boolean isSame(Context context, String pwd1, String pwd2) {
		boolean bReturn = false;
		// equals is case-sensitive, and a mismatch shows a long Toast rather than a short one.
		if (pwd1.equals(pwd2)) {
			bReturn = true;
		} else {
			Toast.makeText(context, "两次输入密码不一致", Toast.LENGTH_LONG).show();
		}
		return bReturn;
	}

	public static boolean isName(Context context, String strSource) {
		boolean bReturn = false;
		String strCheck = "[\u4e00-\u9fa5]{2,5}";
		String strTip = "名字为二到五字的汉字";
		bReturn = isLegal(context, strSource, strCheck, strTip);
		return bReturn;
	}

	public static boolean isIDNo(Context context, String strSource) {
		boolean bReturn = false;
		// A 15-character value is accepted with no check on its characters. An 18-character value
		// needs 17 leading digits and a matching last character.
		if (strSource.length() == 15 || strSource.length() == 18) {
			String strFront = strSource.substring(0, strSource.length() - 1);
			if (strSource.length() == 15) {
				bReturn = true;
			} else {
				if (strFront.matches("^[0-9]{17}$")) {
					bReturn = true;
				} else {
					Toast.makeText(context, "身份证只允许最后一位不是数字",
							Toast.LENGTH_SHORT).show();
				}
			}

			if (bReturn) {
				if (strSource.length() != 18) {
					// do nothing
				} else {
					if (checkLast(context, strSource)) {
						bReturn = true;
					} else {
						bReturn = false;
					}
				}
			}

		} else {
			Toast.makeText(context, "身份证位数不符", Toast.LENGTH_SHORT).show();
		}
		return bReturn;
	}

	private static boolean checkLast(Context context, String strSource) {
		boolean bReturn = true;

		int[] iWeight = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

		char[] cCheck = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

		int iSum = 0;
		int iTemp = 0;

		// Takes a weighted sum of the first 17 digits, and the sum mod 11 indexes cCheck. For
		// example, seventeen 1s sum to 100, and 100 % 11 is 1, so the last character must be '0'.
		for (int iIndex = 0; iIndex < 17; iIndex++) {
			iTemp = Integer.parseInt(strSource.substring(iIndex, iIndex + 1));
			iTemp = iTemp * iWeight[iIndex];
			iSum = iSum + iTemp;
		}

		char cLast = cCheck[iSum % 11];

		Log.i(TAG, "实际最后位为：" + strSource.charAt(17) + ",计算校验位为：" + cLast
				+ ",是否相等：" + (cLast == (strSource.charAt(17))));

		// The comparison is by char, so only an upper-case 'X' matches when the sum mod 11 is 2.
		if (cLast == (strSource.charAt(17))) {
			// do nothing
		} else {
			bReturn = false;
		}

		return bReturn;
	}

	public static boolean isPhone(Context context, String strSource) {
		boolean bReturn = false;
		// A 1 followed by ten more digits, eleven in all.
		String strCheck = "^1[0-9]{10}$";
		String strTip = "请填写11位手机号码";
		bReturn = isLegal(context, strSource, strCheck, strTip);
		return bReturn;
	}

	public static boolean isNotNull(Context context, String strSource) {
		boolean bReturn = false;
		// Matches the empty string or whitespace only. Here a match is the failure, the reverse of
		// isLegal.
		String strCheck = "^(\\s)*$";
		String strTip = "不能为空";

		Pattern p = Pattern.compile(strCheck);
		Matcher m = p.matcher(strSource);
		if (m.matches()) {
			Toast.makeText(context, strTip, Toast.LENGTH_SHORT).show();
		} else {
			bReturn = true;
		}
		return bReturn;
	}

	public static boolean isSelected(Context context, String strSource) {
		boolean bReturn = false;

		// The value must be at least six characters and is read as three two-character parts. "00"
		// in any part means that level was not chosen, so "110100" fails on its last part.
		if (strSource.substring(0, 2).equals("00")
				|| strSource.substring(2, 4).equals("00")
				|| strSource.substring(4, 6).equals("00")) {
			String strTip = "请选择您的社保归属地";
			Toast.makeText(context, strTip, Toast.LENGTH_SHORT).show();
		} else {
			bReturn = true;
		}
		return bReturn;
	}

}
