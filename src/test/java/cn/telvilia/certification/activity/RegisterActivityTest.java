/*
 * Drives the registration screen under Robolectric against the fake server and the preferences
 * from AppTest. Each test copies the address database, builds a fresh RegisterActivity and types
 * the form with fill. It then checks field notices, toasts, picker labels, the code from
 * AddressFragment, and what the server and the preferences hold after submitting. The helpers all
 * act on the field register, so a test that builds its own activity must assign it there.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTest {
	private RegisterActivity register;
	private String name;

	@Before
	public void openRegister() {
		// The copy comes before setup so the pickers have addr.db to read.
		PathHelper.copyAddrDB(app);
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// nanoTime modulo 1,000,000,000 leaves at most nine digits, for example "reg123456789".
		// The name therefore keeps to letters and digits, and each test registers a new account.
		name = "reg" + System.nanoTime() % 1000000000;
	}

	@Test
	public void goodFormCreatesTheAccountAndOpensTheRecorder() {
		fill(name, PSSWD, PSSWD, "张三", ID_NO, "13800138000");
		// A valid ID number presets the province and county once focus moves on. The next test's
		// ID has the same first six digits but a wrong check character, and it leaves the province
		// at its placeholder.
		assertEquals("北京市", text(R.id.btnProvince));
		assertEquals("朝阳区", text(R.id.btnCounty));
		click(R.id.btnDisclaimer);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
		assertTrue(((CheckBox) register.findViewById(R.id.cbDisclaimer)).isChecked());

		click(R.id.ibCertification);
		next(RecorderActivity.class);
		// A newly registered account reports status 0; ResultActivity maps statuses 1 to 3 to its
		// screens.
		assertEquals(0, server.status(name));
		assertEquals("110105", server.info(name).optString("belonging"));
		assertEquals(ID_NO, server.info(name).optString("idNumber"));
		// The stored session key must be live on the server, so registering also logs the user in.
		assertTrue(server.hasSession(SharedPreferencesHelper.getSessionKeyFromXML(app)));
		// isFromReg later makes UploadCompleteActivity show the password.
		assertTrue(((App) app).isFromReg());
		String stored = app.getSharedPreferences("DataXML", Context.MODE_PRIVATE).getString("UserName", "");
		// The raw UserName preference is not the plain name, yet SharedPreferencesHelper reads the
		// name and password back as typed. Read them only through the helper.
		assertNotEquals(name, stored);
		assertEquals(name, SharedPreferencesHelper.getFromXML(app).getUserName());
		assertEquals(PSSWD, SharedPreferencesHelper.getFromXML(app).getPssWd());
	}

	@Test
	public void wrongFieldsShowTheirNoticesAndSendNothing() {
		// Each value breaks one rule: symbols in the user name, a password under six characters, a
		// mismatched repeat, a Latin name, a wrong check character, and a phone starting with 2.
		fill("no_name!", "abc", "abd", "Zhang", "110105199003071238", "23800138000");
		assertEquals(register.getString(R.string.err_notice_username), text(R.id.tvUserNameNotice));
		assertEquals(register.getString(R.string.err_notice_psswd1), text(R.id.tvPssWdNotice1));
		assertEquals(register.getString(R.string.err_notice_psswd2), text(R.id.tvPssWdNotice2));
		assertEquals(register.getString(R.string.err_notice_name), text(R.id.tvNameNotice));
		assertEquals(register.getString(R.string.err_notice_idno), text(R.id.tvIDNoNotice));
		assertEquals(register.getString(R.string.err_notice_phone), text(R.id.tvPhoneNotice));
		assertEquals("省份", text(R.id.btnProvince));

		((CheckBox) register.findViewById(R.id.cbDisclaimer)).setChecked(true);
		click(R.id.ibCertification);
		// Only the latest toast is checked, and it carries the user-name rule.
		assertEquals("用户名须为字母或数字", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// No account exists on the server, so the submit sent nothing.
		assertFalse(server.hasAccount("no_name!"));
	}

	@Test
	public void theDisclaimerMustBeAgreed() {
		fill(name, PSSWD, PSSWD, "张三", ID_NO, "13800138000");
		click(R.id.btnDisclaimer);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
		// Reopening after agreeing shows that disagreeing also clears an earlier agreement, not
		// only that a fresh box stays clear.
		click(R.id.btnDisclaimer);
		Dialog disclaimer = ShadowDialog.getLatestDialog();
		disclaimer.findViewById(R.id.btnDisagree).performClick();
		assertFalse(disclaimer.isShowing());
		assertFalse(((CheckBox) register.findViewById(R.id.cbDisclaimer)).isChecked());

		click(R.id.ibCertification);
		assertEquals("请同意免责协议", ShadowToast.getTextOfLatestToast());
		assertFalse(server.hasAccount(name));
	}

	@Test
	public void pickersChooseProvinceCityAndCounty() {
		// Opening the city picker before a province is chosen shows a toast instead of a list.
		click(R.id.btnCity);
		assertEquals("请选择省份", ShadowToast.getTextOfLatestToast());
		pick(R.id.btnProvince, "河北省");
		// Choosing a province alone fills the city and county with defaults. The code has two
		// digits each for province, city and county.
		assertEquals("石家庄...", text(R.id.btnCity));
		assertEquals("长安区", text(R.id.btnCounty));
		assertEquals("130102", addressOf(register));
		pick(R.id.btnCity, "唐山市");
		pick(R.id.btnCounty, "路北区");
		assertEquals("130203", addressOf(register));

		// a city that has no counties
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("addr.db").getPath(), null, 0);
		// Adds a level-2 city with code 19 under province 44 that has no county rows of its own.
		db.execSQL("INSERT INTO Addr (code, name, parent, level) VALUES (?, ?, ?, ?)", new Object[] { "19", "东莞市", "44", 2 });
		db.close();
		pick(R.id.btnProvince, "广东省");
		pick(R.id.btnCity, "东莞市");
		// With no counties, the county button keeps its placeholder and the county pair stays 00,
		// so 44 + 19 + 00 gives 441900.
		assertEquals("县城", text(R.id.btnCounty));
		assertEquals("441900", addressOf(register));
	}

	@Test
	public void turningTheScreenKeepsOneAddressPicker() {
		// This activity is separate from the one built in openRegister. Reassigning register makes
		// pick and text act on the recreated instance.
		ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
		controller.recreate();
		register = controller.get();
		// One child means the restored AddressFragment was not added a second time.
		assertEquals(1, ((ViewGroup) register.findViewById(R.id.fragment_SSX)).getChildCount());
		pick(R.id.btnProvince, "河北省");
		assertEquals("130102", addressOf(register));
	}

	/**
	 * The cast fails if a fragment other than AddressFragment sits in fragment_SSX.
	 */
	static String addressOf(android.support.v4.app.FragmentActivity activity) {
		return ((AddressFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_SSX)).getBelonging();
	}

	/** Taps a picker button and the row with that name. */
	private void pick(int button, String choice) {
		click(button);
		// The list is taken from the latest dialog, so click must have opened the picker just
		// before.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvPicker);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).equals(choice)) {
				// Every matching row is clicked, and none if the name is absent. No row view is
				// passed.
				list.performItemClick(null, i, i);
			}
		}
	}

	/** Types each field and moves on to the next, as a user does. */
	private void fill(String userName, String psswd1, String psswd2, String realName, String idNo,
			String phone) {
		int[] ids = { R.id.etUserName, R.id.etPssWd1, R.id.etPssWd2, R.id.etName, R.id.etIDNo,
				R.id.etPhone, R.id.etLive, R.id.etUnit };
		String[] values = { userName, psswd1, psswd2, realName, idNo, phone, "北京", "测试单位" };
		for (int i = 0; i < ids.length; i++) {
			EditText field = (EditText) register.findViewById(ids[i]);
			// Focus is taken before the text is set, so the previous field is left only after its
			// text is in. The last field, etUnit, is never left.
			field.requestFocus();
			field.setText(values[i]);
		}
	}

	private void click(int id) {
		register.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) register.findViewById(id)).getText().toString();
	}
}
