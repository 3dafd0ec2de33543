/*
 * The app-wide object keeps login data and settings as "user.*" and other keys through AppConfig.
 * It calls the server with HttpURLConnection and turns replies into entities with their parse
 * methods. Lists are cached as serialized files named by a key built from the request, such as
 * "bbslist_<fid>_<loc>_<page>". readCache decides, from the file's age, the isRefresh flag and
 * network state, whether a cached file is reused or fetched again and overwritten.
 */
package com.dorsaren.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorsaren.entity.BBS;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Picture;
import com.dorsaren.entity.Power;
import com.dorsaren.entity.Result;
import com.dorsaren.entity.User;
import com.dorsaren.entity.Weather;
import com.zendavex.api.URLs;
import com.zendavex.common.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局应用程序类：保存登录信息和设置，访问服务器接口并缓存列表数据
 */
public class AppContext extends Application {

	/**
	 * Values returned by getNetworkType.
	 */
	public static final int NETTYPE_NONE = 0;
	public static final int NETTYPE_WIFI = 1;
	public static final int NETTYPE_MOBILE = 2;

	private static final String CONF_LOAD_IMAGE = "perf_loadimage";
	private static final String CONF_PULL_NEWS = "perf_pullnews";
	private static final String CONF_PULL_NEWS_ID = "perf_pullnews_id";
	/**未选择城市时显示的天气*/
	private static final String DEFAULT_CITY = "北京";

	/**
	 * Kept only in memory: it starts false each time the process starts, and logout clears only
	 * this flag, not the saved user.* keys.
	 */
	private boolean login = false;
	private int screenWidth;
	private int screenHeight;

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	/**
	 * 获取当前网络类型：0没有网络，1为WIFI，2为其他网络
	 */
	@SuppressWarnings("deprecation")
	public int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one still connecting, counts as none; anything connected that is
		// not Wi-Fi counts as mobile.
		if (info == null || !info.isConnected()) {
			return NETTYPE_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETTYPE_WIFI : NETTYPE_MOBILE;
	}

	// ----------------------------------------------------------------- 登录信息

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public String getUserName() {
		return getProperty("user.username");
	}

