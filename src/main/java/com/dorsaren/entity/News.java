/*
 * Turns server JSON into News items wrapped in a Result, and also carries one article's data as a
 * Serializable value. parse first checks the "erro" flag, then picks one of three layouts by the
 * "name" field: a single article with its comments, the "zuixin" list, or a plain article list.
 * The outcome is stored in the Result's T, list and type code, where 1 means parsed and 0 means
 * the server set a non-"0" error flag.
 */
package com.dorsaren.entity;

import com.dorsaren.app.AppException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class News implements Serializable {

	private static final long serialVersionUID = 1537955657463409059L;
	
	/**切换图片的模式*/
	public static final String CHANGE_PIC = "change_pic";
	/**缓存的时间：5分钟*/
	public static final int CONFIG_CACHE_TIMEOUT = 5*60*1000;

	public String tid;
	public String fid; // 外挂版块id
	public String url; // 外挂url

	private String id; // 	文章id
	private String title; // 	文章标题
	private String Img; //	文章图片
	private String body;
	private String description; // 	文章简述
	private String senddate; // 	发布时间
	private String huifu; // 	回复数量
	private String author; // 	作者
	
	public Result<News> result;
	
	/**
	 * Set to 1 only for items built in the "zuixin" branch of parse; every other News keeps 0.
	 */
	public int flag;

	public News() {
		super();
	}


	public News(String id, String title, String img, String body,
			String description, String senddate, String huifu, String author) {
		super();
		this.id = id;
		this.title = title;
		Img = img;
		this.body = body;
		this.description = description;
		this.senddate = senddate;
		this.huifu = huifu;
		this.author = author;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImg() {
		return Img;
	}

	public void setImg(String img) {
		Img = img;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSenddate() {
		return senddate;
	}

	public void setSenddate(String senddate) {
		this.senddate = senddate;
	}

	public String getHuifu() {
		return huifu;
	}

	public void setHuifu(String huifu) {
		this.huifu = huifu;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}

	@Override
	public String toString() {
		return "News [title=" + title + ", id=" + id + "]";
	}

	/**
	 * 解析json数据
	 */
	public static Result<News> parse(String JSONString, int pos) throws AppException{
		Result<News> result = new Result<News>();
		JSONTokener jsonParser; //json解析器
		try {
			jsonParser = new JSONTokener(JSONString);
			JSONObject js = (JSONObject)jsonParser.nextValue();

			// Any "erro" value other than "0" skips parsing and leaves type 0 with no list; a
			// missing "erro" key throws and is rethrown as AppException.json.
			if(js.getString("erro").equals("0")){
				List<News> list;
				News news;
				if(js.getString("name").equals("article_content")){
					// Here "data" is a string that contains JSON, so it is tokenized a second time
					// rather than read as a nested object.
					JSONObject jss = (JSONObject)new JSONTokener(js.getString("data")).nextValue();
					
					list = new ArrayList<News>();
					
					// Missing keys fall back to defaults ("0" for aid, empty text otherwise);
					// senddate gets "000" appended, so "1400000000" becomes "1400000000000", in
					// line with the millisecond timestamp the placeholder below uses.
					news = new News(//添加文章主内容
									jss.has("aid")?jss.getString("aid"):"0",
									jss.has("title")?jss.getString("title"):"",
									jss.has("img")?jss.getString("img"):"",
									jss.has("body")?jss.getString("body"):"",
									jss.has("description")?jss.getString("description"):"",
									jss.has("senddate")?jss.getString("senddate")+"000":"",
									jss.has("huifu")?jss.getString("huifu"):"",
									jss.has("writer")?jss.getString("writer"):"");
					if (jss.has("tid")) {
						news.tid = jss.getString("tid");
					}
					if (jss.has("fid")) {
						news.fid = jss.getString("fid");
					}
					if (jss.has("url")) {
						news.url = jss.getString("url");
					}
					// The article itself goes into T; the list built next holds only its comments,
					// each a News with just body, senddate and author filled.
					result.setT(news);
					
					// "comment" is required here; if it is absent the JSONException fires before
					// setList, so the caller gets no partial result.
					JSONArray arrays = jss.getJSONArray("comment");
					
					for (int j = 0; j < arrays.length(); j++) {
						JSONObject jsss = (JSONObject)arrays.get(j);
						//添加文章评论，保存在news的list里面
						list.add(new News("",
								"",
								"",
								jsss.getString("msg"),
								"",
								jsss.getString("dtime") +"000",
								"",
								jsss.getString("username")));
					}
					
					// An empty comment list gets one placeholder with id "temp", stamped with the
					// current time in milliseconds, so this branch never returns an empty list.
					if(list.size()==0)
						list.add(new News("temp", "", "", "暂时没有评论", "",Calendar.getInstance().getTimeInMillis()+"", "", ""));

				}else if(js.getString("name").equals("zuixin")){//最新
					// The "ident" value is handed back through the Result's message slot.
					result.setMsg(js.getString("ident"));
					
					JSONArray array = js.getJSONArray("data");
					
					list = new ArrayList<News>();
					
					for(int i = 0;i<array.length();i++){
						JSONObject jss = (JSONObject)array.get(i);
						
						news = new News(jss.has("aid")?jss.getString("aid"):"0",
								jss.has("title")?jss.getString("title"):"",
								jss.has("img")?jss.getString("img"):"",
								jss.has("body")?jss.getString("body"):"",
								jss.has("description")?jss.getString("description"):"",
								jss.has("senddate")?jss.getString("senddate")+"000":"",
								jss.has("huifu")?jss.getString("huifu"):"",
								jss.has("writer")?jss.getString("writer"):"");
						// Unlike the article branch, tid and fid are mandatory here; a missing key
						// raises JSONException.
						news.tid = jss.getString("tid");
						news.fid = jss.getString("fid");
						news.flag = 1;
						
						list.add(news);//添加新闻到news里面
					}
				}else{
					
					JSONArray array = js.getJSONArray("data");
					
					list = new ArrayList<News>();
					
					for(int i = 0;i<array.length();i++){
						
						JSONObject jss = (JSONObject)array.get(i);
						// In this branch title, img, description and huifu are mandatory, body is
						// always empty, a missing senddate becomes "0", and the author comes from
						// "writer", then "author", then "".
						news = new News(jss.has("aid")?jss.getString("aid"):"0",
								jss.getString("title"),
								jss.getString("img"),
								"",
								jss.getString("description"),
								jss.has("senddate")?jss.getString("senddate")+"000":"0",
								jss.getString("huifu"),
								jss.has("writer")?jss.getString("writer"):(jss.has("author")?jss.getString("author"):""));
						
						// For pos 0 a marker item whose id is CHANGE_PIC is inserted before the
						// first real item; three entries yield four list items. Because the check
						// runs inside the loop, an empty array gets no marker.
						if(pos == 0 && list.size()==0) {//加入一项指定为切换图片
							News object = new News("", "", "", "","","","","");
							object.setId(CHANGE_PIC);
							list.add(object);
						}
						
						list.add(news);
					}
				}
				
				result.setList(list);
				// Type 1 is set only after the list is stored, so type 1 always comes with a list.
				result.setType(1);
				
			} else {
				result.setType(0);
			}
			
		} catch (JSONException e) {
			result.setType(-1);
			throw AppException.json(e);
		}catch (Exception e) {
			result.setType(-1);
			throw AppException._null(e);
		}
		return result;
	}

}
