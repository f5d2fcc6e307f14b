/*
 * Checks the field rules RegexHelper applies and the toast a failing rule leaves behind. Every
 * check takes the application Context and returns whether the value passes. The tests read back
 * the latest toast after a failure.
 */
package cn.telvilia.certification.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegexHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void userNameIsLettersOrDigitsAndPasswordSixToEighteen() {
		assertTrue(RegexHelper.isUserName(context, "Abc123"));
		assertFalse(RegexHelper.isUserName(context, ""));
		assertFalse(RegexHelper.isUserName(context, "ab_c"));
		// Only the latest toast is kept, so each message is checked right after the failure that
		// sets it.
		assertEquals("用户名须为字母或数字", ShadowToast.getTextOfLatestToast());
		// Password length bounds are inclusive: 5 characters fail, 6 and 18 pass, and 19 fail.
		assertFalse(RegexHelper.isPssWd(context, "abc12"));
		assertTrue(RegexHelper.isPssWd(context, "abc123"));
		assertTrue(RegexHelper.isPssWd(context, "abcdefghi123456789"));
		assertFalse(RegexHelper.isPssWd(context, "abcdefghi1234567890"));
		assertTrue(RegexHelper.isSame(context, "abc123", "abc123"));
		assertFalse(RegexHelper.isSame(context, "abc123", "abc124"));
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nameIsTwoToFiveHanziAndPhoneElevenDigitsFromOne() {
		assertTrue(RegexHelper.isName(context, "张三"));
		// Two to five Han characters pass, while one, six, or Latin letters fail.
		assertTrue(RegexHelper.isName(context, "欧阳小小明"));
		assertFalse(RegexHelper.isName(context, "张"));
		assertFalse(RegexHelper.isName(context, "欧阳小小明明"));
		assertFalse(RegexHelper.isName(context, "Zhang"));
		assertTrue(RegexHelper.isPhone(context, "13800138000"));
		// A phone number needs eleven digits starting with 1; a leading 2 or only ten digits fail.
		assertFalse(RegexHelper.isPhone(context, "23800138000"));
		assertFalse(RegexHelper.isPhone(context, "1380013800"));
	}

	@Test
	public void idNumberNeedsItsCheckCharacter() {
		assertTrue(RegexHelper.isIDNo(context, "110105199003071239"));
		// With 18 characters, the last must match the check character computed from the first 17,
		// so changing only that character fails.
		assertFalse(RegexHelper.isIDNo(context, "110105199003071238"));
		assertTrue(RegexHelper.isIDNo(context, "11010519491231002X"));
		// An X check character must be uppercase. A 15-digit number, which has no check character,
		// is accepted.
		assertFalse(RegexHelper.isIDNo(context, "11010519491231002x"));
		assertTrue(RegexHelper.isIDNo(context, "110105900307123"));
		assertFalse(RegexHelper.isIDNo(context, "1101051990030712A9"));
		// A letter before the last place gets its own toast, and a wrong length gets another.
		assertEquals("身份证只允许最后一位不是数字", ShadowToast.getTextOfLatestToast());
		assertFalse(RegexHelper.isIDNo(context, "1101051990030712"));
		assertEquals("身份证位数不符", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blankIsMissingAndEachAddressLevelMustBePicked() {
		// Whitespace alone counts as empty, while text with surrounding spaces passes.
		assertFalse(RegexHelper.isNotNull(context, " \t"));
		assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(RegexHelper.isNotNull(context, " a "));
		// The code has two digits each for province, city and county, and every pair must be
		// non-zero, so 110005 and 110100 fail.
		assertTrue(RegexHelper.isSelected(context, "110105"));
		assertFalse(RegexHelper.isSelected(context, "000000"));
		assertFalse(RegexHelper.isSelected(context, "110005"));
		assertFalse(RegexHelper.isSelected(context, "110100"));
		assertEquals("请选择您的社保归属地", ShadowToast.getTextOfLatestToast());
	}
}
