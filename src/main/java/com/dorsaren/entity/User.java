/*
 * Holds a member's profile plus the remember-me and auto-login choices, and parses the server's
 * profile and edit-info replies. parse returns a Result whose type is 1 on success, or 0 with the
 * server's message when "erro" is not "0". A profile reply becomes a User with an empty password
 * and both flags off. equals compares only some profile fields, and hashCode follows the id alone.
 */
package com.dorsaren.entity;

import android.util.Log;

import com.dorsaren.app.AppException;
import com.zendavex.common.StringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class User implements Serializable {

	private static final long serialVersionUID = 2204881123920089710L;

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	private String id;
	private String username;
	private String password;
	private String gender;
	private String groupid;
	private String email;
	private String field_3;
	private String grouptitle;
	private String sightml;
	private String avatar;
 
	/**
	 * These two flags are never read from the server; parse always sets both to false.
	 */
	private boolean isRememberMe;
	private boolean isAutoLogin;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getField_3() {
		return field_3;
	}

	public void setField_3(String field_3) {
		this.field_3 = field_3;
	}

	public String getGrouptitle() {
		return grouptitle;
	}

	public void setGrouptitle(String grouptitle) {
		this.grouptitle = grouptitle;
	}

	public String getSightml() {
		return sightml;
	}

	public void setSightml(String sightml) {
		this.sightml = sightml;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public boolean isRememberMe() {
		return isRememberMe;
	}

	public void setRememberMe(boolean isRememberMe) {
		this.isRememberMe = isRememberMe;
	}

	public boolean isAutoLogin() {
		return isAutoLogin;
	}

	public void setAutoLogin(boolean isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}


	public User(String id, String username, String password, String gender,
			String groupid, String email, String field_3, String grouptitle,
			String sightml, String avatar, boolean isRememberMe,
			boolean isAutoLogin) {
		super();
		this.id = id;
		this.username = username;
		this.password = password;
		this.gender = gender;
		this.groupid = groupid;
		this.email = email;
		this.field_3 = field_3;
		this.grouptitle = grouptitle;
		this.sightml = sightml;
		this.avatar = avatar;
		this.isRememberMe = isRememberMe;
		this.isAutoLogin = isAutoLogin;
	}

	@Override
	public User clone() {
		// Builds a new instance from the current fields instead of calling super.clone, so the
		// class need not implement Cloneable.
		return new User(id, username, password, gender, groupid, email, field_3, grouptitle, sightml, avatar, isRememberMe, isAutoLogin);
	}

	/**
	 * 忽略账号和密码
	 */
	@Override
	public boolean equals(Object o) {
		// Only id, gender, field_3, email and sightml take part; username, password, group fields,
		// avatar and the two flags do not. The other user's five getters are dereferenced, so
		// those fields must be non-null.
		if (!(o instanceof User)) {
			return false;
		}
		User user = (User) o;
		return user.getId().equals(id) && user.getGender().equals(gender) && user.getField_3().equals(field_3) && user.getEmail().equals(email) && user.getSightml().equals(sightml);
	}

	@Override
	public int hashCode() {
		// Hashing id alone agrees with equals, since equal users share an id; a null id hashes to
		// 0.
		return id == null ? 0 : id.hashCode();
	}

	public static Result<User> parse(String JSONString) throws AppException {

		Result<User> result = new Result<User>();
		JSONTokener jsonParser = null; //json解析器

		jsonParser = new JSONTokener(JSONString);
		try {

			JSONObject js = (JSONObject)jsonParser.nextValue();


			if( StringUtils.isEquals(js.getString("erro"), "0") ){

				// An "editinfo" reply only confirms an edit: type 1 with no User attached.
				if (js.getString("name").equals("editinfo")) {
					result.setType(1);
					return result;
				}


				// As in News, "data" is a JSON string and is tokenized a second time.
				JSONObject jss = (JSONObject)new JSONTokener(js.getString("data")).nextValue();

				// All nine profile keys are required, and a missing one raises AppException.json.
				// The password is always set to empty.
				User user = new User(jss.getString("uid"),
						jss.getString("username"),
						"",
						jss.getString("gender"),
						jss.getString("groupid"),
						jss.getString("email"),
						jss.getString("field_3"),
						jss.getString("grouptitle"),
						jss.getString("sightml"),
						jss.getString("avatar"),false,false);

				result.setT(user);
				result.setType(1);
			} else {
				result.setType(0);
				// With an error flag, "data" holds message text instead of a profile.
				result.setMsg(js.getString("data"));
			}

		} catch (JSONException e) {
			throw AppException.json(e);
		}catch (Exception e) {
			Log.i("parse", JSONString);
			result.setType(-1);
			throw AppException._null(e);
		}
		return result;
	}

}
