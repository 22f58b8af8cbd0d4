package jp.melnevan.android.ExtIOMethod;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each record as a row: the prefix image, one line per text at its own size, and the suffix
 * image. An image that is not set is hidden.
 */
public class MultiColListAdapter extends ArrayAdapter<MultiLineColList> {

	private final int layoutId;

	public MultiColListAdapter(Context context, int layoutId, List<MultiLineColList> items) {
		super(context, layoutId, items);
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		}
		MultiLineColList item = getItem(position);

		setImage((ImageView) row.findViewById(R.id.row_prefix_image), item.getPrefixImageId());
		setImage((ImageView) row.findViewById(R.id.row_suffix_image), item.getSuffixImageId());

		LinearLayout area = (LinearLayout) row.findViewById(R.id.row_list_area);
		area.removeAllViews();
		for (int i = 0; i < item.size(); i++) {
			TextView text = new TextView(getContext());
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize(i));
			text.setText(item.getText(i));
			area.addView(text);
		}
		return row;
	}

	private static void setImage(ImageView view, Integer imageId) {
		if (imageId == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setImageResource(imageId);
			view.setVisibility(View.VISIBLE);
		}
	}
}
