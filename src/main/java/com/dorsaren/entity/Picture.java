/*
 * Builds Picture albums from a JSON "data" array and lets each album serve as an item for
 * VariableColumnImageAdapter through its title, cover loading and click handling. parse fills a
 * Result with the album list. Unlike News it checks no "erro" flag, so any reply with a parsable
 * "data" array gets type 1.
 */
package com.dorsaren.entity;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dorsaren.adapter.VariableColumnImageAdapter;
import com.dorsaren.app.AppException;
import com.dorsaren.app.R;
import com.zendavex.common.ImageLoader;
import com.zendavex.common.UIHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Picture implements Serializable,VariableColumnImageAdapter.IPicture{

	private static final long serialVersionUID = 1537955657463464329L;

	/**
	 * Same value as News.CONFIG_CACHE_TIMEOUT, which News documents as five minutes.
	 */
	public static final int CONFIG_CACHE_TIMEOUT = 5*60*1000;

	public String tid;
	public String fid; // 外挂版块id
	public String url; // 外挂url

	private String id; // 	文章id
	private String title; // 	文章标题
	private String img; //	文章图片
	private String body;
	private List<String> imgurls;

	public Picture(String id, String title, String img, String body,
			List<String> imgurls) {
		super();
		this.id = id;
		this.title = title;
		this.img = img;
		this.body = body;
		this.imgurls = imgurls;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public List<String> getImgurls() {
		return imgurls;
	}

	public void setImgurls(List<String> imgurls) {
		this.imgurls = imgurls;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public static int getConfigCacheTimeout() {
		return CONFIG_CACHE_TIMEOUT;
	}

	@Override
	public String toString() {
		return "Picture [id=" + id + ", title=" + title + "]";
	}

	/**
	 * 解析json
	 */
	public static Result<Picture> parse(String JSONString) throws AppException{

		Result<Picture> result = new Result<Picture>();
		JSONTokener jsonParser = null; //json解析器
		List<Picture> list;

		try {
			jsonParser = new JSONTokener(JSONString);
			JSONObject js = (JSONObject)jsonParser.nextValue();
			
			JSONArray array = js.getJSONArray("data");
			list = new ArrayList<Picture>();
			
			for(int i = 0;i<array.length();i++){
				JSONObject jss = (JSONObject)array.get(i);
				
				// aid, title, img and body are required, and a missing one throws. imgurls starts
				// as null and is set below once the array has been read.
				Picture picture = new Picture(jss.getString("aid"),
									jss.getString("title"),
									jss.getString("img"),
									jss.getString("body"),
									null);
				if (jss.has("tid")) {
					picture.tid = jss.getString("tid");
				}
				if (jss.has("fid")) {
					picture.fid = jss.getString("fid");
				}
				if (jss.has("url")) {
					picture.url = jss.getString("url");
				}
				
				// "imgurls" is required too; each element is converted with toString, so numeric
				// entries still become strings.
				JSONArray arrays = jss.getJSONArray("imgurls");
				List<String> imgurls = new ArrayList<String>();
				for (int j = 0; j < arrays.length(); j++) {
					imgurls.add(arrays.get(j).toString());
				}
				picture.setImgurls(imgurls);
				
				list.add(picture);
			}
			
			result.setList(list);
			result.setType(1);
			
		} catch (JSONException e) {
			result.setType(-1);
			throw AppException.json(e);
		}catch (Exception e) {
			// The raw input is logged only for non-JSON failures, for example a ClassCastException
			// when an array element is not an object.
			Log.i("parse", JSONString);
			result.setType(-1);
			throw AppException._null(e);
		}
		return result;

	}

	@Override
	public String getImageTitle() {
		return getTitle();
	}

	@Override
	public void loadImageAsyn(ImageView imageView) {
		// Loads the cover from getImg into the view, passing R.drawable.default_gallery_pic as the
		// default resource.
		ImageLoader.getInstance().loadImageAsyn(imageView, getImg(), R.drawable.default_gallery_pic);
	}

	@Override
	public void onClick(View v) {
		//弹出画册的内容
		Picture mPicture = (Picture) v.getTag();
		// The album opened comes from the clicked view's tag, not from this instance, so the tag
		// must already hold a Picture or the cast throws.
		UIHelper.toPictureContent(v.getContext(), mPicture);
	}

}