	/**
	 * 用户登录验证，帐号或密码不对时getT()为null
	 */
	public Result<User> loginVerify(String account, String pwd) throws AppException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "login");
		params.put("username", account);
		params.put("password", pwd);
		return User.parse(http_post(URLs.LOGIN, params));
	}

	/**
	 * 保存登录信息；没有密码的用户（如修改资料时）保留原来保存的密码
	 */
	public void saveLoginInfo(User user) {
		setProperty("user.uid", user.getId());
		setProperty("user.username", user.getUsername());
		// Keeps a previously saved password when the user object carries none.
		if (user.getPassword() != null) {
			setProperty("user.password", user.getPassword());
		}
		setProperty("user.gender", user.getGender());
		setProperty("user.groupid", user.getGroupid());
		setProperty("user.email", user.getEmail());
		setProperty("user.field_3", user.getField_3());
		setProperty("user.grouptitle", user.getGrouptitle());
		setProperty("user.sightml", user.getSightml());
		setProperty("user.avatar", user.getAvatar());
		// Booleans are stored as "true" or "false"; getLoginInfo reads them with
		// Boolean.parseBoolean, so a missing key reads as false.
		setProperty("user.isRememberMe", String.valueOf(user.isRememberMe()));
		setProperty("user.isAutoLogin", String.valueOf(user.isAutoLogin()));
	}

	/**
	 * 清除登录信息
	 */
	public void cleanLoginInfo() {
		// Removes the same twelve keys saveLoginInfo writes, in one commit.
		AppConfig.getAppConfig(this).remove("user.uid", "user.username", "user.password",
				"user.gender", "user.groupid", "user.email", "user.field_3", "user.grouptitle",
				"user.sightml", "user.avatar", "user.isRememberMe", "user.isAutoLogin");
	}

	/**
	 * 获取保存的登录信息，没有时各项为null；没有选择记住密码时不给出密码
	 */
	public User getLoginInfo() {
		// The password is returned only when remember-me was saved as true.
		boolean rememberMe = Boolean.parseBoolean(getProperty("user.isRememberMe"));
		return new User(getProperty("user.uid"), getProperty("user.username"),
				rememberMe ? getProperty("user.password") : null, getProperty("user.gender"),
				getProperty("user.groupid"), getProperty("user.email"),
				getProperty("user.field_3"), getProperty("user.grouptitle"),
				getProperty("user.sightml"), getProperty("user.avatar"), rememberMe,
				Boolean.parseBoolean(getProperty("user.isAutoLogin")));
	}

	/**
	 * 用户注销
	 */
	public void logout() {
		this.login = false;
	}

	// ----------------------------------------------------------------- 设置

	public String getProperty(String key) {
		return AppConfig.getAppConfig(this).get(key);
	}

	public void setProperty(String key, String value) {
		AppConfig.getAppConfig(this).set(key, value);
	}

	/**
	 * 是否加载文章图片，默认加载
	 */
	public boolean isLoadImage() {
		String perf = getProperty(CONF_LOAD_IMAGE);
		// An unset preference means true; only a stored "false" turns image loading off.
		return perf == null || Boolean.parseBoolean(perf);
	}

	public void setConfigLoadimage(boolean b) {
		setProperty(CONF_LOAD_IMAGE, String.valueOf(b));
	}

	/**
	 * 是否接收要闻推送，默认接收
	 */
	public boolean isPullNews() {
		String perf = getProperty(CONF_PULL_NEWS);
		return perf == null || Boolean.parseBoolean(perf);
	}

	public void setConfigPullNews(boolean b) {
		setProperty(CONF_PULL_NEWS, String.valueOf(b));
	}

	public String getPullNewsId() {
		return getProperty(CONF_PULL_NEWS_ID);
	}

	public void setPullNewsId(String id) {
		setProperty(CONF_PULL_NEWS_ID, id);
	}

	// ----------------------------------------------------------------- 缓存

	/**
	 * 清除缓存：应用的文件目录和缓存目录里的文件
	 */
	public void clearAppCache() {
		// saveObject writes its caches into getFilesDir, so this also drops every cached list,
		// picture page and weather result.
		clearDir(getFilesDir());
		clearDir(getCacheDir());
	}

	/**
	 * Children are emptied first so each directory is empty by the time delete is called;
	 * listFiles gives null for a path that is not a readable directory.
	 */
	private void clearDir(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				clearDir(file);
			}
			file.delete();
		}
	}

	/**
	 * 读取缓存。有网络时，只有未过期且不要求刷新的缓存才读取，否则返回null以便重新获取；
	 * 没有网络时总是读取缓存。
	 */
	@SuppressWarnings("unchecked")
	private <T> T readCache(String key, long timeout, boolean isRefresh) {
		File file = getFileStreamPath(key);
		if (!file.exists()) {
			return null;
		}
		// Example: with a one-hour timeout, a file written 30 minutes ago is fresh; one written 2
		// hours ago is not.
		boolean fresh = System.currentTimeMillis() - file.lastModified() < timeout;
		// Online, a stale file or a refresh request returns null so the caller fetches again.
		// Offline, the file is returned whatever its age.
		if (getNetworkType() != NETTYPE_NONE && (isRefresh || !fresh)) {
			return null;
		}
		// The cast is unchecked; an object of another type fails only where the caller uses it. A
		// file that cannot be read gives null.
		return (T) readObject(key);
	}

	private Serializable readObject(String key) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(openFileInput(key));
			// Any failure, including a corrupt file or an unknown class, returns null rather than
			// throwing.
			return (Serializable) in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void saveObject(Serializable ser, String key) {
		try {
			// openFileOutput replaces the whole file and updates its modification time, which
			// readCache uses as the cache age. On failure the old file is left in place.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(key, MODE_PRIVATE));
			out.writeObject(ser);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------- 资讯

	/**
	 * 资讯栏目列表；栏目0的第1页首项为轮播图，其result取自URLs.NEWS_PIC
	 */
	public Result<News> getNewsList(int column, int page, boolean isRefresh) throws AppException {
		// Example key: column 2, page 3 gives "newslist_2_3".
		String key = "newslist_" + column + "_" + page;
		Result<News> list = readCache(key, News.CONFIG_CACHE_TIMEOUT, isRefresh);
		if (list == null) {
			// The column is passed to News.parse only for page 1; later pages pass -1.
			list = News.parse(http_get(URLs.parseNewsURL(column, page)), page == 1 ? column : -1);
			// When a type-1 first page starts with the CHANGE_PIC item, that item's result is
			// replaced by a second request to URLs.NEWS_PIC before the whole list is cached.
			if (list.getType() == 1 && !list.getList().isEmpty()
					&& News.CHANGE_PIC.equals(list.getList().get(0).getId())) {
				list.getList().get(0).result = News.parse(http_get(URLs.NEWS_PIC), -1);
			}
			saveObject(list, key);
		}
		return list;
	}

	/**
	 * 上次保存的要闻列表（栏目0第1页），没有时抛出异常
	 */
	public Result<News> getNewsListCache() throws AppException {
		// Reads the file written by getNewsList(0, 1, ...) directly, ignoring its age and the
		// network state.
		Result<News> list = (Result<News>) readObject("newslist_0_1");
		if (list == null) {
			throw AppException._null(new FileNotFoundException("newslist_0_1"));
		}
		return list;
	}

	public Result<News> getNewsDetail(String aid) throws AppException {
		return News.parse(http_get(URLs.parseNewsDetailURL(aid)), -1);
	}

	/**
	 * 最新的五条资讯，msg为这一组资讯的标识
	 */
	public Result<News> getNewsOfTop5() throws AppException {
		return News.parse(http_get(URLs.NEWS_TOP5), -1);
	}

	public Result<Picture> getPicList(int page) throws AppException {
		String key = "piclist_" + page;
		// Never forced to refresh: only age or being offline decide whether the cached page is
		// used.
		Result<Picture> list = readCache(key, Picture.CONFIG_CACHE_TIMEOUT, false);
		if (list == null) {
			list = Picture.parse(http_get(URLs.parsePicURL(page)));
			saveObject(list, key);
		}
		return list;
	}

	/**
	 * 评论资讯
	 */
	public Result<BBS> postNews(News news, String text) throws AppException {
		// The saved username and password are sent along with the news id, thread id, forum id and
		// comment text.
		Map<String, String> params = credentials();
		params.put("aid", news.getId());
		params.put("tid", news.tid);
		params.put("fid", news.fid);
		params.put("message", text);
		return BBS.parse(http_post(URLs.NEWS_POST, params));
	}

	// ----------------------------------------------------------------- 论坛

	/**
	 * 版块列表
	 */
	public List<Power> initPower(boolean isRefresh) throws AppException {
		List<Power> list = readCache("powerlist", Power.CONFIG_CACHE_TIMEOUT, isRefresh);
		if (list == null) {
			list = Power.parse(http_get(URLs.POWER));
			// A null parse result is returned but not cached, so the next call requests again.
			if (list != null) {
				saveObject((Serializable) list, "powerlist");
			}
		}
		return list;
	}

	/**
	 * 版块名称，不知道时为空串
	 */
	public String getFName(String fid) {
		try {
			// Can go to the network when the board cache is stale. Any exception ends the search
			// and gives "", the same as an unknown fid.
			for (Power power : initPower(false)) {
				if (power.getId().equals(fid)) {
					return power.getName();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 版块的主题列表，返回的map中"list"为主题，"count"为主题总数
	 * @param loc all全部，essen精华，sticky置顶
	 */
	public Map<String, Object> getBbsList(String fid, String loc, int page, boolean isRefresh)
			throws AppException {
		// Example key: fid "2", loc "essen", page 1 gives "bbslist_2_essen_1".
		String key = "bbslist_" + fid + "_" + loc + "_" + page;
		Result<BBS> list = readCache(key, BBS.CONFIG_CACHE_TIMEOUT, isRefresh);
		if (list == null) {
			// Only fid is URL-encoded; loc and page are appended as they are.
			list = BBS.parse(http_get(URLs.BBS + "?fid=" + encode(fid) + "&filter=" + loc
					+ "&page=" + page));
			saveObject(list, key);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("list", list.getList());
		// The total thread count comes from the result's msg.
		map.put("count", list.getMsg());
		return map;
	}

	/**
	 * 一个主题的帖子，第page页
	 */
	public Result<BBS> getResponseBbsList(String tid, int page, boolean isRefresh) throws AppException {
		return BBS.parse(http_get(URLs.BBS_DETAIL + "?tid=" + encode(tid) + "&page=" + page));
	}

	public Result<BBS> getMyThemeList(int page, boolean isRefresh) throws AppException {
		Map<String, String> params = credentials();
		params.put("page", String.valueOf(page));
		return BBS.parse(http_post(URLs.MY_THEME, params));
	}

	public Result<BBS> getMyAnswerList(int page, boolean isRefresh) throws AppException {
		Map<String, String> params = credentials();
		params.put("page", String.valueOf(page));
		return BBS.parse(http_post(URLs.MY_ANSWER, params));
	}

	/**
	 * 回复主题，first为主题的第一个帖子
	 */
	public Result<BBS> postBbs(BBS first, String text) throws AppException {
		Map<String, String> params = credentials();
		params.put("action", "reply");
		params.put("tid", first.getId());
		params.put("fid", first.getFid());
		params.put("message", text);
		return BBS.parse(http_post(URLs.INVITATION, params));
	}

	/**
	 * 发表主题，pictures为已上传图片在服务器上的名字；成功时msg为新主题的tid
	 */
	public Result<BBS> invitation(String title, String content, String fid, List<String> pictures)
			throws AppException {
		StringBuilder pics = new StringBuilder();
		for (String pic : pictures) {
			if (!StringUtils.isEmpty(pic)) {
				// Blank names are skipped and the rest are joined by commas: "a", "", "b" becomes
				// "a,b".
				pics.append(pics.length() > 0 ? "," : "").append(pic);
			}
		}
		Map<String, String> params = credentials();
		params.put("action", "new");
		params.put("fid", fid);
		params.put("subject", title);
		params.put("message", content);
		params.put("pics", pics.toString());
		return BBS.parse(http_post(URLs.INVITATION, params));
	}

	/**
	 * 上传图片，成功时msg为图片在服务器上的名字
	 */
	public Result<BBS> uploadPic(String path, String name) throws AppException {
		byte[] data;
		try {
			// The whole file is read into memory; a read error is rethrown as AppException._null.
			data = readAll(new FileInputStream(path));
		} catch (IOException e) {
			throw AppException._null(e);
		}
		Map<String, String> params = credentials();
		params.put("action", "upload");
		params.put("name", name);
		// Credentials and the name go in the query string, and the raw image bytes are the POST
		// body.
		return BBS.parse(http_request(URLs.UPLOAD_PIC + "?" + query(params), "application/octet-stream", data));
	}

	public Result<BBS> delPic(String name) throws AppException {
		Map<String, String> params = credentials();
		params.put("action", "delete");
		params.put("name", name);
		return BBS.parse(http_post(URLs.UPLOAD_PIC, params));
	}

	// ----------------------------------------------------------------- 会员

	/**
	 * 注册，成功时返回新会员，不成功时为null
	 */
	public User singIn(String user, String pwd, String pwd2, String email) throws AppException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "register");
		params.put("username", user);
		params.put("password", pwd);
		params.put("password2", pwd2);
		params.put("email", email);
		// Only the parsed user is returned, not the rest of the result.
		return User.parse(http_post(URLs.SINGIN, params)).getT();
	}

	/**
	 * 修改会员信息
	 */
	public Result<User> modifyUser(User user) throws AppException {
		Map<String, String> params = credentials();
		params.put("gender", user.getGender());
		params.put("field_3", user.getField_3());
		params.put("email", user.getEmail());
		params.put("sightml", user.getSightml());
		return User.parse(http_post(URLs.MODIFY, params));
	}

	/**
	 * 保存的会员帐号和密码，需要登录的接口都带上
	 */
	private Map<String, String> credentials() {
		// If nothing is saved, both values are null, and query() then leaves those fields out of
		// the request.
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", getProperty("user.username"));
		params.put("password", getProperty("user.password"));
		return params;
	}

	// ----------------------------------------------------------------- 天气

	/**
	 * 所选城市（没有选择时为北京）的天气
	 */
	public String[] initWeather() throws AppException {
		String city = getProperty("city");
		// The saved city is cut at its first space or '(': a value such as "Name (extra)" gives
		// "Name", which is also used in the cache key.
		String name = city == null ? DEFAULT_CITY : city.split("[ (]")[0];
		String key = "weather_" + name;
		String[] weather = readCache(key, Weather.CONFIG_CACHE_TIMEOUT, false);
		if (weather == null) {
			weather = weather(URLs.WEATHER_CITY_NAME + "?theCityName=" + encode(name));
			saveObject(weather, key);
		}
		return weather;
	}

	public String[] getProvinceArray() throws AppException {
		return weather(URLs.WEATHER_SUPPORT_PROVINCE);
	}

	public String[] getCityArray(String province) throws AppException {
		return weather(URLs.WEATHER_SUPPORT_CITY + "?byProvinceName=" + encode(province));
	}

	private String[] weather(String url) throws AppException {
		try {
			// The UTF-8 reply is turned back into UTF-8 bytes for the parser; read errors become
			// AppException.xml.
			return Weather.parse(new ByteArrayInputStream(http_request(url, null, null)
					.getBytes("UTF-8")));
		} catch (IOException e) {
			throw AppException.xml(e);
		}
	}

	// ----------------------------------------------------------------- HTTP

	private String http_get(String url) throws AppException {
		return http_request(url, null, null);
	}

	private String http_post(String url, Map<String, String> params) throws AppException {
		try {
			// The form body is the URL-encoded query() string sent as UTF-8; an encoding failure
			// becomes AppException.http.
			return http_request(url, "application/x-www-form-urlencoded; charset=UTF-8",
					query(params).getBytes("UTF-8"));
		} catch (IOException e) {
			throw AppException.http(e);
		}
	}

	/**
	 * 发出请求并以UTF-8读回应答；body为null时为GET，否则以contentType POST
	 */
	private String http_request(String url, String contentType, byte[] body) throws AppException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 10 s to connect and 20 s for each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// A null body means GET; otherwise the body is written as a POST with the given
			// content type.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			// Any status other than 200 is an error, whatever the body says.
			if (code != HttpURLConnection.HTTP_OK) {
				throw AppException.http(new IOException("HTTP " + code + " " + url));
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			// Connection, write and read failures become AppException.network.
			throw AppException.network(e);
		} finally {
			if (conn != null) {
				// Runs on success and on error, so the connection is always released.
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		// The stream is closed in finally, so it is closed even when a read fails.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String query(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Null values are skipped, values are URL-encoded but keys are not, and the order
			// follows the map. Example: a = "x y" and b = null give "a=x+y".
			if (entry.getValue() != null) {
				sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
						.append(encode(entry.getValue()));
			}
		}
		return sb.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			// If UTF-8 encoding is unavailable, the value is used unencoded.
			return value;
		}
	}
}
