/*
 * Customizes the ShareSDK authorization page by removing the child at index 5 of its title layout
 * after creation.
 */
package com.zalnovex.widget;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class XiziWebViewAdapter extends AuthorizeAdapter {
	
	@Override
	public void onCreate(){
		super.onCreate();
		
        //移除标题栏中下标为5的子视图
        getTitleLayout().removeViewAt(5);
	}

}
