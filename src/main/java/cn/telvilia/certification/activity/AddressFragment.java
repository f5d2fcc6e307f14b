/*
 * Runs a three-level province, city and county picker. Each level's options are read from the Addr
 * table of the FinalDb database, shown on a button, and chosen through a PickerDialog.
 * onCreateView finds the buttons and calls init to preload the option arrays, and refreshFromCode
 * can then fill all three levels from a stored six-character code. A pick runs the matching
 * refresh listener, which reloads the lower levels and moves them to their first entry. The three
 * two-character codes are shared state, with "00" meaning unpicked, and getBelonging joins them.
 */
package cn.telvilia.certification.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.dialog.PickerDialog;
import cn.telvilia.certification.entity.Addr;
import cn.telvilia.certification.tools.OnCloseDialogListener;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 选择地址的碎片式
 * 
 */
@SuppressLint({ "ValidFragment", "NewApi" })
@TargetApi(11)
public class AddressFragment extends Fragment {

	private Button btnProvince;// 选择省份的按钮
	private Button btnCity;// 选择市的按钮
	private Button btnCounty;// 选择县的按钮
	// Each entry is a two-character code followed by the name, so substring(0, 2) gives the code
	// and toThreeWord gives the button label.
	private String[] counties, cities, provinces; // 省市县的选项数组
	// "00" marks a level as unpicked, and the city and county pickers refuse to open while the
	// level above holds it.
	private String codeProvince, codeCity, codeCounty;// 选择的省市县代码
	private Context context;
	// Only onCreateView reads this, so setEnable must be called before the view is created to have
	// any effect on the buttons.
	private boolean isEnable;// 是否可用
	private final String TAG = "AddressFragment";
	
	/**
	 * 构造函数
	 */
	public AddressFragment(Context context) {
		this.context = context;
		isEnable = true;
	}
	/**
	 * 设置是否可用
	 */
	public void setEnable(boolean isEnable) {
		Log.i(TAG, "执行setEnalbe");
		this.isEnable = isEnable;
	}

	/**
	 * 初始化的函数
	 */
	public void init() {
		// All three levels start unpicked, so only the province picker opens until a province is
		// chosen.
		codeProvince = "00";
		codeCity = "00";
		codeCounty = "00";
		FinalDb finalDb = FinalDb.create(context, Constants.DB_NAME);
		// 读取省份信息
		List<Addr> listProvinces = finalDb.findAllByWhere(Addr.class,
				"level=1");
		provinces = new String[listProvinces.size()];
		for (int i = 0; i < listProvinces.size(); i++) {
			Log.i(TAG,"省代码：" + listProvinces.get(i).getCode() + "省名称:" + listProvinces.get(i).getName());
			provinces[i] = listProvinces.get(i).getCode() + listProvinces.get(i).getName();
		}
		// 读取市份信息
		List<Addr> listCities = finalDb.findAllByWhere(Addr.class,
				"parent=\"11\"");
		// The preloaded cities are the children of code "11" and the preloaded counties those of
		// "1101", whatever province is shown; refreshFromCode and the pick listeners replace them.
		cities = new String[listCities.size()];
		for (int i = 0; i < listCities.size(); i++) {
			Log.i(TAG, "市代码：" + listCities.get(i).getCode() + "市名称："
							+ listCities.get(i).getName());
			cities[i] = listCities.get(i).getCode() + listCities.get(i).getName();
		}
		// 读取县城信息
		List<Addr> listCounties = finalDb.findAllByWhere(Addr.class,
				"parent=\"1101\"");
		counties = new String[listCounties.size()];
		for (int i = 0; i < listCounties.size(); i++) {
			Log.i(TAG, "县代码：" + listCounties.get(i).getCode() + "县名称："
							+ listCounties.get(i).getName());
			counties[i] = listCounties.get(i).getCode() + listCounties.get(i).getName();
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ssx, container, false);
		btnProvince = (Button) view.findViewById(R.id.btnProvince);
		btnCity = (Button) view.findViewById(R.id.btnCity);
		btnCounty = (Button) view.findViewById(R.id.btnCounty);
		// init needs nothing from the view, but it runs here so the option arrays exist before any
		// button can be clicked.
		init();
		btnProvince.setOnClickListener(BelongingAddr);
		btnCity.setOnClickListener(BelongingAddr);
		btnCounty.setOnClickListener(BelongingAddr);
		// setClickable comes after setOnClickListener because attaching a listener makes a view
		// clickable again, which would undo a disabled state.
		btnProvince.setClickable(isEnable);
		btnCity.setClickable(isEnable);
		btnCounty.setClickable(isEnable);
		if(!isEnable){
			btnProvince.setTextColor(Color.WHITE);
			btnCity.setTextColor(Color.WHITE);
			btnCounty.setTextColor(Color.WHITE);
		}
		Log.i(TAG, "执行onCreateView");
		return view;
	}

