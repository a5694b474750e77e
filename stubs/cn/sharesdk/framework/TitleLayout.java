/* Stand-in for the title bar of the share and sign-in service's authorization page. */
package cn.sharesdk.framework;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleLayout extends LinearLayout {

	public TitleLayout(Context context) {
		super(context);
		addView(new ImageView(context)); // back
		addView(new ImageView(context)); // divider
		addView(new TextView(context)); // title
		addView(new TextView(context), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)); // spacer
		addView(new TextView(context)); // right button
		addView(new ImageView(context)); // service logo
	}
}
