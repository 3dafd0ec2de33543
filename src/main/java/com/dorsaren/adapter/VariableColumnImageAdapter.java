/*
 * Lays out a flat list of IPicture items as grid rows of mColumn cells for a ListView. formatData
 * chops a list into fixed-size arrays held in mData, one array per row, and pads the last row with
 * nulls. addItems first fills the empty tail of the last row and then chops the rest, while
 * setColumn rebuilds all rows from mOriginalData. getView builds one horizontal LinearLayout per
 * row with an image and a title per cell, rebuilds it when the cached holder has a different cell
 * count, and hides null cells.
 */
package com.dorsaren.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 可变列显示图片
 */
public class VariableColumnImageAdapter extends BaseAdapter {

	protected Activity mActivity;
	/**
	 * Holds the caller's list itself, not a copy, so clear() and addItems() change that list;
	 * setColumn() regroups from it.
	 */
	protected List<IPicture> mOriginalData; //原数据
	/**
	 * Each array has exactly mColumn slots when built, and only the trailing slots of the last row
	 * may be null.
	 */
	protected List<IPicture[]> mData;		//数据展示对象
	protected LayoutInflater inflater;
	protected int mColumn =3;

	public VariableColumnImageAdapter(Activity context, List<IPicture> data) {
		this.mActivity=context;
		inflater = LayoutInflater.from(mActivity);
		//copy一份数据,避免改变原数据
		List<IPicture> temp = new ArrayList<IPicture>();
		this.mOriginalData=data;
		for(IPicture p :data){
			temp.add(p);
		}
		mData = new ArrayList<IPicture[]>();
		formatData(temp);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public IPicture[] getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void clear(){
		mData.clear();
		mOriginalData.clear();
		this.notifyDataSetChanged();
	}

	public void addItems(List<IPicture> data){
		//copy一份数据,避免改变原数据
		List<IPicture> temp = new ArrayList<IPicture>();
		for(IPicture p :data){
			temp.add(p);
			mOriginalData.add(p);
		}
		//没有已有行时直接分行
		if(mData.isEmpty()){
			formatData(temp);
			return;
		}
		boolean isFull = true;
		// Only the last row can have empty slots, because formatData fills every row but the last
		// completely.
		IPicture[] pa = mData.get(mData.size()-1);
		int nullIndex =0;
		// Finds the first null slot; the slots after it are null too, because rows are filled left
		// to right.
		for(int i=0;i<pa.length;i++){
			if(pa[i]==null){
				isFull= false;
				nullIndex=i;
				break;
			}
		}
		int i = temp.size();
		int len;
		if(!isFull){
			//先补满最后一行的空位
			if(nullIndex+i>=mColumn){
	        	len = mColumn;
	        }else{
	        	len = nullIndex+i;
	        }
			for(int j=nullIndex; j<len; j++){
				pa[j] =temp.remove(0);
			}
			mData.set(mData.size()-1, pa);
		}
		formatData(temp);	
	}
	
	/**
	 * Consumes temp from the front, so the list is empty afterwards. 7 items at 3 columns give
	 * rows of 3, 3 and 1, the last stored as [g,null,null]. A null list adds nothing.
	 */
	protected void formatData(List<IPicture> temp){
		if(temp!=null){
			int i;
			while((i = temp.size())>0){
		        int len;
		        if(i>=mColumn){
		        	len = mColumn;
		        }else{
		        	len = i;
		        }
		        IPicture[] pa = new IPicture[mColumn]; 
		        for(int j=0; j<len; j++){
		        	pa[j] =temp.remove(0);
		        }
		        mData.add(pa);
		        
		    }
		}
	}

	/**
	 * Regrouping from mOriginalData keeps the original order; getView then rebuilds any recycled
	 * row whose holder has the old cell count.
	 */
	public void setColumn(int column) {
		this.mColumn = column;
		
		//copy一份数据,避免改变原数据
		List<IPicture> temp = new ArrayList<IPicture>();
		for(IPicture p :this.mOriginalData){
			temp.add(p);
		}
		mData = new ArrayList<IPicture[]>();
		formatData(temp);
	}

	/**
	 * Caches the per-cell views of one row, where index i matches slot i of the row's array.
	 */
	public class ViewHolder {
		LinearLayout[] layout;
		ImageView[] img;
		TextView[] tv;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 WindowManager wm = mActivity.getWindowManager();
        int mWindowWidth = wm.getDefaultDisplay().getWidth();
        int mWindowHeight = wm.getDefaultDisplay().getHeight();
        ViewHolder holder;
        // A row built for another column count is built anew.
        if (convertView == null || ((ViewHolder) convertView.getTag()).img.length != mColumn) {
        	holder = new ViewHolder();
        	LinearLayout layout = new LinearLayout(mActivity); 
        	holder.img=new ImageView[mColumn];
        	holder.tv=new TextView[mColumn];
        	holder.layout=new LinearLayout[mColumn];
			for (int i = 0; i < mColumn; i++){				
				holder.img[i] = new ImageView(mActivity);
				holder.tv[i] = new TextView(mActivity);
				holder.layout[i] = new LinearLayout(mActivity);
				// Image height is a quarter of the window height, so the row height does not
				// depend on the image loaded.
				holder.layout[i].addView(holder.img[i], new LinearLayout.LayoutParams (
						LinearLayout.LayoutParams.FILL_PARENT, mWindowHeight/4));
				holder.layout[i].addView(holder.tv[i], new LinearLayout.LayoutParams (
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.layout[i].setOrientation(LinearLayout.VERTICAL);
				holder.img[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.tv[i].setGravity(Gravity.CENTER);	
				holder.tv[i].setMaxLines(2);	
				// Weight 1 for every cell gives each one the same share of the row width.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT,  
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);                                  
                         params.setMargins(5, 5, 5, 5);  
				layout.addView(holder.layout[i], params);
			}
			
		    convertView=layout;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		IPicture[] item = mData.get(position);
		for(int i =0;i<mColumn;i++){
			// Null cells are made INVISIBLE rather than GONE, so they keep their space and the
			// filled cells stay in their columns.
			if(item[i]!=null){
				item[i].loadImageAsyn(holder.img[i]);	
				holder.tv[i].setText(item[i].getImageTitle());
				// The item itself is the click listener, since IPicture extends
				// View.OnClickListener; the tags let the listener find its item from the clicked
				// view.
				holder.img[i].setOnClickListener(item[i]);
				holder.tv[i].setOnClickListener(item[i]);
				holder.img[i].setTag(item[i]);
				holder.tv[i].setTag(item[i]);
				//显示控件
				holder.img[i].setVisibility(View.VISIBLE);
				holder.tv[i].setVisibility(View.VISIBLE);
			}else{
				//隐藏控件
				holder.img[i].setVisibility(View.INVISIBLE);
				holder.tv[i].setVisibility(View.INVISIBLE);
			}
			
		}
		
		return convertView;

	}
	//列表一行中的每个item元素实现此接口,实现异步加载图片、点击事件
	public interface IPicture extends View.OnClickListener{
		public void loadImageAsyn(ImageView iv);
		public String getImageTitle();

	}
}
