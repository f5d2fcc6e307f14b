/*
 * Tests the archive screen, reached from the result screen. It checks that the user's info is
 * loaded from the server, that a valid phone edit is saved to the server, that a short phone
 * number is refused with a notice and a toast, and that status 2 locks the name, ID number and
 * address. Each test signs up a fresh account after the address database has been copied in.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;
import cn.telvilia.certification.tools.PathHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CertArchiveActivityTest extends AppTest {
	private String name;

	@Before
	public void signedUp() {
		// Copied before the archive opens, so that the stored belonging 110105 can be shown as
		// province and county names.
		PathHelper.copyAddrDB(app);
		name = signUp();
	}

	/** The archive opened from the result screen, with the user's info loaded from the server. */
	private CertArchiveActivity archive(int status) {
		// The status extra decides which fields the archive locks: 1 leaves them editable and 2
		// locks them.
		Intent intent = new Intent(app, ResultActivity.class).putExtra("status", status);
		Robolectric.buildActivity(ResultActivity.class, intent).setup().get().findViewById(R.id.ibData).performClick();
		CertArchiveActivity archive = next(CertArchiveActivity.class);
		// The fields are filled after the server replies, so the wait is keyed on the ID number
		// having appeared.
		waitFor(() -> text(archive, R.id.etIDNo).equals(ID_NO));
		return archive;
	}

	private static String text(CertArchiveActivity archive, int id) {
		return ((TextView) archive.findViewById(id)).getText().toString();
	}

	@Test
	public void loadsTheInfoAndSavesEdits() {
		CertArchiveActivity archive = archive(1);
		assertEquals("张三", text(archive, R.id.etName));
		assertEquals("13800138000", text(archive, R.id.etPhone));
		assertEquals("测试单位", text(archive, R.id.etUnit));
		assertEquals("北京市", text(archive, R.id.btnProvince));
		assertEquals("朝阳区", text(archive, R.id.btnCounty));

		((EditText) archive.findViewById(R.id.etPhone)).setText("13900139000");
		// The activity finishes once the save reply arrives, so the server is checked only after
		// that; belonging must come back unchanged.
		archive.findViewById(R.id.btnSave).performClick();
		waitFor(() -> archive.isFinishing());
		assertEquals("13900139000", server.info(name).optString("mobile"));
		assertEquals("110105", server.info(name).optString("belonging"));
	}

	@Test
	public void badEditsAreNotSent() {
		CertArchiveActivity archive = archive(1);
		EditText phone = (EditText) archive.findViewById(R.id.etPhone);
		// The notice is set when focus leaves the phone field, hence the focus request before and
		// after setting seven digits.
		phone.requestFocus();
		phone.setText("1390013");
		archive.findViewById(R.id.etUnit).requestFocus();
		assertEquals(archive.getString(R.string.err_notice_phone), text(archive, R.id.tvPhoneNotice));
		archive.findViewById(R.id.btnSave).performClick();
		// Saving with the bad number shows a toast, keeps the screen open and leaves the server's
		// mobile as it was.
		assertEquals("请填写11位手机号码", ShadowToast.getTextOfLatestToast());
		assertFalse(archive.isFinishing());
		assertEquals("13800138000", server.info(name).optString("mobile"));
	}

	@Test
	public void passedUsersCannotChangeNameIdNumberOrAddress() {
		CertArchiveActivity archive = archive(2);
		// Locked fields are made unfocusable and the address buttons unclickable, while the phone
		// stays editable.
		assertFalse(archive.findViewById(R.id.etName).isFocusable());
		assertFalse(archive.findViewById(R.id.etIDNo).isFocusable());
		assertTrue(archive.findViewById(R.id.etPhone).isFocusable());
		assertFalse(archive.findViewById(R.id.btnProvince).isClickable());
		assertFalse(archive.findViewById(R.id.btnCounty).isClickable());
	}
}