	/**
	 * 从保存中恢复数据的
	 */
	public void refreshFromCode(String code) {
		// The code must have at least six characters, or substring throws, and onCreateView must
		// have run, because the buttons are written. Each level matches its two characters against
		// the codes in its list, and a miss stores "00" and restores the placeholder label.
		// Example: "110102" looks for province "11", then a city "01" among the children of "11",
		// then a county "02" among the children of "1101".
		Log.i(TAG,"=============================为什么你会出现这么多次！"+code);
		boolean isProvince,isCity,isCounty;
		FinalDb finalDb = FinalDb.create(context, Constants.DB_NAME);
		String tmpCodeProvince = code.substring(0, 2);
		String tmpCodeCity = code.substring(2, 4);
		String tmpCodeCounty = code.substring(4, 6);
		isProvince = false;
		List<Addr> listProvinces = finalDb.findAllByWhere(Addr.class,
				"level=1");
		provinces = new String[listProvinces.size()];
		for (int i = 0; i < listProvinces.size(); i++) {
			Log.i(TAG,"省代码：" + listProvinces.get(i).getCode() + "省名称:" + listProvinces.get(i).getName());
			provinces[i] = listProvinces.get(i).getCode() + listProvinces.get(i).getName();
			if (listProvinces.get(i).getCode().equals(tmpCodeProvince)) {
				btnProvince.setText(toThreeWord(provinces[i]));
				codeProvince = tmpCodeProvince;
				isProvince = true;
			}
		}
		if (!isProvince) {
			codeProvince = "00";
			btnProvince.setText("省份");
		}
		isCity = false;
		List<Addr> listCities = finalDb.findAllByWhere(Addr.class,
				"parent=\"" + code.substring(0, 2) + "\"");
		// With no cities found, the array from before is kept, and only the code and label are
		// reset below.
		if(listCities.size()!=0){
			cities = new String[listCities.size()];
			for (int i = 0; i < listCities.size(); i++) {
				Log.i(TAG, "市代码：" + listCities.get(i).getCode() + "市名称："
						+ listCities.get(i).getName());
				cities[i] = listCities.get(i).getCode() + listCities.get(i).getName();
				if (listCities.get(i).getCode().equals(tmpCodeCity)) {
					btnCity.setText(toThreeWord(cities[i]));
					codeCity = tmpCodeCity;
					isCity = true;
				}
			}
		}
		if (!isCity) {
			codeCity = "00";
			btnCity.setText("城市");
		}
		isCounty = false;
		List<Addr> listCounties = finalDb.findAllByWhere(Addr.class,
				"parent=\"" + code.substring(0, 4) + "\"");
		// Counties are looked up under the four-character parent, province plus city, taken
		// straight from the given code.
		if (listCounties.size() != 0) {
			counties = new String[listCounties.size()];
			for (int i = 0; i < listCounties.size(); i++) {
				Log.i(TAG, "县代码：" + listCounties.get(i).getCode() + "县名称："
						+ listCounties.get(i).getName());
				counties[i] = listCounties.get(i).getCode() + listCounties.get(i).getName();
				if (listCounties.get(i).getCode().equals(tmpCodeCounty)) {
					btnCounty.setText(toThreeWord(counties[i]));
					codeCounty = tmpCodeCounty;
					isCounty = true;
				}
			}
		}
		if (!isCounty) {
			codeCounty = "00";
			btnCounty.setText("县城");
		}
		Log.i(TAG, "长度测试：省份：" + provinces.length + "城市："
				+ cities.length + "县城：" + counties.length);
	}
	
