/*
 * Models a forum item and turns the forum server's JSON reply into a Result of such items. parse
 * reads the top-level object and checks its erro field. On success it puts one BBS per array
 * element into the list, or keeps a plain data value as the message. Otherwise it records the
 * server's refusal text. JSON errors become AppException.json, and any other exception becomes
 * AppException._null.
 */
package com.dorsaren.entity;

import com.dorsaren.app.AppException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A forum thread or one of its posts, parsed from the forum server's JSON. A thread list leaves
 * pid, message and lou empty; a post carries all of them.
 */
public class BBS implements Serializable {

	private static final long serialVersionUID = 3394717398207617462L;
	/**缓存的时间：5分钟*/
	public static final int CONFIG_CACHE_TIMEOUT = 5*60*1000;

	/**
	 * Public, and left null when the JSON has no url, unlike the other string fields, which
	 * default to an empty or numeric string.
	 */
	public String url; // 帖子url

	private String id; // 主题id(tid)
	private String fid; // 版块id
	private String pid; // 帖子id
	private String subject; // 标题
	private String author; // 作者
	private String username; // 发帖人
	private String dateline; // 发表时间
	private String replies; // 回复数
	private String views; // 浏览数
	private String message; // 内容
	private String status; // 状态，"0"为正常显示
	private int lou; // 楼层，从0开始

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getPid() {
		return pid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getUsername() {
		return username;
	}

	public String getDateline() {
		return dateline;
	}

	public String getReplies() {
		return replies;
	}

	public void setReplies(String replies) {
		this.replies = replies;
	}

	public String getViews() {
		return views;
	}

	public void setViews(String views) {
		this.views = views;
	}

	public String getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}

	public int getLou() {
		return lou;
	}

	@Override
	public String toString() {
		return "BBS [subject=" + subject + ", id=" + id + "]";
	}

	/**
	 * 解析论坛接口返回的json。"erro"为"0"时type为1：data是数组时每项成为一个BBS放入list，
	 * 否则data的文字放入msg；列表的总条数count也放入msg，总页数pagecount放入pageCount。
	 * 其他"erro"时type为0，data是服务器的提示，放入msg。
	 */
	public static Result<BBS> parse(String JSONString) throws AppException {
		Result<BBS> result = new Result<BBS>();
		try {
			// A top-level value that is not an object makes this cast throw ClassCastException,
			// which the generic catch reports as a _null error.
			JSONObject js = (JSONObject) new JSONTokener(JSONString).nextValue();
			// getString throws JSONException when erro is missing, so such a reply becomes a json
			// error rather than a refusal.
			if (js.getString("erro").equals("0")) {
				Object data = js.opt("data");
				if (data instanceof JSONArray) {
					JSONArray array = (JSONArray) data;
					List<BBS> list = new ArrayList<BBS>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject jss = array.getJSONObject(i);
						BBS bbs = new BBS();
						// tid is required: one element without it aborts the whole parse with a
						// json error, and items already read are discarded.
						bbs.id = jss.getString("tid");
						bbs.fid = jss.optString("fid", "0");
						bbs.pid = jss.optString("pid", "");
						bbs.subject = jss.optString("subject", "");
						bbs.author = jss.optString("author", "");
						// username falls back to author, so an item without username still carries
						// the author's name.
						bbs.username = jss.optString("username", bbs.author);
						bbs.dateline = jss.optString("dateline", "");
						bbs.replies = jss.optString("replies", "0");
						bbs.views = jss.optString("views", "0");
						bbs.message = jss.optString("message", "");
						bbs.status = jss.optString("status", "0");
						bbs.lou = jss.optInt("lou", 0);
						bbs.url = jss.optString("url", null);
						list.add(bbs);
					}
					result.setList(list);
					// msg carries the total count; for example, a reply with two items and no
					// count field gives msg "2".
					result.setMsg(js.optString("count", String.valueOf(list.size())));
				} else if (data != null) {
					result.setMsg(data.toString());
				}
				// Read for every accepted reply, including ones without a list; a missing
				// pagecount defaults to 1.
				result.pageCount = js.optInt("pagecount", 1);
				result.setType(1);
			} else {
				result.setType(0);
				// optString returns an empty string when data is absent, so a refusal never leaves
				// msg null.
				result.setMsg(js.optString("data"));
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		} catch (Exception e) {
			throw AppException._null(e);
		}
		return result;
	}
}
