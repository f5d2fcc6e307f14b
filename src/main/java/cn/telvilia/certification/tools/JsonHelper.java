/*
 * Turns JSON replies into status and entity objects, and turns a UserInfo into JSON. Each parser
 * builds a fresh result, parses the whole string, then reads each key in its own try, so a missing
 * or mistyped key leaves only that field at its default. If the string itself does not parse, the
 * empty result is returned. Error arrays are flattened by getErr into one comma-joined string.
 * getAddr also writes the address tree into a newaddr.db database, and only after that succeeds
 * does it store the version through SharedPreferencesHelper.
 */
package cn.telvilia.certification.tools;

import android.content.Context;
import android.util.Log;

import cn.telvilia.certification.entity.AdListStatus;
import cn.telvilia.certification.entity.AdStatus;
import cn.telvilia.certification.entity.Addr;
import cn.telvilia.certification.entity.AddrStatus;
import cn.telvilia.certification.entity.ConfigStatus;
import cn.telvilia.certification.entity.ExitStatus;
import cn.telvilia.certification.entity.LoginStatus;
import cn.telvilia.certification.entity.ResultStatus;
import cn.telvilia.certification.entity.UploadStatus;
import cn.telvilia.certification.entity.UserInfo;
import cn.telvilia.certification.entity.VersionContainer;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	private static final String TAG = "JsonHelper";

	/**
	 * 解析版本更新提示的json信息
	 * 
	 * @param strJSON
	 *            需要解析的json信息
	 * @return 版本更新实体
	 */
	public VersionContainer getVersion(String strJSON) {
		// The container is returned even when parsing fails, so callers get an empty object rather
		// than null.
		VersionContainer container = new VersionContainer();
		try {
			JSONObject json = new JSONObject(strJSON);

			try {
				container.setFlag(json.getString("flag"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				container.setVersion(json.getString("version"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				container.setUpdateUrl(json.getString("url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// "err" is an array of messages that getErr joins, so ["a","b"] is stored as
				// "a,b".
				container.setErr(getErr(json.getJSONArray("err")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return container;
	}

	/**
	 * 将错误信息数组拼接为以逗号分隔的字符串
	 */
	private String getErr(JSONArray objsErr) {
		// Builds the result by concatenation: each element's text, then a comma unless it is the
		// last index. For example, ["x","y","z"] gives "x,y,z" and [] gives "".
		String strErr = "";
		if (objsErr.length() > 0) {
			for (int iErr = 0; iErr < objsErr.length(); iErr++) {
				try {
					// An element that fails to read adds nothing, but the comma after it is still
					// added.
					strErr = strErr + objsErr.getString(iErr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (iErr < (objsErr.length() - 1)) {
					strErr = strErr + ",";
				}
			}

		}

		return strErr;
	}

	/**
	 * 解析登录信息
	 * 
	 * @param strJSON
	 *            需要解析的json信息
	 * @return 登录状态
	 */
	public LoginStatus getLoginStatus(String strJSON) {
		LoginStatus loginStatus = new LoginStatus();
		try {
			JSONObject json = new JSONObject(strJSON);
			try {
				loginStatus.setFlag(json.getString("flag"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// A reply without session_key still yields flag and err, and the session key is
				// left at its default.
				loginStatus.setSessionKey(json.getString("session_key"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				loginStatus.setErr(getErr(json.getJSONArray("err")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return loginStatus;
	}

	/**
	 * 解析地址数据信息，并将省、市、县存入数据库
	 * 
	 * @param strJSON
	 *            需要解析的json信息
	 * @return 地址状态
	 */
	public AddrStatus getAddr(String strJSON, Context context) {
		AddrStatus addrStatus = new AddrStatus();
		try {
			JSONObject json = new JSONObject(strJSON);
			try {
				addrStatus.setFlag(json.getString("flag"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				addrStatus.setErr(getErr(json.getJSONArray("err")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// "data" holds provinces, each with code "C", name "N" and its cities under "S".
				// Cities have the same shape, with their counties under "S".
				JSONArray objProvinces = json.getJSONArray("data");
				// An empty data array skips the database altogether, and the version below is
				// still stored.
				if (objProvinces.length() != 0) {
					Log.i(TAG, "开始存储数据");
					// Records go into newaddr.db, not the live database. PathHelper.copyAddrDB
					// later renames this file over the database named by Constants.DB_NAME.
					FinalDb finalDb = FinalDb.create(context, "newaddr.db");
					// A JSONException anywhere in the tree stops the import, and newaddr.db is
					// dropped.
					for (int iProvince = 0; iProvince < objProvinces.length(); iProvince++) {
						// 对省的操作
						Addr province = new Addr();
						province.setCode(objProvinces.getJSONObject(iProvince)
								.getString("C"));
						province.setName(objProvinces.getJSONObject(iProvince)
								.getString("N"));
						// Provinces are level 1 with no parent, and cities are level 2 with the
						// province code as parent.
						province.setParent(null);
						province.setLevel(1);
						// Each record is saved as soon as it is built, so earlier rows are already
						// in the file when a later key fails.
						finalDb.save(province);
						// 市级的操作
						JSONArray objCities = objProvinces
								.getJSONObject(iProvince).getJSONArray("S");
						for (int iCity = 0; iCity < objCities.length(); iCity++) {
							Addr city = new Addr();
							city.setCode(objCities.getJSONObject(iCity)
									.getString("C"));
							city.setName(objCities.getJSONObject(iCity)
									.getString("N"));
							city.setParent(province.getCode());
							city.setLevel(2);
							finalDb.save(city);
							// 县级的操作
							JSONArray objCounties = objCities
									.getJSONObject(iCity).getJSONArray("S");
							for (int iCounty = 0; iCounty < objCounties
									.length(); iCounty++) {
								Addr county = new Addr();
								county.setCode(objCounties.getJSONObject(iCounty)
										.getString("C"));
								county.setName(objCounties.getJSONObject(iCounty)
										.getString("N"));
								// A county's parent is the province code followed by the city
								// code, so province "11" and city "01" give parent "1101".
								county.setParent(province.getCode()
										+ city.getCode());
								county.setLevel(3);
								finalDb.save(county);
							}
						}
					}
					Log.i(TAG, "数据库存储完成");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				// A partial import is dropped and the version not stored, so the data is asked
				// for again.
				context.deleteDatabase("newaddr.db");
				return addrStatus;
			}

			// Stored once the import above has finished, or when there was nothing to import.
			try {
				// The version is read twice, once for the result and once for storage.
				addrStatus.setVersion(json.getString("version"));
				SharedPreferencesHelper.saveDbVersionToXML(context,
						json.getString("version"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return addrStatus;
	}

	/**
	 * Writes the seven user fields under the same keys getInfo reads, each put in its own try, and
	 * returns the object as text.
	 */
	public String infoToJSON(UserInfo info) {
		JSONObject json = new JSONObject();
		try {
			json.put("uid", info.getUID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("name", info.getName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("idNumber", info.getIDNo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("mobile", info.getPhone());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("live", info.getLive());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("unit", info.getUnit());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("belonging", info.getBelonging());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	/**
	 * Reads flag and err from the top level, and the user fields from the nested "info" object.
	 * Every exception is swallowed, and the partly filled info is returned.
	 */
	public UserInfo getInfo(String strJSON) {
		UserInfo info = new UserInfo();
		try {
			JSONObject json = new JSONObject(strJSON);
			try {
				info.setFlag(json.getString("flag"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.setErr(getErr(json.getJSONArray("err")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This lookup has no try of its own, so without an "info" object control jumps to the
			// outer catch and all user fields stay unset while flag and err are kept.
			JSONObject objInfo = json.getJSONObject("info");
			try {
				info.setUID(objInfo.getString("uid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.setName(objInfo.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.setIDNo(objInfo.getString("idNumber"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.setPhone(objInfo.getString("mobile"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				info.setBelonging(objInfo.getString("belonging"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.setUnit(objInfo.getString("unit"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.setLive(objInfo.getString("live"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {

		}

		return info;
	}

	/**
	 * 解析退出信息
	 * 
	 * @param strJSON
	 *            需要解析的json信息
	 * @return 退出状态
	 */
	public ExitStatus getExitStatus(String strJSON) {
		ExitStatus exitStatus = new ExitStatus();
		try {
			JSONObject json = new JSONObject(strJSON);
			try {
				exitStatus.setFlag(json.getString("flag"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				exitStatus.setErr(getErr(json.getJSONArray("err")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return exitStatus;
	}

	/**
	 * 解析结果信息
	 * 
	 * @param strJSON
	 *            需要解析的json信息
	 * @return 结果状态
	 */
	public ResultStatus getResult(String strJSON) {
		ResultStatus resultStatus = new ResultStatus();
		try {
			JSONObject json = new JSONObject(strJSON);
			try {
				resultStatus.setFlag(json.getString("flag"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// A status that cannot be read as an int leaves the default.
				resultStatus.setStatus(json.getInt("status"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				resultStatus.setErr(getErr(json.getJSONArray("err")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultStatus;
	}

	/**
	 * Reads flag, err and five settings from the nested "param" object, one try each, so a missing
	 * setting leaves only that field unset.
	 */
	public ConfigStatus getConfig(String strJSON) {
		ConfigStatus configStatus = new ConfigStatus();
		try {
			JSONObject json = new JSONObject(strJSON);
			try {
				configStatus.setFlag(json.getString("flag"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// If "param" is absent, all five settings are skipped, but err below is still
				// read.
				JSONObject objCfg = json.getJSONObject("param");
				try {
					configStatus.setAdvertising(objCfg.getInt("advertising"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					configStatus.setPrompt(objCfg.getInt("prompt"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					configStatus.setRecording(objCfg.getInt("recording"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					configStatus.setAdvertising_list(objCfg
							.getInt("advertising_list"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					configStatus.setUpload_url(objCfg.getString("upload_url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			try {
				configStatus.setErr(getErr(json.getJSONArray("err")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return configStatus;
	}

	/**
	 * Reads only flag and err from an upload reply.
	 */
	public UploadStatus getUpload(String strJSON) {
		UploadStatus uploadStatus = new UploadStatus();
		try {
			JSONObject json = new JSONObject(strJSON);
			try {
				uploadStatus.setFlag(json.getString("flag"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				uploadStatus.setErr(getErr(json.getJSONArray("err")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return uploadStatus;
	}

	public AdListStatus getAdList(String strJSON) {
		AdListStatus adListStatus = new AdListStatus();
		try {
			JSONObject json = new JSONObject(strJSON);
			try {
				adListStatus.setFlag(json.getString("flag"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// Each element is turned into its toString text, so numbers are kept as well as
				// strings. The urls array is set only when "url" exists and is an array.
				JSONArray objsUrl = json.getJSONArray("url");
				// The array is sized to the JSON length, so an empty "url" array gives a
				// zero-length array rather than null.
				String[] urls = new String[objsUrl.length()];
				for (int iUrl = 0; iUrl < objsUrl.length(); iUrl++) {
					urls[iUrl] = objsUrl.get(iUrl).toString();
				}
				adListStatus.setUrls(urls);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				adListStatus.setErr(getErr(json.getJSONArray("err")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return adListStatus;
	}

	/**
	 * Same pattern as getAdList, except that "url" is a single string.
	 */
	public AdStatus getAd(String strJSON) {
		AdStatus adStatus = new AdStatus();
		try {
			JSONObject json = new JSONObject(strJSON);
			try {
				adStatus.setFlag(json.getString("flag"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				adStatus.setUrl(json.getString("url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				adStatus.setErr(getErr(json.getJSONArray("err")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return adStatus;
	}
}
