/*
 * Parses server replies with JsonHelper and checks the rules they share. Each reply has a "flag"
 * string and an "err" array joined into one string. Keys are read independently, so a missing one
 * leaves only its own field at the default. Text and numbers are each accepted where the other is
 * expected. The last test feeds infoToJSON output back through getInfo to show that both use the
 * same keys.
 */
package cn.telvilia.certification.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.telvilia.certification.entity.ConfigStatus;
import cn.telvilia.certification.entity.LoginStatus;
import cn.telvilia.certification.entity.UserInfo;
import cn.telvilia.certification.entity.VersionContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {
	private final JsonHelper json = new JsonHelper();

	@Test
	public void errorArraysAreJoinedWithCommas() {
		// Items are joined with commas and no spaces, numbers become their text, and an empty
		// array gives "".
		assertEquals("a,b,c", json.getLoginStatus("{\"flag\":\"error\",\"err\":[\"a\",\"b\",\"c\"]}").getErr());
		assertEquals("1,x", json.getUpload("{\"flag\":\"error\",\"err\":[1,\"x\"]}").getErr());
		assertEquals("", json.getExitStatus("{\"flag\":\"error\",\"err\":[]}").getErr());
	}

	@Test
	public void aMissingKeyLeavesOnlyItsFieldUnset() {
		LoginStatus login = json.getLoginStatus("{\"flag\":\"success\",\"err\":[\"late\"]}");
		assertEquals("success", login.getFlag());
		assertNull(login.getSessionKey());
		assertEquals("late", login.getErr());
		// Input that is not JSON gives an object with null fields rather than an exception.
		VersionContainer notJson = json.getVersion("<html>");
		assertNull(notJson.getFlag());
		assertNull(notJson.getVersion());

		UserInfo noInfo = json.getInfo("{\"flag\":\"error\",\"err\":[\"请重新登录\"]}");
		assertEquals("请重新登录", noInfo.getErr());
		assertNull(noInfo.getName());
		ConfigStatus noParam = json.getConfig("{\"flag\":\"error\",\"err\":[\"x\"]}");
		// Without its parameters the recording setting stays 0, while err is still filled.
		assertEquals(0, noParam.getRecording());
		assertEquals("x", noParam.getErr());
	}

	@Test
	public void numbersAndNumericTextAreRead() {
		// A numeric string is parsed, and text that is not a number gives 0.
		assertEquals(3, json.getResult("{\"flag\":\"success\",\"status\":\"3\"}").getStatus());
		assertEquals(0, json.getResult("{\"flag\":\"success\",\"status\":\"x\"}").getStatus());
		// Non-string URLs are turned into their text, so 7 becomes "7".
		assertArrayEquals(new String[] { "http://a/1.jpg", "7" },
				json.getAdList("{\"flag\":\"success\",\"url\":[\"http://a/1.jpg\",7]}").getUrls());
	}

	@Test
	public void infoGoesOutUnderTheKeysItIsReadBackBy() {
		UserInfo info = new UserInfo("张三", "110105199003071239", "13800138000", "北京", "单位", "110105");
		info.setUID("10001");
		// The info object is wrapped in a success reply, in the shape getInfo parses.
		UserInfo back = json.getInfo("{\"flag\":\"success\",\"info\":" + json.infoToJSON(info) + "}");
		assertEquals("10001", back.getUID());
		assertEquals("张三", back.getName());
		assertEquals("110105199003071239", back.getIDNo());
		assertEquals("13800138000", back.getPhone());
		assertEquals("北京", back.getLive());
		assertEquals("单位", back.getUnit());
		assertEquals("110105", back.getBelonging());
	}
}
