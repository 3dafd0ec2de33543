/*
 * Holds the server addresses the app calls, each built when the class loads by joining a scheme, a
 * host and a script or JSON path. News lists, news detail and picture pages come from the plain
 * HTTP api host. Forum, login, upload and version requests go to the HTTPS forum host, and the
 * weather entries hang off a separate web service. The three static helpers fill in the
 * per-request parts of the JSON addresses: channel and page, news id, picture page.
 */
package com.zendavex.api;

public class URLs {
	
	public final static String HTTP = "http://";
	// The forum and member server takes the member's password, so it is reached encrypted.
	public final static String HTTPS = "https://";
	
	public  final static String HOST = "api.newsportal.example";
	public  final static String _HOST1 = HTTP + HOST;
	
	public  final static String HOST2 = "bbs.newsportal.example";
	public  final static String _HOST2 = HTTPS + HOST2;
	
	
	public final static String WEATHER_HOST = "http://www.webxml.com.cn/WebServices/WeatherWebService.asmx";
	public final static String WEATHER_SUPPORT_PROVINCE = WEATHER_HOST + "/getSupportProvince";
	public final static String WEATHER_SUPPORT_CITY = WEATHER_HOST + "/getSupportCity";//需要传递省份参数	
	public final static String WEATHER_CITY_NAME = WEATHER_HOST + "/getWeatherbyCityName";//需要传递地区参数

	/**
	 * Base for the channel pages that parseNewsURL builds; it has no trailing slash, so each path
	 * joined to it starts with one.
	 */
	public final  static String NEWS = _HOST1+"/json";
	public final  static String NEWS_PIC = _HOST1+"/json/focus.json";		//首页图片轮换
	/**
	 * Contains a %d placeholder that only parsePicURL fills in, through String.format; reading the
	 * constant directly leaves the placeholder in the address.
	 */
	public final  static String PIC = _HOST1+"/json/tuji_page%d.json";		//图片列表
	public final  static String NEWS_TOP5 = _HOST1+"/json/zuixin_top5.json";//最新top5	
	
	public final  static String NEWS_DETAIL = _HOST1+"/json/content/info";	//新闻详情
	public final  static String NEWS_POST  = _HOST2+"/post_cms_json.php";	//发帖
	
	public final  static String HOST3= "bbs.newsportal.example";//论坛接口
	public final  static String _HOST3= HTTPS + HOST3;
	public final  static String SINGIN = _HOST3 + "/logreg_json.php";		//注册
	public final  static String UPLOAD_PIC = _HOST3 + "/uplodfile_json.php";//上传图片

	public final  static String UPDATE_VERSION = _HOST3 + "/version.txt";
	
	
	public final  static String HOST4= "api.newsportal.example";
	public final  static String _HOST4= HTTP + HOST4;
	public final  static String BBS  = _HOST3 + "/thread_json.php"; //论坛入口
	public final  static String INVITATION= _HOST3 + "/post_json.php"; //个人发帖
	public final  static String BBS_DETAIL  = _HOST3 + "/viewthread_json.php"; //论坛详情
	
	public final  static String POWER  = _HOST3 + "/forum_json.php"; //板块
	public final  static String LOGIN  = _HOST3 + "/logreg_json.php"; //登入

	public final  static String MY_ANSWER  = _HOST3 + "/myreply_json.php"; //我的回帖
	public final  static String MY_THEME  = _HOST3 + "/mythread_json.php"; //我的主题
	public final  static String MODIFY  = _HOST3 + "/members_json.php"; //修改会员信息
	
	/**
	 * 获取列表数据的新闻列表地址
	 * @param key 例如key=0代表要页面中的要闻列表数据 key=1代表军事 key= 2代表时政
	 * @param page 页码
	 * @return 拼接后的地址
	 */
	public static String parseNewsURL (int key, int page){
		String newsUrl = "";
		// Keys 0 to 8 each pick one channel file, and any other key, negative ones included,
		// reaches the default and gives the same address as key 0. For key 1 and page 2 the result
		// is NEWS + /junshi_page2.json; the page number is appended without any range check.
		switch(key){
			case 0:
				newsUrl = NEWS + "/yaowen_page" + page + ".json";
				break;
			case 1:
				newsUrl = NEWS + "/junshi_page" + page + ".json";
				break;
			case 2:
				newsUrl = NEWS + "/shizheng_page" + page + ".json";
				break;
			case 3:
				newsUrl = NEWS + "/shehui_page" + page + ".json";
				break;
			case 4:
				newsUrl = NEWS + "/lishi_page" + page + ".json";
				break;
			case 5:
				newsUrl = NEWS + "/jinrong_page" + page + ".json";
				break;
			case 6:
				newsUrl = NEWS + "/pinglun_page" + page + ".json";
				break;
			case 7:
				newsUrl = NEWS + "/shishi_page" + page + ".json";
				break;
			case 8:
				newsUrl = NEWS + "/24paihang_page" + page + ".json";
				break;
			default :
				newsUrl = NEWS + "/yaowen_page" + page + ".json";
				break;
		}
		return newsUrl;
	}
	
	/**
	 * 获取新闻详情的地址
	 * @param newsId:新闻编号
	 * @return
	 */
	
	public static String parseNewsDetailURL (String newsId) {				
	     // The id is joined straight onto the info path with no separator, so id 123 gives
	     // .../content/info123.json, and a null id becomes the text null.
	     return NEWS_DETAIL + newsId + ".json";
	}
	
	
	public static String parsePicURL (int page) {				
	     // For page 3 the placeholder turns .../tuji_page%d.json into .../tuji_page3.json.
	     return String.format(PIC, page);
	}
	

}
