package com.dorsaren.entity;

import java.io.Serializable;
import java.util.List;

/**
 * What a server call gives back: the parsed item or list, the page count, and the server's
 * message. type is 1 when the server accepted the call, 0 when it refused it with msg, and -1
 * when the answer could not be read.
 */
public class Result<T> implements Serializable {

	private static final long serialVersionUID = -5462382960215398212L;

	public String msg;
	public List<T> list;
	public int pageCount;

	private T t;
	private int type;

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

	public T getT() {
		return t;
	}

	public void setT(T t) {
		this.t = t;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getPageCount() {
		return pageCount;
	}
}