	/**
	 * 控件的点击事件
	 */
	View.OnClickListener BelongingAddr = new View.OnClickListener() {
		public void onClick(View v) {
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			v.requestFocus();
			v.requestFocusFromTouch();
			// The province picker always opens, while the city and county pickers open only when
			// the level above holds a picked code; otherwise a toast asks for that level first.
			switch (v.getId()) {
			case R.id.btnProvince:
				Dialog dlgPicker = new PickerDialog(context, provinces, 0,
						refreshProvince);
				dlgPicker.show();
				break;
			case R.id.btnCity:
				if (!codeProvince.equals("00")) {
					dlgPicker = new PickerDialog(context, cities, 0,
							refreshCity);
					dlgPicker.show();
				} else {
					Toast.makeText(context, "请选择省份", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.btnCounty:
				if (!codeCity.equals("00")) {
					dlgPicker = new PickerDialog(context, counties, 0,
							refreshCounty);
					dlgPicker.show();
				} else {
					Toast.makeText(context, "请选择城市", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 选择完省份之后重新设置
	 */
	private OnCloseDialogListener refreshProvince=new OnCloseDialogListener() {
		public void onCloseDialog(int index) {
			// Picking the same province again changes nothing. Otherwise city and county reset to
			// the first entry of their lists, so the city list must be non-empty.
			if(!codeProvince.equals(provinces[index].substring(0, 2))){
				codeProvince = provinces[index].substring(0, 2);
				FinalDb finalDb = FinalDb.create(context, Constants.DB_NAME);
				List<Addr> listCities = finalDb.findAllByWhere(Addr.class,"parent=\"" + codeProvince + "\"");
				cities = new String[listCities.size()];
				for (int i = 0; i < listCities.size(); i++) {
					cities[i] = listCities.get(i).getCode() + listCities.get(i).getName();
				}
				// The city code is the first two characters of the first city entry, and the
				// county query uses the four-character parent province plus city, for example "11"
				// + "01" gives "1101".
				codeCity = cities[0].substring(0,2);
				List<Addr> listCounties = finalDb.findAllByWhere(Addr.class,"parent=\"" + codeProvince+codeCity + "\"");
				counties = new String[listCounties.size()];
				for (int i = 0; i < listCounties.size(); i++) {
					counties[i] = listCounties.get(i).getCode() + listCounties.get(i).getName();
				}
				// A city without counties leaves the county unpicked.
				codeCounty = counties.length > 0 ? counties[0].substring(0,2) : "00";
				btnProvince.setText(toThreeWord(provinces[index]));
				btnCity.setText(toThreeWord(cities[0]));
				btnCounty.setText(counties.length > 0 ? toThreeWord(counties[0]) : "县城");
			}
		}
	};
	
	/**
	 * 选择完市份之后重新设置
	 */
	private OnCloseDialogListener refreshCity = new OnCloseDialogListener() {
		public void onCloseDialog(int index) {
			// Picking the current city again does nothing. Otherwise the counties reload for
			// parent province plus city and the first one is picked, or "00" is stored when there
			// are none.
			if(!codeCity.equals(cities[index].substring(0, 2))){
				codeCity = cities[index].substring(0, 2);
				FinalDb finalDb = FinalDb.create(context, Constants.DB_NAME);
				List<Addr> listCounties = finalDb.findAllByWhere(Addr.class,"parent=\"" + codeProvince+codeCity + "\"");
				counties = new String[listCounties.size()];
				for (int i = 0; i < listCounties.size(); i++) {
					counties[i] = listCounties.get(i).getCode() + listCounties.get(i).getName();
				}
				codeCounty = counties.length > 0 ? counties[0].substring(0,2) : "00";
				btnCity.setText(toThreeWord(cities[index]));
				Log.i(TAG,"这是测试：省长"+ provinces.length + "市长" + cities.length+ "县长" + counties.length);
				btnCounty.setText(counties.length > 0 ? toThreeWord(counties[0]) : "县城");
			}
		}
	};
	/**
	 * 选择完县城之后重新设置
	 */
	private OnCloseDialogListener refreshCounty = new OnCloseDialogListener() {
		public void onCloseDialog(int index) {
			// Counties are the lowest level, so nothing is reloaded, and the pick is stored even
			// when it equals the current one.
			codeCounty = counties[index].substring(0, 2);
			btnCounty.setText(toThreeWord(counties[index]));
		}
	};
	
	
	/**
	 * 获得地址信息
	 */
	public String getBelonging() {
		// Joins the three two-character codes, for example "11", "01" and "00" give "110100"; an
		// unpicked level contributes "00".
		return codeProvince + codeCity + codeCounty;
	}
	
	// Drops the two-character code prefix and keeps at most three characters of the name. "11"
	// plus a four-character name has length 6, which is above 5, so characters 2 to 4 are kept and
	// "..." is appended; with a three-character name the length is exactly 5 and the whole name is
	// returned.
	private String toThreeWord(String addr){
		String result;
		if(addr.length( )>5){
			result=addr.substring(2, 5) + "...";
		}else{
			result=addr.substring(2);
		}
		return result;
	}
}
