/*
 * Holds one board record as parsed from JSON: its id, parent id, thread and post counts, name, and
 * five permission fields. All values stay the raw strings the server sent. parse returns the
 * records in server order when "erro" is "0" and null otherwise, so callers must check for null
 * before iterating.
 */
package com.dorsaren.entity;

import android.util.Log;

import com.dorsaren.app.AppException;
import com.zendavex.common.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Power implements Serializable {

	private static final long serialVersionUID = -136657546597837603L;
	/**
	 * Twenty minutes if read in milliseconds like the five-minute value News documents, so longer
	 * than the News and Picture windows.
	 */
	public static final int CONFIG_CACHE_TIMEOUT = 20*60*1000;
	
	public enum Type{
		VIEW,POST,REPLY,DOWN,UP
	}

	private String id; // 权限id
	private String fup; // 父级id
	private String threads; // 文章数目
	private String posts; // 所有帖子数目
	private String todayPosts; // 今日帖子数目
	private String name; // 名称
	private String viewPerm; // 	查看权限
	private String postPerm; // 	可发表主题的会员组
	private String replyPerm; // 	可发表回复的会员组
	private String getAttachPerm; // 	是否允许下载附件
	private String postAttachPerm; // 	是否允许上传附件

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getFup() {
		return fup;
	}

	public void setFup(String fup) {
		this.fup = fup;
	}

	public String getThreads() {
		return threads;
	}

	public void setThreads(String threads) {
		this.threads = threads;
	}

	public String getPosts() {
		return posts;
	}

	public void setPosts(String posts) {
		this.posts = posts;
	}

	public String getTodayPosts() {
		return todayPosts;
	}

	public void setTodayPosts(String todayPosts) {
		this.todayPosts = todayPosts;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getViewPerm() {
		return viewPerm;
	}

	public void setViewPerm(String viewPerm) {
		this.viewPerm = viewPerm;
	}

	public String getPostPerm() {
		return postPerm;
	}

	public void setPostPerm(String postPerm) {
		this.postPerm = postPerm;
	}

	public String getReplyPerm() {
		return replyPerm;
	}

	public void setReplyPerm(String replyPerm) {
		this.replyPerm = replyPerm;
	}

	public String getGetAttachPerm() {
		return getAttachPerm;
	}

	public void setGetAttachPerm(String getAttachPerm) {
		this.getAttachPerm = getAttachPerm;
	}

	public String getPostAttachPerm() {
		return postAttachPerm;
	}

	public void setPostAttachPerm(String postAttachPerm) {
		this.postAttachPerm = postAttachPerm;
	}

	public Power(String id, String fup, String threads, String posts,
			String todayPosts, String name, String viewPerm, String postPerm,
			String replyPerm, String getAttachPerm, String postAttachPerm) {
		super();
		this.id = id;
		this.fup = fup;
		this.threads = threads;
		this.posts = posts;
		this.todayPosts = todayPosts;
		this.name = name;
		this.viewPerm = viewPerm;
		this.postPerm = postPerm;
		this.replyPerm = replyPerm;
		this.getAttachPerm = getAttachPerm;
		this.postAttachPerm = postAttachPerm;
	}

	@Override
	public String toString() {
		return "Power [name=" + name + ", id=" + id + "]";
	}

	public static List<Power> parse(String JSONString) throws AppException{

		JSONTokener jsonParser = null; //json解析器
		// Stays null unless "erro" equals "0"; a "0" reply with an empty data array returns an
		// empty list instead.
		List<Power> powerList = null;

		// The tokenizer is built before the try, so anything its constructor throws is not
		// converted to AppException.
		jsonParser = new JSONTokener(JSONString);
		try {

			JSONObject js = (JSONObject)jsonParser.nextValue();

			if(StringUtils.isEquals(js.getString("erro"), "0") ){
				JSONArray array = js.getJSONArray("data");

				powerList = new ArrayList<Power>();

				for(int	i = 0; i < array.length(); i++){
					JSONObject jss = (JSONObject)array.get(i);
					// The server's "fid" becomes this record's id. All eleven keys are required,
					// and one missing key aborts the whole parse with AppException.json.
					Power power = new Power(jss.getString("fid"),
							jss.getString("fup"),
							jss.getString("threads"),
							jss.getString("posts"),
							jss.getString("todayposts"),
							jss.getString("name"),
							jss.getString("viewperm"),
							jss.getString("postperm"),
							jss.getString("replyperm"),
							jss.getString("getattachperm"),
							jss.getString("postattachperm"));

					powerList.add(power);
				}
			}

		} catch (JSONException e) {
			throw AppException.json(e);
		}catch (Exception e) {
			// Only non-JSON failures, such as an array element that is not an object, log the raw
			// response before being rethrown.
			Log.i("parse", JSONString);
			throw AppException._null(e);
		}
		return powerList;
	}
}
